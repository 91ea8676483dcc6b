/*
 * Builds a filter screen for a product list. onCreate copies category, subCategory and type into
 * fields and four selection values into the selections map, with any missing extra stored as an
 * empty string. It lays out a header with back and reset, a scrolling filter area, and a bottom
 * button, statusView, that starts as a counting message. buildFilters rebuilds four chip sections
 * (trade mode, condition, price, sort), each a FlowLayout whose highlighted chip comes from
 * selections. Each rebuild also bumps loadVersion and starts VersionedTask with the new number,
 * and onCreate separately starts HelpLoadTask in mode 3.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FilterActivity extends Activity {
    /**
     * Labels and values are parallel arrays: buildSection shows labels[i] and stores values[i], so
     * each pair must stay the same length and order.
     */
    public static final String[] sortLabels = { "推荐", "距离最近", "距离最远", "价格从低到高", "价格从高到低" };
    public static final String[] sortValues = { "recommend", "distance_asc", "distance_desc", "price_asc", "price_desc" };
    public static final String[] priceLabels = { "不限", "100 元内", "300 元内", "500 元内" };
    public static final String[] priceValues = { "", "100", "300", "500" };
    public static final String[] freeLabels = { "全部", "0 元", "有价格" };
    public static final String[] freeValues = { "", "1", "0" };

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Raw map from the keys free, condition, price_max and sort to the selected value string. An
     * empty string matches each section's unrestricted first chip.
     */
    public final HashMap selections = new HashMap();
    /**
     * Raw list of condition strings that buildFilters turns into chips after a leading 不限 entry.
     * It is still empty at the first build in onCreate, so that section then offers only 不限.
     */
    public final ArrayList conditions = new ArrayList();
    public String category = "";
    public String subCategory = "";
    public String type = "";
    public LinearLayout filterContainer;
    public TextView statusView;
    /**
     * Incremented by every buildFilters call, so it always holds the number handed to the most
     * recently started VersionedTask.
     */
    public int loadVersion = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setStatusBarLight(this);
        String value = getIntent().getStringExtra("category");
        category = value == null ? "" : value;
        value = getIntent().getStringExtra("subCategory");
        subCategory = value == null ? "" : value;
        value = getIntent().getStringExtra("type");
        type = value == null ? "" : value;
        value = getIntent().getStringExtra("free");
        selections.put("free", value == null ? "" : value);
        value = getIntent().getStringExtra("condition");
        selections.put("condition", value == null ? "" : value);
        value = getIntent().getStringExtra("price_max");
        selections.put("price_max", value == null ? "" : value);
        value = getIntent().getStringExtra("sort");
        selections.put("sort", value == null ? "" : value);
        LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);
        // Reset, status button and back share FilterClickListener2 with modes 0, 1 and 2.
        FilterClickListener2 resetListener = new FilterClickListener2(this, 0);

        FrameLayout top = new FrameLayout(this);
        top.setBackgroundColor(0xFFEFEFEF);
        top.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 6), UiHelper.dp(this, 14), UiHelper.dp(this, 6));
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new FilterClickListener2(this, 2));
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        backParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        top.addView(back, backParams);
        TextView title = UiHelper.createTextView(this, "筛选", 18, 0xFF45455B, true);
        title.setGravity(Gravity.CENTER);
        // The title spans the full width with 58dp margins on both sides. This keeps it centered
        // and clear of the back arrow on the left and the reset text on the right.
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        titleParams.leftMargin = UiHelper.dp(this, 58);
        titleParams.rightMargin = UiHelper.dp(this, 58);
        top.addView(title, titleParams);
        TextView reset = UiHelper.createTextView(this, "重置", 13.5f, 0xFF5E5E70, false);
        reset.setGravity(Gravity.CENTER);
        reset.setPadding(UiHelper.dp(this, 6), UiHelper.dp(this, 4), UiHelper.dp(this, 2), UiHelper.dp(this, 4));
        reset.setClickable(true);
        reset.setOnClickListener(resetListener);
        FrameLayout.LayoutParams resetParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resetParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        top.addView(reset, resetParams);
        root.addView(top);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        filterContainer = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(filterContainer, this, 16, 6, 16, 24);
        scroll.addView(filterContainer);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bottom = UiHelper.createVerticalLayout(this);
        bottom.setBackgroundColor(0xFFFFFFFF);
        View divider = new View(this);
        divider.setBackgroundColor(0xFFE4E4EA);
        // Math.max keeps the divider at least one pixel tall even if the 1dp conversion comes out
        // as 0.
        bottom.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(this, 1))));
        LinearLayout actionLayout = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(actionLayout, this, 16, 10, 16, 12);
        statusView = UiHelper.createPrimaryButton(this, "正在统计…");
        statusView.setTextSize(15);
        statusView.setOnClickListener(new FilterClickListener2(this, 1));
        actionLayout.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(this, 50)));
        bottom.addView(actionLayout);
        root.addView(bottom);
        setContentView(root);

        buildFilters();
        // The filter sections are built first from the intent values. HelpLoadTask then runs in
        // mode 3 on its own thread.
        new Thread(new HelpLoadTask(3, this)).start();
    }

    public final LinearLayout buildSection(String title, String[] labels, String[] values, final String key) {
        LinearLayout section = UiHelper.createVerticalLayout(this);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionParams.bottomMargin = UiHelper.dp(this, 16);
        section.setLayoutParams(sectionParams);
        TextView label = UiHelper.createTextView(this, title, 12.5f, 0xFF8A8A99, false);
        label.setPadding(UiHelper.dp(this, 2), 0, UiHelper.dp(this, 2), UiHelper.dp(this, 8));
        section.addView(label);
        FlowLayout row = new FlowLayout(this, UiHelper.dp(this, 7), UiHelper.dp(this, 7));
        for (int index = 0; index < labels.length; index += 1) {
            final String value = values[index];
            // A missing key counts as no selection, and the cast assumes every stored value is a
            // String.
            String current = selections.get(key) == null ? "" : (String)selections.get(key);
            // An empty sort counts as recommend. If the intent had no sort extra, the 推荐 chip is
            // the one highlighted.
            boolean active = current.equals(value) || ("sort".equals(key) && current.length() == 0 && "recommend".equals(value));
            TextView chip = UiHelper.createTextView(this, labels[index], 13, active ? 0xFFFFFFFF : 0xFF5E5E70, active);
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(active ? UiHelper.roundedDrawable(this, 0xFF0FA7EA, 999) : UiHelper.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
            chip.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 7), UiHelper.dp(this, 14), UiHelper.dp(this, 7));
            chip.setOnClickListener(new OptionClickListener(this, key, value, 1));
            row.addView(chip);
        }
        section.addView(row);
        return section;
    }

    public final void buildFilters() {
        String[] conditionLabels;
        String[] conditionValues;
        filterContainer.removeAllViews();
        filterContainer.addView(buildSection("交易方式", freeLabels, freeValues, "free"));
        ArrayList labels = new ArrayList();
        ArrayList values = new ArrayList();
        labels.add("不限");
        values.add("");
        // Each condition string serves as both the chip label and the stored value.
        for (Iterator iterator = conditions.iterator(); iterator.hasNext();) {
            String condition = (String)iterator.next();
            labels.add(condition);
            values.add(condition);
        }
        conditionLabels = (String[])labels.toArray(new String[0]);
        conditionValues = (String[])values.toArray(new String[0]);
        filterContainer.addView(buildSection("成色", conditionLabels, conditionValues, "condition"));
        filterContainer.addView(buildSection("价格", priceLabels, priceValues, "price_max"));
        filterContainer.addView(buildSection("排序", sortLabels, sortValues, "sort"));
        // Pre-increment stores the new number and captures it for this request. The first call
        // from onCreate turns 0 into 1 and passes 1 to the task.
        final int requestVersion = ++loadVersion;
        if (statusView != null) statusView.setText("正在统计…");
        new Thread(new VersionedTask(requestVersion, 9, this)).start();
    }

    // Places children left to right and wraps to a new row when the width runs out.
    public static class FlowLayout extends ViewGroup {
        /**
         * Gaps in pixels between chips on a row and between rows. They are converted from dp by
         * the caller.
         */
        public final int horizontalSpacing;
        public final int verticalSpacing;

        public FlowLayout(FilterActivity activity, int horizontalSpacing, int verticalSpacing) {
            super(activity);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        @Override
        public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = getWidth();
            int childCount = getChildCount();
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for (int index = 0; index < childCount; index++) {
                View child = getChildAt(index);
                if (child.getVisibility() != View.GONE) {
                    int measuredWidth = child.getMeasuredWidth();
                    int measuredHeight = child.getMeasuredHeight();
                    // A child wraps only when it would pass the width and is not first on its row.
                    // A child wider than the row still gets placed alone on its own row. With
                    // width 300, spacing 7 and three 120px chips, the first two sit at x 0 and
                    // 127. The third needs 254+120=374 > 300, so it moves to y = rowHeight + 7.
                    if (x > 0 && x + measuredWidth > width) {
                        y += rowHeight + verticalSpacing;
                        x = 0;
                        rowHeight = 0;
                    }
                    // Coordinates are relative to this layout and start at 0,0. The wrap rule here
                    // must match onMeasure, or the measured height will not fit the placed rows.
                    child.layout(x, y, x + measuredWidth, y + measuredHeight);
                    x += measuredWidth + horizontalSpacing;
                    if (measuredHeight > rowHeight) {
                        rowHeight = measuredHeight;
                    }
                }
            }
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = View.MeasureSpec.getSize(widthMeasureSpec);
            int childCount = getChildCount();
            int y = 0;
            int rowHeight = 0;
            int x = 0;
            for (int index = 0; index < childCount; index++) {
                View child = getChildAt(index);
                if (child.getVisibility() != View.GONE) {
                    // Each child may be as wide as the whole row and any height it needs. Its
                    // measured size then feeds the same wrap walk as onLayout.
                    child.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int measuredWidth = child.getMeasuredWidth();
                    int measuredHeight = child.getMeasuredHeight();
                    // Same wrap test as onLayout. The spacing already added to x counts toward the
                    // next child's fit, but a trailing gap at row end never causes a wrap.
                    if (x > 0 && x + measuredWidth > size) {
                        y += rowHeight + verticalSpacing;
                        rowHeight = 0;
                        x = 0;
                    }
                    x += measuredWidth + horizontalSpacing;
                    if (measuredHeight > rowHeight) {
                        rowHeight = measuredHeight;
                    }
                }
            }
            // The width is the full spec size. The height is the last row's top plus its tallest
            // child, fitted to the parent's height spec, and it is 0 when there are no visible
            // children.
            setMeasuredDimension(size, View.resolveSize(y + rowHeight, heightMeasureSpec));
        }
    }
}
