/*
 * Shows service providers in one of two modes chosen from the launching intent. With no non-empty
 * category_key extra it builds a region card and a three-column grid of categories. With one, it
 * shows a page titled by the category name, a block of subcategory filter chips and a scrolling
 * provider list. The grid is redrawn from categories and loadFailed, and the chips from
 * remoteCategories, categoryKey and selectedFilter. The loading flag stops a second provider fetch
 * from starting while one is marked as running, and dialing a provider starts a background task
 * before and after the dial attempt.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are public because the listener and loader classes built with this activity share them.
 * categoryKey starts as appliance, and selectedFilter starts as all, the key of the first filter
 * chip. categories holds String pairs of key and label. mainHandler is bound to the main looper,
 * so anything posted to it runs on the UI thread. categoryGrid and regionLabel are created only in
 * grid mode, and filterContainer, providerScroll and providerList only in category mode; in the
 * other mode they stay null.
 */
public class ProvidersActivity extends Activity { public final Handler mainHandler = new Handler(Looper.getMainLooper()); public JSONArray loadedProviders = new JSONArray(); public ScrollView providerScroll; public String categoryKey = "appliance"; public final ArrayList categories = new ArrayList<>(); public JSONArray remoteCategories = null; public LinearLayout categoryGrid; public LinearLayout providerList; public String selectedFilter = "all"; public JSONArray cachedProviders; public LinearLayout filterContainer; public boolean loadFailed; public boolean loading = false; public TextView regionLabel; public boolean fromCategory = false; public String categoryName = ""; public String defaultRegion = "当前区域"; public final HashSet providerKeys = new HashSet<>();

/**
 * Each built-in subcategory row has a single element. renderFilters trims it and uses it as both
 * the chip key and its label, and skips a row that is blank after trimming.
 */
public static final String[][] applianceCategories = {
    {"空调维修"},{"冰箱维修"},{"洗衣机维修"},{"电视维修"},
    {"热水器维修"},{"油烟机维修"},{"其他家电"}};
public static final String[][] furnitureCategories = {
    {"家具组装"},{"家具维修"},{"门窗维修"},{"其他家具"}};
public static final String[][] waterCategories = {
    {"水管维修"},{"电路检修"},{"灯具安装"},{"卫浴安装"},{"其他水电"}};
public static final String[][] lockCategories = {
    {"开锁"},{"换锁"},{"修锁"}};
public static final String[][] pipeCategories = {
    {"管道疏通"},{"下水道疏通"},{"马桶疏通"}};
public static final String[][] cleanCategories = {
    {"空调清洗"},{"洗衣机清洗"},{"油烟机清洗"},{"地毯清洗"}};
public static final String[][] carCategories = {
    {"上门修车"},{"搭电"},{"换胎"}};
public static final String[][] repairCategories = {
    {"家电维修"},{"水电维修"},{"家具维修"},{"开锁换锁"},{"管道疏通"},{"其他"}};
public static final String[][] otherCategories = {{"其他服务"}};
public static final String[][] recycleCategories = {
    {"废铜回收"},{"废铁回收"},{"纸箱回收"},{"旧家电回收"},{"旧家具回收"},{"旧衣服回收"},{"其他回收"}};

/**
 * A non-empty category_key extra switches to category mode. A missing category_name becomes an
 * empty string, so the title check below never meets null; when the name is empty the title falls
 * back to the default heading.
 */
@Override public final void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); UiHelper.setStatusBarLight(this); String keyExtra = getIntent() == null ? "" : getIntent().getStringExtra("category_key"); if (keyExtra != null && keyExtra.length() > 0) { fromCategory = true; categoryKey = keyExtra; categoryName = getIntent().getStringExtra("category_name"); if (categoryName == null) categoryName = ""; }
    LinearLayout root = UiHelper.createVerticalLayout(this); root.setBackgroundColor(0xFFEFEFEF);
    String pageTitle = fromCategory && categoryName.length() > 0 ? categoryName : "附近师傅";
    FrameLayout header = new FrameLayout(this); header.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 8), UiHelper.dp(this, 14), UiHelper.dp(this, 8));
    View arrowBtn = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B); arrowBtn.setOnClickListener(new ProvidersActionClickListener(this, 0)); FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40)); backLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL; header.addView(arrowBtn, backLp);
    TextView headerText = UiHelper.createTextView(this, pageTitle, 18, 0xFF45455B, true); headerText.setGravity(Gravity.CENTER); FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-2, -2); tlp.gravity = Gravity.CENTER; header.addView(headerText, tlp); root.addView(header);
    // In grid mode the region card starts with defaultRegion as its text, and the grid is drawn at
    // once from whatever categories holds at this point, or as the failure view when loadFailed is
    // set.
    if (!fromCategory) { LinearLayout clsCard = UiHelper.createVerticalLayout(this); UiHelper.setPaddingDp(clsCard, this, 14, 8, 14, 0); root.addView(clsCard, new LinearLayout.LayoutParams(-1, -2)); TextView hint = UiHelper.createTextView(this, "根据你的定位自动匹配附近师傅", 8.5f, 0xFF8A8A99, false); hint.setPadding(0, UiHelper.dp(this, 8), 0, UiHelper.dp(this, 2)); clsCard.addView(hint); LinearLayout regCard = UiHelper.createHorizontalLayout(this); regCard.setGravity(Gravity.CENTER_VERTICAL); regCard.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 14)); UiHelper.setPaddingDp(regCard, this, 14, 14, 14, 14); View pin = UiHelper.createIconView(this, R.drawable.ic_w_pin, 0xFF0B84C0); regCard.addView(pin, new LinearLayout.LayoutParams(UiHelper.dp(this, 18), UiHelper.dp(this, 18))); LinearLayout txtRow = UiHelper.createVerticalLayout(this); LinearLayout.LayoutParams txtLp = new LinearLayout.LayoutParams(0, -2, 1); txtLp.leftMargin = UiHelper.dp(this, 10); regionLabel = UiHelper.createTextView(this, defaultRegion, 17, 0xFF0B84C0, true); regionLabel.setSingleLine(true); regionLabel.setEllipsize(TextUtils.TruncateAt.END); txtRow.addView(regionLabel); TextView sub = UiHelper.createTextView(this, "以下为该区域的维修师傅 · 按距离由近到远", 12, 0xFF8A8A99, false); sub.setPadding(0, UiHelper.dp(this, 4), 0, 0); txtRow.addView(sub); regCard.addView(txtRow, txtLp); LinearLayout.LayoutParams rcLp = new LinearLayout.LayoutParams(-1, -2); rcLp.topMargin = UiHelper.dp(this, 8); clsCard.addView(regCard, rcLp); categoryGrid = UiHelper.createVerticalLayout(this); LinearLayout.LayoutParams gcLp = new LinearLayout.LayoutParams(-1, -2); gcLp.topMargin = UiHelper.dp(this, 6); gcLp.bottomMargin = UiHelper.dp(this, 10); clsCard.addView(categoryGrid, gcLp); renderCategories(); }
    else { filterContainer = UiHelper.createVerticalLayout(this); UiHelper.setPaddingDp(filterContainer, this, 14, 6, 14, 2); root.addView(filterContainer, new LinearLayout.LayoutParams(-1, -2)); renderFilters(); providerScroll = new ScrollView(this); providerScroll.setFillViewport(true); providerScroll.setClipToPadding(false); providerScroll.setVerticalScrollBarEnabled(true); providerList = UiHelper.createVerticalLayout(this); UiHelper.setPaddingDp(providerList, this, 14, 2, 14, 6); providerScroll.addView(providerList); root.addView(providerScroll, new LinearLayout.LayoutParams(-1, 0, 1)); }
    // startLoading runs in both modes. In grid mode providerList is null, so it only marks loading
    // and starts loader 1, and loader 0 is started here as well. In category mode the scroll view
    // has zero height and weight 1, so it fills the space below the filters.
    setContentView(root); startLoading(); if (!fromCategory) new Thread(new ProviderLoader(this, 0)).start(); }

