/*
 * Runs a loopback HTTP server whose one handler checks the Authorization header and then, holding
 * the object's lock, routes each call by path and method over an in-memory map of files, the
 * pending resumable uploads and the list of sent messages. An ApiError comes back in Google's JSON
 * error shape, and any other runtime exception as a bare 500. Files, uploads and messages all take
 * their ids from one counter.
 */
package app.drive;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google's API servers: Drive v3 and Gmail v1, as the app's clients reach them once
 * the setting "prefGoogleApiRootUrl" (DriveBackupManager.getRootUrl) holds rootUrl(). It listens
 * on this machine only and answers the calls DriveBackupManager, FileListFragment and MailSender
 * make: files.list (spaces, q, fields, orderBy, pageSize, pageToken), files.get (metadata, or the
 * content with alt=media and Range), files.create and files.update as the resumable uploads the
 * client sends, files.delete, and users.messages.send, whose messages it keeps. Requests without a
 * bearer token get 401; an upload beyond setQuota gets Drive's 403 storageQuotaExceeded. The top
 * folder of "My Drive" has the id "root".
 */
public class GoogleApiStandIn {

	/**
	 * A file or folder, in the space "drive" or "appDataFolder".
	 */
	public static class DriveFile {
		public String id, name, mimeType, description, space;
		public List<String> parents = new ArrayList<>();
		public Map<String, String> appProperties = new HashMap<>();
		public long created, modified;
		public byte[] content;
	}

	private static class Upload {
		String fileId, mimeType, fields;
		JsonObject metadata;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	private static class ApiError extends RuntimeException {
		final int code;
		final String reason;

		ApiError(int code, String reason, String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}
	}

	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:\\\\.|[^'\\\\])*'|!=|<=|>=|[=<>(){}]|[\\w.]+)");

	private final HttpServer server;
	private final Map<String, DriveFile> files = new LinkedHashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private final List<byte[]> messages = new ArrayList<>();
	private long quota = Long.MAX_VALUE;
	private int lastId;

	public GoogleApiStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String rootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Adds a file to "My Drive" (or to "appDataFolder" as its parent), or a folder when content is
	 * null; returns its id.
	 */
	public synchronized String addFile(String parentId, String name, String mimeType, byte[] content) {
		DriveFile file = new DriveFile();
		file.id = "f" + ++lastId;
		file.name = name;
		file.mimeType = content == null ? FOLDER : mimeType;
		file.space = parentId.equals("appDataFolder") ? parentId : "drive";
		file.parents.add(parentId);
		file.created = file.modified = System.currentTimeMillis();
		file.content = content;
		files.put(file.id, file);
		return file.id;
	}

	public synchronized List<DriveFile> appDataFiles() {
		List<DriveFile> list = new ArrayList<>();
		for (DriveFile file : files.values())
			if (file.space.equals("appDataFolder"))
				list.add(file);
		return list;
	}

	public synchronized void setQuota(long bytes) {
		quota = bytes;
	}

