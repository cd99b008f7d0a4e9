/*
 * Stands in for the app's backend servers (www.clubapp.example, www.courses.example, api.service.example,
 * www.club-service.example), which can't be had here. A small HTTP server on 127.0.0.1 that answers the
 * app's /clientapi/*.php requests from the state in seed.json, and serves the pictures and pages its
 * answers point at. The app replaces scheme and host of every url with this server's url.
 */
package stubs;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
	private static final String PLACEHOLDER = "/img/placeholder.png";
	private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode( // one green pixel
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4XmPwWR8AAAKWAUwADa83AAAAAElFTkSuQmCC");

	private final HttpServer server;
	private final JsonObject db;
	private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
	private final Map<String, byte[]> avatars = new HashMap<>(); // uploaded pictures by path
	private boolean crmPaid;

	/** Answered with code "0" and its text. */
	private static class Refusal extends RuntimeException {
		Refusal(String text) {
			super(text);
		}
	}

	private BackendServer(int port) throws IOException {
		try (InputStream seed = BackendServer.class.getResourceAsStream("/stubs/seed.json")) {
			db = JsonParser.parseString(new String(seed.readAllBytes(), UTF_8)).getAsJsonObject();
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void setCrmPaid(boolean paid) {
		crmPaid = paid;
	}

	public synchronized Map<String, String> lastRequest(String endpoint) {
		return lastRequests.get(endpoint);
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8090).url());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = host == null ? url() : "http://" + host;
			if (path.matches(".*/clientapi/[A-Za-z0-9_]+\\.php")) {
				String endpoint = path.substring(path.lastIndexOf('/') + 1);
				String json = answer(endpoint, params(ex), base).toString();
				send(ex, 200, "application/json; charset=utf-8", json.getBytes(UTF_8));
			} else if (path.equals(PLACEHOLDER)) {
				send(ex, 200, "image/png", PLACEHOLDER_PNG);
			} else if (avatars.containsKey(path)) {
				send(ex, 200, "image/jpeg", avatars.get(path));
			} else if (path.matches("/(news|cards)/[A-Za-z0-9_]+\\.html")) {
				String html = "<!DOCTYPE html><title>俱乐部管家</title><h1>俱乐部管家</h1>";
				send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(UTF_8));
			}
		} catch (RuntimeException failure) {
			send(ex, 500, "text/plain; charset=utf-8", failure.toString().getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	private JsonObject answer(String endpoint, Map<String, String> params, String base) {
		lastRequests.put(endpoint, params);
		try {
			JsonElement data = call(endpoint, params, base);
			JsonObject success = obj("code", "1", "text", "成功");
			return data == null ? obj("msg", success) : obj("msg", success, "data", data);
		} catch (Refusal refusal) {
			return obj("msg", obj("code", "0", "text", refusal.getMessage()));
		}
	}

	private JsonElement call(String endpoint, Map<String, String> params, String base) {
		if (endpoint.equals("login.php")) {
			for (JsonElement user : db.getAsJsonArray("users")) {
				if (str(user, "phone").equals(params.get("phone")) && str(user, "pwd").equals(params.get("pwd"))) {
					return obj("uid", str(user, "uid"), "role", str(user, "role"), "clubs", clubs(user, "uid"));
				}
			}
			throw new Refusal("手机号或密码错误");
		}
		JsonObject user = user(params.getOrDefault("uid", ""));
		JsonObject notices = db.getAsJsonObject("notices");
		JsonObject follows = db.getAsJsonObject("follows");
		switch (endpoint) {
			case "changeUserAndClub.php" -> {
				String club = params.getOrDefault("toClub", "");
				JsonObject clubs = user.getAsJsonObject("clubs");
				boolean member = clubs.has(club) || clubs.asMap().containsValue(new JsonPrimitive(club));
				require(member, "您不属于该俱乐部");
				return null;
			}
			case "getUserInfo.php" -> {
				JsonObject info = new JsonObject();
				for (String key : List.of("name", "teachTime", "classNum", "avatar", "career", "addr", "gender", "city",
						"signature")) {
					info.addProperty(key, key.equals("avatar") ? avatar(user, base) : str(user, key));
				}
				JsonArray sports = new JsonArray();
				user.getAsJsonArray("sports").forEach(id -> sports.add(str(db.get("sports"), id.getAsString())));
				info.add("sports", sports);
				return info;
			}
			case "checkNews.php" -> {
				return obj("news", user.has("unread") ? user.getAsJsonArray("unread").size() : notices.size());
			}
			case "getTechNews.php" -> {
				int pageNo = positive(params.get("pageNo"), 1);
				int pageSize = positive(params.get("pageSize"), 15);
				JsonArray page = new JsonArray();
				long skip = (long) (pageNo - 1) * pageSize;
				// the seed lists the notices in the app's order: top ones, then the newest
				for (String id : notices.keySet().stream().skip(skip).limit(pageSize).toList()) {
					boolean unread = !user.has("unread") || has(user, "unread", id);
					JsonElement notice = notices.get(id);
					page.add(obj("icon", base + PLACEHOLDER, "time", str(notice, "time"), "title", str(notice, "title"),
							"url", base + "/news/" + id + ".html", "markAsNew", unread, "is_top", flag(notice, "top")));
				}
				if (pageNo == 1) {
					user.add("unread", new JsonArray());
				}
				return page;
			}
			case "postiscangetcrm.php" -> {
				require(crmPaid, "免费版暂未开通该模块");
				return null;
			}
			case "getCoachAndStudentsInfo.php" -> {
				JsonObject course = find("courses", params.get("courseID"), "课程不存在");
				JsonArray coaches = new JsonArray();
				for (JsonElement id : course.getAsJsonArray("coaches")) {
					JsonObject coach = user(id.getAsString());
					coaches.add(obj("name", str(coach, "name"), "avatar", avatar(coach, base), "id", id.getAsString(),
							"isSign", has(course, "signed", id.getAsString()), "isToday", str(course, "isToday")));
				}
				return obj("isToday", str(course, "isToday"), "peoplestatus", course.has("people") ? "1" : "0",
						"coach", coaches, "students", roll(course, "students", base),
						"cardstudents", roll(course, "cardstudents", base));
			}
			case "callTheRoll.php" -> {
				JsonObject course = find("courses", params.get("courseID"), "课程不存在");
				List<String> students = ids(params.get("students"), ";");
				for (String id : students) {
					require(inCourse(course, id) || find("students", id, "学员不存在").has("card"), "学员不存在");
				}
				for (String id : students) {
					if (!inCourse(course, id)) {
						list(course, "cardstudents").add(id);
					}
					addOnce(course, "signed", id);
				}
				ids(params.get("coaches"), ";").forEach(id -> addOnce(course, "signed", id));
				return null;
			}
			case "postClassNumberCouldPeople.php" -> {
				JsonObject course = find("courses", params.get("courseid"), "课程不存在");
				int people = positive(params.get("people"), 0);
				require(people > 0, "应到人数必须大于0");
				course.addProperty("people", people);
				return null;
			}
			case "getMappedUserInfos.php" -> {
				JsonArray infos = new JsonArray();
				infos.add(obj("uid", str(user, "uid"), "clubs", clubs(user, "cid")));
				return infos;
			}
			case "editUserInfo.php" -> {
				String avatar = params.getOrDefault("avatar", "");
				if (!avatar.isEmpty()) {
					byte[] picture = Base64.getMimeDecoder().decode(avatar.replace(' ', '+'));
					avatars.put("/img/avatar/" + str(user, "uid") + ".jpg", picture);
				}
				for (String key : List.of("name", "addr", "city", "career", "signature", "gender")) {
					if (!params.getOrDefault(key, "").isBlank()) {
						user.addProperty(key, params.get(key).trim());
					}
				}
				if (!params.getOrDefault("sports", "").isEmpty()) {
					JsonArray sports = new JsonArray();
					ids(params.get("sports"), "\\|").stream().filter(db.getAsJsonObject("sports")::has)
							.forEach(sports::add);
					user.add("sports", sports);
				}
				return null;
			}
			case "postfollowrecord.php" -> {
				String studentId = params.get("studentid");
				find("students", studentId, "学员不存在");
				String content = params.getOrDefault("content", "").trim();
				require(!content.isEmpty(), "跟进内容不能为空");
				String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
				list(follows, studentId).add(obj("name", str(user, "name"), "time", time, "count", content));
				return null;
			}
			case "postcrmstudentmessage.php" -> {
				String studentId = params.get("studentid");
				find("students", studentId, "学员不存在");
				JsonArray records = new JsonArray();
				list(follows, studentId).forEach(record -> records.asList().add(0, record)); // newest first
				return obj("followdata", records);
			}
			case "postvipcardschool.php" -> { // the schools of the club that the uid stands for
				JsonArray schools = new JsonArray();
				JsonElement uid = new JsonPrimitive(params.get("uid"));
				db.getAsJsonObject("schools").asMap().forEach((scid, school) -> {
					if (uid.equals(user.getAsJsonObject("clubs").get(str(school, "club")))) {
						schools.add(obj("name", str(school, "name"), "scid", scid));
					}
				});
				return obj("class", schools);
			}
			case "postpayvipcard.php" -> {
				JsonObject school = find("schools", params.get("scid"), "校区不存在");
				JsonArray cards = new JsonArray();
				school.getAsJsonObject("cards").asMap().forEach((id, card) -> {
					JsonObject copy = card.getAsJsonObject().deepCopy();
					copy.addProperty("url", base + "/cards/" + id + ".html");
					cards.add(copy);
				});
				return obj("noPurchasedata", cards);
			}
			case "postPurchaseCardType.php" -> {
				JsonArray cards = new JsonArray();
				for (JsonElement card : list(user, "cards")) {
					JsonObject copy = card.getAsJsonObject().deepCopy();
					if (!str(copy, "url").isEmpty()) {
						copy.addProperty("url", base + str(copy, "url"));
					}
					cards.add(copy);
				}
				return obj("carddata", cards, "buy_category", list(user, "purchases"));
			}
			case "getOne4AllStudents.php" -> {
				find("courses", params.get("courseID"), "课程不存在");
				JsonArray students = new JsonArray();
				db.getAsJsonObject("students").asMap().forEach((id, student) -> {
					if (student.getAsJsonObject().has("card")) {
						students.add(obj("name", str(student, "name"), "avatar", base + PLACEHOLDER, "student_uid", id,
								"cagegory", str(student, "card")));
					}
				});
				return students;
			}
			case "postCommentStudent.php" -> {
				JsonObject course = find("courses", params.get("courseID"), "课程不存在");
				String studentId = params.getOrDefault("studentID", "");
				require(inCourse(course, studentId), "该学员不在本课程中");
				require(!params.getOrDefault("content", "").isBlank(), "点评内容不能为空");
				addOnce(course, "commented", studentId);
				return null;
			}
			default -> throw new IllegalArgumentException("unknown endpoint " + endpoint);
		}
	}

	private JsonArray roll(JsonObject course, String key, String base) {
		JsonArray roll = new JsonArray();
		for (JsonElement element : list(course, key)) {
			String id = element.getAsString();
			JsonObject student = find("students", id, "学员不存在");
			roll.add(obj("name", str(student, "name"), "avatar", base + PLACEHOLDER, "id", id,
					"gender", str(student, "gender"), "age", str(student, "age"),
					"isAskForLeave", flag(student, "isAskForLeave"), "isAbsence", flag(student, "isAbsence"),
					"isSign", has(course, "signed", id), "try", flag(student, "try"),
					"noClassRemain", flag(student, "noClassRemain"), "isComment", has(course, "commented", id),
					"left", str(student, student.has("card") ? "card" : "left"), "isLimit", flag(student, "isLimit"),
					"isToday", str(course, "isToday")));
		}
		return roll;
	}

	/** The user's clubs as {cname, idKey}; idKey "uid" (the user's id in the club) or "cid". */
	private JsonArray clubs(JsonElement user, String idKey) {
		JsonArray clubs = new JsonArray();
		user.getAsJsonObject().getAsJsonObject("clubs").asMap().forEach((cid, clubUid) -> clubs.add(
				obj("cname", str(db.get("clubs"), cid), idKey, idKey.equals("cid") ? cid : clubUid.getAsString())));
		return clubs;
	}

	/** The user with this uid in one of their clubs (their own uid is one). */
	private JsonObject user(String uid) {
		for (JsonElement user : db.getAsJsonArray("users")) {
			if (user.getAsJsonObject().getAsJsonObject("clubs").asMap().containsValue(new JsonPrimitive(uid))) {
				return user.getAsJsonObject();
			}
		}
		throw new Refusal("用户不存在或未登录，请重新登录");
	}

	private String avatar(JsonObject user, String base) {
		String path = "/img/avatar/" + str(user, "uid") + ".jpg";
		return base + (avatars.containsKey(path) ? path : PLACEHOLDER);
	}

	private JsonObject find(String table, String id, String refusal) {
		JsonElement row = db.getAsJsonObject(table).get(id);
		require(row != null, refusal);
		return row.getAsJsonObject();
	}

	private static void require(boolean condition, String refusal) {
		if (!condition) {
			throw new Refusal(refusal);
		}
	}

	private static boolean inCourse(JsonObject course, String studentId) {
		return has(course, "students", studentId) || has(course, "cardstudents", studentId);
	}

	/** The array under the key, added empty if missing. */
	private static JsonArray list(JsonObject object, String key) {
		if (!object.has(key)) {
			object.add(key, new JsonArray());
		}
		return object.getAsJsonArray(key);
	}

	private static boolean has(JsonObject object, String key, String id) {
		return list(object, key).contains(new JsonPrimitive(id));
	}

	private static void addOnce(JsonObject object, String key, String id) {
		if (!has(object, key, id)) {
			list(object, key).add(id);
		}
	}

	/** The distinct, trimmed, non-empty parts of the text. */
	private static List<String> ids(String text, String separator) {
		return Arrays.stream((text == null ? "" : text).split(separator)).map(String::trim)
				.filter(id -> !id.isEmpty()).distinct().toList();
	}

	private static int positive(String text, int fallback) {
		try {
			int number = Integer.parseInt(text);
			return number > 0 ? number : fallback;
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private static String str(JsonElement object, String key) {
		JsonElement value = object.getAsJsonObject().get(key);
		return value == null ? "" : value.getAsString();
	}

	private static boolean flag(JsonElement object, String key) {
		JsonElement value = object.getAsJsonObject().get(key);
		return value != null && value.getAsBoolean();
	}

	/** A JSON object from key, value pairs; values other than JSON elements and booleans become strings. */
	private static JsonObject obj(Object... pairs) {
		JsonObject object = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			object.add((String) pairs[i], value instanceof JsonElement json ? json : value instanceof Boolean bool
					? new JsonPrimitive(bool) : new JsonPrimitive(String.valueOf(value)));
		}
		return object;
	}

	/** The form fields of the query and the body. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return params;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}
}
