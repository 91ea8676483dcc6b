// Stand-in for the app's backend (https://service.example): services, recycling, pickup, pins, market, merchant, real-name, MCP, docs, config, uploads, telemetry.
// ID card recognition (/api/realname/ocr) is a plain stand-in: no served package reads an ID card here, so it answers with the
// holder's name, ID number and validity that this stand-in made with the signed-in account (idCard), whatever the photo shows.
package backend;

import backend.Api.Err;
import backend.Api.H;
import backend.Api.Tab;
import backend.StubServer.Req;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import static backend.Api.DAY;
import static backend.Api.MIN;
import static backend.Api.A;
import static backend.Api.P;
import static backend.Api.bad;
import static backend.Api.dt;
import static backend.Api.notFound;
import static backend.Api.now;
import static backend.Api.ok;
import static backend.Api.timeText;

final class Services {
    private final Api api;
    final Tab providers = new Tab(), clicks = new Tab(), recycleFb = new Tab(), masters = new Tab(), pins = new Tab(), markets = new Tab(),
        mcp = new Tab(), telemetry = new Tab();
    final Map<Long, M> riders = new HashMap<>(), merchants = new HashMap<>(), realname = new HashMap<>();
    final Map<String, M> photos = new HashMap<>();
    final Set<String> signups = new HashSet<>();
    final List<String> regions = new ArrayList<>();
    final M flags = M.of("location_report", true, "recycle_panel", true, "rider_location_show", true);
    final long seeded = now();

    Services(Api api) {
        this.api = api;
        for (M c : api.dirs.values()) if (!regions.contains(c.s("district"))) regions.add(c.s("district"));
        for (Object[] p : Seed.PROVIDERS) {
            M c = api.dirs.get(((Integer) p[4]).longValue());
            providers.add(M.of("name", p[0], "phone", p[1], "category", p[2], "sub_categories", p[3], "community_id", c.l("id"),
                "community", c.s("name"), "price_hint", p[5], "_lat", c.d("lat"), "_lng", c.d("lng")));
            if ("recycle".equals(p[2])) {
                masters.add(M.of("_region", region(c), "category", "*", "name", p[0], "phone", p[1], "status", "approved", "_at", seeded));
            }
        }
        long day0 = java.time.LocalDate.now(Api.ZONE).atStartOfDay(Api.ZONE).toInstant().toEpochMilli();
        for (Object[] m : Seed.MARKETS) {
            long start = day0 + ((Integer) m[4]) * DAY + 9 * Api.HOUR;
            markets.add(M.of("title", m[0], "location", m[1], "description", m[2], "capacity", ((Integer) m[3]).longValue(), "_start", start, "_end", start + 8 * Api.HOUR));
        }
        // Pins and announcements share one numbering: the home banner opens a notice pin as the announcement of its id.
        pins.next = api.announcements.next;
        // The site-wide home pin announces the first market event.
        pins.add(M.of("_user", 1L, "title", markets.get(1L).s("title"), "position", "home", "reason", "社区活动报名中", "status", "approved",
            "_at", seeded, "_reviewed", seeded, "_community", 0L, "_market", 1L, "_post", 0L, "_board", 0L));
        routes();
    }

    long region(M community) {
        return community == null ? 0 : regions.indexOf(community.s("district")) + 1;
    }

    String regionName(long id) {
        return id > 0 && id <= regions.size() ? Seed.PROVINCE + Seed.CITY + regions.get((int) id - 1) : "";
    }

    static long reviewDelay() {
        return Long.getLong("stub.review.ms", 3000L);
    }

    /** Settles every review queue item older than the review delay (pins, real-name, merchants, riders, masters, recycle price reports). */
    void review() {
        long due = now() - reviewDelay();
        for (M p : pins.values()) {
            if (!"pending".equals(p.s("status")) || p.l("_at") > due) continue;
            String hit = Api.firstHit(p.s("title") + p.s("reason"), Seed.BLOCK_WORDS);
            p.put("_reviewed", now());
            if (hit != null || p.s("title").length() < 2) {
                p.put("status", "rejected");
                p.put("reject_reason", hit != null ? "包含违规内容：" + hit : "标题太短");
            } else {
                p.put("status", "approved");
            }
            api.notify(p.l("_user"), "system", "置顶申请" + ("approved".equals(p.s("status")) ? "已通过" : "未通过"), p.s("title") + " " + p.s("reject_reason"), "", 0);
        }
        for (Map.Entry<Long, M> e : realname.entrySet()) {
            M a = e.getValue();
            M u = api.users.get(e.getKey());
            if (u == null || !"pending".equals(a.s("status")) || a.l("_at") > due) continue;
            a.put("status", "approved");
            u.put("realname_status", "approved");
            api.notify(u.l("id"), "approved", "实名认证已通过", "你已完成实名认证", "realname", 0);
        }
        for (Map.Entry<Long, M> e : merchants.entrySet()) {
            M a = e.getValue();
            M u = api.users.get(e.getKey());
            if (u == null || !"pending".equals(a.s("status")) || a.l("_at") > due) continue;
            a.put("status", "approved");
            u.put("merchant_status", "approved");
            api.notify(u.l("id"), "approved", "商家认证已通过", "「" + a.s("shop_name") + "」已通过商家认证，可同时在架 " + api.shelfLimit(u) + " 件", "", 0);
        }
        for (Map.Entry<Long, M> e : riders.entrySet()) {
            M a = e.getValue();
            if (!"pending".equals(a.s("status")) || a.l("_at") > due) continue;
            a.put("status", "approved");
            a.put("visible", true);
            api.notify(e.getKey(), "approved", "代取骑手申请已通过", "你的电话将向同区邻居展示，可随时关闭", "", 0);
        }
        for (M m : masters.values()) {
            if (!"pending".equals(m.s("status")) || m.l("_at") > due) continue;
            m.put("status", "approved");
            api.notify(m.l("_user"), "approved", "回收师傅申请已通过", m.s("name") + " 已加入本区域师傅名单", "", 0);
        }
        for (M f : recycleFb.values()) {
            if ("pending".equals(f.s("status")) && f.l("_at") <= due) f.put("status", Api.firstHit(f.s("note"), Seed.BLOCK_WORDS) == null ? "approved" : "rejected");
        }
    }

