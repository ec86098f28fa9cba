/*
 * Answers the app's HTTP calls from one HttpServer: handle strips an optional /mdlmngr prefix and
 * parses the query and body, then route picks a handler by the first path segment, falling back to
 * a document download when the query carries instanceid. The handlers read the DataSet loaded by
 * start and share in-memory maps of accounts, login tokens, bound organisations, per-user tables,
 * comments, praise, balances and download tickets. None of this state is written anywhere, so it
 * is lost when the JVM exits.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stubserver.DataSet.Rec;

/**
 * Local stand-in for every server the app calls, listening on 127.0.0.1:80 (the host names are
 * mapped to it by stubs/hosts, given to the JVM as -Djdk.net.hosts.file). All hosts share one set
 * of paths; the sync root's "/mdlmngr" prefix is optional. Replies are computed from the data set
 * in stubs/data and from the state kept here (accounts, per-user store, comments, praise).
 */
public final class StubServer {

	static final String DOCS = "http://api.docs.example", IMAGES = "http://api.journals.example/image/files/";
	static final String PORTAL = "http://portal.example", PICTURES = "http://pictures.example";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Set<String> CONTROL = Set.of("usertoken", "username", "name", "time", "recid", "itemid", "deleted");

	private static HttpServer server;
	private static final Set<String> PAID = ConcurrentHashMap.newKeySet();
	private static final Map<String, Double> BALANCE = new ConcurrentHashMap<>(); // user -> yuan

	private static DataSet data;
	private static String dataTime;
	private static final Map<String, String[]> users = new ConcurrentHashMap<>(); // name -> {password, email}
	private static final Map<String, String> tokens = new ConcurrentHashMap<>(); // user token -> name
	private static final Map<String, String> boundOrg = new ConcurrentHashMap<>(); // user -> org
	private static final Map<String, Map<String, Map<String, String>>> store = new ConcurrentHashMap<>();
	private static final Map<String, List<Map<String, Object>>> comments = new ConcurrentHashMap<>();
	private static final Map<String, Set<String>> praise = new ConcurrentHashMap<>();
	private static final Map<String, String[]> tickets = new ConcurrentHashMap<>(); // ticket -> {instance, user}

	private StubServer() {
	}

