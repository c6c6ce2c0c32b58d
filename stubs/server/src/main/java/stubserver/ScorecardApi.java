// A stand-in of the app's server for local runs and tests: scorecards of a call, per reviewed
// speaker, and the answers a reviewer posts (checked against the scorecard's questions).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class ScorecardApi {
    private final StubServer server;
    private final Store store;

    ScorecardApi(StubServer server) {
        this.server = server;
        this.store = server.store;
        // The data files hold answers by question; keep them in the AnsweredScorecard shape.
        List<JsonObject> full = new ArrayList<>();
        for (JsonObject s : store.answeredScorecards) {
            JsonObject sc = blank(template(s.get("scorecardId").getAsLong()), s.get("callId").getAsLong(),
                    store.user(Json.str(s, "answeredBy")), store.user(Json.str(s, "reviewed")));
            sc.addProperty("id", s.get("id").getAsLong());
            sc.addProperty("isPublished", true);
            sc.addProperty("visibilityType", Json.str(s, "visibility"));
            sc.add("visibilityAppUserIds", Json.a(s, "optIn"));
            sc.addProperty("lastUpdateTime", Instant.ofEpochMilli(s.get("_t").getAsLong()).toString());
            JsonObject given = Json.o(s, "answers");
            for (JsonObject a : Json.objects(sc.getAsJsonArray("answers"))) {
                JsonObject g = Json.o(given, Json.str(a, "questionRevisionId"));
                if (g != null) {
                    a.addProperty("id", store.newId("a-"));
                    g.entrySet().forEach(e -> a.add(e.getKey(), e.getValue()));
                }
            }
            full.add(sc);
        }
        store.answeredScorecards.clear();
        store.answeredScorecards.addAll(full);
    }

    void register() {
        server.route("GET", "v1/scorecards/call-scorecards", true, this::callScorecards);
        server.route("GET", "v1/scorecards/call-speakers-answered-scorecards", true, this::speakersScorecards);
        server.route("POST", "v1/scorecards/call-answered-scorecard", true, this::answer);
    }

    private JsonObject template(long id) {
        return store.scorecardTemplates.stream().filter(t -> t.get("id").getAsLong() == id).findFirst()
                .orElseThrow(() -> new HttpError(400, "no scorecard " + id));
    }

    /** An unanswered AnsweredScorecard of a template, for a reviewer and a reviewed user. */
    private JsonObject blank(JsonObject t, long callId, JsonObject by, JsonObject reviewed) {
        List<JsonObject> answers = new ArrayList<>();
        int index = 0;
        for (JsonObject q : Json.objects(Json.a(t, "questions"))) {
            answers.add(Json.obj("id", null, "questionRevisionId", Json.str(q, "revisionId"), "questionText", Json.str(q, "text"),
                    "isOverall", Json.bool(q, "overall"), "index", (double) index++, "score", null, "na", null, "answerText", null,
                    "questionType", Json.str(q, "type"), "rangeMax", Json.lng(q, "rangeMax", 0)));
        }
        return Json.obj("id", null, "scoreCardId", t.get("id").getAsLong(), "scorecardName", Json.str(t, "name"), "callId", callId,
                "answeredBy", Long.parseLong(Json.str(by, "id")), "answeredByFirstName", Json.str(by, "firstName"),
                "answeredByLastName", Json.str(by, "lastName"), "answeredByImgUrl", null,
                "userBeingReviewed", Long.parseLong(Json.str(reviewed, "id")), "userBeingReviewedFirstName", Json.str(reviewed, "firstName"),
                "userBeingReviewedLastName", Json.str(reviewed, "lastName"), "isPublished", false, "answers", Json.arr(answers),
                "lastUpdateTime", null, "visibilityType", "PUBLIC", "visibilityAppUserIds", null);
    }

    private boolean visible(JsonObject sc, String userId) {
        String v = Json.str(sc, "visibilityType");
        return Json.str(sc, "answeredBy").equals(userId) || "PUBLIC".equals(v)
                || ("OPT_IN_USERS".equals(v) && Json.strings(sc, "visibilityAppUserIds").contains(userId));
    }

    private JsonObject colleague(Req r, String id) {
        JsonObject u = store.user(id);
        if (u == null || !Json.str(u, "companyId").equals(Json.str(r.user, "companyId"))) {
            throw new HttpError(404, "no such colleague " + id);
        }
        return u;
    }

    /** The call's scorecards for one reviewed user: the reviewer's own answers where given, else blank ones. */
    private Object callScorecards(Req r) {
        JsonObject call = store.visibleCall(r.user, r.needLong("call-id"));
        long callId = call.get("id").getAsLong();
        JsonObject reviewed = colleague(r, r.need("reviewed-user-id"));
        JsonArray result = new JsonArray();
        for (JsonObject t : store.scorecardTemplates) {
            if (t.get("workspaceId").getAsLong() != call.get("workspaceId").getAsLong()) {
                continue;
            }
            JsonObject mine = store.answeredScorecards.stream().filter(s -> s.get("callId").getAsLong() == callId
                    && s.get("scoreCardId").getAsLong() == t.get("id").getAsLong() && Json.str(s, "answeredBy").equals(r.userId())
                    && Json.str(s, "userBeingReviewed").equals(Json.str(reviewed, "id"))).findFirst().orElse(null);
            result.add(mine != null ? mine.deepCopy() : blank(t, callId, r.user, reviewed));
        }
        return result;
    }

    private Object speakersScorecards(Req r) {
        JsonObject call = store.visibleCall(r.user, r.needLong("call-id"));
        long callId = call.get("id").getAsLong();
        JsonArray result = new JsonArray();
        for (JsonObject s : Json.objects(Json.a(call, "speakers"))) {
            JsonObject u = store.user(Json.str(s, "userId"));
            if (u == null) {
                continue;
            }
            List<JsonObject> answered = store.answeredScorecards.stream().filter(sc -> sc.get("callId").getAsLong() == callId
                    && Json.str(sc, "userBeingReviewed").equals(Json.str(u, "id")) && visible(sc, r.userId()))
                    .map(JsonObject::deepCopy).collect(Collectors.toList());
            result.add(Json.obj("speaker", Json.obj("appUserId", Long.parseLong(Json.str(u, "id")), "name", store.fullName(u),
                    "title", Json.str(u, "title"), "isHost", Json.str(u, "id").equals(Json.str(call, "ownerId"))),
                    "answeredScorecards", Json.arr(answered)));
        }
        return result;
    }

    /** Saves a reviewer's answers: new, or replacing the reviewer's earlier answers to that scorecard. */
    private Object answer(Req r) {
        JsonObject call = store.visibleCall(r.user, r.needLong("call-id"));
        long callId = call.get("id").getAsLong();
        JsonObject body = r.json();
        if (Json.has(body, "callId") && body.get("callId").getAsLong() != callId) {
            throw new HttpError(400, "callId differs from call-id");
        }
        JsonObject t = template(Json.lng(body, "scoreCardId", -1));
        JsonObject reviewed = colleague(r, Json.str(body, "userBeingReviewed"));
        String visibility = Json.has(body, "visibilityType") ? Json.str(body, "visibilityType") : "PUBLIC";
        if (!Set.of("PUBLIC", "PRIVATE", "OPT_IN_USERS").contains(visibility)) {
            throw new HttpError(400, "unknown visibilityType " + visibility);
        }
        JsonObject sc = blank(t, callId, r.user, reviewed);
        Map<String, JsonObject> given = Json.objects(Json.a(body, "answers")).stream()
                .collect(Collectors.toMap(a -> String.valueOf(Json.str(a, "questionRevisionId")), a -> a, (a, b) -> b));
        for (JsonObject a : Json.objects(sc.getAsJsonArray("answers"))) {
            JsonObject g = given.remove(Json.str(a, "questionRevisionId"));
            if (g == null) {
                continue;
            }
            boolean na = Json.bool(g, "na");
            Long score = Json.has(g, "score") ? g.get("score").getAsLong() : null;
            long max = "BOOLEAN".equals(Json.str(a, "questionType")) ? 1 : Json.lng(a, "rangeMax", 0);
            long min = "BOOLEAN".equals(Json.str(a, "questionType")) ? 0 : 1;
            if (!na && score != null && score >= 0 && (score < min || score > max)) {
                throw new HttpError(400, "score " + score + " out of range for " + Json.str(a, "questionRevisionId"));
            }
            a.addProperty("id", store.newId("a-"));
            a.addProperty("na", na);
            a.add("score", Json.el(na ? null : score));
            a.addProperty("answerText", Json.str(g, "answerText"));
        }
        if (!given.isEmpty()) {
            throw new HttpError(400, "unknown questions " + given.keySet());
        }
        JsonElement overall = Json.objects(sc.getAsJsonArray("answers")).stream().filter(a -> Json.bool(a, "isOverall"))
                .map(a -> a.get("score")).findFirst().orElse(null);
        if (overall != null && overall.isJsonNull()) {
            throw new HttpError(400, "the overall question must be answered");
        }
        JsonObject earlier = store.answeredScorecards.stream().filter(s -> s.get("callId").getAsLong() == callId
                && s.get("scoreCardId").getAsLong() == t.get("id").getAsLong() && Json.str(s, "answeredBy").equals(r.userId())
                && Json.str(s, "userBeingReviewed").equals(Json.str(reviewed, "id"))).findFirst().orElse(null);
        sc.addProperty("id", earlier != null ? earlier.get("id").getAsLong() : store.newNumericId());
        sc.addProperty("isPublished", true);
        sc.addProperty("visibilityType", visibility);
        sc.add("visibilityAppUserIds", "OPT_IN_USERS".equals(visibility) ? Json.a(body, "visibilityAppUserIds") : com.google.gson.JsonNull.INSTANCE);
        sc.addProperty("lastUpdateTime", Instant.now().toString());
        store.answeredScorecards.remove(earlier);
        store.answeredScorecards.add(sc);
        return sc.deepCopy();
    }
}
