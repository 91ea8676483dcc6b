/*
 * Blocks an edit to an amount field when the text it would produce parses as a number above
 * 500000, and shows a toast. Android calls filter before each change, and the filter either keeps
 * the edit (null) or drops it ("").
 */
package com.almevan.app;

import android.text.InputFilter;
import android.text.Spanned;

/** 金额输入过滤：超过 50 万元的输入被拒绝 */
public final class AmountInputFilter implements InputFilter {

    public final PublishActivity activity;
    public AmountInputFilter(PublishActivity activity) { this.activity = activity; }
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            String current = dest == null ? "" : dest.toString();
            // Builds the text as it would read after the edit: dest with the range dstart..dend
            // replaced by source[start, end), and both bounds clamped to dest's length.
            int replaceStart = Math.min(dstart, current.length()

            );
            final int searchLimit = Math.min(dend, current.length());
            String next = current.substring(0, replaceStart) + source.subSequence(start, end) + current.substring(searchLimit);
            // An empty result, such as after deleting everything, is let through.
            if (next.length() == 0) return null;
            // The limit itself passes. For example, "49999" with "9" typed gives 499999 and is
            // accepted, while "50000" with "1" typed gives 500001 and is rejected.
            if (Long.parseLong(next) > 500000L) {
                AppUtil.showToast(activity, "平台不允许超过 50 万元");
                return "";
            }
        } catch (NumberFormatException dropping) {
            // Non-digit text or a number too large for a long is dropped without a toast; any
            // other throwable falls through to null and the edit is kept.
            return "";
        } catch (Throwable ignored) {
        }
        return null;
    }
}
