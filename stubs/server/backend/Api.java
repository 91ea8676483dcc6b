// Stand-in for the app's backend (https://service.example): state and handlers for accounts, posts, chat and notices.
package backend;

import backend.StubServer.Req;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** All state, guarded by this object's lock (dispatch is synchronized). */
final class Api {
    /**
     * Every date string, every "today" or "yesterday" test, the month start used for community
     * changes and the day key of the search quota are worked out in this zone, so they do not
     * depend on the host's default time zone.
     */
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    /**
     * Durations in milliseconds, compared with differences of now(): MIN is 60_000, HOUR is
     * 3_600_000 and DAY is 86_400_000.
     */
    static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    /**
     * Passed to on() as the auth flag. dispatch refuses routes registered with A with a 401 when
     * no user resolves from the token. Routes registered with P run with r.user possibly null, so
     * those handlers must cope with an anonymous caller.
     */
    static final boolean A = true, P = false;
    /**
     * One SecureRandom feeds session tokens, stream tickets, upload names and password salts (all
     * through hex) and the six-digit login codes in sendCode.
     */
    final SecureRandom rnd = new SecureRandom();

    /** An error reply: HTTP status, error.code, error.message, optional error.meta / error.data. */
    static final class Err extends RuntimeException {
        final int status;
        final String code;
        M meta, data;

        Err(int status, String code, String message) {
            // The four-argument RuntimeException constructor turns off suppression and stack trace
            // capture. Err is thrown for ordinary replies such as 400 and 404, so no stack is
            // recorded for them.
            super(message, null, false, false);
            this.status = status;
            this.code = code;
        }

        /**
         * Returns the same Err, so handlers can chain it inside a throw expression, as in new
         * Err(...).meta(...).
         */
        Err meta(M m) {
            meta = m;
            return this;
        }
    }

    /**
     * A route handler. It returns the reply body, and any exception it throws, Err included,
     * passes straight out of dispatch.
     */
    interface H {
        Object run(Req r) throws Exception;
    }

    /** A table of rows keyed by an id counted from 1. */
    static final class Tab extends LinkedHashMap<Long, M> {
        /**
         * Ids start at 1 and only grow. Removing a row from the map never lowers next, so an id is
         * not handed out twice in one run.
         */
        long next = 1;

        /**
         * Writes the id into the row under "id" as well as using it as the key, and returns the
         * same row so callers can go on filling it. Because the table is a LinkedHashMap, values()
         * always iterate oldest first. Handlers rely on this order when they call add(0, ...) to
         * list newest first, and lastMsg relies on it to find the latest message.
         */
        M add(M m) {
            long id = next++;
            m.put("id", id);
            put(id, m);
            return m;
        }

        /**
         * Gives a copy, so callers can sort it or append to it (the announcements route adds pins)
         * without changing the table.
         */
        List<M> rows() {
            return new ArrayList<>(values());
        }
    }

    /**
     * Each entry is {method, compiled path pattern, auth flag, handler}. dispatch scans the
     * entries in registration order.
     */
    private final List<Object[]> routes = new ArrayList<>();
    /**
     * One table per kind of record. Fields whose names start with "_" hold internal state, such as
     * the author, community or timestamps, and the *Json helpers copy out only what a reply should
     * carry.
     */
    final Tab users = new Tab(), dirs = new Tab(), posts = new Tab(), comments = new Tab(), history = new Tab(),
        board = new Tab(), replies = new Tab(), group = new Tab(), convs = new Tab(), msgs = new Tab(),
        notes = new Tab(), feedback = new Tab(), announcements = new Tab();
    /**
     * Maps a session token to a user id. session writes an entry, and account deletion removes
     * every entry for that user.
     */
    final Map<String, Long> tokens = new HashMap<>();
    /**
     * Keyed by "phone|purpose", for example "13800001234|login". Each value holds the code, its
     * send time and a try count.
     */
    final Map<String, M> codes = new HashMap<>();
    /**
     * Holds "uid:postId" strings. likeCount matches them by the suffix ":postId", and the me
     * routes match them by the prefix "uid:".
     */
    final Set<String> likes = new HashSet<>();
    /**
     * Maps "blocker:blocked" to the time of the block. Insertion order is kept, and GET
     * /api/blocks lists it newest first by adding at index 0.
     */
    final Map<String, Long> blocks = new LinkedHashMap<>();
    /**
     * Maps a post id to the set of distinct users who reported it. The size of the set, not the
     * number of reports, triggers a takedown.
     */
    final Map<Long, Set<Long>> reports = new HashMap<>();
    /**
     * Maps a client id to {time of last ping in ms, community id}. Entries are never removed; old
     * ones are only skipped when counting.
     */
    final Map<String, long[]> presence = new HashMap<>();
    /**
     * Maps a device id to its latest push registration. A new registration from the same device
     * replaces the old one.
     */
    final Map<String, M> devices = new HashMap<>();
    final Map<Long, M> pushSettings = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    /**
     * Maps a key to timestamps of recent hits. rate() uses it for sliding windows, and community
     * search uses it for a daily count under a key that includes the date.
     */
    final Map<String, Deque<Long>> hits = new HashMap<>();
    /**
     * Maps a ticket to {uid, expiry in ms}. streamUser removes a ticket the first time it is
     * presented.
     */
    final Map<String, long[]> tickets = new HashMap<>();
    /**
     * Maps a user id to one queue per open event stream of that user. push writes serialized
     * events into every queue of the user.
     */
    final Map<Long, List<BlockingQueue<String>>> streams = new HashMap<>();
    final Services services;

    /**
     * The admin is added first, so it gets id 1. Handlers read the services field only when they
     * run, which is why Services can be built last, after routes() has registered handlers that
     * use it.
     */
    Api() {
        M admin = users.add(M.of("phone", "10000000000", "nickname", "社区管理员", "_official", true));
        fillUser(admin);
        for (Object[] c : Seed.COMMUNITIES) {
            dirs.add(M.of("name", c[0], "province", Seed.PROVINCE, "city", Seed.CITY, "district", c[1], "town", c[2],
                "address", c[3], "no", c[4], "lat", c[5], "lng", c[6]));
        }
        // The first announcement is dated two days back and each later one an hour after the
        // previous, so the third is stamped now − 2 DAY + 2 HOUR. All of them sort by this _at.
        long t = now() - 2 * DAY;
        for (Object a : Seed.announcements()) {
            // add returns the stored row, so the time is put onto the row kept in the table.
            announcements.add((M) a).put("_at", t);
            t += HOUR;
        }
        routes();
        services = new Services(this);
    }

    // ---- routing ----

    /** spec is "METHOD /path" where {id} matches digits and {s} any segment. */
    void on(String spec, boolean auth, H h) {
        // Splits only at the first space, so mp[0] is the method and mp[1] the whole path.
        String[] mp = spec.split(" ", 2);
        // For example, "/api/posts/{id}/renew" becomes the pattern /api/posts/(\d+)/renew. Because
        // {id} matches only digits, "GET /api/posts/meta" and "GET /api/posts/{id}" cannot both
        // match one path.
        String re = mp[1].replace("{id}", "(\\d+)").replace("{s}", "([^/]+)");
        routes.add(new Object[] {mp[0], Pattern.compile(re), auth, h});
    }

    /**
     * The method is synchronized, so every handler runs under this object's lock and the tables
     * are never touched by two requests at once. services.review() and sweep() run before each
     * request, so time-based changes such as post expiry take effect on the next request rather
     * than on a timer.
     */
    synchronized Object dispatch(Req r) throws Exception {
        services.review();
        sweep();
        // Set once any route's path matches. The loop keeps going after a method mismatch because
        // several routes share a path, such as GET, PATCH and DELETE on /api/posts/{id}. The flag
        // then chooses 405 over 404 when no route fits both the path and the method.
        boolean known = false;
        for (Object[] rt : routes) {
            Matcher m = ((Pattern) rt[1]).matcher(r.path);
            if (!m.matches()) continue;
            known = true;
            if (!rt[0].equals(r.method)) continue;
            // Copies the captured groups in their order in the pattern. For
            // "/api/board/42/replies" this gives params {"42"}.
            r.params = new String[m.groupCount()];
            for (int i = 0; i < r.params.length; i++) r.params[i] = m.group(i + 1);
            // The user is resolved for P routes too, so a public handler can still personalise its
            // reply (liked flags, history, is_mine) when the caller sends a valid token.
            r.user = userFor(r.token, r);
            if ((Boolean) rt[2] && r.user == null) throw new Err(401, "UNAUTHORIZED", "登录已失效，请重新登录");
            return ((H) rt[3]).run(r);
        }
        throw known ? new Err(405, "METHOD_NOT_ALLOWED", "不支持的请求方式") : new Err(404, "NOT_FOUND", "接口不存在");
    }

    /**
     * An empty token gives null. A token that is not in tokens but starts with "mcp_" is passed to
     * services.mcpUser, but only when a request is given, so streamUser, which passes null, never
     * resolves such tokens. A token whose user has since been removed also yields null, because
     * users.get finds nothing.
     */
    M userFor(String token, Req r) {
        if (token == null || token.isEmpty()) return null;
        Long uid = tokens.get(token);
        if (uid == null && token.startsWith("mcp_") && r != null) uid = services.mcpUser(token, r);
        return uid == null ? null : users.get(uid);
    }

    // ---- helpers ----