	/**
	 * The messages sent, as the RFC 822 bytes the client put in "raw".
	 */
	public synchronized List<byte[]> sentMessages() {
		return new ArrayList<>(messages);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Any token after "Bearer " is accepted, whereas the real services check it and answer
			// 401 when it is not valid.
			if (auth == null || !auth.startsWith("Bearer "))
				throw new ApiError(401, "required", "Login Required.");
			synchronized (this) {
				route(exchange, method != null ? method : exchange.getRequestMethod(),
						exchange.getRequestURI().getPath().replaceFirst("^/download/", "/"), query(exchange), body(exchange));
			}
		} catch (ApiError e) {
			JsonObject info = new JsonObject();
			info.addProperty("domain", e.code == 403 ? "usageLimits" : "global");
			info.addProperty("reason", e.reason);
			info.addProperty("message", e.getMessage());
			JsonObject error = new JsonObject();
			error.add("errors", new JsonArray());
			error.getAsJsonArray("errors").add(info);
			error.addProperty("code", e.code);
			error.addProperty("message", e.getMessage());
			JsonObject json = new JsonObject();
			json.add("error", error);
			send(exchange, e.code, json);
		} catch (RuntimeException e) {
			send(exchange, 500, null);
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body)
			throws IOException {
		if (path.matches("/gmail/v1/users/[^/]+/messages/send") && method.equals("POST")) {
			JsonObject message = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			// The raw bytes are kept without checks, whereas Gmail answers 400 for a message
			// without a recipient.
			messages.add(Base64.getUrlDecoder().decode(message.get("raw").getAsString()));
			JsonObject sent = new JsonObject();
			sent.addProperty("id", "m" + ++lastId);
			sent.addProperty("threadId", "m" + lastId);
			sent.add("labelIds", new JsonArray());
			sent.getAsJsonArray("labelIds").add("SENT");
			send(exchange, 200, sent);
		} else if (path.equals("/drive/v3/files") && method.equals("GET")) {
			send(exchange, 200, select(list(query), fields(query.get("fields"),
					"kind,incompleteSearch,nextPageToken,files(kind,id,name,mimeType)")));
		} else if (path.startsWith("/drive/v3/files/")) {
			// Only stored ids are found, so the alias "root" gives 404 here, while Drive resolves
			// it to the top folder of My Drive.
			DriveFile file = find(path.substring(16));
			if (method.equals("DELETE")) {
				// Only this entry is removed: files in a deleted folder stay listed, whereas Drive
				// also deletes the descendants the user owns.
				files.remove(file.id);
				send(exchange, 204, null);
			} else if ("media".equals(query.get("alt")))
				download(exchange, file);
			else
				send(exchange, 200, select(toJson(file), fields(query.get("fields"), "kind,id,name,mimeType")));
		} else if (path.startsWith("/upload/drive/v3/files") && query.containsKey("upload_id"))
			receive(exchange, query.get("upload_id"), body);
		else if (path.startsWith("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
			Upload upload = new Upload();
			upload.fileId = path.length() > 23 ? find(path.substring(23)).id : null;
			upload.mimeType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
			upload.fields = query.get("fields");
			upload.metadata = body.length == 0 ? new JsonObject()
					: JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			String uploadId = "u" + ++lastId;
			uploads.put(uploadId, upload);
			exchange.getResponseHeaders().set("Location", rootUrl() + path.substring(1)
					+ "?uploadType=resumable&upload_id=" + uploadId);
			send(exchange, 200, null);
		} else
			throw new ApiError(404, "notFound", "Not Found");
	}

	private JsonObject list(Map<String, String> query) {
		List<String> spaces = Arrays.asList(query.getOrDefault("spaces", "drive").split(","));
		Query q = new Query(query.get("q"));
		Predicate<DriveFile> filter = q.tokens.isEmpty() ? f -> true : q.parse();
		List<DriveFile> found = new ArrayList<>();
		for (DriveFile file : files.values())
			if (spaces.contains(file.space) && filter.test(file))
				found.add(file);
		if (query.containsKey("orderBy"))
			found.sort(order(query.get("orderBy")));
		int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
		int end = Math.min(found.size(), start + Integer.parseInt(query.getOrDefault("pageSize", "100")));
		JsonObject json = new JsonObject();
		json.addProperty("kind", "drive#fileList");
		json.addProperty("incompleteSearch", false);
		if (end < found.size())
			json.addProperty("nextPageToken", String.valueOf(end));
		JsonArray array = new JsonArray();
		for (DriveFile file : found.subList(start, end))
			array.add(toJson(file));
		json.add("files", array);
		return json;
	}

	private static Comparator<DriveFile> order(String orderBy) {
		Comparator<DriveFile> order = (a, b) -> 0;
		for (String key : orderBy.split(",")) {
			String[] parts = key.trim().split("\\s+");
			Comparator<DriveFile> by;
			if (parts[0].equals("folder"))
				by = Comparator.comparing(f -> !FOLDER.equals(f.mimeType));
			else if (parts[0].equals("name"))
				by = Comparator.comparing(f -> f.name, String.CASE_INSENSITIVE_ORDER);
			else if (parts[0].equals("modifiedTime"))
				by = Comparator.comparingLong(f -> f.modified);
			else
				throw new ApiError(400, "invalid", "Invalid Value");
			order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? by.reversed() : by);
		}
		return order;
	}

