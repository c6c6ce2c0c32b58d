// A stand-in of the app's server for local runs and tests: starts the JDK's HTTP server on
// 127.0.0.1, checks access tokens, routes each endpoint the app calls to its handler and serves media.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in of the app's server. {@link #start(int)} runs it in-process (port 0 picks a free
 * port); {@link #main(String[])} runs it as a program: {@code StubServer [port] [dataFolder]}.
 */
public final class StubServer {
    private static final Set<String> ROOTS = Set.of("v1", "media", "sso");

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A non-JSON answer: media or a redirect. */
    static final class Raw {
        final int status;
        final String type;
        final byte[] bytes;
        final Map<String, String> headers = new HashMap<>();

        Raw(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> open = new java.util.HashSet<>();
    final Store store;
    final Tokens tokens;
    private final HttpServer http;
    private final ExecutorService executor;
    private volatile boolean maintenance;

    private StubServer(int port, Path dataDir) throws IOException {
        store = new Store(dataDir);
        tokens = new Tokens(store);
        new AuthApi(this).register();
        new CallApi(this).register();
        new SearchApi(this).register();
        new CrmApi(this).register();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(8, task -> {
            Thread t = new Thread(task, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1 with the data files of its classpath (port 0 = any free port). */
    public static StubServer start(int port) {
        return start(port, null);
    }

    /** Starts the stand-in with the data files of a folder (null = the classpath's data/). */
    public static StubServer start(int port, Path dataDir) {
        try {
            return new StubServer(port, dataDir);
        } catch (IOException e) {
            throw new IllegalStateException("can't start the stand-in server on port " + port, e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("Stand-in server listening on " + server.baseUrl() + " (Ctrl-C stops it)");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** While on, every v1/ call answers 503 (the app's maintenance dialog). */
    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** Lifetime of access tokens issued from now on (default 12 hours). */
    public void setAccessTokenTtlSeconds(long seconds) {
        tokens.accessTtlSeconds = seconds;
    }

    /**
     * JSON of the writes no read endpoint shows: "push-registration", "nps", "play-log",
     * "meeting-upload", "share", "feedback-request", "logout".
     */
    public List<String> records(String kind) {
        synchronized (store) {
            return new ArrayList<>(store.records.getOrDefault(kind, List.of()));
        }
    }

    void route(String method, String path, boolean needsToken, Handler h) {
        routes.put(method + " " + path, h);
        if (!needsToken) {
            open.add(method + " " + path);
        }
    }

    /** Signed path of a media item ("call/12", "comment/c-1"), fetched without a token. */
    String mediaPath(String item) {
        return "/media/" + item + "?sig=" + tokens.sign(item);
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            Object result;
            try {
                result = dispatch(ex);
            } catch (HttpError e) {
                result = error(e.status, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                result = error(500, String.valueOf(e));
            }
            if (result instanceof Raw) {
                send(ex, (Raw) result);
            } else {
                JsonElement json = result instanceof JsonElement ? (JsonElement) result : Json.el(result);
                send(ex, new Raw(200, "application/json; charset=utf-8", Json.GSON.toJson(json).getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    private static Raw error(int status, String message) {
        byte[] body = Json.obj("error", message).toString().getBytes(StandardCharsets.UTF_8);
        return new Raw(status, "application/json; charset=utf-8", body);
    }

    private Object dispatch(HttpExchange ex) throws Exception {
        String[] segments = ex.getRequestURI().getRawPath().split("/");
        int from = 0;
        while (from < segments.length && !ROOTS.contains(segments[from])) {
            from++;
        }
        String path = String.join("/", java.util.Arrays.copyOfRange(segments, from, segments.length));
        Map<String, String> headers = new HashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        String host = headers.getOrDefault("host", "127.0.0.1:" + port());
        Req r = new Req(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), headers, ex.getRequestBody().readAllBytes(), "http://" + host);
        if (path.startsWith("media/")) {
            return media(r, path.substring(6));
        }
        if (maintenance && path.startsWith("v1/")) {
            throw new HttpError(503, "down for maintenance");
        }
        String key = r.method + " " + path;
        Handler h = routes.get(key);
        if (h == null) {
            boolean known = routes.keySet().stream().anyMatch(k -> k.endsWith(" " + path));
            throw new HttpError(known ? 405 : 404, (known ? "method not allowed: " : "no such endpoint: ") + key);
        }
        synchronized (store) {
            if (!open.contains(key)) {
                String auth = headers.get("authorization");
                r.claims = tokens.verify(auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null);
                r.user = r.claims == null ? null : store.user(Json.str(r.claims, "sub"));
                if (r.user == null) {
                    throw new HttpError(401, "missing, expired or revoked access token");
                }
            }
            return h.handle(r);
        }
    }

    private void send(HttpExchange ex, Raw raw) throws IOException {
        ex.getResponseHeaders().set("Content-Type", raw.type);
        raw.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        byte[] bytes = raw.bytes;
        int status = raw.status;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (status == 200 && range != null && range.startsWith("bytes=") && raw.type.startsWith("audio/")) {
            String[] se = range.substring(6).split("-", -1);
            int start = se[0].isEmpty() ? Math.max(0, bytes.length - Integer.parseInt(se[1])) : Integer.parseInt(se[0]);
            int end = se[0].isEmpty() || se[1].isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Integer.parseInt(se[1]));
            if (start >= bytes.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
            bytes = java.util.Arrays.copyOfRange(bytes, start, end + 1);
            status = 206;
        }
        if (raw.type.startsWith("audio/")) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        }
        boolean noBody = "HEAD".equals(ex.getRequestMethod()) || status == 204 || status == 302;
        ex.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private final Map<Long, byte[]> wavCache = new HashMap<>();

    /** Media: a call's audio (a WAV made here: a tone per speaker while they talk) or an uploaded file. */
    private Raw media(Req r, String item) {
        if (!"GET".equals(r.method) && !"HEAD".equals(r.method)) {
            throw new HttpError(405, "media is read-only");
        }
        if (!tokens.sign(item).equals(r.q("sig"))) {
            throw new HttpError(401, "bad media signature");
        }
        synchronized (store) {
            if (item.startsWith("call/")) {
                long id = Req.toLong(item.substring(5), "call");
                byte[] upload = store.uploads.get("call/" + id);
                if (upload != null) {
                    return new Raw(200, "audio/mp4", upload);
                }
                JsonObject call = store.calls.get(id);
                if (call == null) {
                    throw new HttpError(404, "no call " + id);
                }
                return new Raw(200, "audio/wav", wavCache.computeIfAbsent(id, k -> wav(call)));
            }
            byte[] upload = store.uploads.get(item);
            if (upload == null) {
                throw new HttpError(404, "no media " + item);
            }
            return new Raw(200, "audio/mp4", upload);
        }
    }

    /** 8-bit mono PCM at 4 kHz: silence, and a tone for each speaker's turns. */
    static byte[] wav(JsonObject call) {
        int rate = 4000;
        int samples = (int) (Json.lng(call, "durationSec", 0) * rate);
        byte[] b = new byte[44 + samples];
        java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        java.util.Arrays.fill(b, 44, b.length, (byte) 128);
        for (JsonArray t : Store.turns(call)) {
            double freq = 180 + 60 * (t.get(0).getAsLong() % 5);
            int from = (int) (t.get(1).getAsDouble() * rate);
            int to = Math.min(samples, (int) (t.get(2).getAsDouble() * rate));
            for (int i = from; i < to; i++) {
                b[44 + i] = (byte) (128 + 24 * Math.sin(2 * Math.PI * freq * i / rate));
            }
        }
        return b;
    }
}