    static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Builds a formatter for each call and renders the instant in ZONE.
     */
    static String fmt(long ms, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(ms).atZone(ZONE));
    }

    /**
     * A time of 0 or less renders as "", so unset timestamps such as a muted_until that was never
     * set come out as empty strings.
     */
    static String dt(long ms) {
        return ms <= 0 ? "" : fmt(ms, "yyyy-MM-dd HH:mm:ss");
    }

    static String iso(long ms) {
        return ms <= 0 ? "" : fmt(ms, "yyyy-MM-dd'T'HH:mm:ssXXX");
    }

    /** 刚刚 / N分钟前 / N小时前 / 昨天 HH:mm / MM-dd / yyyy-MM-dd, from the stored time. */
    static String timeText(long ms) {
        // Tracing the branches: a stored time 90 s back gives d = 90_000, so the result is 90_000
        // / MIN = "1分钟前". One five hours back on the same calendar day gives "5小时前". A time in the
        // future makes d negative, which gives "刚刚". The day tests compare calendar dates in ZONE,
        // so a message from 3 hours ago that lies before midnight reads "昨天 HH:mm", not "3小时前".
        long d = now() - ms;
        if (d < MIN) return "刚刚";
        if (d < HOUR) return d / MIN + "分钟前";
        ZonedDateTime t = Instant.ofEpochMilli(ms).atZone(ZONE);
        LocalDate today = LocalDate.now(ZONE);
        if (t.toLocalDate().equals(today)) return d / HOUR + "小时前";
        if (t.toLocalDate().equals(today.minusDays(1))) return "昨天 " + fmt(ms, "HH:mm");
        if (t.getYear() == today.getYear()) return fmt(ms, "MM-dd");
        return fmt(ms, "yyyy-MM-dd");
    }

    /** Chat bubbles: HH:mm today, else MM-dd HH:mm. */
    static String clock(long ms) {
        // Compares the calendar date in ZONE with today, so a message just before midnight shows
        // MM-dd HH:mm once the day has changed.
        return Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate().equals(LocalDate.now(ZONE)) ? fmt(ms, "HH:mm") : fmt(ms, "MM-dd HH:mm");
    }

    static Err bad(String code, String msg) {
        return new Err(400, code, msg);
    }

    static Err notFound(String msg) {
        return new Err(404, "NOT_FOUND", msg);
    }

    static Err forbidden(String msg) {
        return new Err(403, "FORBIDDEN", msg);
    }

    static M ok(String message) {
        return M.of("message", message);
    }

    /**
     * The page size is page_size capped at 200, or defSize when page_size is not positive, and a
     * page below 1 is treated as 1. Example: 45 items, page_size 20, page 3 gives from 40 and to
     * 45 with has_more false. A page past the end gives from = to = size and an empty list. The
     * paging fields are written into out, and the slice is copied.
     */
    static List<Object> page(List<?> all, Req r, int defSize, M out) {
        long size = r.ql("page_size") > 0 ? Math.min(200, r.ql("page_size")) : defSize;
        long pg = Math.max(1, r.ql("page"));
        int from = (int) Math.min(all.size(), (pg - 1) * size), to = (int) Math.min(all.size(), from + size);
        out.put("total", all.size());
        out.put("page", pg);
        out.put("page_size", size);
        out.put("has_more", to < all.size());
        return new ArrayList<>(all.subList(from, to));
    }

    static M list(List<?> items) {
        return M.of("list", items);
    }

    /**
     * Each byte becomes two lowercase hex digits, negative bytes included, so hex(24) yields a
     * 48-character token and hex(8) a 16-character salt or name part.
     */
    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /**
     * Gives the SHA-256 digest as 64 lowercase hex digits. The checked exception is wrapped
     * because every Java platform must provide SHA-256. Passwords are stored as sha(salt +
     * password).
     */
    static String sha(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : h) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Throws RATE_LIMITED when key was hit n times within the window. */
    void rate(String key, int n, long window, String msg) {
        // Works as a sliding window. Stamps older than window are dropped first, and if n stamps
        // remain the call is refused without recording a new one, so retrying does not stretch the
        // wait. Example with n = 5 and a 15-minute window: five tries starting at t0, and a sixth
        // at t0 + 10 min gives retry_after = (t0 + 900_000 − now) / 1000 + 1 = 301 seconds.
        Deque<Long> q = hits.computeIfAbsent(key, k -> new ArrayDeque<>());
        long t = now();
        while (!q.isEmpty() && q.peekFirst() < t - window) q.pollFirst();
        if (q.size() >= n) throw new Err(429, "RATE_LIMITED", msg).meta(M.of("retry_after", (q.peekFirst() + window - t) / 1000 + 1));
        q.addLast(t);
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        // Uses the haversine formula on a sphere of radius 6_371_000 m and rounds to whole metres.
        // One degree of latitude comes out as 111195.
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return Math.round(2 * r * Math.asin(Math.sqrt(a)));
    }

    /**
     * Requires the whole string to be 11 digits with a leading 1, since String.matches anchors the
     * pattern at both ends.
     */
    static boolean validPhone(String p) {
        return p.matches("1\\d{10}");
    }

    /**
     * Looks only at a few leading bytes. Anything not recognised, including data that is not an
     * image at all, is labelled image/jpeg, and storeUpload then names it .jpg.
     */
    static String mime(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 11 && b[0] == 'R' && b[8] == 'W' && b[9] == 'E') return "image/webp";
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I') return "image/gif";
        return "image/jpeg";
    }

    /**
     * Synchronized so the read takes the same lock that dispatch holds while it writes uploads.
     */
    synchronized byte[] upload(String name) {
        return uploads.get(name);
    }

    /** Stores the bytes and returns the absolute URL they are served back from. */
    String storeUpload(byte[] data, long uid) {
        // The name is "<uid>-<16 hex digits>.<ext>". The URL base comes from the system property
        // stub.publicBase, and blurCheck later finds the bytes again by the text after
        // "/uploads/".
        String m = mime(data);
        String name = uid + "-" + hex(8) + (m.endsWith("png") ? ".png" : m.endsWith("webp") ? ".webp" : m.endsWith("gif") ? ".gif" : ".jpg");
        uploads.put(name, data);
        return System.getProperty("stub.publicBase", "https://service.example") + "/uploads/" + name;
    }

    // ---- users ----

    void fillUser(M u) {
        // putIfAbsent keeps any value already set, such as the admin's _official flag, and fills
        // defaults only for missing keys. _changes collects the times of community changes for the
        // monthly limit.
        u.putIfAbsent("avatar", "");
        u.putIfAbsent("bio", "");
        u.putIfAbsent("status", "normal");
        u.putIfAbsent("community_id", 0L);
        u.putIfAbsent("realname_status", "none");
        u.putIfAbsent("merchant_status", "none");
        u.putIfAbsent("_created", now());
        u.putIfAbsent("_violations", 0L);
        u.putIfAbsent("_muted_until", 0L);
        u.putIfAbsent("_changes", new ArrayList<Long>());
        u.putIfAbsent("_id_card", Services.idCard(rnd));
    }

    M community(long id) {
        // An id of 0 or less means the user has no community and gives null without a lookup.
        return id > 0 ? dirs.get(id) : null;
    }

    /**
     * Counts users by a linear scan on each call, so member counts are always current.
     */
    long members(long cid) {
        return users.values().stream().filter(u -> u.l("community_id") == cid).count();
    }

    M communityJson(M c) {
        // Null in gives null out, so callers can pass the result of community() straight through.
        if (c == null) return null;
        return c.pub().with("members", members(c.l("id")));
    }

    boolean muted(M u) {
        // A mute ends by time alone; no code here resets _muted_until.
        return u.l("_muted_until") > now();
    }

    M userJson(M u) {
        // A user counts as community verified exactly when community_id points at an existing
        // directory entry.
        M c = community(u.l("community_id"));
        boolean verified = c != null;
        // status is derived: a banned user shows banned even when muted. The credit score is 100
        // minus 10 per violation, floored at 0, so 3 violations give 70 and 12 give 0.
        return M.of("id", u.l("id"), "nickname", u.s("nickname"), "phone", u.s("phone"), "avatar", u.s("avatar"), "bio", u.s("bio"),
            "status", u.s("status").equals("banned") ? "banned" : muted(u) ? "muted" : "normal",
            "muted_until", muted(u) ? dt(u.l("_muted_until")) : "",
            "realname_status", u.s("realname_status"), "merchant_status", u.s("merchant_status"),
            "community_verified", verified, "community_status", verified ? "approved" : "none",
            "community_id", u.l("community_id"), "verified_community_id", u.l("community_id"),
            "community_name", c == null ? "" : c.s("name"),
            "community", c == null ? null : M.of("id", c.l("id"), "name", c.s("name"), "lat", c.d("lat"), "lng", c.d("lng")),
            "credit_score", Math.max(0, 100 - 10 * u.l("_violations")));
    }

    M author(long uid) {
        M u = users.get(uid);
        // Authors whose user row was removed render as "已注销用户" with only their old id, so posts,
        // comments and chats by deleted accounts still render.
        if (u == null) return M.of("id", uid, "nickname", "已注销用户");
        // Only one badge is shown, chosen in the order official, then approved merchant, then
        // approved real name.
        M badge = u.b("_official") ? M.of("cls", "official", "text", "官方")
            : "approved".equals(u.s("merchant_status")) ? M.of("cls", "merchant", "text", "商家")
            : "approved".equals(u.s("realname_status")) ? M.of("cls", "verified", "text", "实名") : null;
        return M.of("id", uid, "nickname", u.s("nickname"), "avatar", u.s("avatar"), "realname_status", u.s("realname_status"), "badge", badge);
    }

    String nick(long uid) {
        M u = users.get(uid);
        return u == null ? "已注销用户" : u.s("nickname");
    }

    long shelfLimit(M u) {
        // An approved merchant may keep 100 posts on the shelf, anyone else 10. savePost checks
        // this only when a new post is created.
        return "approved".equals(u.s("merchant_status")) ? 100 : 10;
    }

    /** Posts on the shelf: shown or waiting for review, not taken down or deleted. */
    long onShelf(long uid) {
        // Both approved and pending posts count against the limit, so posts waiting for review
        // still use the quota, while rejected and closed ones do not.
        return posts.values().stream().filter(p -> p.l("_author") == uid && !p.b("_deleted") && List.of("approved", "pending").contains(p.s("status"))).count();
    }

    /** Refuses text with blocked words; three refusals mute the user for a day. */
    void moderate(M u, String text) {
        // The mute test comes first, so a muted user is refused even for clean text. For this
        // reason callers pass "" to enforce only the mute for image or location messages.
        if (muted(u)) {
            throw new Err(403, "MUTED", "你已被禁言至 " + dt(u.l("_muted_until")))
                .meta(M.of("action", "mute", "until", dt(u.l("_muted_until")), "violations", u.l("_violations")));
        }
        String hit = firstHit(text, Seed.BLOCK_WORDS);
        if (hit == null) return;
        // Violations add up over the account's life and are never reset here. With 2 violations, a
        // new hit makes v = 3, which mutes for DAY, sends a notice and throws with action "mute".
        // After that mute ends, the next hit (v = 4) mutes again at once.
        long v = u.l("_violations") + 1;
        u.put("_violations", v);
        if (v >= 3) {
            u.put("_muted_until", now() + DAY);
            notify(u.l("id"), "mute", "你已被禁言", "多次发布违规内容（" + hit + "），禁言至 " + dt(u.l("_muted_until")), "", 0);
            throw new Err(403, "CONTENT_BLOCKED", "内容违规，已被禁言至 " + dt(u.l("_muted_until")))
                .meta(M.of("action", "mute", "until", dt(u.l("_muted_until")), "violations", v));
        }
        throw new Err(403, "CONTENT_BLOCKED", "内容包含违规词：" + hit).meta(M.of("action", "warn", "violations", v));
    }

    static String firstHit(String text, List<String> words) {
        // Returns the first blocked word in list order, which is the word named in the refusal
        // message.
        for (String w : words) if (text.contains(w)) return w;
        return null;
    }

    static List<String> hits(String text, List<String> words) {
        List<String> out = new ArrayList<>();
        for (String w : words) if (text.contains(w)) out.add(w);
        return out;
    }

    M notify(long uid, String type, String title, String content, String targetType, long targetId) {
        // Returns null without storing anything for a uid of 0 or less or for a user that no
        // longer exists, so notices about posts of deleted authors are silently dropped.
        if (uid <= 0 || !users.containsKey(uid)) return null;
        M n = notes.add(M.of("_user", uid, "type", type, "title", title, "content", content, "read", false,
            "target_type", targetType, "target_id", targetId, "_at", now()));
        // Every stored notice is also pushed as a small {t: notice} event to the user's open
        // streams, so clients can refresh without polling.
        push(uid, M.of("t", "notice", "id", n.l("id"), "type", type));
        return n;
    }

    // ---- event stream ----

    synchronized long streamUser(String ticket, String token, String bearer) {
        // A ticket is removed the first time it is presented, whether it is still valid or has
        // expired, so it works only once. An unknown or expired ticket gives 0, which means no
        // user.
        if (ticket != null && !ticket.isEmpty()) {
            long[] t = tickets.remove(ticket);
            return t != null && t[1] > now() ? t[0] : 0;
        }
        // The token argument is preferred over the bearer value. Because no request is passed,
        // mcp_ tokens do not resolve here.
        M u = userFor(token != null && !token.isEmpty() ? token : bearer, null);
        return u == null ? 0 : u.l("id");
    }

    synchronized void subscribe(long uid, BlockingQueue<String> q) {
        // Keeps a list of queues per user, so one user can hold several open streams and each gets
        // every event.
        streams.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(q);
    }

    synchronized void unsubscribe(long uid, BlockingQueue<String> q) {
        List<BlockingQueue<String>> l = streams.get(uid);
        if (l != null) l.remove(q);
    }

    void push(long uid, M event) {
        // Called from handlers while dispatch holds the lock. The event is serialized once and
        // offered to each queue. offer does not block, so a bounded queue that is full drops the
        // event.
        List<BlockingQueue<String>> l = streams.get(uid);
        if (l == null) return;
        String s = Json.write(event);
        for (BlockingQueue<String> q : l) q.offer(s);
    }

    synchronized void closeStreams() {
        // Offers StubServer.STOP to every open queue, one for each stream.
        for (List<BlockingQueue<String>> l : streams.values()) for (BlockingQueue<String> q : l) q.offer(StubServer.STOP);
    }

    // ---- routes ----

    private void routes() {
        // auth
        on("POST /api/auth/send-code", P, this::sendCode);
        on("POST /api/auth/login", P, r -> {
            // checkCode runs before the lookup, so a valid code for an unknown phone creates the
            // account. The default nickname is "邻居" plus the last four digits, so 13800001234
            // becomes "邻居1234".
            String phone = r.body.s("phone");
            checkCode(phone, "login", r.body.s("code"));
            M u = findPhone(phone);
            if (u == null) {
                u = users.add(M.of("phone", phone, "nickname", "邻居" + phone.substring(7)));
                fillUser(u);
            }
            // The banned check runs after the code has been used up, so a banned number spends its
            // code and still gets 403.
            if ("banned".equals(u.s("status"))) throw new Err(403, "LOGIN_NOT_ALLOWED", "该号码暂未开通内测资格");
            return session(u);
        });
        on("POST /api/auth/login-password", P, r -> {
            String phone = r.body.s("phone");
            // Every attempt for a phone counts, correct ones included. Five tries within 15
            // minutes are allowed and the sixth gets 429. A success removes the counter on the
            // line below.
            rate("pw:" + phone, 5, 15 * MIN, "尝试次数过多，请 15 分钟后再试");
            M u = findPhone(phone);
            if (u != null && "banned".equals(u.s("status"))) throw new Err(403, "LOGIN_NOT_ALLOWED", "该号码暂未开通内测资格");
            // Unknown phones, accounts without a password and wrong passwords all get the same
            // 401.
            if (u == null || !u.containsKey("_pw") || !u.s("_pw").equals(sha(u.s("_salt") + r.body.s("password")))) {
                throw new Err(401, "BAD_CREDENTIAL", "手机号或密码错误");
            }
            hits.remove("pw:" + phone);
            return session(u);
        });
        on("POST /api/auth/set-password", A, r -> {
            String pw = r.body.s("password");
            // The length is checked before checkCode, so a password that is too short or too long
            // does not use up one of the code's tries.
            if (pw.length() < 6 || pw.length() > 64) {
                throw bad("WEAK_PASSWORD", "密码需 6-64 位");
            }
            // The code must have been sent for purpose "reset" to the account's current phone.
            checkCode(r.user.s("phone"), "reset", r.body.s("code"));
            // A fresh salt is made on each set, so setting the same password twice stores
            // different hashes.
            String salt = hex(8);
            r.user.put("_salt", salt);
            r.user.put("_pw", sha(salt + pw));
            return ok("密码已设置");
        });
        on("GET /api/auth/me", A, r -> me(r.user));
        on("GET /api/me", A, r -> me(r.user));
        on("GET /api/auth/nickname-available", A, r -> {
            String why = nicknameProblem(r.q("nickname"), r.uid());
            return M.of("available", why == null, "message", why == null ? "昵称可用" : why);
        });
        on("PATCH /api/auth/profile", A, r -> {
            if (r.body.containsKey("nickname")) {
                String n = r.body.s("nickname");
                String why = nicknameProblem(n, r.uid());
                // The status is chosen from the text of the problem: a message that contains "占用"
                // gives 409 NICKNAME_TAKEN, any other gives 400 BAD_NICKNAME. Changing those
                // messages in nicknameProblem changes the status codes.
                if (why != null) throw new Err(why.contains("占用") ? 409 : 400, why.contains("占用") ? "NICKNAME_TAKEN" : "BAD_NICKNAME", why);
                r.user.put("nickname", n);
            }
            if (r.body.containsKey("avatar")) r.user.put("avatar", r.body.s("avatar"));
            if (r.body.containsKey("bio")) r.user.put("bio", r.body.s("bio"));
            return M.of("user", userJson(r.user), "message", "已保存");
        });
        on("POST /api/me/phone", A, r -> {
            String phone = r.body.s("new_phone");
            if (!validPhone(phone)) throw bad("BAD_PHONE", "请输入正确的手机号");
            M other = findPhone(phone);
            // Compares rows by reference, so entering the caller's own current number is allowed.
            if (other != null && other != r.user) throw new Err(409, "PHONE_TAKEN", "该手机号已被其他账号使用");
            // The code must have been sent to the new number with purpose "login".
            checkCode(phone, "login", r.body.s("new_code"));
            r.user.put("phone", phone);
            return M.of("phone", phone, "message", "手机号已更换");
        });
        on("DELETE /api/me/account", A, r -> {
            // Requires the query parameter confirm=1.
            if (!"1".equals(r.q("confirm"))) throw bad("CONFIRM_REQUIRED", "请确认注销");
            long uid = r.uid();
            // Removes the user row and every token of the user, and marks their posts deleted.
            // Comments, board entries and chats stay, and author() then shows them as a deleted
            // user.
            users.remove(uid);
            tokens.values().removeIf(v -> v == uid);
            for (M p : posts.values()) if (p.l("_author") == uid) p.put("_deleted", true);
            return ok("账号已注销");
        });
        on("GET /api/me/stats", A, r -> {
            long uid = r.uid();
            // posts excludes deleted posts, while published_total counts every post the user ever
            // made.
            long mine = posts.values().stream().filter(p -> p.l("_author") == uid && !p.b("_deleted")).count();
            long total = posts.values().stream().filter(p -> p.l("_author") == uid).count();
            long given = likes.stream().filter(k -> k.startsWith(uid + ":")).count();
            return M.of("stats", M.of("posts", mine, "likes_given", given, "published_total", total));
        });
        on("GET /api/me/posts", A, r -> {
            long uid = r.uid();
            List<M> all = new ArrayList<>();
            for (M p : posts.values()) if (p.l("_author") == uid && !p.b("_deleted")) all.add(p);
            all.sort(Comparator.comparingLong((M p) -> p.l("_created")).reversed());
            // Every key starts at 0. goods counts every post that is not help, so sale and free
            // posts both count as goods.
            M counts = M.of("all", (long) all.size(), "approved", 0L, "pending", 0L, "closed", 0L, "rejected", 0L, "goods", 0L, "help", 0L);
            for (M p : all) {
                counts.put(p.s("status"), counts.l(p.s("status")) + 1);
                String kind = "help".equals(p.s("type")) ? "help" : "goods";
                counts.put(kind, counts.l(kind) + 1);
            }
            String st = r.q("status");
            List<Object> sel = new ArrayList<>();
            for (M p : all) {
                // The filter takes "all", a status, or a kind: "goods" selects every non-help post
                // and "help" every help post, whatever their status.
                if (st.isEmpty() || "all".equals(st) || st.equals(p.s("status"))
                    || ("goods".equals(st) && !"help".equals(p.s("type"))) || ("help".equals(st) && "help".equals(p.s("type")))) {
                    sel.add(postJson(p, r.user));
                }
            }
            M out = M.of("counts", counts);
            // page writes total, page, page_size and has_more into out next to counts.
            out.put("list", page(sel, r, 50, out));
            return out;
        });
        on("GET /api/me/likes", A, r -> {
            List<Object> sel = new ArrayList<>();
            List<String> mine = new ArrayList<>();
            for (String k : likes) if (k.startsWith(r.uid() + ":")) mine.add(k);
            for (int i = mine.size() - 1; i >= 0; i--) {
                // A like key "uid:postId" is split, and its second part is the post id.
                M p = posts.get(Long.parseLong(mine.get(i).split(":")[1]));
                if (p != null && !p.b("_deleted")) sel.add(postJson(p, r.user));
            }
            M out = new M();
            out.put("list", page(sel, r, 50, out));
            return out;
        });
        on("GET /api/me/comments", A, r -> {
            List<Object> out = new ArrayList<>();
            for (M c : comments.rows()) {
                if (c.l("_author") != r.uid()) continue;
                M p = posts.get(c.l("_post"));
                // Inserting at 0 turns the table's oldest-first order into newest first.
                out.add(0, M.of("id", c.l("id"), "content", c.s("content"), "post_id", c.l("_post"),
                    "post_title", p == null ? "" : p.s("title"), "time_text", timeText(c.l("_at"))));
            }
            return list(out);
        });
        on("GET /api/me/history", A, r -> {
            List<Object> out = new ArrayList<>();
            for (M h : history.rows()) {
                M p = posts.get(h.l("_post"));
                // Entries for posts that are missing or deleted are skipped rather than removed.
                if (h.l("_user") != r.uid() || p == null || p.b("_deleted")) continue;
                M j = postJson(p, r.user);
                // Adds a single thumbnail, the first image or "".
                j.put("image", j.a("images").isEmpty() ? "" : j.a("images").get(0));
                j.put("time_text", timeText(h.l("_at")));
                out.add(0, j);
            }
            return list(out);
        });
        on("DELETE /api/me/history", A, r -> {
            history.values().removeIf(h -> h.l("_user") == r.uid());
            return ok("浏览记录已清空");
        });
        on("GET /api/users/{id}", A, r -> {
            M u = users.get(r.id());
            if (u == null) throw notFound("用户不存在");
            List<Object> ps = new ArrayList<>();
            // Only visible posts, meaning approved and not deleted, are listed, newest first. The
            // phone number is removed from the profile.
            for (M p : posts.rows()) if (p.l("_author") == u.l("id") && visible(p)) ps.add(0, postJson(p, r.user));
            M uj = userJson(u);
            uj.remove("phone");
            return M.of("user", uj, "nickname", uj.s("nickname"), "credit_score", uj.l("credit_score"), "realname_status", uj.s("realname_status"),
                "bio", uj.s("bio"), "community_name", uj.s("community_name"), "posts", (long) ps.size(), "list", ps);
        });

        // blocks
        on("GET /api/blocks", A, r -> {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, Long> e : blocks.entrySet()) {
                String[] k = e.getKey().split(":");
                // The key is "blocker:blocked", and only the caller's own blocks are listed.
                if (Long.parseLong(k[0]) != r.uid()) continue;
                long other = Long.parseLong(k[1]);
                out.add(0, M.of("user_id", other, "id", other, "nickname", nick(other), "time_text", timeText(e.getValue()), "blocked_at", dt(e.getValue())));
            }
            return list(out);
        });
        on("POST /api/blocks", A, r -> {
            long other = r.body.l("user_id");
            if (other == r.uid()) throw bad("BAD_REQUEST", "不能拉黑自己");
            if (!users.containsKey(other)) throw notFound("用户不存在");
            // putIfAbsent keeps the first block time when the same user is blocked again.
            blocks.putIfAbsent(r.uid() + ":" + other, now());
            return ok("已拉黑");
        });
        on("DELETE /api/blocks/{id}", A, r -> {
            // The path id is the blocked user's id, not a row id.
            if (blocks.remove(r.uid() + ":" + r.id()) == null) throw notFound("不在黑名单中");
            return ok("已移出黑名单");
        });

        // communities, presence, location
        on("GET /api/communities", P, r -> {
            List<Object> out = new ArrayList<>();
            for (M c : dirs.values()) out.add(communityJson(c));
            return list(out);
        });
        on("GET /api/communities/nearby", P, r -> {
            // An empty lat or lng is read as 0. Every directory entry is ranked by distance, and
            // the default limit is 5.
            double lat = Double.parseDouble(r.q("lat").isEmpty() ? "0" : r.q("lat")), lng = Double.parseDouble(r.q("lng").isEmpty() ? "0" : r.q("lng"));
            List<M> out = new ArrayList<>();
            for (M c : dirs.values()) out.add(communityJson(c).with("directory_id", c.l("id")).with("distance_m", distance(lat, lng, c.d("lat"), c.d("lng"))));
            out.sort(Comparator.comparingDouble(c -> c.d("distance_m")));
            return list(out.subList(0, (int) Math.min(out.size(), r.ql("limit") > 0 ? r.ql("limit") : 5)));
        });
        on("GET /api/community-search", P, r -> {
            // The quota belongs to the user when logged in, else to the device, and the key
            // carries the date in ZONE, so it starts again each day. A search is counted before
            // any filtering, so searches with no results also use the quota of 30.
            String key = r.user != null ? "u" + r.uid() : "d" + r.device;
            int limit = 30;
            Deque<Long> q = hits.computeIfAbsent("search:" + key + ":" + LocalDate.now(ZONE), k -> new ArrayDeque<>());
            if (q.size() >= limit) throw new Err(429, "SEARCH_LIMIT", "今天的搜索次数已用完，明天再试");
            q.add(now());
            String text = r.q("q"), city = r.q("city"), district = r.q("district"), town = r.q("town");
            // A city other than Seed.CITY gives an empty list flagged out_of_scope, though the
            // search still counts against the quota.
            boolean outOfScope = !city.isEmpty() && !city.equals(Seed.CITY);
            List<Object> out = new ArrayList<>();
            for (M c : dirs.values()) {
                if (!district.isEmpty() && !district.equals(c.s("district"))) continue;
                if (!town.isEmpty() && !town.equals(c.s("town"))) continue;
                if (outOfScope) continue;
                if (!text.isEmpty() && !(c.s("name") + c.s("address") + c.s("district") + c.s("town")).contains(text)) continue;
                out.add(communityJson(c).with("directory_id", c.l("id")));
            }
            // Uses the limit as the page size, 20 by default. A page past the end yields an empty
            // slice.
            long lim = r.ql("limit") > 0 ? r.ql("limit") : 20;
            int from = (int) Math.min(out.size(), (Math.max(1, r.ql("page")) - 1) * lim);
            return M.of("list", out.subList(from, (int) Math.min(from + lim, out.size())), "total", (long) out.size(), "degraded", false,
                "out_of_scope", outOfScope, "quota", M.of("remaining", limit - q.size(), "limit", limit));
        });
        on("GET /api/me/community-status", A, r -> {
            M c = community(r.user.l("community_id"));
            // Counts community changes made since the first day of the current month, with a limit
            // of 3.
            long used = changesThisMonth(r.user), limit = 3;
            return M.of("verified", c != null, "community", communityJson(c), "community_changes", M.of("used", used, "limit", limit),
                "changes_used", used, "changes_limit", limit, "changes_left", Math.max(0, limit - used));
        });
        on("POST /api/me/community-verify", A, r -> {
            M c = community(r.body.l("directory_id"));
            if (c == null) throw notFound("小区不存在");
            if (r.body.s("address").length() < 2) throw bad("BAD_ADDRESS", "请填写楼栋门牌");
            // Re-verifying the same community only updates the address. The first verification,
            // from community_id 0, is neither limited nor recorded as a change. Example: a user in
            // community 2 who already changed three times this month and asks for community 5 gets
            // 403.
            if (c.l("id") != r.user.l("community_id")) {
                if (r.user.l("community_id") > 0 && changesThisMonth(r.user) >= 3) {
                    throw new Err(403, "COMMUNITY_CHANGE_LIMIT", "本月更换小区的次数已用完（3 次）");
                }
                if (r.user.l("community_id") > 0) r.user.a("_changes").add(now());
                r.user.put("community_id", c.l("id"));
            }
            r.user.put("_address", r.body.s("address"));
            return M.of("message", "已认证为「" + c.s("name") + "」居民", "community", communityJson(c), "user", userJson(r.user));
        });
        on("POST /api/presence/ping", P, r -> {
            String client = r.body.s("client_id");
            if (client.isEmpty()) throw bad("BAD_REQUEST", "缺少 client_id");
            // The body's community id wins, else the caller's, else 0. The entry is recorded
            // before counting, so the caller is always counted as online.
            long cid = r.body.l("community_id") > 0 ? r.body.l("community_id") : r.user == null ? 0 : r.user.l("community_id");
            presence.put(client, new long[] {now(), cid});
            // Counts clients that pinged within the last two minutes. community_online counts only
            // those that share a positive community id.
            long t = now() - 2 * MIN, online = 0, here = 0;
            for (long[] v : presence.values()) {
                if (v[0] < t) continue;
                online++;
                if (cid > 0 && v[1] == cid) here++;
            }
            return M.of("online", online, "community_online", here);
        });
        H loc = r -> {
            double lat = r.body.d("lat"), lng = r.body.d("lng");
            // Rejects coordinates out of range and the exact point (0, 0). The stored position is
            // used later by here() for distance sorting.
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || (lat == 0 && lng == 0)) throw bad("BAD_LOCATION", "位置无效");
            r.user.put("_lat", lat);
            r.user.put("_lng", lng);
            r.user.put("_loc_at", now());
            return ok("ok");
        };
        on("POST /api/location", A, loc);
        on("POST /api/pickup/location", A, loc);

        // posts
        on("GET /api/posts/meta", P, r -> {
            List<Object> cats = new ArrayList<>(), conds = new ArrayList<>();
            for (Object c : Seed.postCategories()) {
                // Counts only visible posts per category, so the numbers match what the list
                // routes can return.
                long n = posts.values().stream().filter(p -> visible(p) && c.equals(p.s("category"))).count();
                cats.add(M.of("name", c, "count", n));
            }
            for (Object c : Seed.conditions()) conds.add(M.of("name", c));
            return M.of("categories", cats, "conditions", conds);
        });
        on("GET /api/posts", P, this::listPosts);
        on("POST /api/posts", A, r -> savePost(r, null));
        on("PATCH /api/posts/{id}", A, r -> savePost(r, ownPost(r)));
        on("GET /api/posts/{id}", P, r -> {
            M p = posts.get(r.id());
            // An author can open their own post while it is pending, rejected or closed, and
            // anyone else gets 404.
            if (p == null || p.b("_deleted") || (!visible(p) && p.l("_author") != r.uid())) throw notFound("商品不存在或已删除");
            // Views count for everyone except the author, anonymous callers included.
            if (p.l("_author") != r.uid()) p.put("_views", p.l("_views") + 1);
            if (r.user != null) {
                // Any earlier history entry for this post is removed, so viewing it again moves it
                // to the newest end rather than adding a duplicate.
                history.values().removeIf(h -> h.l("_user") == r.uid() && h.l("_post") == p.l("id"));
                history.add(M.of("_user", r.uid(), "_post", p.l("id"), "_at", now()));
            }
            return M.of("post", postJson(p, r.user));
        });
        on("DELETE /api/posts/{id}", A, r -> {
            ownPost(r).put("_deleted", true);
            return ok("已删除");
        });
        on("POST /api/posts/{id}/renew", A, r -> {
            M p = ownPost(r);
            // Only approved or closed posts can be renewed. Renewing skips review and gives
            // another 30 days.
            if ("rejected".equals(p.s("status")) || "pending".equals(p.s("status"))) throw new Err(409, "BAD_STATE", "审核中或未通过的商品不能重新上架");
            p.put("status", "approved");
            p.put("_expires", now() + 30 * DAY);
            p.remove("_offline_reason");
            return M.of("message", "已重新上架 30 天", "post", postJson(p, r.user));
        });
        on("POST /api/posts/{id}/status", A, r -> {
            M p = ownPost(r);
            String st = r.body.s("status");
            if ("closed".equals(st)) {
                p.put("status", "closed");
                p.put("_offline_reason", "manual");
                p.put("_offline_at", now());
                return M.of("message", "已下架", "status", "closed");
            }
            // Resubmitting runs the full review again, so the post can end up approved, pending or
            // rejected. Posts taken down by reports are refused here and must be edited through
            // PATCH, which reviews them again.
            if ("pending".equals(st)) {
                if ("rejected".equals(p.s("status")) && "REPORT_TAKEDOWN".equals(p.s("_reject_code"))) throw new Err(409, "BAD_STATE", "被举报下架的商品需修改后重新提交");
                review(p);
                p.put("_expires", now() + 30 * DAY);
                p.remove("_offline_reason");
                return M.of("message", "approved".equals(p.s("status")) ? "已重新上架" : "已提交审核", "status", p.s("status"));
            }
            throw bad("BAD_STATUS", "不支持的状态");
        });
        on("POST /api/posts/{id}/report", A, r -> {
            M p = posts.get(r.id());
            if (p == null || p.b("_deleted")) throw notFound("商品不存在或已删除");
            if (p.l("_author") == r.uid()) throw bad("BAD_REQUEST", "不能举报自己的发布");
            if (r.body.s("reason").isEmpty()) throw bad("BAD_REASON", "请选择举报原因");
            // The set counts distinct reporters, so repeated reports by one user add to _reports
            // but not to the count. The third distinct reporter rejects the post with
            // REPORT_TAKEDOWN, once.
            Set<Long> who = reports.computeIfAbsent(p.l("id"), k -> new HashSet<>());
            who.add(r.uid());
            List<Object> rs = p.a("_reports");
            rs.add(M.of("user", r.uid(), "reason", r.body.s("reason"), "detail", r.body.s("detail"), "at", now()));
            p.put("_reports", rs);
            if (who.size() >= 3 && !"rejected".equals(p.s("status"))) {
                p.put("status", "rejected");
                p.put("_reject_code", "REPORT_TAKEDOWN");
                p.put("_reject_category", "other");
                p.put("_reject_reason", "多位邻居举报：" + r.body.s("reason"));
                notify(p.l("_author"), "rejected", "商品已下架", "「" + p.s("title") + "」" + p.s("_reject_reason"), "post", p.l("id"));
            }
            return ok("举报已收到，我们会尽快处理");
        });
        on("POST /api/posts/{id}/like", A, r -> {
            M p = posts.get(r.id());
            if (p == null || p.b("_deleted")) throw notFound("商品不存在或已删除");
            String k = r.uid() + ":" + p.l("id");
            // remove returns true when the like existed, so it acts as a toggle. A first call adds
            // the like and notifies the author unless the author is the caller. A second call
            // removes it and gives liked false.
            boolean liked = !likes.remove(k);
            if (liked) {
                likes.add(k);
                if (p.l("_author") != r.uid()) notify(p.l("_author"), "like", "收到喜欢", r.user.s("nickname") + " 喜欢了「" + p.s("title") + "」", "post", p.l("id"));
            }
            return M.of("liked", liked, "like_count", likeCount(p.l("id")));
        });
        on("GET /api/posts/{id}/comments", P, r -> {
            List<Object> out = new ArrayList<>();
            for (M c : comments.values()) {
                if (c.l("_post") != r.id()) continue;
                out.add(M.of("id", c.l("id"), "author", author(c.l("_author")), "content", c.s("content"), "time_text", timeText(c.l("_at")),
                    "is_mine", c.l("_author") == r.uid()));
            }
            return list(out);
        });
        on("POST /api/posts/{id}/comments", A, r -> {
            M p = posts.get(r.id());
            if (p == null || !visible(p)) throw notFound("商品不存在或已下架");
            String text = r.body.s("content");
            if (text.isEmpty() || text.length() > 500) throw bad("BAD_CONTENT", "评论需 1-500 字");
            // moderate runs before rate, so text refused for blocked words does not use a slot of
            // the 10 comments per minute.
            moderate(r.user, text);
            rate("comment:" + r.uid(), 10, MIN, "评论太快了，稍后再试");
            M c = comments.add(M.of("_post", p.l("id"), "_author", r.uid(), "content", text, "_at", now()));
            if (p.l("_author") != r.uid()) notify(p.l("_author"), "comment", "新评论", r.user.s("nickname") + "：" + text, "post", p.l("id"));
            return M.of("id", c.l("id"), "message", "评论成功");
        });

        // board
        on("GET /api/board", P, r -> {
            // Uses the query's community id, else the caller's. An anonymous caller with no query
            // gets cid 0, which matches no board entry because posting requires a community.
            long cid = r.ql("community_id") > 0 ? r.ql("community_id") : r.user == null ? 0 : r.user.l("community_id");
            List<M> all = new ArrayList<>();
            for (M b : board.values()) if (b.l("_community") == cid && !b.b("_deleted")) all.add(b);
            // false sorts before true, so negating the pinned flag puts pinned entries first.
            // Within each group the newest come first.
            all.sort(Comparator.comparing((M b) -> !pinnedBoard(b)).thenComparing(Comparator.comparingLong((M b) -> b.l("_at")).reversed()));
            List<Object> js = new ArrayList<>();
            // Each entry in the list carries at most its three latest replies.
            for (M b : all) js.add(boardJson(b, r.uid(), 3));
            M out = new M();
            out.put("list", page(js, r, 20, out));
            return out;
        });
        on("POST /api/board", A, r -> {
            long cid = r.user.l("community_id");
            if (cid == 0) throw bad("NO_COMMUNITY", "认证小区后才能留言");
            String body = r.body.s("body");
            if (body.isEmpty() || body.length() > 1000) throw bad("BAD_CONTENT", "留言需 1-1000 字");
            moderate(r.user, body);
            rate("board:" + r.uid(), 5, 10 * MIN, "留言太频繁，稍后再试");
            M b = board.add(M.of("_community", cid, "_author", r.uid(), "body", body, "_at", now()));
            M out = M.of("id", b.l("id"), "post", boardJson(b, r.uid(), 3), "message", "已发布");
            // The board entry is kept even when the pin request fails, and the failure is returned
            // as pin_error. The pin title is the first 20 characters of the body.
            if (r.body.b("apply_pin")) {
                String reason = r.body.s("pin_reason").isEmpty() ? "留言求助" : r.body.s("pin_reason");
                try {
                    M pin = services.pinRequest(r.user, body.length() > 20 ? body.substring(0, 20) : body, "help", reason, 0, b.l("id"));
                    out.put("pin_request", services.pinJson(pin));
                } catch (Err e) {
                    out.put("pin_error", M.of("code", e.code, "message", e.getMessage()));
                }
            }
            return out;
        });
        on("GET /api/board/{id}", P, r -> {
            M b = board.get(r.id());
            if (b == null || b.b("_deleted")) throw notFound("留言不存在或已删除");
            // Passing Integer.MAX_VALUE returns every reply on the detail page.
            M j = boardJson(b, r.uid(), Integer.MAX_VALUE);
            return M.of("post", j, "replies", j.get("replies"));
        });
        on("DELETE /api/board/{id}", A, r -> {
            M b = board.get(r.id());
            if (b == null || b.b("_deleted")) throw notFound("留言不存在或已删除");
            if (b.l("_author") != r.uid()) throw forbidden("只能删除自己的留言");
            b.put("_deleted", true);
            return ok("已删除");
        });
        on("POST /api/board/{id}/replies", A, r -> {
            M b = board.get(r.id());
            if (b == null || b.b("_deleted")) throw notFound("留言不存在或已删除");
            String body = r.body.s("body");
            if (body.isEmpty() || body.length() > 500) throw bad("BAD_CONTENT", "回复需 1-500 字");
            moderate(r.user, body);
            M rep = replies.add(M.of("_board", b.l("id"), "_author", r.uid(), "body", body, "_at", now()));
            if (b.l("_author") != r.uid()) notify(b.l("_author"), "board_reply", "留言有新回复", r.user.s("nickname") + "：" + body, "board", b.l("id"));
            return M.of("id", rep.l("id"), "message", "已回复");
        });

        // group chat
        on("GET /api/group/messages", A, r -> {
            M c = community(r.user.l("community_id"));
            if (c == null) throw bad("NO_COMMUNITY", "认证小区后才能进入群聊");
            List<Object> out = new ArrayList<>();
            // Returns only the last 100 messages of the caller's community, oldest first.
            for (M m : group.values()) if (m.l("_community") == c.l("id")) out.add(groupJson(m, r.uid()));
            List<Object> typing = new ArrayList<>();
            for (M u : users.values()) {
                // Lists the other members whose typing mark is less than 5 seconds old.
                if (u.l("community_id") == c.l("id") && u.l("id") != r.uid() && u.l("_group_typing") > now() - 5000) typing.add(u.s("nickname"));
            }
            return M.of("community", communityJson(c), "typing_names", typing, "list", out.subList(Math.max(0, out.size() - 100), out.size()));
        });
        on("POST /api/group/messages", A, r -> {
            M c = community(r.user.l("community_id"));
            if (c == null) throw bad("NO_COMMUNITY", "认证小区后才能进入群聊");
            String type = r.body.s("type").isEmpty() ? "text" : r.body.s("type"), content = r.body.s("content");
            if (!type.equals("text") && !type.equals("image")) throw bad("BAD_TYPE", "不支持的消息类型");
            if (content.isEmpty() || content.length() > 1000) throw bad("BAD_CONTENT", "消息需 1-1000 字");
            // Image messages skip the word check, but moderate("") still enforces a mute.
            if (type.equals("text")) moderate(r.user, content);
            else if (muted(r.user)) moderate(r.user, "");
            // Allows five group messages per 10 seconds per user.
            rate("group:" + r.uid(), 5, 10_000, "发言太快了，稍等一下");
            M m = group.add(M.of("_community", c.l("id"), "_author", r.uid(), "type", type, "content", content, "_at", now()));
            // Sending clears the sender's typing mark, so they drop out of typing_names at once.
            r.user.put("_group_typing", 0L);
            M ev = M.of("t", "group", "cid", c.l("id"), "id", m.l("id"), "sender", r.uid(), "nickname", r.user.s("nickname"), "type", type,
                "content", content, "time_text", clock(m.l("_at")), "created_at", dt(m.l("_at")));
            // The event goes to every member of the community, the sender included.
            for (M u : users.values()) if (u.l("community_id") == c.l("id")) push(u.l("id"), ev);
            return M.of("id", m.l("id"), "message", groupJson(m, r.uid()));
        });
        on("POST /api/group/typing", A, r -> {
            r.user.put("_group_typing", now());
            return ok("ok");
        });
        on("POST /api/group/report", A, r -> {
            if (r.body.s("reason").isEmpty()) throw bad("BAD_REASON", "请填写举报原因");
            feedback.add(M.of("_user", r.uid(), "category", "group_report", "content", r.body.s("reason"), "contact", "",
                "images", new ArrayList<>(), "_community", r.user.l("community_id"), "_at", now(), "status", "pending"));
            return ok("举报已提交，管理员会尽快处理");
        });

        // one-to-one chat
        on("GET /api/chat/conversations", A, r -> {
            List<M> mine = new ArrayList<>();
            // Hiding is per member through the key "_hidden<uid>", so deleting a conversation on
            // one side leaves it visible to the peer.
            for (M c : convs.values()) if (member(c, r.uid()) && !c.b("_hidden" + r.uid())) mine.add(c);
            mine.sort(Comparator.comparingLong((M c) -> c.l("_last")).reversed());
            List<Object> out = new ArrayList<>();
            for (M c : mine) {
                M last = lastMsg(c.l("id"));
                long other = other(c, r.uid()), unread = unread(c.l("id"), r.uid());
                // Non-text messages are previewed as a placeholder instead of their content.
                String text = last == null ? "" : "image".equals(last.s("type")) ? "[图片]" : "location".equals(last.s("type")) ? "[位置]" : last.s("content");
                out.add(M.of("id", c.l("id"), "other", author(other), "peer", author(other), "nickname", nick(other),
                    "last_message", text, "last_message_text", text, "time_text", timeText(c.l("_last")), "unread", unread, "unread_count", unread,
                    "post", convPost(c)));
            }
            return list(out);
        });
        on("POST /api/chat/conversations", A, r -> {
            // The peer id is taken from user_id, then peer_id, then other_id. When all are 0, the
            // author of post_id is used.
            long other = r.body.l("user_id") > 0 ? r.body.l("user_id") : r.body.l("peer_id") > 0 ? r.body.l("peer_id") : r.body.l("other_id");
            long pid = r.body.l("post_id");
            if (other == 0 && pid > 0 && posts.containsKey(pid)) other = posts.get(pid).l("_author");
            if (other == r.uid()) throw bad("BAD_REQUEST", "不能和自己聊天");
            if (!users.containsKey(other)) throw notFound("用户不存在");
            M c = null;
            // Reuses the last existing conversation of the pair. With post_id 0 any of their
            // conversations matches, otherwise only one about that post. Opening the conversation
            // again unhides it for the caller.
            for (M x : convs.values()) if (member(x, r.uid()) && member(x, other) && (pid == 0 || x.l("_post") == pid)) c = x;
            if (c == null) c = convs.add(M.of("_a", r.uid(), "_b", other, "_post", pid, "_last", now()));
            c.remove("_hidden" + r.uid());
            return M.of("id", c.l("id"), "conversation", convJson(c, r.uid()));
        });
        on("GET /api/chat/conversations/{id}", A, r -> {
            M c = ownConv(r);
            List<Object> out = new ArrayList<>();
            for (M m : msgs.values()) if (m.l("_conv") == c.l("id")) out.add(msgJson(m, r.uid()));
            M cj = convJson(c, r.uid());
            return M.of("list", out, "conversation", cj, "peer_typing", cj.get("peer_typing"));
        });
        on("DELETE /api/chat/conversations/{id}", A, r -> {
            M c = ownConv(r);
            c.put("_hidden" + r.uid(), true);
            // Besides hiding, the peer's messages are marked read, so they no longer count in the
            // caller's unread totals.
            for (M m : msgs.values()) if (m.l("_conv") == c.l("id") && m.l("_sender") != r.uid()) m.put("_read", true);
            return ok("会话已删除");
        });
        on("POST /api/chat/conversations/{id}/messages", A, r -> {
            M c = ownConv(r);
            long other = other(c, r.uid());
            String type = r.body.s("type").isEmpty() ? "text" : r.body.s("type"), content = r.body.s("content");
            if (!List.of("text", "image", "location").contains(type)) throw bad("BAD_TYPE", "不支持的消息类型");
            if (content.isEmpty() || content.length() > 2000) throw bad("BAD_CONTENT", "消息需 1-2000 字");
            // Refused when the peer has blocked the caller (key "peer:caller"). A block made only
            // by the caller does not stop their own messages.
            if (blocks.containsKey(other + ":" + r.uid())) throw new Err(403, "BLOCKED", "对方已把你拉黑，消息无法送达");
            if (type.equals("text")) moderate(r.user, content);
            else if (muted(r.user)) moderate(r.user, "");
            rate("chat:" + r.uid(), 10, 10_000, "发送太快了，稍等一下");
            M m = msgs.add(M.of("_conv", c.l("id"), "_sender", r.uid(), "type", type, "content", content, "_at", now(), "_read", false));
            // _last orders the conversation list. Removing the peer's hidden flag makes a
            // conversation the peer deleted reappear for them.
            c.put("_last", m.l("_at"));
            c.remove("_hidden" + other);
            r.user.put("_typing" + c.l("id"), 0L);
            M ev = M.of("t", "msg", "conv", c.l("id"), "id", m.l("id"), "sender", r.uid(), "type", type, "content", content,
                "time_text", clock(m.l("_at")), "created_at", dt(m.l("_at")));
            // The event is pushed to both sides, so the sender's other open streams also show the
            // message.
            push(other, ev);
            push(r.uid(), ev);
            return M.of("id", m.l("id"), "message", msgJson(m, r.uid()));
        });
        on("POST /api/chat/conversations/{id}/read", A, r -> {
            M c = ownConv(r);
            int n = 0;
            for (M m : msgs.values()) {
                // Only the peer's unread messages are marked, and the reply gives how many were
                // changed.
                if (m.l("_conv") == c.l("id") && m.l("_sender") != r.uid() && !m.b("_read")) {
                    m.put("_read", true);
                    n++;
                }
            }
            M ev = M.of("t", "read", "conv", c.l("id"), "reader", r.uid());
            push(r.uid(), ev);
            push(other(c, r.uid()), ev);
            return M.of("read", n);
        });
        on("POST /api/chat/conversations/{id}/typing", A, r -> {
            r.user.put("_typing" + ownConv(r).l("id"), now());
            return ok("ok");
        });
        on("GET /api/chat/conversations/{id}/typing", A, r -> {
            M c = ownConv(r);
            return M.of("peer_typing", peerTyping(c, r.uid()));
        });
        on("POST /api/stream/ticket", A, r -> {
            String t = hex(16);
            // The ticket is valid for one minute and works once, because streamUser removes it
            // when it is presented.
            tickets.put(t, new long[] {r.uid(), now() + MIN});
            return M.of("ticket", t, "expires_in", 60);
        });

        // notifications, push, announcements
        on("GET /api/notifications", A, r -> {
            List<Object> out = new ArrayList<>();
            for (M n : notes.rows()) {
                // An optional type filter applies. Newest come first, 30 per page by default, and
                // the unread count ignores the filter.
                if (n.l("_user") != r.uid() || (!r.q("type").isEmpty() && !r.q("type").equals(n.s("type")))) continue;
                out.add(0, n.pub().with("time_text", timeText(n.l("_at"))).with("created_at", dt(n.l("_at")))
                    .with("payload", M.of("target_type", n.s("target_type"), "target_id", n.l("target_id"))));
            }
            M res = M.of("unread_notifications", unreadNotes(r.uid()));
            res.put("list", page(out, r, 30, res));
            return res;
        });
        on("GET /api/notifications/unread", A, r -> M.of("unread_notifications", unreadNotes(r.uid()), "unread_messages", unreadMsgs(r.uid())));
        on("POST /api/notifications/read-all", A, r -> {
            long n = 0;
            for (M x : notes.values()) {
                if (x.l("_user") == r.uid() && !x.b("read")) {
                    x.put("read", true);
                    n++;
                }
            }
            push(r.uid(), M.of("t", "read"));
            return M.of("read", n);
        });
        on("POST /api/notifications/{id}/read", A, r -> {
            M n = notes.get(r.id());
            if (n == null || n.l("_user") != r.uid()) throw notFound("通知不存在");
            n.put("read", true);
            push(r.uid(), M.of("t", "read"));
            return M.of("read", 1);
        });
        on("POST /api/push/register", A, r -> {
            // The device key comes from the body's device_id, else the request's device. A new
            // registration replaces the previous one for that device, even one made by another
            // user.
            String dev = r.body.s("device_id").isEmpty() ? String.valueOf(r.device) : r.body.s("device_id");
            if (r.body.s("token").isEmpty()) throw bad("BAD_TOKEN", "缺少推送 token");
            devices.put(dev, M.of("user_id", r.uid(), "platform", r.body.s("platform"), "vendor", r.body.s("vendor"), "token", r.body.s("token"),
                "app_version", r.body.s("app_version"), "at", now()));
            return ok("ok");
        });
        on("GET /api/push/settings", A, r -> settings(r.uid()));
        on("POST /api/push/settings", A, r -> {
            M s = settings(r.uid());
            // Only these four keys are updated, and the same stored settings map is returned.
            for (String k : List.of("enabled", "private_msg", "group_msg", "system")) if (r.body.containsKey(k)) s.put(k, r.body.b(k));
            return s;
        });
        on("DELETE /api/push/token", A, r -> {
            String dev = r.body.s("device_id").isEmpty() ? String.valueOf(r.device) : r.body.s("device_id");
            M d = devices.get(dev);
            // The registration is removed only when it belongs to the caller. Otherwise the call
            // still answers ok and changes nothing.
            if (d != null && d.l("user_id") == r.uid()) devices.remove(dev);
            return ok("ok");
        });
        on("POST /api/push/unread-count", A, r -> {
            long m = unreadMsgs(r.uid()), n = unreadNotes(r.uid());
            // The badge is unread chat messages plus unread notices.
            return M.of("badge", m + n, "unread_messages", m, "unread_notifications", n);
        });
        on("GET /api/announcements", P, r -> {
            List<M> all = announcements.rows();
            // Announcements are merged with the notice pins of the caller's community (0 when
            // anonymous). Pinned items come first, then newest, with 10 by default.
            all.addAll(services.noticePins(r.user == null ? 0 : r.user.l("community_id")));
            all.sort(Comparator.comparing((M a) -> !a.b("is_pinned")).thenComparing(Comparator.comparingLong((M a) -> a.l("_at")).reversed()));
            List<Object> out = new ArrayList<>();
            for (M a : all) out.add(a.pub().with("time_text", timeText(a.l("_at"))).with("created_at", dt(a.l("_at"))));
            long lim = r.ql("limit") > 0 ? r.ql("limit") : 10;
            return list(out.subList(0, (int) Math.min(lim, out.size())));
        });

        // feedback
        on("POST /api/feedback", A, r -> {
            String content = r.body.s("content");
            // The message text is checked for 2 to 1000 characters and at most 3 image entries.
            // The receipt notice quotes at most the first 20 characters.
            if (content.length() < 2 || content.length() > 1000) throw bad("BAD_CONTENT", "反馈内容需 2-1000 字");
            List<Object> imgs = r.body.a("images");
            if (imgs.size() > 3) throw bad("TOO_MANY_IMAGES", "最多 3 张图片");
            M f = feedback.add(M.of("_user", r.uid(), "category", r.body.s("category"), "content", content, "contact", r.body.s("contact"),
                "images", imgs, "status", "pending", "reply", "", "_at", now()));
            notify(r.uid(), "system", "反馈已收到", "「" + content.substring(0, Math.min(20, content.length())) + "」我们会尽快处理", "feedback", f.l("id"));
            return M.of("id", f.l("id"), "message", "感谢反馈，我们会尽快处理");
        });
        on("GET /api/feedback/{id}", A, r -> {
            M f = feedback.get(r.id());
            if (f == null || f.l("_user") != r.uid()) throw notFound("反馈不存在");
            return M.of("feedback", feedbackJson(f));
        });
    }

    // ---- auth helpers ----

    private Object sendCode(Req r) {
        // The purpose defaults to "login". A "reset" code needs an existing account. The limit of
        // 10 sends per hour is per phone across all purposes.
        String phone = r.body.s("phone"), purpose = r.body.s("purpose").isEmpty() ? "login" : r.body.s("purpose");
        if (!validPhone(phone)) throw bad("BAD_PHONE", "请输入正确的手机号");
        M u = findPhone(phone);
        if (u != null && "banned".equals(u.s("status"))) throw new Err(403, "LOGIN_NOT_ALLOWED", "该号码暂未开通内测资格");
        if ("reset".equals(purpose) && u == null) throw notFound("该手机号尚未注册");
        rate("code:" + phone, 10, HOUR, "验证码发送太频繁，请稍后再试");
        String key = phone + "|" + purpose;
        M c = codes.get(key);
        // A resend within a minute returns the code already sent.
        if (c == null || c.l("sent") < now() - MIN) {
            // The code is padded to six digits: nextInt giving 4217 yields "004217".
            c = M.of("code", String.format("%06d", rnd.nextInt(1_000_000)), "sent", now(), "tries", 0L);
            codes.put(key, c);
        }
        return M.of("dev_code", c.s("code"), "whitelist", true, "expires_in", 300, "message", "验证码已发送");
    }

    private void checkCode(String phone, String purpose, String code) {
        if (!validPhone(phone)) throw bad("BAD_PHONE", "请输入正确的手机号");
        M c = codes.get(phone + "|" + purpose);
        // A code older than five minutes is refused. This matches expires_in 300 in sendCode.
        if (c == null || c.l("sent") < now() - 5 * MIN) throw bad("CODE_EXPIRED", "验证码已过期，请重新获取");
        // Every check counts, correct ones included. The sixth check removes the code and throws
        // 429 even when the code is right.
        c.put("tries", c.l("tries") + 1);
        if (c.l("tries") > 5) {
            codes.remove(phone + "|" + purpose);
            throw new Err(429, "RATE_LIMITED", "尝试次数过多，请重新获取验证码");
        }
        if (!c.s("code").equals(code)) throw bad("BAD_CODE", "验证码不正确");
        // A used code is removed, so each code works once.
        codes.remove(phone + "|" + purpose);
    }

    M findPhone(String phone) {
        // Scans linearly and returns the first user with an equal phone.
        for (M u : users.values()) if (u.s("phone").equals(phone)) return u;
        return null;
    }

    private M session(M u) {
        // Each login adds a new token, and earlier tokens of the user stay valid.
        String t = hex(24);
        tokens.put(t, u.l("id"));
        return M.of("token", t, "user", userJson(u), "community", communityJson(community(u.l("community_id"))));
    }

    M me(M u) {
        M c = communityJson(community(u.l("community_id")));
        M uj = userJson(u);
        return M.of("user", uj, "community", c, "verified_community", c, "community_verified", c != null,
            "community_status", uj.s("community_status"), "quota", M.of("used", onShelf(u.l("id")), "limit", shelfLimit(u)));
    }

    private String nicknameProblem(String n, long uid) {
        if (n.length() < 2 || n.length() > 20) return "昵称需 2-20 个字";
        // Banned words, "官方" and "管理员" are refused, and uniqueness ignores case and the user's own
        // current nickname.
        if (firstHit(n, Seed.BLOCK_WORDS) != null || n.contains("官方") || n.contains("管理员")) return "昵称包含不允许的词";
        for (M u : users.values()) if (u.l("id") != uid && u.s("nickname").equalsIgnoreCase(n)) return "昵称已被占用";
        return null;
    }

    private long changesThisMonth(M u) {
        // Midnight on the first of the current month in ZONE. Only changes at or after it count,
        // so the limit starts again each month.
        long m0 = LocalDate.now(ZONE).withDayOfMonth(1).atStartOfDay(ZONE).toInstant().toEpochMilli();
        return u.a("_changes").stream().filter(t -> ((Number) t).longValue() >= m0).count();
    }

    private M settings(long uid) {
        // Created with every switch on the first time it is read, so GET and POST share the same
        // stored map.
        return pushSettings.computeIfAbsent(uid, k -> M.of("enabled", true, "private_msg", true, "group_msg", true, "system", true));
    }

    // ---- posts ----

    boolean visible(M p) {
        // Approved and not deleted. Listings, comments and category counts use this test.
        return !p.b("_deleted") && "approved".equals(p.s("status"));
    }

    long likeCount(long pid) {
        // Scans every like key on each call, by its suffix ":postId".
        return likes.stream().filter(k -> k.endsWith(":" + pid)).count();
    }

    private void sweep() {
        long t = now();
        for (M p : posts.values()) {
            // Each request closes approved posts whose _expires has passed and notifies the
            // author. The status change stops the same post from being notified again.
            if ("approved".equals(p.s("status")) && p.l("_expires") < t) {
                p.put("status", "closed");
                p.put("_offline_reason", "expired");
                p.put("_offline_at", t);
                notify(p.l("_author"), "system", "商品已到期下架", "「" + p.s("title") + "」展示满 30 天，可在“我的发布”中重新上架", "post", p.l("id"));
            }
        }
    }

    private M ownPost(Req r) {
        M p = posts.get(r.id());
        // A missing or deleted post gives 404 before ownership is checked, and someone else's post
        // gives 403.
        if (p == null || p.b("_deleted")) throw notFound("商品不存在或已删除");
        if (p.l("_author") != r.uid()) throw forbidden("只能操作自己的发布");
        return p;
    }

    /** Risk check: blocked words refuse (A), review words hold for manual review (B), else approved. */
    private M review(M p) {
        // The fields are joined with spaces before matching, and every matching word is collected
        // for the reason text.
        String text = p.s("title") + " " + p.s("description") + " " + p.s("brand");
        List<String> a = hits(text, Seed.BLOCK_WORDS), b = hits(text, Seed.REVIEW_WORDS);
        // Earlier rejection fields are cleared first, so an approved resubmission carries no stale
        // reject_* fields into postJson.
        p.remove("_reject_code");
        p.remove("_reject_reason");
        p.remove("_reject_category");
        // Blocked words win over review words. The result is null when approved, else a level and
        // the matched words, and every outcome notifies the author.
        if (!a.isEmpty()) {
            p.put("status", "rejected");
            p.put("_reject_code", "RISK_BLOCKED");
            p.put("_reject_category", "text");
            p.put("_reject_reason", "包含违规内容：" + String.join("、", a));
            notify(p.l("_author"), "rejected", "发布未通过", "「" + p.s("title") + "」" + p.s("_reject_reason"), "post", p.l("id"));
            return M.of("level", "A", "words", String.join("、", a));
        }
        if (!b.isEmpty()) {
            p.put("status", "pending");
            notify(p.l("_author"), "pending", "发布待复核", "「" + p.s("title") + "」命中：" + String.join("、", b) + "，需人工复核", "post", p.l("id"));
            return M.of("level", "B", "words", String.join("、", b));
        }
        p.put("status", "approved");
        notify(p.l("_author"), "approved", "发布已通过", "「" + p.s("title") + "」已展示给邻居", "post", p.l("id"));
        return null;
    }

    private Object savePost(Req r, M old) {
        M u = r.user, b = r.body;
        // Every check runs before posts.add, so a refused request leaves no half-made post behind.
        if (u.l("community_id") == 0) throw bad("NO_COMMUNITY", "认证小区后才能发布");
        if (muted(u)) moderate(u, "");
        String type = b.s("type").isEmpty() ? (old == null ? "sale" : old.s("type")) : b.s("type");
        if (!List.of("sale", "free", "help").contains(type)) throw bad("BAD_TYPE", "不支持的发布类型");
        String title = b.s("title");
        if (title.isEmpty() || title.length() > 40) throw bad("BAD_TITLE", "标题需 1-40 字");
        if (b.s("description").length() > 2000) throw bad("BAD_DESCRIPTION", "描述最多 2000 字");
        double price = b.d("price");
        // A price from 0 to 999999 is allowed, but a sale must be above 0. A free post is forced
        // to 0 and a help post keeps any price in range.
        if (price < 0 || price > 999999 || ("sale".equals(type) && price <= 0)) throw bad("BAD_PRICE", "请填写 1-999999 之间的价格");
        if ("free".equals(type)) price = 0;
        List<Object> images = b.a("images");
        if (images.size() > 9) throw bad("TOO_MANY_IMAGES", "最多 9 张图片");
        blurCheck(images);
        // The shelf quota applies only when creating a post. Edits of an existing post are not
        // counted against it.
        if (old == null && onShelf(u.l("id")) >= shelfLimit(u)) {
            throw new Err(403, "QUOTA_EXCEEDED", "同时在架最多 " + shelfLimit(u) + " 件，下架一件或删除后可再发");
        }
        String category = b.s("category").isEmpty() ? ("help".equals(type) ? "求助" : "其他") : b.s("category");
        M p = old != null ? old : posts.add(M.of("_author", u.l("id"), "_created", now(), "_views", 0L,
            "_community", u.l("community_id"), "number", 0L));
        // The public number is 10000 plus the id, so id 7 shows as 10007.
        if (old == null) p.put("number", 10000 + p.l("id"));
        // An edit of an approved post that leaves title, description and images unchanged skips
        // review and keeps its expiry. Changes to price or other fields alone do not send it back
        // to review.
        boolean noReview = old != null && title.equals(old.s("title")) && b.s("description").equals(old.s("description"))
            && images.equals(old.a("images")) && "approved".equals(old.s("status"));
        p.put("type", type);
        p.put("title", title);
        p.put("description", b.s("description"));
        p.put("price", price);
        p.put("category", category);
        for (String k : List.of("brand", "subcategory", "condition_level", "contact_hint")) p.put(k, b.s(k));
        for (String k : List.of("pickup_supported", "express_ok", "pickup_ok")) p.put(k, b.b(k));
        p.put("images", images);
        p.put("_updated", now());
        M risk = null;
        if (!noReview) {
            risk = review(p);
            p.put("_expires", now() + 30 * DAY);
            p.remove("_offline_reason");
        }
        return M.of("id", p.l("id"), "status", p.s("status"), "no_review", noReview, "risk", risk, "post", postJson(p, u));
    }

    /** BLURRY_IMAGE when an uploaded photo's Laplacian variance is below stub.blurThreshold (10; 0 = off). */
    private void blurCheck(List<Object> images) {
        // The threshold comes from stub.blurThreshold, 10 by default, and a value of 0 or less
        // ends the loop before any image is checked.
        double thr = Double.parseDouble(System.getProperty("stub.blurThreshold", "10"));
        for (int i = 0; i < images.size() && thr > 0; i++) {
            String url = String.valueOf(images.get(i));
            int k = url.indexOf("/uploads/");
            // Images that are not under /uploads/, not stored, or not decodable get score −1 and
            // are skipped. Only stored uploads scored below the threshold are refused.
            byte[] img = k < 0 ? null : uploads.get(url.substring(k + 9));
            double score = img == null ? -1 : sharpness(img);
            if (score >= 0 && score < thr) {
                // meta gives the 0-based index, while the message counts photos from 1. The score
                // is rounded to two decimals.
                M meta = M.of("index", i, "score", Math.round(score * 100) / 100.0, "threshold", thr);
                Err e = new Err(400, "BLURRY_IMAGE", "第 " + (i + 1) + " 张照片太模糊，换一张清晰的").meta(meta);
                e.data = meta;
                throw e;
            }
        }
    }

    static double sharpness(byte[] data) {
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
            // Images smaller than 64 pixels on either side are not scored and return −1.
            if (img == null || img.getWidth() < 64 || img.getHeight() < 64) return -1;
            // The image is sampled so the longer side has about 256 points: a 1024×768 image gives
            // step 4 and a 256×192 grid.
            int step = Math.max(1, Math.max(img.getWidth(), img.getHeight()) / 256), w = img.getWidth() / step, h = img.getHeight() / step;
            double[][] g = new double[h][w];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int rgb = img.getRGB(x * step, y * step);
                    // Grey level from the BT.601 luma weights of the red, green and blue bytes.
                    g[y][x] = 0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255);
                }
            }
            double sum = 0, sq = 0;
            int n = 0;
            for (int y = 1; y < h - 1; y++) {
                for (int x = 1; x < w - 1; x++) {
                    // A 4-neighbour Laplacian at each interior point. The result is its variance,
                    // mean of squares minus square of mean, which is low for smooth or blurred
                    // images.
                    double lap = 4 * g[y][x] - g[y - 1][x] - g[y + 1][x] - g[y][x - 1] - g[y][x + 1];
                    sum += lap;
                    sq += lap * lap;
                    n++;
                }
            }
            return n == 0 ? -1 : sq / n - (sum / n) * (sum / n);
        } catch (Throwable e) {
            return -1;
        }
    }

    private Object listPosts(Req r) {
        // The keyword comes from keyword, else q, and the sort defaults to "new".
        String kw = r.q("keyword").isEmpty() ? r.q("q") : r.q("keyword"), sort = r.q("sort").isEmpty() ? "new" : r.q("sort");
        String cat = r.q("category");
        long cid = r.ql("community_id");
        double[] here = here(r);
        List<M> sel = new ArrayList<>();
        // With pinned=1 the list is restricted to the ids Services reports for the position and
        // community.
        Set<Long> pinned = "1".equals(r.q("pinned")) ? services.pinnedPosts(r.q("pin_position"), cid) : null;
        for (M p : posts.values()) {
            if (!visible(p)) continue;
            if (pinned != null && !pinned.contains(p.l("id"))) continue;
            if ("1".equals(r.q("free")) && !"free".equals(p.s("type"))) continue;
            if ("0".equals(r.q("free")) && p.d("price") <= 0) continue;
            if ("1".equals(r.q("exclude_free")) && "free".equals(p.s("type"))) continue;
            if (r.ql("price_max") > 0 && p.d("price") > r.ql("price_max")) continue;
            if (!r.q("condition").isEmpty() && !r.q("condition").equals(p.s("condition_level"))) continue;
            if (!r.q("subcategory").isEmpty() && !r.q("subcategory").equals(p.s("subcategory"))) continue;
            if (!r.q("type").isEmpty() && !r.q("type").equals(p.s("type"))) continue;
            // "全部" and "推荐" mean no category filter.
            if (!cat.isEmpty() && !List.of("全部", "推荐").contains(cat) && !cat.equals(p.s("category"))) continue;
            if (cid > 0 && p.l("_community") != cid) continue;
            if (!kw.isEmpty()) {
                String hay = (p.s("title") + " " + p.s("description") + " " + p.s("category") + " " + p.s("brand") + " " + p.s("subcategory")).toLowerCase();
                boolean all = true;
                // The keyword is split on whitespace and each word must appear in the lowercased
                // fields, so "red bike" needs both words.
                for (String w : kw.toLowerCase().split("\\s+")) if (!w.isEmpty() && !hay.contains(w)) all = false;
                if (!all) continue;
            }
            sel.add(p);
        }
        Map<Long, Double> dist = new HashMap<>();
        for (M p : sel) {
            M c = community(p.l("_community"));
            // −1 marks an unknown distance, when there is no position or the post has no
            // community. distance_asc puts these posts first and distance_desc last.
            dist.put(p.l("id"), here == null || c == null ? -1.0 : distance(here[0], here[1], c.d("lat"), c.d("lng")));
        }
        Comparator<M> newest = Comparator.comparingLong((M p) -> p.l("_created")).reversed();
        switch (sort) {
            case "price_asc": sel.sort(Comparator.comparingDouble((M p) -> p.d("price")).thenComparing(newest)); break;
            case "price_desc": sel.sort(Comparator.comparingDouble((M p) -> -p.d("price")).thenComparing(newest)); break;
            case "distance_asc": sel.sort(Comparator.comparingDouble((M p) -> dist.get(p.l("id"))).thenComparing(newest)); break;
            case "distance_desc": sel.sort(Comparator.comparingDouble((M p) -> -dist.get(p.l("id"))).thenComparing(newest)); break;
            case "recommend": sel.sort(Comparator.comparingDouble((M p) -> -score(p)).thenComparing(newest)); break;
            // An unknown sort value falls back to newest first and is reported back as "new".
            default: sort = "new"; sel.sort(newest);
        }
        List<Object> js = new ArrayList<>();
        for (M p : sel) {
            M j = postJson(p, r.user);
            // distance_m is added only when it is known.
            if (dist.get(p.l("id")) >= 0) j.put("distance_m", dist.get(p.l("id")));
            js.add(j);
        }
        M out = M.of("sort", sort, "keyword", kw);
        out.put("list", page(js, r, 20, out));
        return out;
    }

    /** Recommend order: likes and views lift a post, age lowers it (half-life of two days). */
    private double score(M p) {
        // Example: 2 likes, 10 views and 4 days of age give (1 + 6 + 2) × 0.5^2 = 2.25.
        double ageDays = (now() - p.l("_created")) / (double) DAY;
        return (1 + likeCount(p.l("id")) * 3 + p.l("_views") * 0.2) * Math.pow(0.5, ageDays / 2);
    }

    /** The requester's position: lat/lng query, else last reported location, else its community. */
    private double[] here(Req r) {
        // Unparsable query coordinates fall through to the stored location, then to the
        // community's position, else null.
        if (!r.q("lat").isEmpty() && !r.q("lng").isEmpty()) {
            try {
                return new double[] {Double.parseDouble(r.q("lat")), Double.parseDouble(r.q("lng"))};
            } catch (NumberFormatException ignored) {
            }
        }
        if (r.user == null) return null;
        if (r.user.containsKey("_lat")) return new double[] {r.user.d("_lat"), r.user.d("_lng")};
        M c = community(r.user.l("community_id"));
        return c == null ? null : new double[] {c.d("lat"), c.d("lng")};
    }

    M postJson(M p, M viewer) {
        // An anonymous viewer is given id 0. User ids start at 1, so the liked lookup with "0:..."
        // finds nothing and is_mine is false.
        long vid = viewer == null ? 0 : viewer.l("id");
        M c = community(p.l("_community"));
        List<Object> imgs = p.a("images");
        double price = p.d("price");
        String priceText = "free".equals(p.s("type")) ? "免费" : "help".equals(p.s("type")) ? (price > 0 ? "酬谢 ¥" + M.of("p", price).s("p") : "求助")
            : "¥" + M.of("p", price).s("p");
        M j = M.of("id", p.l("id"), "number", p.l("number"), "type", p.s("type"), "title", p.s("title"), "description", p.s("description"),
            "price", price, "price_text", priceText, "category", p.s("category"), "subcategory", p.s("subcategory"), "brand", p.s("brand"),
            "condition_level", p.s("condition_level"), "status", p.s("status"), "status_text", statusText(p),
            "images", imgs, "thumb", imgs.isEmpty() ? "" : imgs.get(0), "thumb_webp", "",
            "community", c == null ? "" : c.s("name"),
            "community_name", c == null ? "" : c.s("name"), "community_id", p.l("_community"),
            "community_lat", c == null ? 0 : c.d("lat"), "community_lng", c == null ? 0 : c.d("lng"),
            "author", author(p.l("_author")), "is_mine", vid > 0 && vid == p.l("_author"), "liked", likes.contains(vid + ":" + p.l("id")),
            "like_count", likeCount(p.l("id")), "view_count", p.l("_views"), "views", p.l("_views"),
            "comment_count", comments.values().stream().filter(x -> x.l("_post") == p.l("id")).count(),
            "contact_hint", p.s("contact_hint"), "pickup_supported", p.b("pickup_supported"), "express_ok", p.b("express_ok"), "pickup_ok", p.b("pickup_ok"),
            "time_text", timeText(p.l("_created")), "created_at", dt(p.l("_created")), "expires_at", dt(p.l("_expires")));
        // The reject fields appear only while the post carries them, and review clears them on
        // each run.
        if (p.containsKey("_reject_code")) {
            j.put("reject_code", p.s("_reject_code"));
            j.put("reject_category", p.s("_reject_category"));
            j.put("reject_reason", p.s("_reject_reason"));
        }
        // offline_reason is "manual" or "expired", and statusText uses it to tell the two closed
        // cases apart.
        if (p.containsKey("_offline_reason")) {
            j.put("offline_reason", p.s("_offline_reason"));
            j.put("offline_at", dt(p.l("_offline_at")));
        }
        return j;
    }

    static String statusText(M p) {
        switch (p.s("status")) {
            case "approved": return "展示中";
            case "pending": return "审核中";
            case "rejected": return "未通过";
            // Any status other than these three, in practice closed, reads 已到期 after expiry and
            // 已下架 otherwise.
            default: return "expired".equals(p.s("_offline_reason")) ? "已到期" : "已下架";
        }
    }

    // ---- board / group / chat helpers ----

    private boolean pinnedBoard(M b) {
        // Asks Services on each call, so pin state is current on each request.
        return services.pinnedBoards().contains(b.l("id"));
    }

    private M boardJson(M b, long viewer, int maxReplies) {
        List<Object> reps = new ArrayList<>();
        for (M x : replies.values()) {
            if (x.l("_board") != b.l("id")) continue;
            reps.add(M.of("id", x.l("id"), "author", author(x.l("_author")), "nickname", nick(x.l("_author")), "body", x.s("body"),
                "content", x.s("body"), "time_text", timeText(x.l("_at"))));
        }
        // Shows the last maxReplies replies: with 5 replies and a maximum of 3, replies 3 to 5 are
        // shown and replies_more is 2.
        int n = reps.size();
        return M.of("id", b.l("id"), "author", author(b.l("_author")), "time_text", timeText(b.l("_at")), "is_pinned", pinnedBoard(b),
            "body", b.s("body"), "content", b.s("body"), "replies", reps.subList(Math.max(0, n - maxReplies), n),
            "replies_more", Math.max(0, n - maxReplies), "reply_count", n, "is_mine", viewer > 0 && viewer == b.l("_author"));
    }

    private M groupJson(M m, long viewer) {
        return M.of("id", m.l("id"), "type", m.s("type"), "content", m.s("content"), "sender_id", m.l("_author"),
            "mine", m.l("_author") == viewer, "is_mine", m.l("_author") == viewer, "author", author(m.l("_author")),
            "nickname", nick(m.l("_author")), "time_text", clock(m.l("_at")), "created_at", dt(m.l("_at")));
    }

    static boolean member(M c, long uid) {
        // A conversation is a pair stored as _a and _b. other assumes uid is one of them and gives
        // _a for anyone else, so callers check membership first, as ownConv does.
        return c.l("_a") == uid || c.l("_b") == uid;
    }

    static long other(M c, long uid) {
        return c.l("_a") == uid ? c.l("_b") : c.l("_a");
    }

    private M ownConv(Req r) {
        M c = convs.get(r.id());
        // A conversation the caller is not in gets the same 404 as a missing one.
        if (c == null || !member(c, r.uid())) throw notFound("会话不存在");
        return c;
    }

    private M lastMsg(long conv) {
        M last = null;
        // The table iterates in id order, so the last match is the newest message.
        for (M m : msgs.values()) if (m.l("_conv") == conv) last = m;
        return last;
    }

    private long unread(long conv, long uid) {
        return msgs.values().stream().filter(m -> m.l("_conv") == conv && m.l("_sender") != uid && !m.b("_read")).count();
    }

    long unreadMsgs(long uid) {
        long n = 0;
        // Hidden conversations are left out, so deleting a conversation also lowers the unread
        // badge.
        for (M c : convs.values()) if (member(c, uid) && !c.b("_hidden" + uid)) n += unread(c.l("id"), uid);
        return n;
    }

    long unreadNotes(long uid) {
        return notes.values().stream().filter(n -> n.l("_user") == uid && !n.b("read")).count();
    }

    private boolean peerTyping(M c, long uid) {
        M o = users.get(other(c, uid));
        // The peer counts as typing when their "_typing<convId>" mark is less than 5 seconds old.
        // Sending a message resets the mark to 0.
        return o != null && o.l("_typing" + c.l("id")) > now() - 5000;
    }

    private M convPost(M c) {
        M p = posts.get(c.l("_post"));
        if (p == null) return null;
        // The post is rendered without a viewer and only the fields a chat header needs are
        // copied.
        M j = postJson(p, null);
        M out = new M();
        for (String k : List.of("id", "title", "thumb", "thumb_webp", "images", "category", "type", "price", "price_text", "community", "status")) out.put(k, j.get(k));
        return out;
    }

    private M convJson(M c, long uid) {
        long other = other(c, uid);
        return M.of("id", c.l("id"), "other", author(other), "peer", author(other), "post", convPost(c), "peer_typing", peerTyping(c, uid),
            "blocked", blocks.containsKey(uid + ":" + other));
    }

    private M msgJson(M m, long viewer) {
        boolean mine = m.l("_sender") == viewer;
        return M.of("id", m.l("id"), "type", m.s("type"), "content", m.s("content"), "sender_id", m.l("_sender"), "is_mine", mine, "mine", mine,
            "read", m.b("_read"), "time_text", clock(m.l("_at")), "created_at", dt(m.l("_at")));
    }

    private M feedbackJson(M f) {
        return f.pub().with("time_text", timeText(f.l("_at"))).with("created_at", dt(f.l("_at")))
            .with("replied_at", f.l("_replied_at") > 0 ? dt(f.l("_replied_at")) : "");
    }
}
