// A stand-in of the app's server for local runs and tests: one HTTP request as its handlers see it
// (query parameters, JSON or multipart body, the signed-in user).
package stubserver;

import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {
    final String method;
    /** The path from its first known root on ("v1/call/details"), whatever prefix the base URL has. */
    final String path;
    final Map<String, String> query;
    final Map<String, String> headers;
    final byte[] body;
    /** "http://host:port" as the client addressed the server. */
    final String origin;
    JsonObject user;
    JsonObject claims;

    Req(String method, String path, String rawQuery, Map<String, String> headers, byte[] body, String origin) {
        this.method = method;
        this.path = path;
        this.query = parseQuery(rawQuery);
        this.headers = headers;
        this.body = body;
        this.origin = origin;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    String q(String name) {
        return query.get(name);
    }

    String need(String name) {
        String v = query.get(name);
        if (v == null || v.isEmpty()) {
            throw new HttpError(400, "missing query parameter " + name);
        }
        return v;
    }

    long needLong(String name) {
        return toLong(need(name), name);
    }

    int intParam(String name, int dflt, int min, int max) {
        String v = query.get(name);
        if (v == null) {
            return dflt;
        }
        long n = toLong(v, name);
        if (n < min || n > max) {
            throw new HttpError(400, name + " must be between " + min + " and " + max);
        }
        return (int) n;
    }

    static long toLong(String v, String name) {
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, name + " is not a number: " + v);
        }
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    JsonObject json() {
        return Json.parseObject(text());
    }

    String userId() {
        return Json.str(user, "id");
    }

    /** Parts of a multipart/form-data body: name -> {filename (or null), bytes}. */
    Map<String, Object[]> multipart() {
        String type = headers.getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || b < 0) {
            throw new HttpError(400, "multipart body required");
        }
        byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Object[]> parts = new HashMap<>();
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attr(head, "name");
            if (name != null) {
                parts.put(name, new Object[]{attr(head, "filename"), content});
            }
            pos = next;
        }
        return parts;
    }

    private static String attr(String head, String key) {
        for (String piece : head.split(";|\r\n")) {
            String p = piece.trim();
            if (p.startsWith(key + "=")) {
                return p.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
