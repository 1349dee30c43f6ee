/*
 * Tests around the running-service check. runningIn makes the shadow ActivityManager list one
 * NotificationService under the given package; that list is what ServiceUtil.isRun walks before it
 * queries the package's lockReceiver.
 */
package com.quamevo.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quamevo.push.client.NotificationService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** One push connection per server, stopping and resuming it, and a refused login. */
public class ServiceLockTest extends PushTestBase {

	private void runningIn(String packageName) {
		RunningServiceInfo info = new RunningServiceInfo();
		info.service = new ComponentName(packageName, NotificationService.class.getName());
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(info));
	}

	@Test
	public void theClockStartsAServiceOnlyWhenNoneRunsForThisServer() throws Exception {
		assertEquals("0:false", post(push::init));
		startedService();

		// this app's own service runs: its lockReceiver answers with the same server
		runningIn(app.getPackageName());
		// Fires the clock alarm by hand. Waiting 4 s outlasts ServiceUtil's 3000 ms wait, so a
		// start that followed an unanswered query would already have shown up.
		alarms().peekNextScheduledAlarm().operation.send();
		long end = System.currentTimeMillis() + 4000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertNull(shadowOf(app).getNextStartedService());

		// another app's service runs, for another server
		runningIn("other.app");
		// Plays other.app: it answers each query on the asker's lockReceiver with type 2 and a
		// different server address. With no service for this server, the test expects a start.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				context.sendBroadcast(new Intent(intent.getStringExtra("packageName") + ".lockReceiver")
						.putExtra("type", "2").putExtra("ip", "push.other.example"));
			}
		}, new IntentFilter("other.app.lockReceiver"));
		alarms().peekNextScheduledAlarm().operation.send();
		assertEquals(NotificationService.class.getName(), startedService().getComponent().getClassName());
	}

	@Test
	public void stopPushStopsEverythingAndResumePushStartsItAgain() throws Exception {
		assertEquals("0:false", post(push::init));
		startedService();
		// stopPush is expected to stop the service, cancel the alarm and unregister all three
		// receivers; resumePush is expected to restore each of them.
		push.stopPush();
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(alarms().getNextScheduledAlarm());
		assertEquals(0, registeredReceivers());

		push.resumePush();
		assertEquals(3, registeredReceivers());
		assertNotNull(alarms().getNextScheduledAlarm());
		assertNotNull(startedService());
	}

	@Test
	public void aRefusedLoginStopsTheService() throws Exception {
		assertEquals("0:false", post(push::init));
		// The server never registered this pin, so login fails. The test expects the listener to
		// answer false, which makes onError call stopSelf.
		Intent start = startedService().putExtra("pin", "never-registered");
		service = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}
}
