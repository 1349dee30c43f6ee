/*
 * Puts the pin, device type, ip and XMPP port into the intent for NotificationService.
 * startService stores the listener in the service's static field first, because the service reads
 * that field only on its first start command.
 */
package com.quamevo.push.client;

import android.content.Context;
import android.content.Intent;

/**
 * 启动与停止 NotificationService
 */
public class ServiceManager {

	private Context context;
	private MessageListener messageListener;
	private Intent intent;

	public ServiceManager(Context context, String pin, String deviceType, MessageListener messageListener, String ip,
			String xmppPort) {
		this.context = context;
		this.messageListener = messageListener;
		intent = new Intent(context, NotificationService.class);
		intent.putExtra("pin", pin);
		intent.putExtra("deviceType", deviceType);
		intent.putExtra("ip", ip);
		intent.putExtra("xmppPort", xmppPort);
	}

	public void startService() {
		NotificationService.messageListener = messageListener;
		context.startService(intent);
	}

	public void stopService() {
		context.stopService(intent);
	}
}