	/** Starts the server once per JVM (daemon threads); later calls return at once. */
	public static synchronized void start() {
		if (delegate("start"))
			return;
		if (server != null)
			return;
		try {
			data = new DataSet(dataDir());
			dataTime = now();
			for (Map.Entry<String, String> e : data.conf.entrySet())
				if (e.getKey().startsWith("user."))
					users.put(e.getKey().substring(5), e.getValue().split("\\|", 2));
			HttpServer s = HttpServer.create(new InetSocketAddress(System.getProperty("stubserver.host", "127.0.0.1"), 80), 0);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}));
			s.createContext("/", StubServer::handle);
			// The dispatcher thread takes its daemon flag from the thread that starts it.
			Thread t = new Thread(s::start);
			t.setDaemon(true);
			t.start();
			t.join();
			server = s;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("stub server did not start: " + e, e);
		}
	}

	/**
	 * Marks an account (user or organisation name) as having paid, so its documents that cost
	 * something are granted. For tests only: nothing in the app or the server calls it.
	 */
	public static void setPaid(String account, boolean paid) {
		if (delegate("setPaid", account, paid))
			return;
		if (paid)
			PAID.add(account);
		else
			PAID.remove(account);
	}

	/**
	 * Gives a user a balance (yuan), which chkauthority reports and feefile takes a document's
	 * price from. For tests only: nothing in the app or the server calls it.
	 */
	public static void setBalance(String user, double balance) {
		if (delegate("setBalance", user, balance))
			return;
		BALANCE.put(user, balance);
	}

	/** Runs the server alone until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub server on " + server.getAddress() + ", data " + data.dir);
		new CountDownLatch(1).await();
	}

	/**
	 * A test sandbox (e.g. Robolectric) may load its own copy of this class; the copy forwards to
	 * the one of the system class loader so that the JVM holds one server and one state.
	 */
	private static boolean delegate(String name, Object... args) {
		ClassLoader sys = ClassLoader.getSystemClassLoader();
		if (StubServer.class.getClassLoader() == sys)
			return false;
		try {
			Class<?> c = Class.forName(StubServer.class.getName(), true, sys);
			if (c == StubServer.class)
				return false;
			for (Method m : c.getMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.invoke(null, args);
					return true;
				}
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static File dataDir() {
		String p = System.getProperty("stubserver.data");
		if (p != null)
			return new File(p);
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile())
			if (new File(d, "stubs/data/records.txt").isFile())
				return new File(d, "stubs/data");
		throw new IllegalStateException("stubs/data not found; set -Dstubserver.data");
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	// ---------------------------------------------------------------- HTTP plumbing

	/** A reply: status, content type, bytes and any further headers. */
	record Reply(int status, String type, byte[] body, Map<String, String> headers) {
		Reply(int status, String type, byte[] body) {
			this(status, type, body, Map.of());
		}

		static Reply json(Object o) {
			return new Reply(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
		}

		static Reply text(String type, String s) {
			return new Reply(200, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		/** The same reply with one further header. */
		Reply with(String header, String value) {
			return new Reply(status, type, body, Map.of(header, value));
		}

		static Reply error(int status, Object o) {
			return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/mdlmngr/"))
				path = path.substring(8);
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] raw = ex.getRequestBody().readAllBytes();
			r = route(path, q, raw, ex.getRemoteAddress().getAddress().getHostAddress());
		} catch (RuntimeException e) {
			r = Reply.error(500, Json.obj("result", false, "message", String.valueOf(e)));
		}
		r.headers().forEach(ex.getResponseHeaders()::set);
		String range = ex.getRequestHeaders().getFirst("Range");
		// Only the open-ended form bytes=N- is honoured, and only for 200 replies that are not
		// JSON; any other Range header gets the full reply with its own status, where HTTP also
		// allows closed and suffix ranges. For example, bytes=10- on a 25-byte body gives 206 with
		// Content-Range bytes 10-24/25, and bytes=25- gives 416.
		if (range != null && range.matches("bytes=\\d+-") && r.status() == 200 && !r.type().contains("json")) {
			// a resumed download: the rest from the given offset
			int from = DataSet.parseInt(range.substring(6, range.length() - 1), 0), len = r.body().length;
			if (from >= len) {
				r = new Reply(416, r.type(), new byte[0]);
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
			} else {
				r = new Reply(206, r.type(), java.util.Arrays.copyOfRange(r.body(), from, len));
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
			}
		}
		ex.getResponseHeaders().set("Content-Type", r.type());
		ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(r.body());
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty())
			return m;
		for (String kv : raw.split("&")) {
			int e = kv.indexOf('=');
			m.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** Body text: UTF-8 when valid, else ISO-8859-1 (the sync client's default entity charset). */
	private static String text(byte[] raw) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString();
		} catch (IOException e) {
			return new String(raw, StandardCharsets.ISO_8859_1);
		}
	}

	/** The body as JSON (object or array); null when it is not JSON. */
	private static Object body(byte[] raw) {
		try {
			return Json.parse(text(raw).trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Request fields: the query parameters overlaid by the fields of a JSON body. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> fields(Map<String, String> q, Object body) {
		Map<String, Object> m = new LinkedHashMap<>(q);
		if (body instanceof Map)
			m.putAll((Map<String, Object>) body);
		return m;
	}

	private static Reply route(String path, Map<String, String> q, byte[] raw, String ip) {
		String[] seg = path.split("/");
		String top = seg.length > 1 ? seg[1] : "";
		Object body = raw.length > 0 ? body(raw) : null;
		Map<String, Object> b = fields(q, body);
		switch (top) {
		case "data":
			return dataQuery(seg, q);
		case "image":
			return image(seg, b);
		case "recommend":
			return Reply.json(seg.length > 2 && seg[2].equals("getimportant") ? focus(b) : recommend(b));
		case "users":
		case "conf":
		case "OAuth":
			return Reply.json(account(path, b, ip));
		case "info":
			return Reply.json(info(seg.length > 2 ? seg[2] : "", b));
		case "download":
			return download(path, b, body);
		case "file":
			return seg.length > 4 ? document(seg[2] + ":" + seg[3], seg[4], b) : notFound(path);
		case "comment":
			return Reply.json(comment(seg.length > 2 ? seg[2] : "", b, body));
		case "version":
			return Reply.json("android".equals(Json.str(b.get("client")))
					? Json.obj("result", true, "versioncode", data.conf.get("version.force"))
					: Json.obj("result", false, "message", "unknown client"));
		case "qr":
			return qr(seg, b);
		case "ocronline":
			return ocr(picture(raw));
		case "cajpost.ashx":
			return pictureSearch(picture(raw), q);
		case "picsearch":
			return pictureResults(b);
		case "swords":
			return segmentation(q.getOrDefault("words", ""));
		case "link":
			if ("SWORDS".equals(q.get("r")))
				return dictionary(q.getOrDefault("words", ""));
			break;
		case "news":
			return Reply.text("text/html", "<html><body><h1>" + xml(data.conf.get("version.name")) + "</h1><p>"
					+ xml(data.conf.get("version.info")) + "</p><a href='" + apkUrl() + "'>" + xml(apkUrl()) + "</a></body></html>");
		default:
		}
		if (q.containsKey("instanceid"))
			return document(q.get("instanceid"), "download", b);
		return notFound(path);
	}

	private static Reply notFound(String path) {
		return Reply.error(404, Json.obj("result", false, "message", "no such path: " + path));
	}

	private static String user(Map<String, Object> b) {
		String t = Json.str(b.get("usertoken"));
		return t == null ? null : tokens.get(t);
	}

	private static Map<String, Object> notLoggedIn() {
		return Json.obj("result", false, "message", "invalid user token", "errorcode", -1);
	}

	// ---------------------------------------------------------------- data, images, recommendations

	/** /data/<collection>, /data/<collection>/<id> or /data/<collection>:<id>. */
	private static Reply dataQuery(String[] seg, Map<String, String> q) {
		if (seg.length < 3)
			return notFound("/data");
		String coll = seg[2], id = seg.length > 3 ? seg[3] : null;
		int c = coll.indexOf(':');
		if (c > 0) {
			id = coll.substring(c + 1);
			coll = coll.substring(0, c);
		}
		Map<String, Object> r = data.query(coll, id, q);
		return r != null ? Reply.json(r) : Reply.error(400, Json.obj("result", false, "message", "bad filter: " + q.get("filter")));
	}

	/** /image/journals/<code>/small|big gives the picture URL; /image/files/<name> the picture; /image/getnotice the start pictures. */
	private static Reply image(String[] seg, Map<String, Object> b) {
		if (seg.length > 3 && seg[2].equals("files"))
			return imageFile(seg[3]);
		if (seg.length > 3 && seg[2].equals("journals")) {
			String name = seg[3].toLowerCase() + "_" + (seg.length > 4 ? seg[4] : "big") + ".png";
			return Reply.json(new File(data.dir, "images/" + name).isFile() ? Json.obj("result", true, "url", IMAGES + name)
					: Json.obj("result", false, "message", "no cover for " + seg[3]));
		}
		if (seg.length > 2 && seg[2].equals("getnotice")) {
			List<Object> l = new ArrayList<>();
			File[] fs = new File(data.dir, "images").listFiles((d, n) -> n.startsWith("notice"));
			java.util.Arrays.sort(fs);
			for (File f : fs) {
				BufferedImage img = picture(read(f));
				l.add(Json.obj("imgsrc", IMAGES + f.getName(), "backcolor",
						String.format("#%06X", img.getRGB(img.getWidth() / 2, img.getHeight() / 2) & 0xFFFFFF)));
			}
			return Reply.json(Json.obj("result", true, "data", l));
		}
		return notFound("/image");
	}

	private static Reply imageFile(String name) {
		File f = new File(data.dir, "images/" + name);
		if (!name.matches("[\\w.-]+") || !f.isFile())
			return notFound("/image/files/" + name);
		return new Reply(200, "image/png", read(f));
	}

	private static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Records of a collection ranked by downloads (journals: the sum of their articles'). */
	private static List<Rec> ranked(String coll) {
		List<Rec> l = data.collection(coll);
		l.sort(Comparator.comparingDouble((Rec r) -> r.num("cnki:downloadedtime")).reversed());
		return l;
	}

	/** /recommend/get: the records of "typeid" ranked by downloads, from "start" (1-based). */
	private static Map<String, Object> recommend(Map<String, Object> b) {
		if (dataTime.equals(Json.str(b.get("updatetime"))))
			return Json.obj("result", true, "isupdate", false, "updatetime", dataTime);
		String type = b.get("typeid") == null ? "journalinfo" : Json.str(b.get("typeid"));
		int start = DataSet.parseInt(Json.str(b.get("start")), 1), len = DataSet.parseInt(Json.str(b.get("length")), 20);
		List<Object> l = new ArrayList<>();
		List<Rec> rs = ranked(type);
		for (int k = Math.max(0, start - 1); k < rs.size() && l.size() < len; k++)
			l.add(Json.obj("instance", rs.get(k).id, "title", rs.get(k).get("dc:title")));
		return Json.obj("result", true, "isupdate", true, "updatetime", dataTime, "data", l);
	}

	/** /recommend/getimportant: the top journal, the two top journal articles and the new version. */
	private static Map<String, Object> focus(Map<String, Object> b) {
		if (dataTime.equals(Json.str(b.get("updatetime"))))
			return Json.obj("result", true, "isupdate", false, "updatetime", dataTime);
		List<Object> l = new ArrayList<>();
		Rec j = ranked("journalinfo").get(0);
		l.add(Json.obj("title", j.get("dc:title"), "desc", j.get("dc:creator") + " " + j.get("cnki:journalinfotype"),
				"typeid", "journalinfo", "instance", j.id, "imgsrc", IMAGES + j.id + "_big.png"));
		List<Rec> arts = ranked("journals");
		for (Rec a : arts.subList(0, Math.min(2, arts.size())))
			l.add(Json.obj("title", a.get("dc:title"), "desc", a.get("dc:creator") + " / " + a.get("dc:source"),
					"typeid", "journals", "instance", a.id, "imgsrc", IMAGES + a.get("dc:source@py") + "_big.png"));
		l.add(Json.obj("title", "新版本 " + data.conf.get("version.name"), "desc", PORTAL + "/news/version.html",
				"typeid", "advert", "instance", "version" + data.conf.get("version.code"), "imgsrc", IMAGES + "focus_advert.png"));
		return Json.obj("result", true, "isupdate", true, "updatetime", dataTime, "data", l);
	}

	// ---------------------------------------------------------------- accounts

	private static Map<String, Object> account(String path, Map<String, Object> b, String ip) {
		String name = Json.str(b.get("username")), pwd = Json.str(b.get("password"));
		switch (path) {
		case "/users/register": {
			if (name == null || !name.matches("[0-9a-zA-Z_@.]{6,64}"))
				return Json.obj("result", false, "message", "user name must be 6-64 of 0-9 a-z A-Z _ @ .", "errorcode", -1);
			if (pwd == null || pwd.isEmpty())
				return Json.obj("result", false, "message", "empty password", "errorcode", -3);
			if (users.putIfAbsent(name, new String[] { pwd, String.valueOf(b.get("email")) }) != null)
				return Json.obj("result", false, "message", "user name exists", "errorcode", -2);
			return Json.obj("result", true, "message", "registered");
		}
		case "/users/isexist":
			return Json.obj("result", name != null, "isexist", name != null && users.containsKey(name));
		case "/users/login": {
			// 1003: wrong user name or password (the app's MessageHolder.LOGIN_ERROR_1003)
			String[] u = name == null ? null : users.get(name);
			if (u == null || !u[0].equals(pwd))
				return Json.obj("result", false, "message", "wrong user name or password", "errorcode", 1003);
			// A token stays valid until /users/logout removes it; nothing here expires it.
			String t = UUID.randomUUID().toString().replace("-", "");
			tokens.put(t, name);
			return Json.obj("result", true, "usertoken", t);
		}
		case "/users/logout":
			return tokens.remove(String.valueOf(b.get("usertoken"))) != null ? Json.obj("result", true, "message", "")
					: Json.obj("result", false, "message", "invalid user token");
		// Both calls always succeed with the configured interval, and neither looks at the user
		// token.
		case "/users/keepalive":
		case "/users/heartbeat":
			return Json.obj("result", true, "interval", Long.valueOf(data.conf.get("interval")));
		case "/users/bindorg": {
			String u = user(b);
			if (u == null)
				return notLoggedIn();
			String org = org(Json.str(b.get("orgname")), Json.str(b.get("orgpwd")), ip);
			if (org != null)
				boundOrg.put(u, org);
			return Json.obj("result", true, "binded", org != null);
		}
		case "/conf/get": {
			String v = user(b) == null ? null : data.conf.get(Json.str(b.get("name")));
			return v == null ? notLoggedIn() : Json.obj("result", true, "value", v);
		}
		// Every call gets a new random bearer token and no request field is checked; the token is
		// not stored, so no later call looks at it.
		case "/OAuth/OAuth/Token":
			return Json.obj("access_token", UUID.randomUUID().toString().replace("-", ""), "token_type", "bearer", "expires_in", 7200);
		default:
			return Json.obj("result", false, "message", "no such call: " + path);
		}
	}

	/**
	 * An organisation: by name and password, or with an empty name the one whose address range
	 * holds the caller (conf "org.NAME=PASSWORD|IP-PREFIX"). Null when none.
	 */
	private static String org(String name, String pwd, String ip) {
		for (Map.Entry<String, String> e : data.conf.entrySet()) {
			if (!e.getKey().startsWith("org."))
				continue;
			String[] v = e.getValue().split("\\|");
			String n = e.getKey().substring(4);
			if (name == null || name.isEmpty() ? ip.startsWith(v[1]) : n.equals(name) && v[0].equals(pwd))
				return n;
		}
		return null;
	}

	// ---------------------------------------------------------------- per-user store

	/**
	 * /info/get|add|update over one table per user and "name"; a row is keyed by recid and itemid
	 * (both may be absent), holds the data columns sent (docinfo, readstatus, classxml, item...),
	 * "deleted" and the server time of its last write.
	 */
	private static Map<String, Object> info(String op, Map<String, Object> b) {
		String u = user(b), name = Json.str(b.get("name"));
		if (u == null)
			return notLoggedIn();
		if (name == null)
			return Json.obj("result", false, "message", "no name", "errorcode", -2);
		Map<String, Map<String, String>> table = store.computeIfAbsent(u + "\n" + name, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
		String time = now();
		if (op.equals("get")) {
			String t = Json.str(b.get("time")), rec = Json.str(b.get("recid")), item = Json.str(b.get("itemid"));
			String del = Json.str(b.get("deleted"));
			String since = t != null && t.startsWith(">=") ? t.substring(2).trim() : null;
			List<Object> l = new ArrayList<>();
			synchronized (table) {
				for (Map<String, String> row : table.values()) {
					if ((rec != null && !rec.isEmpty() && !rec.equals(row.get("recid")))
							|| (item != null && !item.isEmpty() && !item.equals(row.get("itemid")))
							|| (del != null && !del.isEmpty() && !del.equals(row.get("deleted")))
							|| (since != null && row.get("time").compareTo(since) < 0))
						continue;
					Map<String, Object> o = new LinkedHashMap<>();
					for (String k : new String[] { "recid", "itemid", "time", "deleted" })
						if (row.containsKey(k))
							o.put(k, row.get(k));
					for (String k : b.keySet())
						if (!CONTROL.contains(k) && "".equals(b.get(k)))
							o.put(k, row.getOrDefault(k, "null"));
					l.add(o);
				}
			}
			return Json.obj("result", true, "updatetime", time, "data", l);
		}
		if (!op.equals("add") && !op.equals("update"))
			return Json.obj("result", false, "message", "no such call: /info/" + op);
		String del = Json.str(b.get("deleted"));
		for (Object rec : list(b.get("recid")))
			for (Object item : list(b.get("itemid"))) {
				String key = Json.str(rec) + "\n" + Json.str(item);
				Map<String, String> row = table.get(key);
				if (row == null) {
					if ("1".equals(del))
						continue;
					row = new LinkedHashMap<>();
					if (rec != null)
						row.put("recid", Json.str(rec));
					if (item != null)
						row.put("itemid", Json.str(item));
					row.put("deleted", "0");
					table.put(key, row);
				}
				for (Map.Entry<String, Object> e : b.entrySet())
					if (!CONTROL.contains(e.getKey()) && e.getValue() != null)
						row.put(e.getKey(), Json.str(e.getValue()));
				if (del != null && !del.isEmpty())
					row.put("deleted", del);
				row.put("time", time);
			}
		return Json.obj("result", true, "time", time);
	}

	/** A value that may be one key or an array of keys. */
	private static List<?> list(Object o) {
		return o instanceof List ? (List<?>) o : Collections.singletonList(o);
	}

	// ---------------------------------------------------------------- downloads and documents

	private static Reply download(String path, Map<String, Object> b, Object body) {
		switch (path) {
		case "/download/chkauthority":
		case "/download/feefile":
			return Reply.json(authority(b, path.endsWith("feefile")));
		case "/download/getepubstatus": {
			if (!(body instanceof List))
				return Reply.json(Json.obj("result", false, "message", "array expected"));
			List<Object> l = new ArrayList<>();
			for (Object o : (List<?>) body) {
				Map<?, ?> m = (Map<?, ?>) o;
				Rec r = data.find(m.get("typeid") + ":" + m.get("fileid"));
				l.add(r != null && r.get("x:epub") != null && data.document(r) != null
						? Json.obj("status", 1, "epuburl", DOCS + "/file/" + r.type + "/" + r.id + "/epub/" + r.id + ".epub?fmt=epub")
						: Json.obj("status", 0));
			}
			return Reply.json(Json.obj("result", true, "data", l));
		}
		case "/download/cajviewercloud_android.xml":
			return Reply.text("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><version-name>" + xml(data.conf.get("version.name"))
					+ "</version-name><version-code>" + data.conf.get("version.code") + "</version-code><url>" + xml(apkUrl())
					+ "</url><info>" + xml(data.conf.get("version.info")) + "</info></update>");
		default:
			if (path.equals(apkUrl().substring(PORTAL.length())))
				return new Reply(200, "application/vnd.android.package-archive",
						zip(new String[] { "version.txt", data.conf.get("version.name") + " (" + data.conf.get("version.code") + ")\n" + data.conf.get("version.info") }));
			return notFound(path);
		}
	}

	static String apkUrl() {
		return PORTAL + "/download/cajviewer_" + data.conf.get("version.name") + ".apk";
	}

	/**
	 * chkauthority/feefile: a free document, or one whose account (user or bound organisation)
	 * was set paid, gets a download URL; any other answers unpaid with its price and page count,
	 * and the user's balance (passed when it covers the price: feefile then takes the price off it
	 * and gives the URL).
	 */
	private static Map<String, Object> authority(Map<String, Object> b, boolean fee) {
		String u = user(b);
		if (u == null)
			return notLoggedIn();
		Rec r = data.find(b.get("typeid") + ":" + b.get("fileid"));
		String doc = r == null ? null : data.document(r);
		boolean epub = "epub".equals(Json.str(b.get("filetype")));
		if (doc == null || (epub && r.get("x:epub") == null))
			return Json.obj("result", false, "message", "no such file", "errorcode", -2);
		String org = null;
		if ("1".equals(Json.str(b.get("isband")))) {
			String on = Json.str(b.get("orgname"));
			org = on == null || on.isEmpty() ? boundOrg.get(u) : org(on, Json.str(b.get("orgpwd")), "");
			if (org == null && on != null && !on.isEmpty())
				return Json.obj("result", false, "message", "wrong organisation account", "errorcode", -3);
		}
		double price = r.num("x:price"), balance = BALANCE.getOrDefault(u, 0.0);
		if (price <= 0 || PAID.contains(u) || (org != null && PAID.contains(org))
				|| (fee && balance >= price && BALANCE.replace(u, balance, balance - price))) {
			String t = UUID.randomUUID().toString().replace("-", "");
			tickets.put(t, new String[] { r.instance(), u });
			// the reader engine names the downloaded file after the last path segment
			String url = DOCS + "/file/" + r.type + "/" + r.id + (epub ? "/epub/" + r.id + ".epub" : "/download/" + r.id + ".caj") + "?ticket=" + t;
			return fee ? Json.obj("result", true, "pay", 1, "downurl", url) : Json.obj("result", true, "downurl", url);
		}
		Map<String, Object> m = Json.obj("result", true, "passed", balance >= price, "msgcode", -5, "price", price,
				"pagecount", DataSet.pageCount(doc), "userbalance", balance, "userticket", 0.0);
		if (fee)
			m.put("pay", 0);
		return m;
	}

	/**
	 * A document (download/read: UTF-8 text; epub: an EPUB built from it). One that costs
	 * something needs a ticket from chkauthority/feefile or the token of a paid account.
	 */
	private static Reply document(String instance, String kind, Map<String, Object> b) {
		Rec r = instance == null ? null : data.find(instance);
		String doc = r == null ? null : data.document(r);
		if (doc == null)
			return Reply.error(404, Json.obj("Error", -2));
		String[] t = tickets.get(String.valueOf(b.get("ticket")));
		String u = user(b);
		if (r.num("x:price") > 0 && !(t != null && t[0].equals(r.instance())) && !(u != null && PAID.contains(u)))
			return Reply.error(403, Json.obj("Error", -5));
		if (kind.equals("epub"))
			return r.get("x:epub") == null ? Reply.error(404, Json.obj("Error", -4))
					: new Reply(200, "application/epub+zip", epub(r.get("dc:title"), doc));
		// the reader engine takes the page count from the reply when it opens the URL
		return Reply.text("text/plain", doc).with("X-Page-Count", String.valueOf(DataSet.pageCount(doc)));
	}

	/** An EPUB of a text document: one chapter per page, titled by the page's first '#' line. */
	static byte[] epub(String title, String doc) {
		String[] pages = doc.split("\f");
		List<String> entries = new ArrayList<>(List.of("mimetype", "application/epub+zip", "META-INF/container.xml",
				"<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
						+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"));
		StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
		for (int p = 0; p < pages.length; p++) {
			String head = "Page " + (p + 1);
			StringBuilder h = new StringBuilder();
			for (String line : pages[p].split("\n")) {
				if (line.startsWith("#") && head.startsWith("Page "))
					head = line.substring(1).trim();
				if (!line.isBlank())
					h.append(line.startsWith("#") ? "<h2>" + xml(line.substring(1).trim()) + "</h2>" : "<p>" + xml(line) + "</p>");
			}
			entries.add("OEBPS/p" + p + ".xhtml");
			entries.add("<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
					+ xml(head) + "</title></head><body>" + h + "</body></html>");
			manifest.append("<item id=\"p").append(p).append("\" href=\"p").append(p).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"p").append(p).append("\"/>");
			nav.append("<navPoint id=\"n").append(p).append("\" playOrder=\"").append(p + 1).append("\"><navLabel><text>")
					.append(xml(head)).append("</text></navLabel><content src=\"p").append(p).append(".xhtml\"/></navPoint>");
		}
		entries.add("OEBPS/content.opf");
		entries.add("<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + xml(title) + "</dc:title><dc:language>zh</dc:language>"
				+ "<dc:identifier id=\"id\">" + xml(title) + "</dc:identifier></metadata><manifest>" + manifest
				+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
		entries.add("OEBPS/toc.ncx");
		entries.add("<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>"
				+ xml(title) + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
		return zip(entries.toArray(new String[0]));
	}

	/** A zip of name/text pairs; the first entry is stored uncompressed (EPUB's mimetype rule). */
	static byte[] zip(String[] entries) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			for (int k = 0; k + 1 < entries.length; k += 2) {
				byte[] d = entries[k + 1].getBytes(StandardCharsets.UTF_8);
				ZipEntry e = new ZipEntry(entries[k]);
				if (k == 0) {
					CRC32 crc = new CRC32();
					crc.update(d);
					e.setMethod(ZipEntry.STORED);
					e.setSize(d.length);
					e.setCrc(crc.getValue());
				}
				z.putNextEntry(e);
				z.write(d);
				z.closeEntry();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bo.toByteArray();
	}

	// ---------------------------------------------------------------- comments and praise

	private static Map<String, Object> comment(String op, Map<String, Object> b, Object body) {
		if (op.equals("count") || op.equals("praisecount")) {
			if (!(body instanceof List))
				return Json.obj("result", false, "message", "array expected");
			List<Object> counts = new ArrayList<>();
			for (Object o : (List<?>) body) {
				String key = (((Map<?, ?>) o).get("typeid") + ":" + ((Map<?, ?>) o).get("fileid")).toLowerCase();
				counts.add(op.equals("count") ? comments.getOrDefault(key, List.of()).size() : praise.getOrDefault(key, Set.of()).size());
			}
			return Json.obj("result", true, "data", counts);
		}
		String key = (b.get("typeid") + ":" + b.get("fileid")).toLowerCase();
		List<Map<String, Object>> list = comments.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
		if (op.equals("get")) {
			int start = DataSet.parseInt(Json.str(b.get("start")), 1), len = DataSet.parseInt(Json.str(b.get("length")), 20);
			synchronized (list) {
				int from = Math.min(Math.max(0, start - 1), list.size());
				return Json.obj("result", true, "data", new ArrayList<>(list.subList(from, Math.min(list.size(), from + len))));
			}
		}
		String u = user(b);
		if (u == null)
			return notLoggedIn();
		Set<String> praised = praise.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
		switch (op) {
		case "add": {
			String content = Json.str(b.get("content"));
			if (content == null || content.isBlank())
				return Json.obj("result", false, "message", "empty comment");
			double score;
			try {
				score = Double.parseDouble(Json.str(b.get("score")));
			} catch (RuntimeException e) {
				score = 0;
			}
			list.add(0, Json.obj("content", content, "username", u, "time", now(), "tablename", "comment", "id", u, "score", Math.round(score)));
			return Json.obj("result", true);
		}
		case "haspraised":
			return Json.obj("result", true, "isexist", praised.contains(u));
		case "praise":
			praised.add(u);
			return Json.obj("result", true, "count", praised.size());
		default:
			return Json.obj("result", false, "message", "no such call: /comment/" + op);
		}
	}

	// ---------------------------------------------------------------- journal QR (CAJ-Touch)

	/**
	 * /qr/journal?id=CODE[:YEARISSUE]&userid=USER describes an issue (the newest without
	 * YEARISSUE); /qr/file/CODE/YEARISSUE is the issue: per article a title page (catalog level 1)
	 * and its pages (its catalog one level down).
	 */
	private static Reply qr(String[] seg, Map<String, Object> b) {
		if (seg.length > 4 && seg[2].equals("file")) {
			if (!users.containsKey(String.valueOf(b.get("userid"))))
				return Reply.error(403, Json.obj("Error", 2));
			StringBuilder doc = new StringBuilder();
			for (Rec a : issueArticles(seg[3], seg[4])) {
				String d = data.document(a);
				doc.append(doc.length() > 0 ? "\f" : "").append("# ").append(a.get("dc:title")).append('\n')
						.append(String.join(", ", a.props.getOrDefault("dc:creator", List.of()))).append('\n');
				if (d != null)
					doc.append('\f').append(d.replaceAll("(^|\n|\f)#", "$1##"));
			}
			return doc.length() == 0 ? Reply.error(404, Json.obj("Error", 1)) : Reply.text("text/plain", doc.toString());
		}
		String id = Json.str(b.get("id")), userid = Json.str(b.get("userid"));
		if (userid == null || !users.containsKey(userid))
			return Reply.json(Json.obj("result", false, "Error", 2));
		String[] p = (id == null ? "" : id).split(":", 2);
		Rec j = data.find("journalinfo", p[0]);
		String yi = p.length > 1 ? p[1] : j == null ? null : j.get("cnki:journalinfonewyearissue");
		List<Rec> arts = j == null || yi == null ? List.of() : issueArticles(j.id, yi);
		if (arts.isEmpty())
			return Reply.json(Json.obj("result", false, "Error", 1));
		Rec a = arts.get(0);
		return Reply.json(Json.obj("result", true, "title", j.get("dc:title"), "year", a.get("cnki:year"), "issue", a.get("cnki:issue"),
				"cam", 0, "block", 0, "validity", Integer.valueOf(data.conf.get("qr.validity")),
				"password", sha1(j.id + yi + userid).substring(0, 8), "downloadurl", DOCS + "/qr/file/" + j.id + "/" + yi + "?userid=" + enc(userid),
				"filename", j.id.toUpperCase() + yi + ".caj", "coverurl", IMAGES + j.id + "_big.png"));
	}

	private static List<Rec> issueArticles(String code, String yearIssue) {
		List<Rec> l = new ArrayList<>();
		for (Rec r : data.collection("journals"))
			if (code.equalsIgnoreCase(r.get("dc:source@py")) && yearIssue.equals(r.get("cnki:yearissue")))
				l.add(r);
		return l;
	}

	private static String sha1(String s) {
		try {
			StringBuilder h = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				h.append(String.format("%02x", x));
			return h.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- OCR, picture search, words

	/** The picture posted as the request body (the PNG file CloudOCR and ImageSearch send); null when none. */
	static BufferedImage picture(byte[] raw) {
		try {
			return ImageIO.read(new ByteArrayInputStream(raw));
		} catch (IOException e) {
			return null;
		}
	}

	/** OCR stand-in: the text it "recognises" tells the picture's size. */
	private static Reply ocr(BufferedImage img) {
		// The reply is plain text, and a body that is not a readable picture gives an empty text
		// with status 200, not an error.
		return Reply.text("text/plain", img == null ? "" : String.format("%d x %d", img.getWidth(), img.getHeight()));
	}

	/** Picture search: answers the URL of a result page for the picture's size ("" for none). */
	private static Reply pictureSearch(BufferedImage img, Map<String, String> q) {
		// The fileName query parameter is only echoed into the result URL; the search itself uses
		// nothing but the picture's width and height.
		return Reply.text("text/plain", img == null ? "" : PICTURES + "/picsearch?w=" + img.getWidth() + "&h=" + img.getHeight()
				+ "&name=" + enc(q.getOrDefault("fileName", "")));
	}

	/** The result page: the data set's pictures, closest aspect ratio first. */
	private static Reply pictureResults(Map<String, Object> b) {
		double w = DataSet.parseInt(Json.str(b.get("w")), 1), h = Math.max(1, DataSet.parseInt(Json.str(b.get("h")), 1));
		List<Object[]> l = new ArrayList<>();
		for (File f : new File(data.dir, "images").listFiles()) {
			BufferedImage img = picture(read(f));
			if (img != null)
				l.add(new Object[] { Math.abs(Math.log((w / h) / ((double) img.getWidth() / img.getHeight()))), f.getName(), img.getWidth() + "x" + img.getHeight() });
		}
		l.sort(Comparator.comparingDouble(o -> (Double) o[0]));
		StringBuilder s = new StringBuilder("<html><body><h1>" + xml(Json.str(b.get("name"))) + " " + (int) w + " x " + (int) h + "</h1><ol>");
		for (Object[] o : l)
			s.append("<li><a href='").append(IMAGES).append(o[1]).append("'>").append(o[1]).append("</a> ").append(o[2]).append("</li>");
		return Reply.text("text/html", s.append("</ol></body></html>").toString());
	}

	/** /swords/default.aspx?words=...: the sentence split on the word list, as &lt;words&gt;&lt;sentence&gt;&lt;w&gt;. */
	private static Reply segmentation(String text) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><words><sentence>");
		for (String w : data.segment(text))
			s.append("<w>").append(xml(w)).append("</w>");
		return Reply.text("text/xml", s.append("</sentence></words>").toString());
	}

	/**
	 * The dictionary: the word list's entries for the word under their tabs (语词, 百科, 翻译),
	 * plus reference-book entries of that title under 百科; "more" searches the reference books.
	 */
	private static Reply dictionary(String word) {
		Map<String, StringBuilder> tabs = new LinkedHashMap<>();
		for (String[] e : data.words.getOrDefault(word, List.of()))
			tabs.computeIfAbsent(e[0], k -> new StringBuilder()).append(item(e[1], e[2], PORTAL + "/link/redirect.aspx?r=SWORDS&words=" + enc(word)));
		for (Rec r : data.collection("referencebooks"))
			if (word.equals(r.get("dc:title")))
				tabs.computeIfAbsent("百科", k -> new StringBuilder()).append(item(r.get("dc:source"), r.get("dc:description"),
						"http://api.library.example/data/referencebooks/" + r.id + "?fields=dc:title,cnki:fulltext"));
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><result><more url=\"")
				.append(xml("http://api.library.example/data/referencebooks?fields=dc:title,dc:description&filter=dc:title%20like%20" + enc(word)))
				.append("\"/>");
		for (Map.Entry<String, StringBuilder> t : tabs.entrySet())
			s.append("<tab name=\"").append(xml(t.getKey())).append("\"><word>").append(t.getValue()).append("</word></tab>");
		return Reply.text("text/xml", s.append("</result>").toString());
	}

	private static String item(String book, String summary, String url) {
		return "<item><bookname>" + xml(book) + "</bookname><summary>" + xml(summary) + "</summary><detailurl>" + xml(url) + "</detailurl></item>";
	}

	static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