	private void download(HttpExchange exchange, DriveFile file) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		int start = 0;
		int end = file.content.length - 1;
		if (range != null) {
			// Only the form bytes=a-b is read; an open range such as bytes=100-, which HTTP allows
			// and Drive serves, ends in a 500 here.
			String[] bounds = range.substring(6).split("-");
			start = Integer.parseInt(bounds[0]);
			end = Math.min(end, Integer.parseInt(bounds[1]));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.content.length);
		}
		exchange.getResponseHeaders().set("Content-Type", file.mimeType);
		exchange.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(file.content, start, end - start + 1);
		}
	}

	/**
	 * Takes a piece of a resumable upload ("Content-Range: bytes a-b/total"): 308 until the total
	 * has arrived, then the file is stored.
	 */
	private void receive(HttpExchange exchange, String uploadId, byte[] body) throws IOException {
		Upload upload = uploads.get(uploadId);
		if (upload == null)
			throw new ApiError(404, "notFound", "Upload not found");
		upload.data.write(body);
		String total = exchange.getRequestHeaders().getFirst("Content-Range").replaceFirst(".*/", "");
		if (total.equals("*") || upload.data.size() < Long.parseLong(total)) {
			exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
			send(exchange, 308, null);
			return;
		}
		uploads.remove(uploadId);
		long used = upload.data.size();
		for (DriveFile other : files.values())
			if (other.content != null && !other.id.equals(upload.fileId))
				used += other.content.length;
		if (used > quota)
			throw new ApiError(403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.");
		JsonObject meta = upload.metadata;
		DriveFile file = upload.fileId != null ? files.get(upload.fileId) : new DriveFile();
		if (upload.fileId == null) {
			file.id = "f" + ++lastId;
			file.name = "Untitled";
			if (meta.has("parents"))
				for (JsonElement parent : meta.getAsJsonArray("parents"))
					file.parents.add(parent.getAsString());
			else
				file.parents.add("root");
			file.space = file.parents.contains("appDataFolder") ? "appDataFolder" : "drive";
			file.created = System.currentTimeMillis();
			files.put(file.id, file);
		}
		if (meta.has("name"))
			file.name = meta.get("name").getAsString();
		if (meta.has("description"))
			file.description = meta.get("description").getAsString();
		if (meta.has("mimeType") || file.mimeType == null)
			file.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString()
					: upload.mimeType != null ? upload.mimeType : "application/octet-stream";
		if (meta.has("appProperties"))
			for (Map.Entry<String, JsonElement> property : meta.getAsJsonObject("appProperties").entrySet())
				if (property.getValue().isJsonNull())
					file.appProperties.remove(property.getKey());
				else
					file.appProperties.put(property.getKey(), property.getValue().getAsString());
		file.modified = meta.has("modifiedTime") ? DateTime.parseRfc3339(meta.get("modifiedTime").getAsString()).getValue()
				: System.currentTimeMillis();
		file.content = upload.data.toByteArray();
		send(exchange, 200, select(toJson(file), fields(upload.fields, "kind,id,name,mimeType")));
	}

	private DriveFile find(String id) {
		DriveFile file = files.get(id);
		if (file == null)
			throw new ApiError(404, "notFound", "File not found: " + id + ".");
		return file;
	}

	private static JsonObject toJson(DriveFile file) {
		JsonObject json = new JsonObject();
		json.addProperty("kind", "drive#file");
		json.addProperty("id", file.id);
		json.addProperty("name", file.name);
		json.addProperty("mimeType", file.mimeType);
		json.add("parents", new JsonArray());
		for (String parent : file.parents)
			json.getAsJsonArray("parents").add(parent);
		json.add("spaces", new JsonArray());
		json.getAsJsonArray("spaces").add(file.space);
		if (file.description != null)
			json.addProperty("description", file.description);
		JsonObject properties = new JsonObject();
		for (Map.Entry<String, String> property : file.appProperties.entrySet())
			properties.addProperty(property.getKey(), property.getValue());
		json.add("appProperties", properties);
		if (file.content != null)
			json.addProperty("size", String.valueOf(file.content.length));
		json.addProperty("createdTime", new DateTime(false, file.created, 0).toStringRfc3339());
		json.addProperty("modifiedTime", new DateTime(false, file.modified, 0).toStringRfc3339());
		// Nothing is ever trashed here, unlike Drive, where a trashed file reports true and can
		// still be listed.
		json.addProperty("trashed", false);
		return json;
	}

	/**
	 * Parses a field selection such as "nextPageToken, files(id, name)" into a tree whose leaves
	 * are null.
	 */
	private static Map<String, Object> fields(String fields, String defaults) {
		Map<String, Object> tree = new HashMap<>();
		parseFields(fields != null ? fields : defaults, new int[]{0}, tree);
		return tree;
	}

	private static void parseFields(String text, int[] pos, Map<String, Object> into) {
		StringBuilder name = new StringBuilder();
		while (pos[0] <= text.length()) {
			char c = pos[0] < text.length() ? text.charAt(pos[0]) : ',';
			pos[0]++;
			if (c == '(') {
				Map<String, Object> sub = new HashMap<>();
				into.put(name.toString().trim(), sub);
				parseFields(text, pos, sub);
				name.setLength(0);
			} else if (c == ',' || c == ')') {
				if (name.toString().trim().length() > 0)
					into.put(name.toString().trim(), null);
				name.setLength(0);
				if (c == ')')
					return;
			} else
				name.append(c);
		}
	}

	@SuppressWarnings("unchecked")
	private static JsonElement select(JsonElement json, Map<String, Object> tree) {
		if (tree == null)
			return json;
		if (json.isJsonArray()) {
			JsonArray array = new JsonArray();
			for (JsonElement item : json.getAsJsonArray())
				array.add(select(item, tree));
			return array;
		}
		JsonObject selected = new JsonObject();
		for (Map.Entry<String, JsonElement> field : json.getAsJsonObject().entrySet())
			if (tree.containsKey(field.getKey()))
				selected.add(field.getKey(), select(field.getValue(), (Map<String, Object>) tree.get(field.getKey())));
		return selected;
	}

	/**
	 * The q terms the app's queries use: 'id' in parents, name, mimeType, trashed and modifiedTime
	 * compared with = != < <= > >=, appProperties has { key='k' and value='v' }, joined by
	 * and, or, not and parentheses (keywords in any case).
	 */
	private static class Query {
		final List<String> tokens = new ArrayList<>();
		int pos;

		Query(String q) {
			Matcher matcher = TOKEN.matcher(q != null ? q : "");
			while (matcher.find())
				tokens.add(matcher.group(1));
		}

		Predicate<DriveFile> parse() {
			Predicate<DriveFile> result = or();
			if (pos < tokens.size())
				throw new ApiError(400, "invalid", "Invalid Value");
			return result;
		}

		private Predicate<DriveFile> or() {
			Predicate<DriveFile> result = and();
			while (accept("or"))
				result = result.or(and());
			return result;
		}

		private Predicate<DriveFile> and() {
			Predicate<DriveFile> result = not();
			while (accept("and"))
				result = result.and(not());
			return result;
		}

		private Predicate<DriveFile> not() {
			if (accept("not"))
				return not().negate();
			if (accept("(")) {
				Predicate<DriveFile> inner = or();
				expect(")");
				return inner;
			}
			return term();
		}

		private Predicate<DriveFile> term() {
			String first = next();
			if (first.startsWith("'")) {
				String id = text(first);
				expect("in");
				expect("parents");
				return f -> f.parents.contains(id);
			}
			if (accept("has")) {
				expect("{");
				expect("key");
				expect("=");
				String key = text(next());
				expect("and");
				expect("value");
				expect("=");
				String value = text(next());
				expect("}");
				return f -> value.equals(f.appProperties.get(key));
			}
			// Only name, mimeType, trashed and modifiedTime are compared; other fields that Drive
			// accepts, such as starred, give 400 here, and only once a file is tested.
			String op = next();
			String value = next();
			return f -> {
				int c;
				if (first.equals("name"))
					c = f.name.compareTo(text(value));
				else if (first.equals("mimeType"))
					c = f.mimeType.compareTo(text(value));
				else if (first.equals("trashed"))
					c = value.equals("false") ? 0 : 1;
				else if (first.equals("modifiedTime"))
					c = Long.compare(f.modified, DateTime.parseRfc3339(text(value)).getValue());
				else
					throw new ApiError(400, "invalid", "Invalid Value");
				return op.equals("=") ? c == 0 : op.equals("!=") ? c != 0 : op.equals("<") ? c < 0
						: op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
			};
		}

		private String next() {
			if (pos >= tokens.size())
				throw new ApiError(400, "invalid", "Invalid Value");
			return tokens.get(pos++);
		}

		private boolean accept(String word) {
			if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(String word) {
			if (!accept(word))
				throw new ApiError(400, "invalid", "Invalid Value");
		}

		private static String text(String quoted) {
			return quoted.substring(1, quoted.length() - 1).replaceAll("\\\\(.)", "$1");
		}
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String param : raw == null ? new String[0] : raw.split("&")) {
			int eq = param.indexOf('=');
			query.put(URLDecoder.decode(param.substring(0, eq), "UTF-8"), URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	private static byte[] body(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (body.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		return body;
	}

	private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
		if (json == null) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