    // ---- pins ----

    M pinRequest(M u, String title, String position, String reason, long postId, long boardId) {
        if (title.length() < 2 || title.length() > 30) throw bad("BAD_TITLE", "标题需 2-30 字");
        if (reason.isEmpty()) throw bad("BAD_REASON", "请填写申请理由");
        if (!"home".equals(position) && !"help".equals(position)) throw bad("BAD_POSITION", "不支持的置顶位置");
        if (u.l("community_id") == 0) throw bad("NO_COMMUNITY", "认证小区后才能申请置顶");
        for (M p : pins.values()) {
            if (p.l("_user") == u.l("id") && "pending".equals(p.s("status")) && position.equals(p.s("position"))) {
                throw new Err(409, "BAD_STATE", "已有待审核的置顶申请");
            }
        }
        return pins.add(M.of("_user", u.l("id"), "title", title, "position", position, "reason", reason, "status", "pending", "reject_reason", "",
            "_at", now(), "_community", u.l("community_id"), "_post", postId, "_board", boardId, "_market", 0L));
    }

    boolean live(M p) {
        return "approved".equals(p.s("status")) && p.l("_reviewed") > now() - 7 * DAY;
    }

    Set<Long> pinnedPosts(String position, long cid) {
        Set<Long> out = new HashSet<>();
        for (M p : pins.values()) {
            if (live(p) && p.l("_post") > 0 && (position.isEmpty() || position.equals(p.s("position"))) && (cid == 0 || p.l("_community") == cid)) out.add(p.l("_post"));
        }
        return out;
    }

    Set<Long> pinnedBoards() {
        Set<Long> out = new HashSet<>();
        for (M p : pins.values()) if (live(p) && p.l("_board") > 0) out.add(p.l("_board"));
        return out;
    }

    /** Live home notice pins the banner serves in the community, as announcements under the pin's id. */
    List<M> noticePins(long cid) {
        List<M> out = new ArrayList<>();
        for (M p : pins.values()) {
            if (live(p) && "home".equals(p.s("position")) && p.l("_market") == 0 && (p.l("_community") == 0 || p.l("_community") == cid)) {
                out.add(M.of("id", p.l("id"), "title", p.s("title"), "summary", p.s("reason"), "content", p.s("reason"), "is_pinned", true, "_at", p.l("_reviewed")));
            }
        }
        return out;
    }

    M pinJson(M p) {
        M post = api.posts.get(p.l("_post"));
        M m = markets.get(p.l("_market"));
        String st = p.s("status");
        return M.of("id", p.l("id"), "title", p.s("title"), "reason", p.s("reason"), "position", p.s("position"),
            "position_text", "home".equals(p.s("position")) ? "首页置顶" : "小区置顶", "status", st,
            "status_text", "pending".equals(st) ? "待审核" : "approved".equals(st) ? (live(p) ? "置顶中" : "已结束") : "rejected".equals(st) ? "未通过" : "已撤回",
            "reject_reason", p.s("reject_reason"), "time_text", timeText(p.l("_at")), "created_at", dt(p.l("_at")),
            "reviewed_at", dt(p.l("_reviewed")), "post_id", p.l("_post"), "post_title", post == null ? "" : post.s("title"), "board_id", p.l("_board"),
            "pin_type", m != null ? "activity" : "notice", "category", m != null ? "activity" : "notice", "nickname", api.nick(p.l("_user")),
            "market", m == null ? null : marketJson(m, 0));
    }

    private M ownPin(Req r) {
        M p = pins.get(r.id());
        if (p == null || p.l("_user") != r.uid()) throw notFound("置顶申请不存在");
        return p;
    }

    private M marketJson(M e, long uid) {
        long joined = signups.stream().filter(k -> k.endsWith(":" + e.l("id"))).count();
        boolean ended = e.l("_end") < now();
        return M.of("id", e.l("id"), "title", e.s("title"), "location", e.s("location"), "description", e.s("description"),
            "start_at", Api.fmt(e.l("_start"), "yyyy-MM-dd HH:mm"), "end_at", Api.fmt(e.l("_end"), "yyyy-MM-dd HH:mm"),
            "capacity", e.l("capacity"), "joined", joined, "is_joined", signups.contains(uid + ":" + e.l("id")),
            "status_text", ended ? "已结束" : joined >= e.l("capacity") ? "已报满" : "报名中");
    }

