package bookstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the bookstore's server, which can't be had here: login, device registration, the
 * library list, book downloads and covers, reading progress, bookmarks, highlights and notes,
 * ratings, reviews and recommendations, as BookstoreClient and the book download call them
 * (form POSTs, JSON answers); the list routes give back what the customer's devices sent (a bookmark's markDate as date, a record's notes as text). JDK only. Accounts and the catalogue are read from accounts.txt and
 * catalogue.txt in its folder; tokens and everything the app sends are kept in memory while it runs.
 *
 * Run: java stubs/bookstore/src/bookstore/BookstoreServer.java 8765 stubs/bookstore
 */
public class BookstoreServer implements HttpHandler {

	static final String DATE = "yyyy-MM-dd HH:mm:ss";
	static final long DAY = 24L * 3600 * 1000;
	static final long USER_TOKEN_LIFE = 30 * DAY;
	static final long DEVICE_TOKEN_LIFE = 7 * DAY;

	final File dir;
	/** user name -> {password, customer code} */
	final Map<String, String[]> accounts = new HashMap<>();
	/** customer code -> product codes owned */
	final Map<String, List<String>> owned = new HashMap<>();
	/** product code -> {title, authors (;), cover file, EPUB file} */
	final Map<String, String[]> catalogue = new LinkedHashMap<>();
	/** token -> {customer code, "user" or "device", expiry millis} */
	final Map<String, String[]> tokens = new HashMap<>();
	/** customer/product -> stored progress, rating, review */
	final Map<String, Map<String, Object>> progress = new HashMap<>();
	final Map<String, Integer> ratings = new HashMap<>();
	final Map<String, Map<String, Object>> reviews = new HashMap<>();
	/** id -> the fields sent, with customerCode */
	final Map<String, Map<String, String>> bookmarks = new HashMap<>();
	final Map<String, Map<String, String>> annotations = new HashMap<>();
	int nextId = 1;
	HttpServer server;

	public BookstoreServer(File dir) throws IOException {
		this.dir = dir;
		for (String[] a : rows("accounts.txt")) {
			accounts.put(a[0], new String[] { a[1], a[2] });
			owned.put(a[2], Arrays.asList(a[3].split(",")));
		}
		for (String[] c : rows("catalogue.txt")) {
			catalogue.put(c[0], Arrays.copyOfRange(c, 1, 5));
		}
	}

