// Stand-in for the app's backend (https://service.example): the reference data it starts with.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Directory of communities, categories, documents, providers and prices loaded at start. */
final class Seed {
    private Seed() {
    }

    static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** id, name, district, town, address, no, lat, lng — all in one city. */
    static final Object[][] COMMUNITIES = {
        {"阳光花园", "西湖区", "文新街道", "文三西路 118 号", 1001, 30.2803, 120.1162},
        {"翠苑一区", "西湖区", "翠苑街道", "翠苑路 9 号", 1002, 30.2871, 120.1365},
        {"嘉绿苑", "西湖区", "文新街道", "古墩路 381 号", 1003, 30.2905, 120.1042},
        {"和睦新村", "拱墅区", "和睦街道", "和睦路 56 号", 2001, 30.3142, 120.1411},
        {"大关小区", "拱墅区", "大关街道", "大关路 200 号", 2002, 30.3128, 120.1557},
        {"信义坊", "拱墅区", "米市巷街道", "湖墅南路 99 号", 2003, 30.2937, 120.1561},
        {"良渚文化村", "余杭区", "良渚街道", "良渚路 1 号", 3001, 30.3842, 120.0379},
        {"未来科技城小区", "余杭区", "五常街道", "文一西路 998 号", 3002, 30.2870, 120.0121},
    };
    static final String PROVINCE = "浙江省", CITY = "杭州市";

    static List<Object> postCategories() {
        return list("手机数码", "电脑办公", "家用电器", "家具", "家居百货", "母婴用品", "服饰鞋包", "美妆个护", "图书文具", "运动户外", "玩具乐器", "宠物用品", "工具建材", "其他");
    }

    static List<Object> conditions() {
        return list("全新", "几乎全新", "轻微使用痕迹", "明显使用痕迹");
    }

    /** Words that refuse content outright (level A) and words that send a post to manual review (level B). */
    static final List<String> BLOCK_WORDS = Arrays.asList("枪支", "毒品", "赌博", "代开发票", "假证");
    static final List<String> REVIEW_WORDS = Arrays.asList("代购", "高仿", "兼职", "加微信", "刷单");

    static List<Object> providerCategories() {
        return list(
            M.of("key", "repair", "name", "家电维修", "subs", list("空调", "洗衣机", "冰箱", "热水器")),
            M.of("key", "housekeeping", "name", "家政保洁", "subs", list("日常保洁", "深度保洁", "月嫂")),
            M.of("key", "moving", "name", "搬家", "subs", list("小件搬运", "整车搬家")),
            M.of("key", "unlock", "name", "开锁换锁", "subs", list("开锁", "换锁芯")),
            M.of("key", "recycle", "name", "废品回收", "subs", list("纸板", "金属", "家电")));
    }

    /** name, phone, category, subs, community index (1-based), starting price in yuan (shown as 起步价 ¥n; "" reads 起步价面议) */
    static final Object[][] PROVIDERS = {
        {"老周家电维修", "13800000101", "repair", list("空调", "洗衣机"), 1, 30},
        {"快修师傅", "13800000102", "repair", list("冰箱", "热水器", "空调"), 4, 50},
        {"好邻居保洁", "13800000103", "housekeeping", list("日常保洁", "深度保洁"), 2, 45},
        {"蚂蚁搬家", "13800000105", "moving", list("小件搬运", "整车搬家"), 6, 80},
        {"王师傅开锁", "13800000106", "unlock", list("开锁", "换锁芯"), 3, 60},
        {"绿色回收站", "13800000107", "recycle", list("纸板", "金属", "家电"), 1, ""},
    };

    /** Recycling categories: key, name, unit, base min, base max. */
    static final Object[][] RECYCLE = {
        {"carton", "纸箱", "元/斤", 0.6, 0.8},
        {"plastic", "塑料瓶", "元/斤", 1.0, 1.5},
        {"copper", "铜", "元/斤", 25.0, 30.0},
        {"aluminum", "铝", "元/斤", 6.0, 8.0},
        {"iron", "铁", "元/斤", 0.8, 1.1},
        {"clothes", "旧衣服", "元/斤", 0.3, 0.5},
        {"appliance", "旧家电", "元/台", 20.0, 80.0},
    };
    /** Districts with a price table; others are "being collected". */
    static final List<String> PRICED_DISTRICTS = Arrays.asList("西湖区", "拱墅区");

