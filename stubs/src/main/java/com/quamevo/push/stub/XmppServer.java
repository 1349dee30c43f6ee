package com.quamevo.push.stub;

import static java.nio.charset.StandardCharsets.UTF_8;
import static javax.xml.stream.XMLStreamConstants.CHARACTERS;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The XMPP side of the stand-in push server: just the stream header, SASL PLAIN (a registered device id,
 * password the same id), resource binding, pushes as message stanzas with a notification element, and the
 * client's acknowledgements and requests for stored pushes.
 */
class XmppServer {

	private static final String NAMESPACE = "urn:quamevo:push";

	private final PushServer store;
	private final ServerSocket serverSocket;
	/** device id -> its logged-in session */
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();

	private static class Session {
		final Socket socket;
		final Writer out;
		String domain, jid;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
		}

		synchronized void write(String xml) throws IOException {
			out.write(xml);
			out.flush();
		}
	}

	XmppServer(PushServer store, int port) throws IOException {
		this.store = store;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					socket.setTcpNoDelay(true);
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	int port() {
		return serverSocket.getLocalPort();
	}

	void stop() {
		try {
			serverSocket.close();
			for (Session session : sessions.values()) {
				session.socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	void send(String deviceid, PushServer.Push push) {
		Session session = sessions.get(deviceid);
		if (session == null) {
			return;
		}
		try {
			String message = new JSONObject().put("title", push.title == null ? "" : push.title)
					.put("content", push.content == null ? "" : push.content).put("uri", push.uri == null ? "" : push.uri)
					.toString();
			session.write("<message to='" + esc(session.jid) + "' from='" + esc(session.domain) + "' id='push-" + push.id
					+ "'><notification xmlns='" + NAMESPACE + "'><id>" + push.id + "</id><apiKey>" + esc(push.appkey)
					+ "</apiKey><title>" + esc(push.code) + "</title><message>" + esc(message) + "</message><uri>"
					+ esc(push.uri) + "</uri></notification></message>");
			PushServer.log("xmpp sent push %s to %s", push.id, deviceid);
		} catch (IOException | JSONException e) {
			PushServer.log("xmpp push %s to %s failed: %s", push.id, deviceid, e.getMessage());
		}
	}

	private void serve(Socket socket) {
		String user = null;
		Session session = null;
		try (socket) {
			session = new Session(socket);
			XMLStreamReader in = open(socket, session, false);
			while (in.next() != END_ELEMENT) {
				if (in.getEventType() != START_ELEMENT) {
					continue;
				}
				Map<String, Map<String, String>> stanza = read(in);
				if (stanza.containsKey("auth")) {
					String[] plain = new String(Base64.getDecoder().decode(stanza.get("auth").getOrDefault("", "").trim()),
							UTF_8).split("\0", -1);
					boolean ok = plain.length == 3 && store.registered(plain[1]) && plain[1].equals(plain[2]);
					PushServer.log("xmpp login %s: %s", plain.length > 1 ? plain[1] : "?", ok ? "ok" : "refused");
					if (!ok) {
						session.write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure></stream:stream>");
						return;
					}
					user = plain[1];
					session.write("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
					in = open(socket, session, true);
				} else if (stanza.containsKey("iq") && user != null) {
					Map<String, String> iq = stanza.get("iq");
					if (!"get".equals(iq.get("type")) && !"set".equals(iq.get("type"))) {
						continue;
					}
					String result = "<iq type='result' id='" + esc(iq.get("id")) + "' from='" + esc(session.domain) + "'>";
					if (!stanza.containsKey("bind")) {
						// Any other iq get or set is answered with an empty result here, whereas
						// under RFC 6120 an iq request that the server does not handle gets a
						// service-unavailable error.
						session.write(result + "</iq>");
						continue;
					}
					// When the client names no resource, this stub binds the fixed resource "3",
					// whereas RFC 6120 has the server generate a resource for such a client.
					String resource = stanza.containsKey("resource") ? stanza.get("resource").get("") : "3";
					session.jid = user + "@" + session.domain + "/" + resource;
					session.write(result + "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + esc(session.jid)
							+ "</jid></bind></iq>");
					sessions.put(user, session);
					for (PushServer.Push push : store.pending(user)) {
						send(user, push);
					}
				} else if (stanza.containsKey("received") && user != null) {
					Map<String, String> received = stanza.get("received");
					store.acknowledge(received.getOrDefault("pin", user), received.get("id"));
				} else if (stanza.containsKey("stored") && user != null) {
					String appKey = stanza.get("stored").get("appKey");
					PushServer.log("xmpp stored pushes of %s for %s", appKey, user);
					for (PushServer.Push push : store.pending(user)) {
						if (push.appkey.equals(appKey)) {
							send(user, push);
						}
					}
				}
			}
			session.write("</stream:stream>");
		} catch (IOException | XMLStreamException | RuntimeException e) {
			// the client went away
		} finally {
			if (user != null) {
				sessions.remove(user, session);
				PushServer.log("xmpp logout %s", user);
			}
		}
	}

	/** reads the client's stream header and answers with ours and the features of that stage */
	private static XMLStreamReader open(Socket socket, Session session, boolean authenticated)
			throws IOException, XMLStreamException {
		XMLStreamReader in = XMLInputFactory.newInstance().createXMLStreamReader(socket.getInputStream(), "UTF-8");
		in.nextTag();
		session.domain = in.getAttributeValue(null, "to");
		session.write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
				+ esc(session.domain) + "' id='" + UUID.randomUUID() + "' version='1.0'><stream:features>"
				+ (authenticated ? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
						: "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>")
				+ "</stream:features>");
		return in;
	}

	/** one top-level element: each element's attributes by its local name, its text under "" */
	private static Map<String, Map<String, String>> read(XMLStreamReader in) throws XMLStreamException {
		Map<String, Map<String, String>> elements = new HashMap<>();
		Deque<Map<String, String>> open = new ArrayDeque<>();
		while (true) {
			if (in.getEventType() == START_ELEMENT) {
				Map<String, String> element = new HashMap<>();
				for (int i = 0; i < in.getAttributeCount(); i++) {
					element.put(in.getAttributeLocalName(i), in.getAttributeValue(i));
				}
				elements.put(in.getLocalName(), element);
				open.push(element);
			} else if (in.getEventType() == CHARACTERS) {
				open.peek().merge("", in.getText(), String::concat);
			} else if (in.getEventType() == END_ELEMENT) {
				open.pop();
				if (open.isEmpty()) {
					return elements;
				}
			}
			in.next();
		}
	}

	private static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
}
