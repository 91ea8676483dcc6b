/*
 * Pairs a step code with a target, a payload and a flag, and run() dispatches on that code. It
 * casts target and payload to the types the chosen branch expects, so a mismatched code and
 * argument throws ClassCastException. Codes 0 to 3 update screens: the announcement, the community
 * or pickup search errors, and the pin application form. Code 4 makes a blocking OCR request and
 * posts the outcome to the activity's handler. Code 5 renders a first page of search results, and
 * any other code appends a later page; both lay items out two to a row, and only when the
 * response's request id still matches.
 */
package com.almevan.app;

import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResultRunnable implements Runnable {
    /**
     * Selects the branch in run(); what target, payload and flag mean depends on it.
     */
    public final int what;
    public final Object target;
    public final Object payload;
    public final boolean flag;

    public ResultRunnable(Object target, Object payload, boolean flag, int what) {
        this.what = what;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
    }

    /**
     * Stores the same fields as the other constructor with the arguments reordered. run() still
     * casts target according to what.
     */
    public ResultRunnable(Runnable target, boolean flag, Object payload, int what) {
        this.what = what;
        this.target = target;
        this.flag = flag;
        this.payload = payload;
    }

    @Override public final void run() {
        int what = this.what;
        // Used when a quota failure's exception carries no message.
        String exhaustedMessage = "今天的搜索次数已用完，明天再试";
        boolean flag = this.flag;
        Object target = this.target;
        Object payload = this.payload;

        switch (what) {
            case 0 -> {
                AnnouncementLoader loader = (AnnouncementLoader) target;
                // The update is skipped once the activity is finishing. The summary view is always
                // hidden, and flag decides whether pinnedBadge shows.
                if (loader.activity.isFinishing() == false) {
                    TextView announcement = loader.activity.contentView;
                    if (announcement != null) announcement.setText((String) payload);
                    View v = loader.activity.summaryView;
                    if (v != null) v.setVisibility(View.GONE);
                    View optional = loader.activity.pinnedBadge;
                    if (optional != null) optional.setVisibility(flag ? View.VISIBLE : View.GONE);
                }
            }
            case 1 -> {
                Throwable exception = (Exception) payload;
                ActivityActionTask task = (ActivityActionTask) target;
                // flag true marks a quota failure: the quota drops to 0 and the exception message,
                // or the fallback text, appears in its own color. flag false shows a generic
                // network error.
                if (flag) {
                    CommunityActivity cp = ((CommunityActivity) task.source);
                    int m = 0;
                    cp.updateQuota(m);
                    CommunityActivity cp2 = ((CommunityActivity) task.source);
                    String tt = exception.getMessage();
                    cp2.searchStatusText.setText(tt != null ? tt : exhaustedMessage);
                    ((CommunityActivity) task.source).searchStatusText.setTextColor(-3571169);
                } else {
                    CommunityActivity cp3 = ((CommunityActivity) task.source);
                    cp3.searchStatusText.setText("搜索失败，检查网络后重试");
                }
            }
            case 2 -> {
                Throwable exception = (Exception) payload;
                NicknameSubmitTask uiTask = (NicknameSubmitTask) target;
                PickupRidersActivity pickup = (PickupRidersActivity) uiTask.source;
                // Old results are cleared in both branches, so the single message replaces them.
                pickup.resultsLayout.removeAllViews();
                if (flag) {
                    pickup.updateQuota(0);
                    String msg = exception.getMessage();
                    TextView tv = AppUtil.createTextView(pickup, msg != null ? msg : exhaustedMessage, 12.5f, -3571169, false);
                    tv.setPadding(0, AppUtil.dp(pickup, 8), 0, AppUtil.dp(pickup, 8));
                    pickup.resultsLayout.addView(tv);
                } else {
                    TextView er = AppUtil.createTextView(pickup, "小区搜索失败，检查网络后重试", 12f, -7697767, false);
                    er.setPadding(0, AppUtil.dp(pickup, 8), 0, AppUtil.dp(pickup, 8));
                    pickup.resultsLayout.addView(er);
                }
            }
            case 3 -> {
                JSONObject payloadObj = (JSONObject) payload;
                PinLoadTask pt = (PinLoadTask) target;
                // flag false means the application was already handled, so a toast appears and the
                // page closes. Otherwise the form is filled from title and reason, and pageType
                // becomes "help".
                if (flag == false) {
                    AppUtil.showToast(pt.activity, "这条申请已经处理过，不能再修改");
                    pt.activity.finish();
                } else {
                    TextView ti = pt.activity.titleInput;
                    if (ti != null) ti.setText(payloadObj.optString("title", ""));
                    TextView ci = pt.activity.contentInput;
                    if (ci != null) ci.setText(payloadObj.optString("reason", ""));
                    PinActivity pa = pt.activity;
                    pa.pageType = "help";
                    TextView at = pa.applyTitle;
                    if (at != null) at.setText("申请小区置顶");
                    TextView tm = pa.applyDesc;
                    if (tm != null) tm.setText("通过后会在小区页面的置顶位置展示，管理员一般 30 分钟内处理。");
                }
            }
            case 4 -> {
                RealnameActivity ra = (RealnameActivity) target;
                Handler r = ra.handler;
                // ApiClient.post returns its JSONObject directly, so this branch blocks whatever
                // thread run() is on; results return through ra.handler.
                try {
                    JSONObject body = new JSONObject();
                    body.put("photo_id", payload);
                    // flag picks the card side: true sends "front" and false sends "back".
                    body.put("side", flag ? "front" : "back");
                    JSONObject data = ApiClient.getInstance(ra).post("/api/realname/ocr", body);
                    String name = data.optString("name", "");
                    String idNo = data.optString("id_card_no", "");
                    String validDate = data.optString("valid_date", "");
                    // Missing fields arrive as empty strings. Any exception, including a JSON
                    // error, posts ActionRunnable4 with code 13 instead.
                    r.post(new ActionRunnable(this, name, idNo, validDate, 5));
                } catch (Exception e) {
                    r.post(new ActionRunnable4(13, this));
                }
            }
            case 5 -> {
                JSONArray list = (JSONArray) payload;
                BackgroundTask2 bt = (BackgroundTask2) target;
                int arg2 = bt.arg;
                SearchActivity sa = (SearchActivity) bt.target;
                // A response whose bt.arg no longer equals requestId is dropped without touching
                // the page.
                if (arg2 == sa.requestId) {
                    sa.searching = false;
                    Log.i("SearchSort", "req=" + sa.sortParam + " resp=" + sa.responseSort);
                    HashSet<Integer> hs = sa.seenIds;
                    ArrayList<JSONObject> localItems = sa.items;
                    sa.resultList.removeAllViews();
                    // A null or empty list shows the no-results header and hint.
                    if ((list == null ? 0 : list.length()) == 0) {
                        sa.resultHeader.setText("没有找到相关商品");
                        sa.resultSubtitle.setText("");
                        sa.resultList.addView(sa.createCenteredText("换个关键词试试"));
                    } else {
                        int n = list == null ? 0 : list.length();
                        if (n == 0) {
                            sa.resultHeader.setText("全部商品 · 按时间");
                            sa.resultSubtitle.setText("共 0 件");
                            sa.resultList.addView(sa.createCenteredText("换个筛选或关键词试试"));
                        } else {
                            sa.resultHeader.setText("全部商品 · 按时间");
                            // This is a first page, so offset, items and seenIds are replaced
                            // rather than extended. The seenIds set later lets the append branch
                            // skip duplicates.
                            sa.offset = n;
                            localItems.clear();
                            int _a = 0;
                            while (_a < n) {
                                JSONObject o = list.optJSONObject(_a);
                                if (o != null) localItems.add(o);
                                _a++;
                            }
                            hs.clear();
                            int _s = 0;
                            while (_s < n) {
                                JSONObject _o2 = list.optJSONObject(_s);
                                // Entries without an id add 0 to the set.
                                if (_o2 != null) hs.add(_o2.optInt("id", 0));
                                _s++;
                            }
                            sa.resultSubtitle.setText("共 " + n + " 件");
                            int gap = AppUtil.dp(sa, AppUtil.isSmallScreen(sa) ? 8 : 9);
                            int pad = AppUtil.dp(sa, AppUtil.isSmallScreen(sa) ? 24 : 28);
                            // Each card gets half of the screen width minus the padding and one
                            // gap. For example, if dp gives 27 for the gap and 84 for the padding
                            // on a 1080 px screen, cardW is (1080 - 84 - 27) / 2 = 484.
                            int cardW = (sa.getResources().getDisplayMetrics().widthPixels - pad - gap) / 2;
                            int _i = 0;
                            // Each row holds items _i and _i+1 with a gap view between them. With
                            // an odd count, the last row gets a gap plus a weighted filler, so its
                            // single card keeps half the width. Five items give rows (0,1), (2,3)
                            // and (4, filler).
                            while (_i < n) {
                                LinearLayout row = AppUtil.createHorizontalLayout(sa);
                                row.setGravity(Gravity.TOP);
                                int _r1 = _i;
                                JSONObject o = list.optJSONObject(_r1);
                                if (o != null) {
                                    // A null entry adds nothing, so that row's other card takes
                                    // the remaining width.
                                    View card = sa.createResultCard(cardW, _r1, o);
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
                                    row.addView(card, lp);
                                }
                                int _r2 = _i + 1;
                                if (_r2 < n) {
                                    JSONObject o2 = list.optJSONObject(_r2);
                                    View gapView = new View(sa);
                                    row.addView(gapView, new LinearLayout.LayoutParams(gap, 1));
                                    if (o2 != null) {
                                        View card = sa.createResultCard(cardW, _r2, o2);
                                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
                                        row.addView(card, lp);
                                    }
                                } else {
                                    View gapView = new View(sa);
                                    row.addView(gapView, new LinearLayout.LayoutParams(gap, 1));
                                    View filler = new View(sa);
                                    row.addView(filler, new LinearLayout.LayoutParams(0, 1, 1f));
                                }
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                                lp.bottomMargin = gap;
                                sa.resultList.addView(row, lp);
                                _i += 2;
                            }
                            sa.showFooter();
                        }
                    }
                    // noMoreResults is set when flag is false or nothing came back, and
                    // showFooter() then runs again to reflect it.
                    if (!flag || list == null || list.length() == 0) {
                        sa.noMoreResults = true;
                    }
                    sa.showFooter();
                }
            }
            default -> {
                JSONArray list = (JSONArray) payload;
                SearchPageTask task = (SearchPageTask) target;
                // pageSize carries the request id this page was fetched for.
                int reqId = task.pageSize;
                SearchActivity sa = task.activity;
                if (reqId != sa.requestId) {
                    // loading is cleared for stale responses too, but nothing else changes.
                    sa.loading = false;
                } else {
                    sa.loading = false;
                    // page advances only for the current request. An empty page ends paging
                    // regardless of flag.
                    sa.page = task.page;
                    if (list == null || list.length() == 0) {
                        sa.noMoreResults = true;
                        sa.showFooter();
                    } else {
                        HashSet<Integer> hs = sa.seenIds;
                        int total = list.length();
                        if (total != 0) {
                            JSONArray fresh = new JSONArray();
                            int _i = 0;
                            while (_i < total) {
                                JSONObject o = list.optJSONObject(_i);
                                if (o != null) {
                                    int oid = o.optInt("id", 0);
                                    // Ids of 0 or less are always kept, and a positive id already
                                    // in seenIds is dropped. With 5 already seen, ids [5, 0, 5, 7]
                                    // keep 0 and 7, and add 7 to the set.
                                    if (oid <= 0 || !hs.contains(oid)) {
                                        if (oid > 0) hs.add(oid);
                                        fresh.put(o);
                                    }
                                }
                                _i++;
                            }
                            // If every item was a duplicate, nothing is drawn and offset stays
                            // put; noMoreResults then depends only on flag.
                            int newCount = fresh.length();
                            if (newCount != 0) {
                                int gap = AppUtil.dp(sa, AppUtil.isSmallScreen(sa) ? 8 : 9);
                                int pad = AppUtil.dp(sa, AppUtil.isSmallScreen(sa) ? 24 : 28);
                                int cardW = (sa.getResources().getDisplayMetrics().widthPixels - pad - gap) / 2;
                                int _i2 = 0;
                                while (_i2 < newCount) {
                                    LinearLayout row = AppUtil.createHorizontalLayout(sa);
                                    row.setGravity(Gravity.TOP);
                                    int _r1 = _i2;
                                    JSONObject o = fresh.optJSONObject(_r1);
                                    if (o != null) {
                                        // Indices given to createResultCard count from 0 within
                                        // this page's fresh items, not from offset.
                                        View card = sa.createResultCard(cardW, _r1, o);
                                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
                                        row.addView(card, lp);
                                    }
                                    int _r2 = _i2 + 1;
                                    if (_r2 < newCount) {
                                        JSONObject o2 = fresh.optJSONObject(_r2);
                                        View gapView = new View(sa);
                                        row.addView(gapView, new LinearLayout.LayoutParams(gap, 1));
                                        if (o2 != null) {
                                            View card = sa.createResultCard(cardW, _r2, o2);
                                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
                                            row.addView(card, lp);
                                        }
                                    } else {
                                        View gapView = new View(sa);
                                        row.addView(gapView, new LinearLayout.LayoutParams(gap, 1));
                                        View filler = new View(sa);
                                        row.addView(filler, new LinearLayout.LayoutParams(0, 1, 1f));
                                    }
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                                    lp.bottomMargin = gap;
                                    sa.resultList.addView(row, lp);
                                    _i2 += 2;
                                }
                                // offset counts the items shown so far. With 20 shown and 7 fresh,
                                // the subtitle reads "共 27 件".
                                sa.offset += newCount;
                                int _cp = 0;
                                while (_cp < newCount) {
                                    JSONObject o = fresh.optJSONObject(_cp);
                                    if (o != null) sa.items.add(o);
                                    _cp++;
                                }
                                TextView subtitle2 = sa.resultSubtitle;
                                if (subtitle2 != null) {
                                    subtitle2.setText("共 " + sa.offset + " 件");
                                }
                            }
                        }
                        // flag false marks this as the last page even when it added items.
                        if (flag == false) {
                            sa.noMoreResults = true;
                        }
                        sa.showFooter();
                    }
                }
            }
        }
    }
}