    static M doc(String title, String version, String preamble, Object... sections) {
        List<Object> secs = new ArrayList<>();
        for (int i = 0; i + 1 < sections.length; i += 2) {
            secs.add(M.of("title", sections[i], "paragraphs", list((Object[]) sections[i + 1])));
        }
        return M.of("title", title, "version", version, "effective_at", "2026-01-01", "preamble", preamble, "sections", secs);
    }

    static M agreement() {
        return doc("用户协议", "2026.1", "欢迎使用邻里闲置与互助服务。注册或登录即表示你同意本协议。",
            "一、账号", new Object[] {"你需使用本人手机号登录，并对账号下的行为负责。", M.of("text", "请勿转让、出借账号。", "highlight", true)},
            "二、发布与交易", new Object[] {"发布内容应真实、合法，交易由买卖双方自行协商。", "平台可对违规内容进行下架处理。"});
    }

    static M privacy() {
        return doc("隐私政策", "2026.1", "我们重视你的个人信息，仅在提供服务所必需的范围内收集和使用。",
            "一、我们收集的信息", new Object[] {"手机号、昵称、所在小区；你主动上传的图片与文字。", M.of("text", "位置信息仅用于计算与小区的距离。", "highlight", true)},
            "二、信息的使用", new Object[] {"用于登录验证、内容展示、消息推送与安全风控。"});
    }

    static M publishRules() {
        return doc("发布规则", "2026.1", "为了让邻里交易更安心，发布前请阅读以下规则。",
            "一、可以发布", new Object[] {"闲置物品转让、免费赠送、邻里求助。"},
            "二、禁止发布", new Object[] {M.of("text", "违禁品、假冒商品、违法服务信息。", "highlight", true), "与小区生活无关的广告。"},
            "三、审核", new Object[] {"命中敏感词的内容会进入人工复核；被多位邻居举报的内容会被下架。", "商品信息有效期 30 天，到期可重新上架。"});
    }

    static M pickupAgreement() {
        return doc("代取骑手服务协议", "P-2026.1", "成为代取骑手前，请确认以下事项。",
            "一、电话公开", new Object[] {M.of("text", "通过审核后，你的手机号会向同区邻居展示。", "highlight", true)},
            "二、服务规范", new Object[] {"代取物品须当面交接，不得私自拆封。", "费用由双方事先约定。"});
    }

    static M rules() {
        return M.of("version", "2026.1", "effective_at", "2026-01-01",
            "rules", list(
                M.of("title", "真实描述", "desc", "如实描述物品成色与价格", "details", list("图片须为实物拍摄", "价格须明确，不得虚标")),
                M.of("title", "文明交流", "desc", "聊天、评论、留言保持友善", "details", list("多次发布违规内容会被禁言", "禁言期间无法聊天与留言")),
                M.of("title", "安全交易", "desc", "建议当面交易", "details", list("不要提前转账", "贵重物品当面验货")),
                M.of("title", "信息有效期", "desc", "商品展示 30 天", "details", list("到期自动下架", "可在“我的发布”中重新上架"))),
            "agreements", M.of("third_party", list("极光推送 SDK：用于消息推送", "系统定位服务：用于计算与小区的距离")));
    }

    static List<Object> announcements() {
        return list(
            M.of("title", "欢迎来到邻里市集", "summary", "闲置转让、免费赠送、邻里互助，都在这里。", "content",
                "在这里你可以发布闲置、参与小区群聊和留言板、寻找附近的服务。认证小区后即可发布。", "is_pinned", true),
            M.of("title", "发布规则更新", "summary", "商品信息有效期调整为 30 天。", "content",
                "为保持信息新鲜，商品信息展示 30 天后自动下架，可在“我的发布”中一键重新上架。", "is_pinned", false));
    }

    /** title, location, description, capacity, days from now */
    static final Object[][] MARKETS = {
        {"周末邻里跳蚤市集", "阳光花园中心广场", "带上家里的闲置，和邻居面对面交换。", 30, 3},
        {"旧衣回收日", "和睦新村东门", "旧衣物集中回收，可兑换环保袋。", 50, 10},
    };
}
