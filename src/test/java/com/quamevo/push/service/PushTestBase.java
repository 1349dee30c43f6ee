package com.quamevo.push.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.quamevo.push.client.NotificationService;
import com.quamevo.push.client.QuamevoPushPostListener;
import com.quamevo.push.stub.PushServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The stand-in push server in-process, and a QuamevoPush pointed at it, as an app would use it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {

	static final String APPKEY = "test-appkey";
	static final String IMEI = "867530912345678";

	Application app;
	File files;
	PushServer server;
	QuamevoPush push;
	ServiceController<NotificationService> service;
	/** each PushListener.push call as "code:message" */
	final List<String> pushed = new CopyOnWriteArrayList<>();
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		// a zone in which it is now about 12:30, so that push hours and silent windows are known
		zone = TimeZone.getDefault();
		long offset = ((750 - System.currentTimeMillis() / 60000 % 1440) % 1440 + 1440 + 720) % 1440 - 720;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
				Math.abs(offset) / 60, Math.abs(offset) % 60)));
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		files = Files.createTempDirectory("push-files").toFile();
		server = new PushServer(0, 0, files, APPKEY, "other-appkey");
		push = newPush(server);
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		server.stop();
		TimeZone.setDefault(zone);
	}

	QuamevoPush newPush(PushServer server) {
		QuamevoPush push = new QuamevoPush(app, (code, message) -> pushed.add(code + ":" + message));
		push.setIp("127.0.0.1");
		push.setPort(String.valueOf(server.httpPort()));
		push.setXmppPort(String.valueOf(server.xmppPort()));
		return push;
	}

	/** what the call's listener gets, as "code:isError" */
	String post(Consumer<QuamevoPushPostListener> call) throws InterruptedException {
		BlockingQueue<String> answer = new LinkedBlockingQueue<>();
		call.accept((code, isError) -> answer.add(code + ":" + isError));
		String got = answer.poll(20, SECONDS);
		idle();
		return got;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	/** the next service start that QuamevoPush asks for */
	Intent startedService() throws InterruptedException {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		return started[0];
	}

	ShadowAlarmManager alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	/** init, then the push service run as Android runs the start that init asks for */
	void connect() throws InterruptedException {
		assertEquals("0:false", post(push::init));
		service = Robolectric.buildService(NotificationService.class, startedService()).create().startCommand(0, 1);
	}

	/** how many of the push, clock and lock receivers are registered */
	int registeredReceivers() {
		int count = 0;
		for (String action : new String[] { APPKEY, APPKEY + "_ELITOR_CLOCK", app.getPackageName() + ".lockReceiver" }) {
			count += shadowOf(app).hasReceiverForIntent(new Intent(action)) ? 1 : 0;
		}
		return count;
	}

	/** a POST to the server, as another app or the operator sends it */
	void http(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + "/TPush-discover/"
				+ path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(UTF_8));
		assertEquals(200, c.getResponseCode());
	}

	/** the operator's push to this app, then until the app has acknowledged it */
	void deliver(String form) throws Exception {
		http("push", "appkey=" + APPKEY + "&" + form);
		waitFor(() -> server.pending(push.getLoginId()).isEmpty());
	}
}
