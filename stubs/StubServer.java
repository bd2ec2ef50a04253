package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for every host the app talks to, on 127.0.0.1:80 (stubs/hosts maps the names here):
 * the app config (epaper.news.example), the content server with its publication feed, page feeds,
 * images and subscription gate (digital-news.example, newspaper.example), the sign-in form and its
 * redirect chain (www.news.example, then digital-news.example), the ad server (ads.news.example),
 * the ad-control and apps-count pings and the plain pages the app opens. Feeds are built from
 * stubs/content.txt and images are drawn on request showing their path. The gate answers unpaid
 * unless a test's own call to subscribe() marks an account subscribed.
 */
public final class StubServer {
	private static final String STARTED = "stubs.started";
	private static final String SUBSCRIBED = "stubs.subscribed.";
	private static final String SESSION = "stubs.session.";

	static final class Pub {
		String code, title, type, free, reverse;
		String[] dates, pages;
		Map<String, String> sections = new java.util.LinkedHashMap<String, String>();
	}

	private static final Map<String, Pub> pubs = new java.util.LinkedHashMap<String, Pub>();
	private static final Map<String, String> accounts = new HashMap<String, String>();

	/** Starts the server once per JVM. */
	public static synchronized void start() throws IOException {
		if (System.getProperty(STARTED) != null) return;
		for (String line : Files.readAllLines(Paths.get("stubs/content.txt"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = line.split("\\|");
			Pub p = new Pub();
			p.code = f[0]; p.title = f[1]; p.type = f[2]; p.free = f[3]; p.reverse = f[4];
			p.dates = f[5].split(","); p.pages = f[6].split(",");
			for (String s : f[7].split(",")) p.sections.put(s.split(":")[0], s.split(":")[1]);
			pubs.put(p.code, p);
		}
		for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) accounts.put(line.split(" ")[0], line.split(" ")[1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.createContext("/", StubServer::handle);
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
		server.start();
		System.setProperty(STARTED, "yes");
	}

	/** The requests served so far, as host plus path and query: a copy, taken under the log's lock. */
	public static List<String> requests() {
		List<String> log = log();
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	/** The log lives in the system properties, so every class loader shares it. */
	@SuppressWarnings("unchecked")
	private static synchronized List<String> log() {
		Object log = System.getProperties().get("stubs.requests");
		if (log == null) {
			log = java.util.Collections.synchronizedList(new ArrayList<String>());
			System.getProperties().put("stubs.requests", log);
		}
		return (List<String>) log;
	}

	/** A test's own call: while offline, every connection is dropped unanswered, as when the network is gone. */
	public static void setOffline(boolean offline) {
		System.setProperty("stubs.offline", String.valueOf(offline));
	}

	/** A test's own call: marks the account (user@domain) subscribed. */
	public static void subscribe(String account) {
		System.setProperty(SUBSCRIBED + account, "yes");
	}

	private static void handle(HttpExchange ex) throws IOException {
		if (Boolean.getBoolean("stubs.offline")) {
			ex.close();
			return;
		}
		try {
			route(ex);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "error".getBytes());
		}
	}

	private static void route(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
		String path = ex.getRequestURI().getPath();
		log().add(host + ex.getRequestURI());
		Map<String, String> query = params(ex.getRequestURI().getRawQuery());
		String[] p = path.split("/");
		if (path.equals("/xml/android/appconfig_android.xml")) {
			send(ex, 200, "text/xml", ("<appconfig><config>http://digital-news.example/xml/pubs.xml</config>"
					+ "<adconfig>http://ads.news.example/adconfig.xml</adconfig>"
					+ "<appscount>http://www.news.example/appscount?id={unique_id}&amp;device={device}&amp;app={apps_name}&amp;installed={is_installed}</appscount>"
					+ "<menuduration>3</menuduration></appconfig>").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/xml/pubs.xml")) {
			send(ex, 200, "text/xml", publicationFeed().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/xml/issue/")) {
			send(ex, 200, "text/xml", pageFeed(pubs.get(p[3]), p[4].replace(".xml", "")).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/img/page/") && p[6].equals("big") && pubs.get(p[3]).free.equals("false")) {
			String account = System.getProperty(SESSION + cookie(ex));
			if (account == null) {
				send(ex, 200, "text/xml", "<result><action>login</action><msg>需要登入</msg></result>".getBytes(StandardCharsets.UTF_8));
			} else if (System.getProperty(SUBSCRIBED + account) == null) {
				ex.getResponseHeaders().add("Location", "http://www.news.example/mem/buyinfo.html");
				send(ex, 302, "text/html", "<html>not subscribed</html>".getBytes());
			} else {
				send(ex, 200, "image/jpeg", image(path, 400, 640));
			}
		} else if (path.startsWith("/img/")) {
			boolean big = path.endsWith("/big");
			send(ex, 200, "image/jpeg", image(path, big ? 400 : 200, big ? 640 : 320));
		} else if (path.equals("/cgi-bin/mem/login.cgi")) {
			Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String account = form.get("username1") + "@" + form.get("username2");
			if (form.get("password") != null && form.get("password").equals(accounts.get(account))) {
				String token = UUID.randomUUID().toString();
				System.setProperty("stubs.pending." + token, account);
				redirect(ex, "http://digital-news.example/cgi-bin/mem/session?token=" + token);
			} else {
				send(ex, 200, "text/html", "<html>login failed</html>".getBytes());
			}
		} else if (path.equals("/cgi-bin/mem/session")) {
			String account = System.getProperty("stubs.pending." + query.get("token"));
			if (account != null) {
				System.setProperty(SESSION + query.get("token"), account);
				ex.getResponseHeaders().add("Set-Cookie", "session=" + query.get("token") + "; Path=/");
			}
			redirect(ex, "http://" + host + "/cgi-bin/mem/check");
		} else if (path.equals("/cgi-bin/mem/check")) {
			redirect(ex, "http://" + host + (System.getProperty(SESSION + cookie(ex)) != null ? "/cgi-bin/mem/done" : "/cgi-bin/mem/failed"));
		} else if (path.startsWith("/ad") && !path.endsWith(".xml")) {
			ex.getResponseHeaders().add("Close-Time", "5");
			send(ex, 200, "text/html", ("<html><body>ad zone " + query.get("zoneid") + " <a href=\"tel:12345678\">call</a></body></html>").getBytes());
		} else if (path.equals("/adconfig.xml")) {
			send(ex, 200, "text/xml", Files.readAllBytes(Paths.get("stubs/adconfig.xml")));
		} else {
			send(ex, 200, "text/html", ("<html><body>" + host + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String publicationFeed() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><pubs><servername>http://digital-news.example/</servername>");
		for (Pub p : pubs.values()) {
			sb.append("<pub code=\"").append(p.code).append("\" title=\"").append(p.title).append("\" type=\"").append(p.type)
					.append("\" free=\"").append(p.free).append("\"");
			for (String logo : new String[] {"logosrc", "biglogosrc", "phonelogosrc", "phonebiglogosrc"}) {
				sb.append(' ').append(logo).append("=\"/img/logo/").append(p.code).append('/').append(logo).append('"');
			}
			sb.append('>');
			for (int i = 0; i < p.dates.length; i++) {
				String base = "/img/cover/" + p.code + "/" + p.dates[i] + "/";
				sb.append("<issue uid=\"").append(p.code).append(p.dates[i]).append("\" pubdate=\"").append(p.dates[i])
						.append("\" title=\"").append(issueTitle(p, i)).append("\" reverse=\"").append(p.reverse)
						.append("\" bigsrc=\"").append(base).append("big\" smallsrc=\"").append(base).append("small\" phonebigsrc=\"")
						.append(base).append("phonebig\" phonesmallsrc=\"").append(base).append("phonesmall\" xmlhref=\"/xml/issue/")
						.append(p.code).append('/').append(p.dates[i]).append(".xml\"/>");
			}
			sb.append("</pub>");
		}
		return sb.append("</pubs>").toString();
	}

	/** Newspapers title an issue by its day, as 12月16日; others count their issues, as Vol 2. */
	private static String issueTitle(Pub p, int i) {
		String date = p.dates[i];
		return p.type.equals("newspapers") ? Integer.parseInt(date.substring(4, 6)) + "月" + Integer.parseInt(date.substring(6)) + "日"
				: "Vol " + (p.dates.length - i);
	}

	private static String pageFeed(Pub p, String date) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><issue>");
		for (String id : p.pages) {
			String base = "/img/page/" + p.code + "/" + date + "/" + id + "/";
			sb.append("<page p=\"").append(id).append("\" scode=\"").append(id.substring(0, 1)).append("\" pcode=\"")
					.append(id.substring(1)).append("\" title=\"").append(p.sections.get(id.substring(0, 1))).append(' ').append(id)
					.append("\" smallsrc=\"").append(base).append("small?\" bigsrc=\"").append(base).append("big?\" phonesmallsrc=\"")
					.append(base).append("phonesmall\" thumbsrc=\"").append(base).append("thumb\"/>");
		}
		for (Map.Entry<String, String> s : p.sections.entrySet()) {
			List<String> ids = new ArrayList<String>();
			for (String id : p.pages) if (id.startsWith(s.getKey())) ids.add(id);
			sb.append("<section title=\"").append(s.getValue()).append("\" p=\"").append(ids.get(0)).append("\">");
			for (String id : ids) sb.append("<subsection title=\"").append(s.getValue()).append(' ').append(id).append("\" p=\"").append(id).append("\"/>");
			sb.append("</section>");
		}
		return sb.append("</issue>").toString();
	}

	/** A plain picture showing the path it was asked for. */
	private static byte[] image(String path, int width, int height) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Math.abs(path.hashCode()) % 0xFFFFFF | 0x808080));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, width / 16));
		String[] parts = path.split("/");
		for (int i = 2; i < parts.length; i++) g.drawString(parts[i], 10, 30 + (i - 2) * width / 12);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static String cookie(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header == null) return null;
		for (String c : header.split(";\\s*")) if (c.startsWith("session=")) return c.substring(8);
		return null;
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null) return map;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) map.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().add("Location", location);
		send(ex, 302, "text/html", "<html>moved</html>".getBytes());
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
