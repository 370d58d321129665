/*
 * Part of the stub server that replaces the app's REST server and the social networks' APIs:
 * one request and its response.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stub server that stands in for the app's own REST server and the social networks'
 * APIs (see StubServer). One HTTP request and the response built for it: the parameters of the
 * query, of a form or multipart body and the top level of a JSON body are read alike through
 * param(); the response is kept in memory until StubServer sends it.
 */
final class Call {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final String method;
    final String host;
    /** Decoded path, repeated slashes collapsed, no trailing slash (except "/"). */
    final String path;
    final String rawPath;
    final String rawQuery;
    final Map<String, List<String>> headers;
    final byte[] body;
    final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    final Map<String, Part> files = new LinkedHashMap<String, Part>();
    JsonObject json;
    JsonArray jsonArray;
    /** The segments matched by '*' in the last successful route(). */
    final List<String> args = new ArrayList<String>();

    int status = 200;
    String contentType;
    byte[] out = new byte[0];
    final Map<String, String> outHeaders = new LinkedHashMap<String, String>();

    static final class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;
    }

    Call(String method, String host, String rawPath, String rawQuery, Map<String, List<String>> headers, byte[] body) {
        this.method = method.toUpperCase(Locale.US);
        this.host = host;
        this.rawPath = rawPath == null ? "/" : rawPath;
        this.rawQuery = rawQuery;
        this.headers = headers;
        this.body = body == null ? new byte[0] : body;
        this.path = normalize(decode(this.rawPath, false));
        parseQuery(rawQuery, params);
        parseBody();
    }

    private static String normalize(String p) {
        String result = p.replaceAll("/{2,}", "/");
        if (!result.startsWith("/")) {
            result = "/" + result;
        }
        if (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    static String decode(String s, boolean plusIsSpace) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException e) {
            // A malformed escape such as "%zz" or a lone trailing "%" makes URLDecoder throw
            // IllegalArgumentException. Here that exception is caught and the text is returned
            // undecoded instead of failing the request.
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    static void parseQuery(String query, Map<String, List<String>> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
            add(into, name, value);
        }
    }

    private static void add(Map<String, List<String>> into, String name, String value) {
        List<String> values = into.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            into.put(name, values);
        }
        values.add(value);
    }

    private void parseBody() {
        if (body.length == 0) {
            return;
        }
        String type = header("Content-Type");
        String lower = type == null ? "" : type.toLowerCase(Locale.US);
        if (lower.startsWith("multipart/")) {
            parseMultipart(type);
        } else if (lower.startsWith("application/x-www-form-urlencoded")) {
            // Form bodies are always decoded as UTF-8. Any charset parameter in the Content-Type
            // header is not looked at.
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        } else {
            // As with forms, any charset named in Content-Type is ignored, and the body is read as
            // UTF-8 before the JSON check.
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    JsonElement element = new JsonParser().parse(text);
                    if (element.isJsonObject()) {
                        json = element.getAsJsonObject();
                    } else if (element.isJsonArray()) {
                        jsonArray = element.getAsJsonArray();
                    }
                } catch (RuntimeException e) {
                    // not JSON after all: the body stays available as bytes
                }
            }
        }
    }

    private void parseMultipart(String type) {
        String boundary = null;
        for (String piece : type.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase(Locale.US).startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            readPart(start, end);
            pos = next;
        }
    }

    private int skipLineEnd(int i) {
        if (i < body.length && body[i] == '\r') {
            i++;
        }
        if (i < body.length && body[i] == '\n') {
            i++;
        }
        return i;
    }

    private void readPart(int start, int end) {
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int split = indexOf(body, blank, start);
        int dataStart = split + 4;
        if (split < 0 || split > end) {
            split = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            dataStart = split + 2;
            if (split < 0 || split > end) {
                return;
            }
        }
        Part part = new Part();
        String head = new String(body, start, split - start, StandardCharsets.UTF_8);
        for (String line : head.split("\r?\n")) {
            String lower = line.toLowerCase(Locale.US);
            if (lower.startsWith("content-disposition:")) {
                part.name = attribute(line, "name");
                part.fileName = attribute(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                part.contentType = line.substring(13).trim();
            }
        }
        part.data = Arrays.copyOfRange(body, dataStart, Math.max(dataStart, end));
        if (part.name == null) {
            return;
        }
        if (part.fileName != null || (part.contentType != null && !part.contentType.startsWith("text/"))) {
            // Text fields keep every value given under a name. File parts are stored one per name,
            // so a later part with the same name replaces the earlier one.
            files.put(part.name, part);
        } else {
            add(params, part.name, new String(part.data, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String line, String name) {
        for (String piece : line.split(";")) {
            String p = piece.trim();
            if (p.startsWith(name + "=")) {
                String value = p.substring(name.length() + 1);
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- reading

    String header(String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    /** A query, form or multipart parameter, else a top-level JSON string/number/boolean. */
    String param(String name) {
        List<String> values = params.get(name);
        if (values != null && !values.isEmpty()) {
            return values.get(0);
        }
        if (json != null && json.has(name) && json.get(name).isJsonPrimitive()) {
            return json.get(name).getAsString();
        }
        return null;
    }

    String param(String name, String fallback) {
        String value = param(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    JsonObject object(String name) {
        if (json != null && json.has(name) && json.get(name).isJsonObject()) {
            return json.getAsJsonObject(name);
        }
        return null;
    }

    /** An "OAuth ..." Authorization header parameter (OAuth 1), percent-decoded. */
    String oauthParam(String name) {
        String auth = header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "OAuth ", 0, 6)) {
            for (String piece : auth.substring(6).split(",")) {
                String p = piece.trim();
                int eq = p.indexOf('=');
                if (eq > 0 && p.substring(0, eq).trim().equals(name)) {
                    String value = p.substring(eq + 1).trim();
                    if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                        value = value.substring(1, value.length() - 1);
                    }
                    return decode(value, false);
                }
            }
        }
        return param(name);
    }

    /** The token of an "Authorization: Bearer ..." (or "OAuth <token>") header. */
    String bearer() {
        String auth = header("Authorization");
        if (auth == null) {
            return null;
        }
        if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return auth.substring(7).trim();
        }
        if (auth.regionMatches(true, 0, "OAuth ", 0, 6) && !auth.contains("=")) {
            return auth.substring(6).trim();
        }
        return null;
    }

    /**
     * Matches method and path against a pattern like "/1/users/*" ('*' takes one segment, a
     * trailing "**" the rest). On a match the wildcard segments are in args.
     */
    boolean route(String wantedMethod, String pattern) {
        if (!wantedMethod.equals("ANY") && !wantedMethod.equals(method)) {
            return false;
        }
        return matches(path, pattern);
    }

    /**
     * Like route(), against a path the caller has trimmed (a version prefix or a ".json" taken
     * off).
     */
    boolean is(String somePath, String wantedMethod, String pattern) {
        return method.equals(wantedMethod) && matches(somePath, pattern);
    }

    boolean matches(String somePath, String pattern) {
        String[] have = somePath.equals("/") ? new String[0] : somePath.substring(1).split("/");
        String[] want = pattern.equals("/") ? new String[0] : pattern.substring(1).split("/");
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("**")) {
                StringBuilder rest = new StringBuilder();
                for (int j = i; j < have.length; j++) {
                    rest.append(j > i ? "/" : "").append(have[j]);
                }
                found.add(rest.toString());
                args.clear();
                args.addAll(found);
                return true;
            }
            if (i >= have.length) {
                return false;
            }
            if (want[i].equals("*")) {
                found.add(have[i]);
            } else if (!want[i].equals(have[i])) {
                return false;
            }
        }
        if (have.length != want.length) {
            return false;
        }
        args.clear();
        args.addAll(found);
        return true;
    }

    String arg(int i) {
        return args.get(i);
    }

    // ---- writing

    void json(int code, Object value) {
        status = code;
        contentType = "application/json; charset=utf-8";
        out = (value instanceof JsonElement ? value.toString() : GSON.toJson(value)).getBytes(StandardCharsets.UTF_8);
    }

    void text(int code, String type, String text) {
        status = code;
        contentType = type;
        out = text.getBytes(StandardCharsets.UTF_8);
    }

    void bytes(int code, String type, byte[] data) {
        status = code;
        contentType = type;
        out = data;
    }

    void redirect(int code, String location) {
        status = code;
        contentType = "text/plain; charset=utf-8";
        outHeaders.put("Location", location);
        out = ("Moved to " + location).getBytes(StandardCharsets.UTF_8);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