/**
 * The loading flag turns a repeat call into a no-op while it stays set. When the list exists, its
 * rows are replaced by a centred placeholder before loader 1 starts on a new thread.
 */
public final void startLoading() { if (loading) return; loading = true; if (providerList != null) { providerList.removeAllViews(); TextView placeholder = UiHelper.createTextView(this, "正在读取师傅信息…", 13.5f, 0xFF8A8A99, false); placeholder.setGravity(Gravity.CENTER); placeholder.setPadding(0, UiHelper.dp(this, 30), 0, UiHelper.dp(this, 30)); providerList.addView(placeholder); } new Thread(new ProviderLoader(this, 1)).start(); }

/**
 * When loadFailed is set, the grid shows only a failure message and a retry link wired to listener
 * code 2, then returns without drawing any categories.
 */
public final void renderCategories() { categoryGrid.removeAllViews(); if (loadFailed) {
    LinearLayout errView = UiHelper.createVerticalLayout(this); errView.setGravity(Gravity.CENTER); errView.setPadding(0, UiHelper.dp(this, 18), 0, UiHelper.dp(this, 18)); TextView t = UiHelper.createTextView(this, "品类加载失败", 13, 0xFF8A8A99, false); t.setGravity(Gravity.CENTER); errView.addView(t); TextView retry = UiHelper.createTextView(this, "重试", 12, 0xFF0B84C0, true); retry.setGravity(Gravity.CENTER); retry.setPadding(UiHelper.dp(this, 16), UiHelper.dp(this, 9), UiHelper.dp(this, 16), UiHelper.dp(this, 9)); LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-2, -2); rlp.topMargin = UiHelper.dp(this, 8); retry.setLayoutParams(rlp); retry.setClickable(true); retry.setOnClickListener(new ProvidersActionClickListener(this, 2)); errView.addView(retry); categoryGrid.addView(errView, new LinearLayout.LayoutParams(-1, -2)); return; }
    // rowCount rounds up to whole rows of three: with 7 categories, (7 + 2) / 3 = 3 rows, and the
    // last row holds only index 6. Each entry is a String array whose [0] is the key and [1] the
    // label.
    int rowCount = (categories.size() + 2) / 3; for (int row = 0; row < rowCount; row++) { LinearLayout rowLayout = UiHelper.createHorizontalLayout(this); for (int col = 0; col < 3; col++) { int idx = row * 3 + col; if (idx >= categories.size()) break; final String[] cat = (String[]) categories.get(idx);
            // The key chooses the icon; a null or unrecognised key keeps the generic other icon.
            LinearLayout item = UiHelper.createVerticalLayout(this); item.setGravity(Gravity.CENTER); item.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 14)); item.setClickable(true); String catKey = cat[0]; int iconRes = R.drawable.ic_cat_other; if (catKey != null) { switch (catKey) { case "appliance": iconRes = R.drawable.ic_cat_appliance; break; case "lock": iconRes = R.drawable.ic_cat_lock; break; case "pipe": iconRes = R.drawable.ic_cat_pipe; break; case "clean": iconRes = R.drawable.ic_cat_clean; break; case "car": iconRes = R.drawable.ic_cat_car; break; case "wall": iconRes = R.drawable.ic_cat_wall; break; case "furniture": iconRes = R.drawable.ic_cat_furniture; break; case "moving": iconRes = R.drawable.ic_cat_moving; break; case "window": iconRes = R.drawable.ic_cat_window; break; case "water": iconRes = R.drawable.ic_cat_water; break; default: iconRes = R.drawable.ic_cat_other; break; } } View icon = UiHelper.createIconView(this, iconRes, 0xFF0B84C0); item.addView(icon, new LinearLayout.LayoutParams(UiHelper.dp(this, 26), UiHelper.dp(this, 26)));
            TextView label = UiHelper.createTextView(this, cat[1], 14, 0xFF45455B, true); label.setGravity(Gravity.CENTER); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-2, -2); llp.topMargin = UiHelper.dp(this, 8); item.addView(label, llp);
            // Tapping an item passes its key with mode 0 to CategoryClickListener. The second loop
            // pads a short last row with empty views of the same weight, height and margins. With
            // 7 categories, the lone last item therefore keeps a third of the row width instead of
            // stretching across it.
            item.setOnClickListener(new CategoryClickListener(this, cat[0], 0)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UiHelper.dp(this, 96), 1); lp.leftMargin = UiHelper.dp(this, 3); lp.rightMargin = UiHelper.dp(this, 3); lp.topMargin = UiHelper.dp(this, 3); lp.bottomMargin = UiHelper.dp(this, 3); rowLayout.addView(item, lp); } for (int col = 0; col < 3; col++) { if (row * 3 + col >= categories.size()) { View blank = new View(this); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UiHelper.dp(this, 96), 1); lp.leftMargin = UiHelper.dp(this, 3); lp.rightMargin = UiHelper.dp(this, 3); lp.topMargin = UiHelper.dp(this, 3); lp.bottomMargin = UiHelper.dp(this, 3); rowLayout.addView(blank, lp); } } categoryGrid.addView(rowLayout); } }

