// Stand-in for the Google Drive v3 server, which cannot be reached from this machine. A small HTTP
// server on 127.0.0.1 that keeps files (metadata and content) for as long as it runs and answers
// the requests the Drive client sends: files.list with spaces, q, orderBy, pageSize, pageToken
// and fields; resumable uploads that create or update a file; files.get with alt=media and Range;
// files.delete. Requests need the stand-in token (PlayServicesStandIn.TOKEN). The app talks to it
// when the system property drive.rootUrl holds rootUrl(); main() runs it on its own.
package standin;

import com.google.api.client.util.DateTime;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveStandIn {

    /** A stored file: its metadata as Drive returns it, and its content. */
    public static final class StoredFile {
        public final JsonObject meta;
        public byte[] content = new byte[0];

        StoredFile(JsonObject meta) {
            this.meta = meta;
        }
    }

    public final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Object[]> sessions = new HashMap<>();
    private final HttpServer server;
    private int nextId = 1;

    public DriveStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DriveStandIn drive = new DriveStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Drive stand-in at " + drive.rootUrl());
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a file as if it had been uploaded, with the given parent and modification time. */
    public synchronized StoredFile put(String name, String mimeType, String parent, long modified, byte[] content) {
        JsonObject meta = new JsonObject();
        meta.addProperty("name", name);
        meta.addProperty("mimeType", mimeType);
        JsonArray parents = new JsonArray();
        parents.add(parent);
        meta.add("parents", parents);
        StoredFile file = create(meta);
        file.meta.addProperty("modifiedTime", new DateTime(modified).toStringRfc3339());
        setContent(file, content);
        return file;
    }

    private StoredFile create(JsonObject meta) {
        String id = "f" + nextId++;
        meta.addProperty("id", id);
        meta.addProperty("kind", "drive#file");
        if (!meta.has("parents")) {
            JsonArray parents = new JsonArray();
            parents.add("root");
            meta.add("parents", parents);
        }
        if (!meta.has("modifiedTime")) {
            meta.addProperty("modifiedTime", new DateTime(System.currentTimeMillis()).toStringRfc3339());
        }
        StoredFile file = new StoredFile(meta);
        files.put(id, file);
        return file;
    }

    private static void setContent(StoredFile file, byte[] content) {
        file.content = content;
        file.meta.addProperty("size", String.valueOf(content.length));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            boolean gzip = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
            byte[] body = (gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()).readAllBytes();
            if (!("Bearer " + PlayServicesStandIn.TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                sendError(ex, 401, "authError", "Invalid Credentials");
            } else if (query.containsKey("upload_id")) {
                upload(ex, query.get("upload_id"), body);
            } else if (path.startsWith("/upload/drive/v3/files")) {
                // start a resumable upload: keep the metadata, answer with the session address
                String id = path.length() > 23 ? path.substring(23) : null;
                if (id != null && !files.containsKey(id)) {
                    sendError(ex, 404, "notFound", "File not found: " + id);
                    return;
                }
                String session = String.valueOf(sessions.size() + 1);
                JsonObject meta = body.length == 0 ? new JsonObject() : new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                String type = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
                if (type != null && !meta.has("mimeType")) meta.addProperty("mimeType", type);
                sessions.put(session, new Object[]{id, meta, new ByteArrayOutputStream()});
                ex.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
                send(ex, 200, "{}", query);
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                send(ex, 200, list(query), query);
            } else if (path.startsWith("/drive/v3/files/")) {
                StoredFile file = files.get(path.substring(16));
                if (file == null) {
                    sendError(ex, 404, "notFound", "File not found: " + path.substring(16));
                } else if (method.equals("DELETE")) {
                    files.remove(path.substring(16));
                    ex.sendResponseHeaders(204, -1);
                } else if ("media".equals(query.get("alt"))) {
                    download(ex, file);
                } else {
                    send(ex, 200, file.meta.toString(), query);
                }
            } else {
                sendError(ex, 404, "notFound", "No such request: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex, String session, byte[] body) throws IOException {
        Object[] state = sessions.get(session);
        ByteArrayOutputStream received = (ByteArrayOutputStream) state[2];
        received.write(body);
        // "bytes 0-99/300" asks for more (308) until the last byte has come
        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (range.find() && (range.group(3).equals("*") || Long.parseLong(range.group(2)) + 1 < Long.parseLong(range.group(3)))) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        sessions.remove(session);
        JsonObject meta = (JsonObject) state[1];
        StoredFile file = state[0] == null ? create(meta) : files.get((String) state[0]);
        // An update copies every field of the sent metadata, parents included, onto the stored
        // file. Drive does not let parents be written in an update; it takes the addParents and
        // removeParents parameters, which this stub ignores.
        if (state[0] != null) {
            for (Map.Entry<String, JsonElement> entry : meta.entrySet()) {
                file.meta.add(entry.getKey(), entry.getValue());
            }
            if (!meta.has("modifiedTime")) {
                file.meta.addProperty("modifiedTime", new DateTime(System.currentTimeMillis()).toStringRfc3339());
            }
        }
        setContent(file, received.toByteArray());
        send(ex, 200, file.meta.toString(), new HashMap<>());
    }

    private void download(HttpExchange ex, StoredFile file) throws IOException {
        int from = 0, to = file.content.length - 1;
        String rangeHeader = ex.getRequestHeaders().getFirst("Range");
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(rangeHeader == null ? "" : rangeHeader);
        boolean partial = range.find();
        if (partial) {
            from = Integer.parseInt(range.group(1));
            to = range.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(range.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.content.length);
        }
        ex.getResponseHeaders().set("Content-Type", file.meta.has("mimeType") ? file.meta.get("mimeType").getAsString() : "application/octet-stream");
        ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1 > 0 ? to - from + 1 : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(file.content, from, Math.max(0, to - from + 1));
        }
    }

    private String list(Map<String, String> query) {
        // Only a spaces value of exactly appDataFolder lists the app-data folder. Drive takes a
        // comma-separated list such as drive,appDataFolder, which here lists only the files
        // outside that folder.
        boolean appData = "appDataFolder".equals(query.get("spaces"));
        List<StoredFile> found = new ArrayList<>();
        for (StoredFile file : files.values()) {
            if (appData == inParents(file, "appDataFolder") && (!query.containsKey("q") || new Query(query.get("q"), file).matches())) {
                found.add(file);
            }
        }
        if (query.containsKey("orderBy")) {
            found.sort(order(query.get("orderBy")));
        }
        // The page token is a plain index into the sorted matches, where Drive's tokens are
        // opaque. Callers should only pass back a received nextPageToken.
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        // No upper limit is applied here, unlike Drive, which accepts a pageSize from 1 to 1000.
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        JsonObject result = new JsonObject();
        JsonArray array = new JsonArray();
        for (int i = start; i < Math.min(found.size(), start + size); i++) {
            array.add(found.get(i).meta);
        }
        result.add("files", array);
        if (start + size < found.size()) {
            result.addProperty("nextPageToken", String.valueOf(start + size));
        }
        return result.toString();
    }

    private static boolean inParents(StoredFile file, String id) {
        for (JsonElement parent : file.meta.getAsJsonArray("parents")) {
            if (parent.getAsString().equals(id)) return true;
        }
        return false;
    }

    private static String text(StoredFile file, String field) {
        if (field.equals("folder")) {
            return String.valueOf(!"application/vnd.google-apps.folder".equals(text(file, "mimeType")));
        }
        JsonElement value = file.meta.get(field);
        return value == null ? (field.equals("trashed") ? "false" : "") : value.getAsString();
    }

    /** orderBy: "field [desc]" keys joined with commas; folder puts folders first. */
    private static Comparator<StoredFile> order(String orderBy) {
        Comparator<StoredFile> result = (a, b) -> 0;
        for (String key : orderBy.split(",")) {
            String[] parts = key.trim().split(" +");
            Comparator<StoredFile> one = parts[0].equals("modifiedTime")
                    ? Comparator.comparingLong(f -> DateTime.parseRfc3339(text(f, "modifiedTime")).getValue())
                    : Comparator.comparing(f -> text(f, parts[0]).toLowerCase());
            result = result.thenComparing(parts.length > 1 && parts[1].equals("desc") ? one.reversed() : one);
        }
        return result;
    }

    /**
     * The q expressions the app sends: comparisons of modifiedTime, mimeType, name or trashed with
     * a value, 'id' in parents, joined by and / or with parentheses.
     */
    private static final class Query {
        final List<String> tokens = new ArrayList<>();
        final StoredFile file;
        int pos;

        Query(String q, StoredFile file) {
            Matcher m = Pattern.compile("'(?:[^'\\\\]|\\\\.)*'|[()]|[<>!]?=|[<>]|[\\w.@-]+").matcher(q);
            while (m.find()) tokens.add(m.group());
            this.file = file;
        }

        boolean matches() {
            return or();
        }

        private boolean or() {
            boolean result = and();
            while (pos < tokens.size() && tokens.get(pos).equals("or")) {
                pos++;
                result |= and();
            }
            return result;
        }

        private boolean and() {
            boolean result = term();
            while (pos < tokens.size() && tokens.get(pos).equals("and")) {
                pos++;
                result &= term();
            }
            return result;
        }

        private boolean term() {
            String first = tokens.get(pos++);
            if (first.equals("(")) {
                boolean result = or();
                pos++;
                return result;
            }
            String op = tokens.get(pos++);
            String value = tokens.get(pos++);
            // Any "in" term is checked against parents, whatever field follows "in". Drive also
            // accepts other fields there, such as owners.
            if (op.equals("in")) {
                return inParents(file, unquote(first));
            }
            int cmp = first.equals("modifiedTime")
                    ? Long.compare(DateTime.parseRfc3339(text(file, first)).getValue(), DateTime.parseRfc3339(unquote(value)).getValue())
                    : text(file, first).compareTo(unquote(value));
            switch (op) {
                case "=": return cmp == 0;
                case "!=": return cmp != 0;
                case ">=": return cmp >= 0;
                case "<=": return cmp <= 0;
                case ">": return cmp > 0;
                default: return cmp < 0;
            }
        }

        private static String unquote(String token) {
            return token.startsWith("'") ? token.substring(1, token.length() - 1).replace("\\'", "'") : token;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /** Sends json, keeping only the parts the fields parameter names, e.g. "files(id,name)". */
    private static void send(HttpExchange ex, int code, String json, Map<String, String> query) throws IOException {
        JsonObject object = new Gson().fromJson(json, JsonObject.class);
        String fields = query.get("fields");
        // With no fields parameter the whole stored metadata is returned. Drive then returns only
        // its default set of kind, id, name and mimeType.
        if (fields != null && !fields.isEmpty()) {
            JsonObject kept = new JsonObject();
            Matcher m = Pattern.compile("(\\w+)(?:\\(([^)]*)\\))?").matcher(fields);
            while (m.find()) {
                JsonElement value = object.get(m.group(1));
                if (value != null && m.group(2) != null && value.isJsonArray()) {
                    JsonArray array = new JsonArray();
                    for (JsonElement item : value.getAsJsonArray()) {
                        JsonObject part = new JsonObject();
                        for (String name : m.group(2).split(",")) {
                            JsonElement inner = item.getAsJsonObject().get(name.trim());
                            if (inner != null) part.add(name.trim(), inner);
                        }
                        array.add(part);
                    }
                    value = array;
                }
                if (value != null) kept.add(m.group(1), value);
            }
            object = kept;
        }
        byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendError(HttpExchange ex, int code, String reason, String message) throws IOException {
        String json = "{\"error\":{\"code\":" + code + ",\"message\":" + new Gson().toJson(message)
                + ",\"errors\":[{\"reason\":\"" + reason + "\",\"message\":" + new Gson().toJson(message) + "}]}}";
        send(ex, code, json, new HashMap<>());
    }
}
