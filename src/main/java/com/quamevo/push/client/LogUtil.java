/*
 * Process-wide singleton that logs under the QuamevoPush tag. Any level other than "debug" is
 * always written as info, and debug lines are written only after setDebugMode(true).
 */
package com.quamevo.push.client;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "QuamevoPush";
	private static final LogUtil instance = new LogUtil();
	private boolean debugMode = false;

	public static LogUtil getInstance() {
		return instance;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * debug 级别只在调试模式下输出
	 */
	public void setLog(String level, String message) {
		if (!"debug".equals(level)) {
			Log.i(TAG, message);
		} else if (debugMode) {
			Log.d(TAG, message);
		}
	}
}
