/*
 * Lists recycling providers for one category in one region. onCreate reads the category and region
 * from intent extras, substituting defaults for missing names, builds a top bar and fills
 * resultLayout with an intro card and an empty list container. With a positive region id a
 * background thread is given that container; otherwise an empty-state message asks for the region
 * to be confirmed. dialProvider opens the dialer for a provider's phone number and starts
 * background tasks tagged "click" before dialing and "dialed" or "dial_failed" afterwards.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONObject;

public class RecycleProvidersActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null when the intent lacks the extra, since unlike the names it gets no default.
     */
    public String categoryKey = "";
    public String categoryName = "";
    /**
     * Zero or negative means no region, which suppresses the provider fetch in onCreate.
     */
    public int regionId = 0;
    public String regionName = "";
    public LinearLayout resultLayout;
    public boolean loaded = false;
    public final HashSet seenItems = new HashSet();

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtil.setStatusBarLight(this);

        Intent intent = getIntent();
        categoryKey = intent.getStringExtra("category_key");
        categoryName = intent.getStringExtra("category_name");
        regionId = intent.getIntExtra("region_id", 0);
        regionName = intent.getStringExtra("region_name");
        // Missing name falls back to a generic label so the title and intro text never contain
        // "null".
        if (categoryName == null) categoryName = "回收";
        if (regionName == null) regionName = "";

        LinearLayout root = AppUtil.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        String titleString = categoryName + "回收师傅";

        // FrameLayout lets the title center on the full bar width regardless of the back button's
        // size.
        FrameLayout top = new FrameLayout(this);
        top.setPadding(AppUtil.dp(this, 14), AppUtil.dp(this, 8), AppUtil.dp(this, 14), AppUtil.dp(this, 8));
        root.addView(top);

        View back = AppUtil.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new MultiClickListener(10, this));
        FrameLayout.LayoutParams backP = new FrameLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        backP.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        top.addView(back, backP);

        TextView title = AppUtil.createTextView(this, titleString, 18, 0xFF45455B, true);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleP = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleP.gravity = Gravity.CENTER;
        top.addView(title, titleP);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);

        resultLayout = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(resultLayout, this, 16, 8, 16, 26);
        scroll.addView(resultLayout);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));

        setContentView(root);
        // The intro and list are built only while loaded is false, and the flag is set before
        // building starts.
        if (loaded) return;
        loaded = true;

        resultLayout.removeAllViews();

        LinearLayout introBlock = AppUtil.createVerticalLayout(this);
        introBlock.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 14));
        AppUtil.setPaddingDp(introBlock, this, 14, 11, 14, 11);
        introBlock.addView(AppUtil.createTextView(this, "按「"+categoryName+"」找师傅", 15, 0xFF45455B, true));
        // The region prefix and separator are shown only when a region name was supplied.
        TextView intro = AppUtil.createTextView(this, regionName.length() > 0 ? (regionName+" · 点师傅卡片直接拨号") : "点师傅卡片直接拨号", 11, 0xFF8A8A99, false);
        intro.setPadding(0, AppUtil.dp(this, 5), 0, 0);
        introBlock.addView(intro);
        resultLayout.addView(introBlock);

        LinearLayout listBox = AppUtil.createVerticalLayout(this);
        LinearLayout.LayoutParams listP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listP.topMargin = AppUtil.dp(this, 10);
        resultLayout.addView(listBox, listP);
        if (regionId <= 0) {
            // Without a region, loaded is cleared again and no fetch thread is started; only the
            // empty state is shown.
            loaded = false;
            addEmptyState(listBox, "当前小区区域待确认，确认后再显示师傅");
        } else {
            new Thread(new UiTask3(this, listBox, 29)).start();
        }
    }

    public final void addEmptyState(LinearLayout target, String extra) {
        LinearLayout empty = AppUtil.createVerticalLayout(this);
        empty.setGravity(Gravity.CENTER);
        AppUtil.setPaddingDp(empty, this, 8, 30, 8, 30);
        // Falls back to a generic category word when the name is null or empty.
        empty.addView(AppUtil.createTextView(this, (categoryName != null && categoryName.length() != 0 ? categoryName : "该品类") + "回收：本区还没有师傅", 13, 0xFF45455B, true));
        empty.addView(AppUtil.createTextView(this, "管理员上架后这里会显示；下拉可刷新", 11, 0xFF8A8A99, false));
        // The extra line is appended only when non-empty, so callers may pass null.
        if (extra != null && extra.length() > 0) {
            TextView ad = AppUtil.createTextView(this, extra, 10, 0xFF8A8A99, false);
            ad.setPadding(0, AppUtil.dp(this, 6), 0, 0);
            empty.addView(ad);
        }
        target.addView(empty);
    }

    public static void dialProvider(RecycleProvidersActivity activity, JSONObject p) {
        // The "click" task is started before any dial attempt, so it runs even when the number is
        // blank.
        new Thread(new BackgroundTask(activity, "click", p, 24)).start();

        String phone = p.optString("phone", "");
        String result = "dial_failed";
        // Blank or whitespace-only numbers skip the dialer and leave the result at "dial_failed".
        if (phone != null && phone.trim().length() != 0) {
            try {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call; a missing handler throws and is caught below.
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone.trim())));
                result = "dialed";
            } catch (Exception e) {
                result = "dial_failed";
            }
        }
        // Reports the outcome, "dialed" or "dial_failed", for the same provider object.
        new Thread(new BackgroundTask(activity, result, p, 24)).start();
    }

}
