/*
 * StandInServer: a stand-in for the DueFun app's server, for runs and tests. The real server cannot be had.
 * JDK only (com.sun.net.httpserver). It listens on 127.0.0.1:80 and, with TLS, on 443 (root needed) and answers, by path:
 *   POST /mobile/login.php   https only (key and certificate: stubs/server/standin.p12, password "standin"),
 *                            form (UTF-8), dispatch on `cmd`, reply JSON {"state":"1",...} or {"state":"0","msg":...}
 *   POST /mobile/upload.php  multipart upload -> {"state":1,"thumb":"upload/<name>.png"}
 *   GET  any *.png/*.jpg/... an uploaded file, else a generated solid PNG;  GET /download/*.apk  the update file.
 * All hosts of the app (see stubs/server/hosts, given to the JVM as -Djdk.net.hosts.file) reach this one server.
 * State is in memory, seeded from stubs/server/data.txt (or -Dstandin.data=FILE); SMS codes are printed to stdout.
 * Start from the repo root:  java stubs/server/StandInServer.java      (-Dstandin.port=N / -Dstandin.tlsPort=N for others)
 * Tests (Maven adds stubs/server as a test source root): StandInServer.start() / stop() / reset(), and the static
 * accessors below (lastSmsCode, user, setPaid, orders, feedback, ...).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	// ---------------------------------------------------------------- model (public fields, read by tests)
	public static final class City { public int id; public String name; public double lat, lng; }
	public static final class Area { public int id, city; public String name; }
	public static final class Manager { public long id; public int hotel; public String name, sign; }
	public static final class Deal { public long id; public int hotel; public String title, sourceBy, thumb; public double price, originalPrice; }
	public static final class Banner { public int type, city; public String thumb, url, hotelId; }
	public static final class Message { public long id, dt; public String title, desc; }
	public static final class Hotel {
		public int id, type, area, sysRank, visits, likes, dislikes, reviews, wifi, park, food, fast, noAppt, coupon;
		public String name, thumb, address, phone, remark, desc;
		public double price, star, lat, lng, serviceRank, environmentRank;
		public List<String> images = new ArrayList<>();
		public List<Manager> managers = new ArrayList<>();
		public List<Deal> deals = new ArrayList<>();
	}
	public static final class User {
		public long id; public String username, password, nickname = "", thumb = "", session = "", money = "", answer = "";
		public int questionId, coupons, beans, credits; public boolean push = true;
		public final LinkedList<Integer> favorites = new LinkedList<>();
		public final List<Message> messages = new ArrayList<>();
		public final Set<Integer> reviewable = new LinkedHashSet<>(), reviewed = new HashSet<>();
	}
	public static final class Order {
		public long id, userId, managerId, dt, created; public int hotelId, people, status; public double price;
		public String phone, couponId; public boolean cancelled;
	}
	public static final class Review { public long userId; public int hotelId, level, environment, service, price; }
	public static final class Feedback { public long userId; public String content; public long time; }

	// ---------------------------------------------------------------- state (guarded by LOCK)
	public static final Object LOCK = new Object();
	private static final Map<Integer, City> cities = new LinkedHashMap<>();
	private static final Map<Integer, Area> areas = new LinkedHashMap<>();
	private static final Map<Integer, Hotel> hotels = new LinkedHashMap<>();
	private static final List<Banner> banners = new ArrayList<>();
	private static final Map<Integer, String> questions = new LinkedHashMap<>();
	private static final List<String[]> help = new ArrayList<>();
	private static final List<Message> seedMessages = new ArrayList<>();
	private static final Map<Long, User> users = new LinkedHashMap<>();
	private static final List<Order> orders = new ArrayList<>();
	private static final List<Review> reviews = new ArrayList<>();
	private static final List<Feedback> feedback = new ArrayList<>();
	private static final List<Map<String, String>> signUps = new ArrayList<>();
	private static final Map<String, String> smsCodes = new HashMap<>();
	private static final Set<String> verified = new HashSet<>();
	private static final Map<String, byte[]> uploads = new LinkedHashMap<>();
	private static final List<Map<String, String>> requests = new ArrayList<>();
	private static final Map<String, String> config = new HashMap<>();
	private static String lastSms;
	private static User lastRegistered;
	private static long nextUserId, nextOrderId, nextUpload;
	private static final Random random = new Random();

	private static StandInServer instance;
	private final HttpServer http, https;
	private final ExecutorService pool;

	private StandInServer(HttpServer http, HttpServer https, ExecutorService pool) { this.http = http; this.https = https; this.pool = pool; }

	// ---------------------------------------------------------------- lifecycle and test API
	public static void main(String[] args) throws Exception {
		start();
		log("listening on 127.0.0.1:" + port() + " and https " + tlsPort() + ", data " + dataFile().toAbsolutePath());
	}

	/** Starts the server once (later calls return the running one); loads the seed data when it starts. */
	public static synchronized StandInServer start() {
		if (instance != null) return instance;
		try {
			reset();
			// keep idle keep-alive connections for 10 min (default 30 s): the app's HttpClient does no stale check
			if (System.getProperty("sun.net.httpserver.idleInterval") == null) System.setProperty("sun.net.httpserver.idleInterval", "600");
			HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port()), 50);
			ExecutorService pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; });
			h.createContext("/", StandInServer::handle);
			h.setExecutor(pool);
			h.start();
			HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), tlsPort()), 50);
			s.setHttpsConfigurator(new HttpsConfigurator(tls()));
			s.createContext("/", StandInServer::handle);
			s.setExecutor(pool);
			s.start();
			instance = new StandInServer(h, s, pool);
			return instance;
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("stand-in server cannot start on ports " + port() + "/" + tlsPort() + ": " + e, e);
		}
	}

	public static synchronized void stop() {
		if (instance == null) return;
		instance.http.stop(0);
		instance.https.stop(0);
		instance.pool.shutdownNow();
		instance = null;
	}

	/** Drops every change and reloads the seed data. */
	public static void reset() {
		synchronized (LOCK) {
			for (Collection<?> c : Arrays.asList(banners, help, seedMessages, orders, reviews, feedback, signUps, verified, requests))
				c.clear();
			for (Map<?, ?> m : Arrays.asList(cities, areas, hotels, questions, users, smsCodes, uploads, config)) m.clear();
			lastSms = null; lastRegistered = null;
			nextUserId = 10001; nextOrderId = 20001; nextUpload = 1;
			load(dataFile());
		}
	}

	public static String lastSmsCode() { synchronized (LOCK) { return lastSms; } }
	public static User user(String username) { synchronized (LOCK) { return byName(username); } }
	/** The only way to a paid account (login's `money` is "" otherwise, so the trial gate stays in force). */
	public static void setPaid(String username, boolean paid) { synchronized (LOCK) { User u = byName(username); if (u != null) u.money = paid ? "1" : ""; } }
	public static List<Order> orders() { synchronized (LOCK) { return new ArrayList<>(orders); } }
	public static List<Review> reviews() { synchronized (LOCK) { return new ArrayList<>(reviews); } }
	public static List<Feedback> feedback() { synchronized (LOCK) { return new ArrayList<>(feedback); } }
	/** 10041 / 10042 forms as sent (with their "cmd"). */
	public static List<Map<String, String>> signUps() { synchronized (LOCK) { return new ArrayList<>(signUps); } }
	public static Map<String, byte[]> uploads() { synchronized (LOCK) { return new LinkedHashMap<>(uploads); } }
	/** Every login.php request's parameters, oldest first. */
	public static List<Map<String, String>> requests() { synchronized (LOCK) { return new ArrayList<>(requests); } }
	public static Map<String, String> lastRequest(String cmd) {
		synchronized (LOCK) {
			for (int i = requests.size() - 1; i >= 0; i--) if (cmd.equals(requests.get(i).get("cmd"))) return requests.get(i);
			return null;
		}
	}
	/** The app version the server calls current (hasNew = client's version is lower); downUrl follows it. */
	public static void setCurrentVersion(String version) {
		synchronized (LOCK) { config.put("version", version); config.put("downUrl", "http://api.duefun.example/download/duefun-" + version + ".apk"); }
	}

	private static int port() { return Integer.getInteger("standin.port", 80); }
	private static int tlsPort() { return Integer.getInteger("standin.tlsPort", 443); }

	/** The key and self-signed certificate of the app's api host; the tests' JVM trusts the same file. */
	private static SSLContext tls() throws IOException, GeneralSecurityException {
		char[] pass = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get("stubs/server/standin.p12"))) { ks.load(in, pass); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	private static Path dataFile() {
		String p = System.getProperty("standin.data");
		if (p != null) return Paths.get(p);
		for (String c : new String[] { "stubs/server/data.txt", "data.txt", "../stubs/server/data.txt" })
			if (Files.exists(Paths.get(c))) return Paths.get(c);
		throw new IllegalStateException("stubs/server/data.txt not found (run from the repo root or set -Dstandin.data)");
	}

	private static void log(String s) { System.out.println("[stand-in] " + s); }

	// ---------------------------------------------------------------- seed data
	private static void load(Path file) {
		List<String> lines;
		try { lines = Files.readAllLines(file, StandardCharsets.UTF_8); } catch (IOException e) { throw new IllegalStateException(e); }
		long now = now();
		List<Map<String, String>> orderSeeds = new ArrayList<>();
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			Map<String, String> m = new HashMap<>();
			for (int i = 1; i < f.length; i++) { int e = f[i].indexOf('='); if (e > 0) m.put(f[i].substring(0, e).trim(), f[i].substring(e + 1).trim()); }
			switch (f[0]) {
			case "config": config.putAll(m); break;
			case "city": { City c = new City(); c.id = i(m, "id"); c.name = s(m, "name"); c.lat = d(m, "lat"); c.lng = d(m, "lng"); cities.put(c.id, c); break; }
			case "area": { Area a = new Area(); a.id = i(m, "id"); a.city = i(m, "city"); a.name = s(m, "name"); areas.put(a.id, a); break; }
			case "hotel": {
				Hotel h = new Hotel(); h.id = i(m, "id"); h.type = i(m, "type"); h.area = i(m, "area"); h.name = s(m, "name"); h.thumb = s(m, "thumb");
				h.price = d(m, "price"); h.star = d(m, "star"); h.sysRank = i(m, "sysRank"); h.address = s(m, "address"); h.phone = s(m, "phone");
				h.lat = d(m, "lat"); h.lng = d(m, "lng"); h.visits = i(m, "visits"); h.likes = i(m, "likes"); h.dislikes = i(m, "dislikes");
				h.serviceRank = d(m, "serviceRank"); h.environmentRank = d(m, "environmentRank"); h.reviews = i(m, "reviews");
				h.wifi = i(m, "wifi"); h.park = i(m, "park"); h.food = i(m, "food"); h.remark = s(m, "remark"); h.desc = s(m, "desc");
				h.fast = i(m, "fast"); h.noAppt = i(m, "noAppt"); h.coupon = i(m, "coupon");
				for (String x : s(m, "images").split(",")) if (!x.trim().isEmpty()) h.images.add(x.trim());
				hotels.put(h.id, h); break;
			}
			case "manager": { Manager g = new Manager(); g.id = i(m, "id"); g.hotel = i(m, "hotel"); g.name = s(m, "name"); g.sign = s(m, "sign"); hotels.get(g.hotel).managers.add(g); break; }
			case "deal": {
				Deal g = new Deal(); g.id = i(m, "id"); g.hotel = i(m, "hotel"); g.title = s(m, "title"); g.price = d(m, "price");
				g.originalPrice = d(m, "originalPrice"); g.sourceBy = s(m, "sourceBy"); g.thumb = s(m, "thumb"); hotels.get(g.hotel).deals.add(g); break;
			}
			case "banner": { Banner b = new Banner(); b.type = i(m, "type"); b.city = i(m, "city"); b.thumb = s(m, "thumb"); b.url = s(m, "url"); b.hotelId = s(m, "hotelId"); banners.add(b); break; }
			case "question": questions.put(i(m, "id"), s(m, "text")); break;
			case "help": help.add(new String[] { s(m, "q"), s(m, "a") }); break;
			case "message": { Message g = new Message(); g.id = i(m, "id"); g.dt = now + i(m, "days") * 86400L; g.title = s(m, "title"); g.desc = s(m, "desc"); seedMessages.add(g); break; }
			case "user": {
				User u = newUser(s(m, "username"), s(m, "password")); u.id = i(m, "id"); nextUserId = Math.max(nextUserId, u.id + 1);
				u.nickname = s(m, "nickname"); u.thumb = s(m, "thumb"); u.questionId = i(m, "questionId"); u.answer = s(m, "answer");
				u.coupons = i(m, "coupons"); u.beans = i(m, "beans"); u.credits = i(m, "credits");
				for (String x : s(m, "favorites").split(",")) if (!x.trim().isEmpty()) u.favorites.add(Integer.parseInt(x.trim()));
				users.put(u.id, u); break;
			}
			case "order": orderSeeds.add(m); break;
			default: throw new IllegalStateException("data.txt: unknown record " + f[0]);
			}
		}
		for (Map<String, String> m : orderSeeds) {
			Order o = newOrder(byName(s(m, "user")), hotels.get(i(m, "hotel")), i(m, "manager"), i(m, "people"), now + i(m, "days") * 86400L, s(m, "phone"));
			o.status = i(m, "status"); o.created = Math.min(o.dt, now);
		}
	}

	private static String s(Map<String, String> m, String k) { String v = m.get(k); return v == null ? "" : v; }
	private static int i(Map<String, String> m, String k) { return (int) d(m, k); }
	private static double d(Map<String, String> m, String k) {
		try { return Double.parseDouble(m.get(k).trim()); } catch (RuntimeException e) { return 0; }
	}
	private static long now() { return System.currentTimeMillis() / 1000; }

	private static User newUser(String username, String password) {
		User u = new User(); u.id = nextUserId++; u.username = username; u.password = password;
		for (Message g : seedMessages) { Message c = new Message(); c.id = g.id; c.dt = g.dt; c.title = g.title; c.desc = g.desc; u.messages.add(c); }
		return u;
	}

	private static Order newOrder(User u, Hotel h, long managerId, int people, long dt, String phone) {
		Order o = new Order(); o.id = nextOrderId++; o.userId = u.id; o.hotelId = h.id; o.managerId = managerId; o.people = people;
		o.dt = dt; o.created = now(); o.phone = phone; o.couponId = ""; o.price = h.price * people;
		orders.add(o);
		if (!u.reviewed.contains(h.id)) u.reviewable.add(h.id);
		return o;
	}

	// ---------------------------------------------------------------- HTTP
	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (path.equals("/mobile/login.php") && ex instanceof HttpsExchange) { // the api takes no cleartext
				Map<String, String> p = new LinkedHashMap<>();
				form(ex.getRequestURI().getRawQuery(), p);
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				if (ct == null || !ct.startsWith("multipart")) form(new String(body, StandardCharsets.UTF_8), p);
				send(ex, 200, "application/json; charset=UTF-8", json(api(p)).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/mobile/upload.php")) {
				send(ex, 200, "application/json; charset=UTF-8", json(upload(ex.getRequestHeaders().getFirst("Content-Type"), body)).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/download/") && path.endsWith(".apk")) {
				send(ex, 200, "application/vnd.android.package-archive", ("PK\u0003\u0004 DueFun update stand-in " + path).getBytes(StandardCharsets.ISO_8859_1));
			} else if (path.matches("(?i).+\\.(png|jpe?g|gif|webp)")) {
				byte[] img;
				synchronized (LOCK) { img = uploads.get(path.substring(1)); }
				send(ex, 200, "image/png", img != null ? img : png(path));
			} else {
				send(ex, 404, "text/plain; charset=UTF-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(data); }
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
			if (!k.isEmpty()) p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Keeps the file part (the first part with a filename, else the first part) of a multipart body. */
	private static Map<String, Object> upload(String type, byte[] body) {
		byte[] file = body;
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b >= 0) {
			String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
			String text = new String(body, StandardCharsets.ISO_8859_1);
			file = null;
			for (int at = text.indexOf(boundary); at >= 0;) {
				int next = text.indexOf("\r\n" + boundary, at + boundary.length());
				int head = text.indexOf("\r\n\r\n", at);
				if (next < 0 || head < 0 || head > next) break;
				byte[] part = Arrays.copyOfRange(body, head + 4, next);
				boolean named = text.substring(at, head).contains("filename=");
				if (named || file == null) file = part;
				if (named) break;
				at = next + 2;
			}
		}
		if (file == null || file.length == 0) return fail0("上传文件为空");
		synchronized (LOCK) {
			String name = "upload/" + (nextUpload++) + "_" + Long.toHexString(random.nextLong() & 0xffffffL) + ".png";
			uploads.put(name, file);
			log("upload " + name + " (" + file.length + " bytes)");
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("state", 1); r.put("thumb", name);
			return r;
		}
	}

	private static final Map<String, byte[]> pngCache = new HashMap<>();

	/** A solid 32x32 PNG whose colour comes from the path. */
	private static synchronized byte[] png(String path) {
		byte[] cached = pngCache.get(path);
		if (cached != null) return cached;
		int rgb = path.hashCode() | 0x404040, w = 32, h = 32;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, k = 0; y < h; y++) { raw[k++] = 0; for (int x = 0; x < w; x++) { raw[k++] = (byte) (rgb >> 16); raw[k++] = (byte) (rgb >> 8); raw[k++] = (byte) rgb; } }
		Deflater z = new Deflater(); z.setInput(raw); z.finish();
		byte[] buf = new byte[raw.length + 64]; int n = z.deflate(buf); z.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", Arrays.copyOf(buf, n));
		chunk(out, "IEND", new byte[0]);
		pngCache.put(path, out.toByteArray());
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] td = new byte[4 + data.length];
		System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, td, 0, 4);
		System.arraycopy(data, 0, td, 4, data.length);
		CRC32 crc = new CRC32(); crc.update(td);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(td);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// ---------------------------------------------------------------- JSON out
	static String json(Object o) { StringBuilder sb = new StringBuilder(); json(sb, o); return sb.toString(); }

	private static void json(StringBuilder sb, Object o) {
		if (o == null) sb.append("null");
		else if (o instanceof Map) {
			sb.append('{'); boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) { if (!first) sb.append(','); first = false; json(sb, String.valueOf(e.getKey())); sb.append(':'); json(sb, e.getValue()); }
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('['); boolean first = true;
			for (Object x : (Collection<?>) o) { if (!first) sb.append(','); first = false; json(sb, x); }
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) sb.append(o);
		else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}

	// ---------------------------------------------------------------- the cmds
	private static final class Fail extends RuntimeException { private static final long serialVersionUID = 1L; Fail(String msg) { super(msg, null, false, false); } }

	private static Map<String, Object> fail0(String msg) { Map<String, Object> r = new LinkedHashMap<>(); r.put("state", "0"); r.put("msg", msg); return r; }

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>(); r.put("state", "1");
		for (int k = 0; k < kv.length; k += 2) r.put((String) kv[k], kv[k + 1]);
		return r;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) r.put((String) kv[k], kv[k + 1]);
		return r;
	}

	private static Map<String, Object> api(Map<String, String> p) {
		Map<String, Object> r;
		synchronized (LOCK) {
			requests.add(Collections.unmodifiableMap(new LinkedHashMap<>(p)));
			if (requests.size() > 2000) requests.remove(0);
			try { r = cmd(p.getOrDefault("cmd", ""), p); } catch (Fail f) { r = fail0(f.getMessage()); }
		}
		Map<String, String> shown = new LinkedHashMap<>(p);
		shown.keySet().removeAll(Arrays.asList("cmd", "platform", "apiVersion", "session", "userType"));
		log("cmd " + p.get("cmd") + " " + shown + " -> state " + r.get("state") + (r.containsKey("msg") ? " " + r.get("msg") : ""));
		return r;
	}

	private static String str(Map<String, String> p, String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
	private static long num(Map<String, String> p, String k, long def) {
		try { return (long) Double.parseDouble(str(p, k)); } catch (NumberFormatException e) { return def; }
	}
	private static double dbl(Map<String, String> p, String k) {
		try { double v = Double.parseDouble(str(p, k)); return Double.isNaN(v) ? 0 : v; } catch (NumberFormatException e) { return 0; }
	}
	private static String need(Map<String, String> p, String k, String msg) { String v = str(p, k); if (v.isEmpty()) throw new Fail(msg); return v; }
	private static User byName(String name) { for (User u : users.values()) if (u.username.equals(name)) return u; return null; }
	private static User caller(Map<String, String> p) { User u = users.get(num(p, "userId", 0)); if (u == null) throw new Fail("请先登录"); return u; }
	private static Hotel hotelOf(Map<String, String> p, String k) { Hotel h = hotels.get((int) num(p, k, -1)); if (h == null) throw new Fail("商家不存在"); return h; }
	private static int cityOf(int areaId) { Area a = areas.get(areaId); return a != null ? a.city : areaId; }
	private static boolean inArea(Hotel h, int areaId) { return h.area == areaId || cityOf(h.area) == areaId; }
	private static List<Long> ids(Map<String, String> p, String k) {
		List<Long> l = new ArrayList<>();
		for (String x : str(p, k).split(",")) if (!x.trim().isEmpty()) { try { l.add(Long.parseLong(x.trim())); } catch (NumberFormatException e) { throw new Fail("参数错误"); } }
		if (l.isEmpty()) throw new Fail("请选择要删除的记录");
		return l;
	}
	private static String fmt(double v) { return java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString(); }
	private static boolean older(String client, String current) {
		try {
			String[] a = client.trim().split("\\."), b = current.trim().split("\\.");
			for (int k = 0; k < Math.max(a.length, b.length); k++) {
				int x = k < a.length ? Integer.parseInt(a[k]) : 0, y = k < b.length ? Integer.parseInt(b[k]) : 0;
				if (x != y) return x < y;
			}
		} catch (NumberFormatException e) { /* no readable version: nothing to offer */ }
		return false;
	}
	private static Map<String, Object> version(Map<String, String> p) {
		return map("downUrl", config.getOrDefault("downUrl", ""), "version", config.getOrDefault("version", ""),
				"hasNew", older(str(p, "version"), config.getOrDefault("version", "")) ? 1 : 0);
	}
	private static <T> List<T> page(List<T> l, Map<String, String> p) {
		int page = (int) Math.max(1, num(p, "page", 1)), size = (int) num(p, "pageSize", 10);
		if (size <= 0) size = 10;
		int from = Math.min(l.size(), (page - 1) * size);
		return new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
	}

	/** km from the client's position (or, without a fix, from the centre of the hotel's city). */
	private static double distance(Hotel h, Map<String, String> p) {
		double lat = dbl(p, "latitude"), lng = dbl(p, "longitude");
		if (Math.abs(lat) < 0.001 || Math.abs(lng) < 0.001 || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
			City c = cities.get(cityOf(h.area)); if (c == null) return 0; lat = c.lat; lng = c.lng;
		}
		double dLat = Math.toRadians(h.lat - lat), dLng = Math.toRadians(h.lng - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(h.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return Math.round(6371 * 2 * Math.asin(Math.sqrt(a)) * 100) / 100.0;
	}

	private static Map<String, Object> hotelItem(Hotel h, Map<String, String> p) {
		return map("id", h.id, "type", h.type, "areaId", h.area, "name", h.name, "thumb", h.thumb, "hasManager", h.managers.isEmpty() ? 0 : 1,
				"hasTuan", h.deals.isEmpty() ? 0 : 1, "sysRank", h.sysRank, "star", h.star, "address", h.address, "distance", distance(h, p),
				"price", h.price, "phone", h.phone, "longitude", h.lng, "latitude", h.lat);
	}

	private static Comparator<Hotel> sort(int sortId, Map<String, String> p) {
		switch (sortId) {
		case 1: return Comparator.comparingDouble((Hotel h) -> -h.star).thenComparingInt(h -> h.id);
		case 2: return Comparator.comparingDouble((Hotel h) -> distance(h, p)).thenComparingInt(h -> h.id);
		case 3: return Comparator.comparingDouble((Hotel h) -> -h.environmentRank).thenComparingInt(h -> h.id);
		default: return Comparator.comparingInt((Hotel h) -> -h.sysRank).thenComparingDouble(h -> -h.star).thenComparingInt(h -> h.id);
		}
	}

	private static Order orderOf(User u, long id) {
		for (Order o : orders) if (o.id == id && o.userId == u.id && !o.cancelled) return o;
		throw new Fail("订单不存在");
	}

	private static Map<String, Object> cmd(String cmd, Map<String, String> p) {
		switch (cmd) {
		// ---------------- account
		case "10001": {
			User u = byName(str(p, "username"));
			if (u == null || !u.password.equals(str(p, "password"))) throw new Fail("用户名或密码错误");
			u.session = UUID.randomUUID().toString().replace("-", "");
			long count = orders.stream().filter(o -> o.userId == u.id && !o.cancelled).count();
			Map<String, Object> r = ok("userId", u.id, "userType", 1, "nickname", u.nickname, "userThumb", u.thumb, "coupons", u.coupons,
					"beans", u.beans, "orders", count, "credits", u.credits, "session", u.session, "money", u.money);
			r.putAll(version(p));
			return r;
		}
		case "10002": {
			List<Object> items = new ArrayList<>();
			questions.forEach((id, q) -> items.add(map("id", id, "question", q)));
			return ok("items", items);
		}
		case "10003": {
			User u = byName(str(p, "username"));
			if (u == null) throw new Fail("该帐号不存在");
			boolean pass = u.questionId != 0 && u.questionId == num(p, "questionId", -1) && !u.answer.isEmpty() && u.answer.equals(str(p, "answer"));
			if (pass) verified.add(u.username);
			return ok("isTrue", pass ? 0 : 1);
		}
		case "10004": case "10005": {
			String name = need(p, "username", "请输入用户名"), pwd = need(p, "password", "请输入密码"), purpose = cmd.equals("10005") ? "1" : "0";
			User u = byName(name);
			if (purpose.equals("1") && u != null) throw new Fail("该手机号已注册");
			if (purpose.equals("0") && u == null) throw new Fail("该手机号未注册");
			String code = smsCodes.get(name + "#" + purpose);
			if (code == null || !code.equals(str(p, "yzm"))) throw new Fail("验证码错误");
			smsCodes.remove(name + "#" + purpose);
			if (u == null) { u = newUser(name, pwd); users.put(u.id, u); lastRegistered = u; return ok("userId", u.id); }
			u.password = pwd;
			return ok();
		}
		case "10006": {
			if (lastRegistered == null) throw new Fail("请先注册");
			int q = (int) num(p, "questionId", -1);
			if (!questions.containsKey(q)) throw new Fail("密保问题不存在");
			lastRegistered.questionId = q;
			lastRegistered.answer = need(p, "answer", "请输入答案");
			return ok();
		}
		case "10007": {
			User u = byName(str(p, "username"));
			if (u == null) throw new Fail("该帐号不存在");
			if (!verified.contains(u.username)) throw new Fail("请先回答密保问题");
			u.password = need(p, "password", "请输入新密码");
			verified.remove(u.username);
			return ok();
		}
		case "10008": { User u = users.get(num(p, "userId", 0)); if (u != null) u.session = ""; return ok(); }
		case "10009": {
			String name = need(p, "username", "请输入手机号"), purpose = "1".equals(str(p, "register")) ? "1" : "0";
			if (purpose.equals("1") && byName(name) != null) throw new Fail("该手机号已注册");
			if (purpose.equals("0") && byName(name) == null) throw new Fail("该手机号未注册");
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(name + "#" + purpose, code);
			lastSms = code;
			log("SMS code for " + name + ": " + code);
			return ok();
		}
		case "10010": {
			User u = caller(p);
			if (!u.password.equals(str(p, "oldPassword"))) throw new Fail("原密码错误");
			u.password = need(p, "password", "请输入新密码");
			return ok();
		}
		case "10028": {
			User u = caller(p);
			u.nickname = need(p, "nickname", "昵称不能为空");
			u.thumb = str(p, "thumb");
			return ok("nickname", u.nickname, "thumb", u.thumb);
		}
		case "10029": { User u = caller(p); u.push = "1".equals(str(p, "isOpen")); return ok(); }
		case "100210": {
			List<Object> items = new ArrayList<>();
			for (String[] qa : help) items.add(map("question", qa[0], "answer", qa[1]));
			return ok("items", items);
		}
		case "100211": { Map<String, Object> r = ok(); r.putAll(version(p)); return r; }
		case "10030": {
			Feedback f = new Feedback();
			f.content = need(p, "content", "请输入反馈内容"); f.userId = num(p, "userId", 0); f.time = now();
			feedback.add(f);
			return ok();
		}
		case "10041": case "10042": {
			String[] keys = cmd.equals("10041") ? new String[] { "name", "phone", "hotelFullName", "hotelName", "hotelPhone" }
					: new String[] { "name", "category", "city", "hotelPhone", "phone" };
			Map<String, String> form = new LinkedHashMap<>(); form.put("cmd", cmd);
			for (String k : keys) form.put(k, need(p, k, "请填写完整信息"));
			signUps.add(form);
			return ok("servicePhone", config.getOrDefault("servicePhone", "400-555-0100"));
		}
		// ---------------- browsing
		case "10011": {
			int type = (int) num(p, "type", 0), areaId = (int) num(p, "areaId", 1950);
			double from = dbl(p, "startPrice"), to = dbl(p, "endPrice");
			String kw = str(p, "keyword").toLowerCase(Locale.ROOT);
			List<Hotel> l = new ArrayList<>();
			for (Hotel h : hotels.values())
				if (inArea(h, areaId) && (type == 0 || h.type == type) && (from <= 0 || h.price >= from) && (to <= 0 || h.price <= to)
						&& (kw.isEmpty() || h.name.toLowerCase(Locale.ROOT).contains(kw) || h.address.toLowerCase(Locale.ROOT).contains(kw)))
					l.add(h);
			l.sort(sort((int) num(p, "sortId", 0), p));
			List<Object> items = new ArrayList<>();
			for (Hotel h : page(l, p)) items.add(hotelItem(h, p));
			return ok("items", items);
		}
		case "10012": {
			int city = cityOf((int) num(p, "areaId", 1950)), type = (int) num(p, "type", 1);
			List<Object> items = new ArrayList<>();
			for (int pass = 0; pass < 2; pass++)
				for (Banner b : banners)
					if (b.type == type && b.city == (pass == 0 ? city : 0)) items.add(map("thumb", b.thumb, "url", b.url, "hotelId", b.hotelId));
			return ok("items", items);
		}
		case "10013": {
			int city = cityOf((int) num(p, "areaId", 1950)), type = (int) num(p, "type", 0);
			if (!cities.containsKey(city)) throw new Fail("城市不存在");
			List<Object> items = new ArrayList<>();
			for (Area a : areas.values()) {
				if (a.city != city) continue;
				int count = 0;
				for (Hotel h : hotels.values())
					if (h.area == a.id && (type == 4 ? !h.deals.isEmpty() : type == 0 || h.type == type)) count++;
				items.add(map("id", a.id, "name", a.name, "count", count));
			}
			return ok("items", items);
		}
		case "10015": {
			int areaId = (int) num(p, "areaId", 0);
			List<Object> items = new ArrayList<>();
			for (int t = 0; t <= 3; t++) {
				int count = 0;
				for (Hotel h : hotels.values()) if ((t == 0 || h.type == t) && (areaId == 0 || inArea(h, areaId))) count++;
				items.add(map("type", t, "count", count));
			}
			return ok("items", items);
		}
		case "10016": {
			Hotel h = hotelOf(p, "hotelId");
			User u = users.get(num(p, "userId", 0));
			h.visits++;
			Map<String, Object> r = ok();
			r.putAll(hotelItem(h, p));
			List<Object> images = new ArrayList<>(), managers = new ArrayList<>();
			for (String img : h.images) images.add(map("thumb", img, "original", img));
			for (Manager g : h.managers) managers.add(map("id", g.id, "name", g.name, "sign", g.sign));
			r.putAll(map("isFavorite", u != null && u.favorites.contains(h.id) ? 1 : 0, "visits", h.visits, "serviceRank", h.serviceRank,
					"environmentRank", h.environmentRank, "likes", h.likes, "dislikes", h.dislikes, "images", images, "desc", h.desc,
					"hasWifi", h.wifi, "hasPark", h.park, "hasFood", h.food, "remark", h.remark, "managers", managers));
			return r;
		}
		case "10017": {
			User u = caller(p); Hotel h = hotelOf(p, "hotelId");
			u.favorites.remove((Integer) h.id);
			boolean add = "1".equals(str(p, "isFavorite"));
			if (add) u.favorites.addFirst(h.id);
			return ok("isFavorite", add ? 1 : 0);
		}
		case "10018": {
			caller(p); Hotel h = hotelOf(p, "hotelId");
			String like = str(p, "like");
			if (!like.equals("1") && !like.equals("0")) throw new Fail("参数错误");
			if (like.equals("1")) h.likes++; else h.dislikes++;
			return ok();
		}
		case "10019": {
			int areaId = (int) num(p, "areaId", 1950);
			double from = dbl(p, "startPrice"), to = dbl(p, "endPrice");
			List<Hotel> l = new ArrayList<>();
			for (Hotel h : hotels.values()) {
				if (h.deals.isEmpty() || !inArea(h, areaId)) continue;
				if ("1".equals(str(p, "onlyFast")) && h.fast != 1 || "1".equals(str(p, "noAppointment")) && h.noAppt != 1
						|| "1".equals(str(p, "supportCoupon")) && h.coupon != 1) continue;
				boolean priced = false;
				for (Deal g : h.deals) priced |= (from <= 0 || g.price >= from) && (to <= 0 || g.price <= to);
				if (priced) l.add(h);
			}
			l.sort(sort((int) num(p, "sortId", 1) - 1, p));
			List<Object> items = new ArrayList<>();
			for (Hotel h : page(l, p)) {
				double min = Double.MAX_VALUE, max = 0;
				for (Deal g : h.deals) { min = Math.min(min, g.price); max = Math.max(max, g.price); }
				items.add(map("id", h.id, "name", h.name, "thumb", "http://images.example/" + h.thumb, "phone", h.phone, "address", h.address,
						"distance", distance(h, p), "startPrice", min, "endPrice", max, "tuanCount", h.deals.size(), "star", h.star));
			}
			return ok("items", items);
		}
		case "10020": {
			Hotel h = hotelOf(p, "id");
			List<Object> items = new ArrayList<>();
			for (Deal g : h.deals)
				items.add(map("id", g.id, "thumb", g.thumb, "title", g.title, "price", g.price, "originalPrice", g.originalPrice, "sourceBy", g.sourceBy));
			return ok("items", items);
		}
		// ---------------- messages, favourites, reviews
		case "10021": {
			User u = caller(p);
			List<Message> l = new ArrayList<>(u.messages);
			l.sort(Comparator.comparingLong((Message g) -> -g.dt));
			List<Object> items = new ArrayList<>();
			for (Message g : l) items.add(map("id", g.id, "dt", g.dt, "title", g.title, "desc", g.desc));
			return ok("items", items);
		}
		case "10022": {
			User u = caller(p); List<Long> ids = ids(p, "ids");
			for (long id : ids) if (u.messages.stream().noneMatch(g -> g.id == id)) throw new Fail("消息不存在");
			u.messages.removeIf(g -> ids.contains(g.id));
			return ok();
		}
		case "10023": {
			User u = caller(p);
			List<Object> items = new ArrayList<>();
			for (int id : u.favorites) {
				Hotel h = hotels.get(id);
				items.add(map("id", h.id, "thumb", h.thumb, "name", h.name, "desc", h.address, "rank", h.star, "price", fmt(h.price)));
			}
			return ok("items", items);
		}
		case "10024": {
			User u = caller(p); List<Long> ids = ids(p, "ids");
			for (long id : ids) if (!u.favorites.contains((int) id)) throw new Fail("收藏不存在");
			for (long id : ids) u.favorites.remove((Integer) (int) id);
			return ok();
		}
		case "10025": {
			User u = caller(p);
			List<Object> items = new ArrayList<>();
			for (int id : u.reviewable) {
				Hotel h = hotels.get(id);
				items.add(map("id", h.id, "name", h.name, "thumb", h.thumb, "star", h.star, "price", h.price,
						"isFavorite", u.favorites.contains(h.id) ? 1 : 0, "rank", fmt(h.star), "visits", h.visits,
						"serviceRank", h.serviceRank, "environmentRank", h.environmentRank));
			}
			return ok("items", items);
		}
		case "10026": {
			User u = caller(p); Hotel h = hotelOf(p, "hotelId");
			if (u.reviewed.contains(h.id)) throw new Fail("您已评价过该商家");
			Review v = new Review(); v.userId = u.id; v.hotelId = h.id;
			v.level = (int) num(p, "level", 0); v.environment = (int) num(p, "environment", 0); v.service = (int) num(p, "service", 0); v.price = (int) num(p, "price", 0);
			if (v.level < 1 || v.level > 3 || v.environment < 1 || v.environment > 5 || v.service < 1 || v.service > 5 || v.price < 1 || v.price > 5)
				throw new Fail("请完成评分");
			reviews.add(v);
			h.environmentRank = Math.round((h.environmentRank * h.reviews + v.environment) / (h.reviews + 1) * 10) / 10.0;
			h.serviceRank = Math.round((h.serviceRank * h.reviews + v.service) / (h.reviews + 1) * 10) / 10.0;
			h.reviews++;
			u.reviewed.add(h.id); u.reviewable.remove(h.id);
			return ok();
		}
		// ---------------- orders
		case "10031": {
			User u = caller(p);
			int type = (int) num(p, "type", 0); boolean recent = num(p, "dateType", 2) == 1; long since = now() - 90 * 86400L;
			List<Order> l = new ArrayList<>();
			for (Order o : orders)
				if (o.userId == u.id && !o.cancelled && (type == 0 || hotels.get(o.hotelId).type == type) && (!recent || o.dt >= since)) l.add(o);
			l.sort(Comparator.comparingLong((Order o) -> -o.created).thenComparingLong(o -> -o.id));
			List<Object> items = new ArrayList<>();
			for (Order o : page(l, p)) {
				Hotel h = hotels.get(o.hotelId);
				Area a = areas.get(h.area);
				items.add(map("orderId", String.valueOf(o.id), "hotelId", String.valueOf(h.id), "price", fmt(o.price), "dt", o.dt, "thumb", h.thumb,
						"name", h.name, "star", h.star, "range", a == null ? "" : a.name, "status", o.status, "people", o.people,
						"phone", o.phone, "managerId", o.managerId));
			}
			return ok("items", items);
		}
		case "10032": {
			Order o = orderOf(caller(p), num(p, "orderId", -1));
			if (o.status != 0) throw new Fail("该订单不能取消");
			o.cancelled = true;
			User u = users.get(o.userId);
			if (orders.stream().noneMatch(x -> x.userId == u.id && !x.cancelled && x.hotelId == o.hotelId)) u.reviewable.remove(o.hotelId);
			return ok();
		}
		case "10033": {
			Order o = orderOf(caller(p), num(p, "orderId", -1));
			if (o.status != 0) throw new Fail("该订单已完成");
			log("SMS to " + o.phone + ": order " + o.id + " at " + hotels.get(o.hotelId).name);
			return ok();
		}
		case "10034": {
			User u = caller(p);
			if (p.containsKey("orderIds")) {
				List<Long> ids = ids(p, "orderIds");
				List<Order> gone = new ArrayList<>();
				for (long id : ids) gone.add(orderOf(u, id));
				orders.removeAll(gone);
			} else {
				List<Long> ids = ids(p, "ids");
				for (long id : ids) if (!u.reviewable.contains((int) id)) throw new Fail("记录不存在");
				for (long id : ids) u.reviewable.remove((int) id);
			}
			return ok();
		}
		case "10035": { User u = caller(p); orders.removeIf(o -> o.userId == u.id); return ok(); }
		case "10036": {
			User u = caller(p); Hotel h = hotelOf(p, "hotelId");
			long managerId = num(p, "managerId", -1);
			if (h.managers.stream().noneMatch(g -> g.id == managerId)) throw new Fail("该经理不属于此商家");
			long people = num(p, "people", 0), date = num(p, "date", 0);
			if (people < 1 || people > 99) throw new Fail("人数应为1至99");
			if (date < now() - 300) throw new Fail("预约时间已过，请重新选择");
			String phone = need(p, "phone", "请输入手机号");
			Order o = newOrder(u, h, managerId, (int) people, date, phone);
			o.couponId = str(p, "couponId");
			log("SMS to " + phone + ": order " + o.id + " at " + h.name + " confirmed");
			return ok("orderId", String.valueOf(o.id));
		}
		default: throw new Fail("未知的请求: " + cmd);
		}
	}
}
