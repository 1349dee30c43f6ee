/*
 * isRun walks the running services. For each NotificationService of any package, it broadcasts a
 * type-1 query naming this package to that package's lockReceiver, then waits on lock. The answer
 * is expected through setServiceRunning and objNotify, and the first true ends the walk. The
 * callback runs on the worker thread with the final value, and gets false when no answer was true.
 */
package com.quamevo.push.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;

import com.quamevo.push.client.NotificationService;

/**
 * 询问各个运行着 NotificationService 的应用 (经它们的 lockReceiver), 是否已有连到同一服务器的推送服务
 */
public class ServiceUtil {

	public interface ServiceRunningCallBack {
		void isServiceRunning(boolean isServiceRunning);
	}

	private static final long WAIT_MILLIS = 3000;

	private Context context;
	private final Object lock = new Object();
	private boolean serviceRunning;

	public ServiceUtil(Context context) {
		this.context = context;
	}

	/**
	 * 在自己的线程里询问, 回复由调用线程的 looper 送达
	 */
	public void isRun(final ServiceRunningCallBack callBack) {
		new Thread(new Runnable() {
			public void run() {
				boolean running;
				synchronized (lock) {
					serviceRunning = false;
					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					for (RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
						if (serviceRunning) {
							break;
						}
						if (!info.service.getClassName().equals(NotificationService.class.getName())) {
							continue;
						}
						Intent i = new Intent(info.service.getPackageName() + ".lockReceiver");
						i.putExtra("type", "1");
						i.putExtra("packageName", context.getPackageName());
						context.sendBroadcast(i);
						try {
							// wait releases lock, so setServiceRunning and objNotify can run
							// meanwhile. It ends after 3000 ms without an answer, or at any
							// notifyAll, even one that set nothing true; in both cases the next
							// service is asked.
							lock.wait(WAIT_MILLIS);
						} catch (InterruptedException e) {
							break;
						}
					}
					running = serviceRunning;
				}
				callBack.isServiceRunning(running);
			}
		}).start();
	}

	public void setServiceRunning(boolean serviceRunning) {
		synchronized (lock) {
			this.serviceRunning = serviceRunning;
		}
	}

	public void objNotify() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
