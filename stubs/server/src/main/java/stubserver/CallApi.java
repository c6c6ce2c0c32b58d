// A stand-in of the app's server for local runs and tests: call lists, call details, comments,
// replies, reactions, voice comments, chat, listen later, sharing, feedback requests, transcript
// search in a call and meeting uploads.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class CallApi {
    private static final Set<String> VISIBILITIES = Set.of("PUBLIC", "PRIVATE", "OPT_IN_USERS", "INHERIT");
    private final StubServer server;
    private final Store store;

    CallApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("GET", "v1/home/recent-calls", true, this::recentCalls);
        server.route("GET", "v1/user/listen-later-call-items", true, this::listenLaterItems);
        server.route("PUT", "v1/call/listen-later-status", true, this::listenLaterStatus);
        server.route("GET", "v1/call/details", true, r -> store.callDetails(store.visibleCall(r.user, r.needLong("call-id")), r.user, server::mediaPath));
        server.route("GET", "v1/call/comments-and-chat-messages", true, this::commentsAndChat);
        server.route("POST", "v1/call/comments", true, r -> postComment(r, r.json(), null));
        server.route("PUT", "v1/call/comments", true, this::editComment);
        server.route("DELETE", "v1/call/comments", true, this::deleteComment);
        server.route("POST", "v1/call/comments/voice", true, this::postVoiceComment);
        server.route("PUT", "v1/call/reaction", true, this::react);
        server.route("GET", "v1/call/collaborators", true, this::collaborators);
        server.route("POST", "v1/call/share-internally", true, this::share);
        server.route("PUT", "v1/call/request-feedback", true, this::requestFeedback);
        server.route("GET", "v1/call/external-share-link", true, this::externalLink);
        server.route("GET", "v1/call/search", true, r -> Json.arr(hits(store, store.visibleCall(r.user, r.needLong("call-id")), List.of(r.need("phrase")), 100)));
        server.route("GET", "v1/call/search-for-tracker", true, this::trackerHits);
        server.route("POST", "v1/call/upload-meeting", true, this::uploadMeeting);
    }

    private Object recentCalls(Req r) {
        String scope = r.need("scope");
        if (!Set.of("my", "team", "company").contains(scope)) {
            throw new HttpError(400, "scope must be my, team or company");
        }
        String team = Json.str(r.user, "team");
        List<JsonObject> calls = store.callsIn(store.workspaces(r.user, r.q("workspace-id"))).stream().filter(c -> {
            JsonObject owner = store.user(Json.str(c, "ownerId"));
            switch (scope) {
                case "my":
                    return r.userId().equals(Json.str(owner, "id"));
                case "team":
                    return team != null && team.equals(Json.str(owner, "team"));
                default:
                    return true;
            }
        }).limit(50).collect(Collectors.toList());
        return Json.arr(calls.stream().map(c -> store.callItem(c, r.user)).collect(Collectors.toList()));
    }

    private Object listenLaterItems(Req r) {
        Set<Long> workspaces = store.workspaces(r.user, r.q("workspace-id"));
        List<Long> ids = new ArrayList<>(store.listenLater.get(r.userId()));
        java.util.Collections.reverse(ids);
        JsonArray items = new JsonArray();
        for (long id : ids) {
            JsonObject call = store.calls.get(id);
            if (call != null && workspaces.contains(call.get("workspaceId").getAsLong())) {
                items.add(store.callItem(call, r.user));
            }
        }
        return items;
    }

    private Object listenLaterStatus(Req r) {
        JsonObject call = store.visibleCall(r.user, r.needLong("call-id"));
        String mark = r.need("mark");
        if (!mark.equals("true") && !mark.equals("false")) {
            throw new HttpError(400, "mark must be true or false");
        }
        LinkedHashSet<Long> list = store.listenLater.get(r.userId());
        long id = call.get("id").getAsLong();
        list.remove(id);
        if (Boolean.parseBoolean(mark)) {
            list.add(id);
        }
        return Json.obj("callId", id, "listenLater", list.contains(id));
    }

    private Object commentsAndChat(Req r) {
        JsonObject call = store.visibleCall(r.user, r.needLong("call-id"));
        long id = call.get("id").getAsLong();
        List<JsonObject> comments = store.visibleComments(r.user, id).stream()
                .map(c -> store.commentJson(c, server::mediaPath)).collect(Collectors.toList());
        JsonArray chat = new JsonArray();
        int i = 0;
        for (JsonElement e : Json.a(call, "chat")) {
            JsonArray m = e.getAsJsonArray();
            JsonObject speaker = store.speakerInfo(call, m.get(0).getAsLong());
            String at = Instant.ofEpochMilli((long) (m.get(1).getAsDouble() * 1000)).toString();
            chat.add(Json.obj("id", id * 1000 + (++i), "callId", id, "providerReportedAttendeeId", m.get(0).getAsLong(),
                    "fullName", speaker != null ? Json.str(speaker, "name") : "Guest", "pointInTime", at, "originalPointInTime", at,
                    "message", m.get(2).getAsString(), "affiliation", speaker != null ? Json.str(speaker, "affiliation") : "UNCLASSIFIED"));
        }
        return Json.obj("comments", Json.arr(comments), "chatMessages", chat);
    }

    private JsonObject findComment(Req r, String commentId) {
        for (List<JsonObject> list : store.comments.values()) {
            for (JsonObject c : list) {
                if (Json.str(c, "id").equals(commentId)) {
                    store.visibleCall(r.user, c.get("callId").getAsLong());
                    if (!store.visibleComments(r.user, c.get("callId").getAsLong()).contains(c)) {
                        throw new HttpError(403, "comment not visible to you");
                    }
                    return c;
                }
            }
        }
        throw new HttpError(404, "no comment " + commentId);
    }

    /** Applies a CallCommentDraft's fields to a stored comment, checking each. */
    private void applyDraft(Req r, JsonObject call, JsonObject c, JsonObject draft, boolean voice) {
        String text = Json.str(draft, "text");
        if (!voice && (text == null || text.isBlank())) {
            throw new HttpError(400, "comment text required");
        }
        String visibility = Json.has(draft, "visibilityType") ? Json.str(draft, "visibilityType") : "PUBLIC";
        if (!VISIBILITIES.contains(visibility)) {
            throw new HttpError(400, "unknown visibilityType " + visibility);
        }
        List<String> optIn = Json.strings(draft, "optInUserIds");
        Set<String> colleagues = store.users.values().stream().filter(u -> Json.str(u, "companyId").equals(Json.str(r.user, "companyId")))
                .map(u -> Json.str(u, "id")).collect(Collectors.toSet());
        if (!colleagues.containsAll(optIn) || !colleagues.containsAll(Store.mentions(text))) {
            throw new HttpError(400, "opt-in and mentioned users must be colleagues");
        }
        if (Json.has(draft, "pointInTimeSec")) {
            long at = draft.get("pointInTimeSec").getAsLong();
            if (at < 0 || at > Json.lng(call, "durationSec", 0)) {
                throw new HttpError(400, "pointInTimeSec outside the call");
            }
            c.addProperty("atSec", at);
        }
        c.addProperty("text", text);
        c.addProperty("visibility", visibility);
        c.add("optIn", Json.arr(optIn));
    }

    private Object postComment(Req r, JsonObject draft, byte[] audio) {
        JsonObject call = store.visibleCall(r.user, r.needLong("call-id"));
        long callId = call.get("id").getAsLong();
        JsonObject c = Json.obj("id", store.newId("c-"), "callId", callId, "by", r.userId(), "_t", System.currentTimeMillis(), "reactions", new JsonObject());
        String replyTo = Json.str(draft, "replyToCommentId");
        if (replyTo != null) {
            JsonObject parent = findComment(r, replyTo);
            if (parent.get("callId").getAsLong() != callId) {
                throw new HttpError(400, "reply to a comment of another call");
            }
            c.addProperty("replyTo", replyTo);
        }
        applyDraft(r, call, c, draft, audio != null);
        if (audio != null) {
            c.addProperty("voice", true);
            c.addProperty("audioDurationSec", Json.dbl(draft, "audioDurationSec", 0));
            store.uploads.put("comment/" + Json.str(c, "id"), audio);
        }
        store.comments.get(callId).add(c);
        store.addCommentEvents(c);
        return store.commentJson(c, server::mediaPath);
    }

    private Object postVoiceComment(Req r) {
        Map<String, Object[]> parts = r.multipart();
        Object[] file = parts.get("commentAudioFile");
        Object[] meta = parts.get("commentMetadata");
        if (file == null || meta == null || ((byte[]) file[1]).length == 0) {
            throw new HttpError(400, "commentAudioFile and commentMetadata parts required");
        }
        return postComment(r, Json.parseObject(new String((byte[]) meta[1], StandardCharsets.UTF_8)), (byte[]) file[1]);
    }

    private JsonObject ownComment(Req r) {
        store.visibleCall(r.user, r.needLong("call-id"));
        JsonObject c = findComment(r, r.need("comment-id"));
        if (c.get("callId").getAsLong() != r.needLong("call-id")) {
            throw new HttpError(404, "comment is not on that call");
        }
        if (!r.userId().equals(Json.str(c, "by"))) {
            throw new HttpError(403, "only its author may change a comment");
        }
        return c;
    }

    private Object editComment(Req r) {
        JsonObject c = ownComment(r);
        List<String> before = Store.mentions(Json.str(c, "text"));
        applyDraft(r, store.calls.get(c.get("callId").getAsLong()), c, r.json(), Json.bool(c, "voice"));
        long callId = c.get("callId").getAsLong();
        List<String> added = Store.mentions(Json.str(c, "text")).stream().filter(id -> !before.contains(id) && !id.equals(r.userId())
                && store.visibleComments(store.user(id), callId).contains(c)).collect(Collectors.toList());
        if (!added.isEmpty()) {
            store.addEvent("MENTION", r.userId(), added, callId, System.currentTimeMillis());
        }
        return store.commentJson(c, server::mediaPath);
    }

    /** Deletes a comment with its replies. */
    private Object deleteComment(Req r) {
        JsonObject c = ownComment(r);
        List<JsonObject> list = store.comments.get(c.get("callId").getAsLong());
        Set<String> gone = new LinkedHashSet<>(List.of(Json.str(c, "id")));
        boolean more = true;
        while (more) {
            more = list.stream().filter(x -> gone.contains(Json.str(x, "replyTo"))).map(x -> gone.add(Json.str(x, "id"))).reduce(false, Boolean::logicalOr);
        }
        list.removeIf(x -> gone.contains(Json.str(x, "id")));
        gone.forEach(id -> store.uploads.remove("comment/" + id));
        return Json.obj("deleted", Json.arr(gone));
    }

    private Object react(Req r) {
        JsonObject c = findComment(r, r.need("comment-id"));
        JsonObject body = r.json();
        String emoji = Json.str(body, "reaction");
        String action = Json.str(body, "action");
        if (emoji == null || emoji.isBlank() || !("INCREASE".equals(action) || "DECREASE".equals(action))) {
            throw new HttpError(400, "reaction and action (INCREASE or DECREASE) required");
        }
        JsonObject reactions = c.getAsJsonObject("reactions");
        List<String> who = Json.strings(reactions, emoji);
        who.remove(r.userId());
        if ("INCREASE".equals(action)) {
            who.add(r.userId());
        }
        if (who.isEmpty()) {
            reactions.remove(emoji);
        } else {
            reactions.add(emoji, Json.arr(who));
        }
        return store.commentJson(c, server::mediaPath);
    }

    private Object collaborators(Req r) {
        JsonObject call = store.visibleCall(r.user, r.needLong("call-id"));
        Set<String> ids = new LinkedHashSet<>();
        ids.add(Json.str(call, "ownerId"));
        for (JsonObject s : Json.objects(Json.a(call, "speakers"))) {
            if (Json.has(s, "userId")) {
                ids.add(Json.str(s, "userId"));
            }
        }
        JsonArray result = new JsonArray();
        for (String id : ids) {
            JsonObject u = store.user(id);
            result.add(Json.obj("owner", id.equals(Json.str(call, "ownerId")), "title", Json.str(u, "title"), "isCallOwnerManuallyEdited", false,
                    "appUserID", id, "emailAddress", Json.str(u, "email"), "firstName", Json.str(u, "firstName"),
                    "lastName", Json.str(u, "lastName"), "companyID", Json.str(u, "companyId"),
                    "companyName", Json.str(store.companyOf(u), "name"), "imageUrl", null));
        }
        return result;
    }

    /** Recipients of a CallShareRequest (recipientIds) or a FeedbackRequest (recipientId). */
    private List<String> recipients(Req r, JsonObject body) {
        List<String> ids = new ArrayList<>(Json.strings(body, "recipientIds"));
        if (Json.has(body, "recipientId")) {
            ids.add(Json.str(body, "recipientId"));
        }
        if (ids.isEmpty()) {
            throw new HttpError(400, "no recipients");
        }
        for (String id : ids) {
            JsonObject u = store.user(id);
            if (u == null || !Json.str(u, "companyId").equals(Json.str(r.user, "companyId"))) {
                throw new HttpError(400, "recipient " + id + " is not a colleague");
            }
        }
        return ids;
    }

    private Object share(Req r) {
        return notify(r, "SHARE", "share");
    }

    private Object requestFeedback(Req r) {
        return notify(r, "FEEDBACK_REQUEST", "feedback-request");
    }

    private Object notify(Req r, String type, String record) {
        JsonObject call = store.visibleCall(r.user, r.needLong("call-id"));
        JsonObject body = r.json();
        List<String> to = recipients(r, body);
        store.addEvent(type, r.userId(), to, call.get("id").getAsLong(), System.currentTimeMillis());
        store.record(record, Json.obj("callId", call.get("id").getAsLong(), "by", r.userId(), "to", Json.arr(to),
                "note", Json.str(body, "note")));
        return Json.obj("recipients", Json.arr(to));
    }

    private Object externalLink(Req r) {
        store.visibleCall(r.user, r.needLong("call-id"));
        return r.origin + "/share?t=" + server.tokens.random();
    }

    /** TranscriptHit for every turn that holds one of the phrases (case-insensitive). */
    static List<JsonObject> hits(Store store, JsonObject call, List<String> phrases, int max) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonArray t : Store.turns(call)) {
            String text = t.get(3).getAsString();
            if (hits.size() < max && phrases.stream().anyMatch(p -> !p.isBlank() && Store.containsIgnoreCase(text, p.trim()))) {
                JsonObject speaker = store.speakerInfo(call, t.get(0).getAsLong());
                hits.add(Json.obj("startTimeSec", t.get(1).getAsDouble(), "endTimeSec", t.get(2).getAsDouble(), "snippet", text,
                        "speakerId", t.get(0).getAsLong(), "speakerName", speaker != null ? Json.str(speaker, "name") : null,
                        "speakerAffiliation", speaker != null ? Json.str(speaker, "affiliation") : "UNCLASSIFIED"));
            }
        }
        return hits;
    }

    private Object trackerHits(Req r) {
        JsonObject call = store.visibleCall(r.user, r.needLong("call-id"));
        String trackerId = r.need("tracker-id");
        JsonObject tracker = store.trackers.stream().filter(t -> Json.str(t, "id").equals(trackerId)).findFirst()
                .orElseThrow(() -> new HttpError(404, "no tracker " + trackerId));
        return Json.obj("trackerTitle", Json.str(tracker, "title"), "searchFragments", Json.arr(hits(store, call, Json.strings(tracker, "keywords"), 100)));
    }

    /** A meeting recorded on the phone becomes a call of its recorder; a second upload of one recording adds nothing. */
    private Object uploadMeeting(Req r) {
        String recordingId = r.need("recording_id");
        r.need("upload_id");
        Map<String, Object[]> parts = r.multipart();
        Object[] file = parts.get("callAudioFile");
        if (file == null || ((byte[]) file[1]).length == 0) {
            throw new HttpError(400, "callAudioFile part required");
        }
        JsonObject meta = parts.containsKey("metaData") ? Json.parseObject(new String((byte[]) parts.get("metaData")[1], StandardCharsets.UTF_8)) : new JsonObject();
        for (JsonObject c : store.calls.values()) {
            if (recordingId.equals(Json.str(c, "recordingId")) && r.userId().equals(Json.str(c, "ownerId"))) {
                return store.callItem(c, r.user);
            }
        }
        long id = store.newNumericId();
        long duration = 0;
        String start = Json.str(meta, "startTime");
        String end = Json.str(meta, "endTime");
        try {
            duration = start != null && end != null ? Math.max(0, Instant.parse(end).getEpochSecond() - Instant.parse(start).getEpochSecond()) : 0;
        } catch (RuntimeException ignored) {
            // Times in another form leave the duration unknown until the recording is analysed.
        }
        String title = Json.str(meta, "title");
        JsonObject call = Json.obj("id", id, "workspaceId", store.workspacesOf(r.user).iterator().next(),
                "title", title != null && !title.isBlank() ? title : "Mobile recording", "ownerId", r.userId(), "_t", System.currentTimeMillis(),
                "durationSec", duration, "status", "ANALYZING", "mediaType", "AUDIO", "provider", "mobile-recording", "recordingId", recordingId,
                "speakers", Json.arr(List.of(Json.obj("id", 1, "userId", r.userId()))), "transcript", new JsonArray(), "chat", new JsonArray());
        store.calls.put(id, call);
        store.comments.put(id, new ArrayList<>());
        store.uploads.put("call/" + id, (byte[]) file[1]);
        store.record("meeting-upload", Json.obj("callId", id, "recordingId", recordingId, "uploadId", r.q("upload_id"), "metaData", meta,
                "bytes", ((byte[]) file[1]).length));
        return store.callItem(call, r.user);
    }
}
