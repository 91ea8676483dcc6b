/*
 * Runs one unit of work per instance, chosen by the integer code: most codes take a result or
 * exception produced elsewhere and apply it to an activity's fields and views, while codes 19 and
 * 23 make blocking API calls themselves. target holds whatever object posted the task (often
 * another task that holds the activity), and payload holds the data, such as a JSONObject,
 * JSONArray, String, Uri or Exception. The network codes post follow-up instances to the
 * activity's mainHandler, passing themselves as target, so the follow-up reaches the activity
 * through target.target: 19 leads to 17 or 18, and 23 leads to 20, 21 or 22. Branches that build
 * views must run on the UI thread, and the two network branches must not, so the order is
 * background code then handler post.
 */
package com.almevan.app;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one of several background or UI steps, selected by {@code code}.
 */
public class ProfileUpdateTask implements Runnable {
    /**
     * Picks the branch in run(): 0 to 28 have their own cases, and any other value falls into the
     * default branch, which handles a provider-list load failure.
     */
    public final int code;
    /**
     * The runtime type depends on code because each branch casts it to a different class, so
     * pairing a code with the wrong target type throws ClassCastException when run.
     */
    public final Object target;
    /**
     * Carries the branch's input: a parsed response, an array, a string, a Uri, or the Exception
     * from a failed call; error branches cast it to Exception and read getMessage().
     */
    public final Object payload;

