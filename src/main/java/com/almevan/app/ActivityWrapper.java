/*
 * Runs one of several small jobs, chosen by an integer kind, as a single Runnable that callers
 * post to a UI handler or start on a worker thread. Some kinds are main-thread callbacks that
 * update views, show toasts or open screens. Others run on a background thread, call the server
 * through ApiClient and post the result back with handler.post or runOnUiThread, wrapped in
 * another small task. One kind holds a reconnecting event stream open, and the default kind
 * uploads a batch of telemetry events. The payload's runtime type must match what the chosen kind
 * casts it to, or run() throws ClassCastException.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityWrapper implements Runnable {
    /**
     * Selects the branch in run(); kinds 0 to 28 have their own cases and any other value falls to
     * the telemetry upload.
     */
    public final int kind;
    /**
     * Holds the kind-specific input, often another task whose fields lead to the activity; its
     * type is checked only by the casts in run().
     */
    public final Object payload;

    public ActivityWrapper(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    /**
     * Always builds kind 24, whose case returns without touching the payload.
     */
    public ActivityWrapper(ActionRunnable2 activityAdapterRunnable2, String first, String second, String third, String fourth) {
        this.kind = 24;
        this.payload = activityAdapterRunnable2;
    }

    /**
     * Always builds kind 25, which like 24 returns at once.
     */
    public ActivityWrapper(ActionRunnable2 activityAdapterRunnable2, long value) {
        this.kind = 25;
        this.payload = activityAdapterRunnable2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BackgroundTask bgTask = (BackgroundTask) this.payload;
                Toast.makeText((PasswordActivity) bgTask.owner, "登录密码已保存", Toast.LENGTH_SHORT).show();
                ((PasswordActivity) bgTask.owner).finish();
                return;
            case 1:
                PersonalCenterTask personalCenterTask = (PersonalCenterTask) this.payload;
                AppUtil.logout(personalCenterTask.activity);
                AppUtil.showToast(personalCenterTask.activity, "账号已注销");
                personalCenterTask.activity.startActivity(new Intent(personalCenterTask.activity, LoginActivity.class));
                personalCenterTask.activity.finish();
                return;
            case 2:
                // The payload is the kind-3 wrapper that posted this one on failure, so the
                // activity sits one payload deeper.
                View view = ((PickupRidersActivity) ((ActivityWrapper) this.payload).payload).phoneVisibilityRow;
                if (view != null) {
                    view.setVisibility(View.GONE);
                    return;
                }
                return;
            case 3:
                PickupRidersActivity activity = (PickupRidersActivity) this.payload;
                Handler handler = activity.uiHandler;
                try {
                    JSONObject object = ApiClient.getInstance(activity).get("/api/pickup/visibility", null);
                    // A missing is_rider counts as a rider, and a present value is read with
                    // default true; for example {"is_rider":false} gives false and {} gives true.
                    final boolean rider = !object.has("is_rider") || object.optBoolean("is_rider", true);
                    final boolean visible = object.optBoolean("visible", true);
                    handler.post(new UiUpdateTask2(this, rider, visible, 1));
                } catch (Exception e) {
                    // On any failure this wrapper is passed as payload to kind 2, which hides the
                    // phone visibility row.
                    handler.post(new ActivityWrapper(2, this));
                }
                return;
            case 4:
                PinActivity pa = (PinActivity) ((ScrollHolder) this.payload).host.activity;
                if (pa.scrollView != null && pa.myPinsContainer.getParent() != null) {
                    final View content = (View) pa.myPinsContainer.getParent();
                    pa = (PinActivity) ((ScrollHolder) this.payload).host.activity;
                    pa.scrollView.smoothScrollTo(0, pa.myPinsContainer.getTop());
                    return;
                } else {
                    return;
                }
            case 5:
                PinNoticeClickListener signupListener = (PinNoticeClickListener) this.payload;
                Activity resultListener = signupListener.activity;
                try {
                    // Sends an empty JSON body to the signup route for the event index; a response
                    // without the fields reads as not joined with count 0.
                    JSONObject response = ApiClient.getInstance(resultListener).post(
                            "/api/market/events/" + signupListener.index + "/signup",
                            new JSONObject());
                    final boolean joined = response.optBoolean("joined", false);
                    final int count = response.optInt("count", 0);
                    resultListener.runOnUiThread(new UiUpdateTask(this, joined, count, 2));
                } catch (final Exception e) {
                    resultListener.runOnUiThread(
                            new ProfileUpdateTask(this, e, 12));
                }
                return;
            case 6:
                PostFeedActivity.showCachedImage(((PostFeedRunnable) this.payload).activity);
                return;
            case 7:
                ProfileEditActivity profileEditActivity = (ProfileEditActivity) this.payload;
                Handler mainHandler = profileEditActivity.mainHandler;
                try {
                    JSONObject user = ApiClient.getInstance(profileEditActivity).get("/api/auth/me", null).optJSONObject("user");
                    mainHandler.post(new ProfileUpdateTask(this, user, 24));
                } catch (Exception e) {
                    mainHandler.post(new ProfileUpdateTask(this, e, 25));
                }
                return;
            case 8:
                FocusHighlightListener focusHighlightListener = (FocusHighlightListener) this.payload;
                PublishActivity.focusEditText((PublishActivity) focusHighlightListener.activity, (EditText) focusHighlightListener.view);
                return;
            case 9:
                PublishActivity publishActivity = (PublishActivity) ((UiTask3) this.payload).owner;
                publishActivity.uploading = false;
                publishActivity.refreshPhotoGrid();
                if (AppUtil.getToken(publishActivity) != null) {
                    new Thread(new PublishActivityTask(publishActivity, 1)).start();
                }
                return;
            case 10:
                // The payload is an ActivityTask whose payload is the UiTask3 that owns the
                // publish activity.
                PublishActivity publishActivity2 = (PublishActivity) ((UiTask3) ((ActivityTask) this.payload).payload).owner;
                publishActivity2.startActivity(new Intent(publishActivity2, BoardActivity.class));
                ((PublishActivity) ((UiTask3) ((ActivityTask) this.payload).payload).owner).finish();
                return;
            case 11:
                RealnameActivity realnameActivity = (RealnameActivity) this.payload;
                // status, rejectReason and realName keep their defaults when the request fails, so
                // the UI task always gets a complete set of values.
                Exception error = null;
                String status = "none";
                String rejectReason = "";
                String realName = "";
                try {
                    JSONObject statusResponse = ApiClient.getInstance(realnameActivity).get("/api/realname/status", null);
                    status = statusResponse.optString("status", "none");
                    rejectReason = statusResponse.optString("reject_reason", "");
                    JSONObject application = statusResponse.optJSONObject("application");
                    if (application != null) {
                        realName = application.optString("real_name", "");
                    }
                } catch (Exception e) {
                    error = e;
                }
                // Only an ApiException is passed on; any other failure, such as a lost connection,
                // reaches the UI as a null error with status "none" and empty strings.
                Exception apiError = error instanceof ApiException ? error : null;
                realnameActivity.handler.post(new ActionRunnable3(this, apiError, status, rejectReason, realName));
                return;
            case 12:
                SubmitRunnable submitRunnable = (SubmitRunnable) this.payload;
                TextView hintView = (TextView) submitRunnable.extra;
                if (hintView != null) {
                    // flag picks which ID card side the retry hint names.
                    String side = submitRunnable.flag ? "人像面" : "国徽面";
                    hintView.setText(side + " · 读取失败，重试");
                    return;
                }
                return;
            case 13:
                RealnameActivity realnameActivity2 = (RealnameActivity) ((ResultRunnable) this.payload).target;
                AppUtil.showToast(realnameActivity2, "自动识别失败，请手动填写");
                realnameActivity2.refreshSummary();
                return;
            case 14:
                DocOrFeedbackTask dragDismissController = (DocOrFeedbackTask) ((UiTask3) this.payload).owner;
                Dialog dialog = (AlertDialog) dragDismissController.container;
                // The dialog is dismissed only while it is showing; a null or already closed
                // dialog is left alone.
                if (dialog != null && dialog.isShowing()) {
                    ((AlertDialog) ((DocOrFeedbackTask) ((UiTask3) this.payload).owner).container).dismiss();
                    return;
                }
                return;
            case 15:
                // Same flow as kind 16 but reached through a UiTask3 payload and with a different
                // toast text.
                PriceSubmitListener keyboardTracker = (PriceSubmitListener) ((UiTask3) this.payload).owner;
                Toast.makeText(keyboardTracker.activity, "已提交，等管理员审核", Toast.LENGTH_LONG).show();
                RecyclePriceActivity pr = ((PriceSubmitListener) ((UiTask3) this.payload).owner).activity;
                if (pr.pickerDialog != null) {
                    pr.pickerDialog.dismiss();
                }
                return;
            case 16:
                PriceSubmitListener keyboardTracker2 = (PriceSubmitListener) ((BackgroundTask) this.payload).owner;
                Toast.makeText(keyboardTracker2.activity, "已提交，等运营审核", Toast.LENGTH_LONG).show();
                RecyclePriceActivity pr2 = ((PriceSubmitListener) ((BackgroundTask) this.payload).owner).activity;
                if (pr2.pickerDialog != null) {
                    pr2.pickerDialog.dismiss();
                }
                return;
            case 17:
                RecyclePriceActivity recyclePriceActivity = (RecyclePriceActivity) this.payload;
                JSONObject meResponse = null;
                // Starts at 0, so when every lookup fails the price request still goes out, with
                // community_id=0.
                int communityId = 0;
                try {
                    meResponse = ApiClient.getInstance(recyclePriceActivity).get("/api/me", null);
                    JSONObject me = meResponse.optJSONObject("user");
                    if (me == null) {
                        communityId = 0;
                    } else {
                        // Prefers community_id and falls back to verified_community_id when the
                        // first is missing or not positive.
                        communityId = me.optInt("community_id", 0);
                        if (communityId <= 0) {
                            communityId = me.optInt("verified_community_id", 0);
                        }
                        // The fresh user JSON is saved to the session only when it yields a
                        // positive community id, so the cached copy read in the catch below keeps
                        // a usable id.
                        if (communityId > 0) {
                            AppUtil.saveSession(recyclePriceActivity, AppUtil.getToken(recyclePriceActivity), me.toString());
                        }
                    }
                } catch (Exception e) {
                    try {
                        // Reached only when /api/me fails; the id comes from the user JSON already
                        // stored locally.
                        communityId = new JSONObject(AppUtil.getUserJson(recyclePriceActivity)).optInt("community_id", 0);
                    } catch (Exception fallbackError) {
                        // keep the id that was read before the failure
                    }
                }
                JSONObject prices;
                try {
                    prices = ApiClient.getInstance(recyclePriceActivity).get("/api/recycle/prices?community_id=" + communityId, null);
                } catch (Exception e) {
                    // A failed price request is posted as null, leaving the UI task to handle the
                    // missing data.
                    prices = null;
                }
                recyclePriceActivity.mainHandler.post(new UiTask3(this, prices, 26));
                return;
            case 18:
                ComplaintTypeClickListener clickListener = (ComplaintTypeClickListener) ((ActionRunnable5) this.payload).target;
                // An empty or null text gives an empty reason; surrounding whitespace is trimmed.
                final String reason = ((EditText) clickListener.tiles).getText() != null
                        ? ((EditText) clickListener.tiles).getText().toString().trim() : "";
                ((Dialog) clickListener.labels).dismiss();
                // selection[0] indexes reportReasons, and the dialog is already dismissed before
                // the report is sent on a new thread.
                new Thread(new PostTask(AppUtil.reportReasons[clickListener.selection[0]], reason, clickListener.activity, clickListener.defaultIndex, (Runnable) clickListener.hintViews)).start();
                return;
            case 19:
                final PostTask postTask = (PostTask) this.payload;
                // The callback is optional and runs before the toast confirms the complaint.
                Runnable runnable = (Runnable) postTask.owner;
                if (runnable != null) {
                    runnable.run();
                }
                Toast.makeText((Activity) postTask.target, "已提交投诉，管理员会尽快核实处理", Toast.LENGTH_SHORT).show();
                return;
            case 20:
                RiderApplyActivity riderApplyActivity = (RiderApplyActivity) ((BackgroundTask) this.payload).owner;
                // The button animation is finished first when present, then the review status is
                // set to pending and the status view is redrawn.
                SubmitMorphButton iterator = (SubmitMorphButton) ((BackgroundTask) this.payload).second;
                if (iterator != null) {
                    iterator.finishThen(null);
                }
                riderApplyActivity.reviewStatus = "pending";
                RiderApplyActivity.refreshStatusView(riderApplyActivity);
                AppUtil.showToast((RiderApplyActivity) ((BackgroundTask) this.payload).owner, "已提交，等管理员审核");
                return;
            case 21:
                RulesActivity rulesActivity = (RulesActivity) this.payload;
                try {
                    final JSONObject response = ApiClient.getInstance(rulesActivity).get("/api/rules", null);
                    // The response and any error go to the main handler as kind 6 and kind 7 of
                    // ActionRunnable5.
                    rulesActivity.mainHandler.post(new ActionRunnable5(this, response, 6));
                } catch (Exception e) {
                    rulesActivity.mainHandler.post(new ActionRunnable5(this, e, 7));
                }
                return;
            case 22:
                SearchActivity searchActivity = ((SearchPageTask) this.payload).activity;
                // Clearing loading lets the next page request start again.
                searchActivity.loading = false;
                searchActivity.showFooter();
                return;
            case 23:
                // Any Throwable from the checks is only logged, so a failing check cannot crash
                // the caller.
                try {
                    SecurityCheck.runSecurityChecks(
                            (Application) this.payload);
                    return;
                } catch (final Throwable e) {
                    Log.w("AlmevanSecurity", "security check ignored: " + e);
                    return;
                }
            case 24:
                // nothing to do for this settings callback
                return;
            case 25:
                // nothing to do for this settings callback
                return;
            case 26:
                // Keeps an event stream open while connecting is true, reconnecting with back-off,
                // and posts each JSON event to the poller's handler.
                ConversationPoller conversationPoller = (ConversationPoller) this.payload;
                restart:
                while (true) {
                    // A jump back to restart lands here, so a fallback after 401 or 403 also
                    // resets the back-off counter.
                    int attempt = 0;
                    while (conversationPoller.connecting) {
                        BufferedReader reader = null;
                        // a timeout or a normally ended stream restarts the back-off
                        boolean resetBackoff;
                        try {
                            // The token is kept in the poller's url field; a null value encodes as
                            // an empty string.
                            String encodedToken = URLEncoder.encode(conversationPoller.url != null ? conversationPoller.url : "", "UTF-8");
                            String didParam;
                            try {
                                // The device id parameter is optional; any failure reading or
                                // encoding it drops it from the URL.
                                didParam = "&did=" + URLEncoder.encode(AppUtil.getDeviceId(conversationPoller.appContext), "UTF-8");
                            } catch (Throwable th) {
                                didParam = "";
                            }
                            String streamUrl;
                            String authHeader;
                            // mode 0: bearer header, mode 1: one-time ticket, otherwise token in the query
                            if (conversationPoller.retryCount == 0) {
                                streamUrl = ApiClient.baseUrl + "/api/stream?hdr=1" + didParam;
                                authHeader = "Bearer " + (conversationPoller.url != null ? conversationPoller.url : "");
                            } else {
                                if (conversationPoller.retryCount == 1) {
                                    // Mode 1 asks the server for a ticket; without one it switches
                                    // to mode 2 and throws, so the next try after the back-off
                                    // sends the token in the query.
                                    String ticket = ConversationPoller.fetchTicket(conversationPoller);
                                    if (ticket == null || ticket.length() == 0) {
                                        conversationPoller.retryCount = 2;
                                        throw new IOException("ticket unavailable");
                                    }
                                    streamUrl = ApiClient.baseUrl + "/api/stream?ticket=" + URLEncoder.encode(ticket, "UTF-8") + didParam;
                                } else {
                                    streamUrl = ApiClient.baseUrl + "/api/stream?token=" + encodedToken + didParam;
                                }
                                // Only mode 0 sends an Authorization header; modes 1 and 2
                                // authenticate through the query string.
                                authHeader = null;
                            }
                            conversationPoller.connection = (HttpURLConnection) new URL(streamUrl).openConnection();
                            if (authHeader != null) {
                                conversationPoller.connection.setRequestProperty("Authorization", authHeader);
                            }
                            conversationPoller.connection.setConnectTimeout(10000);
                            // The 35 s read timeout ends a stream that stays silent that long,
                            // which lands in the SocketTimeoutException catch below.
                            conversationPoller.connection.setReadTimeout(35000);
                            conversationPoller.connection.setRequestProperty("Accept", "text/event-stream");
                            conversationPoller.connection.setRequestProperty("Cache-Control", "no-cache");
                            int code = conversationPoller.connection.getResponseCode();
                            // 401 or 403 steps mode 0 to 1 and mode 1 to 2; the restart reconnects
                            // at once, with no back-off, and resets attempt. In mode 2 it takes
                            // the back-off path.
                            if (code == 401 || code == 403) {
                                int mode = conversationPoller.retryCount;
                                if (mode >= 2) {
                                    throw new IOException("sse http " + code);
                                }
                                conversationPoller.retryCount = mode == 0 ? 1 : 2;
                                Log.w("SseClient", "auth mode " + mode + " rejected(" + code + "), fallback to " + conversationPoller.retryCount);
                                try {
                                    if (conversationPoller.connection != null) {
                                        conversationPoller.connection.disconnect();
                                    }
                                } catch (Throwable th) {
                                }
                                conversationPoller.connection = null;
                                // retry at once with the next auth mode
                                continue restart;
                            }
                            // Any other non-200 status counts as a failure and takes the back-off
                            // path without resetting attempt.
                            if (code != 200) {
                                throw new IOException("sse http " + code);
                            }
                            Log.i("SseClient", "connected mode=" + conversationPoller.retryCount);
                            reader = new BufferedReader(new InputStreamReader(conversationPoller.connection.getInputStream(), "UTF-8"));
                            // A successful connect clears the failure count even before the first
                            // event arrives.
                            attempt = 0;
                            while (conversationPoller.connecting) {
                                String line = reader.readLine();
                                if (line == null) {
                                    // A null line means the server closed the stream, which counts
                                    // as a normal end.
                                    break;
                                }
                                // Only data: lines carry events; blank lines and other fields such
                                // as event: or id: are skipped.
                                if (!line.startsWith("data:")) {
                                    continue;
                                }
                                String data = line.substring(5).trim();
                                if (data.length() == 0) {
                                    continue;
                                }
                                try {
                                    // Each data payload must be one JSON object; text that does
                                    // not parse is dropped silently.
                                    JSONObject event = new JSONObject(data);
                                    conversationPoller.handler.post(new ActionRunnable5(this, event, 9));
                                } catch (Exception ignored) {
                                }
                            }
                            resetBackoff = true;
                        } catch (SocketTimeoutException timeout) {
                            resetBackoff = true;
                        } catch (Throwable th) {
                            // Any other error keeps attempt, so consecutive failures climb the
                            // delay schedule.
                            resetBackoff = false;
                        }
                        // The reader and connection are released on every path before the next
                        // try.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Throwable th) {
                            }
                        }
                        try {
                            if (conversationPoller.connection != null) {
                                conversationPoller.connection.disconnect();
                            }
                        } catch (Throwable th) {
                        }
                        conversationPoller.connection = null;
                        if (resetBackoff) {
                            attempt = 0;
                        }
                        // Stopping is checked after cleanup so that a stop request ends the thread
                        // without another delay.
                        if (!conversationPoller.connecting) {
                            return;
                        }
                        long delay;
                        // started is a one-shot flag: when it was set, the next reconnect happens
                        // at once and the failure count starts over.
                        if (conversationPoller.started.getAndSet(false)) {
                            delay = 0;
                            attempt = 0;
                        } else {
                            // attempt picks the delay: 0 gives 1 s, 1 gives 2 s, 2 gives 5 s, 3
                            // gives 10 s and 4 or more gives 30 s; four errors in a row wait 1, 2,
                            // 5 and 10 s, then 30 s each.
                            switch (attempt) {
                                case 0:
                                    delay = 1_000;
                                    break;
                                case 1:
                                    delay = 2_000;
                                    break;
                                case 2:
                                    delay = 5_000;
                                    break;
                                case 3:
                                    delay = 10_000;
                                    break;
                                default:
                                    delay = 30_000;
                                    break;
                            }
                            attempt++;
                        }
                        if (delay > 0) {
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException interrupted) {
                                // An interrupt during the wait ends the stream thread for good.
                                return;
                            }
                        }
                    }
                    // Reached once connecting is false when the inner loop checks it.
                    return;
                }
            case 27:
                BackgroundTask2 messageTask = (BackgroundTask2) this.payload;
                // A positive arg refreshes the unread badge before the item is opened.
                if (messageTask.arg > 0) {
                    AppUtil.updateBadge((SysMsgActivity) messageTask.target);
                }
                SysMsgActivity sysMsgActivity = (SysMsgActivity) messageTask.target;
                JSONObject item = (JSONObject) messageTask.payload;
                String targetType = item.optString("target_type", "");
                int targetId = item.optInt("target_id", 0);
                JSONObject itemPayload = item.optJSONObject("payload");
                // The top-level target is used when present; the nested payload object is read
                // only when target_type is empty at the top.
                if (targetType.length() == 0 && itemPayload != null) {
                    targetType = itemPayload.optString("target_type", "");
                    targetId = itemPayload.optInt("target_id", 0);
                }
                // Feedback and post targets need a positive id; with id 0 they fall through to the
                // checks below.
                if ("feedback".equals(targetType) && targetId > 0) {
                    Intent fi = new Intent(sysMsgActivity, FeedbackDetailActivity.class);
                    fi.putExtra("id", targetId);
                    sysMsgActivity.startActivity(fi);
                    return;
                }
                if ("post".equals(targetType) && targetId > 0) {
                    Intent di = new Intent(sysMsgActivity, DetailActivity.class);
                    di.putExtra("id", targetId);
                    sysMsgActivity.startActivity(di);
                    return;
                }
                if ("board".equals(targetType)) {
                    sysMsgActivity.startActivity(new Intent(sysMsgActivity, BoardActivity.class));
                    return;
                }
                if ("realname".equals(targetType)) {
                    sysMsgActivity.startActivity(new Intent(sysMsgActivity, RealnameActivity.class));
                    return;
                }
                // The message type is checked only after the target checks; for example type
                // "mute" with target_type "post" and target_id 0 skips the post branch and opens
                // the mute notice.
                if ("mute".equals(item.optString("type", ""))) {
                    sysMsgActivity.startActivity(new Intent(sysMsgActivity, MuteNoticeActivity.class));
                    return;
                } else if ("rejected".equals(item.optString("type", ""))) {
                    sysMsgActivity.startActivity(new Intent(sysMsgActivity, MeActivity.class));
                    return;
                } else if ("message".equals(targetType)) {
                    sysMsgActivity.startActivity(new Intent(sysMsgActivity, MessagesActivity.class));
                    return;
                } else {
                    // Items that match no route reload the message list instead.
                    sysMsgActivity.refresh();
                    return;
                }
            case 28:
                SysMsgLoader sysMsgLoader = (SysMsgLoader) this.payload;
                Toast.makeText(sysMsgLoader.activity, "已全部标为已读", Toast.LENGTH_SHORT).show();
                SysMsgActivity sa = sysMsgLoader.activity;
                // The local unread count is zeroed before the list reload and the badge update
                // that follow.
                sa.unreadCount = 0;
                sysMsgLoader.activity.refresh();
                AppUtil.updateBadge(sysMsgLoader.activity);
                return;
            default:
                ArrayList eventBatch = (ArrayList) this.payload;
                // An empty batch, or a tracker with no application context yet, sends nothing.
                if (!eventBatch.isEmpty() && EventTracker.appContext != null) {
                    HttpURLConnection httpConn = null;
                    try {
                        JSONArray arr = new JSONArray();
                        // Each element is added to the JSON array as it is, so the batch must hold
                        // values that JSONArray accepts.
                        for (Object obj : eventBatch) {
                            arr.put(obj);
                        }
                        JSONObject body = new JSONObject();
                        body.put("platform", "android");
                        body.put("events", arr);
                        byte[] bytes = body.toString().getBytes("UTF-8");
                        httpConn = (HttpURLConnection) new URL(ApiClient.baseUrl + "/api/telemetry/event").openConnection();
                        httpConn.setRequestMethod("POST");
                        // Short timeouts bound how long the worker thread can block on telemetry.
                        httpConn.setConnectTimeout(3_000);
                        httpConn.setReadTimeout(3_000);
                        httpConn.setDoOutput(true);
                        httpConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        // The bearer token is optional; events from a logged-out user go without
                        // it.
                        String token = AppUtil.getToken(EventTracker.appContext);
                        if (token != null) {
                            httpConn.setRequestProperty("Authorization", "Bearer " + token);
                        }
                        httpConn.setRequestProperty("X-Platform", "android");
                        OutputStream os = httpConn.getOutputStream();
                        os.write(bytes);
                        os.flush();
                        os.close();
                        // Reading the status code waits for the server to answer the POST; the
                        // code itself is not used.
                        httpConn.getResponseCode();
                    } catch (Throwable t) {
                    } finally {
                        if (httpConn != null) {
                            httpConn.disconnect();
                        }
                    }
                }
                return;
        }
    }
}
