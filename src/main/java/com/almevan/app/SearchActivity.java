/*
 * Builds a search screen entirely in code and runs keyword searches from it. onCreate lays out a
 * nav bar, a pill-shaped input row, a horizontal sort bar and a scrolling column that holds a
 * history section and a hidden result section, then renders the history and starts a background
 * task. doSearch reads the input, falling back to defaultKeyword, and resets the paging fields. It
 * then stores the keyword at the front of a history list of at most eight entries in shared
 * preferences, swaps the history section for the result section, and starts a worker thread tagged
 * with a fresh requestId. createResultCard builds one card per result object, and showFooter reads
 * offset, loading and noMoreResults to pick the footer hint.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索页：搜索栏、排序栏、搜索历史与结果列表。
 */
public class SearchActivity extends Activity {

/**
 * Both fields refer to one Handler bound to the main looper, so anything posted through either
 * runs on the UI thread.
 */
public final Handler main = new Handler(Looper.getMainLooper());
public final Handler mainHandler = main;
public EditText searchInput;
public LinearLayout contentColumn, resultList;
public ScrollView scrollView;
public LinearLayout historySection, historyList, resultSection;
public TextView resultHeader, resultSubtitle, resultCount;
public LinearLayout sortBar;
/**
 * doSearch returns at once while this is true, and sets it before any state is reset.
 */
public boolean searching = false;
public int page = 1;
public boolean loading = false;
public boolean noMoreResults = false;
public String keyword = "";
public String sortParam = "";
/**
 * doSearch pre-increments this for each search it starts and hands the new value to that search's
 * worker thread, so the first search is tagged 1.
 */
public int requestId = 0;
public String responseSort = "";
/**
 * showFooter adds the footer only while this is above zero; doSearch resets it to 0 at the start
 * of every search.
 */
public int offset = 0;
/**
 * doSearch clears seenIds and items together at the start of every search.
 */
public final HashSet<Integer> seenIds = new HashSet<Integer>();
public final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
public TextView footerView;
/**
 * Empty means no sort; otherwise it holds a key from renderSortBar. doSearch joins it with
 * sortAscending into sortParam, so "price" with sortAscending false gives "price_desc".
 */
public String sortField = "";
public boolean sortAscending = true;
public String searchedKeyword = "";
/**
 * doSearch uses this when the trimmed input is empty; if it is empty too, no search starts.
 */
public String defaultKeyword = "";

@Override
public final void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
UiHelper.setStatusBarLight(this);
LinearLayout root = UiHelper.createVerticalLayout(this);
root.setBackgroundColor(0xFFEFEFEF);

// 顶部导航：返回 + 标题
LinearLayout nav = UiHelper.createHorizontalLayout(this);
nav.setGravity(Gravity.CENTER_VERTICAL);
UiHelper.setPaddingDp(nav, this, 16, 2, 16, 0);
android.view.View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
// The back, clear, search and clear-history views all use SearchClick, told apart by the codes 0
// to 3.
back.setOnClickListener(new SearchClick(this, 0));
nav.addView(back, new LinearLayout.LayoutParams(UiHelper.dp(this, 38), UiHelper.dp(this, 38)));
TextView navTitle = UiHelper.createTextView(this, "搜索", 17, 0xFF45455B, true);
LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
lpTitle.leftMargin = UiHelper.dp(this, 6);
nav.addView(navTitle, lpTitle);
resultCount = UiHelper.createTextView(this, "", 11.5f, 0xFF6B6B80, false);
resultCount.setGravity(Gravity.END);
resultCount.setVisibility(android.view.View.GONE);
nav.addView(resultCount);
root.addView(nav, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dp(this, 40)));

