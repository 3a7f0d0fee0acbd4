package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Mobank's backend, which can't be had here: a small working server that keeps its
 * state (catalog, users, reviews, votes, reports) in memory, seeded from phones.tsv and data.tsv
 * beside it, and answers every request from that state. It serves https on 127.0.0.1:443 (key store
 * server.p12, for the app's four host names), every path whatever the host; the JVM's hosts file
 * (stubs/backend/hosts) points those names here. JSON answers
 * escape non-ASCII as \\uXXXX, as the app reads some of them as ISO-8859-1.
 */
public class BackendServer {

	private static Process process;
	private static BackendServer state;

	private final List<String[]> phones = new ArrayList<String[]>();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final List<Review> reviews = new ArrayList<Review>();
	private final List<Integer> reports = new ArrayList<Integer>();
	private final List<String[]> news = new ArrayList<String[]>();
	private final List<String[]> prices = new ArrayList<String[]>();
	private final List<String[]> technical = new ArrayList<String[]>();
	private final SecureRandom random = new SecureRandom();

	static class User {
		int id, gender;
		String fullname, email, password, hash;
	}

	static class Review {
		int id, phoneId, userId, parentId, plus, minus;
		String date, message;
	}

	/**
	 * Starts the server in a process of its own (once; later calls leave it running), and returns
	 * when it answers. It gets a JVM of its own because Robolectric puts Conscrypt before the JDK's
	 * TLS in the process it runs, and the JDK's https server can't serve through it.
	 */
	public static synchronized void start() throws IOException {
		if (process != null) {
			return;
		}
		String java = System.getProperty("java.home") + "/bin/java";
		process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), BackendServer.class.getName())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (!"ready".equals(line)) {
			throw new IOException("the backend stand-in did not start");
		}
		final Process started = process;
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
	}

	/** Stops the server; the app then finds no backend. A later start begins from the seed data again. */
	public static synchronized void stop() throws InterruptedException {
		if (process != null) {
			process.destroy();
			process.waitFor();
			process = null;
		}
	}

	/** Serves until standard input closes (when the process that started it ends). */
	public static void main(String[] args) throws Exception {
		state = new BackendServer();
		char[] password = "mobank".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(BackendServer.class.getResourceAsStream("server.p12"), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", BackendServer::handle);
		https.start();

		System.out.println("ready");
		System.out.flush();
		while (System.in.read() != -1) {
			// wait
		}
		System.exit(0);
	}

	BackendServer() throws IOException {
		for (String[] row : read("phones.tsv")) {
			phones.add(row);
		}
		for (String[] row : read("data.tsv")) {
			if (row[0].equals("user")) {
				User user = new User();
				user.id = Integer.parseInt(row[1]);
				user.fullname = row[2];
				user.email = row[3];
				user.password = row[4];
				user.gender = Integer.parseInt(row[5]);
				user.hash = newHash();
				users.put(user.id, user);
			} else if (row[0].equals("review")) {
				Review review = new Review();
				review.id = Integer.parseInt(row[1]);
				review.phoneId = Integer.parseInt(row[2]);
				review.userId = Integer.parseInt(row[3]);
				review.parentId = Integer.parseInt(row[4]);
				review.date = row[5];
				review.plus = Integer.parseInt(row[6]);
				review.minus = Integer.parseInt(row[7]);
				review.message = row[8];
				reviews.add(review);
			} else if (row[0].equals("news")) {
				news.add(row);
			} else if (row[0].equals("price")) {
				prices.add(row);
			} else {
				technical.add(row);
			}
		}
	}

	private static List<String[]> read(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(BackendServer.class.getResourceAsStream(name), StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		reader.close();
		return rows;
	}

	private String newHash() {
		return String.format("%032x", new java.math.BigInteger(128, random));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		InputStream body = exchange.getRequestBody();
		parseForm(new String(body.readAllBytes(), StandardCharsets.UTF_8), params);
		String path = exchange.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1);

		String answer;
		synchronized (BackendServer.class) {
			answer = state.answer(page, params);
		}
		int status = (answer == null) ? 404 : 200;
		byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
		String type = page.endsWith("_list.php") ? "text/html" : "application/json";
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private String answer(String page, Map<String, String> params) {
		switch (page) {
		case "update.php":
			return update();
		case "top_models.php":
			return topModels();
		case "user.php":
			return user(params);
		case "review_list_new.php":
			return params.containsKey("phone_id") ? phoneReviews(param(params, "phone_id")) : reviewsPage();
		case "send_review_new.php":
			return sendReview(params);
		case "rate_review.php":
			return rateReview(params);
		case "report_review.php":
			return reportReview(params);
		case "news_list.php":
			return newsList();
		case "price_list.php":
			return priceList();
		case "technical_list.php":
			return technicalList();
		default:
			return null;
		}
	}

	private static int param(Map<String, String> params, String name) {
		try {
			return Integer.parseInt(params.get(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The user that userid names, if hash is that user's; else null. */
	private User signedIn(Map<String, String> params) {
		User user = users.get(param(params, "userid"));
		return (user != null && user.hash.equals(params.get("hash"))) ? user : null;
	}

	private static Map<String, Object> status(boolean yes) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("status", yes ? "yes" : "no");
		return answer;
	}

	// CATALOG

	private String update() {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		for (String[] phone : phones) {
			StringBuilder query = new StringBuilder("INSERT INTO `phones` VALUES (");
			for (int i = 0; i < phone.length; i++) {
				query.append(i == 0 ? "" : ", ").append('\'').append(phone[i].replace("'", "''")).append('\'');
			}
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("id", Integer.parseInt(phone[0]));
			entry.put("query", query.append(")").toString());
			answer.put(String.valueOf(answer.size() + 1), entry);
		}
		return json(answer);
	}

	private String topModels() {
		final Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (Review review : reviews) {
			counts.merge(review.phoneId, 1, Integer::sum);
		}
		List<Integer> ids = new ArrayList<Integer>(counts.keySet());
		ids.sort(Comparator.comparing((Integer id) -> -counts.get(id)).thenComparing(id -> id));
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		for (Integer id : ids) {
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("id", id);
			entry.put("count", counts.get(id));
			answer.put(String.valueOf(answer.size() + 1), entry);
		}
		return json(answer);
	}

	private String phoneTitle(int phoneId) {
		for (String[] phone : phones) {
			if (Integer.parseInt(phone[0]) == phoneId) {
				return phone[1];
			}
		}
		return null;
	}

	// USERS

	private String user(Map<String, String> params) {
		String action = String.valueOf(params.get("action"));
		if (action.equals("register") || action.equals("login")) {
			User found = null;
			for (User user : users.values()) {
				if (user.email.equalsIgnoreCase(String.valueOf(params.get("email")))) {
					found = user;
				}
			}
			if (action.equals("register")) {
				if (found != null) {
					return json(status(false));
				}
				found = new User();
				found.id = users.size() + 1;
				found.fullname = params.get("fullname");
				found.email = params.get("email");
				found.password = params.get("password");
				found.gender = param(params, "gender");
				found.hash = newHash();
				users.put(found.id, found);
			} else if (found == null || !found.password.equals(params.get("password"))) {
				return json(status(false));
			}
			Map<String, Object> answer = status(true);
			answer.put("userid", found.id);
			answer.put("hash", found.hash);
			return json(answer);
		}
		User user = signedIn(params);
		if (user == null) {
			return json(status(false));
		}
		if (action.equals("update")) {
			user.fullname = params.get("fullname");
			user.gender = param(params, "gender");
			return json(status(true));
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("fullname", user.fullname);
		answer.put("email", user.email);
		answer.put("gender", user.gender);
		return json(answer);
	}

	// REVIEWS

	private Review review(int id) {
		for (Review review : reviews) {
			if (review.id == id) {
				return review;
			}
		}
		return null;
	}

	/** A review as the app's templates read it, with its answers (oldest first) when asked for. */
	private Map<String, Object> reviewJson(Review review, boolean withAnswers) {
		User author = users.get(review.userId);
		Map<String, Object> entry = new LinkedHashMap<String, Object>();
		entry.put("comment_id", review.id);
		entry.put("name", author.fullname);
		entry.put("phone", phoneTitle(review.phoneId));
		entry.put("gravatar", author.gender == 1 ? "images/girl.png" : "images/boy.png");
		entry.put("id", review.phoneId);
		entry.put("message", review.message);
		entry.put("date", review.date);
		entry.put("plus", review.plus);
		entry.put("minus", review.minus);
		entry.put("reports", java.util.Collections.frequency(reports, review.id));
		if (withAnswers) {
			Map<String, Object> answers = new LinkedHashMap<String, Object>();
			for (Review answer : reviews) {
				if (answer.parentId == review.id) {
					answers.put(String.valueOf(answers.size() + 1), reviewJson(answer, false));
				}
			}
			entry.put("has-answers", answers.isEmpty() ? "false" : "true");
			entry.put("answers", answers);
		}
		return entry;
	}

	/** The reviews (not answers) that pass the filter, in the given order, at most limit of them. */
	private Map<String, Object> reviewList(java.util.function.Predicate<Review> filter, Comparator<Review> order, int limit) {
		List<Review> list = new ArrayList<Review>();
		for (Review review : reviews) {
			if (review.parentId == 0 && filter.test(review)) {
				list.add(review);
			}
		}
		list.sort(order);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		for (Review review : list.subList(0, Math.min(limit, list.size()))) {
			answer.put(String.valueOf(answer.size() + 1), reviewJson(review, true));
		}
		return answer;
	}

	private static final Comparator<Review> NEWEST_FIRST = Comparator.comparing((Review review) -> -review.id);

	private String phoneReviews(final int phoneId) {
		return json(reviewList(review -> review.phoneId == phoneId, NEWEST_FIRST, Integer.MAX_VALUE));
	}

	private String reviewsPage() {
		final Map<Integer, Integer> written = new HashMap<Integer, Integer>();
		for (Review review : reviews) {
			written.merge(review.userId, 1, Integer::sum);
		}
		List<Integer> authorIds = new ArrayList<Integer>(written.keySet());
		authorIds.sort(Comparator.comparing((Integer id) -> -written.get(id)).thenComparing(id -> id));
		Map<String, Object> authors = new LinkedHashMap<String, Object>();
		for (Integer id : authorIds.subList(0, Math.min(5, authorIds.size()))) {
			Map<String, Object> author = new LinkedHashMap<String, Object>();
			author.put("name", users.get(id).fullname);
			author.put("reviews", written.get(id));
			authors.put(String.valueOf(authors.size() + 1), author);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("comments", reviewList(review -> true, NEWEST_FIRST, 10));
		answer.put("likes", reviewList(review -> review.plus > 0, Comparator.comparing((Review review) -> -review.plus).thenComparing(NEWEST_FIRST), 10));
		answer.put("authors", authors);
		return json(answer);
	}

	private String sendReview(Map<String, String> params) {
		User user = signedIn(params);
		String message = params.get("message");
		int phoneId = param(params, "phone_id");
		Review parent = review(param(params, "cm_id"));
		if (user == null || message == null || message.trim().isEmpty() || phoneTitle(phoneId) == null) {
			return json(status(false));
		}
		Review review = new Review();
		review.id = reviews.isEmpty() ? 1 : reviews.get(reviews.size() - 1).id + 1;
		review.phoneId = phoneId;
		review.userId = user.id;
		// an answer to an answer joins the review that they both answer
		review.parentId = (parent == null) ? 0 : (parent.parentId != 0 ? parent.parentId : parent.id);
		review.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		review.message = message;
		reviews.add(review);
		return json(status(true));
	}

	/** A vote may come from a visitor (userid 0); a user's vote needs that user's hash. */
	private String rateReview(Map<String, String> params) {
		Review review = review(param(params, "cm_id"));
		String rate = String.valueOf(params.get("rate"));
		boolean visitor = param(params, "userid") == 0;
		if (review == null || (!visitor && signedIn(params) == null) || !(rate.equals("plus") || rate.equals("minus"))) {
			return json(status(false));
		}
		if (rate.equals("plus")) {
			review.plus++;
		} else {
			review.minus++;
		}
		return json(status(true));
	}

	private String reportReview(Map<String, String> params) {
		Review review = review(param(params, "cm_id"));
		boolean visitor = param(params, "userid") == 0;
		if (review == null || (!visitor && signedIn(params) == null)) {
			return json(status(false));
		}
		reports.add(review.id);
		return json(status(true));
	}

	// LISTS: HTML fragments that the app's News screen wraps in its page

	private static String row(String title, String date, String text) {
		return "<tr><td><div><b>" + title + "</b> <small>" + date + "</small></div><div>" + text + "</div></td></tr>";
	}

	private String newsList() {
		StringBuilder html = new StringBuilder("<table dir='rtl' width='100%'>");
		for (int i = news.size() - 1; i >= 0; i--) {
			html.append(row(news.get(i)[2], news.get(i)[1], news.get(i)[3]));
		}
		return html.toString();
	}

	private String priceList() {
		StringBuilder html = new StringBuilder("<table dir='rtl' width='100%'>");
		for (String[] price : prices) {
			html.append("<tr><td>").append(phoneTitle(Integer.parseInt(price[1]))).append("</td><td>")
				.append(String.format("%,d", Long.parseLong(price[2]))).append(" تومان</td></tr>");
		}
		return html.toString();
	}

	private String technicalList() {
		StringBuilder html = new StringBuilder("<table dir='rtl' width='100%'>");
		for (String[] item : technical) {
			html.append(row(item[2], phoneTitle(Integer.parseInt(item[1])), item[3]));
		}
		return html.toString();
	}

	// JSON, with non-ASCII escaped

	@SuppressWarnings("unchecked")
	static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				out.append(out.length() > 1 ? ", " : "").append(json(entry.getKey())).append(": ").append(json(entry.getValue()));
			}
			return out.append("}").toString();
		}
		if (value instanceof Integer) {
			return value.toString();
		}
		StringBuilder out = new StringBuilder("\"");
		for (char c : String.valueOf(value).toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append("\"").toString();
	}
}
