/*
 * Static helpers that turn product JSON fields into Chinese display text for dates, prices,
 * offline state and rejection reasons. They keep no state, and the date helper returns an empty
 * string instead of throwing on bad input.
 */
package com.almevan.app;

import android.widget.BaseAdapter;

import java.util.Locale;

import org.json.JSONObject;

/** 文本格式化工具：日期、价格、下架状态。 */

public abstract class ProductTextFormatter extends BaseAdapter
{
    public static final int NONE = 0;

    /** 将 ISO 日期字符串格式化为「 M月 D日」形式 */
    public static String formatMonthDay(final String dateString) {
        // Only the first ten characters are read, so a time part is ignored. Month 03 and day 07
        // give "3 月 7 日", because parseInt drops the leading zeros.
        if (dateString == null || dateString.length() < 10) {
            return "";
        }
        try {
            final String[] parts = dateString.substring(0, 10).split("-");
            final int month = Integer.parseInt(parts[1]);
            final int day = Integer.parseInt(parts[2]);
            return month + " 月 " + day + " 日";
        } catch (final Exception ex) {
            return "";
        }
    }

    /** 格式化下架状态标签（超期/手动） */
    public static String formatOfflineStatus(final JSONObject product) {
        final String reason = product.optString("offline_reason", "");
        final String date = formatMonthDay(product.optString("offline_at", ""));
        if ("expired".equals(reason)) {
            // An unparseable offline date only drops the suffix and keeps the base text.
            return "超 30 天自动下架" + (date.length() != 0 ? " · " + date + "下架" : "");
        } else if ("manual".equals(reason)) {
            return date.length() == 0 ? "已下架" : "自己下架 · " + date;
        }
        return "";
    }

    /** 格式化商品价格显示（免费送/面议/具体数字） */
    public static String formatPrice(final JSONObject product) {
        if (product == null) return "";
        final String priceText = product.optString("price_text", "");
        // A non-empty price_text from the server overrides every computed form below.
        if (priceText.length() > 0) return priceText;
        final String type = product.optString("type", "");
        if ("help".equals(type)) return "";
        if ("free".equals(type)) return "免费送";
        final double price = product.optDouble("price", 0);
        // The negated test also sends NaN here, along with zero and negative prices.
        if (!(price > 0)) return "面议";
        // Whole amounts print without decimals, so 12.0 becomes ¥12. Other amounts use two places,
        // so 12.5 becomes ¥12.50, and Locale.CHINA keeps the dot as the separator.
        if (price == Math.rint(price)) {
            return "¥" + (long) price;
        }
        return "¥" + String.format(Locale.CHINA, "%.2f", price);
    }

    public static String formatRejectReason(final JSONObject product) {
        final String rejectCategory = product.optString("reject_category", "");
        final String rejectReason = product.optString("reject_reason", "").trim();
        // Lowercasing lets IMAGE or Image match. Unknown categories fall through to the bare
        // trimmed reason, which may be empty.
        final String category = rejectCategory == null ? "" : rejectCategory.toLowerCase(Locale.CHINA);
        if ("image".equals(category)) {
            return rejectReason.length() == 0 ? "图片不合规" : "图片不合规：" + rejectReason;
        }
        if ("text".equals(category)) {
            return rejectReason.length() == 0 ? "文字含违规内容" : "文字含违规内容：" + rejectReason;
        }
        if ("other".equals(category)) {
            return rejectReason.length() == 0 ? "其他原因" : "其他原因：" + rejectReason;
        }
        return rejectReason;
    }
}
