/*
 * Runs one callback picked by kind. Most kinds are the UI half of background work: a loader or
 * task posts this runnable to a Handler, with target set to itself or a wrapper and payload set to
 * a response, an exception or a view. Each branch reaches its activity through target's fields,
 * then renders the result, shows error text, or first lets AppUtil.handleAuthError deal with the
 * error. The second constructor builds kind 15, which requests /api/app/version and posts the
 * reply back as kind 14. Kind 14 compares the installed build with min_supported_build and may
 * open an update dialog that cannot be dismissed.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import util.StringUtil;

public final class ActionRunnable5 implements Runnable {
    /**
     * Selects the branch in run. Kinds 0 to 14 have their own cases; any other value, including
     * the 15 set by the second constructor, falls to the default version fetch.
     */
    public final int kind;
    /**
     * What the branch casts to reach its activity: a loader, a task, an ActivityWrapper, a
     * Handler, or for kind 14 the ActionRunnable5 that did the fetch, whose payload is the
     * MainActivity.
     */
    public final Object target;
    /**
     * A result, an exception or a view. Its type must match the cast in the chosen branch, or run
     * throws ClassCastException.
     */
    public final Object payload;

    public ActionRunnable5(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                View button = (View) payload;
                // Returns the pressed view to full scale over 90 ms, then runs an ActivityWrapper
                // of kind 18 built around this runnable once the animation ends.
                button.animate().scaleX(1.0f).scaleY(1.0f).setDuration(90).withEndAction(new ActivityWrapper(18, this)).start();
                return;
            case 1:
                PostTask postTask = (PostTask) target;
                Exception postError = (Exception) payload;
                // The error goes to handleAuthError first. A toast appears only when that returns
                // false, with a fixed text when the exception has no message.
                if (!AppUtil.handleAuthError((Activity) postTask.target, postError)) {
                    String message = postError.getMessage();
                    if (message == null) {
                        message = "提交失败";
                    }
                    Toast.makeText((Activity) postTask.target, message, Toast.LENGTH_SHORT).show();
                }
                return;
            case 2:
                RiderApplyLoadTask loadTask = (RiderApplyLoadTask) target;
                // The field is set before refreshAgreement runs, so any read of
                // latestAgreementVersion during the refresh sees the new value.
                loadTask.activity.latestAgreementVersion = (String) payload;
                loadTask.activity.refreshAgreement();
                return;
            case 3:
                BackgroundTask submitTask = (BackgroundTask) target;
                RiderApplyActivity applyActivity = (RiderApplyActivity) submitTask.owner;
                Throwable submitError = (Throwable) payload;
                if (!AppUtil.handleAuthError(applyActivity, submitError)) {
                    String message = submitError.getMessage() == null ? "提交失败，请重试" : submitError.getMessage();
                    // The message goes onto the morph button stored in submitTask.second. When no
                    // button was stored, it falls back to a toast on the activity.
                    SubmitMorphButton morphButton = (SubmitMorphButton) submitTask.second;
                    if (morphButton != null) {
                        morphButton.showMessage(message);
                    } else {
                        AppUtil.showToast((RiderApplyActivity) submitTask.owner, message);
                    }
                }
                return;
            case 4:
                BackgroundTask2 uploadTask = (BackgroundTask2) target;
                RiderApplyActivity uploadActivity = (RiderApplyActivity) uploadTask.target;
                // arg is the photo slot index. An upload for slot 2 writes its path into
                // imagePaths[2] and re-renders, then a RiderApplyLoadTask of kind 1 starts on its
                // own thread.
                uploadActivity.imagePaths[uploadTask.arg] = (String) payload;
                uploadActivity.renderPhotos();
                new Thread(new RiderApplyLoadTask(uploadActivity, 1)).start();
                return;
            case 5:
                BackgroundTask2 failedUpload = (BackgroundTask2) target;
                RiderApplyActivity failedActivity = (RiderApplyActivity) failedUpload.target;
                Throwable uploadError = (Throwable) payload;
                AppUtil.showToast(failedActivity, uploadError.getMessage() == null ? "截图上传失败" : uploadError.getMessage());
                return;
            case 6:
                RulesActivity rulesActivity = (RulesActivity) ((ActivityWrapper) target).payload;
                JSONObject ruleData = (JSONObject) payload;
                // Clearing first makes a reload replace the old views instead of adding to them.
                // An absent or empty rules array leaves a single placeholder card and returns.
                rulesActivity.container.removeAllViews();
                JSONArray rules = ruleData.optJSONArray("rules");
                if (rules == null || rules.length() == 0) {
                    rulesActivity.container.addView(rulesActivity.buildRuleCard("暂时没有公约", "检查网络后重新进入。"));
                    return;
                }
                TextView tip = AppUtil.createTextView(rulesActivity, "以下为小区公约要点，完整内容以平台公示为准。", 11, -7697767, false);
                tip.setPadding(0, 0, 0, AppUtil.dp(rulesActivity, 8));
                rulesActivity.container.addView(tip);

                LinearLayout group = AppUtil.createVerticalLayout(rulesActivity);
                group.setBackground(AppUtil.roundedDrawable(rulesActivity, -1, 14));
                // displayIndex counts only entries that parse as objects, so a null entry gets no
                // number and no divider. Dividers go before every shown rule except the first.
                // Example: entries [obj, null, obj] show two numbered rows with one divider
                // between them.
                int displayIndex = 0;
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.optJSONObject(i);
                    if (rule != null) {
                        if (displayIndex > 0) {
                            View divider = new View(rulesActivity);
                            divider.setBackgroundColor(0xFFE4E4EA);
                            group.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, AppUtil.dp(rulesActivity, 1))));
                        }
                        // position is zero-based, while displayIndex becomes one-based after the
                        // increment. So the 21st shown rule has position 20 and is labelled "21".
                        int position = displayIndex;
                        displayIndex++;
                        // The first 20 rules use the numeral table, later ones fall back to digits
                        String number = (position >= 0 && position < 20) ? RulesActivity.chineseNumerals[position] : String.valueOf(displayIndex);
                        String title = rule.optString("title", "");
                        String desc = rule.optString("desc", "");
                        // details goes unchanged, possibly null, to the row's click listener. The
                        // row itself shows only the numbered title and, when not empty, a one-line
                        // description cut off with an ellipsis.
                        JSONArray details = rule.optJSONArray("details");
                        LinearLayout row = AppUtil.createHorizontalLayout(rulesActivity);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        AppUtil.setPaddingDp(row, rulesActivity, 14, 10, 12, 10);
                        row.setClickable(true);

                        LinearLayout col = AppUtil.createVerticalLayout(rulesActivity);
                        TextView titleView = AppUtil.createTextView(rulesActivity, number + "、" + title, 13.5f, -12237477, true);
                        col.addView(titleView);

                        if (desc.length() > 0) {
                            TextView descView = AppUtil.createTextView(rulesActivity, desc, 11.5f, -7697767, false);
                            descView.setSingleLine(true);
                            descView.setEllipsize(TextUtils.TruncateAt.END);
                            descView.setPadding(0, AppUtil.dp(rulesActivity, 3), 0, 0);
                            col.addView(descView);
                        }
                        // Zero width with weight 1 lets the text column fill what is left of the
                        // row beside the 14 dp chevron and its 8 dp margin.
                        row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                        ImageView chev = AppUtil.createIconView(rulesActivity, R.drawable.ic_w_chev, -7697767);
                        LinearLayout.LayoutParams chevParams = new LinearLayout.LayoutParams(AppUtil.dp(rulesActivity, 14), AppUtil.dp(rulesActivity, 14));
                        chevParams.leftMargin = AppUtil.dp(rulesActivity, 8);
                        row.addView(chev, chevParams);
                        RuleClickListener ruleListener = new RuleClickListener(rulesActivity, number, title, desc, details);
                        row.setOnClickListener(ruleListener);
                        group.addView(row);
                    }
                }
                rulesActivity.container.addView(group);

                // The footer joins the version and the effective date with " · ". Example: version
                // "3" with effective_at "D" gives "版本 3 · D 生效", and when both are empty a fixed
                // default line is used instead.
                String footer = "";
                String version = ruleData.optString("version", "");
                if (version.length() > 0) {
                    footer = "版本 " + version;
                }
                String effective = ruleData.optString("effective_at", "");
                if (effective.length() > 0) {
                    if (footer.length() > 0) footer += " · ";
                    footer += effective + " 生效";
                }
                if (footer.length() == 0) footer = "归仓·邻里闲置社区公约 · 最新版本";
                TextView tail = AppUtil.createTextView(rulesActivity, footer, 12, -7697767, false);
                tail.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams tailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tailParams.topMargin = AppUtil.dp(rulesActivity, 14);
                rulesActivity.container.addView(tail, tailParams);
                return;
            case 7:
                RulesActivity failedRules = (RulesActivity) ((ActivityWrapper) target).payload;
                Exception ruleError = (Exception) payload;
                // The container is cleared and given an error card only when handleAuthError
                // returns false. Otherwise the earlier contents stay.
                if (!AppUtil.handleAuthError(failedRules, ruleError)) {
                    failedRules.container.removeAllViews();
                    failedRules.container.addView(failedRules.buildRuleCard("公约读取失败", ruleError.getMessage() == null ? "检查网络后重新进入。" : ruleError.getMessage()));
                }
                return;
            case 8:
                Exception searchError = (Exception) payload;
                BackgroundTask2 searchTask = (BackgroundTask2) target;
                int requestId = searchTask.arg;
                SearchActivity searchActivity = (SearchActivity) searchTask.target;
                // Only the newest search may act. An error for request 3 that arrives after
                // request 4 has started is dropped, and searching keeps the value request 4 set.
                if (requestId == searchActivity.requestId) {
                    searchActivity.searching = false;
                    if (!AppUtil.handleAuthError(searchActivity, searchError)) {
                        String keyword = (String) searchTask.payload;
                        searchActivity.resultHeader.setText("搜索失败");
                        searchActivity.resultSubtitle.setText("");
                        searchActivity.resultList.removeAllViews();
                        String message = searchError.getMessage() == null ? "网络不太顺畅，点此重试" : searchError.getMessage();
                        View errorView = searchActivity.createCenteredText(message);
                        errorView.setClickable(true);
                        // The error text becomes a retry target, using a MultiActionClickListener2
                        // built from this runnable, the original keyword and kind 17.
                        errorView.setOnClickListener(new MultiActionClickListener2(this, keyword, 17));
                        searchActivity.resultList.addView(errorView);
                        Toast.makeText(searchActivity, "搜索失败", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            case 9:
                SseClient sseClient = (SseClient) ((ActivityWrapper) target).payload;
                // A result is passed on only while the client is still marked connecting and has a
                // listener; anything that arrives later is discarded.
                if (sseClient.connecting && sseClient.listener != null) {
                    sseClient.listener.onResult((JSONObject) payload);
                }
                return;
            case 10:
                JSONObject sysMsgData = (JSONObject) payload;
                SysMsgActivity sysMsgActivity = ((SysMsgLoader) target).activity;
                // loading is cleared before rendering. The array passed on is null when the
                // response has no "list" field.
                sysMsgActivity.loading = false;
                sysMsgActivity.renderList(sysMsgData.optJSONArray("list"));
                return;
            case 11:
                Exception sysMsgError = (Exception) payload;
                SysMsgActivity failedSysMsg = ((SysMsgLoader) target).activity;
                failedSysMsg.loading = false;
                if (!AppUtil.handleAuthError(failedSysMsg, sysMsgError)) {
                    failedSysMsg.listContainer.removeAllViews();
                    LinearLayout errorLayout = AppUtil.createVerticalLayout(failedSysMsg);
                    errorLayout.setGravity(Gravity.CENTER);
                    AppUtil.setPaddingDp(errorLayout, failedSysMsg, 20, 50, 20, 40);
                    errorLayout.addView(AppUtil.createTextView(failedSysMsg, "通知加载失败", 15, -12237477, true));
                    String message = sysMsgError.getMessage() == null ? "稍后再试" : sysMsgError.getMessage();
                    TextView errorText = AppUtil.createTextView(failedSysMsg, message, 12, -7697767, false);
                    errorText.setGravity(Gravity.CENTER);
                    errorText.setPadding(0, AppUtil.dp(failedSysMsg, 6), 0, 0);
                    errorLayout.addView(errorText);
                    TextView retry = AppUtil.createTextView(failedSysMsg, "点此重试", 13, -15751190, true);
                    retry.setGravity(Gravity.CENTER);
                    retry.setPadding(0, AppUtil.dp(failedSysMsg, 12), 0, 0);
                    // The retry line gets a SysMsgClickListener of kind 2 on the same activity.
                    SysMsgClickListener retryListener = new SysMsgClickListener(failedSysMsg, 2);
                    retry.setClickable(true);
                    retry.setOnClickListener(retryListener);
                    errorLayout.addView(retry);
                    failedSysMsg.listContainer.addView(errorLayout);
                }
                return;
            case 12:
                JSONObject unreadData = (JSONObject) payload;
                SysMsgLoader unreadTask = (SysMsgLoader) target;
                // A missing field counts as 0 unread.
                unreadTask.activity.unreadCount = unreadData.optInt("unread_notifications", 0);
                return;
            case 13:
                Exception readError = (Exception) payload;
                SysMsgLoader readTask = (SysMsgLoader) target;
                SysMsgActivity readActivity = readTask.activity;
                if (!AppUtil.handleAuthError(readActivity, readError)) {
                    String message = readError.getMessage() == null ? "操作失败" : readError.getMessage();
                    Toast.makeText(readTask.activity, message, Toast.LENGTH_SHORT).show();
                }
                return;
            case 14:
                JSONObject versionData = (JSONObject) payload;
                MainActivity mainActivity = (MainActivity) ((ActionRunnable5) target).payload;
                // Skipped when the activity is finishing, or when the default branch's fetch
                // failed and posted null.
                if (!mainActivity.isFinishing() && versionData != null) {
                    int minSupportedBuild = versionData.optInt("min_supported_build", 0);
                    // A one-element array holds the installed build number. If the package lookup
                    // throws, it stays 0, so any positive minimum triggers the dialog.
                    int[] currentBuild = new int[]{0};
                    try {
                        PackageInfo info = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                        // On API 28 and later the long version code is cast down to int; older
                        // releases read the int versionCode.
                        currentBuild[0] = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
                    } catch (Exception ignored) {
                    }
                    // Example: min_supported_build 12 with installed build 10 shows the dialog. A
                    // minimum of 0, or no such field, never does.
                    if (minSupportedBuild > 0 && currentBuild[0] < minSupportedBuild) {
                        // The link is download_url if present, else url, else a fixed path under
                        // ApiClient.baseUrl.
                        String downloadUrl = versionData.optString("download_url", versionData.optString("url", ApiClient.baseUrl + "/download/almevan-1.0.apk"));
                        String notes = versionData.optString("notes", "");
                        String message = StringUtil.concat(new StringBuilder("当前版本 ").append(currentBuild[0]).append(" 已停止支持，最低需要 ").append(minSupportedBuild).append("。\n\n"), notes.length() > 0 ? notes + "\n\n" : "", "请更新后继续使用。");
                        // The back key cannot cancel the dialog, and neither can a touch outside
                        // it (set just below), so it closes only through the update or exit
                        // button.
                        AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                                .setTitle("请更新到最新版本")
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("立即更新", new MultiActionDialogListener(mainActivity, downloadUrl))
                                .setNegativeButton("退出", new DialogClickListener(7, mainActivity))
                                .create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                }
                return;
            default:
                // A failed request leaves json null and still posts kind 14, whose null check then
                // skips the prompt.
                MainActivity activity = (MainActivity) payload;
                JSONObject json = null;
                try {
                    ApiClient apiClient = ApiClient.getInstance(activity);
                    json = apiClient.get("/api/app/version", null);
                } catch (Exception ignored) {
                }
                ((Handler) target).post(new ActionRunnable5(this, json, 14));
        }
    }

    // Background version check; the result is posted back through the handler as kind 14
    public ActionRunnable5(MainActivity activity, Handler handler, SimpleTaskRunnable marker) {
        this.kind = 15;
        this.payload = activity;
        this.target = handler;
    }
}