    /**
     * The parameter order (target, payload, code) differs from the field order, so check call
     * sites carefully when adding a code.
     */
    public ProfileUpdateTask(Object target, Object payload, int code) {
        this.code = code;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Runs for code 23 and blocks on two API calls, so it must be called off the UI thread. It
     * first checks whether the nickname is free and then saves it with a PATCH, and it reports
     * each outcome by posting a new task with this as target: 20 with a message when the name is
     * taken, 21 with the returned user on success, and 22 with the exception on any failure.
     */
    private final void submitNickname() {
        String nick = (String) this.payload;
        ProfileEditActivity activity = (ProfileEditActivity) this.target;
        // The handler is read once so every outcome, including the catch path, can post back to
        // the same thread.
        Handler handler = activity.mainHandler;
        try {
            HashMap params = new HashMap<>();
            params.put("nickname", nick);
            JSONObject result = ApiClient.getInstance(activity).get("/api/auth/nickname-available", params);
            // optBoolean defaults to true, so a response without an "available" key is treated as
            // free and the save goes ahead.
            if (!result.optBoolean("available", true)) {
                // The server's message is preferred, and the built-in text saying the nickname is
                // taken is used only when "message" is absent.
                String msg = result.optString("message", "这个昵称已经有人用了，换一个吧");
                handler.post(new ProfileUpdateTask(this, msg, 20));
                // Returning here skips the PATCH, so a taken name is never sent to the profile
                // endpoint.
                return;
            }
            JSONObject body = new JSONObject();
            body.put("nickname", nick);
            // optJSONObject yields null when "user" is missing or not an object, and code 21 then
            // skips saving the session but still shows success.
            JSONObject user = ApiClient.getInstance(activity).patch("/api/auth/profile", body).optJSONObject("user");
            handler.post(new ProfileUpdateTask(this, user, 21));
        } catch (Exception e) {
            handler.post(new ProfileUpdateTask(this, e, 22));
        }
    }

    /**
     * Runs for code 27 with a ProviderLoader target and the category array as payload. It rebuilds
     * activity.categories as {key, name} string pairs, keeps the current categoryKey only if it is
     * still listed, and then either refreshes filters and loads providers or redraws the category
     * list, depending on fromCategory.
     */
    private final void applyProviders() {
        ProvidersActivity activity = ((ProviderLoader) this.target).activity;
        // loading is cleared first, so the activity can start another load even if a later step
        // throws.
        activity.loading = false;
        // A null payload is stored as is, the loop below is skipped, and categories stays empty.
        activity.remoteCategories = (JSONArray) payload;
        activity.categories.clear();
        if (activity.remoteCategories != null) {
            for (int i = 0; i < activity.remoteCategories.length(); i++) {
                JSONObject serviceCategory = activity.remoteCategories.optJSONObject(i);
                if (serviceCategory == null) continue;
                String key = serviceCategory.optString("key", "");
                // The name falls back to the key, so {"key":"a"} becomes the pair {"a","a"}.
                String name = serviceCategory.optString("name", key);
                // Entries keyed "recycle" and entries with an empty or missing key are dropped, so
                // neither can become the selected category.
                if ("recycle".equals(key)) continue;
                if (key.length() <= 0) continue;
                activity.categories.add(new String[]{key, name});
            }
        }
        // With no usable categories, categoryKey and selectedFilter keep their previous values.
        if (!activity.categories.isEmpty()) {
            boolean exists = false;
            for (Object entry : activity.categories) {
                if (!((String[]) entry)[0].equals(activity.categoryKey)) continue;
                exists = true;
                break;
            }
            // When the stored key has vanished, selection moves to the first listed category and
            // the filter resets to "all"; for example, with keys [x, y] and categoryKey z, it
            // becomes x.
            if (!exists) {
                activity.categoryKey = ((String[]) activity.categories.get(0))[0];
                activity.selectedFilter = "all";
            }
        }
        // In category mode the filters are redrawn before providers are fetched, so the load works
        // with the categoryKey chosen above.
        if (activity.fromCategory) {
            activity.renderFilters();
            ProvidersActivity.loadProviders(activity);
        } else {
            activity.renderCategories();
        }
    }

    /**
     * Runs for code 28 with a BackgroundTask whose owner is the ProvidersActivity and a provider
     * array as payload. It clears providerList, builds one clickable card per object entry,
     * reports each new provider as an impression on a background thread, and adds an empty-state
     * panel when no card was built.
     */
    private final void renderProviders() {
        BackgroundTask action = (BackgroundTask) this.target;
        ProvidersActivity activity = (ProvidersActivity) action.owner;
        activity.loading = false;
        activity.loadedProviders = (JSONArray) this.payload;
        // A null array becomes empty, so the loop runs zero times and the empty state is shown.
        if (activity.loadedProviders == null) {
            activity.loadedProviders = new JSONArray();
        }
        // Old cards are removed first, so a reload replaces the list instead of appending to it.
        activity.providerList.removeAllViews();
        // Only non-null objects are counted, so an array holding only nulls still gets the
        // empty-state panel.
        int count = 0;
        for (int i = 0; i < activity.loadedProviders.length(); i++) {
            JSONObject invocation = activity.loadedProviders.optJSONObject(i);
            if (invocation == null) continue;
            count++;
            ViewGroup container = activity.providerList;
            LinearLayout cardView = UiHelper.createVerticalLayout(activity);
            // -1 and -2 in LayoutParams are MATCH_PARENT and WRAP_CONTENT.
            cardView.setBackground(UiHelper.borderedDrawable(activity, -1, -1776406, 14));
            UiHelper.setPaddingDp(cardView, activity, 16, 12, 16, 12);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = UiHelper.dp(activity, 10);
            cardView.setLayoutParams(cardParams);
            LinearLayout headerRow = UiHelper.createHorizontalLayout(activity);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);
            String name = invocation.optString("name", "师傅");
            // optString returns the fallback only when the key is missing, so an empty name sent
            // by the server needs this second check.
            if (name.length() == 0) {
                name = "师傅";
            }
            TextView nameView = UiHelper.createTextView(activity, name, 19.0f, -12237477, true);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            // The limit is the screen width in dp minus 150, floored at 120, then converted to
            // pixels: a 360 dp screen allows 210 dp, and a 250 dp screen gets the 120 dp floor.
            int maxNameWidth = UiHelper.dp(activity, Math.max(120, activity.getResources().getConfiguration().screenWidthDp - 150));
            nameView.setMaxWidth(maxNameWidth);
            headerRow.addView(nameView, new LinearLayout.LayoutParams(-2, -2));
            String priceHint = invocation.optString("price_hint", "");
            // An empty or missing price_hint shows the negotiable wording, and otherwise the hint
            // follows a yuan sign.
            String priceText = priceHint.length() == 0 ? "起步价面议" : "起步价 ¥" + priceHint;
            TextView priceView = UiHelper.createTextView(activity, priceText, 13.5f, -2534097, true);
            priceView.setSingleLine(true);
            LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(-2, -2);
            priceParams.leftMargin = UiHelper.dp(activity, 8);
            headerRow.addView(priceView, priceParams);
            View spacer = new View(activity);
            // The zero-width spacer with weight 1 takes the leftover width, so the name and price
            // stay packed at the start of the row.
            headerRow.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1.0f));
            cardView.addView(headerRow);
            String community = invocation.optString("community", "");
            int distanceMeters = invocation.optInt("distance_m", 0);
            // Zero, negative or missing distances produce no distance text.
            String distanceText = distanceMeters <= 0 ? "" : "距你 " + UiHelper.formatDistance(distanceMeters);
            // The line joins the parts with " · " only when both exist: community A with 850 m
            // gives "A · 距你 " plus the formatted 850, one part alone is shown by itself, and
            // neither part gives "" with the view set to GONE.
            String address = community.length() == 0 ? distanceText : (distanceText.length() == 0 ? community : community + " · " + distanceText);
            TextView addressView = UiHelper.createTextView(activity, address, 12.5f, -7697767, false);
            addressView.setVisibility(address.length() == 0 ? View.GONE : View.VISIBLE);
            addressView.setSingleLine(true);
            addressView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(-1, -2);
            addressParams.topMargin = UiHelper.dp(activity, 7);
            cardView.addView(addressView, addressParams);
            LinearLayout actionRow = UiHelper.createHorizontalLayout(activity);
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
            actionParams.topMargin = UiHelper.dp(activity, 9);
            cardView.addView(actionRow, actionParams);
            LinearLayout tagRow = UiHelper.createHorizontalLayout(activity);
            tagRow.setGravity(Gravity.CENTER_VERTICAL);
            ArrayList<String> tagNames = new ArrayList<>();
            JSONArray subCategories = invocation.optJSONArray("sub_categories");
            if (subCategories != null) {
                // At most two tags are taken, and blank entries are skipped without counting, so
                // ["", "a", "b", "c"] yields a and b.
                for (int tagIndex = 0; tagIndex < subCategories.length() && tagNames.size() < 2; tagIndex++) {
                    String tagName = subCategories.optString(tagIndex, "").trim();
                    if (tagName.length() <= 0) continue;
                    tagNames.add(tagName);
                }
            }
            // The single sub_category is used only when the array gave no usable tag.
            if (tagNames.isEmpty()) {
                String fallback = invocation.optString("sub_category", "").trim();
                if (fallback.length() > 0) {
                    tagNames.add(fallback);
                }
            }
            for (String tagName : tagNames) {
                TextView tagView = UiHelper.createTextView(activity, tagName, 11.5f, -16022336, true);
                tagView.setBackground(UiHelper.roundedDrawable(activity, -1509891, 6));
                tagView.setPadding(UiHelper.dp(activity, 8), UiHelper.dp(activity, 3), UiHelper.dp(activity, 8), UiHelper.dp(activity, 3));
                LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2);
                tagParams.rightMargin = UiHelper.dp(activity, 6);
                tagRow.addView(tagView, tagParams);
            }
            // The tag row takes the remaining width, which keeps the call button at the end of the
            // action row.
            actionRow.addView(tagRow, new LinearLayout.LayoutParams(0, -2, 1.0f));
            TextView callView = UiHelper.createTextView(activity, "拨打电话", 12.5f, -1, true);
            callView.setGravity(Gravity.CENTER);
            callView.setBackground(UiHelper.roundedDrawable(activity, -15751190, 14));
            callView.setPadding(UiHelper.dp(activity, 18), 0, UiHelper.dp(activity, 18), 0);
            callView.setClickable(true);
            // The call button and the whole card share the listener class and the same provider
            // object, but with codes 1 and 0, so a tap on the button is handled apart from a tap
            // on the card.
            callView.setOnClickListener(new ProviderClickListener(activity, invocation, 1));
            actionRow.addView(callView, new LinearLayout.LayoutParams(-2, UiHelper.dp(activity, 34)));
            cardView.setClickable(true);
            cardView.setOnClickListener(new ProviderClickListener(activity, invocation, 0));
            container.addView(cardView);
            // The impression key is built from id and name. A provider is reported only the first
            // time providerKeys accepts its key, and each report runs on its own thread.
            String seenKey = "service-" + invocation.optInt("id", 0) + "-" + invocation.optString("name", "");
            // Entries without an id use 0 in the key, so two such providers with the same name
            // share one key and only the first is reported.
            if (activity.providerKeys.add(seenKey)) {
                new Thread(new BackgroundTask(activity, "impression", invocation, 16)).start();
            }
        }
        // The wording depends on the filter: "all" gives the no-providers-in-this-area title, and
        // any other filter gives the no-providers-in-this-category title.
        if (count == 0) {
            LinearLayout emptyLayout = UiHelper.createVerticalLayout(activity);
            emptyLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            UiHelper.setPaddingDp(emptyLayout, activity, 8, 48, 8, 0);
            TextView emptyTitle = UiHelper.createMediumTextView(activity, "all".equals(activity.selectedFilter) ? "该区域暂无师傅" : "该分类下暂无师傅", 15.0f, -12237477);
            emptyTitle.setGravity(Gravity.CENTER);
            emptyTitle.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            emptyLayout.addView(emptyTitle);
            TextView emptyHint = UiHelper.createTextView(activity, "管理员在运营台上架后，这里会显示", 12.0f, -7697767, false);
            emptyHint.setGravity(Gravity.CENTER);
            emptyHint.setPadding(0, UiHelper.dp(activity, 5), 0, 0);
            emptyHint.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            emptyLayout.addView(emptyHint);
            LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(-1, -2);
            activity.providerList.addView(emptyLayout, emptyParams);
        }
    }

    /**
     * Dispatches on code. Each branch casts target and payload to the types that branch expects
     * and returns, so no branch falls through into the next.
     */
    @Override
    public final void run() {
        int code = this.code;
        // Fallback toast text for codes 12, 15 and 16 when the exception has no message.
        String defaultError = "操作失败";
        // Used as the error code for exceptions that are not ApiException, so the NICKNAME_TAKEN
        // check in code 22 cannot match them.
        String noChange = "";
        Object payload = this.payload;
        Object target = this.target;
        switch (code) {
            case 0: {
                // Result of toggling phone display: the ActivityTask keeps the activity in payload
                // and the requested state in flag.
                ActivityTask phoneTask = (ActivityTask) target;
                PickupRidersActivity activity = (PickupRidersActivity) phoneTask.payload;
                activity.ready = false;
                // The server message wins, and the fallback text is chosen by flag: true gives the
                // shown wording and false gives the closed wording.
                UiHelper.showToast(activity, ((JSONObject) payload).optString("message", phoneTask.flag ? "已展示我的电话" : "已关闭展示"));
                return;
            }
            case 1: {
                ActivityTask phoneTask = (ActivityTask) target;
                PickupRidersActivity activity = (PickupRidersActivity) phoneTask.payload;
                // On failure the switch is set back to the state before the request (!flag), so
                // the UI matches the server again.
                activity.ready = false;
                // locked is set just before setChecked and cleared right after, so the revert
                // happens while locked is true; keep this order if other code reads locked.
                activity.locked = true;
                activity.phoneSwitch.setChecked(!phoneTask.flag);
                activity.locked = false;
                Throwable exception = (Exception) payload;
                // handleAuthError returns a boolean, and a toast appears only when it returns
                // false, so the user is not also told about an error it has already handled.
                if (!UiHelper.handleAuthError((PickupRidersActivity) phoneTask.payload, exception)) {
                    UiHelper.showToast((PickupRidersActivity) phoneTask.payload, exception.getMessage() == null ? "设置失败，请重试" : exception.getMessage());
                }
                return;
            }
            case 2: {
                // Applies the nearby-riders response: it updates location fields, the title and
                // hint, and then builds either rider rows or an empty-state panel, and finally
                // runs a pending search once.
                PickupRidersActivity activity = (PickupRidersActivity) ((ActivityActionTask) target).activity;
                activity.loading = false;
                JSONObject response = (JSONObject) payload;
                JSONArray riders = response.optJSONArray("list");
                activity.riderListLayout.removeAllViews();
                String scopeText = response.optString("scope_text", "");
                String headerText = response.optString("header_text", "");
                String district = response.optString("district", "");
                // district, town and city each overwrite the stored value only when non-empty, so
                // a partial response keeps the earlier names.
                if (district.length() > 0) {
                    activity.districtName = district;
                }
                String town = response.optString("town", "");
                if (town.length() > 0) {
                    activity.address = town;
                }
                String city = response.optString("city", "");
                if (city.length() > 0) {
                    activity.areaName = city;
                }
                // The count shown is capped at 10: 25 riders give 10, 4 give 4, and a missing list
                // gives 0.
                int riderCount = riders != null && riders.length() > 10 ? 10 : (riders == null ? 0 : riders.length());
                // The title and hint are updated only when both views exist; the rider list below
                // is still rebuilt if they do not.
                if (activity.nearbyTitle != null && activity.nearbyHint != null) {
                    if (riderCount > 0) {
                        // The scope text comes from scope_text, then the first rider's district
                        // plus town, then a generic "your area" phrase; for example, a first rider
                        // with district D and town T gives "DT".
                        String displayScope = scopeText;
                        if (displayScope.length() == 0) {
                            // riders is non-null here because riderCount is above 0 only when the
                            // array exists.
                            JSONObject firstRider = riders.optJSONObject(0);
                            String districtName = firstRider == null ? "" : firstRider.optString("district", "");
                            String townName = firstRider == null ? "" : firstRider.optString("town", "");
                            displayScope = districtName + townName;
                        }
                        if (displayScope.length() == 0) {
                            displayScope = "你所在区域";
                        }
                        String title = headerText.length() > 0 ? headerText : "以下为 " + displayScope + " 附近骑手";
                        activity.nearbyTitle.setText(title);
                        // total is used only when present, so the hint can show 37 riders in total
                        // while listing 10, and without it the hint repeats riderCount.
                        int totalCount = response.has("total") ? response.optInt("total", riderCount) : riderCount;
                        activity.nearbyHint.setText("当前附近小区骑手共 " + totalCount + " 位，只展示前 10 位");
                    } else {
                        // With no riders, header_text wins, then a title built from scope_text,
                        // then a generic nearby-riders title.
                        String title = headerText.length() > 0 ? headerText : (scopeText.length() > 0 ? "以下为 " + scopeText + " 附近骑手" : "附近的代取骑手");
                        activity.nearbyTitle.setText(title);
                        activity.nearbyHint.setText("当前附近小区暂无骑手");
                    }
                }
                // Empty results pick one of two panels: out_of_scope first, and otherwise a panel
                // whose wording depends on whether matched is "none", meaning no verified
                // community.
                if (riders == null || riders.length() == 0) {
                    String matched = response.optString("matched", "");
                    boolean noCommunity = "none".equals(matched);
                    if (response.optBoolean("out_of_scope", false)) {
                        LinearLayout emptyLayout = UiHelper.createVerticalLayout(activity);
                        emptyLayout.setGravity(Gravity.CENTER);
                        UiHelper.setPaddingDp(emptyLayout, activity, 20, 40, 20, 40);
                        TextView title = UiHelper.createTextView(activity, "该区域暂未开放", 14.0f, -12237477, true);
                        emptyLayout.addView(title);
                        TextView hint = UiHelper.createTextView(activity, "目前只开放江苏、上海地区，其他区域陆续开放", 12.0f, -7697767, false);
                        hint.setPadding(0, UiHelper.dp(activity, 6), 0, 0);
                        emptyLayout.addView(hint);
                        activity.riderListLayout.addView(emptyLayout);
                        // pendingSearch is cleared before showResults, so the stored query runs
                        // only once; the last argument is 2 here, 1 in the other empty branch and
                        // 0 when riders exist.
                        if (activity.pendingSearch) {
                            activity.pendingSearch = false;
                            activity.showResults(activity.query, null, 0, 2);
                        }
                    } else {
                        LinearLayout emptyLayout = UiHelper.createVerticalLayout(activity);
                        emptyLayout.setGravity(Gravity.CENTER);
                        UiHelper.setPaddingDp(emptyLayout, activity, 20, 40, 20, 40);
                        TextView title = UiHelper.createTextView(activity, noCommunity ? "先认证小区才能看到本区镇的代取骑手" : "你所在的区镇还没有代取骑手", 14.0f, -12237477, true);
                        emptyLayout.addView(title);
                        TextView hint = UiHelper.createTextView(activity, noCommunity ? "认证小区后，这里会显示同区县 / 同镇的骑手" : "到「我的 → 认证中心」申请成为骑手，审核通过后邻居就能找到你", 12.0f, -7697767, false);
                        hint.setGravity(Gravity.CENTER);
                        hint.setPadding(0, UiHelper.dp(activity, 6), 0, 0);
                        emptyLayout.addView(hint);
                        if (noCommunity) {
                            TextView actionHint = UiHelper.createTextView(activity, "去认证小区 ›", 13.0f, -15751190, true);
                            actionHint.setGravity(Gravity.CENTER);
                            actionHint.setPadding(0, UiHelper.dp(activity, 12), 0, 0);
                            actionHint.setClickable(true);
                            // The verify-community link appears only when matched is "none", and
                            // it uses listener code 0; the retry in code 3 uses code 1.
                            actionHint.setOnClickListener(new PickupRidersClickListener(activity, 0));
                            emptyLayout.addView(actionHint);
                        }
                        activity.riderListLayout.addView(emptyLayout);
                        if (activity.pendingSearch) {
                            activity.pendingSearch = false;
                            activity.showResults(activity.query, null, 0, 1);
                        }
                    }
                } else {
                    // Iterates only the capped count, so entries past the tenth are never drawn,
                    // although the full array goes to showResults.
                    for (int index = 0; index < riderCount; index++) {
                        JSONObject rider = riders.optJSONObject(index);
                        if (rider == null) continue;
                        String riderName = rider.optString("name", "代取骑手");
                        String riderPhone = rider.optString("phone", "");
                        rider.optString("community", "");
                        rider.optString("district", "");
                        rider.optString("town", "");
                        // distance_m is read first and "distance" is the fallback; -1 marks an
                        // unknown distance.
                        double distance = rider.optDouble("distance_m", -1.0);
                        if (distance < 0.0) {
                            distance = rider.optDouble("distance", -1.0);
                        }
                        LinearLayout row = UiHelper.createHorizontalLayout(activity);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setBackground(UiHelper.roundedDrawable(activity, -1, 14));
                        UiHelper.setPaddingDp(row, activity, 16, 14, 16, 14);
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                        rowParams.bottomMargin = UiHelper.dp(activity, 10);
                        row.setLayoutParams(rowParams);
                        // The avatar shows the first character of the name, or nothing for an
                        // empty name.
                        TextView initialView = UiHelper.createTextView(activity, riderName.length() > 0 ? riderName.substring(0, 1) : "", 16.0f, -12237477, true);
                        initialView.setGravity(Gravity.CENTER);
                        // The circle color comes from the row's position, so the same rider can
                        // get a different color when the list order changes.
                        initialView.setBackground(UiHelper.roundedDrawable(activity, UiHelper.avatarColors(index)[0], 999));
                        row.addView(initialView, new LinearLayout.LayoutParams(UiHelper.dp(activity, 40), UiHelper.dp(activity, 40)));
                        ViewGroup infoLayout = UiHelper.createVerticalLayout(activity);
                        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                        infoParams.leftMargin = UiHelper.dp(activity, 12);
                        TextView nameView = UiHelper.createTextView(activity, riderName, 16.0f, -12237477, true);
                        nameView.setSingleLine(true);
                        nameView.setEllipsize(TextUtils.TruncateAt.END);
                        infoLayout.addView(nameView);
                        boolean canSeeLocation;
                        // The rider_location_show flag is read for every row; missing flags or any
                        // Throwable while reading them default to showing the distance.
                        try {
                            JSONObject flags = UiHelper.getFlags(activity);
                            if (flags != null) {
                                canSeeLocation = flags.optBoolean("rider_location_show", true);
                            } else {
                                canSeeLocation = true;
                            }
                        } catch (Throwable throwable) {
                            canSeeLocation = true;
                        }
                        if (canSeeLocation) {
                            // A negative distance shows the pending-confirmation text instead of a
                            // figure.
                            String distanceText = distance >= 0.0 ? "距你 " + UiHelper.formatDistance((float) distance) : "";
                            if (distanceText.length() <= 0) {
                                distanceText = "距离待确认";
                            }
                            TextView distanceView = UiHelper.createTextView(activity, distanceText, 12.0f, -7697767, false);
                            distanceView.setSingleLine(true);
                            distanceView.setEllipsize(TextUtils.TruncateAt.END);
                            distanceView.setPadding(0, UiHelper.dp(activity, 5), 0, 0);
                            infoLayout.addView(distanceView);
                        }
                        row.addView(infoLayout, infoParams);
                        ViewGroup phoneButton = new FrameLayout(activity);
                        // The button color marks whether a phone number exists, but the click
                        // listener is attached either way, with the possibly empty number.
                        phoneButton.setBackground(UiHelper.roundedDrawable(activity, riderPhone.length() > 0 ? -14836107 : -7697767, 999));
                        ImageView phoneIcon = UiHelper.createIconView(activity, R.drawable.ic_w_phone, -1);
                        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(UiHelper.dp(activity, 20), UiHelper.dp(activity, 20));
                        iconParams.gravity = Gravity.CENTER;
                        phoneButton.addView(phoneIcon, iconParams);
                        phoneButton.setClickable(true);
                        phoneButton.setOnClickListener(new DialPhoneClickListener(activity, riderPhone, 1));
                        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(UiHelper.dp(activity, 48), UiHelper.dp(activity, 48));
                        phoneParams.leftMargin = UiHelper.dp(activity, 12);
                        row.addView(phoneButton, phoneParams);
                        activity.riderListLayout.addView(row);
                        // The stagger delay is min(index, 5) * 30 ms, so rows 0 to 5 start at 0 to
                        // 150 ms and every later row also starts at 150 ms.
                        int animIndex = Math.min(index, 5);
                        if (AnimationHelper.isAnimationEnabled(row)) {
                            // Any running animation is cancelled before alpha and offset are
                            // reset, so a leftover animation cannot fight the new one.
                            row.animate().cancel();
                            row.setAlpha(0.0f);
                            row.setTranslationY(AnimationHelper.dpToPx(row, 12));
                            row.animate()
                                    .alpha(1.0f)
                                    .translationY(0.0f)
                                    .setStartDelay(Math.max(0, animIndex) * 30L)
                                    .setDuration(240L)
                                    .setInterpolator(new DecelerateInterpolator(1.4f))
                                    .start();
                        }
                    }
                    if (activity.pendingSearch) {
                        activity.pendingSearch = false;
                        // The search gets the full riders array with the capped count, and 0 marks
                        // the branch where riders exist.
                        activity.showResults(activity.query, riders, riderCount, 0);
                    }
                }
                return;
            }
            case 3: {
                // Load failure for the rider list: it always replaces the list with an error panel
                // and a retry link, with no auth check.
                PickupRidersActivity activity = (PickupRidersActivity) ((ActivityActionTask) target).activity;
                activity.loading = false;
                Throwable exception = (Exception) payload;
                activity.riderListLayout.removeAllViews();
                LinearLayout emptyLayout = UiHelper.createVerticalLayout(activity);
                emptyLayout.setGravity(Gravity.CENTER);
                UiHelper.setPaddingDp(emptyLayout, activity, 20, 40, 20, 40);
                TextView titleView = UiHelper.createTextView(activity, "代取骑手加载失败", 14.0f, -12237477, true);
                emptyLayout.addView(titleView);
                // The exception message is shown when present, and otherwise a try-later hint.
                TextView hint = UiHelper.createTextView(activity, exception.getMessage() == null ? "稍后再试" : exception.getMessage(), 12.0f, -7697767, false);
                hint.setGravity(Gravity.CENTER);
                hint.setPadding(0, UiHelper.dp(activity, 6), 0, 0);
                emptyLayout.addView(hint);
                TextView retryHint = UiHelper.createTextView(activity, "点此重试", 13.0f, -15751190, true);
                retryHint.setGravity(Gravity.CENTER);
                retryHint.setPadding(0, UiHelper.dp(activity, 12), 0, 0);
                retryHint.setClickable(true);
                retryHint.setOnClickListener(new PickupRidersClickListener(activity, 1));
                emptyLayout.addView(retryHint);
                activity.riderListLayout.addView(emptyLayout);
                return;
            }
            case 4: {
                PinLoadTask pinTask = (PinLoadTask) target;
                // positionText may be null, in which case the community name in payload is
                // dropped.
                TextView positionText = pinTask.activity.positionText;
                if (positionText != null) {
                    positionText.setText("小区置顶 · 当前小区「" + (String) payload + "」");
                }
                return;
            }
            case 5: {
                BackgroundTask task = (BackgroundTask) target;
                // The submit button is reset before any message, so it is usable again whichever
                // path follows.
                PinActivity.resetSubmitButton((PinActivity) task.owner);
                Throwable exception = (Exception) payload;
                if (!UiHelper.handleAuthError((PinActivity) task.owner, exception)) {
                    UiHelper.showToast((PinActivity) task.owner, exception.getMessage() == null ? "提交失败，请稍后再试" : exception.getMessage());
                }
                return;
            }
            case 6: {
                // Renders the past-pins list; loadingPast is cleared first so another fetch may
                // start.
                PinActivity activity = ((PinFetchTask) target).activity;
                activity.loadingPast = false;
                JSONArray pins = (JSONArray) payload;
                activity.pastPinsContainer.removeAllViews();
                int pinCount = pins == null ? 0 : pins.length();
                // The count label shows the number of entries including null ones, and is blank
                // when there are none.
                activity.pastPinsCount.setText(pinCount > 0 ? "共 " + pinCount + " 条" : "");
                if (pinCount == 0) {
                    LinearLayout emptyLayout = UiHelper.createVerticalLayout(activity);
                    emptyLayout.setGravity(Gravity.CENTER);
                    UiHelper.setPaddingDp(emptyLayout, activity, 20, 28, 20, 32);
                    TextView dots = UiHelper.createTextView(activity, "· · ·", 30.0f, -7697767, false);
                    dots.setGravity(Gravity.CENTER);
                    dots.setAlpha(0.35f);
                    emptyLayout.addView(dots);
                    TextView emptyTitle = UiHelper.createTextView(activity, "还没有置顶记录", 14.0f, -7697767, false);
                    emptyTitle.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
                    titleParams.topMargin = UiHelper.dp(activity, 8);
                    emptyLayout.addView(emptyTitle, titleParams);
                    TextView emptyHint = UiHelper.createTextView(activity, "提交申请后会出现在这里", 12.0f, -7697767, false);
                    emptyHint.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-2, -2);
                    hintParams.topMargin = UiHelper.dp(activity, 6);
                    emptyLayout.addView(emptyHint, hintParams);
                    activity.pastPinsContainer.addView(emptyLayout);
                    return;
                }
                // Null entries are skipped, but they still count toward the total label above.
                for (int index = 0; index < pinCount; index++) {
                    JSONObject pin = pins.optJSONObject(index);
                    if (pin == null) continue;
                    LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(-1, -2);
                    pinParams.bottomMargin = UiHelper.dp(activity, 10);
                    LinearLayout pinView = UiHelper.createVerticalLayout(activity);
                    pinView.setBackground(UiHelper.borderedDrawable(activity, -1, -1776406, 14));
                    UiHelper.setPaddingDp(pinView, activity, 14, 11, 14, 11);
                    ViewGroup pinHeader = UiHelper.createHorizontalLayout(activity);
                    String category = pin.optString("category", "");
                    if (category.length() == 0) {
                        // Without a category, the position decides the label: "help" gives the
                        // community label, and anything else, including a missing position that
                        // defaults to "home", gives the home-page label.
                        category = "help".equals(pin.optString("position", "home")) ? "小区置顶" : "首页置顶";
                    }
                    TextView categoryView = UiHelper.createTextView(activity, category, 11.0f, -16022336, true);
                    categoryView.setBackground(UiHelper.roundedDrawable(activity, -1509891, 5));
                    categoryView.setPadding(UiHelper.dp(activity, 6), UiHelper.dp(activity, 2), UiHelper.dp(activity, 6), UiHelper.dp(activity, 2));
                    pinHeader.addView(categoryView);
                    View headerSpacer = new View(activity);
                    pinHeader.addView(headerSpacer, new LinearLayout.LayoutParams(0, 1, 1.0f));
                    String timeText = pin.optString("time_text", "");
                    if (timeText.length() > 0) {
                        pinHeader.addView(UiHelper.createTextView(activity, timeText, 11.0f, -7697767, false));
                    }
                    pinView.addView(pinHeader);
                    // The title falls back to "未命名" and wraps to at most two lines.
                    TextView titleView = UiHelper.createTextView(activity, pin.optString("title", "未命名"), 14.0f, -12237477, true);
                    titleView.setPadding(0, UiHelper.dp(activity, 6), 0, 0);
                    titleView.setMaxLines(2);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    pinView.addView(titleView);
                    String reason = pin.optString("reason", "");
                    if (reason.length() > 0) {
                        TextView reasonView = UiHelper.createTextView(activity, reason, 12.0f, -10592656, false);
                        reasonView.setPadding(0, UiHelper.dp(activity, 4), 0, 0);
                        reasonView.setMaxLines(2);
                        reasonView.setEllipsize(TextUtils.TruncateAt.END);
                        pinView.addView(reasonView);
                    }
                    String authorName = pin.optString("nickname", "");
                    if (authorName.length() == 0) {
                        // A blank nickname is shown as the neighbor placeholder before the "申请"
                        // suffix.
                        authorName = "邻居";
                    }
                    TextView authorView = UiHelper.createTextView(activity, authorName + " 申请", 11.0f, -7697767, false);
                    authorView.setPadding(0, UiHelper.dp(activity, 6), 0, 0);
                    pinView.addView(authorView);
                    activity.pastPinsContainer.addView(pinView, pinParams);
                }
                return;
            }
            case 7: {
                PinFetchTask task = (PinFetchTask) target;
                PinActivity activity = task.activity;
                activity.loadingPast = false;
                Throwable exception = (Exception) payload;
                if (!UiHelper.handleAuthError(activity, exception)) {
                    // refresh decides the failure style: true replaces the list with a tappable
                    // error panel, and false keeps the current list and only shows a toast.
                    if (task.refresh) {
                        activity.pastPinsContainer.removeAllViews();
                        activity.pastPinsCount.setText("");
                        LinearLayout errorLayout = UiHelper.createVerticalLayout(activity);
                        errorLayout.setGravity(Gravity.CENTER);
                        UiHelper.setPaddingDp(errorLayout, activity, 20, 26, 20, 26);
                        errorLayout.setClickable(true);
                        // The whole panel is the retry target with listener code 1, while the "tap
                        // to retry" text itself has no listener.
                        errorLayout.setOnClickListener(new PinClickListener(activity, 1));
                        TextView titleView = UiHelper.createTextView(activity, "置顶记录加载失败", 14.0f, -7697767, false);
                        titleView.setGravity(Gravity.CENTER);
                        errorLayout.addView(titleView);
                        TextView hint = UiHelper.createTextView(activity, exception.getMessage() == null ? "网络不太顺畅" : exception.getMessage(), 12.0f, -7697767, false);
                        hint.setGravity(Gravity.CENTER);
                        hint.setMaxLines(2);
                        hint.setEllipsize(TextUtils.TruncateAt.END);
                        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-2, -2);
                        hintParams.topMargin = UiHelper.dp(activity, 6);
                        errorLayout.addView(hint, hintParams);
                        TextView retryHint = UiHelper.createTextView(activity, "点此重试", 13.0f, -15751190, true);
                        retryHint.setPadding(0, UiHelper.dp(activity, 10), 0, 0);
                        errorLayout.addView(retryHint);
                        activity.pastPinsContainer.addView(errorLayout);
                    } else {
                        UiHelper.showToast(activity, exception.getMessage() == null ? "置顶记录刷新失败" : exception.getMessage());
                    }
                }
                return;
            }
            case 8: {
                // Renders the user's own pin requests, with a colored status badge and a cancel
                // action for active ones.
                PinActivity activity = ((PinFetchTask) target).activity;
                activity.loadingMy = false;
                JSONArray pins = (JSONArray) payload;
                activity.myPinsContainer.removeAllViews();
                int pinCount = pins == null ? 0 : pins.length();
                // An empty or missing list shows one line of text and returns before any card is
                // built.
                if (pinCount == 0) {
                    TextView emptyView = UiHelper.createTextView(activity, "还没有提交过置顶申请", 12.0f, -7697767, false);
                    emptyView.setPadding(0, 0, 0, UiHelper.dp(activity, 4));
                    activity.myPinsContainer.addView(emptyView);
                    return;
                }
                for (int index = 0; index < pinCount; index++) {
                    JSONObject pin = pins.optJSONObject(index);
                    if (pin == null) continue;
                    LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(-1, -2);
                    pinParams.bottomMargin = UiHelper.dp(activity, 10);
                    LinearLayout pinView = UiHelper.createVerticalLayout(activity);
                    pinView.setBackground(UiHelper.borderedDrawable(activity, -1, -1776406, 14));
                    UiHelper.setPaddingDp(pinView, activity, 14, 11, 14, 11);
                    String status = pin.optString("status", "");
                    // The status picks a text and a badge color: approved, rejected and cancelled
                    // each have their own pair, and any other status, including pending or a
                    // missing one, uses the last pair.
                    int accentColor = "approved".equals(status) ? -14836107 : "rejected".equals(status) ? -50384 : "cancelled".equals(status) ? -7697767 : -15751190;
                    int accentSoft = "approved".equals(status) ? -1443855 : "rejected".equals(status) ? -135956 : "cancelled".equals(status) ? -854021 : -1509891;
                    ViewGroup statusHeader = UiHelper.createHorizontalLayout(activity);
                    String statusText = pin.optString("status_text", "待审核");
                    if ("approved".equals(status)) {
                        // Approved text gets "（已展示）" appended unless it already says so; rejected
                        // text is replaced by "未通过" unless it already contains that word.
                        statusText = statusText.contains("已展示") ? statusText : statusText + "（已展示）";
                    } else if ("rejected".equals(status)) {
                        statusText = statusText.contains("未通过") ? statusText : "未通过";
                    }
                    TextView statusView = UiHelper.createTextView(activity, statusText, 11.0f, accentColor, true);
                    statusView.setBackground(UiHelper.roundedDrawable(activity, accentSoft, 5));
                    statusView.setPadding(UiHelper.dp(activity, 6), UiHelper.dp(activity, 2), UiHelper.dp(activity, 6), UiHelper.dp(activity, 2));
                    statusHeader.addView(statusView);
                    TextView positionView = UiHelper.createTextView(activity, pin.optString("position_text", "小区首页"), 11.0f, -7697767, false);
                    positionView.setPadding(UiHelper.dp(activity, 6), 0, 0, 0);
                    statusHeader.addView(positionView);
                    statusHeader.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1.0f));
                    String timeText = pin.optString("time_text", "");
                    if (timeText.length() > 0) {
                        statusHeader.addView(UiHelper.createTextView(activity, timeText, 11.0f, -7697767, false));
                    }
                    pinView.addView(statusHeader);
                    // post_title is preferred and title is the fallback, and the title view is
                    // left out when both are empty.
                    String title = pin.optString("post_title", "");
                    if (title.length() == 0) {
                        title = pin.optString("title", "");
                    }
                    if (title.length() > 0) {
                        TextView titleView = UiHelper.createTextView(activity, title, 14.0f, -12237477, true);
                        titleView.setPadding(0, UiHelper.dp(activity, 6), 0, 0);
                        titleView.setMaxLines(2);
                        titleView.setEllipsize(TextUtils.TruncateAt.END);
                        pinView.addView(titleView);
                    }
                    String reason = pin.optString("reason", "");
                    if (reason.length() > 0) {
                        TextView reasonView = UiHelper.createTextView(activity, reason, 12.0f, -10592656, false);
                        reasonView.setPadding(0, UiHelper.dp(activity, 4), 0, 0);
                        reasonView.setMaxLines(2);
                        reasonView.setEllipsize(TextUtils.TruncateAt.END);
                        pinView.addView(reasonView);
                    }
                    String rejectReason = pin.optString("reject_reason", "");
                    if (rejectReason.length() > 0) {
                        TextView rejectView = UiHelper.createTextView(activity, "未通过原因：" + rejectReason, 12.0f, -50384, false);
                        rejectView.setPadding(0, UiHelper.dp(activity, 4), 0, 0);
                        rejectView.setMaxLines(2);
                        rejectView.setEllipsize(TextUtils.TruncateAt.END);
                        pinView.addView(rejectView);
                    }
                    // Cancel is offered only for pending and approved pins; a missing id is passed
                    // as 0 to listener code 5.
                    if ("pending".equals(status) || "approved".equals(status)) {
                        int pinId = pin.optInt("id", 0);
                        LinearLayout actionRow = UiHelper.createHorizontalLayout(activity);
                        actionRow.setGravity(Gravity.END);
                        TextView cancelView = UiHelper.createTextView(activity, "取消", 12.0f, -50384, true);
                        cancelView.setPadding(UiHelper.dp(activity, 14), UiHelper.dp(activity, 7), 0, UiHelper.dp(activity, 1));
                        cancelView.setClickable(true);
                        cancelView.setOnClickListener(new ActivityClickListener2(activity, pinId, 5));
                        actionRow.addView(cancelView);
                        pinView.addView(actionRow);
                    }
                    activity.myPinsContainer.addView(pinView, pinParams);
                }
                return;
            }
            case 9: {
                PinFetchTask task = (PinFetchTask) target;
                PinActivity activity = task.activity;
                activity.loadingMy = false;
                Throwable exception = (Exception) payload;
                if (!UiHelper.handleAuthError(activity, exception)) {
                    // Same split as code 7: a refresh failure replaces the list with a retry line
                    // using listener code 0, and any other failure only shows a toast.
                    if (task.refresh) {
                        activity.myPinsContainer.removeAllViews();
                        TextView retryView = UiHelper.createTextView(activity, "我的申请加载失败，点此重试", 12.0f, -15751190, true);
                        retryView.setPadding(0, UiHelper.dp(activity, 4), 0, UiHelper.dp(activity, 4));
                        retryView.setClickable(true);
                        retryView.setOnClickListener(new PinClickListener(activity, 0));
                        activity.myPinsContainer.addView(retryView);
                    } else {
                        UiHelper.showToast(activity, exception.getMessage() == null ? "我的申请刷新失败" : exception.getMessage());
                    }
                }
                return;
            }
            case 10: {
                ActivityActionTask cancelTask = (ActivityActionTask) target;
                JSONObject response = (JSONObject) payload;
                UiHelper.showToast((PinActivity) cancelTask.activity, response.optString("message", "已取消"));
                PinActivity activity = (PinActivity) cancelTask.activity;
                // After a cancel succeeds, the user's list is reloaded with refresh false, so a
                // failed reload shows only a toast.
                activity.loadMyPins(false);
                return;
            }
            case 11: {
                ActivityActionTask cancelTask = (ActivityActionTask) target;
                PinActivity activity = (PinActivity) cancelTask.activity;
                Throwable exception = (Exception) payload;
                if (!UiHelper.handleAuthError(activity, exception)) {
                    // A BAD_STATE error means the pin's state has changed, so the list is reloaded
                    // instead of showing the error.
                    if (exception instanceof ApiException && "BAD_STATE".equals(((ApiException) exception).errorCode)) {
                        PinActivity pinActivity = (PinActivity) cancelTask.activity;
                        pinActivity.loadMyPins(false);
                    } else {
                        UiHelper.showToast((PinActivity) cancelTask.activity, exception.getMessage() == null ? "取消失败" : exception.getMessage());
                    }
                }
                return;
            }
            case 12: {
                ActionRunnable4 action = (ActionRunnable4) target;
                // The activity is reached through the listener stored in the action's payload;
                // this branch skips handleAuthError and always shows the message.
                PinNoticeActivity activity = ((PinNoticeClickListener) action.payload).activity;
                Throwable exception = (Exception) payload;
                String message = exception.getMessage() == null ? defaultError : exception.getMessage();
                // A null message falls back to "操作失败".
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                return;
            }
            case 13: {
                BackgroundTask task = (BackgroundTask) target;
                // The text is not set once the activity is finishing, and the view taken from
                // task.second may itself be null.
                if (!((PinNoticeActivity) task.owner).isFinishing()) {
                    TextView textView = (TextView) task.second;
                    if (textView != null) {
                        textView.setText((String) payload);
                    }
                }
                return;
            }
            case 14: {
                UiUpdateTask updateTask = (UiUpdateTask) target;
                int postId = updateTask.value;
                PostFeedActivity activity = (PostFeedActivity) updateTask.target;
                JSONObject post = (JSONObject) payload;
                // A null result removes the cached entry unless flag is set, so a failed fetch can
                // either clear or keep stale data.
                if (post == null) {
                    if (!updateTask.flag) {
                        activity.infoCache.remove(Integer.valueOf(postId));
                    }
                    return;
                }
                activity.infoCache.put(postId, post);
                // The adapter refreshes only the row whose position in ids matches the post, and
                // nothing happens when the post is not listed or no adapter exists yet.
                int index = activity.ids.indexOf(postId);
                if (index >= 0 && activity.adapter != null) {
                    activity.adapter.notifyItemChanged(index);
                }
                return;
            }
            case 15: {
                ViewUpdateTask updateTask = (ViewUpdateTask) target;
                PostFeedActivity activity = (PostFeedActivity) updateTask.arg;
                // closing is cleared before the error is handled, so the close action can be tried
                // again.
                activity.closing = false;
                Throwable exception = (Exception) payload;
                if (!UiHelper.handleAuthError(activity, exception)) {
                    String message = exception.getMessage() == null ? defaultError : exception.getMessage();
                    UiHelper.showToast((PostFeedActivity) updateTask.arg, message);
                }
                return;
            }
            case 16: {
                FeedHolder holder = (FeedHolder) target;
                PostFeedActivity activity = holder.activity;
                Throwable exception = (Exception) payload;
                if (!UiHelper.handleAuthError(activity, exception)) {
                    String message = exception.getMessage() == null ? defaultError : exception.getMessage();
                    UiHelper.showToast(holder.activity, message);
                }
                return;
            }
            case 17: {
                ProfileEditActivity activity = (ProfileEditActivity) ((ProfileUpdateTask) target).target;
                UiHelper.showToast(activity, "头像已更新");
                // The image view is shown and the initial letter hidden only when avatarImage
                // exists; the toast is shown regardless.
                if (activity.avatarImage != null) {
                    activity.avatarImage.setVisibility(View.VISIBLE);
                    if (activity.avatarInitial != null) {
                        activity.avatarInitial.setVisibility(View.GONE);
                    }
                    // The uploaded URL is resolved before loading, and the trailing number is
                    // passed to loadImage.
                    ImageLoader.getInstance().loadImage(activity.avatarImage, UiHelper.resolveUrl((String) payload), -854021);
                }
                return;
            }
            case 18: {
                ProfileUpdateTask passTask = (ProfileUpdateTask) target;
                ProfileEditActivity activity = (ProfileEditActivity) passTask.target;
                Throwable exception = (Exception) payload;
                // The toast falls back to the upload-failed text when the exception has no
                // message.
                if (!UiHelper.handleAuthError(activity, exception)) {
                    String message = exception.getMessage() == null ? "头像上传失败" : exception.getMessage();
                    UiHelper.showToast((ProfileEditActivity) passTask.target, message);
                }
                return;
            }
            case 19: {
                // Background branch that must run off the UI thread: it compresses the picked
                // image, uploads it, patches the profile with the returned URL and stores the
                // returned user in the session, then posts 17 on success or 18 on any failure.
                ProfileEditActivity activity = (ProfileEditActivity) target;
                Handler handler = activity.mainHandler;
                try {
                    ImageData image = UiHelper.decodeUriCompressed(activity, (Uri) payload, 800, 85, 60, 409600);
                    // A null decode is turned into an exception below, so it reaches code 18
                    // through the same catch as network errors.
                    if (image != null) {
                        String uploadedUrl = ApiClient.getInstance(activity).uploadImage(image.bytes, "avatar.jpg");
                        JSONObject patchBody = new JSONObject();
                        patchBody.put("avatar", uploadedUrl);
                        JSONObject profile = ApiClient.getInstance(activity).patch("/api/auth/profile", patchBody);
                        JSONObject user = profile.optJSONObject("user");
                        if (user != null) {
                            // The session is rewritten with the current token and the new user
                            // JSON only when the response includes a user object.
                            UiHelper.saveSession(activity, UiHelper.getToken(activity), user.toString());
                        }
                        // avatarUrl is set on this background thread before the success task is
                        // posted.
                        activity.avatarUrl = uploadedUrl;
                        handler.post(new ProfileUpdateTask(this, uploadedUrl, 17));
                        return;
                    }
                    throw new Exception("图片读取失败");
                } catch (Exception error) {
                    handler.post(new ProfileUpdateTask(this, error, 18));
                }
                return;
            }
            case 20: {
                String msg = (String) payload;
                ProfileUpdateTask profileTask = (ProfileUpdateTask) target;
                // The save button's alpha is reset to 1.0 before the hint and toast, and a missing
                // button is skipped.
                View saveView = ((ProfileEditActivity) profileTask.target).saveButton;
                if (saveView != null) {
                    saveView.setAlpha(1.0f);
                }
                ProfileEditActivity.showHint((ProfileEditActivity) profileTask.target, msg);
                UiHelper.showToast((ProfileEditActivity) profileTask.target, msg);
                return;
            }
            case 21: {
                ProfileUpdateTask profileTask = (ProfileUpdateTask) target;
                JSONObject newUser = (JSONObject) payload;
                // The session is saved only for a non-null user, but the toast and finish() happen
                // either way, so the screen closes even when no user came back.
                if (newUser != null) {
                    ProfileEditActivity activity = (ProfileEditActivity) profileTask.target;
                    UiHelper.saveSession(activity, UiHelper.getToken(activity), newUser.toString());
                }
                UiHelper.showToast((ProfileEditActivity) profileTask.target, "资料已更新");
                ((ProfileEditActivity) profileTask.target).finish();
                return;
            }
            case 22: {
                Throwable exception = (Exception) payload;
                ProfileUpdateTask profileTask = (ProfileUpdateTask) target;
                View saveView = ((ProfileEditActivity) profileTask.target).saveButton;
                if (saveView != null) {
                    saveView.setAlpha(1.0f);
                }
                if (!UiHelper.handleAuthError((ProfileEditActivity) profileTask.target, exception)) {
                    String message = exception.getMessage() == null ? "保存失败" : exception.getMessage();
                    // Only ApiException carries an error code; NICKNAME_TAKEN also puts the
                    // message in the inline hint, and the toast is shown in every non-auth case.
                    String errorCode = exception instanceof ApiException ? ((ApiException) exception).errorCode : noChange;
                    if ("NICKNAME_TAKEN".equals(errorCode)) {
                        ProfileEditActivity.showHint((ProfileEditActivity) profileTask.target, message);
                    }
                    UiHelper.showToast((ProfileEditActivity) profileTask.target, message);
                }
                return;
            }
            case 23: {
                // Runs the blocking nickname save, so code 23 must be started off the UI thread.
                submitNickname();
                return;
            }
            case 24: {
                ActionRunnable4 action = (ActionRunnable4) target;
                ProfileEditActivity activity = (ProfileEditActivity) action.payload;
                JSONObject user = (JSONObject) payload;
                // Fills the edit form with the loaded user; the activity comes from the action's
                // payload.
                activity.bindProfile(user);
                return;
            }
            case 25: {
                ActionRunnable4 action = (ActionRunnable4) target;
                ProfileEditActivity activity = (ProfileEditActivity) action.payload;
                Throwable exception = (Exception) payload;
                // Only auth errors get a response here; any other load failure is dropped without
                // a message.
                UiHelper.handleAuthError(activity, exception);
                return;
            }
            case 26: {
                ProviderLoader loaderTask = (ProviderLoader) target;
                ProvidersActivity activity = loaderTask.activity;
                // The region string is stored even when no label exists yet, so a label created
                // later can read it.
                activity.defaultRegion = (String) payload;
                if (activity.regionLabel != null) {
                    activity.regionLabel.setText(activity.defaultRegion);
                }
                return;
            }
            case 27: {
                applyProviders();
                return;
            }
            case 28: {
                renderProviders();
                return;
            }
            default: {
                // Any code above 28 lands here: provider load failure. loading is cleared, and
                // unless it is an auth error the list is replaced by an error panel whose whole
                // area retries through listener code 1.
                BackgroundTask action = (BackgroundTask) target;
                ProvidersActivity activity = (ProvidersActivity) action.owner;
                activity.loading = false;
                Throwable exception = (Exception) payload;
                if (!UiHelper.handleAuthError(activity, exception)) {
                    activity.providerList.removeAllViews();
                    LinearLayout errorLayout = UiHelper.createVerticalLayout(activity);
                    errorLayout.setGravity(Gravity.CENTER);
                    UiHelper.setPaddingDp(errorLayout, activity, 14, 26, 14, 26);
                    TextView titleView = UiHelper.createTextView(activity, "师傅信息加载失败", 13.5f, -12237477, true);
                    errorLayout.addView(titleView);
                    TextView hint = UiHelper.createTextView(activity, exception.getMessage() == null ? "稍后再试" : exception.getMessage(), 12.0f, -7697767, false);
                    hint.setGravity(Gravity.CENTER);
                    hint.setPadding(0, UiHelper.dp(activity, 6), 0, 0);
                    errorLayout.addView(hint);
                    TextView retryHint = UiHelper.createTextView(activity, "点此重试", 13.0f, -15751190, true);
                    retryHint.setPadding(0, UiHelper.dp(activity, 10), 0, 0);
                    errorLayout.addView(retryHint);
                    errorLayout.setClickable(true);
                    errorLayout.setOnClickListener(new ProvidersActionClickListener(activity, 1));
                    activity.providerList.addView(errorLayout);
                }
                return;
            }
        }
    }
}
