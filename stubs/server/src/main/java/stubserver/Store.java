// A stand-in of the app's server for local runs and tests: the in-memory state, read from the data
// files at start, and the JSON shapes of the app's model classes built from it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Store {
    static final long DAY = 24L * 3600 * 1000;
    /** Company id the app treats as its own staff (ExtendedUserDetails.isInternalCompany). */
    static final String INTERNAL_COMPANY = "262834820328732";
    private static final Pattern MENTION = Pattern.compile("@\\[([^\\]]*)\\]\\((\\d+)\\)");

    final long now = System.currentTimeMillis();
    /** Start of the day (UTC) the server started: the data files' times count from it. */
    final long today = now - Math.floorMod(now, DAY);

    final Map<String, JsonObject> companies = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<Long, JsonObject> calls = new LinkedHashMap<>();
    final Map<Long, List<JsonObject>> comments = new HashMap<>();
    final Map<String, LinkedHashSet<Long>> listenLater = new HashMap<>();
    /** "userId:callId" -> last position played, in seconds. */
    final Map<String, Double> played = new HashMap<>();
    final List<JsonObject> events = new ArrayList<>();
    final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    final List<JsonObject> boards;
    final Map<String, JsonObject> folders = new LinkedHashMap<>();
    final List<JsonObject> scorecardTemplates;
    final List<JsonObject> answeredScorecards;
    final List<JsonObject> trackers;
    final List<JsonObject> savedQueries;
    final Map<String, JsonObject> notificationSettings = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, List<String>> records = new LinkedHashMap<>();
    private long nextId = 100000;

    Store(Path dataDir) {
        JsonObject u = load(dataDir, "users.json");
        for (JsonObject c : Json.objects(Json.a(u, "companies"))) {
            companies.put(Json.str(c, "id"), c);
        }
        for (JsonObject user : Json.objects(Json.a(u, "users"))) {
            String id = Json.str(user, "id");
            users.put(id, user);
            listenLater.put(id, new LinkedHashSet<>());
            for (JsonElement e : Json.a(user, "listenLater")) {
                listenLater.get(id).add(e.getAsLong());
            }
            notificationSettings.put(id, Json.has(user, "notificationSettings")
                    ? user.getAsJsonObject("notificationSettings") : defaultNotificationSettings());
        }
        for (JsonObject call : Json.objects(Json.a(load(dataDir, "calls.json"), "calls"))) {
            long id = call.get("id").getAsLong();
            call.addProperty("_t", at(call));
            calls.put(id, call);
            List<JsonObject> list = new ArrayList<>();
            long end = call.get("_t").getAsLong() + Json.lng(call, "durationSec", 0) * 1000;
            for (JsonObject c : Json.objects(Json.a(call, "comments"))) {
                c.addProperty("callId", id);
                c.addProperty("_t", Json.has(c, "daysAgo") ? at(c) : end + (long) (Json.dbl(c, "hoursAfter", 1) * 3600_000));
                if (!Json.has(c, "reactions")) {
                    c.add("reactions", new JsonObject());
                }
                list.add(c);
            }
            call.remove("comments");
            comments.put(id, list);
        }
        for (JsonObject a : Json.objects(Json.a(load(dataDir, "accounts.json"), "accounts"))) {
            accounts.put(Json.str(a, "id"), a);
            for (JsonObject e : Json.objects(Json.a(a, "emails"))) {
                e.addProperty("_t", at(e));
            }
            for (JsonObject e : Json.objects(Json.a(a, "crmChanges"))) {
                e.addProperty("_t", at(e));
            }
        }
        boards = Json.objects(Json.a(load(dataDir, "deals.json"), "boards"));
        for (JsonObject f : Json.objects(Json.a(load(dataDir, "library.json"), "folders"))) {
            f.addProperty("_t", at(f));
            for (JsonObject item : Json.objects(Json.a(f, "calls"))) {
                item.addProperty("_t", at(item));
            }
            folders.put(Json.str(f, "id"), f);
        }
        JsonObject sc = load(dataDir, "scorecards.json");
        scorecardTemplates = Json.objects(Json.a(sc, "templates"));
        answeredScorecards = Json.objects(Json.a(sc, "answered"));
        for (JsonObject s : answeredScorecards) {
            s.addProperty("_t", at(s));
        }
        JsonObject search = load(dataDir, "search.json");
        trackers = Json.objects(Json.a(search, "trackers"));
        savedQueries = Json.objects(Json.a(search, "savedQueries"));
        for (JsonObject e : Json.objects(Json.a(load(dataDir, "activities.json"), "events"))) {
            e.addProperty("_t", at(e));
            events.add(e);
        }
        // Comments of the data files notify like the ones posted later.
        for (List<JsonObject> list : comments.values()) {
            for (JsonObject c : list) {
                addCommentEvents(c);
            }
        }
    }

    private static JsonObject load(Path dataDir, String name) {
        try {
            if (dataDir != null) {
                return Json.parseObject(Files.readString(dataDir.resolve(name)));
            }
            try (InputStream in = Store.class.getResourceAsStream("/data/" + name)) {
                if (in != null) {
                    return Json.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // Started from another build's test sources without this module's resources.
            for (String dir : new String[]{"stubs/server/src/main/resources/data", "src/main/resources/data"}) {
                Path p = Path.of(dir, name);
                if (Files.exists(p)) {
                    return Json.parseObject(Files.readString(p));
                }
            }
            throw new IllegalStateException("data file not found: " + name);
        } catch (IOException e) {
            throw new IllegalStateException("can't read data file " + name, e);
        }
    }

    /** A data item's time: "daysAgo" (may be negative for the future) and "at" (HH:mm, UTC). */
    long at(JsonObject item) {
        double daysAgo = Json.dbl(item, "daysAgo", 0);
        String at = Json.str(item, "at");
        long time = at != null ? LocalTime.parse(at).toSecondOfDay() * 1000L : 9 * 3600_000L;
        return today - Math.round(daysAgo * DAY) + time;
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    long newNumericId() {
        return nextId++;
    }

    void record(String kind, JsonElement value) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(value.toString());
    }

    // ---------------------------------------------------------------- users and access

    JsonObject user(String id) {
        return id == null ? null : users.get(id);
    }

    JsonObject userByEmail(String email) {
        for (JsonObject u : users.values()) {
            if (Json.str(u, "email").equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    JsonObject companyOf(JsonObject user) {
        return companies.get(Json.str(user, "companyId"));
    }

    String fullName(JsonObject user) {
        return Json.str(user, "firstName") + " " + Json.str(user, "lastName");
    }

    Set<Long> workspacesOf(JsonObject user) {
        return Json.a(user, "workspaces").asList().stream().map(JsonElement::getAsLong).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The workspaces a request may read: the one it names (if the user has it) or all of the user's. */
    Set<Long> workspaces(JsonObject user, String workspaceParam) {
        Set<Long> mine = workspacesOf(user);
        if (workspaceParam == null) {
            return mine;
        }
        long ws = Req.toLong(workspaceParam, "workspace-id");
        if (!mine.contains(ws)) {
            throw new HttpError(403, "not a member of workspace " + ws);
        }
        return Set.of(ws);
    }

    boolean canSeeCall(JsonObject user, JsonObject call) {
        return workspacesOf(user).contains(call.get("workspaceId").getAsLong());
    }

    JsonObject visibleCall(JsonObject user, long callId) {
        JsonObject call = calls.get(callId);
        if (call == null) {
            throw new HttpError(404, "no call " + callId);
        }
        if (!canSeeCall(user, call)) {
            throw new HttpError(403, "call " + callId + " is not in your workspaces");
        }
        return call;
    }

    List<JsonObject> callsIn(Set<Long> workspaces) {
        return calls.values().stream()
                .filter(c -> workspaces.contains(c.get("workspaceId").getAsLong()))
                .filter(c -> !"SCHEDULED".equals(Json.str(c, "status")))
                .sorted(Comparator.comparingLong((JsonObject c) -> c.get("_t").getAsLong()).reversed())
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- shapes of the app's models

    /** ActivityStartDate: the instant in milliseconds plus its parts, in UTC. */
    JsonObject date(long millis) {
        ZonedDateTime d = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneOffset.UTC);
        return Json.obj("epochMillis", millis, "timeZone", "UTC", "year", d.getYear(), "month", d.getMonthValue(),
                "day", d.getDayOfMonth(), "hour", d.getHour(), "minute", d.getMinute(), "second", d.getSecond());
    }

    static String isoDay(long millis) {
        return java.time.Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString();
    }

    /** UserDetails. */
    JsonObject userDetails(JsonObject u) {
        return Json.obj("id", Json.str(u, "id"), "firstName", Json.str(u, "firstName"), "lastName", Json.str(u, "lastName"),
                "title", Json.str(u, "title"), "isManager", Json.bool(u, "isManager"));
    }

    /** CallUserDetails. */
    JsonObject callUserDetails(JsonObject u) {
        JsonObject d = userDetails(u);
        d.addProperty("companyId", Json.str(u, "companyId"));
        d.addProperty("companyName", Json.str(companyOf(u), "name"));
        return d;
    }

    /** ExtendedUserDetails. No user holds a licensed feature. */
    JsonObject extendedUser(JsonObject u) {
        JsonObject d = callUserDetails(u);
        JsonObject company = companyOf(u);
        Set<Long> mine = workspacesOf(u);
        List<JsonObject> ws = Json.objects(Json.a(company, "workspaces")).stream()
                .filter(w -> mine.contains(w.get("id").getAsLong())).collect(Collectors.toList());
        d.addProperty("emailAddress", Json.str(u, "email"));
        d.addProperty("ownerOfCalls", calls.values().stream().anyMatch(c -> Json.str(u, "id").equals(Json.str(c, "ownerId"))));
        d.addProperty("companyType", Json.str(company, "type"));
        d.addProperty("managerId", Json.str(u, "managerId"));
        d.addProperty("teamManager", Json.bool(u, "teamManager"));
        d.add("licensedFeatures", new JsonArray());
        d.add("workspaces", Json.arr(ws));
        d.addProperty("globalAdmin", Json.bool(u, "globalAdmin"));
        d.add("permissions", Json.a(u, "permissions").deepCopy());
        return d;
    }

    /** CompanySettings. */
    JsonObject companySettings(JsonObject u) {
        JsonObject c = companyOf(u);
        return Json.obj("locale", Json.str(c, "locale"), "currencySymbol", Json.str(c, "currencySymbol"),
                "currencyCode", Json.str(c, "currencyCode"), "subdomain", Json.str(c, "subdomain"),
                "integrations", Json.obj("crmIntegration", Json.bool(c, "crmIntegration"), "emailImport", Json.bool(c, "emailImport")));
    }

    static JsonObject defaultNotificationSettings() {
        return Json.obj("callCompletedEnabled", true, "feedbackRequestedEnabled", true, "callSharedEnabled", true,
                "newCommentsOnCallEnabled", true, "userMentionedInCommentEnabled", true);
    }

    /** A call's speaker from the data: either a user of the company or an outside person. */
    JsonObject speakerInfo(JsonObject call, long speakerId) {
        for (JsonObject s : Json.objects(Json.a(call, "speakers"))) {
            if (s.get("id").getAsLong() == speakerId) {
                JsonObject u = user(Json.str(s, "userId"));
                if (u != null) {
                    return Json.obj("id", speakerId, "userId", Json.str(u, "id"), "name", fullName(u), "title", Json.str(u, "title"),
                            "companyName", Json.str(companyOf(u), "name"), "email", Json.str(u, "email"), "affiliation", "COMPANY");
                }
                return Json.obj("id", speakerId, "userId", null, "name", Json.str(s, "name"), "title", Json.str(s, "title"),
                        "companyName", Json.str(s, "company"), "email", Json.str(s, "email"),
                        "affiliation", Json.has(s, "company") ? "NON_COMPANY" : "UNCLASSIFIED");
            }
        }
        return null;
    }

    /** Transcript turns: [speakerId (0 = unidentified), startSec, endSec, text]. */
    static List<JsonArray> turns(JsonObject call) {
        List<JsonArray> list = new ArrayList<>();
        for (JsonElement e : Json.a(call, "transcript")) {
            list.add(e.getAsJsonArray());
        }
        return list;
    }

    /** Speaker: segments, talk time and share are worked out from the transcript turns. */
    List<JsonObject> speakers(JsonObject call) {
        double total = 0;
        Map<Long, List<JsonObject>> segments = new LinkedHashMap<>();
        for (JsonArray t : turns(call)) {
            total += t.get(2).getAsDouble() - t.get(1).getAsDouble();
            segments.computeIfAbsent(t.get(0).getAsLong(), k -> new ArrayList<>())
                    .add(Json.obj("startTimeSec", t.get(1).getAsDouble(), "endTimeSec", t.get(2).getAsDouble()));
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject s : Json.objects(Json.a(call, "speakers"))) {
            long id = s.get("id").getAsLong();
            JsonObject sp = speakerInfo(call, id);
            List<JsonObject> segs = segments.getOrDefault(id, List.of());
            double talk = segs.stream().mapToDouble(g -> g.get("endTimeSec").getAsDouble() - g.get("startTimeSec").getAsDouble()).sum();
            sp.addProperty("talkTime", talk);
            sp.addProperty("talkPercentage", total > 0 ? Math.round(talk * 100 / total) : 0);
            sp.add("segments", Json.arr(segs));
            sp.addProperty("isPrimary", Json.str(call, "ownerId").equals(Json.str(sp, "userId")));
            result.add(sp);
        }
        return result;
    }

    JsonObject opportunity(String id) {
        for (JsonObject a : accounts.values()) {
            for (JsonObject o : Json.objects(Json.a(a, "opportunities"))) {
                if (Json.str(o, "id").equals(id)) {
                    return o;
                }
            }
        }
        return null;
    }

    private static JsonObject dealStage(JsonObject opp, String stage) {
        boolean current = stage == null;
        return Json.obj("stage", current ? Json.str(opp, "stage") : stage, "amount", opp.get("amount").getAsInt(),
                "isClosed", current && !"OPEN".equals(Json.str(opp, "status")), "isWon", current && "WON".equals(Json.str(opp, "status")));
    }

    private JsonObject listenData(JsonObject call, String userId) {
        Double pos = played.get(userId + ":" + call.get("id").getAsLong());
        long duration = Json.lng(call, "durationSec", 0);
        double progress = pos == null || duration == 0 ? 0 : Math.min(1.0, pos / duration);
        return Json.obj("progress", progress, "lastTimePlayedSec", pos);
    }

    /** The comments a user may read: public ones, own ones, and the opt-in ones naming the user. */
    List<JsonObject> visibleComments(JsonObject user, long callId) {
        String uid = Json.str(user, "id");
        List<JsonObject> all = comments.getOrDefault(callId, List.of());
        Map<String, JsonObject> byId = new HashMap<>();
        all.forEach(c -> byId.put(Json.str(c, "id"), c));
        return all.stream().filter(c -> {
            JsonObject root = c;
            while ("INHERIT".equals(Json.str(root, "visibility")) && byId.containsKey(Json.str(root, "replyTo"))) {
                root = byId.get(Json.str(root, "replyTo"));
            }
            String v = Json.str(root, "visibility");
            return uid.equals(Json.str(c, "by")) || uid.equals(Json.str(root, "by")) || "PUBLIC".equals(v) || "INHERIT".equals(v)
                    || ("OPT_IN_USERS".equals(v) && (Json.strings(root, "optIn").contains(uid) || mentions(Json.str(root, "text")).contains(uid)));
        }).collect(Collectors.toList());
    }

    /** User ids named with the app's mention markup "@[Full Name](id)". */
    static List<String> mentions(String text) {
        List<String> ids = new ArrayList<>();
        Matcher m = MENTION.matcher(text == null ? "" : text);
        while (m.find()) {
            ids.add(m.group(2));
        }
        return ids;
    }

    /** CallItem. */
    JsonObject callItem(JsonObject call, JsonObject viewer) {
        JsonObject owner = user(Json.str(call, "ownerId"));
        JsonObject opp = Json.has(call, "opportunityId") ? opportunity(Json.str(call, "opportunityId")) : null;
        JsonObject account = accounts.get(Json.str(call, "accountId"));
        long id = call.get("id").getAsLong();
        return Json.obj("id", id, "title", Json.str(call, "title"), "owner", userDetails(owner), "status", Json.str(call, "status"),
                "accountOrLeadName", account != null ? Json.str(account, "name") : null,
                "opportunityAmount", opp != null ? opp.get("amount").getAsInt() : 0,
                "opportunityStage", opp != null ? Json.str(opp, "stage") : null,
                "durationInSeconds", Json.lng(call, "durationSec", 0), "isImported", false,
                "callProvider", Json.str(call, "provider"), "mediaType", Json.str(call, "mediaType"), "posterPath", null,
                "numberOfComments", visibleComments(viewer, id).size(), "epochTimeInfo", date(call.get("_t").getAsLong()),
                "joinCallUrl", "RECORDING".equals(Json.str(call, "status")) ? Json.str(call, "joinUrl") : null,
                "listenData", listenData(call, Json.str(viewer, "id")), "callMediaStreamUrlPrefix", null);
    }

    /** CallDetails; media paths are relative to the server and signed. */
    JsonObject callDetails(JsonObject call, JsonObject viewer, Media media) {
        JsonObject item = callItem(call, viewer);
        long id = call.get("id").getAsLong();
        JsonObject owner = user(Json.str(call, "ownerId"));
        List<JsonObject> contexts = new ArrayList<>();
        JsonObject account = accounts.get(Json.str(call, "accountId"));
        if (account != null) {
            JsonObject opp = Json.has(call, "opportunityId") ? opportunity(Json.str(call, "opportunityId")) : null;
            contexts.add(Json.obj("companyName", Json.str(account, "name"), "opportunityName", opp != null ? Json.str(opp, "name") : null,
                    "opportunityStatusAtCall", opp != null ? dealStage(opp, Json.has(call, "stageAtCall") ? Json.str(call, "stageAtCall") : Json.str(opp, "stage")) : null,
                    "opportunityStatusNow", opp != null ? dealStage(opp, null) : null));
        }
        List<JsonObject> unidentified = new ArrayList<>();
        for (JsonArray t : turns(call)) {
            if (t.get(0).getAsLong() == 0) {
                unidentified.add(Json.obj("startTimeSec", t.get(1).getAsDouble(), "endTimeSec", t.get(2).getAsDouble()));
            }
        }
        List<JsonObject> related = new ArrayList<>();
        for (JsonElement r : Json.a(call, "related")) {
            JsonObject rc = calls.get(r.getAsLong());
            if (rc != null && canSeeCall(viewer, rc)) {
                related.add(callItem(rc, viewer));
            }
        }
        boolean live = "RECORDING".equals(Json.str(call, "status"));
        String audio = live ? null : media.path("call/" + id);
        String uid = Json.str(viewer, "id");
        JsonObject d = Json.obj("id", id, "title", Json.str(call, "title"), "owner", callUserDetails(owner), "status", Json.str(call, "status"),
                "customerAccounts", Json.arr(contexts), "customerLeads", new JsonArray(),
                "durationInSeconds", Json.lng(call, "durationSec", 0), "isImported", false, "callProvider", Json.str(call, "provider"),
                "mediaType", Json.str(call, "mediaType"), "posterPath", null, "numberOfComments", item.get("numberOfComments"),
                "epochTimeInfo", item.get("epochTimeInfo"), "videoAndAudioUrl", audio, "audioUrl", audio,
                "speakers", Json.arr(speakers(call)), "unIdentifiedSegments", Json.arr(unidentified), "relatedCalls", Json.arr(related),
                "topicSegments", new JsonArray(), "mainTopic", Json.str(call, "mainTopic"), "language", Json.str(call, "language"),
                "hasSearchSupport", !turns(call).isEmpty(), "externalShareExpirationInDays", 30,
                "lastTimePlayedSec", played.get(uid + ":" + id), "listenData", item.get("listenData"),
                "joinCallUrl", item.get("joinCallUrl"), "numberOfChatMessages", Json.a(call, "chat").size());
        boolean isOwner = uid.equals(Json.str(call, "ownerId"));
        d.add("userPermissions", Json.obj("viewCallContent", true, "editTitle", isOwner, "externalShareCall", true,
                "addToLibrary", Json.bool(viewer, "teamManager"), "listenLater", true, "fillScorecard", !live,
                "accessSfdc", account != null, "viewAccountPage", Json.strings(viewer, "permissions").contains("VIEW_ACCOUNT_PERMISSION"),
                "manageScorecards", Json.bool(viewer, "teamManager"), "purgeCall", false, "downloadCallRecording", !live));
        return d;
    }

    /** CallComment. */
    JsonObject commentJson(JsonObject c, Media media) {
        Map<String, JsonElement> reactions = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("reactions").entrySet()) {
            List<JsonObject> who = new ArrayList<>();
            for (String uid : Json.strings(e.getValue().getAsJsonArray())) {
                JsonObject u = user(uid);
                who.add(Json.obj("id", uid, "name", u != null ? fullName(u) : uid));
            }
            reactions.put(e.getKey(), Json.arr(who));
        }
        JsonObject react = new JsonObject();
        reactions.forEach(react::add);
        String id = Json.str(c, "id");
        boolean voice = Json.bool(c, "voice");
        String replyTo = Json.str(c, "replyTo");
        return Json.obj("id", id, "type", replyTo != null ? "REPLY" : "NONE", "text", Json.str(c, "text"),
                "pointInTimeSec", Json.has(c, "atSec") ? c.get("atSec").getAsLong() : null, "replyToCommentId", replyTo,
                "visibilityType", Json.str(c, "visibility"), "audioDurationSec", Json.dbl(c, "audioDurationSec", 0),
                "audioUrl", voice ? media.path("comment/" + id) : null, "commenter", userDetails(user(Json.str(c, "by"))),
                "optInUsers", Json.arr(usersOf(Json.strings(c, "optIn"))), "mentionedUsers", Json.arr(usersOf(mentions(Json.str(c, "text")))),
                "creationTime", date(c.get("_t").getAsLong()), "reactions", react,
                "replyOnProviderMessageId", Json.has(c, "replyOnChat") ? c.get("replyOnChat").getAsLong() : null, "published", true);
    }

    List<JsonObject> usersOf(Collection<String> ids) {
        return ids.stream().map(this::user).filter(u -> u != null).map(this::userDetails).collect(Collectors.toList());
    }

    /** The notices a comment gives: the call's owner hears of it, and each user it mentions, if they may read it. */
    void addCommentEvents(JsonObject c) {
        long callId = c.get("callId").getAsLong();
        String by = Json.str(c, "by");
        List<String> owner = new ArrayList<>(List.of(Json.str(calls.get(callId), "ownerId")));
        List<String> mentioned = new ArrayList<>(mentions(Json.str(c, "text")));
        for (List<String> targets : List.of(owner, mentioned)) {
            targets.removeIf(id -> id.equals(by) || user(id) == null || !visibleComments(user(id), callId).contains(c));
        }
        if (!owner.isEmpty()) {
            addEvent("COMMENT", by, owner, callId, c.get("_t").getAsLong());
        }
        if (!mentioned.isEmpty()) {
            addEvent("MENTION", by, mentioned, callId, c.get("_t").getAsLong());
        }
    }

    void addEvent(String type, String actor, List<String> targets, long callId, long time) {
        events.add(Json.obj("type", type, "actor", actor, "targets", Json.arr(targets), "callId", callId, "_t", time));
    }

    static boolean containsIgnoreCase(String text, String part) {
        return text != null && part != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** Signs media paths so the player and the download manager can fetch them without a token. */
    interface Media {
        String path(String item);
    }
}
