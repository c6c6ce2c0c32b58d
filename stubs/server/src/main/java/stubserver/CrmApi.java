// A stand-in of the app's server for local runs and tests: account timelines and e-mails, deal
// boards (filtered, sorted and totalled from the accounts' opportunities) and the call library.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

final class CrmApi {
    /** The board's columns: key, label, FieldValueType. */
    private static final String[][] FIELDS = {
            {"amount", "Amount", "CURRENCY"}, {"stage", "Stage", "STRING"}, {"closeDate", "Close date", "DATE"},
            {"owner", "Owner", "USER_ID"}, {"probability", "Probability", "PERCENTAGE"}, {"calls", "Calls", "INT"},
            {"lastActivity", "Last activity", "DATE"}, {"warnings", "Warnings", "WARNINGS"}};
    private final StubServer server;
    private final Store store;

    CrmApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("GET", "v1/account/details", true, this::accountDetails);
        server.route("GET", "v1/account/email-expanded", true, this::email);
        server.route("GET", "v1/deal/boards", true, this::boards);
        server.route("GET", "v1/deal/board-details", true, this::boardDetails);
        server.route("GET", "v1/home/call-library", true, this::library);
        new ScorecardApi(server).register();
    }

    private void require(JsonObject user, String permission) {
        if (!Json.strings(user, "permissions").contains(permission)) {
            throw new HttpError(403, "missing permission " + permission);
        }
    }

    private JsonObject account(Req r) {
        require(r.user, "VIEW_ACCOUNT_PERMISSION");
        String id = r.q("account-id");
        JsonObject account = id != null ? store.accounts.get(id) : store.accounts.values().stream()
                .filter(a -> Json.str(a, "crmId").equals(r.need("crm-id")) && Json.str(a, "crmObjectType").equals(r.need("crm-object-type")))
                .findFirst().orElse(null);
        if (account == null) {
            throw new HttpError(404, "no such account");
        }
        if (!store.workspaces(r.user, r.q("workspace-id")).contains(account.get("workspaceId").getAsLong())) {
            throw new HttpError(403, "account is not in your workspace");
        }
        return account;
    }

    private LocalDate startDay() {
        return java.time.Instant.ofEpochMilli(store.today).atZone(ZoneOffset.UTC).toLocalDate();
    }

    private long dayStart(long millis) {
        return millis - Math.floorMod(millis, Store.DAY);
    }

    private String isoDate(long daysFromNow) {
        return startDay().plusDays(daysFromNow).toString();
    }

    private long closeMillis(JsonObject opp) {
        return startDay().plusDays(Json.lng(opp, "closeInDays", 0)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private List<JsonObject> accountCalls(JsonObject user, JsonObject account) {
        return store.calls.values().stream().filter(c -> Json.str(account, "id").equals(Json.str(c, "accountId")) && store.canSeeCall(user, c))
                .collect(Collectors.toList());
    }

    private JsonObject participant(JsonObject call, JsonObject speaker) {
        JsonObject s = store.speakerInfo(call, speaker.get("id").getAsLong());
        long id = Json.has(s, "userId") ? Long.parseLong(Json.str(s, "userId")) : s.get("id").getAsLong();
        return Json.obj("id", id, "name", Json.str(s, "name"), "title", Json.str(s, "title"), "companyName", Json.str(s, "companyName"),
                "email", Json.str(s, "email"), "imageUrl", null, "isHost", Json.str(call, "ownerId").equals(Json.str(s, "userId")));
    }

    /** The account's timeline items (AccountActivityItem subclasses), newest first. */
    private List<JsonObject> timeline(JsonObject user, JsonObject account) {
        List<JsonObject> items = new ArrayList<>();
        long accountId = account.get("id").getAsLong();
        for (JsonObject e : Json.objects(Json.a(account, "emails"))) {
            items.add(Json.obj("type", "EMAIL", "activityId", Json.str(e, "id"), "accountId", accountId, "direction", Json.str(e, "direction"),
                    "timeZone", "UTC", "dateParts", store.date(e.get("_t").getAsLong()), "subject", Json.str(e, "subject"),
                    "from", Json.o(e, "from"), "recipientEmails", Json.a(e, "to"), "synopsis", Json.str(e, "synopsis"),
                    "emailTags", Json.a(e, "tags"), "_t", e.get("_t")));
        }
        for (JsonObject c : accountCalls(user, account)) {
            List<JsonObject> speakers = Json.objects(Json.a(c, "speakers"));
            JsonObject owner = speakers.stream().filter(s -> Json.str(c, "ownerId").equals(Json.str(s, "userId"))).findFirst().orElse(speakers.get(0));
            JsonObject with = speakers.stream().filter(s -> !Json.has(s, "userId")).findFirst().orElse(null);
            List<String> us = new ArrayList<>();
            List<String> them = new ArrayList<>();
            speakers.forEach(s -> {
                JsonObject info = store.speakerInfo(c, s.get("id").getAsLong());
                if (Json.has(info, "email")) {
                    (Json.has(info, "userId") ? us : them).add(Json.str(info, "email"));
                }
            });
            JsonObject extended = Json.obj("title", Json.str(c, "title"), "duration", (double) Json.lng(c, "durationSec", 0),
                    "callOwner", participant(c, owner), "callWith", with != null ? participant(c, with) : null,
                    "emailUs", Json.arr(us), "emailsThem", Json.arr(them));
            items.add(Json.obj("type", "CALL", "activityId", Json.str(c, "id"), "accountId", accountId, "direction", "NONE", "timeZone", "UTC",
                    "dateParts", store.date(c.get("_t").getAsLong()), "status", Json.str(c, "status"),
                    "callAccountActivityExtendedData", extended, "_t", c.get("_t")));
        }
        for (JsonObject x : Json.objects(Json.a(account, "crmChanges"))) {
            JsonObject opp = store.opportunity(Json.str(x, "opportunityId"));
            JsonObject prev = Json.o(x, "previous");
            JsonObject previous = prev == null ? null : Json.obj("stage", Json.str(prev, "stage"), "amount", Json.str(prev, "amount"),
                    "closeDate", Json.has(prev, "closeInDays") ? isoDate(Json.lng(prev, "closeInDays", 0)) : null,
                    "probability", Json.has(prev, "probability") ? prev.get("probability").getAsDouble() : null);
            items.add(Json.obj("type", "CRM", "activityId", Json.str(x, "id"), "accountId", accountId, "direction", "NONE", "timeZone", "UTC",
                    "dateParts", store.date(x.get("_t").getAsLong()), "subType", Json.str(x, "subType"),
                    "opportunityId", Json.str(opp, "id"), "opportunityName", Json.str(opp, "name"),
                    "ownerNameNow", store.fullName(store.user(Json.str(opp, "ownerId"))), "previous", previous,
                    "closeDate", Json.has(x, "closeInDays") ? isoDate(Json.lng(x, "closeInDays", 0)) : null,
                    "probability", Json.has(x, "probability") ? x.get("probability").getAsDouble() : null,
                    "stage", Json.str(x, "stage"), "amount", Json.str(x, "amount"),
                    "changeOffset", (store.now - x.get("_t").getAsLong()) / 1000, "_t", x.get("_t")));
        }
        items.sort(Comparator.comparingLong((JsonObject i) -> i.get("_t").getAsLong()).reversed());
        return items;
    }

    /** Resettable per day with activity in the last 20 days (oldest first): inbound e-mails in, outbound e-mails and calls out. */
    private List<JsonObject> dailyActivity(JsonObject user, JsonObject account) {
        TreeMap<Long, int[]> days = new TreeMap<>();
        long from = dayStart(store.now) - 19 * Store.DAY;
        for (JsonObject i : timeline(user, account)) {
            long t = i.get("_t").getAsLong();
            if (t < from || t > store.now || "CRM".equals(Json.str(i, "type"))) {
                continue;
            }
            int[] counts = days.computeIfAbsent(dayStart(t), k -> new int[2]);
            counts["INBOUND".equals(Json.str(i, "direction")) ? 0 : 1]++;
        }
        List<JsonObject> result = new ArrayList<>();
        days.forEach((day, c) -> result.add(Json.obj("inbound", c[0], "outbound", c[1], "startDate", store.date(day))));
        return result;
    }

    private JsonObject opportunityJson(JsonObject user, JsonObject account, JsonObject o) {
        String status = Json.str(o, "status");
        return Json.obj("id", Json.str(o, "id"), "name", Json.str(o, "name"), "crmUrl", Json.str(account, "crmUrl") + "/" + Json.str(o, "id"),
                "crmType", Json.str(account, "crmType"), "isClosed", !"OPEN".equals(status), "isWon", "WON".equals(status),
                "ownerNameNow", store.fullName(store.user(Json.str(o, "ownerId"))), "ownerPhotoNow", null,
                "closeDateNow", store.date(closeMillis(o)), "stageNow", Json.str(o, "stage"),
                "probabilityNow", Json.dbl(o, "probability", 0), "amountNowValue", Json.dbl(o, "amount", 0),
                "activityTimeline", Json.arr(dailyActivity(user, account)));
    }

    /** Account: opportunities and the first page of the timeline, grouped by day. */
    private Object accountDetails(Req r) {
        JsonObject account = account(r);
        int pageLength = r.intParam("page-length", 20, 1, 500);
        List<JsonObject> items = "false".equals(r.q("include-timeline")) ? List.of() : timeline(r.user, account);
        Map<String, JsonArray> firstPage = new LinkedHashMap<>();
        Set<String> pages = new LinkedHashSet<>();
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i);
            String day = Store.isoDay(item.get("_t").getAsLong());
            pages.add(day);
            item.remove("_t");
            if (i < pageLength) {
                firstPage.computeIfAbsent(day, k -> new JsonArray()).add(item);
            }
        }
        JsonObject first = new JsonObject();
        firstPage.forEach(first::add);
        List<JsonObject> opps = Json.objects(Json.a(account, "opportunities")).stream()
                .map(o -> opportunityJson(r.user, account, o)).collect(Collectors.toList());
        JsonObject dflt = opps.stream().filter(o -> Json.str(o, "id").equals(Json.str(account, "defaultOpportunity"))).findFirst().orElse(null);
        return Json.obj("crmType", Json.str(account, "crmType"), "crmObjectType", Json.str(account, "crmObjectType"),
                "id", Json.str(account, "id"), "name", Json.str(account, "name"), "companyId", Json.str(r.user, "companyId"),
                "companyName", Json.str(account, "name"), "crmUrl", Json.str(account, "crmUrl"), "opportunities", Json.arr(opps),
                "pages", Json.arr(pages), "firstPage", first, "defaultOpportunity", dflt);
    }

    private Object email(Req r) {
        JsonObject account = account(r);
        String id = r.need("message-id");
        JsonObject e = Json.objects(Json.a(account, "emails")).stream().filter(x -> Json.str(x, "id").equals(id)).findFirst()
                .orElseThrow(() -> new HttpError(404, "no e-mail " + id));
        return Json.obj("id", id, "from", Json.o(e, "from"), "to", Json.a(e, "to"), "cc", Json.a(e, "cc"),
                "body", Json.str(e, "body"), "quote", Json.str(e, "quote"));
    }

    // ---------------------------------------------------------------- deals

    private Object boards(Req r) {
        require(r.user, "VIEW_DEALS_PERMISSION");
        Set<Long> ws = store.workspaces(r.user, r.q("workspace-id"));
        return Json.arr(store.boards.stream().filter(b -> ws.contains(b.get("workspaceId").getAsLong()))
                .map(b -> Json.obj("id", b.get("id").getAsLong(), "name", Json.str(b, "name"))).collect(Collectors.toList()));
    }

    private boolean inClosePeriod(String period, long closeMillis) {
        String[] p = period.split("_");
        if (p.length != 3) {
            throw new HttpError(400, "unknown close period " + period);
        }
        int months = "MONTH".equals(p[2]) ? 1 : "QUARTER".equals(p[2]) ? 3 : 12;
        LocalDate today = startDay();
        LocalDate start = LocalDate.of(today.getYear(), months == 12 ? 1 : (today.getMonthValue() - 1) / months * months + 1, 1)
                .plusMonths(("PREV".equals(p[1]) ? -1 : "NEXT".equals(p[1]) ? 1 : 0) * (long) months);
        LocalDate close = java.time.Instant.ofEpochMilli(closeMillis).atZone(ZoneOffset.UTC).toLocalDate();
        return !close.isBefore(start) && close.isBefore(start.plusMonths(months));
    }

    private JsonElement fieldValue(JsonObject user, JsonObject account, JsonObject o, String key) {
        List<JsonObject> items = timeline(user, account);
        switch (key) {
            case "amount":
                return Json.el(o.get("amount").getAsDouble());
            case "stage":
                return Json.el(Json.str(o, "stage"));
            case "closeDate":
                return store.date(closeMillis(o));
            case "owner":
                return Json.el(Json.str(o, "ownerId"));
            case "probability":
                return Json.el(Json.dbl(o, "probability", 0));
            case "calls":
                return Json.el(accountCalls(user, account).size());
            case "lastActivity":
                return items.stream().filter(i -> i.get("_t").getAsLong() <= store.now).findFirst()
                        .map(i -> (JsonElement) store.date(i.get("_t").getAsLong())).orElse(com.google.gson.JsonNull.INSTANCE);
            default:
                long quiet = items.stream().filter(i -> i.get("_t").getAsLong() <= store.now).findFirst()
                        .map(i -> (store.now - i.get("_t").getAsLong()) / Store.DAY).orElse(999L);
                List<String> warnings = new ArrayList<>();
                if (quiet >= 14) {
                    warnings.add("No activity for " + quiet + " days");
                }
                if ("OPEN".equals(Json.str(o, "status")) && Json.lng(o, "closeInDays", 0) < 0) {
                    warnings.add("Close date passed");
                }
                return Json.el(String.join("; ", warnings));
        }
    }

    /** BoardDetails for the board, after the overrides (owner, statuses, close period, sort). */
    private Object boardDetails(Req r) {
        require(r.user, "VIEW_DEALS_PERMISSION");
        long boardId = r.needLong("board-id");
        Set<Long> ws = store.workspaces(r.user, r.q("workspace-id"));
        JsonObject board = store.boards.stream().filter(b -> b.get("id").getAsLong() == boardId).findFirst()
                .orElseThrow(() -> new HttpError(404, "no board " + boardId));
        if (!ws.contains(board.get("workspaceId").getAsLong())) {
            throw new HttpError(403, "board is not in your workspace");
        }
        String overridesJson = r.q("board-overrides-json") != null ? r.q("board-overrides-json") : r.q("board-deeplink-json");
        JsonObject ov = overridesJson != null ? Json.parseObject(overridesJson) : new JsonObject();
        JsonObject owner = Json.o(ov, "owner");
        Set<String> owners = new LinkedHashSet<>();
        if (owner != null && Json.has(owner, "ownerId")) {
            owners.add(Json.str(owner, "ownerId"));
            if (Json.bool(owner, "isTeam")) {
                store.users.values().stream().filter(u -> Json.str(owner, "ownerId").equals(Json.str(u, "managerId")))
                        .forEach(u -> owners.add(Json.str(u, "id")));
            }
        }
        List<String> statuses = Json.has(ov, "statuses") ? Json.strings(ov, "statuses") : Json.has(board, "statuses") ? Json.strings(board, "statuses") : List.of("OPEN");
        String period = Json.str(ov, "closePeriod");
        JsonObject sort = Json.o(ov, "sortCriteria") != null ? Json.o(ov, "sortCriteria") : Json.obj("field", Json.obj("key", "amount"), "order", "DESC");
        String sortKey = Json.has(sort, "field") ? Json.str(sort.getAsJsonObject("field"), "key") : "amount";

        List<JsonObject[]> deals = new ArrayList<>();
        for (JsonObject a : store.accounts.values()) {
            if (a.get("workspaceId").getAsLong() != board.get("workspaceId").getAsLong()) {
                continue;
            }
            for (JsonObject o : Json.objects(Json.a(a, "opportunities"))) {
                if ((owners.isEmpty() || owners.contains(Json.str(o, "ownerId"))) && (period == null || inClosePeriod(period, closeMillis(o)))) {
                    deals.add(new JsonObject[]{a, o});
                }
            }
        }
        double[] value = new double[3];
        int[] count = new int[3];
        for (JsonObject[] d : deals) {
            int i = List.of("OPEN", "WON", "LOST").indexOf(Json.str(d[1], "status"));
            value[i] += d[1].get("amount").getAsDouble();
            count[i]++;
        }
        Comparator<JsonObject[]> order = Comparator.comparing(d -> {
            JsonElement v = fieldValue(r.user, d[0], d[1], sortKey);
            return v.isJsonObject() ? String.format("%020d", v.getAsJsonObject().get("epochMillis").getAsLong())
                    : v.isJsonNull() ? "" : v.getAsJsonPrimitive().isNumber() ? String.format("%020.2f", v.getAsDouble()) : v.getAsString();
        });
        if (!"ASC".equals(Json.str(sort, "order"))) {
            order = order.reversed();
        }
        JsonArray rows = new JsonArray();
        deals.stream().filter(d -> statuses.contains(Json.str(d[1], "status"))).sorted(order).forEach(d -> {
            JsonArray values = new JsonArray();
            for (String[] f : FIELDS) {
                values.add(fieldValue(r.user, d[0], d[1], f[0]));
            }
            rows.add(Json.obj("id", Json.str(d[1], "id"), "accountId", Json.str(d[0], "id"), "accountName", Json.str(d[0], "name"),
                    "name", Json.str(d[1], "name"), "amount", d[1].get("amount").getAsDouble(), "warnings", Json.a(d[1], "labels"),
                    "status", Json.str(d[1], "status"), "activityTimeline", Json.arr(dailyActivity(r.user, d[0])), "fieldValues", values));
        });
        JsonArray fields = new JsonArray();
        for (String[] f : FIELDS) {
            fields.add(Json.obj("field", Json.obj("key", f[0]), "label", f[1], "valueType", f[2], "sortable", !"WARNINGS".equals(f[2]), "hidden", false));
        }
        JsonObject overrides = Json.obj("owner", owner, "closePeriod", period, "statuses", Json.arr(statuses), "sortCriteria", sort);
        return Json.obj("board", Json.obj("id", boardId, "name", Json.str(board, "name")), "boardId", boardId, "fields", fields,
                "dealList", rows, "overrides", overrides,
                "totals", Json.obj("openValue", value[0], "wonValue", value[1], "lostValue", value[2],
                        "openCount", count[0], "wonCount", count[1], "lostCount", count[2]),
                "description", Json.obj("items", Json.a(board, "description")),
                "activityStartDate", store.date(dayStart(store.now) - 19 * Store.DAY));
    }

    // ---------------------------------------------------------------- library

    private boolean canSeeFolder(Req r, JsonObject f) {
        return "PUBLIC_FOLDER".equals(Json.str(f, "type"))
                || (!"false".equals(r.q("includePrivateFolders")) && r.userId().equals(Json.str(f, "ownerId")));
    }

    private List<JsonObject> folderCalls(Req r, JsonObject f) {
        return Json.objects(Json.a(f, "calls")).stream().filter(i -> {
            JsonObject c = store.calls.get(i.get("callId").getAsLong());
            return c != null && store.canSeeCall(r.user, c);
        }).collect(Collectors.toList());
    }

    private List<JsonObject> subFolders(Req r, String parentId) {
        return store.folders.values().stream().filter(f -> java.util.Objects.equals(parentId, Json.str(f, "parentId")) && canSeeFolder(r, f))
                .collect(Collectors.toList());
    }

    /** FolderContents: folderId -1 is the library's root. */
    private Object library(Req r) {
        String id = r.need("folderId");
        JsonObject folder = "-1".equals(id) ? null : store.folders.get(id);
        if (!"-1".equals(id) && folder == null) {
            throw new HttpError(404, "no folder " + id);
        }
        if (folder != null && !canSeeFolder(r, folder)) {
            throw new HttpError(403, "private folder");
        }
        List<JsonObject> subs = subFolders(r, folder == null ? null : id).stream().map(f -> Json.obj("id", Json.str(f, "id"),
                "name", Json.str(f, "name"), "numberOfCalls", folderCalls(r, f).size(), "numberOfSubFolders", subFolders(r, Json.str(f, "id")).size(),
                "folderType", Json.str(f, "type"), "addedByName", store.fullName(store.user(Json.str(f, "ownerId"))),
                "lastUpdatedAt", store.date(f.get("_t").getAsLong()))).collect(Collectors.toList());
        List<JsonObject> calls = new ArrayList<>();
        if (folder != null) {
            for (JsonObject i : folderCalls(r, folder)) {
                List<JsonObject> highlights = new ArrayList<>();
                for (JsonElement h : Json.a(i, "highlights")) {
                    highlights.add(Json.obj("start", h.getAsJsonArray().get(0).getAsDouble(), "end", h.getAsJsonArray().get(1).getAsDouble()));
                }
                calls.add(Json.obj("note", Json.str(i, "note"), "addedOn", store.date(i.get("_t").getAsLong()),
                        "addedByName", store.fullName(store.user(Json.str(i, "addedBy"))), "highlights", Json.arr(highlights),
                        "call", store.callItem(store.calls.get(i.get("callId").getAsLong()), r.user)));
            }
        }
        return Json.obj("subFolders", Json.arr(subs), "calls", Json.arr(calls));
    }
}
