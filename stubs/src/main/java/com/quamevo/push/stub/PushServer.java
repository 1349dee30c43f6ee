/*
 * Serves POSTs under /TPush-discover/ on the loopback address. discover/reg adds a device for a
 * known appkey, and alias, tag and data update a device already registered. push stores a pending
 * push with a fresh numeric id for each device that matches the optional alias or tag, then hands
 * it to the XMPP side. download/file returns a file from the folder by name, or 404. errcode 2
 * answers an unknown appkey (or, for push, a missing code), 3 an unregistered device, and 1
 * unparseable JSON. HTTP port 0 binds a free port, which httpPort reads back.
 */
package com.quamevo.push.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push server that QuamevoPush talks to: the maker's server can't be had here.
 * In memory: the apps (appkeys given at start), their registered devices with alias, tags and data,
 * and each device's pushes until it acknowledges them. HTTP here, XMPP delivery in {@link XmppServer}.
 * One line on stdout per call it takes.
 *
 * Usage: PushServer httpPort xmppPort fileFolder appkey...
 */
public class PushServer {

	public static class Device {
		public volatile String pkg, alias, tags, data;
	}

	public static class Push {
		public final String id, appkey, code, title, content, uri;

		Push(String id, String appkey, String code, String title, String content, String uri) {
			this.id = id;
			this.appkey = appkey;
			this.code = code;
			this.title = title;
			this.content = content;
			this.uri = uri;
		}
	}

	private static final String ROOT = "/TPush-discover/";

	/** appkey -> device id -> device */
	private final Map<String, Map<String, Device>> apps = new ConcurrentHashMap<>();
	/** device id -> push id -> push not yet acknowledged */
	private final Map<String, Map<String, Push>> pending = new HashMap<>();
	private final AtomicLong ids = new AtomicLong();
	private final File folder;
	private final HttpServer http;
	private final XmppServer xmpp;

	public PushServer(int httpPort, int xmppPort, File folder, String... appkeys) throws IOException {
		this.folder = folder;
		for (String appkey : appkeys) {
			apps.put(appkey, new ConcurrentHashMap<>());
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext(ROOT, this::handle);
		http.start();
		xmpp = new XmppServer(this, xmppPort);
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int xmppPort() {
		return xmpp.port();
	}

	public Device device(String appkey, String deviceid) {
		Map<String, Device> devices = apps.get(appkey);
		return devices == null ? null : devices.get(deviceid);
	}

	boolean registered(String deviceid) {
		return apps.values().stream().anyMatch(devices -> devices.containsKey(deviceid));
	}

	public synchronized List<Push> pending(String deviceid) {
		return new ArrayList<>(pending.getOrDefault(deviceid, Map.of()).values());
	}

	synchronized void acknowledge(String deviceid, String id) {
		Map<String, Push> pushes = pending.get(deviceid);
		log("ack push %s from %s: %s", id, deviceid, pushes != null && pushes.remove(id) != null ? "dropped" : "unknown");
	}

	private synchronized void hold(String deviceid, Push push) {
		pending.computeIfAbsent(deviceid, k -> new LinkedHashMap<>()).put(push.id, push);
	}

	public void stop() {
		http.stop(0);
		xmpp.stop();
	}

	static void log(String format, Object... args) {
		System.out.println("[push-server] " + String.format(format, args));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(ROOT.length());
		String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		int status = 200;
		byte[] answer;
		if (path.equals("download/file")) {
			Map<String, String> form = form(body);
			String token = form.getOrDefault("token", "");
			File file = new File(folder, new File(token).getName());
			boolean found = !token.isEmpty() && file.isFile();
			log("download %s for %s: %s", token, form.get("deviceid"), found ? file.length() + " bytes" : "none");
			status = found ? 200 : 404;
			answer = found ? Files.readAllBytes(file.toPath()) : new byte[0];
		} else if (path.equals("push")) {
			answer = push(form(body)).getBytes(UTF_8);
		} else if (path.startsWith("discover/")) {
			answer = discover(path.substring("discover/".length()), body).getBytes(UTF_8);
		} else {
			log("unknown path %s", path);
			status = 404;
			answer = new byte[0];
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** reg, alias, tag, data: {"Req":{"deviceid","appkey",...}} */
	private String discover(String what, String body) {
		String errcode = "0";
		String deviceid = null, appkey = null, value = null;
		try {
			JSONObject req = new JSONObject(body).getJSONObject("Req");
			deviceid = req.getString("deviceid");
			appkey = req.getString("appkey");
			Map<String, Device> devices = apps.get(appkey);
			Device device = devices == null ? null : devices.get(deviceid);
			if (devices == null) {
				errcode = "2";
			} else if (what.equals("reg")) {
				devices.computeIfAbsent(deviceid, k -> new Device()).pkg = value = req.getString("package");
			} else if (device == null) {
				errcode = "3";
			} else if (what.equals("alias")) {
				device.alias = value = req.getString("alias");
			} else if (what.equals("tag")) {
				device.tags = value = req.getString("tag");
			} else if (what.equals("data")) {
				device.data = value = req.get("data").toString();
			} else {
				errcode = "4";
			}
		} catch (JSONException e) {
			errcode = "1";
		}
		log("%s device=%s appkey=%s value=%s: errcode %s", what, deviceid, appkey, value, errcode);
		return "{\"Rsp\":{\"errcode\":\"" + errcode + "\"}}";
	}

	/** the operator's push: appkey, code, title, content, uri, and alias or tag to choose devices */
	private String push(Map<String, String> form) {
		String appkey = form.get("appkey");
		Map<String, Device> devices = apps.get(appkey);
		if (devices == null || form.get("code") == null) {
			log("push to appkey=%s code=%s: refused", appkey, form.get("code"));
			return "{\"Rsp\":{\"errcode\":\"2\"}}";
		}
		int count = 0;
		for (Map.Entry<String, Device> entry : devices.entrySet()) {
			Device device = entry.getValue();
			if (form.containsKey("alias") && !form.get("alias").equals(device.alias)
					|| form.containsKey("tag") && (device.tags == null
							|| !Arrays.asList(device.tags.split(",")).contains(form.get("tag")))) {
				continue;
			}
			Push push = new Push(String.valueOf(ids.incrementAndGet()), appkey, form.get("code"), form.get("title"),
					form.get("content"), form.get("uri"));
			hold(entry.getKey(), push);
			log("push %s code=%s to %s", push.id, push.code, entry.getKey());
			xmpp.send(entry.getKey(), push);
			count++;
		}
		return "{\"Rsp\":{\"errcode\":\"0\",\"count\":" + count + "}}";
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("usage: PushServer httpPort xmppPort fileFolder appkey...");
			System.exit(2);
		}
		PushServer server = new PushServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]),
				Arrays.copyOfRange(args, 3, args.length));
		log("HTTP on 127.0.0.1:%d, XMPP on 127.0.0.1:%d, files from %s", server.httpPort(), server.xmppPort(), args[2]);
	}
}
