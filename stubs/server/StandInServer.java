/*
 * StandInServer: a stand-in, on this machine, for the servers the app talks to and that can't be
 * had here: the ten social networks of app/sns/oauth (Sina, Tencent, Renren, Facebook, Qzone,
 * Kaixin, Netease, Sohu, Tumblr, Twitter) as panorama.share.platform.Platform uses them, and the
 * "more apps" download hosts named in src/main/assets/popularize/apps.json. Not part of the app.
 *
 * HTTPS on 127.0.0.1:443 (key from the keystore start.sh makes) and HTTP on 127.0.0.1:80; the
 * app's JVM reaches it through stubs/hosts. It issues its own random tokens, refuses calls with
 * a token it did not issue (401), signs everyone in as the --user name, keeps what is posted
 * (image files and text fields) under --uploads/<platform>/, and serves generated download files.
 *
 * java StandInServer.java --user NAME --uploads DIR --apps apps.json --keystore stub.jks
 *     [--password changeit] [--expires-in SECONDS] [--redirect CLIENT_ID=URI ...]
 * --redirect registers an app's redirect URI, used when its authorize call names none (Qzone).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	static String user = "stand_in_user";
	static long expiresIn = 3600;
	static Path uploads = Paths.get("target/stub-uploads");
	// client_id -> the redirect URI registered for it, for an authorize call that names none
	static final Map<String, String> registered = new ConcurrentHashMap<>();

	static final Map<String, Token> tokens = new ConcurrentHashMap<>();
	// "host/path" -> bytes of a download
	static final Map<String, byte[]> downloads = new ConcurrentHashMap<>();
	static final SecureRandom random = new SecureRandom();
	static final AtomicInteger seq = new AtomicInteger();

	/** kind: request (OAuth 1), access or refresh. */
	static class Token {
		final String kind, secret;
		final long expiresAt;
		String callback, verifier;

		Token(String kind, long lifeSeconds) {
			this.kind = kind;
			this.secret = newId();
			this.expiresAt = lifeSeconds > 0 ? System.currentTimeMillis() + lifeSeconds * 1000 : Long.MAX_VALUE;
		}
	}

	/** One request: host, path, and every parameter (Authorization header, query, form or multipart). */
	static class Req {
		String method, host, path;
		final Map<String, String> params = new LinkedHashMap<>();
		final List<String[]> files = new ArrayList<>(); // {field, file name}
		final List<byte[]> fileData = new ArrayList<>();

		String get(String key) {
			return params.get(key);
		}
	}

	public static void main(String[] args) throws Exception {
		String keystore = "target/stub.jks", password = "changeit", apps = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "--user": user = v; break;
			case "--uploads": uploads = Paths.get(v); break;
			case "--apps": apps = v; break;
			case "--keystore": keystore = v; break;
			case "--password": password = v; break;
			case "--expires-in": expiresIn = Long.parseLong(v); break;
			case "--redirect": registered.put(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1)); break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (apps != null) loadDownloads(Files.readString(Paths.get(apps)));

		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		InetAddress lo = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", StandInServer::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("stand-in up: user " + user + ", uploads " + uploads.toAbsolutePath()
				+ ", " + downloads.size() + " downloads");
	}

	static void handle(HttpExchange ex) {
		try {
			Req r = parse(ex);
			System.out.println(r.method + " " + r.host + r.path + " " + r.params.keySet());
			route(ex, r);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", e.toString());
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static void route(HttpExchange ex, Req r) throws IOException {
		String p = r.path;
		if (downloads.containsKey(r.host + p)) {
			download(ex, downloads.get(r.host + p), p);
		} else if (p.startsWith("/stand-in-uploads/") && !p.contains("..") && Files.isRegularFile(uploads.resolve(p.substring(18)))) {
			download(ex, Files.readAllBytes(uploads.resolve(p.substring(18))), p);
		} else if (p.endsWith("/oauth/request_token")) {
			requestToken(ex, r);
		} else if ((p.endsWith("/authorize") || p.endsWith("/authenticate")) && r.get("oauth_token") != null) {
			oauth1Authorize(ex, r);
		} else if (p.endsWith("/authorize") || p.endsWith("/dialog/oauth")) {
			oauth2Authorize(ex, r);
		} else if (p.endsWith("/access_token") && r.get("grant_type") != null) {
			refresh(ex, r);
		} else if (p.endsWith("/oauth/access_token")) {
			oauth1Access(ex, r);
		} else if (platform(r.host).equals(r.host)) {
			send(ex, 404, "text/plain", "not found");
		} else {
			api(ex, r);
		}
	}

	// ---- OAuth 2 ----

	/** Signs in as the user at once: redirects with the token in the fragment (implicit grant). */
	static void oauth2Authorize(HttpExchange ex, Req r) throws IOException {
		// Signs the user in at once and redirects back with a token. A real provider first shows
		// its sign-in and consent page, and it checks client_id and redirect_uri against the
		// registered app. Here client_id only has to be present, and a redirect_uri from the
		// request is taken as given.
		String redirect = r.get("redirect_uri") != null ? r.get("redirect_uri") : registered.get(r.get("client_id"));
		if (r.get("client_id") == null || redirect == null) {
			send(ex, 400, "text/plain", "client_id and redirect_uri needed");
			return;
		}
		redirect(ex, redirect + "#" + tokenFields(true));
	}

	static void refresh(HttpExchange ex, Req r) throws IOException {
		Token old = tokens.remove(String.valueOf(r.get("refresh_token")));
		if (old == null || !old.kind.equals("refresh")) {
			send(ex, 401, "application/json", "{\"error\":\"invalid_grant\",\"error_code\":401}");
			return;
		}
		String fields = tokenFields(false);
		if (r.host.equals("open.t.qq.com")) {
			send(ex, 200, "text/plain", fields); // Tencent answers as a query string
		} else {
			StringBuilder json = new StringBuilder("{");
			for (String pair : fields.split("&")) {
				String[] kv = pair.split("=", 2);
				json.append(json.length() > 1 ? "," : "").append('"').append(kv[0]).append("\":\"")
						.append(esc(decode(kv[1]))).append('"');
			}
			send(ex, 200, "application/json", json.append('}').toString());
		}
	}

	/** A new access and refresh token with the fields the providers read, as a query string. */
	static String tokenFields(boolean withUser) {
		// The access token expires after --expires-in seconds. The refresh token, made with a
		// lifetime of 0, never expires here, whatever the provider's own policy is.
		String access = issue(new Token("access", expiresIn));
		String refresh = issue(new Token("refresh", 0));
		String s = "access_token=" + access + "&expires_in=" + expiresIn + "&refresh_token=" + refresh;
		// Every platform gets the same uid and openid, worked out from the hash of the --user
		// name. Real providers each assign their own user ids.
		if (withUser) s += "&uid=" + userId() + "&openid=" + userId() + "&nick=" + encode(user) + "&name=" + encode(user);
		return s;
	}

	// ---- OAuth 1 ----

	static void requestToken(HttpExchange ex, Req r) throws IOException {
		// Checks only that oauth_consumer_key and oauth_signature are present. A real OAuth 1.0a
		// provider recomputes the signature from the request and its consumer secret, and rejects
		// a mismatch. Here the signature is never verified.
		if (r.get("oauth_consumer_key") == null || r.get("oauth_signature") == null) {
			refuse(ex, "unsigned request");
			return;
		}
		Token t = new Token("request", 600);
		t.callback = r.get("oauth_callback");
		String id = issue(t);
		send(ex, 200, "text/plain", "oauth_token=" + id + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
	}

	static void oauth1Authorize(HttpExchange ex, Req r) throws IOException {
		Token t = valid(r.get("oauth_token"), "request");
		String callback = r.get("oauth_callback") != null ? r.get("oauth_callback") : t == null ? null : t.callback;
		if (t == null || callback == null) {
			refuse(ex, "unknown request token or no callback");
			return;
		}
		t.verifier = newId();
		redirect(ex, callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + r.get("oauth_token")
				+ "&oauth_verifier=" + t.verifier);
	}

	static void oauth1Access(HttpExchange ex, Req r) throws IOException {
		Token t = valid(r.get("oauth_token"), "request");
		// As in requestToken, the signature only has to be present. It is never checked against
		// the token secret or the consumer secret.
		if (t == null || t.verifier == null || !t.verifier.equals(r.get("oauth_verifier")) || r.get("oauth_signature") == null) {
			refuse(ex, "unknown request token or wrong verifier");
			return;
		}
		tokens.remove(r.get("oauth_token"));
		Token a = new Token("access", 0);
		String id = issue(a);
		send(ex, 200, "text/plain", "oauth_token=" + id + "&oauth_token_secret=" + a.secret + "&user_id=" + userId()
				+ "&screen_name=" + encode(user));
	}

	// ---- API calls: user info, follow, uploads ----

	static void api(HttpExchange ex, Req r) throws IOException {
		String token = r.get("access_token") != null ? r.get("access_token") : r.get("oauth_token");
		// Accepts any unexpired access token this server issued, whichever platform it was issued
		// for. A real provider accepts only its own tokens, and for OAuth 1 calls it also verifies
		// the request signature, which is not looked at here.
		if (valid(token, "access") == null) {
			refuse(ex, "token not issued by this server");
			return;
		}
		String platform = platform(r.host);
		boolean userInfo = "users.getInfo".equals(r.get("method")) || r.path.endsWith("/user/info");
		String id = r.method.equals("POST") && !userInfo ? store(platform, r) : userId();
		// where an upload's image can be fetched again (Netease posts it with the status)
		String image = r.files.isEmpty() ? "" : "https://" + r.host + "/stand-in-uploads/" + platform + "/" + id + "-" + fileName(r, 0);
		String u = esc(user);
		if (platform.equals("tumblr")) {
			if (userInfo) {
				send(ex, 200, "application/json", "{\"meta\":{\"status\":200,\"msg\":\"OK\"},\"response\":{\"user\":{\"name\":\""
						+ u + "\",\"blogs\":[{\"name\":\"" + u + "\",\"url\":\"https://" + u + ".tumblr.com/\"}]}}}");
			} else {
				int code = r.path.endsWith("/post") ? 201 : 200;
				send(ex, code, "application/json", "{\"meta\":{\"status\":" + code + "},\"response\":{\"id\":\"" + id + "\"}}");
			}
			return;
		}
		// One body for user info, follow and upload: it carries what each provider reads
		// (name, screen_name, nickname, openid, upload_image_url; ret and errcode 0 for Qzone and Tencent).
		String body = "{\"ret\":0,\"errcode\":0,\"msg\":\"ok\",\"id\":\"" + id + "\",\"upload_image_url\":\"" + image + "\",\"uid\":\"" + userId()
				+ "\",\"openid\":\"" + userId() + "\",\"name\":\"" + u + "\",\"screen_name\":\"" + u
				+ "\",\"nickname\":\"" + u + "\"}";
		// Apart from Tumblr, every user-info, follow or upload call on any path gets this same
		// body, wrapped in an array for user info. Real APIs return a different shape for each
		// endpoint.
		send(ex, 200, "application/json", userInfo ? "[" + body + "]" : body);
	}

	/**
	 * Keeps what was posted (upload, status, follow) under uploads/platform: its files, and a .txt
	 * with "POST host/path" and the text fields as name=value lines (credentials left out).
	 */
	static String store(String platform, Req r) throws IOException {
		Path dir = uploads.resolve(platform);
		Files.createDirectories(dir);
		String id = System.currentTimeMillis() + "-" + seq.incrementAndGet();
		for (int i = 0; i < r.files.size(); i++) {
			Files.write(dir.resolve(id + "-" + fileName(r, i)), r.fileData.get(i));
		}
		StringBuilder text = new StringBuilder("POST " + r.host + r.path + "\n");
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			if (e.getKey().startsWith("oauth_") || e.getKey().matches("access_token|sig")) continue;
			text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		Files.write(dir.resolve(id + ".txt"), text.toString().getBytes(StandardCharsets.UTF_8));
		return id;
	}

	static String fileName(Req r, int i) {
		return encode(Paths.get(r.files.get(i)[1]).getFileName().toString());
	}

	static String platform(String host) {
		String[][] map = { { "weibo.com", "sina" }, { "t.qq.com", "tencent" }, { "qq.com", "qzone" },
				{ "renren.com", "renren" }, { "facebook.com", "facebook" }, { "kaixin001.com", "kaixin" },
				{ "163.com", "netease" }, { "sohu.com", "sohu" }, { "tumblr.com", "tumblr" }, { "twitter.com", "twitter" } };
		for (String[] m : map) {
			if (host.endsWith(m[0])) return m[1];
		}
		return host;
	}

	// ---- downloads ----

	/** Every http(s) URL in apps.json: .png/.jpg get a generated image, the rest a zip (an APK's form). */
	static void loadDownloads(String json) throws IOException {
		Matcher m = Pattern.compile("https?://[^\"\\s]+").matcher(json);
		while (m.find()) {
			URI uri = URI.create(m.group().replace("\\/", "/"));
			String name = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (name.matches("(?i).*\\.(png|jpe?g)")) {
				java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(72, 72, java.awt.image.BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics g = img.getGraphics();
				g.setColor(new java.awt.Color(name.hashCode() & 0xffffff));
				g.fillRect(0, 0, 72, 72);
				ImageIO.write(img, name.toLowerCase().endsWith("png") ? "png" : "jpg", out);
			} else {
				byte[] filler = new byte[256 * 1024];
				new Random(name.hashCode()).nextBytes(filler);
				try (ZipOutputStream zip = new ZipOutputStream(out)) {
					zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
					zip.write(("stand-in download for " + uri).getBytes(StandardCharsets.UTF_8));
					zip.putNextEntry(new ZipEntry("classes.dex"));
					zip.write(filler);
				}
			}
			downloads.put(uri.getHost() + uri.getPath(), out.toByteArray());
		}
	}

	/** The whole file, or its tail for "Range: bytes=N-". */
	static void download(HttpExchange ex, byte[] data, String path) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
		ex.getResponseHeaders().set("Content-Type", path.endsWith(".apk")
				? "application/vnd.android.package-archive" : "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (from > 0) {
			if (from >= data.length) {
				send(ex, 416, "text/plain", "range not satisfiable");
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length - from));
			ex.sendResponseHeaders(from > 0 ? 206 : 200, -1);
			return;
		}
		ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data, from, data.length - from);
		}
	}

	// ---- plumbing ----

	static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		String host = ex.getRequestHeaders().getFirst("Host");
		r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
		r.path = ex.getRequestURI().getRawPath();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			Matcher m = Pattern.compile("([\\w]+)=\"([^\"]*)\"").matcher(auth);
			while (m.find()) r.params.put(m.group(1), decode(m.group(2)));
		}
		parseQuery(ex.getRequestURI().getRawQuery(), r.params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("application/x-www-form-urlencoded")) {
			parseQuery(new String(body, StandardCharsets.UTF_8), r.params);
		} else if (type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
		}
		return r;
	}

	static void parseQuery(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
	}

	static void parseMultipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length + 2; // skip CRLF (or "--" at the end)
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			String field = name.find() ? name.group(1) : "";
			if (file.find()) {
				r.files.add(new String[] { field, file.group(1) });
				r.fileData.add(content);
			} else {
				String value = new String(content, StandardCharsets.UTF_8);
				// Sohu sends its text parts URL-encoded
				r.params.put(field, r.host.endsWith("sohu.com") ? decode(value) : value);
			}
			at = next;
		}
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	static Token valid(String id, String kind) {
		Token t = id == null ? null : tokens.get(id);
		return t != null && t.kind.equals(kind) && t.expiresAt > System.currentTimeMillis() ? t : null;
	}

	static String issue(Token t) {
		String id = newId();
		tokens.put(id, t);
		return id;
	}

	static String newId() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	static String userId() {
		return String.valueOf(user.hashCode() & 0x7fffffff);
	}

	/** 401 with a body every provider reads as failure (status, error_msg for Renren, ret for Qzone). */
	static void refuse(HttpExchange ex, String why) throws IOException {
		// The same 401 body serves every platform and every cause. Real providers use their own
		// error codes and messages.
		send(ex, 401, "application/json", "{\"error\":\"invalid_token\",\"error_code\":401,\"error_msg\":\"" + why
				+ "\",\"ret\":100016,\"errcode\":-1,\"meta\":{\"status\":401,\"msg\":\"Unauthorized\"}}");
	}

	static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