// 搜索栏
LinearLayout searchRow = UiHelper.createHorizontalLayout(this);
UiHelper.setPaddingDp(searchRow, this, 16, 6, 16, 8);
LinearLayout inputShell = UiHelper.createHorizontalLayout(this);
inputShell.setGravity(Gravity.CENTER_VERTICAL);
inputShell.setBackground(UiHelper.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
UiHelper.setPaddingDp(inputShell, this, 12, 0, 4, 0);
android.view.View sIcon = UiHelper.createIconView(this, R.drawable.ic_w_search, 0xFF8A8A99);
inputShell.addView(sIcon, new LinearLayout.LayoutParams(UiHelper.dp(this, 17), UiHelper.dp(this, 17)));
searchInput = new EditText(this);
searchInput.setHint("搜闲置、互助、商品编号");
searchInput.setTextSize(13.5f);
searchInput.setSingleLine(true);
searchInput.setHintTextColor(0xFF8A8A99);
searchInput.setTextColor(0xFF45455B);
searchInput.setBackgroundColor(Color.TRANSPARENT);
searchInput.setPadding(0, 0, 0, 0);
searchInput.setGravity(Gravity.CENTER_VERTICAL);
// This puts a search key on the soft keyboard; its press reaches the editor action listener
// attached near the end of onCreate.
searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
// Width 0 with weight 1 lets the input take whatever width the icon, the clear button and the
// search button leave over.
LinearLayout.LayoutParams inLp = new LinearLayout.LayoutParams(0, UiHelper.dp(this, 44), 1);
inLp.leftMargin = UiHelper.dp(this, 7);
inputShell.addView(searchInput, inLp);
android.view.View clearIcon = UiHelper.createIconView(this, R.drawable.ic_w_close, 0xFF8A8A99);
clearIcon.setBackground(UiHelper.roundedDrawable(this, 0xFFF2F7FB, 999));
clearIcon.setPadding(UiHelper.dp(this, 4), UiHelper.dp(this, 4), UiHelper.dp(this, 4), UiHelper.dp(this, 4));
clearIcon.setClickable(true);
clearIcon.setOnClickListener(new SearchClick(this, 1));
LinearLayout.LayoutParams clrLp = new LinearLayout.LayoutParams(UiHelper.dp(this, 18), UiHelper.dp(this, 18));
clrLp.rightMargin = UiHelper.dp(this, 8);
inputShell.addView(clearIcon, clrLp);
TextView searchBtn = UiHelper.createTextView(this, "搜索", 12.5f, 0xFFFFFFFF, true);
searchBtn.setGravity(Gravity.CENTER);
searchBtn.setBackground(UiHelper.roundedDrawable(this, 0xFF0B84C0, 999));
searchBtn.setClickable(true);
searchBtn.setOnClickListener(new SearchClick(this, 2));
inputShell.addView(searchBtn, new LinearLayout.LayoutParams(UiHelper.dp(this, 62), UiHelper.dp(this, 32)));
searchRow.addView(inputShell, new LinearLayout.LayoutParams(0, UiHelper.dp(this, 44), 1));
root.addView(searchRow);

// 排序栏
HorizontalScrollView sortScroll = new HorizontalScrollView(this);
sortScroll.setHorizontalScrollBarEnabled(false);
sortBar = UiHelper.createHorizontalLayout(this);
sortBar.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 2), UiHelper.dp(this, 14), UiHelper.dp(this, 6));
sortScroll.addView(sortBar);
root.addView(sortScroll);
// renderSortBar is called only after sortBar is assigned, because it returns without drawing while
// sortBar is null.
renderSortBar();

// 滚动内容
scrollView = new ScrollView(this);
scrollView.setFillViewport(true);
scrollView.setClipToPadding(false);
contentColumn = UiHelper.createVerticalLayout(this);
UiHelper.setPaddingDp(contentColumn, this, 16, 6, 16, 24);
scrollView.addView(contentColumn);
// Height 0 with weight 1 makes the scroll view fill the height left under the nav bar, search row
// and sort bar.
root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

// 滚动监听
scrollView.setOnScrollChangeListener(new ChatScrollListener(this, 4));