    // ---- MCP tokens ----

    static final List<Object> READ_SCOPES = Seed.list("account:read", "posts:read", "messages:read");
    static final List<Object> WRITE_SCOPES = Seed.list("posts:write", "messages:write");

    /** A personal access token may read with a read scope, and write posts/messages with the matching write scope. */
    Long mcpUser(String token, Req r) {
        String h = Api.sha(token);
        for (M t : mcp.values()) {
            if (!t.s("_hash").equals(h)) continue;
            if (!"active".equals(t.s("status")) || t.l("_expires") < now()) return null;
            List<Object> sc = t.a("scopes");
            boolean allowed = "GET".equals(r.method) ? !Collections.disjoint(sc, READ_SCOPES)
                : (r.path.startsWith("/api/posts") && sc.contains("posts:write")) || (r.path.startsWith("/api/chat") && sc.contains("messages:write"));
            if (!allowed) return null;
            t.put("_last_used", now());
            return t.l("_user");
        }
        return null;
    }

    private M mcpJson(M t) {
        boolean active = "active".equals(t.s("status")) && t.l("_expires") > now();
        return M.of("id", t.l("id"), "name", t.s("name"), "status", active ? "active" : "revoked", "scopes", t.a("scopes"),
            "token_prefix", t.s("token_prefix"), "device_bound", !t.s("_device").isEmpty(), "expires_at", dt(t.l("_expires")),
            "revoked_at", dt(t.l("_revoked")), "last_used_at", dt(t.l("_last_used")), "created_at", dt(t.l("_created")));
    }

    private M revoke(M t) {
        t.put("status", "revoked");
        t.put("_revoked", now());
        return t;
    }

    // ---- routes ----