	/** Tab-separated lines, # starts a comment. */
	List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dir, name).toPath())) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	/** Listens on 127.0.0.1 at port (0: a free one); returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		BookstoreServer s = new BookstoreServer(new File(args.length > 1 ? args[1] : "stubs/bookstore"));
		s.start(Integer.parseInt(args[0]));
		System.out.println("Bookstore stand-in at " + s.getUrl());
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String route = ex.getRequestURI().getPath().substring(1);
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
			Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String cc = p.get("customerCode");
			String pc = p.get("productCode");
			String[] book = catalogue.get(pc);
			if (route.startsWith("cover/") && catalogue.containsKey(route.substring(6))) {
				send(ex, 200, Files.readAllBytes(new File(dir, catalogue.get(route.substring(6))[2]).toPath()), "image/png");
			} else if (route.equals("book/download")) {
				if (owned.containsKey(cc) && owned.get(cc).contains(pc)) {
					byte[] epub = Files.readAllBytes(new File(dir, book[3]).toPath());
					ex.getResponseHeaders().add("Content-Length-Estimate", "" + epub.length);
					send(ex, 200, epub, "application/epub+zip");
				} else {
					send(ex, 403, "Not your book".getBytes(StandardCharsets.UTF_8), "text/plain");
				}
			} else {
				Object reply = answer(route, p, cc, pc, book, base);
				if (reply == null) {
					send(ex, 404, new byte[0], "text/plain");
				} else {
					send(ex, 200, json(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0], "text/plain");
		}
	}

	Object answer(String route, Map<String, String> p, String cc, String pc, String[] book, String base) {
		String key = cc + "/" + pc;
		String now = new SimpleDateFormat(DATE).format(new Date());
		switch (route) {
		case "login": {
			String[] account = accounts.get(p.get("userName"));
			if (account == null || !account[0].equals(p.get("password"))) {
				return fail("10201", "The user name or password is incorrect.");
			}
			String token = issue(account[1], "user", USER_TOKEN_LIFE);
			return ok("userName", p.get("userName"), "customerCode", account[1], "uToken", token);
		}
		case "device/register": {
			String[] t = tokens.get(p.get("token"));
			String deviceId = p.get("deviceId");
			if (t == null) {
				return fail("10203", "The token is not known. Please log in again.", "deviceId", deviceId);
			}
			if (!t[0].equals(cc)) {
				return fail("10205", "The token belongs to another account.", "deviceId", deviceId);
			}
			if (t[1].equals("user") && Long.parseLong(t[2]) < System.currentTimeMillis()) {
				return fail("10204", "The login has expired. Please log in again.", "deviceId", deviceId);
			}
			if (t[1].equals("device")) {
				tokens.remove(p.get("token"));
			}
			String token = issue(cc, "device", DEVICE_TOKEN_LIFE);
			String time = new SimpleDateFormat(DATE).format(new Date(Long.parseLong(tokens.get(token)[2])));
			return ok("dToken", token, "dTokenTime", time, "deviceId", deviceId);
		}
		}
		if (!owned.containsKey(cc)) {
			return fail("40104", "Unknown customer.");
		}
		switch (route) {
		case "library": {
			List<Object> library = new ArrayList<>();
			for (String code : owned.get(cc)) {
				String[] b = catalogue.get(code);
				String cover = base + "cover/" + code;
				Map<String, Object> read = progress.get(cc + "/" + code);
				library.add(map("productCode", code, "title", b[0], "authors", Arrays.asList(b[1].split(";")),
						"coverId", code, "image", map("small", cover, "medium", cover, "large", cover),
						"readingPercent", read == null ? null
								: Math.round(Float.parseFloat((String) read.get("progress")) * 100) + "%"));
			}
			return ok("library", library);
		}
		case "progress/sync":
			progress.put(key, map("productCode", pc, "progress", p.get("progress"), "date", p.get("date"),
					"chapter", p.get("chapter"), "chapterProgress", p.get("chapterProgress")));
			return ok(progress.get(key));
		case "bookmark/add":
		case "annotation/save": {
			Map<String, Map<String, String>> store = route.startsWith("bookmark") ? bookmarks : annotations;
			String id = p.get("id");
			if (id == null || !store.containsKey(id) || !cc.equals(store.get(id).get("customerCode"))) {
				id = "" + nextId++;
			}
			String date = p.getOrDefault(route.startsWith("bookmark") ? "markDate" : "date", now);
			store.put(id, p);
			return ok("id", id, "markDate", date, "notes", p.get("notes"), "xPath", route.startsWith("bookmark") ? null
					: p.get("startXPath") + "," + p.get("startOffset") + "," + p.get("endXPath") + "," + p.get("endOffset"));
		}
		case "bookmark/delete":
		case "annotation/delete": {
			Map<String, Map<String, String>> store = route.startsWith("bookmark") ? bookmarks : annotations;
			Map<String, String> record = store.get(p.get("id"));
			if (record == null || !cc.equals(record.get("customerCode"))) {
				return fail("40104", "No such record.");
			}
			store.remove(p.get("id"));
			return ok();
		}
		case "progress/list": {
			List<Object> list = new ArrayList<>();
			for (Map.Entry<String, Map<String, Object>> e : progress.entrySet()) {
				if (e.getKey().startsWith(cc + "/")) {
					list.add(e.getValue());
				}
			}
			return ok("progress", list);
		}
		case "bookmark/list":
		case "annotation/list": {
			List<Object> list = new ArrayList<>();
			for (Map.Entry<String, Map<String, String>> e : (route.startsWith("bookmark") ? bookmarks : annotations).entrySet()) {
				if (cc.equals(e.getValue().get("customerCode"))) {
					Map<String, Object> record = new LinkedHashMap<>(e.getValue());
					record.put("id", e.getKey());
					if (route.startsWith("bookmark")) {
						record.put("date", record.remove("markDate"));
					} else {
						record.put("text", record.remove("notes"));
					}
					list.add(record);
				}
			}
			return ok(route.startsWith("bookmark") ? "bookmarks" : "annotations", list);
		}
		case "rating":
			return ok("rating", ratings.getOrDefault(key, 0), "rated", ratings.containsKey(key),
					"reviewed", reviews.containsKey(key), "review", reviews.get(key));
		case "rating/add":
			ratings.put(key, Math.round(Float.parseFloat(p.get("rating"))));
			return ok();
		case "review/add":
			ratings.put(key, Integer.parseInt(p.get("rating")));
			reviews.put(key, map("title", p.get("title"), "text", p.get("text"), "name", p.get("name"),
					"rating", Integer.parseInt(p.get("rating")), "date", p.get("date"), "type", p.get("type"),
					"url", p.get("url")));
			return ok();
		case "recommended": {
			List<Object> recommended = new ArrayList<>();
			List<Object> byAuthor = new ArrayList<>();
			for (Map.Entry<String, String[]> e : catalogue.entrySet()) {
				String code = e.getKey();
				Map<String, Object> item = map("productCode", code, "title", e.getValue()[0],
						"coverURL", base + "cover/" + code, "productURL", "https://riverleaf.example/p/" + code);
				if (code.equals(pc)) {
					continue;
				} else if (book != null && sharesAuthor(book[1], e.getValue()[1])) {
					byAuthor.add(item);
				} else if (!owned.get(cc).contains(code)) {
					recommended.add(item);
				}
			}
			return ok("recommended", recommended, "author", byAuthor);
		}
		}
		return null;
	}

	static boolean sharesAuthor(String a, String b) {
		List<String> list = Arrays.asList(b.split(";"));
		for (String author : a.split(";")) {
			if (list.contains(author)) {
				return true;
			}
		}
		return false;
	}

	String issue(String customerCode, String use, long life) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, new String[] { customerCode, use, "" + (System.currentTimeMillis() + life) });
		return token;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = map("status", "success");
		m.putAll(kv.length == 1 ? (Map<String, Object>) kv[0] : map(kv));
		return m;
	}

	static Map<String, Object> fail(String errorCode, String message, Object... kv) {
		Map<String, Object> m = map("status", "fail", "errorCode", errorCode, "message", message);
		m.putAll(map(kv));
		return m;
	}

	static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	/** JSON text of maps, lists, strings, numbers, booleans; null members are left out. */
	static String json(Object o) {
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (e.getValue() != null) {
					sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
				}
			}
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) o) {
				sb.append(sb.length() > 1 ? "," : "").append(json(item));
			}
			return sb.append(']').toString();
		}
		if (o instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : ((String) o).toCharArray()) {
				sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
			}
			return sb.append('"').toString();
		}
		return String.valueOf(o);
	}

	static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