/**
 * Returns at once in grid mode, where filterContainer is null. The chip list always starts with
 * the all chip, which matches the default selectedFilter.
 */
public final void renderFilters() { if (filterContainer == null) return; filterContainer.removeAllViews(); ArrayList subcats = new ArrayList<>(); subcats.add(new String[]{"all", "全部"});
    // Server-provided subcategories of the first matching key win; otherwise the built-in list is used
    boolean found = false; String[][] remote = null; if (remoteCategories != null) { for (int i = 0; i < remoteCategories.length(); i++) { JSONObject cat = remoteCategories.optJSONObject(i); if (cat == null) continue; if (categoryKey.equals(cat.optString("key", ""))) { JSONArray subs = cat.optJSONArray("subs"); if (subs != null && subs.length() > 0) { remote = new String[subs.length()][]; for (int j = 0; j < subs.length(); j++) { remote[j] = new String[]{subs.optString(j, "")}; } found = true; } break; } } }
    // The lookup breaks on the first object whose key matches, even when its subs array is missing
    // or empty. In that case found stays false and the built-in table for the key is used. Keys
    // with no table fall back to the single other-service entry.
    String[][] source; if (found) { source = remote; } else if ("recycle".equals(categoryKey)) { source = recycleCategories; } else if ("appliance".equals(categoryKey)) { source = applianceCategories; } else if ("furniture".equals(categoryKey)) { source = furnitureCategories; } else if ("water".equals(categoryKey)) { source = waterCategories; } else if ("lock".equals(categoryKey)) { source = lockCategories; } else if ("pipe".equals(categoryKey)) { source = pipeCategories; } else if ("clean".equals(categoryKey)) { source = cleanCategories; } else if ("car".equals(categoryKey)) { source = carCategories; } else if ("repair".equals(categoryKey)) { source = repairCategories; } else { source = otherCategories; } for (String[] pair : source) { if (pair == null || pair.length == 0) continue; String raw = pair[0]; String clean = raw == null ? "" : raw.trim(); if (clean.length() == 0) continue; subcats.add(new String[]{clean, clean}); } int cols = 4;
    // Chips are laid out four per row. Appliance gives the all chip plus 7 entries, 8 chips in two
    // full rows, while lock gives 4 chips in one row. The chip whose key equals selectedFilter
    // gets white text on the blue fill. Below API 26 a fixed smaller size is used; from 26,
    // uniform auto-sizing is tried and any failure is ignored. Filler views 1dp high keep the
    // chips in a short row the same width. The outer chips drop their outer margin, so each row
    // lines up with the container padding.
    for (int i = 0; i < subcats.size(); i += cols) { LinearLayout row = UiHelper.createHorizontalLayout(this); for (int j = 0; j < cols; j++) { int idx = i + j; if (idx >= subcats.size()) break; final String[] sub = (String[]) subcats.get(idx); boolean active = sub[0].equals(selectedFilter); float textSize = Build.VERSION.SDK_INT < 26 ? 12.5f : 14.5f; TextView chip = active ? UiHelper.createMediumTextView(this, sub[1], textSize, 0xFFFFFFFF) : UiHelper.createTextView(this, sub[1], textSize, 0xFF45455B, false); chip.setSingleLine(true); chip.setEllipsize(null); chip.setGravity(Gravity.CENTER); chip.setBackground(UiHelper.roundedDrawable(this, active ? 0xFF0B84C0 : 0xFFF2F7FB, 999)); chip.setPadding(UiHelper.dp(this, 8), UiHelper.dp(this, 10), UiHelper.dp(this, 8), UiHelper.dp(this, 10)); if (Build.VERSION.SDK_INT >= 26) { try { chip.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM); } catch (Throwable ignored) {} } chip.setClickable(true); chip.setOnClickListener(new CategoryClickListener(this, sub[0], 1)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.leftMargin = UiHelper.dp(this, j == 0 ? 0 : 5); lp.rightMargin = UiHelper.dp(this, j == cols - 1 ? 0 : 5); row.addView(chip, lp); } for (int j = row.getChildCount(); j < cols; j++) { View blank = new View(this); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UiHelper.dp(this, 1), 1); lp.leftMargin = UiHelper.dp(this, j == 0 ? 0 : 5); lp.rightMargin = UiHelper.dp(this, j == cols - 1 ? 0 : 5); row.addView(blank, lp); } LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2); rlp.topMargin = UiHelper.dp(this, i == 0 ? 0 : 10); filterContainer.addView(row, rlp); } }