    private void routes() {
        // service providers
        api.on("GET /api/provider-categories", P, r -> M.of("categories", Seed.providerCategories()));
        api.on("GET /api/providers", P, r -> {
            String cat = r.q("category"), sub = r.q("sub_category");
            String catKey = cat;
            for (Object o : Seed.providerCategories()) if (((M) o).s("name").equals(cat)) catKey = ((M) o).s("key");
            double[] here = !r.q("lat").isEmpty() ? new double[] {Double.parseDouble(r.q("lat")), Double.parseDouble(r.q("lng"))} : null;
            List<M> out = new ArrayList<>();
            for (M p : providers.values()) {
                if (!catKey.isEmpty() && !catKey.equals(p.s("category"))) continue;
                if (!sub.isEmpty() && !p.a("sub_categories").contains(sub)) continue;
                M j = p.pub().with("sub_category", sub.isEmpty() ? p.a("sub_categories").get(0) : sub)
                    .with("clicks", clicks.values().stream().filter(c -> c.l("provider_id") == p.l("id")).count());
                j.put("distance_m", here == null ? -1 : Api.distance(here[0], here[1], p.d("_lat"), p.d("_lng")));
                out.add(j);
            }
            out.sort(Comparator.comparingDouble((M p) -> p.d("distance_m")).thenComparingLong(p -> -p.l("clicks")));
            return M.of("list", out, "total", out.size());
        });
        api.on("POST /api/provider-clicks", P, r -> {
            String ev = r.body.s("event_type");
            if (!List.of("click", "dialed", "dial_failed", "impression").contains(ev)) throw bad("BAD_EVENT", "未知事件");
            M c = clicks.add(r.body.pub().with("_user", r.uid()).with("_at", now()));
            long n = clicks.values().stream().filter(x -> x.s("provider_id").equals(c.s("provider_id")) && x.s("provider_type").equals(c.s("provider_type"))).count();
            return M.of("recorded", true, "count", n);
        });

        // recycling
        api.on("GET /api/recycle/prices", P, r -> {
            M c = api.community(r.ql("community_id"));
            if (c == null && r.user != null) c = api.community(r.user.l("community_id"));
            if (c == null) return M.of("exception", false, "region", M.of("id", 0L, "full_name", Seed.PROVINCE + Seed.CITY, "name", Seed.CITY),
                "empty_reason", "no_community", "empty_text", "认证小区后可查看本区域回收价", "categories", new ArrayList<>());
            long reg = region(c);
            M region = M.of("id", reg, "full_name", regionName(reg), "name", c.s("district"));
            if (!Seed.PRICED_DISTRICTS.contains(c.s("district"))) {
                return M.of("exception", true, "region", region, "empty_reason", "REGION_PENDING", "empty_text", "本区域回收价正在整理中，欢迎先反馈你知道的价格",
                    "categories", new ArrayList<>());
            }
            long updated = seeded;
            List<Object> cats = new ArrayList<>();
            for (Object[] k : Seed.RECYCLE) {
                double min = (Double) k[3], max = (Double) k[4];
                List<Double> seen = new ArrayList<>();
                for (M f : recycleFb.values()) {
                    if (f.l("region_id") == reg && k[0].equals(f.s("category")) && "approved".equals(f.s("status")) && f.l("_at") > now() - 14 * DAY) {
                        seen.add(f.d("price"));
                        updated = Math.max(updated, f.l("_at"));
                    }
                }
                // Neighbours' recent reports pull the range to include their median.
                if (!seen.isEmpty()) {
                    Collections.sort(seen);
                    double med = seen.get(seen.size() / 2);
                    min = Math.min(min, med);
                    max = Math.max(max, med);
                }
                cats.add(M.of("key", k[0], "name", k[1], "unit", k[2], "price_min", min, "price_max", max, "reports", (long) seen.size()));
            }
            return M.of("exception", false, "region", region, "updated_at", Api.iso(updated), "categories", cats, "empty_text", "", "empty_reason", "");
        });
        api.on("GET /api/recycle/feedback", P, r -> {
            List<Object> out = new ArrayList<>();
            for (M f : recycleFb.rows()) {
                if (f.l("region_id") != r.ql("region_id") || !"approved".equals(f.s("status"))) continue;
                out.add(0, M.of("id", f.l("id"), "category", f.s("category"), "category_name", recycleName(f.s("category")), "price", f.d("price"),
                    "unit", f.s("unit"), "nickname", api.nick(f.l("_user")), "time_text", timeText(f.l("_at")), "note", f.s("note")));
            }
            return M.of("list", out.subList(0, Math.min(50, out.size())), "total", out.size());
        });
        api.on("POST /api/recycle/feedback", A, r -> {
            long reg = r.body.l("region_id") > 0 ? r.body.l("region_id") : region(api.community(r.user.l("community_id")));
            if (reg <= 0 || reg > regions.size()) throw bad("BAD_REGION", "请先认证小区");
            String key = recycleKey(r.body.s("category"));
            if (key == null) throw bad("BAD_CATEGORY", "未知的回收品类");
            double price = r.body.d("price");
            if (price <= 0 || price >= 10000) throw bad("BAD_PRICE", "请填写合理的价格");
            api.rate("recycle-fb:" + r.uid(), 10, DAY, "今天反馈次数已用完");
            String unit = r.body.s("unit");
            for (Object[] k : Seed.RECYCLE) if (k[0].equals(key) && unit.isEmpty()) unit = (String) k[2];
            if ("元/公斤".equals(unit) || "元/克".equals(unit)) {
                price = "元/克".equals(unit) ? price * 500 : price / 2;
                unit = "元/斤";
            }
            recycleFb.add(M.of("region_id", reg, "category", key, "price", price, "unit", unit, "note", r.body.s("note"), "status", "pending", "_user", r.uid(), "_at", now()));
            return ok("感谢反馈，" + recycleName(key) + " " + M.of("p", price).s("p") + unit + " 已提交，审核通过后展示");
        });
        api.on("GET /api/recycle/masters", P, r -> {
            long reg = r.ql("region_id");
            String key = recycleKey(r.q("category"));
            List<Object> out = new ArrayList<>();
            for (M m : masters.values()) {
                if (m.l("_region") == reg && "approved".equals(m.s("status")) && ("*".equals(m.s("category")) || m.s("category").equals(key))) {
                    out.add(M.of("id", m.l("id"), "name", m.s("name"), "phone", m.s("phone")));
                }
            }
            String note = out.isEmpty() ? "本区域暂无认证师傅，欢迎申请入驻" : regionName(reg) + "共 " + out.size() + " 位认证师傅";
            return M.of("level_note", note, "masters", out, "region", M.of("id", reg, "full_name", regionName(reg)));
        });
        api.on("POST /api/recycle/masters/apply", A, r -> {
            long reg = r.body.l("region_id") > 0 ? r.body.l("region_id") : region(api.community(r.user.l("community_id")));
            if (reg <= 0 || reg > regions.size()) throw bad("BAD_REGION", "请先认证小区");
            String key = recycleKey(r.body.s("category"));
            if (key == null) throw bad("BAD_CATEGORY", "未知的回收品类");
            if (r.body.s("name").length() < 2) throw bad("BAD_NAME", "请填写称呼");
            if (!Api.validPhone(r.body.s("phone"))) throw bad("BAD_PHONE", "请输入正确的手机号");
            for (M m : masters.values()) {
                if (m.l("_user") == r.uid() && m.l("_region") == reg && key.equals(m.s("category")) && !"rejected".equals(m.s("status"))) {
                    throw new Err(409, "BAD_STATE", "已经申请过了");
                }
            }
            masters.add(M.of("_user", r.uid(), "_region", reg, "category", key, "name", r.body.s("name"), "phone", r.body.s("phone"), "status", "pending", "_at", now()));
            return ok("申请已提交，审核通过后展示");
        });

        // pickup riders
        api.on("GET /api/pickup/agreement", P, r -> Seed.pickupAgreement());
        H riderStatus = r -> {
            M a = riders.get(r.uid());
            return M.of("status", a == null ? "none" : a.s("status"), "proofs", a == null ? new ArrayList<>() : a.a("proofs"),
                "visible", a != null && a.b("visible"), "agreed_version", a == null ? "" : a.s("agreed_version"),
                "agreement_version", Seed.pickupAgreement().s("version"));
        };
        api.on("GET /api/pickup/me", A, riderStatus);
        api.on("GET /api/pickup/apply", A, riderStatus);
        api.on("POST /api/pickup/apply", A, r -> {
            List<Object> proofs = r.body.a("proofs");
            if (proofs.isEmpty() || proofs.size() > 6) throw bad("BAD_PROOFS", "请上传 1-6 张证明照片");
            if (!r.body.b("agreed_phone_public")) throw bad("AGREEMENT_REQUIRED", "请先同意公开电话");
            if (r.user.l("community_id") == 0) throw bad("NO_COMMUNITY", "认证小区后才能申请");
            M a = riders.get(r.uid());
            if (a != null && ("pending".equals(a.s("status")) || "approved".equals(a.s("status")))) throw new Err(409, "BAD_STATE", "已经提交过申请");
            riders.put(r.uid(), M.of("status", "pending", "proofs", proofs, "agreed_version", r.body.s("agreed_version"), "visible", false, "_at", now()));
            return ok("申请已提交，审核通过后会通知你");
        });
        api.on("GET /api/pickup/visibility", A, r -> {
            M a = riders.get(r.uid());
            boolean rider = a != null && "approved".equals(a.s("status"));
            return M.of("is_rider", rider, "visible", rider && a.b("visible"), "status", a == null ? "none" : a.s("status"));
        });
        api.on("POST /api/pickup/visibility", A, r -> {
            M a = riders.get(r.uid());
            if (a == null || !"approved".equals(a.s("status"))) throw new Err(403, "NOT_RIDER", "成为代取骑手后才能设置");
            a.put("visible", r.body.b("visible"));
            return M.of("visible", a.b("visible"), "message", a.b("visible") ? "已向邻居展示你的电话" : "已隐藏你的电话");
        });
        api.on("GET /api/pickup/riders", A, this::riders);

        // pins
        api.on("GET /api/pin/current", P, r -> {
            String pos = r.q("position").isEmpty() ? "home" : r.q("position");
            long cid = r.ql("community_id") > 0 ? r.ql("community_id") : r.user == null ? 0 : r.user.l("community_id");
            M best = null;
            for (M p : pins.values()) {
                if (!live(p) || !pos.equals(p.s("position"))) continue;
                if ("help".equals(pos) ? p.l("_community") != cid : p.l("_community") != 0 && p.l("_community") != cid) continue;
                if (best == null || p.l("_reviewed") >= best.l("_reviewed")) best = p;
            }
            if (best == null) return M.of("pin", null);
            M j = pinJson(best);
            if (j.m("market") != null) j.put("market", marketJson(markets.get(best.l("_market")), r.uid()));
            return M.of("pin", j);
        });
        api.on("GET /api/pin/history", A, r -> {
            long cid = r.user.l("community_id");
            List<Object> out = new ArrayList<>();
            for (M p : pins.rows()) if ("approved".equals(p.s("status")) && (p.l("_community") == 0 || p.l("_community") == cid)) out.add(0, pinJson(p));
            return M.of("list", out);
        });
        api.on("GET /api/pin/requests/mine", A, r -> {
            List<Object> out = new ArrayList<>();
            for (M p : pins.rows()) if (p.l("_user") == r.uid()) out.add(0, pinJson(p));
            return M.of("list", out);
        });
        api.on("POST /api/pin/requests", A, r -> {
            long postId = r.body.l("post_id");
            if (postId > 0) {
                M p = api.posts.get(postId);
                if (p == null || p.l("_author") != r.uid()) throw notFound("商品不存在");
            }
            M p = pinRequest(r.user, r.body.s("title"), r.body.s("position").isEmpty() ? "help" : r.body.s("position"), r.body.s("reason"), postId, 0);
            return M.of("id", p.l("id"), "pin_request", pinJson(p), "message", "已提交，管理员一般 30 分钟内处理");
        });
        api.on("PATCH /api/pin/requests/{id}", A, r -> {
            M p = ownPin(r);
            if (!"pending".equals(p.s("status")) && !"rejected".equals(p.s("status"))) throw new Err(409, "BAD_STATE", "当前状态不能修改");
            String title = r.body.s("title"), reason = r.body.s("reason"), pos = r.body.s("position").isEmpty() ? p.s("position") : r.body.s("position");
            if (title.length() < 2 || title.length() > 30) throw bad("BAD_TITLE", "标题需 2-30 字");
            if (reason.isEmpty()) throw bad("BAD_REASON", "请填写申请理由");
            p.put("title", title);
            p.put("reason", reason);
            p.put("position", pos);
            p.put("status", "pending");
            p.put("reject_reason", "");
            p.put("_at", now());
            return M.of("id", p.l("id"), "pin_request", pinJson(p), "message", "已重新提交");
        });
        H cancel = r -> {
            M p = ownPin(r);
            boolean pending = "pending".equals(p.s("status"));
            if (!pending && !live(p)) throw new Err(409, "BAD_STATE", "只有待审核或置顶中的申请可以取消");
            p.put("status", "cancelled");
            return ok(pending ? "已撤回置顶申请" : "已取消置顶");
        };
        api.on("POST /api/pin/requests/{id}/cancel", A, cancel);
        api.on("DELETE /api/pin/requests/{id}", A, cancel);

        // market events
        api.on("GET /api/market/events", P, r -> {
            List<Object> out = new ArrayList<>();
            for (M e : markets.values()) out.add(marketJson(e, r.uid()));
            return M.of("list", out);
        });
        api.on("POST /api/market/events/{id}/signup", A, r -> {
            M e = markets.get(r.id());
            if (e == null) throw notFound("活动不存在");
            if (e.l("_end") < now()) throw new Err(409, "BAD_STATE", "活动已结束");
            String k = r.uid() + ":" + e.l("id");
            if (!signups.remove(k)) {
                if ((Long) marketJson(e, 0).get("joined") >= e.l("capacity")) throw new Err(409, "FULL", "名额已满");
                signups.add(k);
            }
            M j = marketJson(e, r.uid());
            return M.of("joined", j.get("is_joined"), "count", j.get("joined"), "event", j);
        });

        // merchant
        api.on("GET /api/merchant/status", A, r -> {
            M a = merchants.get(r.uid());
            return M.of("status", r.user.s("merchant_status"), "reject_reason", a == null ? "" : a.s("reject_reason"),
                "quota", M.of("limit", api.shelfLimit(r.user), "used", api.onShelf(r.uid())), "application", a == null ? null : a.pub());
        });
        api.on("POST /api/merchant/apply", A, r -> {
            M b = r.body;
            if (b.s("shop_name").length() < 2 || b.s("shop_name").length() > 30) throw bad("BAD_SHOP_NAME", "店铺名需 2-30 字");
            if (b.s("contact_name").isEmpty()) throw bad("BAD_CONTACT", "请填写联系人");
            if (!Api.validPhone(b.s("contact_phone"))) throw bad("BAD_PHONE", "请输入正确的手机号");
            if (b.s("business").length() < 2) throw bad("BAD_BUSINESS", "请填写经营范围");
            if (b.a("images").isEmpty()) throw bad("BAD_IMAGES", "请上传营业执照或门店照片");
            if (List.of("pending", "approved").contains(r.user.s("merchant_status"))) throw new Err(409, "BAD_STATE", "已经提交过申请");
            merchants.put(r.uid(), M.of("shop_name", b.s("shop_name"), "contact_name", b.s("contact_name"), "contact_phone", b.s("contact_phone"),
                "business", b.s("business"), "images", b.a("images"), "status", "pending", "reject_reason", "", "_at", now()));
            r.user.put("merchant_status", "pending");
            return ok("申请已提交，审核结果会通过通知告诉你");
        });

        // real-name
        api.on("GET /api/realname/status", A, r -> {
            M a = realname.get(r.uid());
            String name = a == null ? "" : a.s("real_name");
            return M.of("status", r.user.s("realname_status"), "reject_reason", a == null ? "" : a.s("reject_reason"),
                "application", a == null ? null : M.of("real_name", name.isEmpty() ? "" : name.charAt(0) + "*".repeat(name.length() - 1),
                    "id_card_no", a.s("id_card_no").replaceAll("^(.{3}).*(.{4})$", "$1***********$2"), "id_valid", a.s("id_valid")));
        });
        api.on("POST /api/realname/upload", A, r -> {
            Object[] file = StubServer.multipart(r).get("file");
            Object[] side = StubServer.multipart(r).get("side");
            if (file == null || ((byte[]) file[2]).length == 0) throw bad("UPLOAD_FAILED", "没有收到照片");
            byte[] data = (byte[]) file[2];
            if (data.length > 5 * 1024 * 1024) throw new Err(413, "FILE_TOO_LARGE", "照片太大，换一张小一点的");
            String id = "rn_" + api.hex(8);
            photos.put(id, M.of("_user", r.uid(), "side", side == null ? "" : new String((byte[]) side[2], java.nio.charset.StandardCharsets.UTF_8),
                "url", api.storeUpload(data, r.uid()), "_bytes", data));
            return M.of("photo_id", id);
        });
        api.on("POST /api/realname/ocr", A, r -> {
            M ph = photos.get(r.body.s("photo_id"));
            if (ph == null || ph.l("_user") != r.uid()) throw notFound("照片不存在，请重新上传");
            int w = 0, h = 0;
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream((byte[]) ph.get("_bytes")));
                if (img != null) {
                    w = img.getWidth();
                    h = img.getHeight();
                }
            } catch (Throwable ignored) {
            }
            // No text recognition here (see the top of this file): the front gives the account's holder, the back the card's validity.
            M card = r.user.m("_id_card");
            boolean front = !"back".equals(r.body.s("side"));
            return M.of("name", front ? card.s("name") : "", "id_card_no", front ? card.s("id_card_no") : "", "valid_date", front ? "" : card.s("valid_date"),
                "recognized", true, "side", r.body.s("side"), "width", w, "height", h, "message", "已识别");
        });
        api.on("POST /api/realname/apply", A, r -> {
            M b = r.body;
            if (!b.s("real_name").matches("[\\u4e00-\\u9fa5·]{2,20}")) throw bad("BAD_NAME", "请填写身份证上的姓名");
            if (!idCardValid(b.s("id_card_no"))) throw bad("BAD_ID_CARD", "身份证号不正确");
            for (String k : List.of("id_front", "id_back")) {
                M ph = photos.get(b.s(k));
                if (ph == null || ph.l("_user") != r.uid()) throw bad("PHOTO_REQUIRED", "请上传身份证" + ("id_front".equals(k) ? "人像面" : "国徽面"));
            }
            if (List.of("pending", "approved").contains(r.user.s("realname_status"))) throw new Err(409, "BAD_STATE", "已经提交过实名认证");
            realname.put(r.uid(), M.of("real_name", b.s("real_name"), "id_card_no", b.s("id_card_no").toUpperCase(), "id_valid", b.s("id_valid"),
                "id_front", b.s("id_front"), "id_back", b.s("id_back"), "status", "pending", "reject_reason", "", "_at", now()));
            r.user.put("realname_status", "pending");
            return ok("已提交，审核通过后会通知你");
        });

        // uploads
        api.on("POST /api/upload/image", A, r -> {
            Object[] file = StubServer.multipart(r).get("file");
            if (file == null || ((byte[]) file[2]).length == 0) throw bad("UPLOAD_FAILED", "没有收到图片");
            if (((byte[]) file[2]).length > 10 * 1024 * 1024) throw new Err(413, "FILE_TOO_LARGE", "图片太大");
            String url = api.storeUpload((byte[]) file[2], r.uid());
            return M.of("url", url, "path", url.substring(url.indexOf("/uploads/")), "size", ((byte[]) file[2]).length);
        });

        // MCP tokens
        api.on("GET /api/me/mcp/tokens", A, r -> {
            List<Object> out = new ArrayList<>();
            long active = 0;
            for (M t : mcp.rows()) {
                if (t.l("_user") != r.uid()) continue;
                M j = mcpJson(t);
                if ("active".equals(j.s("status"))) active++;
                out.add(0, j);
            }
            return M.of("list", out, "active", active, "max_active", 5, "expires_options", Seed.list(7, 30, 90),
                "scopes_options", M.of("read", READ_SCOPES, "write", WRITE_SCOPES));
        });
        api.on("POST /api/me/mcp/tokens", A, r -> {
            String name = r.body.s("name");
            if (name.isEmpty() || name.length() > 30) throw bad("BAD_NAME", "名称需 1-30 字");
            List<Object> scopes = r.body.a("scopes");
            if (scopes.isEmpty()) throw bad("BAD_SCOPES", "至少选择一项权限");
            for (Object s : scopes) if (!READ_SCOPES.contains(s) && !WRITE_SCOPES.contains(s)) throw bad("BAD_SCOPES", "未知权限：" + s);
            long days = r.body.l("expires_days");
            if (!List.of(7L, 30L, 90L).contains(days)) throw bad("BAD_EXPIRES", "有效期只能选 7 / 30 / 90 天");
            long active = mcp.values().stream().filter(t -> t.l("_user") == r.uid() && "active".equals(mcpJson(t).s("status"))).count();
            if (active >= 5) throw new Err(409, "MCP_TOO_MANY_TOKENS", "最多同时有 5 个有效授权");
            String token = "mcp_" + api.hex(20);
            M t = mcp.add(M.of("_user", r.uid(), "name", name, "scopes", scopes, "_hash", Api.sha(token), "token_prefix", token.substring(0, 10),
                "status", "active", "_expires", now() + days * DAY, "_created", now(), "_device", ""));
            return M.of("token", token, "item", mcpJson(t), "message", "令牌只显示这一次，请妥善保存");
        });
        api.on("POST /api/me/mcp/tokens/revoke-all", A, r -> {
            long n = 0;
            for (M t : mcp.values()) {
                if (t.l("_user") == r.uid() && "active".equals(t.s("status"))) {
                    revoke(t);
                    n++;
                }
            }
            return M.of("revoked", n);
        });
        H revokeOne = r -> {
            M t = mcp.get(r.id());
            if (t == null || t.l("_user") != r.uid()) throw notFound("授权不存在");
            return M.of("revoked", 1, "item", mcpJson(revoke(t)));
        };
        api.on("POST /api/me/mcp/tokens/{id}/revoke", A, revokeOne);
        api.on("DELETE /api/me/mcp/tokens/{id}", A, revokeOne);

        // documents
        api.on("GET /api/agreement", P, r -> Seed.agreement());
        api.on("GET /api/privacy", P, r -> Seed.privacy());
        api.on("GET /api/docs/publish-rules", P, r -> Seed.publishRules());
        api.on("GET /api/rules", P, r -> Seed.rules());

        // config
        String base = System.getProperty("stub.publicBase", "https://service.example");
        api.on("GET /api/app/config", P, r -> M.of("official_site", base + "/", "version", "1.0", "service_phone", "", "flags", flags));
        api.on("GET /api/app/version", P, r -> {
            long latest = Long.getLong("stub.app.latestBuild", 1L);
            String url = base + "/download/almevan-1.0.apk";
            return M.of("latest_build", latest, "version_name", System.getProperty("stub.app.latestName", "1.0"),
                "min_supported_build", Long.getLong("stub.app.minBuild", 0L), "download_url", url, "url", url,
                "notes", "修复已知问题，提升稳定性", "changelog", "修复已知问题，提升稳定性");
        });
        api.on("GET /api/config/flags", P, r -> flags);

        // telemetry: recorded as received
        api.on("POST /api/telemetry/event", P, r -> {
            List<Object> events = r.body.a("events");
            if (events.size() > 50) throw bad("TOO_MANY_EVENTS", "一次最多 50 条");
            for (Object e : events) if (e instanceof M) telemetry.add(M.of("kind", "event", "_user", r.uid(), "platform", r.body.s("platform"), "event", e, "_at", now()));
            return M.of("received", events.size());
        });
        api.on("POST /api/telemetry/crash", P, r -> {
            telemetry.add(M.of("kind", "crash", "report", r.body, "_at", now()));
            return M.of("received", 1);
        });
        api.on("POST /api/client-log", P, r -> {
            telemetry.add(M.of("kind", "log", "report", r.body, "_at", now()));
            return M.of("received", 1);
        });
    }

    private Object riders(Req r) {
        M home = api.community(r.user.l("community_id"));
        String q = r.q("q"), district = r.q("district").isEmpty() && home != null ? home.s("district") : r.q("district"), town = r.q("town");
        M origin = home;
        String matched = "";
        boolean outOfScope = false;
        M picked = api.community(r.ql("community_id"));
        if (picked != null) {
            origin = picked;
            matched = picked.s("name");
            district = picked.s("district");
        } else if (!q.isEmpty()) {
            origin = null;
            for (M c : api.dirs.values()) if (origin == null && (c.s("name") + c.s("address")).contains(q)) origin = c;
            if (origin == null) outOfScope = true;
            else {
                matched = origin.s("name");
                district = origin.s("district");
            }
        }
        List<M> out = new ArrayList<>();
        if (!outOfScope) {
            for (Map.Entry<Long, M> e : riders.entrySet()) {
                M u = api.users.get(e.getKey());
                if (u == null || !"approved".equals(e.getValue().s("status")) || !e.getValue().b("visible")) continue;
                M c = api.community(u.l("community_id"));
                if (c == null || (!district.isEmpty() && !district.equals(c.s("district"))) || (!town.isEmpty() && !town.equals(c.s("town")))) continue;
                double lat = u.containsKey("_lat") ? u.d("_lat") : c.d("lat"), lng = u.containsKey("_lng") ? u.d("_lng") : c.d("lng");
                M j = M.of("user_id", u.l("id"), "name", u.s("nickname"), "phone", u.s("phone"), "community", c.s("name"), "district", c.s("district"),
                    "town", c.s("town"), "distance_m", origin == null ? -1 : Api.distance(origin.d("lat"), origin.d("lng"), lat, lng),
                    "location_at", u.l("_loc_at") > 0 ? timeText(u.l("_loc_at")) : "");
                out.add(j);
            }
        }
        out.sort(Comparator.comparingDouble(j -> j.d("distance_m")));
        String scope = district.isEmpty() ? Seed.CITY : town.isEmpty() ? district : district + " · " + town;
        return M.of("list", out, "total", out.size(), "matched", matched, "out_of_scope", outOfScope, "city", Seed.CITY, "district", district, "town", town,
            "scope_text", outOfScope ? "暂未覆盖该地区" : "范围：" + scope,
            "header_text", out.isEmpty() ? "附近暂时没有代取骑手" : scope + "共 " + out.size() + " 位代取骑手");
    }

    static String recycleKey(String s) {
        for (Object[] k : Seed.RECYCLE) if (k[0].equals(s) || k[1].equals(s)) return (String) k[0];
        return null;
    }

    static String recycleName(String key) {
        for (Object[] k : Seed.RECYCLE) if (k[0].equals(key)) return (String) k[1];
        return key;
    }

    /** GB 11643 check digit of the first 17 digits. */
    static char idCheck(String id) {
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11);
    }

    static boolean idCardValid(String id) {
        id = id.toUpperCase();
        return id.matches("\\d{17}[\\dX]") && idCheck(id) == id.charAt(17);
    }

    /** The ID card of a new account's holder, as the stand-in's recognition reads it: a name, an 18-digit number (杭州西湖区, birth date, check digit), its validity. */
    static M idCard(Random rnd) {
        String given = "伟芳敏静磊洋军杰娟涛明霞";
        String name = "王李张刘陈杨赵黄周吴".charAt(rnd.nextInt(10)) + "" + given.charAt(rnd.nextInt(12)) + given.charAt(rnd.nextInt(12));
        LocalDate born = LocalDate.of(1960, 1, 1).plusDays(rnd.nextInt(45 * 365)), issued = LocalDate.of(2016, 1, 1).plusDays(rnd.nextInt(9 * 365));
        String no = "330106" + born.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%03d", rnd.nextInt(1000));
        DateTimeFormatter dot = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        return M.of("name", name, "id_card_no", no + idCheck(no), "valid_date", issued.format(dot) + "-" + issued.plusYears(20).format(dot));
    }
}
