// A stand-in of the app's server for local runs and tests: small Gson helpers shared by its handlers.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

final class Json {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Json() {
    }

    static JsonElement parse(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new HttpError(400, "body is not JSON");
        }
    }

    static JsonObject parseObject(String text) {
        if (text == null || text.isBlank()) {
            throw new HttpError(400, "JSON body required");
        }
        JsonElement e = parse(text);
        if (!e.isJsonObject()) {
            throw new HttpError(400, "JSON object required");
        }
        return e.getAsJsonObject();
    }

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.add((String) keyValues[i], el(keyValues[i + 1]));
        }
        return o;
    }

    static JsonElement el(Object v) {
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        return GSON.toJsonTree(v);
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object i : items) {
            a.add(el(i));
        }
        return a;
    }

    static boolean has(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }

    static long lng(JsonObject o, String key, long dflt) {
        return has(o, key) ? o.get(key).getAsLong() : dflt;
    }

    static double dbl(JsonObject o, String key, double dflt) {
        return has(o, key) ? o.get(key).getAsDouble() : dflt;
    }

    static boolean bool(JsonObject o, String key) {
        return has(o, key) && o.get(key).getAsBoolean();
    }

    static JsonObject o(JsonObject o, String key) {
        return has(o, key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    static JsonArray a(JsonObject o, String key) {
        return has(o, key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : a) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : a) {
            list.add(e.getAsString());
        }
        return list;
    }

    static List<String> strings(JsonObject o, String key) {
        return strings(a(o, key));
    }
}
