/*
 * Android service that owns one XMPP connection, which it opens from the intent extras on its
 * first start command and logs in on a thread of its own. The listener is copied from the static
 * messageListener at that start, so it must be set before the service starts. From then on the
 * listener gets each notification element in urn:quamevo:push as five texts, plus every login
 * failure or error close. A receiver registered in onCreate turns the two broadcast actions into
 * messages to the server, but only while the connection is authenticated. onDestroy unregisters
 * that receiver and drops the connection.
 */
package com.quamevo.push.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.net.InetAddress;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.stringencoder.Base64;

/**
 * 推送服务: 以设备 pin 登录 XMPP 服务器, 把收到的推送交给 MessageListener,
 * 并把确认 (Quamevo_Send_Id_Receiver) 与取离线消息 (Quamevo_Send_Id_Receiver_GET_MSG) 转发给服务器
 */
public class NotificationService extends Service {

	public static String ip;
	static MessageListener messageListener;

	private static final String NAMESPACE = "urn:quamevo:push";

	static {
		// Smack's Base64 calls go through this encoder for the whole process. It is set once when
		// the class loads, so before any connection exists, and it uses Android's codec with
		// NO_WRAP so the output holds no line breaks.
		Base64.setEncoder(new Base64.Encoder() {
			public byte[] decode(String string) {
				return android.util.Base64.decode(string, android.util.Base64.NO_WRAP);
			}

			public String encodeToString(byte[] input) {
				return android.util.Base64.encodeToString(input, android.util.Base64.NO_WRAP);
			}

			public String encodeToStringWithoutPadding(byte[] input) {
				return android.util.Base64.encodeToString(input,
						android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
			}

			public byte[] encode(byte[] input) {
				return android.util.Base64.encode(input, android.util.Base64.NO_WRAP);
			}
		});
	}

	/**
	 * The login thread writes this field, and both the receiver on the main thread and onDestroy
	 * read it, hence volatile.
	 */
	private volatile XMPPTCPConnection connection;
	private MessageListener listener;
	/**
	 * Only the first start command that carries an intent connects; later starts of a running
	 * instance keep the existing connection.
	 */
	private boolean started;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			XMPPTCPConnection c = connection;
			// Broadcasts that arrive before login completes, or after the connection has closed,
			// are discarded, not queued.
			if (c == null || !c.isAuthenticated()) {
				return;
			}
			StandardExtensionElement.Builder element;
			if (intent.getAction().equals("Quamevo_Send_Id_Receiver")) {
				element = StandardExtensionElement.builder("received", NAMESPACE)
						.addAttribute("id", intent.getStringExtra("id"))
						.addAttribute("pin", intent.getStringExtra("pin"));
			} else {
				element = StandardExtensionElement.builder("stored", NAMESPACE)
						.addAttribute("appKey", intent.getStringExtra("appKey"));
			}
			try {
				// The message goes to the service domain, which connect sets to ip, and carries
				// only the extension. A send failure is printed and that broadcast is lost.
				c.sendStanza(c.getStanzaFactory().buildMessageStanza().to(c.getXMPPServiceDomain())
						.addExtension(element.build()).build());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter("Quamevo_Send_Id_Receiver");
		filter.addAction("Quamevo_Send_Id_Receiver_GET_MSG");
		registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!started && intent != null) {
			started = true;
			ip = intent.getStringExtra("ip");
			// The listener is copied only here, so if messageListener is replaced later, this
			// instance never sees the new one.
			listener = messageListener;
			connect(intent.getStringExtra("pin"), intent.getStringExtra("deviceType"),
					intent.getStringExtra("xmppPort"));
		}
		// If the process is killed, the system does not recreate the service on its own; it runs
		// again only after a new start command.
		return START_NOT_STICKY;
	}

	/** 登录在自己的线程里进行, 连同域名解析 */
	private void connect(final String pin, final String deviceType, final String xmppPort) {
		// getByName may do a DNS lookup, and Android forbids network access on the main thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
							.setHostAddress(InetAddress.getByName(ip)).setPort(Integer.parseInt(xmppPort))
							.setXmppDomain(ip).setUsernameAndPassword(pin, pin).setResource(deviceType)
							.setSecurityMode(SecurityMode.disabled).build());
					c.addAsyncStanzaListener(new StanzaListener() {
						public void processStanza(Stanza stanza) {
							StandardExtensionElement n = stanza.getExtension("notification", NAMESPACE);
							listener.xmppCallBackListener(text(n, "id"), text(n, "apiKey"), text(n, "title"),
									text(n, "message"), text(n, "uri"));
						}
					}, new StanzaExtensionFilter("notification", NAMESPACE));
					c.addConnectionListener(new ConnectionListener() {
						public void connectionClosedOnError(Exception e) {
							onError(e);
						}
					});
					// The connection is published before connect so that onDestroy can shut down a
					// connection that is still logging in.
					connection = c;
					c.connect().login();
				} catch (Exception e) {
					// A null or non-numeric port, an unknown host and a refused login all end up
					// here.
					onError(e);
				}
			}
		}).start();
	}

	private static String text(StandardExtensionElement element, String name) {
		StandardExtensionElement child = element.getFirstElement(name);
		return child == null ? null : child.getText();
	}

	private void onError(Exception e) {
		if (!listener.onXmppCallBackError(String.valueOf(e.getMessage()))) {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		if (connection != null) {
			connection.instantShutdown();
		}
		super.onDestroy();
	}
}
