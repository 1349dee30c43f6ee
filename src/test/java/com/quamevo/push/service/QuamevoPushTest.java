/*
 * Tests QuamevoPush's HTTP calls against the stub server, with each answer reported by post as
 * "errcode:isError". Also covers the login id derived from the IMEI that PushTestBase sets, and
 * the debug switch.
 */
package com.quamevo.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.quamevo.push.client.NotificationService;
import com.quamevo.push.stub.PushServer;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Registration and the other HTTP calls, the device id and the debug switch. */
public class QuamevoPushTest extends PushTestBase {

	@Test
	public void initRegistersTheDeviceAndStartsThePushService() throws Exception {
		assertEquals("0:false", post(push::init));
		assertEquals(app.getPackageName(), server.device(APPKEY, push.getLoginId()).pkg);
		// The three receivers are the push action (the appkey), the appkey's _ELITOR_CLOCK action
		// and the package's lockReceiver. The clock alarm repeats every 10000 ms.
		assertEquals(3, registeredReceivers());
		assertEquals(10000, alarms().getNextScheduledAlarm().interval);
		Intent started = startedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		assertEquals(push.getLoginId(), started.getStringExtra("pin"));
	}

	@Test
	public void initWithAnAppkeyTheServerDoesNotKnowRegistersNothing() throws Exception {
		PushServer other = new PushServer(0, 0, files, "other-appkey");
		try {
			// This server knows only other-appkey, so reg answers errcode 2, and init is expected
			// to register no receiver and schedule no alarm.
			assertEquals("2:true", post(newPush(other)::init));
			assertEquals(0, registeredReceivers());
			assertNull(alarms().getNextScheduledAlarm());
		} finally {
			other.stop();
		}
	}

	@Test
	public void aliasTagsAndDataReachTheServer() throws Exception {
		assertEquals("0:false", post(push::init));
		assertEquals("0:false", post(l -> push.setAlias(app, "alice", l)));
		assertEquals("0:false", post(l -> push.setTags(app, "news,sports", l)));
		assertEquals("0:false", post(l -> push.setData(app, "{\"level\":3}", l)));
		PushServer.Device device = server.device(APPKEY, push.getLoginId());
		assertEquals("alice", device.alias);
		assertEquals("news,sports", device.tags);
		assertEquals("{\"level\":3}", device.data);
		assertEquals("1:true", post(l -> push.setData(app, "not json", l)));
	}

	@Test
	public void loginIdIsTheUuidOfTheImeiUnlessOneIsSet() {
		// The String hash of the IMEI fills both halves of the UUID.
		assertEquals(new UUID(IMEI.hashCode(), IMEI.hashCode()).toString(), push.getLoginId());
		push.setLoginId("device-1");
		assertEquals("device-1", push.getLoginId());
	}

	@Test
	public void debugModeSwitchesTheDebugLines() {
		push.setDebugMode(true);
		push.stopPush();
		push.setDebugMode(false);
		push.stopPush();
		// LogUtil writes every non-debug line whatever the mode. So one line in total means
		// stopPush writes a single debug line and nothing at any other level.
		assertEquals(1, ShadowLog.getLogsForTag("QuamevoPush").size());
	}
}
