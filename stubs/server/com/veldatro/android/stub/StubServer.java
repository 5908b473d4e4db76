// Stand-in for the app's back end (API.BASEURL) and its push-registration server (NousGCM.BASEURL).
// It serves both on loopback (127.0.0.1) from stubs/data.json and keeps users, bookmarks and
// subscriptions in memory. Not the real servers.
package com.veldatro.android.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubServer {
	static final String DATA = "stubs/data.json";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Pattern NUMBER = Pattern.compile("-?\\d+");
	private static StubServer shared;

	static class Field { int id; String name; List<Field> subfields = new ArrayList<>(); }
	static class Topic { int id; String name; int hot; }
	static class Item { int id, type, day; Integer newsnr; boolean pdf; List<Integer> rechtsgebiete, topics; String title, teaser, text; }
	static class User {
		int superid, day;
		String email = "", password = "", first_name = "", last_name = "", glp_username = "", hwid;
		List<Integer> rechtsgebiete = new ArrayList<>(), topics = new ArrayList<>(), bookmarks = new ArrayList<>();
		transient LocalDateTime created, lastLogin;
	}
	static class Data { int trialDays; Map<String, Integer> trialDevices; List<Field> rechtsgebiete; List<Topic> themen; List<Item> content; List<User> accounts; }
	static class Err extends Exception { static final long serialVersionUID = 1; final int code; Err(int code, String message) { super(message); this.code = code; } }

	private final Gson gson = new Gson();
	private HttpServer server;
	private int port;
	private Data data;
	private final Map<Integer, User> users = new HashMap<>();
	private final Map<String, Integer> devices = new HashMap<>(); // hwid -> superid of the user now on the device
	private final Map<String, Map<String, String>> pushDevices = new HashMap<>(); // deviceToken -> registration form
	private int nextId;

	private StubServer(int port) throws IOException {
		reset();
		listen(port);
	}

	private void listen(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		this.port = server.getAddress().getPort();
	}

	/** Tests: down refuses every connection, as an unreachable server does; up listens again on the same port. */
	public void down(boolean down) throws IOException {
		if (down) server.stop(0); else listen(port);
	}

	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** One server per JVM (per class loader); points the app at it through the system properties. */
	public static synchronized StubServer shared() {
		if (shared == null) {
			shared = start(0);
			System.setProperty("lexisnexis.api.baseurl", shared.baseUrl());
			System.setProperty("lexisnexis.push.baseurl", shared.pushUrl());
		}
		return shared;
	}

	public String baseUrl() { return "http://127.0.0.1:" + port + "/api/"; }

	public String pushUrl() { return "http://127.0.0.1:" + port + "/push/"; }

	public void stop() { server.stop(0); }

	/** Reloads stubs/data.json and forgets every user, device and push registration. */
	public synchronized void reset() {
		reset(DATA);
	}

	/** Like reset(), from another data file. */
	public synchronized void reset(String file) {
		try {
			data = gson.fromJson(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), Data.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		users.clear();
		devices.clear();
		pushDevices.clear();
		nextId = 1000;
		for (User u : data.accounts) {
			u.created = u.lastLogin = LocalDateTime.now().plusDays(u.day);
			users.put(u.superid, u);
		}
		data.trialDevices.forEach((hwid, day) -> devices.put(hwid, anonymous(hwid, day).superid));
	}

	public static void main(String[] args) throws InterruptedException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println(s.baseUrl());
		System.out.println(s.pushUrl());
		Thread.currentThread().join();
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getRawPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
		Map<String, List<String>> q = form(x.getRequestURI().getRawQuery());
		q.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		try {
			if (path.equals("reset") && x.getRequestMethod().equals("POST")) { // tests: fresh state
				reset(q.containsKey("data") ? one(q, "data") : DATA);
				send(x, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("push/devices")) { // tests: what the push registrations hold
				json(x, pushDevices);
			} else if (path.equals("push/register") && x.getRequestMethod().equals("POST")) {
				String token = one(q, "deviceToken");
				boolean ok = token != null && !token.isEmpty() && !token.equals("notSetYet");
				if (ok) pushDevices.put(token, q.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0))));
				send(x, 200, "text/plain", (ok ? "OK" : "ERROR").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("api/")) {
				api(x, path.substring(4), q);
			} else {
				send(x, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Err e) {
			json(x, map("error", map("errorCode", String.valueOf(e.code), "message", e.getMessage())));
		} catch (RuntimeException e) {
			send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void api(HttpExchange x, String path, Map<String, List<String>> q) throws IOException, Err {
		List<Integer> n = NUMBER.matcher(path).results().map(r -> Integer.valueOf(r.group())).collect(Collectors.toList());
		int a = n.isEmpty() ? 0 : n.get(0), b = n.size() < 2 ? 0 : n.get(1);
		String method = x.getRequestMethod();
		switch (method + " " + NUMBER.matcher(path).replaceAll("#")) {
		case "GET rechtsgebiete/all.json": json(x, map("rechtsgebiete", data.rechtsgebiete)); break;
		case "GET topics/all.json": json(x, map("themen", data.themen)); break;
		case "POST user": {
			String hwid = one(q, "hwid");
			if (!devices.containsKey(hwid)) devices.put(hwid, anonymous(hwid, 0).superid);
			json(x, ok(map("superid", devices.get(hwid), "hwid", hwid, "execution_date", LocalDateTime.now().format(TIME))));
			break;
		}
		case "GET user/#.json": json(x, ok(map("user", userJson(user(a, true))))); break;
		case "POST user/#/nmlogin.json":
			json(x, ok(map("user", login(a, u -> !u.email.isEmpty() && u.email.equalsIgnoreCase(one(q, "email")) && u.password.equals(one(q, "pwd")),
					2, "Die E-Mail-Adresse oder das Passwort ist falsch."))));
			break;
		case "POST user/#/glplogin.json":
			json(x, ok(map("user", login(a, u -> !u.glp_username.isEmpty() && u.glp_username.equals(one(q, "username")) && u.password.equals(one(q, "pwd")),
					19, "Der Online-Benutzer ist ungültig."))));
			break;
		case "POST user/#/register.json": {
			user(a, false);
			String email = one(q, "email");
			if (users.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(email)))
				throw new Err(8, "Es gibt bereits einen Benutzer mit dieser e-mail Adresse.");
			User u = newUser();
			u.email = email;
			u.password = one(q, "pwd");
			u.first_name = one(q, "vorname") == null ? "" : one(q, "vorname");
			u.last_name = one(q, "nachname") == null ? "" : one(q, "nachname");
			devices.replaceAll((hwid, id) -> id == a ? u.superid : id);
			json(x, ok(map("user", userJson(u))));
			break;
		}
		case "POST user/#/logout.json": {
			user(a, false);
			String hwid = one(q, "hwid");
			User anon = users.values().stream().filter(u -> hwid.equals(u.hwid)).findFirst().orElseGet(() -> anonymous(hwid, 0));
			devices.put(hwid, anon.superid);
			json(x, ok(map("user", userJson(anon))));
			break;
		}
		case "GET user/#/bookmarks.json": bookmarks(x, user(a, true)); break;
		case "PUT user/#/bookmarks/#": case "DELETE user/#/bookmarks/#": {
			User u = user(a, true);
			if (data.content.stream().noneMatch(i -> i.id == b)) throw new Err(4, "Der Inhalt wurde nicht gefunden.");
			toggle(u.bookmarks, b, method.equals("PUT"));
			bookmarks(x, u);
			break;
		}
		case "PUT user/#/topics/#": case "DELETE user/#/topics/#": {
			User u = user(a, true);
			if (data.themen.stream().noneMatch(t -> t.id == b)) throw new Err(11, "Das Thema wurde nicht gefunden.");
			toggle(u.topics, b, method.equals("PUT"));
			json(x, ok(map("user_topics", map("superid", u.superid, "topics", u.topics))));
			break;
		}
		case "PUT user/#/rg/#": case "DELETE user/#/rg/#": {
			User u = user(a, true);
			if (!expand(data.rechtsgebiete.stream().map(f -> f.id).collect(Collectors.toList())).contains(b))
				throw new Err(10, "Das Rechtsgebiet wurde nicht gefunden.");
			toggle(u.rechtsgebiete, b, method.equals("PUT"));
			json(x, ok(map("user_rechtsgebiete", map("superid", u.superid, "rechtsgebiete", u.rechtsgebiete))));
			break;
		}
		case "GET content/all/#.json": user(a, true); contents(x, "contents", "content", i -> i.type != 2, false); break;
		case "GET content/user/#.json": {
			User u = user(a, true);
			Set<Integer> rg = expand(u.rechtsgebiete);
			contents(x, "user_contents", "user_content", i -> any(i.rechtsgebiete, rg) || any(i.topics, u.topics), false);
			break;
		}
		case "GET content/rg/#.json": { Set<Integer> rg = expand(List.of(a)); contents(x, "contents", "content", i -> any(i.rechtsgebiete, rg), false); break; }
		case "GET content/topic/#.json": contents(x, "contents", "content", i -> i.topics.contains(a), false); break;
		case "GET search/#.json": {
			user(a, true);
			String term = String.valueOf(one(q, "searchTerm")).toLowerCase();
			Set<Integer> rg = q.containsKey("rg") ? expand(q.get("rg").stream().map(Integer::valueOf).collect(Collectors.toList())) : null;
			contents(x, "contents", "content", i -> (i.title + " " + i.teaser + " " + i.text).toLowerCase().contains(term)
					&& (rg == null || any(i.rechtsgebiete, rg)), false);
			break;
		}
		case "GET events/all/#.json": user(a, true); contents(x, "events", "month", i -> i.type == 2, true); break;
		case "GET events/user/#.json": { User u = user(a, true); contents(x, "user_events", "month", i -> i.type == 2 && u.bookmarks.contains(i.id), true); break; }
		case "GET events/vonbis/all.json": {
			LocalDate from = LocalDate.parse(one(q, "von")), to = LocalDate.parse(one(q, "bis"));
			contents(x, "events", "month", i -> i.type == 2 && !date(i).isBefore(from) && !date(i).isAfter(to), true);
			break;
		}
		case "GET events/newsid/#.json": contents(x, "events", "newsnr", i -> i.type == 2 && i.newsnr != null && i.newsnr == a, true); break;
		case "GET text/#/#.html": {
			Item i = data.content.stream().filter(c -> c.id == b).findFirst().orElse(null);
			if (i == null) { send(x, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8)); break; }
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + i.title + "</title></head><body><h1>" + i.title
					+ "</h1><p>" + date(i).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "</p><p>" + i.text + "</p>"
					+ (i.pdf ? "<p><a href=\"" + baseUrl() + "pdf/" + i.id + ".pdf\">PDF herunterladen</a></p>" : "") + "</body></html>";
			send(x, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			break;
		}
		case "GET pdf/#.pdf": {
			Item i = data.content.stream().filter(c -> c.id == a && c.pdf).findFirst().orElse(null);
			if (i == null) send(x, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			else send(x, 200, "application/pdf", pdf(i.title));
			break;
		}
		default: send(x, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A device's anonymous user; its trial starts when it is created (day: offset from now). */
	private User anonymous(String hwid, int day) {
		User u = newUser();
		u.hwid = hwid;
		u.created = u.lastLogin = LocalDateTime.now().plusDays(day);
		return u;
	}

	private User newUser() {
		User u = new User();
		u.superid = nextId++;
		u.created = u.lastLogin = LocalDateTime.now();
		users.put(u.superid, u);
		return u;
	}

	/** The user of superID id; error 16 for an anonymous user whose trial is over, when trial is true. */
	private User user(int id, boolean trial) throws Err {
		User u = users.get(id);
		if (u == null) throw new Err(4, "Der Benutzer wurde nicht gefunden.");
		if (trial && u.hwid != null && LocalDateTime.now().isAfter(u.created.plusDays(data.trialDays)))
			throw new Err(16, "Die Testzeit ist abgelaufen.");
		return u;
	}

	/** Logs the account matching the form in on every device now showing user id. */
	private Map<String, Object> login(int id, Predicate<User> match, int code, String message) throws Err {
		user(id, false);
		User u = users.values().stream().filter(v -> v.hwid == null).filter(match).findFirst().orElseThrow(() -> new Err(code, message));
		u.lastLogin = LocalDateTime.now();
		devices.replaceAll((hwid, d) -> d == id ? u.superid : d);
		return userJson(u);
	}

	private Map<String, Object> userJson(User u) {
		boolean anon = u.hwid != null;
		String created = u.created.format(TIME);
		return map("superid", u.superid, "email", u.email, "password", "", "first_name", u.first_name, "last_name", u.last_name,
				"glp_username", u.glp_username, "valid_glpuser", u.glp_username.isEmpty() ? 0 : 1, "max_devicecount_reached", 0,
				"valid_abo", anon ? 0 : 1, "rechtsgebiete", u.rechtsgebiete, "topics", u.topics, "content", u.bookmarks,
				"abo_start", created, "abo_end", anon ? created : u.created.plusYears(1).format(TIME),
				"test_start", created, "test_end", anon ? u.created.plusDays(data.trialDays).format(TIME) : created,
				"creation_date", created, "last_login", u.lastLogin.format(TIME));
	}

	private void bookmarks(HttpExchange x, User u) throws IOException {
		contents(x, "user_contents", "user_content", i -> i.type != 2 && u.bookmarks.contains(i.id), false);
	}

	/** {"general_success":{wrapper:{list:[items]}}}, events by date ascending, the rest newest first. */
	private void contents(HttpExchange x, String wrapper, String list, Predicate<Item> filter, boolean ascending) throws IOException {
		List<Object> items = data.content.stream().filter(filter).sorted(Comparator.comparingInt(i -> ascending ? i.day : -i.day))
				.map(i -> map("id", i.id, "type", String.valueOf(i.type), "rechtsgebiete", i.rechtsgebiete, "topics", i.topics,
						"date", date(i).toString(), "modified", LocalDate.now().plusDays(Math.min(i.day, 0)) + " 08:00:00",
						"title", i.title, "teaser", i.teaser))
				.collect(Collectors.toList());
		json(x, ok(map(wrapper, map(list, items))));
	}

	private static LocalDate date(Item i) { return LocalDate.now().plusDays(i.day); }

	/** The ids with the subfields of each field among them. */
	private Set<Integer> expand(Collection<Integer> ids) {
		Set<Integer> all = new HashSet<>(ids);
		for (Field f : data.rechtsgebiete) {
			if (ids.contains(f.id)) f.subfields.forEach(s -> all.add(s.id));
		}
		return all;
	}

	private static boolean any(List<Integer> ids, Collection<Integer> of) { return ids.stream().anyMatch(of::contains); }

	private static void toggle(List<Integer> ids, int id, boolean add) {
		ids.remove(Integer.valueOf(id));
		if (add) ids.add(id);
	}

	private static Map<String, Object> ok(Object inner) { return map("general_success", inner); }

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String one(Map<String, List<String>> q, String key) { return q.containsKey(key) ? q.get(key).get(0) : null; }

	private static Map<String, List<String>> form(String s) {
		Map<String, List<String>> m = new HashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			m.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
					.add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	private void json(HttpExchange x, Object o) throws IOException {
		send(x, 200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	/** A one-page PDF naming the article. */
	private static byte[] pdf(String title) {
		String text = "BT /F1 14 Tf 50 780 Td (" + title.replaceAll("([()\\\\])", "\\\\$1") + ") Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.length; i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		offsets.forEach(o -> pdf.append(String.format("%010d 00000 n \n", o)));
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
