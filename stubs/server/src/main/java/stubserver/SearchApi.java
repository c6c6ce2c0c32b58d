// A stand-in of the app's server for local runs and tests: search suggestions, paged call search
// (phrase, title, suggestion, saved query), saved queries and the notifications feed.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class SearchApi {
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    private final StubServer server;
    private final Store store;

    SearchApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("GET", "v1/home/completion-suggestions", true, this::suggestions);
        server.route("GET", "v1/home/search-by-phrase", true, r -> {
            String text = r.need("query-text");
            return page(r, text, c -> !CallApi.hits(store, c, List.of(text), 1).isEmpty(), List.of(text));
        });
        server.route("GET", "v1/home/search-by-title", true, r -> {
            String text = r.need("query-text");
            return page(r, text, c -> Store.containsIgnoreCase(Json.str(c, "title"), text), List.of());
        });
        server.route("GET", "v1/home/search-by-compound-suggestion", true, this::byCompound);
        server.route("GET", "v1/home/search-by-query-id", true, this::bySavedQuery);
        server.route("GET", "v1/home/persistent-query-list", true, r -> Json.arr(savedQueries(r).stream()
                .map(q -> Json.obj("id", Json.str(q, "id"), "name", Json.str(q, "name"), "isPublic", Json.bool(q, "isPublic")))
                .collect(Collectors.toList())));
        server.route("GET", "v1/home/activities", true, this::activities);
    }

    /** The outside people (name or company) who speak on a call. */
    private List<String> customers(JsonObject call) {
        List<String> names = new ArrayList<>();
        for (JsonObject s : Json.objects(Json.a(call, "speakers"))) {
            if (!Json.has(s, "userId") && Json.has(s, "company")) {
                names.add(Json.str(s, "name"));
                names.add(Json.str(s, "company"));
            }
        }
        return names;
    }

    private static List<String> hashtags(List<JsonObject> comments) {
        List<String> tags = new ArrayList<>();
        for (JsonObject c : comments) {
            Matcher m = HASHTAG.matcher(String.valueOf(Json.str(c, "text")));
            while (m.find()) {
                tags.add(m.group(1).toLowerCase());
            }
        }
        return tags;
    }

    /** CompoundSearchSuggestion by category; ids name what the search then filters on. */
    private Object suggestions(Req r) {
        String text = r.need("text").trim();
        List<JsonObject> calls = store.callsIn(store.workspacesOf(r.user));
        Map<String, Map<String, Set<String>>> found = new LinkedHashMap<>();
        for (String cat : List.of("ACCOUNT", "CUSTOMER", "CALL_OWNER", "TRACKER", "COMMENT_HASHTAG")) {
            found.put(cat, new LinkedHashMap<>());
        }
        for (JsonObject call : calls) {
            String callId = Json.str(call, "id");
            JsonObject account = store.accounts.get(Json.str(call, "accountId"));
            if (account != null && Store.containsIgnoreCase(Json.str(account, "name"), text)) {
                found.get("ACCOUNT").computeIfAbsent(Json.str(account, "name"), k -> new LinkedHashSet<>()).add(Json.str(account, "id"));
            }
            for (String name : customers(call)) {
                if (Store.containsIgnoreCase(name, text)) {
                    found.get("CUSTOMER").computeIfAbsent(name, k -> new LinkedHashSet<>()).add(callId);
                }
            }
            JsonObject owner = store.user(Json.str(call, "ownerId"));
            if (Store.containsIgnoreCase(store.fullName(owner), text)) {
                found.get("CALL_OWNER").computeIfAbsent(store.fullName(owner), k -> new LinkedHashSet<>()).add(Json.str(owner, "id"));
            }
            for (String tag : hashtags(store.visibleComments(r.user, call.get("id").getAsLong()))) {
                if (Store.containsIgnoreCase("#" + tag, text)) {
                    found.get("COMMENT_HASHTAG").computeIfAbsent("#" + tag, k -> new LinkedHashSet<>()).add(tag);
                }
            }
        }
        for (JsonObject t : store.trackers) {
            if (Store.containsIgnoreCase(Json.str(t, "title"), text)) {
                found.get("TRACKER").computeIfAbsent(Json.str(t, "title"), k -> new LinkedHashSet<>()).add(Json.str(t, "id"));
            }
        }
        JsonArray result = new JsonArray();
        found.forEach((cat, byName) -> byName.entrySet().stream().limit(5).forEach(e ->
                result.add(Json.obj("name", e.getKey(), "simpleCategory", cat, "ids", Json.arr(e.getValue())))));
        return result;
    }

    private Object byCompound(Req r) {
        JsonObject s = Json.parseObject(r.need("suggestion-json"));
        String name = Json.str(s, "name");
        Set<String> ids = new LinkedHashSet<>(Json.strings(s, "ids"));
        String category = String.valueOf(Json.str(s, "simpleCategory"));
        switch (category) {
            case "ACCOUNT":
                return page(r, name, c -> ids.contains(Json.str(c, "accountId")), List.of());
            case "CUSTOMER":
                return page(r, name, c -> ids.contains(Json.str(c, "id")) || customers(c).contains(name), List.of());
            case "CALL_OWNER":
                return page(r, name, c -> ids.contains(Json.str(c, "ownerId")), List.of());
            case "TRACKER": {
                List<String> words = store.trackers.stream().filter(t -> ids.contains(Json.str(t, "id")))
                        .flatMap(t -> Json.strings(t, "keywords").stream()).collect(Collectors.toList());
                return page(r, name, c -> !CallApi.hits(store, c, words, 1).isEmpty(), words);
            }
            case "COMMENT_HASHTAG":
                return page(r, name, c -> hashtags(store.visibleComments(r.user, c.get("id").getAsLong())).stream().anyMatch(ids::contains), List.of());
            case "TRANSCRIPT":
                return page(r, name, c -> !CallApi.hits(store, c, List.of(name), 1).isEmpty(), List.of(name));
            default:
                return page(r, name, c -> Store.containsIgnoreCase(Json.str(c, "title"), name), List.of());
        }
    }

    private List<JsonObject> savedQueries(Req r) {
        return store.savedQueries.stream().filter(q -> Json.bool(q, "isPublic") || r.userId().equals(Json.str(q, "ownerId")))
                .collect(Collectors.toList());
    }

    /** A saved query holds any of: phrase (transcript), title, ownerIds, accountIds; all must match. */
    private Object bySavedQuery(Req r) {
        String id = r.need("query-id");
        JsonObject q = savedQueries(r).stream().filter(x -> Json.str(x, "id").equals(id)).findFirst()
                .orElseThrow(() -> new HttpError(404, "no saved query " + id));
        String phrase = Json.str(q, "phrase");
        String title = Json.str(q, "title");
        List<String> owners = Json.strings(q, "ownerIds");
        List<String> accounts = Json.strings(q, "accountIds");
        Predicate<JsonObject> match = c -> (phrase == null || !CallApi.hits(store, c, List.of(phrase), 1).isEmpty())
                && (title == null || Store.containsIgnoreCase(Json.str(c, "title"), title))
                && (owners.isEmpty() || owners.contains(Json.str(c, "ownerId")))
                && (accounts.isEmpty() || accounts.contains(Json.str(c, "accountId")));
        return page(r, Json.str(q, "name"), match, phrase != null ? List.of(phrase) : List.of());
    }

    /** CallSearchResult: one page (current-page from 0) of the matching calls, newest first. */
    private JsonObject page(Req r, String queryName, Predicate<JsonObject> match, List<String> phrases) {
        int size = r.intParam("page-length", 20, 1, 100);
        int page = r.intParam("current-page", 0, 0, 100000);
        List<JsonObject> all = store.callsIn(store.workspaces(r.user, r.q("workspace-id"))).stream().filter(match).collect(Collectors.toList());
        JsonArray items = new JsonArray();
        all.stream().skip((long) page * size).limit(size).forEach(c -> {
            JsonObject item = store.callItem(c, r.user);
            item.add("searchFragments", phrases.isEmpty() ? null : Json.arr(CallApi.hits(store, c, phrases, 3)));
            items.add(item);
        });
        return Json.obj("pageOfCalls", items, "totalHits", all.size(), "queryName", queryName);
    }

    /** CallWithActivities per call (newest first), each with one ActivityEvent per type naming who acted. */
    private Object activities(Req r) {
        Set<String> types = r.q("types-filter") == null ? Set.of("COMMENT", "FEEDBACK_REQUEST", "SHARE", "MENTION")
                : Set.of(r.q("types-filter").split(","));
        Set<Long> workspaces = store.workspaces(r.user, r.q("workspace-id"));
        Map<Long, Map<String, List<JsonObject>>> byCall = new LinkedHashMap<>();
        store.events.stream()
                .filter(e -> types.contains(Json.str(e, "type")) && Json.strings(e, "targets").contains(r.userId()))
                .sorted(Comparator.comparingLong((JsonObject e) -> e.get("_t").getAsLong()).reversed())
                .forEach(e -> {
                    JsonObject call = store.calls.get(e.get("callId").getAsLong());
                    if (call != null && workspaces.contains(call.get("workspaceId").getAsLong())) {
                        byCall.computeIfAbsent(e.get("callId").getAsLong(), k -> new LinkedHashMap<>())
                                .computeIfAbsent(Json.str(e, "type"), k -> new ArrayList<>()).add(e);
                    }
                });
        JsonArray result = new JsonArray();
        byCall.forEach((callId, byType) -> {
            List<JsonObject> acts = new ArrayList<>();
            byType.forEach((type, list) -> {
                Set<String> names = new LinkedHashSet<>();
                list.forEach(e -> names.add(store.fullName(store.user(Json.str(e, "actor")))));
                acts.add(Json.obj("type", type, "time", store.date(list.get(0).get("_t").getAsLong()), "names", Json.arr(names)));
            });
            result.add(Json.obj("call", store.callItem(store.calls.get(callId), r.user), "activities", Json.arr(acts)));
        });
        return result;
    }
}
