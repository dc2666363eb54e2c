/* Stand-in for the app's own server (the *.example hosts the app's URLs name): HTTP on 127.0.0.1:80 and
 * HTTPS on 127.0.0.1:443, answering by path whatever host is asked. Serves the static config, indexes
 * and sound files from data/, and the service API from the state kept here. */
package com.norromex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
	public static class Account {
		public String uid, provider, username, name;
		/** newest first: fid, content, sound, pic, uploaded_at (seconds), deleted */
		public final List<Map<String, Object>> feeds = new ArrayList<Map<String, Object>>();
	}

	public final File dataDir;
	/** uid -> account */
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** token -> uid */
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** path -> bytes served before anything else: the uploads under /upload/ (a test may put others; null answers 404) */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** category -> download count (seeded from data/counter.properties) */
	public final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
	/** each feedback sent: content, contact */
	public final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	/** "METHOD /path?query" of every request, in order */
	public final List<String> requests = new ArrayList<String>();
	/** path -> ms its answer comes late, as on a slow network (the answers after it wait too) */
	public final Map<String, Long> delays = new HashMap<String, Long>();
	/** path -> how many of its next requests fail (503, no body), as on a flaky network */
	public final Map<String, Integer> failures = new HashMap<String, Integer>();

	private HttpServer mHttp;
	private HttpsServer mHttps;
	private int mNextUid = 10001;

	private StubServer(File dir) throws IOException {
		dataDir = dir;
		Properties seed = new Properties();
		File f = new File(dir, "counter.properties");
		if (f.exists()) {
			InputStream in = new FileInputStream(f);
			seed.load(in);
			in.close();
		}
		for (String k : seed.stringPropertyNames()) {
			counts.put(k, Integer.valueOf(seed.getProperty(k)));
		}
	}

	/** Serves data/ from stubs/server/data (the project folder being the working folder). */
	public static StubServer start() throws Exception {
		return start(new File("stubs/server/data"));
	}

	/** The key store is the trust store the JVM was given (javax.net.ssl.trustStore and its password). */
	public static StubServer start(File dataDir) throws Exception {
		StubServer s = new StubServer(dataDir);
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubserver").toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
		ks.load(in, pass);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);

		s.mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		s.mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		s.mHttps.setHttpsConfigurator(new HttpsConfigurator(ctx));
		s.mHttp.createContext("/", s);
		s.mHttps.createContext("/", s);
		s.mHttp.start();
		s.mHttps.start();
		return s;
	}

	public void stop() {
		mHttp.stop(0);
		mHttps.stop(0);
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
		if (delays.containsKey(path)) {
			try {
				Thread.sleep(delays.get(path));
			} catch (InterruptedException e) {
			}
		}
		Integer fails = failures.get(path);
		if (fails != null && fails > 0) {
			failures.put(path, fails - 1);
			ex.sendResponseHeaders(503, -1);
			ex.close();
			return;
		}
		byte[] body = readAll(ex.getRequestBody());
		Map<String, String> p = new HashMap<String, String>();
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("multipart/form-data.*boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (m.find()) {
			parseMultipart(body, m.group(1), p, parts);
		} else {
			parseForm(new String(body, "ISO-8859-1"), p);
		}

		Object answer = answer(path, p, parts);
		byte[] out;
		String mime = "application/json; charset=utf-8";
		int code = 200;
		if (answer instanceof byte[]) {
			out = (byte[]) answer;
			mime = mimeOf(path);
		} else if (answer != null) {
			out = toJson(answer).getBytes("UTF-8");
		} else {
			code = 404;
			out = "not found".getBytes("UTF-8");
			mime = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", mime);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** A Map (JSON), byte[] (a file) or null (404). */
	private Object answer(String path, Map<String, String> p, Map<String, byte[]> parts) throws IOException {
		if (files.containsKey(path)) {
			return files.get(path);
		}
		if (path.equals("/service/account/login")) {
			return login(p);
		}
		if (path.equals("/sounds/online/manage/counter.php")) {
			return new LinkedHashMap<String, Object>(counts);
		}
		if (path.equals("/sounds/online/manage/inc.php")) {
			String cate = p.get("cate");
			if (cate == null || cate.length() == 0) {
				return result(0);
			}
			Integer n = counts.get(cate);
			counts.put(cate, n == null ? 1 : n + 1);
			return result(1);
		}
		if (path.equals("/service/feedback/add")) {
			Map<String, String> f = new LinkedHashMap<String, String>();
			f.put("content", p.get("content"));
			f.put("contact", p.get("contact"));
			feedback.add(f);
			return result(1);
		}
		if (path.startsWith("/apk/") && path.endsWith(".apk")) {
			byte[] apk = new byte[4096];
			apk[0] = 'P';
			apk[1] = 'K';
			return apk;
		}
		if ((path.startsWith("/GifShowsound/") || path.startsWith("/HotResource/")) && !path.contains("..")) {
			File f = new File(dataDir, path);
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
		if (!path.startsWith("/service/")) {
			return null;
		}

		// the rest needs a session: uid and its token
		String uid = sessions.get(p.get("token"));
		Account a = uid != null && uid.equals(p.get("uid")) ? accounts.get(uid) : null;
		boolean known = path.equals("/service/account/end_session") || path.equals("/service/user/show")
				|| path.equals("/service/content/user_time_line") || path.equals("/service/content/upload")
				|| path.equals("/service/content/destroy");
		if (!known) {
			return null;
		}
		if (a == null) {
			return result(-4);
		}
		if (path.equals("/service/account/end_session")) {
			sessions.remove(p.get("token"));
			return result(1);
		}
		if (path.equals("/service/user/show")) {
			Map<String, Object> r = result(1);
			r.put("screen_name", a.name);
			return r;
		}
		if (path.equals("/service/content/user_time_line")) {
			Account t = p.get("target_uid") != null ? accounts.get(p.get("target_uid")) : a;
			if (t == null) {
				return result(-1);
			}
			Map<String, Object> user = new LinkedHashMap<String, Object>();
			user.put("uid", t.uid);
			user.put("screen_name", t.name);
			Map<String, Object> r = result(1);
			r.put("from_user", user);
			r.put("feeds", t.feeds);
			return r;
		}
		if (path.equals("/service/content/upload")) {
			byte[] sound = parts.get("sound");
			byte[] pic = parts.get("pic");
			if (sound == null || pic == null) {
				Map<String, Object> r = result(0);
				r.put("msg", "缺少文件");
				return r;
			}
			String fid = p.get("fid");
			if (fid == null || fid.length() == 0 || !fid.matches("[A-Za-z0-9_-]+")) {
				fid = UUID.randomUUID().toString();
			}
			removeFeed(a, fid);
			files.put("/upload/" + fid + ".mp3", sound);
			files.put("/upload/" + fid + ".jpg", pic);
			Map<String, Object> feed = new LinkedHashMap<String, Object>();
			feed.put("fid", fid);
			feed.put("content", p.get("content") == null ? "" : p.get("content"));
			feed.put("sound", "http://cdn.example/upload/" + fid + ".mp3");
			feed.put("pic", "http://cdn.example/upload/" + fid + ".jpg");
			feed.put("uploaded_at", System.currentTimeMillis() / 1000);
			feed.put("deleted", 0);
			a.feeds.add(0, feed);
			Map<String, Object> r = result(1);
			r.put("feed", feed);
			return r;
		}
		// content/destroy
		return result(removeFeed(a, p.get("fid")) ? 1 : -1);
	}

	/** Finds or creates the account of the third-party user; a new session token each time. */
	private Map<String, Object> login(Map<String, String> p) {
		String provider = p.containsKey("sina_token") ? "sina" : p.containsKey("fb_token") ? "fb"
				: p.containsKey("tencent_token") ? "tencent" : null;
		String token = provider == null ? null : p.get(provider + "_token");
		String username = p.get("username");
		if (token == null || token.length() == 0) {
			return result(-4);
		}
		if (username == null || username.length() == 0) {
			return result(-1);
		}
		Account a = null;
		for (Account x : accounts.values()) {
			if (x.provider.equals(provider) && x.username.equals(username)) {
				a = x;
			}
		}
		if (a == null) {
			a = new Account();
			a.uid = String.valueOf(mNextUid++);
			a.provider = provider;
			a.username = username;
			a.name = "用户" + username;
			accounts.put(a.uid, a);
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, a.uid);
		Map<String, Object> r = result(1);
		r.put("uid", a.uid);
		r.put("token", session);
		return r;
	}

	private boolean removeFeed(Account a, String fid) {
		for (int i = 0; i < a.feeds.size(); i++) {
			if (a.feeds.get(i).get("fid").equals(fid)) {
				a.feeds.remove(i);
				files.remove("/upload/" + fid + ".mp3");
				files.remove("/upload/" + fid + ".jpg");
				return true;
			}
		}
		return false;
	}

	private static Map<String, Object> result(int succ) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("succ", succ);
		return r;
	}

	private static String mimeOf(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1);
		if (ext.equals("json")) return "application/json; charset=utf-8";
		if (ext.equals("txt")) return "text/plain; charset=utf-8";
		if (ext.equals("html")) return "text/html; charset=utf-8";
		if (ext.equals("mp3")) return "audio/mpeg";
		if (ext.equals("jpg")) return "image/jpeg";
		if (ext.equals("apk")) return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	private static String toJson(Object o) {
		if (o instanceof Map) {
			StringBuilder b = new StringBuilder("{");
			for (Map.Entry<?, ?> en : ((Map<?, ?>) o).entrySet()) {
				b.append(b.length() > 1 ? "," : "").append(toJson(en.getKey().toString())).append(':').append(toJson(en.getValue()));
			}
			return b.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder b = new StringBuilder("[");
			for (Object e : (List<?>) o) {
				b.append(b.length() > 1 ? "," : "").append(toJson(e));
			}
			return b.append(']').toString();
		}
		if (o instanceof String) {
			StringBuilder b = new StringBuilder("\"");
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			return b.append('"').toString();
		}
		return String.valueOf(o);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		in.close();
		return b.toByteArray();
	}

	private static void parseForm(String s, Map<String, String> p) throws IOException {
		if (s == null || s.length() == 0) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
	}

	/** Fields go to p, parts with a filename to parts. */
	private static void parseMultipart(byte[] b, String boundary, Map<String, String> p, Map<String, byte[]> parts)
			throws IOException {
		byte[] dash = ("--" + boundary).getBytes("ISO-8859-1");
		int i = indexOf(b, dash, 0);
		while (i >= 0 && i + dash.length + 1 < b.length && b[i + dash.length] != '-') {
			int start = i + dash.length + 2;
			int next = indexOf(b, dash, start);
			int head = indexOf(b, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			if (next < 0 || head < 0) {
				return;
			}
			String h = new String(b, start, head - start, "UTF-8");
			byte[] v = Arrays.copyOfRange(b, head + 4, next - 2);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h);
			if (name.find()) {
				if (h.contains("filename=")) {
					parts.put(name.group(1), v);
				} else {
					p.put(name.group(1), new String(v, "UTF-8"));
				}
			}
			i = next;
		}
	}

	private static int indexOf(byte[] b, byte[] k, int from) {
		outer: for (int i = from; i <= b.length - k.length; i++) {
			for (int j = 0; j < k.length; j++) {
				if (b[i + j] != k[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