// 默认历史区
historySection = UiHelper.createVerticalLayout(this);
// History comes before results in the column. doSearch hides the history and shows the results, so
// only one of the two is visible at a time.
contentColumn.addView(historySection);
historyList = UiHelper.createVerticalLayout(this);
LinearLayout historyTitle = UiHelper.createHorizontalLayout(this);
historyTitle.setPadding(UiHelper.dp(this, 2), 0, UiHelper.dp(this, 2), UiHelper.dp(this, 8));
historyTitle.addView(UiHelper.createTextView(this, "搜索历史", 14, 0xFF45455B, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
TextView clearHistory = UiHelper.createTextView(this, "清空", 11, 0xFF8A8A99, false);
clearHistory.setClickable(true);
clearHistory.setPadding(UiHelper.dp(this, 6), UiHelper.dp(this, 4), 0, UiHelper.dp(this, 4));
clearHistory.setOnClickListener(new SearchClick(this, 3));
historyTitle.addView(clearHistory);
historySection.addView(historyTitle);
historySection.addView(historyList);

// 结果区（默认隐藏）
resultSection = UiHelper.createVerticalLayout(this);
resultSection.setVisibility(android.view.View.GONE);
contentColumn.addView(resultSection);
LinearLayout resultTitle = UiHelper.createHorizontalLayout(this);
resultTitle.setPadding(0, UiHelper.dp(this, 2), 0, UiHelper.dp(this, 10));
resultHeader = UiHelper.createTextView(this, "", 14, 0xFF45455B, true);
resultHeader.setSingleLine(true);
resultHeader.setEllipsize(TextUtils.TruncateAt.END);
resultTitle.addView(resultHeader, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
resultSubtitle = UiHelper.createTextView(this, "全部商品 · 按时间", 11, 0xFF8A8A99, false);
resultTitle.addView(resultSubtitle);
resultSection.addView(resultTitle);
resultList = UiHelper.createVerticalLayout(this);
resultSection.addView(resultList);

// 输入监听 / 回车搜索
searchInput.addTextChangedListener(new MultiTextWatcher(this, 4));
searchInput.setOnEditorActionListener(new TitleEditorActionListener(this, 2));

UiHelper.adjustForKeyboard(this, scrollView);
setContentView(root);

// 加载默认历史
renderHistory();

// 后台初始加载
new Thread(new SearchTask(this, 3)).start();
}

// ==================== 搜索 ====================

public static void doSearch(SearchActivity activity) {
// A null Editable is treated as empty text, and surrounding whitespace is trimmed away.
String query = activity.searchInput.getText() == null ? "" : activity.searchInput.getText().toString().trim();
// 输入为空时使用默认关键词
if (query.length() == 0) query = activity.defaultKeyword;
// With both the input and defaultKeyword empty, no search runs; SearchTask code 0 is posted to the
// input to run after 120 ms instead.
if (query.length() == 0) {
activity.searchInput.postDelayed(new SearchTask(activity, 0), 120);
return;
}
if (activity.searching) return;
activity.searching = true;
// Only the keyword length is sent to tracking, never the text. Any throwable is swallowed so
// tracking cannot block the search.
try {
JSONObject _p = new JSONObject();
_p.put("kw_len", query.length());
EventTracker.track("search", _p);
} catch (Throwable _t) {}
activity.searchedKeyword = query;

activity.keyword = query;
// The sort suffix is built from the current sort state. For example, distance ascending gives
// "distance_asc", and an empty sortField gives an empty sortParam.
activity.sortParam = activity.sortField.length()==0 ? "" : (activity.sortField + (activity.sortAscending ? "_asc" : "_desc"));
activity.page = 1;
activity.noMoreResults = false;
activity.loading = false;
activity.offset = 0;
activity.seenIds.clear();
activity.items.clear();

// 持久化搜索历史（最多 8 条）
ArrayList<String> hist = activity.loadHistory();
hist.remove(query);
hist.add(0, query);
// subList is a view backed by the original list, so it is copied into a new ArrayList.
if (hist.size() > 8) hist = new ArrayList<String>(hist.subList(0, 8));
JSONArray arr = new JSONArray();
for (String h : hist) arr.put(h);
// apply updates the in-memory preferences at once and writes to disk later, so the renderHistory
// call right after already reads the new list.
activity.getSharedPreferences("almevan_native", MODE_PRIVATE).edit().putString("almevan_search_history", arr.toString()).apply();
activity.renderHistory();

// 收起键盘，切结果区
try {
// Hiding the keyboard is best effort; a missing service or any exception is ignored.
android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
if (imm != null) imm.hideSoftInputFromWindow(activity.searchInput.getWindowToken(), 0);
} catch (Exception ignored) {}
activity.historySection.setVisibility(android.view.View.GONE);
activity.resultSection.setVisibility(android.view.View.VISIBLE);
activity.resultHeader.setText("正在搜索「" + query + "」");
activity.resultSubtitle.setText("");
activity.resultList.removeAllViews();
activity.resultList.addView(activity.createCenteredText("正在搜索…"));
// SearchTask code 1 is posted to the scroll view, so it runs on the UI thread after the current
// work finishes.
activity.scrollView.post(new SearchTask(activity, 1));

// 后台加载
final int currentRequest = ++activity.requestId;
new Thread(new DeferredUiTask(activity, query, currentRequest, 7)).start();
}

/**
 * Builds the grey centred message used as a placeholder row, such as the "searching" text shown
 * before results arrive.
 */
public final TextView createCenteredText(String text) {
TextView tv = UiHelper.createTextView(this, text, 12, 0xFF8A8A99, false);
tv.setGravity(Gravity.CENTER);
tv.setPadding(0, UiHelper.dp(this, 26), 0, UiHelper.dp(this, 26));
return tv;
}

// ==================== 搜索历史 ====================

public final ArrayList<String> loadHistory() {
ArrayList<String> list = new ArrayList<String>();
try {
SharedPreferences p = getSharedPreferences("almevan_native", MODE_PRIVATE);
JSONArray arr = new JSONArray(p.getString("almevan_search_history", "[]"));
for (int i = 0; i < arr.length() && i < 8; i++) list.add(arr.optString(i));
} catch (Exception ignored) {}
return list;
}

/**
 * Rebuilds the history view from preferences on every call. With no entries it shows a single
 * placeholder line instead of chips.
 */
public final void renderHistory() {
if (historyList == null) return;
historyList.removeAllViews();
ArrayList<String> list = loadHistory();
if (list.isEmpty()) {
TextView tv = UiHelper.createTextView(this, "还没有搜索记录", 11, 0xFF8A8A99, false);
tv.setPadding(UiHelper.dp(this, 2), UiHelper.dp(this, 2), 0, UiHelper.dp(this, 2));
historyList.addView(tv);
return;
}
ArrayList<String[]> payload = new ArrayList<String[]>();
// Each keyword is paired with itself, and the pair is handed to that chip's click listener.
for (String s : list) payload.add(new String[]{s, s});
// 水平滚动的历史关键词列表
HorizontalScrollView sc = new HorizontalScrollView(this);
sc.setHorizontalScrollBarEnabled(false);
LinearLayout row = UiHelper.createHorizontalLayout(this);
row.setPadding(0, UiHelper.dp(this, 2), 0, UiHelper.dp(this, 2));
for (final String[] kv : payload) {
TextView chip = UiHelper.createTextView(this, kv[0], 12.5f, 0xFF5E5E70, false);
chip.setGravity(Gravity.CENTER);
chip.setBackground(UiHelper.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
chip.setPadding(UiHelper.dp(this, 12), UiHelper.dp(this, 7), UiHelper.dp(this, 12), UiHelper.dp(this, 7));
LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
lp.rightMargin = UiHelper.dp(this, 8);
chip.setLayoutParams(lp);
// Each chip gets its own MultiActionClickListener2 with code 18 and the pair for its keyword.
chip.setOnClickListener(new MultiActionClickListener2(this, kv, 18));
row.addView(chip);
}
sc.addView(row);
historyList.addView(sc);
}

// ==================== 排序栏 ====================

public final void renderSortBar() {
if (sortBar == null) return;
sortBar.removeAllViews();
String[][] items = new String[][]{{"distance","距离"},{"price","价格"}};
for (String[] it : items) {
final String key = it[0], label = it[1];
boolean active = key.equals(sortField);
TextView chip = UiHelper.createTextView(this, active ? (label + (sortAscending?" ↑":" ↓")) : label, 12.5f, active ? 0xFFFFFFFF : 0xFF45455B, active);
chip.setGravity(Gravity.CENTER);
chip.setBackground(active ? UiHelper.roundedDrawable(this, 0xFF0B84C0, 999) : UiHelper.roundedDrawable(this, 0xFFFFFFFF, 999));
chip.setPadding(UiHelper.dp(this, 15), UiHelper.dp(this, 8), UiHelper.dp(this, 15), UiHelper.dp(this, 8));
chip.setClickable(true);
// Code 16 passes the chip's key ("distance" or "price") to the listener.
chip.setOnClickListener(new MultiActionClickListener2(this, key, 16));
LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
lp.rightMargin = UiHelper.dp(this, 8);
sortBar.addView(chip, lp);
}
}

// ==================== 结果卡片 ====================

public final LinearLayout createResultCard(int width, int idx, final JSONObject item) {
LinearLayout card = UiHelper.createVerticalLayout(this);
card.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 22));
card.setClipToOutline(true);
card.setClickable(true);

// 封面
FrameLayout img = new FrameLayout(this);
// The transition name is derived from the item id, which defaults to 0 when the id is missing.
img.setTransitionName(UiHelper.postImageKey(item.optInt("id", 0)));
// Colours are seeded by id plus position, so items without an id (id 0) still differ from card to
// card.
final int[] av = UiHelper.avatarColors(item.optInt("id", 0) + idx);
img.setBackground(UiHelper.createGradientBackground(this, av[0], av[1], 0));
// The thumbnail is looked up in order: thumb_webp, then thumb, then the first element of images.
// images may be a JSON array or a string holding one, and a parse failure leaves the thumbnail
// empty.
String thumb = item.optString("thumb_webp", "");
if (thumb.length() <= 0) thumb = item.optString("thumb", "");
if (thumb.length() <= 0) {
Object imgs = item.opt("images");
try {
if (imgs != null) {
if (imgs instanceof JSONArray) { JSONArray arr = (JSONArray) imgs; if (arr.length()>0) thumb = arr.optString(0, ""); }
else if (imgs instanceof String) { String s = (String)imgs; if (s.length()>0){ JSONArray arr=new JSONArray(s); if(arr.length()>0) thumb=arr.optString(0,""); } }
}
} catch (Exception ignored) {}
}
if (thumb.length() > 0) {
ImageView iv = new ImageView(this);
iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
img.addView(iv, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
ImageLoader.getInstance().display(iv, UiHelper.resolveUrl(thumb), 0xFFF2F7FB, 720, false, 180);
} else {
// Without any image, an emoji chosen from category and type is centred over the gradient.
String cat = item.optString("category","");
String typ = item.optString("type","");
TextView emoji = UiHelper.createTextView(this, UiHelper.categoryEmoji(cat, typ), 34, 0xFF45455B, false);
emoji.setGravity(Gravity.CENTER);
img.addView(emoji, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
}
card.addView(img, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width));

TextView title = UiHelper.createTextView(this, item.optString("title",""), 13, 0xFF45455B, true);
title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
title.setPadding(UiHelper.dp(this, 10), UiHelper.dp(this, 8), UiHelper.dp(this, 10), 0);
card.addView(title);

// An item counts as free when its price is zero, negative or missing, or when its type is "free";
// free prices are drawn green and others orange.
boolean isFree = (item.optInt("price", 0) <= 0) || "free".equals(item.optString("type"));
LinearLayout priceRow = UiHelper.createHorizontalLayout(this);
priceRow.setGravity(Gravity.CENTER_VERTICAL);
priceRow.setPadding(UiHelper.dp(this, 10), UiHelper.dp(this, 5), UiHelper.dp(this, 10), UiHelper.dp(this, 10));
TextView price = UiHelper.createTextView(this, ProductTextFormatter.formatPrice(item), 13, isFree ? 0xFF1D9E75 : 0xFFD9552F, true);
priceRow.addView(price);
android.view.View space = new android.view.View(this);
// A zero-width spacer with weight 1 pushes the optional community label to the right end of the
// row.
priceRow.addView(space, new LinearLayout.LayoutParams(0, 1, 1));
String loc = item.optString("community","");
if (loc.length()>0) {
TextView s = UiHelper.createTextView(this, loc, 10.5f, 0xFF8A8A99, false);
priceRow.addView(s);
}
card.addView(priceRow);

// The click listener (code 6) receives both the item and its cover frame.
card.setOnClickListener(new ActionClickListener(this, item, img, 6));
return card;
}

// ==================== 列表底部提示 ====================

public final void showFooter() {
if (resultList == null) return;
if (footerView == null) {
footerView = UiHelper.createTextView(this, "", 12, 0xFF8A8A99, false);
footerView.setGravity(Gravity.CENTER);
footerView.setPadding(0, UiHelper.dp(this, 16), 0, UiHelper.dp(this, 8));
}
if (footerView.getParent() instanceof ViewGroup) ((ViewGroup) footerView.getParent()).removeView(footerView);
if (offset > 0) {
if (noMoreResults) footerView.setText("没有更多了");
else if (loading) footerView.setText("正在加载…");
else footerView.setText("上滑看更多");
resultList.addView(footerView);
}
}
}
