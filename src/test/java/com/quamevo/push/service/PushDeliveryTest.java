/*
 * End-to-end push tests. deliver posts each push to the stub server and waits until the server
 * holds nothing more for this device, so the app has acknowledged the push before any assertion
 * runs. Notifications are read from Robolectric's shadow NotificationManager, and pushed records
 * what the PushListener got. Local time is about 12:30, as PushTestBase arranges, and the
 * push-hour and silence cases depend on that.
 */
package com.quamevo.push.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quamevo.push.client.BeginDownloadListener;
import com.quamevo.push.client.NotificationService;
import com.quamevo.push.client.view.QuamevoWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Pushes over the push service, end to end; it is about 12:30 here. */
public class PushDeliveryTest extends PushTestBase {

	private List<Notification> notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/** the one notification that the push shows, and the intent it opens */
	private Intent deliverOne(String form) throws Exception {
		push.clearAllNotifications();
		deliver(form);
		assertEquals(1, notifications().size());
		return shadowOf(notifications().get(0).contentIntent).getSavedIntent();
	}

	@Test
	public void eachCodeReachesTheAppAndIsAcknowledged() throws Exception {
		// A launcher activity in the shadow package manager gives code 4 an activity to open, and
		// the test expects code 4 to open this one.
		ComponentName main = new ComponentName(app, "com.example.MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		connect();

		deliverOne("code=1&title=Hi&content=hello");
		assertEquals("Hi", shadowOf(notifications().get(0)).getContentTitle());
		assertEquals("hello", shadowOf(notifications().get(0)).getContentText());
		// Clearing here makes the zero count below refer to the code-2 push alone: codes 1 and 2
		// both reach the listener, but only code 1 shows a notification.
		push.clearAllNotifications();
		deliver("code=2&content=quiet");
		assertEquals(List.of("1:hello", "2:quiet"), pushed);
		assertEquals(0, notifications().size());

		// Codes 3 to 5 each show one notification whose intent carries the uri: code 3 as VIEW
		// data, code 4 as the "text" extra for the launcher activity, and code 5 as the "html"
		// extra.
		Intent view = deliverOne("code=3&content=see&uri=http://news.example/a");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://news.example/a", view.getDataString());
		Intent open = deliverOne("code=4&content=open&uri=from-push");
		assertEquals(main, open.getComponent());
		assertEquals("from-push", open.getStringExtra("text"));
		Intent page = deliverOne("code=5&content=read&uri=http://news.example/h5");
		assertEquals("http://news.example/h5", page.getStringExtra("html"));

		QuamevoWebView screen = Robolectric.buildActivity(QuamevoWebView.class, page).setup().get();
		WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://news.example/h5", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void code6DownloadsTheFileOrReportsFailure() throws Exception {
		byte[] apk = { 1, 2, 3 };
		// The stub serves download/file from this folder by token name and answers 404 when the
		// file is missing. The test expects the code-6 uri to be sent as that token, so app.apk
		// succeeds and missing.apk fails.
		Files.write(new File(files, "app.apk").toPath(), apk);
		File target = new File(files, "downloaded.apk");
		List<String> events = new CopyOnWriteArrayList<>();
		push.addBeginDownloadListener(new BeginDownloadListener() {
			public String openDownloadDir() {
				return target.getPath();
			}

			public void Downloadsucceed() {
				events.add("succeed");
			}

			public void DownloadFailure() {
				events.add("failure");
			}
		});
		connect();
		deliver("code=6&uri=app.apk");
		// deliver waits only for the acknowledgement, so each download result has to be awaited
		// separately.
		waitFor(() -> events.size() == 1);
		deliver("code=6&uri=missing.apk");
		waitFor(() -> events.size() == 2);
		assertEquals(List.of("succeed", "failure"), events);
		assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void pushHoursSilenceAndLook() throws Exception {
		connect();
		// At about 12:30, both hours 14 to 18 and the wrapping range 20 to 8 exclude the current
		// time. The code-1 push therefore reaches the listener with no notification, and the
		// code-3 push leaves no trace at all.
		push.setPushTime(14, 18);
		deliver("code=1&content=later");
		push.setPushTime(20, 8);
		deliver("code=3&content=tonight&uri=http://news.example/");
		assertEquals(0, notifications().size());
		assertEquals(List.of("1:later"), pushed);

		// The range 12 to 20 includes 12:30, so a notification shows, with the default sound and
		// the built-in title.
		push.setPushTime(12, 20);
		deliverOne("code=1&content=loud");
		assertEquals(Notification.DEFAULT_SOUND, notifications().get(0).defaults);
		assertEquals("新消息提醒", shadowOf(notifications().get(0)).getContentTitle());

		// 22:00 to 13:00 wraps past midnight and contains 12:30, so the notification is silent
		// (defaults 0) while title and icon follow the new settings. The later window, 12:00 to
		// 0:00, also contains 12:30.
		push.setSilenceTime(22, 0, 13, 0);
		push.setNotificationTitle("App news");
		push.setNotificationIcon(android.R.drawable.star_on);
		deliverOne("code=3&content=quiet&uri=http://news.example/");
		Notification quiet = notifications().get(0);
		assertEquals(0, quiet.defaults);
		assertEquals("App news", shadowOf(quiet).getContentTitle());
		assertEquals(android.R.drawable.star_on, quiet.icon);
		push.setSilenceTime(12, 0, 0, 0);
		deliverOne("code=3&content=till midnight&uri=http://news.example/");
		assertEquals(0, notifications().get(0).defaults);

		push.setNotificationShow(false);
		push.clearAllNotifications();
		deliver("code=1&content=hidden");
		assertEquals(0, notifications().size());
		push.setNotificationShow(true);
		deliverOne("code=1&content=shown");
	}

	@Test
	public void pushesWaitForTheDeviceAndComeAgainUntilAcknowledged() throws Exception {
		// This push is posted before any service runs, so it can reach the listener only if the
		// server sends held pushes once the device logs in.
		assertEquals("0:false", post(push::init));
		http("push", "appkey=" + APPKEY + "&code=2&content=while offline");
		service = Robolectric.buildService(NotificationService.class, startedService()).create().startCommand(0, 1);
		waitFor(() -> pushed.contains("2:while offline") && server.pending(push.getLoginId()).isEmpty());

		// another app on this device, whose push nobody takes yet
		String id = push.getLoginId();
		// Registers a second appkey for the same device id. The receiver on action "other-appkey"
		// plays that app: it records the "Id" of each push broadcast to it and never acknowledges.
		http("discover/reg", "{\"Req\":{\"deviceid\":\"" + id + "\",\"appkey\":\"other-appkey\",\"package\":\"other.app\"}}");
		List<String> other = new CopyOnWriteArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				other.add(intent.getStringExtra("Id"));
			}
		}, new IntentFilter("other-appkey"));
		http("push", "appkey=other-appkey&code=2&content=for the other app");
		waitFor(() -> other.size() == 1);
		// Because the push is still pending, asking for that appkey's stored messages brings it
		// again with the same Id. The explicit acknowledgement with id and pin then clears it.
		app.sendBroadcast(new Intent("Quamevo_Send_Id_Receiver_GET_MSG").putExtra("appKey", "other-appkey"));
		waitFor(() -> other.size() == 2);
		assertEquals(other.get(0), other.get(1));
		app.sendBroadcast(new Intent("Quamevo_Send_Id_Receiver").putExtra("id", other.get(0)).putExtra("pin", id));
		waitFor(() -> server.pending(id).isEmpty());
	}
}
