/*
 * Callbacks that NotificationService makes off the main thread: the five text fields of each
 * received notification, and the message of each connection error.
 */
package com.quamevo.push.client;

/**
 * NotificationService 收到的推送与连接错误
 */
public interface MessageListener {
	void xmppCallBackListener(String notificationId, String notificationApiKey, String notificationTitle,
			String notificationMessage, String notificationUri);

	/**
	 * 返回 false 时推送服务停止
	 */
	boolean onXmppCallBackError(String errorMessage);
}
