/*
 * Stand-in for the hl app's shop backend server, which can't be had.
 *
 * A small working replacement: it keeps its state in memory (loaded from stubs/server/seed.json at start and on
 * reset()) and computes every reply from that state and the request. Protocol, as ApiUtils/HttpClient speak it:
 * POST /<name> (name = the ApiUtils URL constant without "Url"), form-encoded UTF-8; reply
 * {"err_no":int,"err_msg":string,"results":...}. The user is the one whose session is the "sessionid" param ("null" when
 * logged out); "sign" is not checked (the app's salts are blanked). Also GET /img/<name> (one placeholder PNG made in
 * code), GET /download/hl.apk (a small file), GET /content/<product id> and GET /page/<name> (small HTML pages).
 * Orders become paid only through paySuccess: the app sends it only after a payment the billing stand-ins report as
 * done, which only a test's own call can make happen.
 */
package shopserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ShopServer {
	/** err_no for a request that needs a logged-in user and has no valid session. */
	static final int NO_SESSION = 2;

	private static final byte[] PNG = placeholderPng();
	private static final byte[] APK = placeholderApk();

	private final HttpServer http;
	private final ObjectMapper json = new ObjectMapper();
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private final Random random = new Random();
	private Map<String, Object> db;
	private final Map<String, String> sessions = new HashMap<String, String>(); // sessionid -> user id
	// channel -> the cart a guest's client last synced
	private final Map<String, List<Map<String, Object>>> guestCarts = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, String> sentCodes = new HashMap<String, String>(); // mobile -> last SMS code made
	private final Map<String, String> validCodes = new HashMap<String, String>(); // mobile -> code not used yet

	interface Endpoint {
		Object call(Req r) throws Exception;
	}

	/** A refused request: err_no != 0 with a message the app shows. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	// ------------------------------------------------------------------ start, stop, reset, test access

	public static ShopServer start(int port) {
		try {
			return new ShopServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("shop server could not start on port " + port, e);
		}
	}

	private ShopServer(int port) throws IOException {
		reset();
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread t = new Thread(runnable, "shop-server");
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", this::handle);
		registerEndpoints();
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Reloads the seed state; sessions, guest carts and SMS codes are dropped. */
	@SuppressWarnings("unchecked")
	public synchronized void reset() {
		try {
			db = json.readValue(seedFile(), LinkedHashMap.class);
		} catch (IOException e) {
			throw new IllegalStateException("can't read the seed " + seedFile().getAbsolutePath(), e);
		}
		sessions.clear();
		guestCarts.clear();
		sentCodes.clear();
		validCodes.clear();
	}

	/** The last SMS code made for the mobile number (null if none). */
	public synchronized String lastSmsCode(String mobile) {
		return sentCodes.get(mobile);
	}

	/** Sets the newest app version the server offers (clientUpdate); reset() restores the seed's. */
	public synchronized void setLatestVersion(String version) {
		map(db.get("app")).put("version", version);
	}

	/** The endpoint's next call succeeds with these results and changes nothing; the calls after it are served again. */
	public synchronized void answerNextCall(final String name, final Object results) {
		final Endpoint served = endpoints.get(name);
		endpoints.put(name, r -> {
			endpoints.put(name, served);
			return results;
		});
	}

	public static void main(String[] args) {
		ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Shop server stand-in listening at http://localhost:" + server.port() + "/ (seed "
				+ seedFile().getAbsolutePath() + ")");
	}

	static File seedFile() {
		String property = System.getProperty("hl.seed");
		if (property != null) {
			return new File(property);
		}
		File file = new File("stubs/server/seed.json");
		if (file.exists()) {
			return file;
		}
		try {
			File dir = new File(ShopServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (; dir != null; dir = dir.getParentFile()) {
				File candidate = new File(dir, "stubs/server/seed.json");
				if (candidate.exists()) {
					return candidate;
				}
			}
		} catch (Exception e) {
			// no code source: keep the working-directory path
		}
		return file;
	}

	// ------------------------------------------------------------------ HTTP

	class Req {
		final Map<String, String> params;
		final String base;
		final String ip;

		Req(Map<String, String> params, String base, String ip) {
			this.params = params;
			this.base = base;
			this.ip = ip;
		}

		String p(String key) {
			String value = params.get(key);
			return value == null ? "" : value.trim();
		}

		/** The session's user, or null. */
		Map<String, Object> userOrNull() {
			String uid = sessions.get(p("sessionid"));
			return uid == null ? null : find("users", uid);
		}

		Map<String, Object> user() {
			Map<String, Object> user = userOrNull();
			if (user == null) {
				throw new Fail(NO_SESSION, "登录已失效，请重新登录");
			}
			return user;
		}

		/** Absolute URL of a seed image name ("" stays ""). */
		String img(Object name) {
			String value = s(name);
			return value.isEmpty() || value.startsWith("http") ? value : base + "/img/" + value;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "localhost:" + port());
			if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", PNG);
				return;
			}
			if (path.equals("/download/" + s(map(db.get("app")).get("apk")))) {
				send(ex, 200, "application/vnd.android.package-archive", APK);
				return;
			}
			if (path.startsWith("/content/") || path.startsWith("/page/")) {
				String html = page(path);
				send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
						(html == null ? "<html><body>404</body></html>" : html).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
			String name = path.startsWith("/") ? path.substring(1) : path;
			Req req = new Req(params, base, ex.getRemoteAddress().getAddress().getHostAddress());
			Endpoint endpoint = endpoints.get(name);
			Map<String, Object> reply;
			if (endpoint == null) {
				reply = reply(404, "接口不存在：" + name, new ArrayList<Object>());
			} else {
				synchronized (this) {
					try {
						reply = reply(0, "", endpoint.call(req));
					} catch (Fail f) {
						reply = reply(f.code, f.getMessage(), new ArrayList<Object>());
					}
				}
			}
			send(ex, 200, "application/json; charset=utf-8", json.writeValueAsBytes(reply));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=utf-8",
					json.writeValueAsBytes(reply(500, "服务器错误：" + e, new ArrayList<Object>())));
		} finally {
			ex.close();
		}
	}

	static Map<String, Object> reply(int errNo, String errMsg, Object results) {
		return obj("err_no", errNo, "err_msg", errMsg, "results", results);
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private synchronized String page(String path) {
		if (path.startsWith("/page/")) {
			Object html = map(db.get("pages")).get(path.substring("/page/".length()));
			return html == null ? null : s(html);
		}
		Map<String, Object> p = find("products", path.substring("/content/".length()));
		return p == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + s(p.get("title"))
				+ "</title></head><body>" + s(p.get("content")) + "</body></html>";
	}

	private void registerEndpoints() {
		endpoints.put("clientRun", r -> clientRun(r, false));
		endpoints.put("clientInstall", r -> clientRun(r, true));
		endpoints.put("clientUpdate", this::clientUpdate);
		endpoints.put("login", r -> login(r, false));
		endpoints.put("vipLogin", r -> login(r, true));
		endpoints.put("register", this::register);
		endpoints.put("smsSend", this::smsSend);
		endpoints.put("passwordReset", this::passwordReset);
		endpoints.put("reset", this::changePassword);
		endpoints.put("accountDetail", r -> userView(r, r.user()));
		endpoints.put("modifyAccount", this::modifyAccount);
		endpoints.put("category", r -> categoryTree(r, list(db.get("categories"))));
		endpoints.put("fragLists", this::fragLists);
		endpoints.put("mainLists", this::mainLists);
		endpoints.put("search", this::search);
		endpoints.put("specialDetail", this::specialDetail);
		endpoints.put("mainDetail", this::mainDetail);
		endpoints.put("commentLists", this::commentLists);
		endpoints.put("commentAdd", this::commentAdd);
		endpoints.put("vipCategoryLists", this::vipCategoryLists);
		endpoints.put("vipProductLists", this::vipProductLists);
		endpoints.put("vipPrice", this::vipPrice);
		endpoints.put("cartAdd", this::cartAdd);
		endpoints.put("cartRemove", this::cartRemove);
		endpoints.put("cartSync", this::cartSync);
		endpoints.put("addressLists", this::addressLists);
		endpoints.put("addressAdd", r -> saveAddress(r, null));
		endpoints.put("updateAddress", r -> saveAddress(r, ownAddress(r)));
		endpoints.put("addressRemove", this::addressRemove);
		endpoints.put("setDefaultAddress", this::setDefaultAddress);
		endpoints.put("dataArea", this::dataArea);
		endpoints.put("couponLists", this::couponLists);
		endpoints.put("couponUsable", this::couponUsable);
		endpoints.put("favLists", this::favLists);
		endpoints.put("favAdd", this::favAdd);
		endpoints.put("favRemove", this::favRemove);
		endpoints.put("msgLists", this::msgLists);
		endpoints.put("msgRead", this::msgRead);
		endpoints.put("scoreLists", this::scoreLists);
		endpoints.put("orderLists", this::orderLists);
		endpoints.put("orderCreate", this::orderCreate);
		endpoints.put("cancelOrder", this::cancelOrder);
		endpoints.put("paySuccess", this::paySuccess);
	}

	// ------------------------------------------------------------------ client start, update, devices

	private Object clientRun(Req r, boolean install) {
		Map<String, Object> site = site(r);
		String deviceId = r.p("deviceid");
		if (!deviceId.isEmpty()) {
			Map<String, Object> device = null;
			for (Map<String, Object> d : table("devices")) {
				if (s(d.get("deviceid")).equals(deviceId)) {
					device = d;
				}
			}
			if (device == null) {
				device = obj("deviceid", deviceId, "runs", 0, "installs", 0, "create_time", now());
				table("devices").add(device);
			}
			device.put("pushtoken", r.p("pushtoken"));
			device.put("brand", r.p("brand"));
			device.put("screen", r.p("screen"));
			device.put("site_id", s(site.get("id")));
			device.put("app_version", r.p("app_version"));
			device.put(install ? "installs" : "runs", n(device.get(install ? "installs" : "runs")) + 1);
		}
		if (install) {
			return obj("deviceid", deviceId, "pushtoken", r.p("pushtoken"));
		}
		Map<String, Object> user = r.userOrNull();
		int unread = 0;
		if (user != null) {
			for (Map<String, Object> m : own("messages", user)) {
				if (!"1".equals(s(m.get("is_read")))) {
					unread++;
				}
			}
		}
		List<Object> sites = new ArrayList<Object>();
		for (Map<String, Object> each : table("sites")) {
			sites.add(obj("id", s(each.get("id")), "name", s(each.get("name")), "delivery_time",
					s(each.get("delivery_time")), "stores", storesOf(each)));
		}
		return obj("msg", unread, "shipping_freelimit", n(site.get("shipping_freelimit")), "shipping_fee",
				n(site.get("shipping_fee")), "site_id", n(site.get("id")), "sites", sites, "stores", storesOf(site));
	}

	private List<Object> storesOf(Map<String, Object> site) {
		List<Object> stores = new ArrayList<Object>();
		for (Map<String, Object> store : table("stores")) {
			if (s(store.get("site_id")).equals(s(site.get("id")))) {
				stores.add(obj("id", s(store.get("id")), "site_id", s(store.get("site_id")), "name",
						s(store.get("name")), "address", s(store.get("address")), "tel", s(store.get("tel")),
						"open_time", s(store.get("open_time"))));
			}
		}
		return stores;
	}

	private Map<String, Object> site(Req r) {
		Map<String, Object> site = find("sites", r.p("site_id"));
		return site != null ? site : table("sites").get(0);
	}

	private Object clientUpdate(Req r) {
		Map<String, Object> app = map(db.get("app"));
		String current = r.p("app_version");
		String latest = s(app.get("version"));
		boolean update = !current.isEmpty() && compareVersions(latest, current) > 0;
		return obj("update", update, "current", current, "lastest", latest, "url",
				r.base + "/download/" + s(app.get("apk")));
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? n(x[i]) : 0) - (i < y.length ? n(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	// ------------------------------------------------------------------ accounts

	private Object login(Req r, boolean vip) {
		String account = r.p("account").toLowerCase();
		String pass = r.p("pass");
		if (account.isEmpty() || pass.isEmpty()) {
			throw new Fail(1, "请输入账号和密码");
		}
		Map<String, Object> user = null;
		for (Map<String, Object> u : table("users")) {
			if (s(u.get("mobile")).equals(account) || s(u.get("username")).toLowerCase().equals(account)) {
				user = u;
			}
		}
		if (user == null || !s(user.get("pass")).equals(pass)) {
			throw new Fail(1, "账号或密码错误");
		}
		if (vip && !bool(user.get("is_vip"))) {
			throw new Fail(1, "该账号不是大客户账号");
		}
		user.put("login_time", now());
		user.put("login_ip", r.ip);
		return loginReply(r, user);
	}

	/** Opens a new session for the user: the reply of login, register, reset and passwordReset. */
	private Map<String, Object> loginReply(Req r, Map<String, Object> user) {
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sessionId, s(user.get("id")));
		return obj("avatar", r.img(user.get("avatar")), "sessionid", sessionId, "cardno", s(user.get("cardno")),
				"discount", s(user.get("discount")), "username", s(user.get("username")));
	}

	private void dropSessions(Map<String, Object> user) {
		sessions.values().removeAll(Collections.singleton(s(user.get("id"))));
	}

	private Object register(Req r) {
		String mobile = r.p("mobile");
		String username = r.p("username").toLowerCase();
		String pass = r.p("pass");
		if (!mobile.matches("1\\d{10}")) {
			throw new Fail(1, "请输入正确的手机号");
		}
		if (username.isEmpty()) {
			throw new Fail(1, "请输入昵称");
		}
		checkNewPassword(pass, r.p("repass"));
		for (Map<String, Object> u : table("users")) {
			if (s(u.get("mobile")).equals(mobile)) {
				throw new Fail(1, "该手机号已注册");
			}
			if (s(u.get("username")).toLowerCase().equals(username)) {
				throw new Fail(1, "该昵称已被使用");
			}
		}
		String time = now();
		Map<String, Object> user = obj("id", nextId("users"), "mobile", mobile, "username", username, "pass", pass,
				"is_vip", false, "discount", "1.00", "cardno", r.p("cardno"), "group_id", "1", "status", "1",
				"gender", "0", "tel", "", "qq", "", "email", "", "email_status", "0", "mobile_status",
				"0", "avatar", "", "balance", "0.00", "birthday", "", "score", 0,
				"receipt_title", "", "receipt_des", "", "create_time", time, "create_ip", r.ip, "login_time", time,
				"login_ip", r.ip);
		table("users").add(user);
		return loginReply(r, user);
	}

	private static void checkNewPassword(String pass, String repass) {
		if (pass.length() < 6) {
			throw new Fail(1, "密码长度不得少于6位");
		}
		if (!pass.equals(repass)) {
			throw new Fail(1, "两次输入的密码不一致");
		}
	}

	private Object smsSend(Req r) {
		String mobile = r.p("mobile");
		if (!mobile.matches("1\\d{10}")) {
			throw new Fail(1, "请输入正确的手机号");
		}
		// Unlike a real SMS service, no text message goes out here: the six-digit code
		// (zero-padded, so 42 becomes 000042) is only printed to the console and kept in sentCodes
		// for lastSmsCode and in validCodes for useCode.
		String code = String.format("%06d", random.nextInt(1000000));
		sentCodes.put(mobile, code);
		validCodes.put(mobile, code);
		System.out.println("[shop server] SMS code for " + mobile + ": " + code);
		return obj("mobile", mobile);
	}

	private void useCode(String mobile, String code) {
		if (code.isEmpty() || !code.equals(validCodes.get(mobile))) {
			throw new Fail(1, "验证码错误");
		}
		validCodes.remove(mobile);
	}

	private Object passwordReset(Req r) {
		String mobile = r.p("mobile");
		Map<String, Object> user = null;
		for (Map<String, Object> u : table("users")) {
			if (s(u.get("mobile")).equals(mobile)) {
				user = u;
			}
		}
		if (user == null) {
			throw new Fail(1, "该手机号未注册");
		}
		String pass = r.p("pass");
		checkNewPassword(pass, r.p("repass"));
		useCode(mobile, r.p("code"));
		user.put("pass", pass);
		dropSessions(user);
		return loginReply(r, user);
	}

	private Object changePassword(Req r) {
		Map<String, Object> user = r.user();
		if (!s(user.get("pass")).equals(r.p("oldpass"))) {
			throw new Fail(1, "原密码错误");
		}
		checkNewPassword(r.p("pass"), r.p("repass"));
		user.put("pass", r.p("pass"));
		dropSessions(user);
		return loginReply(r, user);
	}

	private Map<String, Object> userView(Req r, Map<String, Object> user) {
		Map<String, Object> view = new LinkedHashMap<String, Object>();
		for (String key : new String[] { "balance", "birthday", "cardno", "create_ip", "create_time", "discount",
				"email", "email_status", "gender", "group_id", "login_ip", "login_time", "mobile", "mobile_status", "qq",
				"receipt_des", "receipt_title", "score", "status", "tel", "username" }) {
			view.put(key, s(user.get(key)));
		}
		view.put("avatar", r.img(user.get("avatar")));
		view.put("sessionid", r.p("sessionid"));
		return view;
	}

	private Object modifyAccount(Req r) {
		Map<String, Object> user = r.user();
		String gender = r.p("gender");
		if (!gender.matches("[012]")) {
			throw new Fail(1, "性别参数错误");
		}
		user.put("gender", gender);
		user.put("tel", r.p("tel"));
		user.put("qq", r.p("qq"));
		user.put("cardno", r.p("cardno"));
		return userView(r, user);
	}

	// ------------------------------------------------------------------ catalogue

	private List<Object> categoryTree(Req r, List<Map<String, Object>> nodes) {
		List<Object> tree = new ArrayList<Object>();
		for (Map<String, Object> node : nodes) {
			tree.add(obj("id", s(node.get("id")), "name", s(node.get("name")), "thumb", r.img(node.get("thumb")),
					"childs", categoryTree(r, list(node.get("childs")))));
		}
		return tree;
	}

	/** Ids of the category and all categories below it. */
	private Set<String> subtree(String categoryId) {
		Set<String> ids = new LinkedHashSet<String>();
		collect(list(db.get("categories")), categoryId, false, ids);
		return ids;
	}

	private void collect(List<Map<String, Object>> nodes, String id, boolean inside, Set<String> into) {
		for (Map<String, Object> node : nodes) {
			boolean in = inside || s(node.get("id")).equals(id);
			if (in) {
				into.add(s(node.get("id")));
			}
			collect(list(node.get("childs")), id, in, into);
		}
	}

	private Map<String, Object> productItem(Req r, Map<String, Object> p) {
		return obj("id", s(p.get("id")), "title", s(p.get("title")), "price", fmt(money(p.get("price"))),
				"price_market", fmt(money(p.get("price_market"))), "spec", s(p.get("spec")), "thumb",
				r.img(p.get("thumb")), "type", s(p.get("type")), "category_id", s(p.get("category_id")), "book_date",
				s(p.get("book_date")), "book_time", s(p.get("book_time")));
	}

	private Map<String, Object> product(String id) {
		Map<String, Object> p = find("products", id);
		if (p == null) {
			throw new Fail(1, "商品不存在或已下架");
		}
		return p;
	}

	private Object fragLists(Req r) {
		Map<String, Object> home = map(map(db.get("home")).get(s(site(r).get("id"))));
		if (home.isEmpty()) {
			return new ArrayList<Object>();
		}
		List<Object> banners = new ArrayList<Object>(), tiles = new ArrayList<Object>(), news = new ArrayList<Object>();
		for (Map<String, Object> item : list(home.get("banners"))) {
			banners.add(fragItem(r, item));
		}
		for (Map<String, Object> item : list(home.get("tiles"))) {
			tiles.add(fragItem(r, item));
		}
		List<Map<String, Object>> products = new ArrayList<Map<String, Object>>(table("products"));
		Collections.sort(products, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return s(b.get("create_time")).compareTo(s(a.get("create_time")));
			}
		});
		for (Map<String, Object> p : products.subList(0, Math.min(6, products.size()))) {
			news.add(obj("id", s(p.get("id")), "type", "2", "url", s(p.get("id")), "img", r.img(p.get("thumb")),
					"title", s(p.get("title")), "des", "2".equals(s(p.get("type"))) ? s(p.get("integral")) + "积分"
							: "￥" + fmt(money(p.get("price")))));
		}
		return obj("1", banners, "2", tiles, "3", news);
	}

	private Map<String, Object> fragItem(Req r, Map<String, Object> item) {
		String url = s(item.get("url"));
		return obj("id", s(item.get("id")), "type", s(item.get("type")), "url",
				url.startsWith("/") ? r.base + url : url, "img", r.img(item.get("img")), "title", s(item.get("title")),
				"des", s(item.get("des")));
	}

	private Object mainLists(Req r) {
		Set<String> categories = subtree(r.p("category_id"));
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> p : table("products")) {
			if (categories.contains(s(p.get("category_id")))) {
				items.add(productItem(r, p));
			}
		}
		return paged(r, items);
	}

	private Object search(Req r) {
		String keyword = r.p("keyword").toLowerCase();
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> p : table("products")) {
			Map<String, Object> brand = find("brands", p.get("brand_id"));
			String text = (s(p.get("title")) + " " + s(p.get("spec")) + " " + (brand == null ? "" : s(brand.get("name"))))
					.toLowerCase();
			if (text.contains(keyword)) {
				items.add(productItem(r, p));
			}
		}
		return paged(r, items);
	}

	private Object specialDetail(Req r) {
		Map<String, Object> special = find("specials", r.p("special_id"));
		if (special == null) {
			throw new Fail(1, "该专题不存在");
		}
		List<Object> products = new ArrayList<Object>();
		for (Object id : list(special.get("product_ids"))) {
			Map<String, Object> p = find("products", id);
			if (p != null) {
				products.add(productItem(r, p));
			}
		}
		return obj("name", s(special.get("name")), "banner", r.img(special.get("banner")), "products", products);
	}

	private Object mainDetail(Req r) {
		Map<String, Object> p = product(r.p("product_id"));
		String id = s(p.get("id"));
		p.put("click", n(p.get("click")) + 1);
		Map<String, Object> user = r.userOrNull();
		String favId = "0";
		if (user != null) {
			for (Map<String, Object> fav : own("favorites", user)) {
				if (s(fav.get("product_id")).equals(id)) {
					favId = s(fav.get("id"));
				}
			}
		}
		String specialId = "0", specialName = "";
		for (Map<String, Object> special : table("specials")) {
			if (specialId.equals("0") && strings(special.get("product_ids")).contains(id)) {
				specialId = s(special.get("id"));
				specialName = s(special.get("name"));
			}
		}
		String promotion = "";
		for (Map<String, Object> promo : table("promotions")) {
			if (strings(promo.get("product_ids")).contains(id) || s(promo.get("product_id")).equals(id)) {
				promotion += (promotion.isEmpty() ? "" : "  ") + s(promo.get("name"));
			}
		}
		int comments = 0;
		for (Map<String, Object> c : table("comments")) {
			if (s(c.get("product_id")).equals(id)) {
				comments++;
			}
		}
		Map<String, Object> brand = find("brands", p.get("brand_id"));
		List<Object> imgs = new ArrayList<Object>();
		for (Object img : list(p.get("imgs"))) {
			imgs.add(obj("img", r.img(img), "thumb", r.img(img)));
		}
		Map<String, Object> detail = productItem(r, p);
		detail.putAll(obj("spec_packing", s(p.get("spec_packing")), "integral", s(p.get("integral")), "sold",
				s(p.get("sold")), "click", s(p.get("click")), "comment", s(comments), "is_stock",
				n(p.get("stock")) > 0 ? "true" : "false", "fav", favId.equals("0") ? "0" : "1", "fav_id", favId,
				"content", s(p.get("content")), "content_view", r.base + "/content/" + id, "special_id", specialId,
				"special", specialName, "promotion", promotion, "des", s(p.get("des")), "delivery_time",
				s(p.get("delivery_time")), "brand",
				brand == null ? obj("id", "0", "logo", "", "name", "")
						: obj("id", s(brand.get("id")), "logo", r.img(brand.get("logo")), "name", s(brand.get("name"))),
				"imgs", imgs));
		return detail;
	}

	// ------------------------------------------------------------------ comments

	private Object commentLists(Req r) {
		String productId = r.p("product_id");
		int level = n(r.p("level"));
		int[] counts = new int[4];
		List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : table("comments")) {
			if (s(c.get("product_id")).equals(productId)) {
				int commentLevel = Math.max(1, Math.min(3, n(c.get("level"))));
				counts[commentLevel]++;
				if (level < 1 || level > 3 || level == commentLevel) {
					comments.add(c);
				}
			}
		}
		sortNewestFirst(comments);
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> c : comments) {
			items.add(obj("id", s(c.get("id")), "username", s(c.get("username")), "content", s(c.get("content")),
					"score", s(c.get("score")), "level", s(c.get("level")), "buy_time", s(c.get("buy_time")),
					"create_time", s(c.get("create_time")), "site_id", s(c.get("site_id"))));
		}
		int total = counts[1] + counts[2] + counts[3];
		Map<String, Object> result = paged(r, items);
		result.put("num", obj("1", s(counts[1]), "2", s(counts[2]), "3", s(counts[3])));
		result.put("stat", obj("1", (total == 0 ? 100 : Math.round(counts[1] * 100f / total)) + "%"));
		return result;
	}

	private Object commentAdd(Req r) {
		Map<String, Object> user = r.user();
		Map<String, Object> order = ownOrder(r, user);
		String productId = r.p("product_id");
		Map<String, Object> line = null;
		for (Map<String, Object> item : list(order.get("items"))) {
			if (s(item.get("product_id")).equals(productId)) {
				line = item;
			}
		}
		if (line == null) {
			throw new Fail(1, "订单中没有该商品");
		}
		if (!"20".equals(s(order.get("order_status")))) {
			throw new Fail(1, "订单完成后才能评价");
		}
		if ("1".equals(s(line.get("is_comment")))) {
			throw new Fail(1, "该商品已评价");
		}
		int score = n(r.p("score"));
		if (score < 1 || score > 5) {
			throw new Fail(1, "请为商品评分");
		}
		if (r.p("content").isEmpty()) {
			throw new Fail(1, "请填写评价内容");
		}
		int level = n(r.p("level"));
		if (level < 1 || level > 3) {
			level = score >= 4 ? 1 : score >= 2 ? 2 : 3;
		}
		Map<String, Object> comment = obj("id", nextId("comments"), "product_id", n(productId), "uid", user.get("id"),
				"order_id", s(order.get("id")), "username", s(user.get("username")), "content", r.p("content"), "score",
				score, "level", level, "buy_time", s(order.get("create_time")), "create_time", now(), "site_id",
				n(order.get("site_id")));
		table("comments").add(comment);
		line.put("is_comment", "1");
		return obj("id", s(comment.get("id")));
	}

	// ------------------------------------------------------------------ VIP

	private Map<String, Object> vipUser(Req r) {
		Map<String, Object> user = r.userOrNull();
		if (user == null || !bool(user.get("is_vip"))) {
			throw new Fail(NO_SESSION, "请使用大客户账号登录");
		}
		return user;
	}

	private BigDecimal vipPrice(Map<String, Object> user, Object price) {
		return money(price).multiply(money(user.get("discount")));
	}

	/** The top categories that hold products with a money price. */
	private Object vipCategoryLists(Req r) {
		vipUser(r);
		List<Object> categories = new ArrayList<Object>();
		for (Map<String, Object> c : table("categories")) {
			Set<String> ids = subtree(s(c.get("id")));
			for (Map<String, Object> p : table("products")) {
				if (ids.contains(s(p.get("category_id"))) && "1".equals(s(p.get("type")))) {
					categories.add(obj("id", s(c.get("id")), "name", s(c.get("name"))));
					break;
				}
			}
		}
		return categories;
	}

	private Object vipProductLists(Req r) {
		Map<String, Object> user = vipUser(r);
		Set<String> categories = subtree(r.p("category_id"));
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> p : table("products")) {
			if (categories.contains(s(p.get("category_id"))) && "1".equals(s(p.get("type")))) {
				items.add(obj("id", s(p.get("id")), "title", s(p.get("title")), "thumb", r.img(p.get("thumb")), "spec",
						s(p.get("spec")), "price", fmt(vipPrice(user, p.get("price")))));
			}
		}
		return paged(r, items);
	}

	private Object vipPrice(Req r) {
		Map<String, Object> user = vipUser(r);
		Map<String, Object> p = product(r.p("product_id"));
		List<Object> items = new ArrayList<Object>();
		List<Map<String, Object>> history = list(p.get("history"));
		for (int i = history.size() - 1; i >= 0; i--) {
			items.add(obj("day", s(history.get(i).get("day")), "price",
					fmt(vipPrice(user, history.get(i).get("price")))));
		}
		return paged(r, items);
	}

	// ------------------------------------------------------------------ cart

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> cart(Map<String, Object> user) {
		Map<String, Object> carts = map(db.get("carts"));
		if (!db.containsKey("carts")) {
			db.put("carts", carts);
		}
		Object cart = carts.get(s(user.get("id")));
		if (cart == null) {
			cart = new ArrayList<Object>();
			carts.put(s(user.get("id")), cart);
		}
		return (List<Map<String, Object>>) cart;
	}

	private Map<String, Object> cartLine(List<Map<String, Object>> cart, String productId) {
		for (Map<String, Object> line : cart) {
			if (s(line.get("product_id")).equals(productId)) {
				return line;
			}
		}
		return null;
	}

	private Object cartAdd(Req r) {
		List<Map<String, Object>> cart = cart(r.user());
		Map<String, Object> p = product(r.p("product_id"));
		int amount = Math.max(1, n(r.p("amount")));
		Map<String, Object> line = cartLine(cart, s(p.get("id")));
		int total = amount + (line == null ? 0 : n(line.get("amount")));
		if (n(p.get("stock")) <= 0) {
			throw new Fail(1, "当前产品暂时缺货！");
		}
		if (total > n(p.get("stock"))) {
			throw new Fail(1, "库存不足，最多可购买" + n(p.get("stock")) + "件");
		}
		if (line == null) {
			cart.add(obj("product_id", n(p.get("id")), "amount", total));
		} else {
			line.put("amount", total);
		}
		return cartView(r, cart);
	}

	/** Guest: from the cart its client (channel) last synced. */
	private Object cartRemove(Req r) {
		Map<String, Object> user = r.userOrNull();
		List<Map<String, Object>> cart = user == null
				? guestCarts.computeIfAbsent(r.p("channel"), channel -> new ArrayList<Map<String, Object>>())
				: cart(user);
		Set<String> ids = new LinkedHashSet<String>();
		for (String id : r.p("products").split("[^0-9]+")) {
			if (!id.isEmpty()) {
				ids.add(String.valueOf(Integer.parseInt(id)));
			}
		}
		for (Iterator<Map<String, Object>> it = cart.iterator(); it.hasNext();) {
			if (ids.contains(s(it.next().get("product_id")))) {
				it.remove();
			}
		}
		return cartView(r, cart);
	}

	/**
	 * Guest: the items sent become its client's cart. User: the sent amounts replace the cart's (0 removes), then the
	 * whole cart.
	 */
	private Object cartSync(Req r) {
		List<Map<String, Object>> sent = parseItems(r.p("products"));
		Map<String, Object> user = r.userOrNull();
		if (user == null) {
			guestCarts.put(r.p("channel"), sent);
			return cartView(r, sent);
		}
		List<Map<String, Object>> cart = cart(user);
		for (Map<String, Object> item : sent) {
			if (find("products", item.get("product_id")) == null) {
				continue;
			}
			Map<String, Object> line = cartLine(cart, s(item.get("product_id")));
			if (n(item.get("amount")) <= 0) {
				if (line != null) {
					cart.remove(line);
				}
			} else if (line == null) {
				cart.add(item);
			} else {
				line.putAll(item);
			}
		}
		return cartView(r, cart);
	}

	/** products = JSON text [{"product_id":N,"amount":N},...]. */
	private List<Map<String, Object>> parseItems(String products) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		if (products.isEmpty()) {
			return items;
		}
		List<?> parsed;
		try {
			parsed = json.readValue(products, List.class);
		} catch (IOException e) {
			throw new Fail(1, "商品参数错误");
		}
		for (Object each : parsed) {
			Map<String, Object> m = map(each);
			items.add(obj("product_id", n(m.get("product_id")), "amount", n(m.get("amount"))));
		}
		return items;
	}

	/** A promotion the items qualify for: money off (reduce) or a free product (gift x giftAmount). */
	static class Deal {
		Map<String, Object> promo;
		BigDecimal reduce = BigDecimal.ZERO;
		Map<String, Object> gift;
		int giftAmount;
	}

	private List<Deal> deals(Map<String, Integer> amounts) {
		List<Deal> deals = new ArrayList<Deal>();
		for (Map<String, Object> promo : table("promotions")) {
			Deal deal = new Deal();
			deal.promo = promo;
			if ("reduce".equals(s(promo.get("type")))) {
				BigDecimal sum = BigDecimal.ZERO;
				for (String id : strings(promo.get("product_ids"))) {
					Map<String, Object> p = find("products", id);
					if (p != null && amounts.containsKey(id)) {
						sum = sum.add(money(p.get("price")).multiply(new BigDecimal(amounts.get(id))));
					}
				}
				if (sum.signum() > 0 && sum.compareTo(money(promo.get("least_money"))) >= 0) {
					deal.reduce = money(promo.get("reduce"));
					deals.add(deal);
				}
			} else if ("gift".equals(s(promo.get("type")))) {
				Integer amount = amounts.get(s(promo.get("product_id")));
				int least = Math.max(1, n(promo.get("least_amount")));
				deal.gift = find("products", promo.get("gift_id"));
				if (amount != null && amount >= least && deal.gift != null) {
					deal.giftAmount = amount / least * Math.max(1, n(promo.get("gift_amount")));
					deals.add(deal);
				}
			}
		}
		return deals;
	}

	/** Amounts by product id of the existing products among the items (non-positive amounts left out). */
	private Map<String, Integer> amounts(List<Map<String, Object>> items) {
		Map<String, Integer> amounts = new LinkedHashMap<String, Integer>();
		for (Map<String, Object> item : items) {
			String id = s(item.get("product_id"));
			if (n(item.get("amount")) > 0 && find("products", id) != null) {
				amounts.put(id, (amounts.containsKey(id) ? amounts.get(id) : 0) + n(item.get("amount")));
			}
		}
		return amounts;
	}

	/** The cart reply every cart request shares: rows, totals, promotions (cartAdd/cartRemove) and sales (cartSync). */
	private Map<String, Object> cartView(Req r, List<Map<String, Object>> items) {
		Map<String, Integer> amounts = amounts(items);
		Map<String, Object> products = new LinkedHashMap<String, Object>();
		BigDecimal price = BigDecimal.ZERO;
		int integral = 0, count = 0;
		for (Map.Entry<String, Integer> e : amounts.entrySet()) {
			Map<String, Object> p = find("products", e.getKey());
			int amount = e.getValue();
			products.put(e.getKey(), obj("product_id", e.getKey(), "title", s(p.get("title")), "thumb",
					r.img(p.get("thumb")), "amount", s(amount), "price", fmt(money(p.get("price"))), "integral",
					s(p.get("integral")), "type", s(p.get("type")), "is_stock", n(p.get("stock")) > 0 ? "true" : "false"));
			if ("2".equals(s(p.get("type")))) {
				integral += n(p.get("integral")) * amount;
			} else {
				price = price.add(money(p.get("price")).multiply(new BigDecimal(amount)));
			}
			count += amount;
		}
		List<Deal> deals = deals(amounts);
		List<Object> tips = new ArrayList<Object>();
		Map<String, Object> gifts = new LinkedHashMap<String, Object>();
		Map<String, Object> itemSales = new LinkedHashMap<String, Object>();
		Map<String, Object> categorySales = new LinkedHashMap<String, Object>();
		for (Deal deal : deals) {
			Map<String, Object> promo = deal.promo;
			List<Object> productInfo = new ArrayList<Object>();
			if (deal.gift != null) {
				String giftId = s(deal.gift.get("id"));
				tips.add(s(promo.get("name")) + "：赠送" + s(deal.gift.get("title")) + " x" + deal.giftAmount);
				gifts.put(giftId, obj("product_id", giftId, "title", s(deal.gift.get("title")), "thumb",
						r.img(deal.gift.get("thumb")), "amount", s(deal.giftAmount), "price", "0.00"));
				productInfo.add(obj("product_infos", obj(giftId, obj("title", s(deal.gift.get("title"))))));
			} else {
				price = price.subtract(deal.reduce);
				tips.add(s(promo.get("name")) + "：已减" + fmt(deal.reduce) + "元");
				for (String id : strings(promo.get("product_ids"))) {
					if (amounts.containsKey(id)) {
						itemSales.put(id, obj("amount", s(amounts.get(id)), "price",
								fmt(money(find("products", id).get("price"))), "coupon", new ArrayList<Object>(),
								"with_gift_info", new ArrayList<Object>(), "product_info", new ArrayList<Object>(),
								"full_reduction_info", listOf(obj("least_money", fmt(money(promo.get("least_money"))),
										"reduce", fmt(deal.reduce)))));
					}
				}
			}
			categorySales.put(s(promo.get("id")), obj("activity_name", s(promo.get("name")), "coupon",
					new ArrayList<Object>(), "with_gift", new ArrayList<Object>(), "product_info", productInfo, "reduce",
					deal.reduce.signum() > 0 ? obj("reduce", fmt(deal.reduce)) : new ArrayList<Object>()));
		}
		Map<String, Object> view = new LinkedHashMap<String, Object>();
		view.put("products", products.isEmpty() ? new ArrayList<Object>() : products);
		view.put("price", fmt(price.max(BigDecimal.ZERO)));
		view.put("integral", s(integral));
		view.put("amount", s(count));
		view.put("promotions", deals.isEmpty() ? obj()
				: obj("tips", tips, "products", gifts.isEmpty() ? new ArrayList<Object>() : gifts));
		view.put("sales", deals.isEmpty() ? obj()
				: obj("item", itemSales.isEmpty() ? new ArrayList<Object>() : itemSales, "category", categorySales));
		return view;
	}

	// ------------------------------------------------------------------ addresses and areas

	private static Map<String, Object> child(List<Map<String, Object>> nodes, String id) {
		for (Map<String, Object> node : nodes) {
			if (s(node.get("id")).equals(id)) {
				return node;
			}
		}
		return null;
	}

	private Map<String, Object> addressView(Map<String, Object> a) {
		Map<String, Object> prov = child(table("areas"), s(a.get("prov")));
		Map<String, Object> city = prov == null ? null : child(list(prov.get("cities")), s(a.get("city")));
		Map<String, Object> district = city == null ? null : child(list(city.get("districts")), s(a.get("district")));
		Map<String, Object> street = district == null ? null : child(list(district.get("streets")), s(a.get("street")));
		String store = "";
		for (Map<String, Object> each : table("stores")) {
			Map<String, Object> site = find("sites", each.get("site_id"));
			if (s(each.get("district")).equals(s(a.get("district")))
					|| store.isEmpty() && site != null && s(site.get("city")).equals(s(a.get("city")))) {
				store = s(each.get("id"));
			}
		}
		return obj("id", s(a.get("id")), "prov", s(a.get("prov")), "prov_name", prov == null ? "" : s(prov.get("name")),
				"city", s(a.get("city")), "city_name", city == null ? "" : s(city.get("name")), "district",
				s(a.get("district")), "district_name", district == null ? "" : s(district.get("name")), "street",
				s(a.get("street")), "street_name", street == null ? "" : s(street.get("name")), "address",
				s(a.get("address")), "zip", s(a.get("zip")), "receiver", s(a.get("receiver")), "mobile",
				s(a.get("mobile")), "tel", s(a.get("tel")), "store", store, "is_default", s(a.get("is_default")));
	}

	private Object addressLists(Req r) {
		List<Map<String, Object>> addresses = own("addresses", r.user());
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> a : addresses) {
			if ("1".equals(s(a.get("is_default")))) {
				items.add(0, addressView(a));
			} else {
				items.add(addressView(a));
			}
		}
		return paged(r, items);
	}

	private Map<String, Object> ownAddress(Req r) {
		Map<String, Object> a = find("addresses", r.p("id"));
		if (a == null || !s(a.get("uid")).equals(s(r.user().get("id")))) {
			throw new Fail(1, "该地址不存在");
		}
		return a;
	}

	private Object saveAddress(Req r, Map<String, Object> address) {
		Map<String, Object> user = r.user();
		if (r.p("receiver").isEmpty() || r.p("address").isEmpty()) {
			throw new Fail(1, "请填写收货人和详细地址");
		}
		if (!r.p("mobile").matches("1\\d{10}")) {
			throw new Fail(1, "请输入正确的手机号");
		}
		Map<String, Object> prov = child(table("areas"), r.p("prov"));
		Map<String, Object> city = prov == null ? null : child(list(prov.get("cities")), r.p("city"));
		Map<String, Object> district = city == null ? null : child(list(city.get("districts")), r.p("district"));
		if (district == null
				|| !r.p("street").isEmpty() && child(list(district.get("streets")), r.p("street")) == null) {
			throw new Fail(1, "请选择正确的区域");
		}
		if (address == null) {
			address = obj("id", nextId("addresses"), "uid", user.get("id"));
			table("addresses").add(address);
		}
		for (String key : new String[] { "prov", "city", "district", "street", "address", "zip", "receiver", "mobile",
				"tel" }) {
			address.put(key, r.p(key));
		}
		boolean hasDefault = false;
		for (Map<String, Object> other : own("addresses", user)) {
			hasDefault |= other != address && "1".equals(s(other.get("is_default")));
		}
		makeDefault(user, address, "1".equals(r.p("is_default")) || !hasDefault);
		return addressView(address);
	}

	private void makeDefault(Map<String, Object> user, Map<String, Object> address, boolean isDefault) {
		if (isDefault) {
			for (Map<String, Object> other : own("addresses", user)) {
				other.put("is_default", "0");
			}
		}
		address.put("is_default", isDefault ? "1" : "0");
	}

	private Object addressRemove(Req r) {
		Map<String, Object> address = ownAddress(r);
		table("addresses").remove(address);
		List<Map<String, Object>> rest = own("addresses", r.user());
		if ("1".equals(s(address.get("is_default"))) && !rest.isEmpty()) {
			rest.get(0).put("is_default", "1");
		}
		return obj("id", s(address.get("id")));
	}

	private Object setDefaultAddress(Req r) {
		Map<String, Object> address = ownAddress(r);
		makeDefault(r.user(), address, true);
		return addressView(address);
	}

	private Object dataArea(Req r) {
		Map<String, Object> site = site(r);
		Map<String, Object> prov = child(table("areas"), s(site.get("prov")));
		Map<String, Object> city = child(list(prov.get("cities")), s(site.get("city")));
		List<Object> districts = new ArrayList<Object>();
		Map<String, Object> streets = new LinkedHashMap<String, Object>();
		for (Map<String, Object> district : list(city.get("districts"))) {
			districts.add(obj("id", s(district.get("id")), "name", s(district.get("name"))));
			List<Object> districtStreets = new ArrayList<Object>();
			for (Map<String, Object> street : list(district.get("streets"))) {
				districtStreets.add(obj("id", s(street.get("id")), "name", s(street.get("name"))));
			}
			streets.put(s(district.get("id")), districtStreets);
		}
		return obj("prov", obj("id", s(prov.get("id")), "name", s(prov.get("name"))), "city",
				obj("id", s(city.get("id")), "name", s(city.get("name"))), "areas",
				obj("district", districts, "street", streets));
	}

	// ------------------------------------------------------------------ coupons, favourites, messages, points

	private static BigDecimal couponBalance(Map<String, Object> c) {
		return money(c.get("total")).subtract(money(c.get("used")));
	}

	/** 1 unused, 2 used up, 3 expired. */
	private static String couponStatus(Map<String, Object> c) {
		if (couponBalance(c).signum() <= 0) {
			return "2";
		}
		return s(c.get("end")).compareTo(today()) < 0 ? "3" : "1";
	}

	private static boolean couponLocked(Map<String, Object> c) {
		return s(c.get("start")).compareTo(today()) > 0;
	}

	private Object couponLists(Req r) {
		List<Map<String, Object>> coupons = own("coupons", r.user());
		sortNewestFirst(coupons);
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> c : coupons) {
			String status = couponStatus(c);
			if (status.equals(r.p("status"))) {
				items.add(obj("id", s(c.get("id")), "coupon_balance", fmt(couponBalance(c)), "coupon_code",
						s(c.get("code")), "coupon_limit", fmt(money(c.get("limit"))), "coupon_total",
						fmt(money(c.get("total"))), "coupon_used", fmt(money(c.get("used"))), "create_time",
						s(c.get("create_time")), "start", s(c.get("start")), "end", s(c.get("end")), "is_lock",
						couponLocked(c) ? "1" : "0", "status", status));
			}
		}
		return paged(r, items);
	}

	/** Unused, started coupons. */
	private Object couponUsable(Req r) {
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> c : own("coupons", r.user())) {
			if ("1".equals(couponStatus(c)) && !couponLocked(c)) {
				BigDecimal limit = money(c.get("limit"));
				items.add(obj("id", s(c.get("id")), "des",
						(limit.signum() > 0 ? "满" + fmt(limit) + "元可用" : "无门槛") + "，余额" + fmt(couponBalance(c))
								+ "元，" + s(c.get("end")) + "到期",
						"balance", fmt(couponBalance(c))));
			}
		}
		return items;
	}

	private Object favLists(Req r) {
		List<Map<String, Object>> favorites = own("favorites", r.user());
		sortNewestFirst(favorites);
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> fav : favorites) {
			Map<String, Object> p = find("products", fav.get("product_id"));
			items.add(obj("id", s(fav.get("id")), "is_del", p == null ? "1" : "0", "price",
					p == null ? "" : fmt(money(p.get("price"))), "product_id", s(fav.get("product_id")), "product_name",
					p == null ? "" : s(p.get("title")), "thumb", p == null ? "" : r.img(p.get("thumb"))));
		}
		return paged(r, items);
	}

	private Object favAdd(Req r) {
		Map<String, Object> user = r.user();
		Map<String, Object> p = product(r.p("product_id"));
		for (Map<String, Object> fav : own("favorites", user)) {
			if (s(fav.get("product_id")).equals(s(p.get("id")))) {
				return obj("id", s(fav.get("id")));
			}
		}
		Map<String, Object> fav = obj("id", nextId("favorites"), "uid", user.get("id"), "product_id", p.get("id"),
				"create_time", now());
		table("favorites").add(fav);
		return obj("id", s(fav.get("id")));
	}

	private Object favRemove(Req r) {
		Map<String, Object> fav = find("favorites", r.p("id"));
		if (fav == null || !s(fav.get("uid")).equals(s(r.user().get("id")))) {
			throw new Fail(1, "该收藏不存在");
		}
		table("favorites").remove(fav);
		return obj("id", s(fav.get("id")));
	}

	private Object msgLists(Req r) {
		List<Map<String, Object>> messages = own("messages", r.user());
		sortNewestFirst(messages);
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> m : messages) {
			items.add(obj("id", s(m.get("id")), "title", s(m.get("title")), "content", s(m.get("content")),
					"create_time", s(m.get("create_time")), "is_read", s(m.get("is_read"))));
		}
		return paged(r, items);
	}

	private Object msgRead(Req r) {
		Map<String, Object> user = r.user();
		Map<String, Object> m = find("messages", r.p("id"));
		if (m == null || !s(m.get("uid")).equals(s(user.get("id")))) {
			throw new Fail(1, "该消息不存在");
		}
		m.put("is_read", "1");
		int unread = 0;
		for (Map<String, Object> each : own("messages", user)) {
			unread += "1".equals(s(each.get("is_read"))) ? 0 : 1;
		}
		return obj("id", s(m.get("id")), "unread", unread);
	}

	private Object scoreLists(Req r) {
		List<Map<String, Object>> scores = own("scores", r.user());
		Collections.sort(scores, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return n(b.get("id")) - n(a.get("id"));
			}
		});
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> score : scores) {
			items.add(obj("id", s(score.get("id")), "uid", s(score.get("uid")), "change", s(score.get("change")),
					"curr", s(score.get("curr")), "reason", s(score.get("reason")), "create_time",
					s(score.get("create_time"))));
		}
		return paged(r, items);
	}

	private void addScore(Map<String, Object> user, int change, String reason) {
		int current = n(user.get("score")) + change;
		user.put("score", current);
		table("scores").add(obj("id", nextId("scores"), "uid", user.get("id"), "change", change, "curr", current,
				"reason", reason, "create_time", now()));
	}

	// ------------------------------------------------------------------ orders

	private static final String[] ORDER_FIELDS = { "id", "site_id", "pay_type", "pay_status", "order_status",
			"delivery_type", "store_id", "date_type", "prov", "city", "district", "address", "zip", "receiver", "mobile",
			"tel", "note", "price_total", "price_cash", "price_discount", "price_shipping", "price_minus", "price_pay",
			"score", "is_receipt", "receipt_title", "receipt_des", "create_time" };

	private static BigDecimal orderPrice(Map<String, Object> o) {
		return money(o.get("price_total")).add(money(o.get("price_shipping"))).subtract(money(o.get("price_cash")))
				.subtract(money(o.get("price_minus"))).subtract(money(o.get("price_discount"))).max(BigDecimal.ZERO);
	}

	private static String statusText(Map<String, Object> o) {
		String status = s(o.get("order_status"));
		if (status.equals("0")) {
			return "待付款";
		}
		if (status.equals("1")) {
			String next = "0".equals(s(o.get("delivery_type"))) ? "待自提" : "待配送";
			return "1".equals(s(o.get("pay_status"))) ? "已付款，" + next : next;
		}
		if (status.equals("2")) {
			return "配送中";
		}
		return status.equals("20") ? "已完成" : status.equals("-1") ? "已取消" : "处理中";
	}

	/** The order as the app reads it (orderLists items, orderCreate reply): all values strings. */
	private Map<String, Object> orderView(Req r, Map<String, Object> o) {
		Map<String, Object> view = new LinkedHashMap<String, Object>();
		for (String key : ORDER_FIELDS) {
			view.put(key, s(o.get(key)));
		}
		Map<String, Object> store = find("stores", o.get("store_id"));
		view.put("store_name", store == null ? "" : s(store.get("name")));
		view.put("price", fmt(orderPrice(o)));
		view.put("order_status_des", statusText(o));
		view.put("qrcode", s(o.get("id")));
		view.put("barcode", s(o.get("id")));
		List<Object> details = new ArrayList<Object>();
		for (Map<String, Object> item : list(o.get("items"))) {
			details.add(obj("order_id", s(o.get("id")), "product_id", s(item.get("product_id")), "product_name",
					s(item.get("title")), "thumb", r.img(item.get("thumb")), "amount", s(item.get("amount")), "price",
					s(item.get("price")), "is_comment", s(item.get("is_comment"))));
		}
		view.put("details", details);
		List<Object> actions = new ArrayList<Object>();
		for (Map<String, Object> action : list(o.get("actions"))) {
			actions.add(obj("create_time", s(action.get("create_time")), "des", s(action.get("des"))));
		}
		view.put("actions", actions);
		return view;
	}

	private Map<String, Object> ownOrder(Req r, Map<String, Object> user) {
		Map<String, Object> o = find("orders", r.p("order_id"));
		if (o == null || !s(o.get("uid")).equals(s(user.get("id")))) {
			throw new Fail(1, "该订单不存在");
		}
		return o;
	}

	private static void addAction(Map<String, Object> o, String des) {
		list(o.get("actions")).add(obj("create_time", now(), "des", des));
	}

	private Object orderLists(Req r) {
		List<Map<String, Object>> orders = own("orders", r.user());
		sortNewestFirst(orders);
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> o : orders) {
			items.add(orderView(r, o));
		}
		return paged(r, items);
	}

	/**
	 * Params: products (JSON text [{product_id, amount}]), delivery_type ("0" pick-up at store_id, "1" delivery to
	 * address_id), pay_type (1 on delivery, 2 Alipay, 3 bank card), cash_id (coupon, optional), note, site_id.
	 */
	private Object orderCreate(Req r) {
		Map<String, Object> user = r.user();
		List<Map<String, Object>> cart = cart(user);
		Map<String, Integer> amounts = amounts(parseItems(r.p("products")));
		if (amounts.isEmpty()) {
			throw new Fail(1, "请选择商品");
		}
		BigDecimal total = BigDecimal.ZERO;
		int integral = 0;
		List<Object> lines = new ArrayList<Object>();
		for (Map.Entry<String, Integer> e : amounts.entrySet()) {
			Map<String, Object> p = find("products", e.getKey());
			if (n(p.get("stock")) < e.getValue()) {
				throw new Fail(1, s(p.get("title")) + " 库存不足");
			}
			if ("2".equals(s(p.get("type")))) {
				integral += n(p.get("integral")) * e.getValue();
			} else {
				total = total.add(money(p.get("price")).multiply(new BigDecimal(e.getValue())));
			}
			lines.add(orderLine(p, e.getValue(), s(p.get("price"))));
		}
		BigDecimal minus = BigDecimal.ZERO;
		for (Deal deal : deals(amounts)) {
			minus = minus.add(deal.reduce);
			if (deal.gift != null && n(deal.gift.get("stock")) >= deal.giftAmount) {
				lines.add(orderLine(deal.gift, deal.giftAmount, "0.00"));
			}
		}
		minus = minus.min(total);
		if (integral > n(user.get("score"))) {
			throw new Fail(1, "积分不足");
		}
		Map<String, Object> site = site(r);
		String deliveryType = r.p("delivery_type");
		Map<String, Object> order = obj("id", newOrderId(), "uid", user.get("id"), "site_id", s(site.get("id")),
				"pay_status", "0", "delivery_type", deliveryType.equals("0") ? "0" : "1", "store_id", "", "date_type",
				s(site.get("delivery_time")), "prov", "", "city", "", "district", "", "address", "", "zip", "",
				"receiver", s(user.get("username")), "mobile", s(user.get("mobile")), "tel", "", "note", r.p("note"),
				"price_total", fmt(total), "price_minus", fmt(minus), "price_pay", "0.00", "score", s(integral),
				"cash_id", "", "pay_no", "", "is_receipt", "0", "receipt_title", "", "receipt_des", "", "create_time",
				now(), "items", lines, "actions", new ArrayList<Object>());
		if (!r.p("address_id").isEmpty() || deliveryType.equals("1")) {
			Map<String, Object> a = find("addresses", r.p("address_id"));
			if (a == null || !s(a.get("uid")).equals(s(user.get("id")))) {
				throw new Fail(1, "请选择收货地址");
			}
			Map<String, Object> view = addressView(a);
			order.putAll(obj("prov", view.get("prov_name"), "city", view.get("city_name"), "district",
					view.get("district_name"), "address", s(view.get("street_name")) + view.get("address"), "zip",
					view.get("zip"), "receiver", view.get("receiver"), "mobile", view.get("mobile"), "tel",
					view.get("tel")));
		}
		if (deliveryType.equals("0")) {
			Map<String, Object> store = find("stores", r.p("store_id"));
			if (store == null) {
				throw new Fail(1, "请选择自提门店");
			}
			order.put("store_id", s(store.get("id")));
		}
		String payType = r.p("pay_type");
		if (!payType.matches("[123]")) {
			throw new Fail(1, "请选择支付方式");
		}
		order.put("pay_type", payType);
		order.put("order_status", payType.equals("1") ? "1" : "0");
		BigDecimal discount = total.subtract(total.multiply(money(user.get("discount")))).max(BigDecimal.ZERO)
				.setScale(2, RoundingMode.HALF_UP);
		BigDecimal goods = total.subtract(minus).subtract(discount);
		boolean freeShipping = order.get("delivery_type").equals("0")
				|| goods.compareTo(money(site.get("shipping_freelimit"))) >= 0 || total.signum() == 0;
		BigDecimal shipping = freeShipping ? BigDecimal.ZERO : money(site.get("shipping_fee"));
		order.put("price_discount", fmt(discount));
		order.put("price_shipping", fmt(shipping));
		BigDecimal cash = BigDecimal.ZERO;
		String cashId = r.p("cash_id");
		if (!cashId.isEmpty() && !cashId.equals("0") && !cashId.equals("null")) {
			Map<String, Object> coupon = find("coupons", cashId);
			if (coupon == null || !s(coupon.get("uid")).equals(s(user.get("id"))) || !"1".equals(couponStatus(coupon))
					|| couponLocked(coupon)) {
				throw new Fail(1, "该优惠券不可用");
			}
			if (total.subtract(minus).compareTo(money(coupon.get("limit"))) < 0) {
				throw new Fail(1, "订单金额未达到优惠券使用条件");
			}
			cash = couponBalance(coupon).min(goods.add(shipping)).max(BigDecimal.ZERO);
			coupon.put("used", fmt(money(coupon.get("used")).add(cash)));
			order.put("cash_id", s(coupon.get("id")));
		}
		order.put("price_cash", fmt(cash));
		// accepted: take stock, points and cart lines
		for (Object each : lines) {
			Map<String, Object> line = map(each);
			Map<String, Object> p = find("products", line.get("product_id"));
			p.put("stock", n(p.get("stock")) - n(line.get("amount")));
			p.put("sold", n(p.get("sold")) + n(line.get("amount")));
		}
		if (integral > 0) {
			addScore(user, -integral, "订单" + order.get("id") + "兑换商品");
		}
		for (Iterator<Map<String, Object>> it = cart.iterator(); it.hasNext();) {
			if (amounts.containsKey(s(it.next().get("product_id")))) {
				it.remove();
			}
		}
		addAction(order, payType.equals("1") ? "订单已提交，等待配送" : "订单已提交，等待付款");
		table("orders").add(order);
		return orderView(r, order);
	}

	private static Map<String, Object> orderLine(Map<String, Object> p, int amount, String price) {
		return obj("product_id", s(p.get("id")), "title", s(p.get("title")), "thumb", s(p.get("thumb")), "amount",
				s(amount), "price", fmt(money(price)), "type", s(p.get("type")), "integral", s(p.get("integral")),
				"is_comment", "0");
	}

	private String newOrderId() {
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		for (int i = table("orders").size() + 1;; i++) {
			String id = day + String.format("%04d", i);
			if (find("orders", id) == null) {
				return id;
			}
		}
	}

	private Object cancelOrder(Req r) {
		Map<String, Object> user = r.user();
		Map<String, Object> o = ownOrder(r, user);
		String status = s(o.get("order_status"));
		if (!status.equals("0") && !(status.equals("1") && "0".equals(s(o.get("pay_status"))))) {
			throw new Fail(1, "该订单当前不能取消");
		}
		o.put("order_status", "-1");
		for (Map<String, Object> line : list(o.get("items"))) {
			Map<String, Object> p = find("products", line.get("product_id"));
			if (p != null) {
				p.put("stock", n(p.get("stock")) + n(line.get("amount")));
				p.put("sold", Math.max(0, n(p.get("sold")) - n(line.get("amount"))));
			}
		}
		Map<String, Object> coupon = find("coupons", o.get("cash_id"));
		if (coupon != null) {
			coupon.put("used", fmt(money(coupon.get("used")).subtract(money(o.get("price_cash"))).max(BigDecimal.ZERO)));
		}
		if (n(o.get("score")) > 0) {
			addScore(user, n(o.get("score")), "订单" + o.get("id") + "取消退还积分");
		}
		addAction(o, "订单已取消");
		return orderView(r, o);
	}

	private Object paySuccess(Req r) {
		Map<String, Object> o = ownOrder(r, r.user());
		markPaid(o, r.p("pay_price"), r.p("pay_no"), r.p("pay_type"));
		return orderView(r, o);
	}

	private void markPaid(Map<String, Object> o, String price, String payNo, String payType) {
		if (!"0".equals(s(o.get("order_status")))) {
			throw new Fail(1, "该订单不是待付款状态");
		}
		if (money(price).compareTo(orderPrice(o)) != 0) {
			throw new Fail(1, "付款金额与订单金额不符");
		}
		o.put("pay_status", "1");
		o.put("order_status", "1");
		o.put("price_pay", fmt(orderPrice(o)));
		o.put("pay_no", payNo);
		if (payType.matches("[23]")) {
			o.put("pay_type", payType);
		}
		addAction(o, "订单已付款");
	}

	// ------------------------------------------------------------------ state and value helpers

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> table(String name) {
		Object table = db.get(name);
		if (table == null) {
			table = new ArrayList<Object>();
			db.put(name, table);
		}
		return (List<Map<String, Object>>) table;
	}

	private Map<String, Object> find(String table, Object id) {
		String key = s(id);
		for (Map<String, Object> row : table(table)) {
			if (s(row.get("id")).equals(key)) {
				return row;
			}
		}
		return null;
	}

	/** The rows of the table that belong to the user (uid). */
	private List<Map<String, Object>> own(String table, Map<String, Object> user) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : table(table)) {
			if (s(row.get("uid")).equals(s(user.get("id")))) {
				rows.add(row);
			}
		}
		return rows;
	}

	private int nextId(String table) {
		int max = 0;
		for (Map<String, Object> row : table(table)) {
			max = Math.max(max, n(row.get("id")));
		}
		return max + 1;
	}

	/** One page of the items as {list, pager}; params page (from 1) and size (default 10). */
	private static Map<String, Object> paged(Req r, List<Object> items) {
		int page = Math.max(1, n(r.p("page")));
		int size = n(r.p("size")) > 0 ? n(r.p("size")) : 10;
		int total = items.size();
		int pages = (total + size - 1) / size;
		List<Object> pageArray = new ArrayList<Object>();
		for (int i = 1; i <= pages; i++) {
			pageArray.add(i);
		}
		int from = Math.min(total, (page - 1) * size);
		return obj("list", new ArrayList<Object>(items.subList(from, Math.min(total, from + size))), "pager",
				obj("next", page < pages ? page + 1 : 0, "page", page, "pageArray", pageArray, "pages", pages,
						"pagesize", size, "prev", page > 1 ? page - 1 : 0, "size", size, "total", total));
	}

	private static void sortNewestFirst(List<Map<String, Object>> rows) {
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = s(b.get("create_time")).compareTo(s(a.get("create_time")));
				return c != 0 ? c : s(b.get("id")).compareTo(s(a.get("id")));
			}
		});
	}

	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	static List<Object> listOf(Object item) {
		List<Object> list = new ArrayList<Object>();
		list.add(item);
		return list;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Object o) {
		return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<Map<String, Object>>();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
	}

	static List<String> strings(Object o) {
		List<String> strings = new ArrayList<String>();
		if (o instanceof List) {
			for (Object each : (List<?>) o) {
				strings.add(s(each));
			}
		}
		return strings;
	}

	static String s(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	static int n(Object o) {
		try {
			return new BigDecimal(s(o).trim()).intValue();
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean bool(Object o) {
		return "true".equals(s(o)) || "1".equals(s(o));
	}

	static BigDecimal money(Object o) {
		try {
			return new BigDecimal(s(o).trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	static String fmt(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	// ------------------------------------------------------------------ files made in code

	/** A 64x64 grey PNG with a darker frame: every product, banner and avatar image. */
	static byte[] placeholderPng() {
		try {
			int size = 64;
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < size; y++) {
				raw.write(0);
				for (int x = 0; x < size; x++) {
					boolean frame = x < 2 || y < 2 || x >= size - 2 || y >= size - 2;
					raw.write(frame ? 0xB0 : 0xE8);
					raw.write(frame ? 0xB0 : 0xE8);
					raw.write(frame ? 0xB0 : 0xE8);
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw.toByteArray());
			deflater.finish();
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (!deflater.finished()) {
				idat.write(buffer, 0, deflater.deflate(buffer));
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream headerOut = new DataOutputStream(header);
			headerOut.writeInt(size);
			headerOut.writeInt(size);
			headerOut.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", idat.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** The "new version" download: a small zip, not an installable app. */
	static byte[] placeholderApk() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			zip.putNextEntry(new ZipEntry("assets/placeholder.txt"));
			zip.write("Placeholder update file served by the shop server stand-in.\n".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
