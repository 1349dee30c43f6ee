package com.quamevo.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quamevo.push.client.NotificationService;
import com.quamevo.push.stub.PushServer;

import org.junit.Test;

/** Registration and the other HTTP calls (jobs 1 to 4). */
public class QuamevoPushTest extends PushTestBase {

	@Test
	public void initRegistersTheDeviceAndStartsThePushService() throws Exception {
		assertEquals("0:false", post(push::init));
		assertEquals(app.getPackageName(), server.device(APPKEY, push.getLoginId()).pkg);
		for (String action : new String[] { APPKEY, APPKEY + "_ELITOR_CLOCK", app.getPackageName() + ".lockReceiver" }) {
			assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
		}
		assertEquals(10000, alarms().getNextScheduledAlarm().interval);
		Intent started = startedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		assertEquals(push.getLoginId(), started.getStringExtra("pin"));
	}

	@Test
	public void initWithAnAppkeyTheServerDoesNotKnowRegistersNothing() throws Exception {
		PushServer other = new PushServer(0, 0, files, "other-appkey");
		try {
			assertEquals("2:true", post(newPush(other)::init));
			assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(APPKEY)));
			assertNull(alarms().getNextScheduledAlarm());
		} finally {
			other.stop();
		}
	}
}
