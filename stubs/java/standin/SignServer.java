/*
 * Stand-in for the app's sign server, which can't be had here. It answers every operation that
 * ServerManager posts, JSON over HTTP POST, from state it keeps in memory: devices, users,
 * sessions, road signs by box with a revision per box, tips, messages and uploaded images.
 *
 * Run: see README (exec:java with standin.SignServer PORT [SEED_FILE])
 * (PORT 0 takes a free port; it prints its URL, e.g. http://127.0.0.1:8080, and serves on
 * 127.0.0.1 until killed.) In tests: SignServer.start(0, null), getUrl(), stop().
 *
 * Operations (POST URL/Service/Operation; the body is the JSON of the app's message class):
 *   LogonService.svc/   Register, Login, CreateUser, ResetPassword, GetTip, GetMessage
 *   PositionService.svc/ LinkAccount, GetUser, UpdateUser, ReportPosition,
 *                       ReportPositionEncrypted, GetRoadSigns, GetRoadSignsEncrypted, Upload/TOKEN
 * The PositionService ones need the AuthToken header of a session that Register or Login began.
 * A success is 200 with the result's JSON; a failure is 4xx/5xx with an ErrorMessage's JSON.
 * Code is always the ordinal of OperationResults.
 *
 * Cipher, as ServerManager and the native stand-in do it: AES-128-CBC with PKCS#7 padding, key
 * "StandInCipherKey", IV the first 16 bytes (ISO-8859-1) of the lower-cased AuthToken, Base64 as
 * Android's DEFAULT (76-character lines ending in \n). A wrapped request or answer is
 * {"Content": Base64(cipher(bytes)), "Size": length of Content}; GetRoadSignsEncrypted deflates
 * (zlib) the JSON before the cipher.
 *
 * Seed file (JSON, every part optional):
 *   {"signs":    {"BOX_ID": [{"Id": "uuid", "TypeId": 3, "Latitude": 48.1, "Longitude": 11.5,
 *                             "Bearing": 90, "Accuracy": 5}]},
 *    "tips":     [{"Id": 1, "Message": "text", "Language": "en"}],
 *    "messages": [{"Id": 1, "Message": "text"}]}
 * Each seeded sign is a new revision of its box (a missing Id gets a random UUID); a tip or message
 * without Language is for every language.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SignServer {

	static final String CIPHER_KEY = "StandInCipherKey";

	// ordinals of OperationResults
	static final int FAILED = 0, SUCCESS = 1, SUCCESS_SEND_IMAGES = 3, SERVER_ERROR = 4,
			NOT_LOGGED_IN = 5, NO_MODIFICATIONS = 6, EMAIL_USED = 11;
	// ordinals of ConsolidatedDetectionResult.SignStatus, as ReportPositionMessage.signReportStatus
	static final int DATABASE = 1, OPTICAL = 2, BOTH = 3, MANUAL = 4;
	// GetSignsResult.Mode (DatabaseManager.UpdateMode) and RoadSignTo.Status
	static final int MODE_PARTIAL = 1, MODE_FULL = 2, SIGN_SET = 1, SIGN_DELETED = 2;
	static final int NEW_SIGN_SCORE = 10;

	private static final String LOGON = "/LogonService.svc/", POSITION = "/PositionService.svc/";
	private static final String UPLOAD = POSITION + "Upload/";
	private static final Gson GSON = new Gson();
	private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");
	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)");

	/** A road sign with RoadSignTo's field names; Status 2 marks a deleted one. */
	public static class Sign {
		public String Id;
		public int TypeId;
		public int Status = SIGN_SET;
		public float Latitude, Longitude, Bearing;
		public int Accuracy;
		/** The box revision that last changed it, and the constraints and trace of the last report. */
		public transient long revision;
		public transient JsonArray constraints, locations;
	}

	private static class Box {
		long revision;
		final Map<String, Sign> signs = new LinkedHashMap<>();
	}

	private static class User {
		String login, email, hash;
		boolean upload = true;
	}

	/** Begun by Register (a device) or Login (a user). */
	private static class Session {
		String device;
		User user;
	}

	/** A tip or message, as in the seed file. */
	private static class Text {
		int Id;
		String Message, Language;
	}

	/** Ends an operation with a non-200 status and an ErrorMessage. */
	private static class Fail extends RuntimeException {
		final int status, code;

		Fail(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private interface Operation {
		Object run(JsonObject in, String token);
	}

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Operation> operations = new HashMap<>();
	private final Map<String, Box> boxes = new HashMap<>();
	private final Map<String, User> users = new HashMap<>(); // by login
	private final Map<String, User> codes = new HashMap<>(); // CreateUser's code -> user
	private final Map<String, User> links = new HashMap<>(); // device id -> user
	private final Map<String, Session> sessions = new HashMap<>(); // by token
	private final Map<String, String> imageTokens = new HashMap<>(); // awaited upload -> sign id
	private final Map<String, byte[]> images = new LinkedHashMap<>(); // by image token
	private final List<Text> tips = new ArrayList<>(), messages = new ArrayList<>();

	private SignServer(int port) throws IOException {
		operations.put(LOGON + "Register", (in, t) -> register(in));
		operations.put(LOGON + "Login", this::login);
		operations.put(LOGON + "CreateUser", (in, t) -> createUser(in));
		operations.put(LOGON + "ResetPassword", (in, t) -> resetPassword(in));
		operations.put(LOGON + "GetTip", (in, t) -> next(tips, in));
		operations.put(LOGON + "GetMessage", (in, t) -> next(messages, in));
		operations.put(POSITION + "LinkAccount", (in, t) -> linkAccount(unwrap(in, t)));
		operations.put(POSITION + "GetUser", (in, t) -> result(SUCCESS, null, "Email", user(t).email));
		operations.put(POSITION + "UpdateUser", this::updateUser);
		operations.put(POSITION + "ReportPosition", (in, t) -> report(in));
		operations.put(POSITION + "ReportPositionEncrypted", (in, t) -> report(unwrap(in, t)));
		operations.put(POSITION + "GetRoadSigns", (in, t) -> signsSince(in));
		operations.put(POSITION + "GetRoadSignsEncrypted", (in, t) -> wrap(signsSince(in), t));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1 (port 0 = a free one), seeded from seedFile unless null. */
	public static SignServer start(int port, String seedFile) throws IOException {
		SignServer server = new SignServer(port);
		if (seedFile != null) {
			server.seed(JsonParser.parseString(Files.readString(Path.of(seedFile))).getAsJsonObject());
		}
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		SignServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : null);
		System.out.println(server.getUrl());
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Puts a sign into a box (id null = a new random one) as the box's next revision; gives its id. */
	public synchronized String addSign(String boxId, String id, int typeId, float latitude,
			float longitude, float bearing, int accuracy) {
		Box box = boxes.computeIfAbsent(boxId, k -> new Box());
		Sign sign = new Sign();
		sign.Id = id != null ? id : UUID.randomUUID().toString();
		sign.TypeId = typeId;
		sign.Latitude = latitude;
		sign.Longitude = longitude;
		sign.Bearing = bearing;
		sign.Accuracy = accuracy;
		sign.revision = ++box.revision;
		box.signs.put(sign.Id, sign);
		return sign.Id;
	}

	/** Deletes a sign as the box's next revision; false if the box holds no such live sign. */
	public synchronized boolean removeSign(String boxId, String id) {
		Box box = boxes.get(boxId);
		Sign sign = box == null ? null : box.signs.get(id);
		if (sign == null || sign.Status == SIGN_DELETED) {
			return false;
		}
		sign.Status = SIGN_DELETED;
		sign.revision = ++box.revision;
		return true;
	}

	/** The live signs of a box, in the order they first came. */
	public synchronized List<Sign> getSigns(String boxId) {
		List<Sign> live = new ArrayList<>();
		Box box = boxes.get(boxId);
		if (box != null) {
			box.signs.values().stream().filter(s -> s.Status == SIGN_SET).forEach(live::add);
		}
		return live;
	}

	/** The box's revision, 0 for a box never written. */
	public synchronized long getRevision(String boxId) {
		Box box = boxes.get(boxId);
		return box == null ? 0 : box.revision;
	}

	public synchronized int getImageCount() {
		return images.size();
	}

	/** The plain image uploaded under an image token, or null. */
	public synchronized byte[] getImage(String imageToken) {
		return images.get(imageToken);
	}

	private void seed(JsonObject seed) {
		if (seed.has("signs")) {
			for (Map.Entry<String, JsonElement> box : seed.getAsJsonObject("signs").entrySet()) {
				for (Sign s : GSON.fromJson(box.getValue(), Sign[].class)) {
					addSign(box.getKey(), s.Id, s.TypeId, s.Latitude, s.Longitude, s.Bearing, s.Accuracy);
				}
			}
		}
		for (String name : new String[] { "tips", "messages" }) {
			if (seed.has(name)) {
				List<Text> list = name.equals("tips") ? tips : messages;
				list.addAll(Arrays.asList(GSON.fromJson(seed.get(name), Text[].class)));
				list.sort(Comparator.comparingInt(t -> t.Id));
			}
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new Fail(405, FAILED, "Only POST is served");
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (this) {
				answer = dispatch(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body);
			}
		} catch (Fail f) {
			status = f.status;
			answer = result(f.code, f.getMessage());
		} catch (JsonParseException | IllegalStateException | IllegalArgumentException e) {
			status = 400;
			answer = result(FAILED, "Malformed request: " + e.getMessage(), "Exception", e.toString());
		} catch (RuntimeException e) {
			status = 500;
			answer = result(SERVER_ERROR, String.valueOf(e.getMessage()), "Exception", e.toString());
		}
		byte[] out = GSON.toJson(answer).getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private Object dispatch(String path, Headers headers, byte[] body) {
		String token = headers.getFirst("AuthToken");
		if (path.startsWith(UPLOAD)) {
			return upload(path.substring(UPLOAD.length()), token, headers, body);
		}
		Operation operation = operations.get(path);
		if (operation == null) {
			throw new Fail(404, FAILED, "No operation " + path);
		}
		if (path.startsWith(POSITION)) {
			session(token);
		}
		// without a charset, the client's StringEntity sends ISO-8859-1
		Matcher m = CHARSET.matcher(String.valueOf(headers.getFirst("Content-Type")));
		String json = new String(body, m.find() ? Charset.forName(m.group(1)) : ISO_8859_1);
		return operation.run(json.isBlank() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject(), token);
	}

	private static JsonObject result(int code, String message, Object... fields) {
		JsonObject o = new JsonObject();
		o.addProperty("Code", code);
		o.addProperty("Message", message);
		for (int i = 0; i < fields.length; i += 2) {
			o.add((String) fields[i], GSON.toJsonTree(fields[i + 1]));
		}
		return o;
	}

	private static String text(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static String required(JsonObject o, String name) {
		String value = text(o, name);
		if (value == null || value.isBlank()) {
			throw new Fail(400, FAILED, name + " missing");
		}
		return value;
	}

	private static float number(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? 0 : e.getAsFloat();
	}

	private String newToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	// ---- LogonService ----

	private Object register(JsonObject in) {
		Session session = new Session();
		session.device = required(in, "id");
		String token = newToken();
		sessions.put(token, session);
		return result(SUCCESS, "Registered", "Token", token);
	}

	private Object login(JsonObject in, String token) {
		User user = users.get(required(in, "login"));
		if (user == null || !user.hash.equals(text(in, "hash"))) {
			throw new Fail(403, FAILED, "Unknown login or wrong password");
		}
		Session session = new Session();
		Session old = token == null ? null : sessions.get(token);
		session.device = old == null ? null : old.device;
		session.user = user;
		String newToken = newToken();
		sessions.put(newToken, session);
		return result(SUCCESS, "Logged in", "Token", newToken);
	}

	private User userByEmail(String email) {
		return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	private Object createUser(JsonObject in) {
		User user = new User();
		user.login = required(in, "login");
		user.email = required(in, "email");
		user.hash = required(in, "hash");
		if (userByEmail(user.email) != null) {
			throw new Fail(409, EMAIL_USED, "Email already used");
		}
		if (users.containsKey(user.login)) {
			throw new Fail(409, FAILED, "Login already taken");
		}
		users.put(user.login, user);
		String code = newToken().substring(0, 8).toUpperCase(Locale.US);
		codes.put(code, user);
		return result(SUCCESS, code);
	}

	private Object resetPassword(JsonObject in) {
		if (userByEmail(required(in, "email")) == null) {
			throw new Fail(404, FAILED, "Unknown email");
		}
		return result(SUCCESS, "Password reset sent");
	}

	/** The first tip or message with an Id above lastId in the asked language. */
	private Object next(List<Text> list, JsonObject in) {
		int lastId = in.has("lastId") ? in.get("lastId").getAsInt() : -1;
		String language = text(in, "language");
		for (Text t : list) {
			if (t.Id > lastId && (t.Language == null || t.Language.equalsIgnoreCase(language))) {
				return result(SUCCESS, t.Message, "Id", t.Id);
			}
		}
		return result(NO_MODIFICATIONS, "Nothing new", "Id", lastId);
	}

	// ---- PositionService ----

	private Session session(String token) {
		Session session = token == null ? null : sessions.get(token);
		if (session == null) {
			throw new Fail(401, NOT_LOGGED_IN, "Unknown AuthToken");
		}
		return session;
	}

	private User user(String token) {
		Session session = session(token);
		User user = session.user != null ? session.user : links.get(session.device);
		if (user == null) {
			throw new Fail(404, FAILED, "No user linked to this device");
		}
		return user;
	}

	private Object linkAccount(JsonObject in) {
		User user = codes.get(required(in, "Code"));
		if (user == null) {
			throw new Fail(404, FAILED, "Unknown code");
		}
		links.put(required(in, "DeviceId"), user);
		return result(SUCCESS, "Linked to " + user.login);
	}

	private Object updateUser(JsonObject in, String token) {
		User user = user(token);
		String email = text(in, "email"), hash = text(in, "password");
		if (email != null && !email.isBlank()) {
			User other = userByEmail(email);
			if (other != null && other != user) {
				throw new Fail(409, EMAIL_USED, "Email already used");
			}
			user.email = email;
		}
		if (hash != null && !hash.isBlank()) {
			user.hash = hash;
		}
		if (in.has("doUpdate")) {
			user.upload = in.get("doUpdate").getAsBoolean();
		}
		return result(SUCCESS, "Updated");
	}

	/** Stores the reported sign as its box's next revision; a known signId is updated. */
	private Object report(JsonObject in) {
		String boxId = required(in, "boxId"), signId = text(in, "signId");
		int status = (int) number(in, "signReportStatus");
		if (status < DATABASE || status > MANUAL) {
			throw new Fail(400, FAILED, "Invalid signReportStatus " + status);
		}
		boolean isNew = getSigns(boxId).stream().noneMatch(s -> s.Id.equals(signId));
		String id = addSign(boxId, signId, (int) number(in, "typeId"), number(in, "latitude"),
				number(in, "longitude"), number(in, "bearing"), Math.round(number(in, "accuracy")));
		Sign stored = boxes.get(boxId).signs.get(id);
		stored.constraints = in.getAsJsonArray("constraints");
		stored.locations = in.getAsJsonArray("locations");
		String imageToken = null;
		if (status == OPTICAL || status == BOTH) {
			imageToken = newToken();
			imageTokens.put(imageToken, id);
		}
		return result(imageToken != null ? SUCCESS_SEND_IMAGES : SUCCESS, "Stored sign " + id,
				"Imagetoken", imageToken, "Score", isNew ? NEW_SIGN_SCORE : 0);
	}

	/** The box's signs changed after the given revision; all live ones (FULL) for none (< 0). */
	private JsonObject signsSince(JsonObject in) {
		Box box = boxes.get(required(in, "boxId"));
		long since = in.has("revision") ? in.get("revision").getAsLong() : -1;
		long revision = box == null ? 0 : box.revision;
		boolean full = since < 0 || since > revision; // a revision this server never gave
		List<Sign> changed = new ArrayList<>();
		if (box != null) {
			box.signs.values().stream().filter(s -> full ? s.Status == SIGN_SET : s.revision > since)
					.forEach(changed::add);
		}
		return result(!full && changed.isEmpty() ? NO_MODIFICATIONS : SUCCESS, null,
				"Mode", full ? MODE_FULL : MODE_PARTIAL, "Revision", revision, "RoadSigns", changed);
	}

	private Object upload(String imageToken, String token, Headers headers, byte[] body) {
		session(token);
		String signId = imageTokens.get(imageToken);
		if (signId == null) {
			throw new Fail(404, FAILED, "Unknown image token");
		}
		byte[] part = part(headers.getFirst("Content-Type"), body, "uploaded");
		if (part == null) {
			throw new Fail(400, FAILED, "No multipart part 'uploaded'");
		}
		byte[] image = cipher(Cipher.DECRYPT_MODE, part, token);
		Adler32 adler = new Adler32();
		adler.update(image);
		if (!Long.toString(adler.getValue()).equals(String.valueOf(headers.getFirst("CheckSum")).trim())) {
			throw new Fail(400, FAILED, "CheckSum mismatch");
		}
		imageTokens.remove(imageToken);
		images.put(imageToken, image);
		return result(SUCCESS, "Stored image of sign " + signId);
	}

	/** The body of the named part of a multipart/form-data request, or null. */
	private static byte[] part(String contentType, byte[] body, String name) {
		Matcher m = BOUNDARY.matcher(String.valueOf(contentType));
		if (!m.find()) {
			return null;
		}
		String all = new String(body, ISO_8859_1), delimiter = "\r\n--" + m.group(1);
		Pattern named = Pattern.compile("(?is).*[;\\s]name=\"?" + Pattern.quote(name) + "\\b.*");
		for (int at = all.indexOf(delimiter.substring(2)); at >= 0;) {
			int end = all.indexOf(delimiter, at + 1), split = all.indexOf("\r\n\r\n", at);
			if (end < 0 || split < 0) {
				return null;
			}
			if (split < end && named.matcher(all.substring(at, split)).matches()) {
				return all.substring(split + 4, end).getBytes(ISO_8859_1);
			}
			at = end + 2;
		}
		return null;
	}

	// ---- cipher, Base64, zlib ----

	static byte[] cipher(int mode, byte[] data, String token) {
		try {
			byte[] iv = Arrays.copyOf(token.toLowerCase(Locale.US).getBytes(ISO_8859_1), 16);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(CIPHER_KEY.getBytes(US_ASCII), "AES"), new IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new Fail(400, FAILED, "Cipher failed: " + e.getMessage());
		}
	}

	/** The JSON object inside a WrappedMessage. */
	private static JsonObject unwrap(JsonObject in, String token) {
		byte[] plain = cipher(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(required(in, "Content")), token);
		return JsonParser.parseString(new String(plain, ISO_8859_1)).getAsJsonObject();
	}

	/** A WrappedMessage holding the zlib-compressed, enciphered JSON of the answer. */
	private static JsonObject wrap(JsonObject answer, String token) {
		Deflater deflater = new Deflater();
		deflater.setInput(GSON.toJson(answer).getBytes(UTF_8));
		deflater.finish();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			zipped.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, zipped.toByteArray(), token);
		String content = Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(sealed) + "\n";
		return result(SUCCESS, null, "Content", content, "Size", content.length());
	}
}