/**
 * Starts a click task for the provider on its own thread before trying to dial, then a second task
 * carrying the outcome string.
 */
public static void dialProvider(final ProvidersActivity ctx, final JSONObject p) { new Thread(new BackgroundTask(ctx, "click", p, 16)).start();
    // ACTION_DIAL only opens the dialer with the number filled in. An empty phone, or a device
    // where starting the dialer throws, gives a toast and the dial_failed outcome; otherwise the
    // outcome is dialed.
    String phone = p.optString("phone", ""); String outcome; if (TextUtils.isEmpty(phone)) { UiHelper.showToast(ctx, "这位师傅还没有留电话"); outcome = "dial_failed"; } else { try { ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))); outcome = "dialed"; } catch (Exception ex) { UiHelper.showToast(ctx, "当前设备无法拨号"); outcome = "dial_failed"; } } new Thread(new BackgroundTask(ctx, outcome, p, 16)).start(); }

/**
 * Skips when a load is already marked as running, or in grid mode where there is no list. It
 * clears loadedProviders and shows the placeholder on the calling thread. It then copies
 * categoryKey and selectedFilter into final locals, so the background task keeps the values from
 * this call even if the fields change later.
 */
public static void loadProviders(final ProvidersActivity ctx) { if (ctx.loading) return; if (ctx.providerList == null) return; ctx.loading = true; ctx.loadedProviders = new JSONArray(); ctx.providerList.removeAllViews(); TextView placeholder = UiHelper.createTextView(ctx, "正在读取师傅信息…", 13.5f, 0xFF8A8A99, false); placeholder.setGravity(Gravity.CENTER); placeholder.setPadding(0, UiHelper.dp(ctx, 30), 0, UiHelper.dp(ctx, 30)); ctx.providerList.addView(placeholder); final String catKey = ctx.categoryKey; final String filter = ctx.selectedFilter; new Thread(new BackgroundTask(ctx, catKey, (Object) filter, 17)).start(); }
}
