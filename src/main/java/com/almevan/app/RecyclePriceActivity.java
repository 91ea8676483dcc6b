/*
 * Builds a price screen for recyclable material categories. onCreate lays out a top bar with a
 * back button, a centered title and a 40dp spacer that balances the back button, then a scroll
 * area holding a hidden result layout, and finally starts a background thread. Categories live in
 * three parallel lists (keys, labels, values) read by shared index: buildOptionGrid turns keys and
 * labels into a chip grid that highlights selectedKey, and lookupValue reads values by key.
 * parseDate is a standalone strict UTC parser that yields null on failure.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class RecyclePriceActivity extends Activity {
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JSONObject priceData = null;

    public int selectedIndex = 0;
    public String selectedValue = "";
    /**
     * Default highlighted category; a chip is drawn selected only when its key equals this string.
     */
    public String selectedKey = "copper";
    public Dialog pickerDialog = null;
    public ActionRunnable3 pickerHelper = null;
    /**
     * Index i in keys, labels and values describes one category; buildOptionGrid expects labels to
     * be at least as long as keys, while lookupValue tolerates a shorter values list.
     */
    public final java.util.ArrayList keys = new java.util.ArrayList();
    public final java.util.ArrayList labels = new java.util.ArrayList();
    public final java.util.ArrayList values = new java.util.ArrayList();

    public LinearLayout resultLayout;


    public String sourceTag = "feedback";

    public String unitLabel = "元/斤";

    /**
     * Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
     * over; the text is read as UTC with US locale symbols, and any failure, including null input,
     * returns null.
     */
    public static Date parseDate(String value, String pattern) {
        try {
            DateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            fmt.setLenient(false);
            return fmt.parse(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    // 品类选择网格：每行最多 3 个，按屏宽决定列数
    public final LinearLayout buildOptionGrid(Dialog dialog) {
        LinearLayout grid = AppUtil.createVerticalLayout(this);
        int size = keys.size();
        // Columns are screen width divided by 96dp, clamped to 1..3: 360dp gives 3, 200dp gives 2,
        // 80dp gives 0 and is raised to 1.
        int columns = Math.max(1, Math.min(3, getResources().getConfiguration().screenWidthDp / Math.max(1, 96)));
        // Ceiling division: 7 keys in 3 columns gives 3 rows; with no keys one row of spacers is
        // still built.
        int rows = Math.max(1, (size + columns - 1) / columns);
        for (int row = 0; row < rows; row++) {
            LinearLayout line = AppUtil.createHorizontalLayout(this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            for (int col = 0; col < columns; col++) {
                int index = row * columns + col;
                if (index >= size) {
                    // Empty trailing cells get a weighted 1dp spacer so chips in a short last row
                    // keep the same width as those above.
                    line.addView(new View(this), new LinearLayout.LayoutParams(0, AppUtil.dp(this, 1), 1.0F));
                } else {
                    String key = (String) keys.get(index);
                    TextView chip = AppUtil.createTextView(this, (String) labels.get(index), 11.5F, key.equals(selectedKey) ? 0xFFFFFFFF : 0xFF5E5E70, true);
                    chip.setGravity(Gravity.CENTER);
                    chip.setBackground(AppUtil.roundDrawable(this, key.equals(selectedKey) ? 0xFF0B84C0 : 0xFFE8F5FD, 10));
                    chip.setClickable(true);
                    // Each chip's listener carries its own key and the dialog it sits in.
                    chip.setOnClickListener(new RecyclePriceClickListener2(this, key, dialog, 1));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, AppUtil.dp(this, 38), 1.0F);
                    // Only the third column drops its right margin, so with fewer than 3 columns
                    // the last chip keeps a 5dp gap.
                    params.rightMargin = AppUtil.dp(this, col == 2 ? 0 : 5);
                    // Rows after the first are spaced 5dp apart; the first sits flush with the
                    // grid top.
                    params.topMargin = AppUtil.dp(this, row == 0 ? 0 : 5);
                    line.addView(chip, params);
                }
            }
            grid.addView(line);
        }
        return grid;
    }

    public final TextView createCaption(String text) {
        TextView label = AppUtil.createTextView(this, text, 10.0F, 0xFF8A8A99, false);
        label.setPadding(0, AppUtil.dp(this, 10), 0, AppUtil.dp(this, 4));
        return label;
    }

    /**
     * Radius 999 rounds the background into a full pill at any chip height.
     */
    public final TextView createChip(String text, boolean selected) {
        TextView pill = AppUtil.createTextView(this, text, 12.0F, selected ? 0xFFFFFFFF : 0xFF5E5E70, true);
        pill.setGravity(Gravity.CENTER);
        pill.setBackground(AppUtil.roundDrawable(this, selected ? 0xFF0B84C0 : 0xFFE8F5FD, 999));
        pill.setPadding(AppUtil.dp(this, 10), AppUtil.dp(this, 7), AppUtil.dp(this, 10), AppUtil.dp(this, 7));
        return pill;
    }

    /**
     * Linear scan; returns an empty string when the key is absent or its index lies beyond the end
     * of values.
     */
    public final String lookupValue(String key) {
        for (int i = 0; i < keys.size(); i++) {
            if (((String) keys.get(i)).equals(key) && i < values.size()) {
                return (String) values.get(i);
            }
        }
        return "";
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtil.setStatusBarLight(this);

        LinearLayout root = AppUtil.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        LinearLayout top = AppUtil.createHorizontalLayout(this);
        top.setPadding(AppUtil.dp(this, 14), AppUtil.dp(this, 8), AppUtil.dp(this, 14), AppUtil.dp(this, 6));
        root.addView(top);

        View back = AppUtil.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new RecyclePriceClickListener3(this, 0));
        top.addView(back, new LinearLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40)));

        TextView title = AppUtil.createTextView(this, "废旧资源回收", 18, 0xFF45455B, true);
        title.setGravity(Gravity.CENTER);
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        View holder = new View(this);
        top.addView(holder, new LinearLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 1)));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);

        LinearLayout content = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(content, this, 14, 8, 14, 26);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));

        resultLayout = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(resultLayout, this, 0, 0, 0, 0);
        content.addView(resultLayout);

        // Kept hidden until something makes it visible; the layout takes no space while GONE.
        resultLayout.setVisibility(View.GONE);

        setContentView(root);

        // Started only after setContentView, so the view tree, including resultLayout, already
        // exists.
        new Thread(new ActionRunnable4(17, this)).start();
    }

}
