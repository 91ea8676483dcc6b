/*
 * Runs one of many small UI or network jobs, chosen by an integer kind. Each job reads its context
 * object from source and its payload from data. Most kinds are result handlers posted to an
 * activity's Handler. They clear a loading flag, let AppUtil.handleAuthError claim authentication
 * failures, and otherwise render a list, an error card or a toast. Kinds 9, 22, 25 and the default
 * branch make network calls themselves and post follow-up tasks back through the activity's
 * Handler. Some of those follow-ups are new NicknameSubmitTask objects whose source is this task.
 * The kind must match the runtime types of source and data, or the casts throw ClassCastException.
 */
package com.almevan.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All three fields are final and set once, so a task can be built, posted to a Handler and run
 * later with no further setup; one class covers every kind, so payloads travel as plain Object
 * fields.
 */
public class NicknameSubmitTask implements Runnable {
  /**
   * Selects the branch in run: values 0 to 28 each have their own case, and every other value
   * falls to the default community-search branch.
   */
  public final int kind;
  /**
   * Context for the branch. Depending on kind it is an activity, a task object holding an
   * activity, or another NicknameSubmitTask whose own source is the activity.
   */
  public final Object source;
  /**
   * Payload for the branch, cast per kind to a JSONObject, JSONArray, Exception, String, Uri or
   * view; only some branches check it for null.
   */
  public final Object data;

  /**
   * Arguments come in the order source, data, kind, which differs from the field order, so callers
   * must keep kind last.
   */
  public NicknameSubmitTask(Object source, Object data, int kind) {
    this.kind = kind;
    this.source = source;
    this.data = data;
  }

  /**
   * Dispatches once on kind; each case does its own casts of source and data, so a mismatched kind
   * fails only when the task actually runs.
   */
  @Override
  public void run() {
    switch (kind) {
      case 0: {
        // Case 0 receives the announcement JSON from a StartupTask and fills the pinned banner of
        // its activity.
        final JSONObject head = (JSONObject) data;
        // The label may be absent from the layout, so it is set only when present; the title check
        // below runs either way.
        if (((StartupTask) source).activity.pinLabel != null) {
          ((StartupTask) source).activity.pinLabel.setText("\u5e73\u53f0\u516c\u544a");
          ((StartupTask) source).activity.pinLabel.setVisibility(View.VISIBLE);
        }
        // A missing or whitespace-only title trims to empty and hides the banner rather than
        // showing a blank one; otherwise the meta line is cleared and hidden and the banner gets a
        // MultiClickListener built with this task.
        final String pinTitle = head.optString("title", "").trim();
        if (pinTitle.length() == 0) {
          MainActivity.hidePinBanner(((StartupTask) source).activity);
        } else {
          ((StartupTask) source).activity.pinTitle.setText(pinTitle);
          ((StartupTask) source).activity.pinMeta.setText("");
          ((StartupTask) source).activity.pinMeta.setVisibility(View.GONE);
          ((StartupTask) source).activity.pinBanner.setVisibility(View.VISIBLE);
          ((StartupTask) source).activity.pinBanner.setOnClickListener(new MultiClickListener(5, this));
        }
        break;
      }
      case 1: {
        ((MainActivity) ((UiUpdateTask) source).target).loading = false;
        // handleAuthError returns true when it has dealt with the exception, and then nothing else
        // here runs; loading was cleared before the check so a later refresh can start in both
        // outcomes.
        if (!AppUtil.handleAuthError(((MainActivity) ((UiUpdateTask) source).target), (Exception) data)) {
          // The feed is wiped only on a load where flag is false, no cached items were loaded, and
          // an adapter exists; cached content already on screen is kept despite the failure.
          if (!((UiUpdateTask) source).flag && !((MainActivity) ((UiUpdateTask) source).target).cacheLoaded && ((MainActivity) ((UiUpdateTask) source).target).feedAdapter != null) {
            ((MainActivity) ((UiUpdateTask) source).target).feedItems.clear();
            ((MainActivity) ((UiUpdateTask) source).target).footerState = 2;
            if (((MainActivity) ((UiUpdateTask) source).target).footerContainer != null) {
              ((MainActivity) ((UiUpdateTask) source).target).footerContainer.setVisibility(View.GONE);
            }
            ((MainActivity) ((UiUpdateTask) source).target).feedAdapter.notifyDataSetChanged();
          }
          // Footer and loading-indicator updates run for every non-auth failure, whether or not
          // the feed was cleared above.
          MainActivity.updateLoadMoreFooter(((MainActivity) ((UiUpdateTask) source).target));
          ((MainActivity) ((UiUpdateTask) source).target).setLoadingDotsVisible(false);
          MainActivity.scheduleLoadingHide(((MainActivity) ((UiUpdateTask) source).target), false);
        }
        break;
      }
      case 2: {
        ((MarketActivity) ((TaskRunnable) source).target).loading = false;
        // Case 2 renders the market list from a JSONArray; existing children are removed first so
        // a reload replaces the list instead of appending to it.
        final JSONArray arrayData = (JSONArray) data;
        ((MarketActivity) ((TaskRunnable) source).target).listContainer.removeAllViews();
        // Null and empty arrays both show the empty-state card; the return skips the closing note
        // card, so that note appears only under a non-empty list.
        if (arrayData == null || arrayData.length() == 0) {
          final ViewGroup emptyLayout = AppUtil.createStateContainer(((MarketActivity) ((TaskRunnable) source).target), 24);
          final android.widget.LinearLayout emptyCard = AppUtil.createColumn(((MarketActivity) ((TaskRunnable) source).target));
          emptyCard.setGravity(Gravity.CENTER);
          final TextView emptyTitle = AppUtil.createTitle(((MarketActivity) ((TaskRunnable) source).target), "\u8fd1\u671f\u6ca1\u6709\u5e02\u96c6", 15, 0xff45455b);
          emptyCard.addView(emptyTitle);
          final TextView emptyText = AppUtil.createLabel(((MarketActivity) ((TaskRunnable) source).target), "\u7269\u4e1a\u53d1\u8d77\u6d3b\u52a8\u540e\u4f1a\u51fa\u73b0\u5728\u8fd9\u91cc", 12, 0xff8a8a99, false);
          emptyText.setGravity(Gravity.CENTER);
          emptyText.setPadding(0, AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 6), 0, 0);
          emptyCard.addView(emptyText);
          emptyLayout.addView(emptyCard);
          ((MarketActivity) ((TaskRunnable) source).target).listContainer.addView(emptyLayout);
          return;
        }
        for (int index = 0; index < arrayData.length(); index++) {
          final JSONObject activity = arrayData.optJSONObject(index);
          // Entries that are not JSON objects are skipped silently, so the rendered count can be
          // lower than the array length.
          if (activity == null) continue;
          final android.widget.LinearLayout itemLayout = AppUtil.createColumn(((MarketActivity) ((TaskRunnable) source).target));
          final LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(-1, -2);
          itemLp.bottomMargin = AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 12);
          itemLayout.setLayoutParams(itemLp);
          final int joined = activity.optInt("joined", 0);
          final int capacity = activity.optInt("capacity", 0);
          // A capacity of 0 or below means no limit, so full stays false; with capacity 20 and
          // joined 20 the entry counts as full.
          final boolean full = capacity > 0 && joined >= capacity;
          final boolean isJoined = activity.optBoolean("is_joined", false);
          final android.widget.LinearLayout main = AppUtil.createColumn(((MarketActivity) ((TaskRunnable) source).target));
          main.setBackground(AppUtil.createOutlinedBackground(((MarketActivity) ((TaskRunnable) source).target), 0xffe8f5fd, 0xffc9a227, 13));
          AppUtil.setPaddingDp(main, ((MarketActivity) ((TaskRunnable) source).target), 14, 12, 14, 12);
          final TextView title = AppUtil.createTitle(((MarketActivity) ((TaskRunnable) source).target), activity.optString("title", "\u65e7\u7269\u5e02\u96c6"), 13.5f, 0xff45455b);
          main.addView(title);
          final String timeBlock = activity.optString("start_at", "");
          final String endTime = activity.optString("end_at", "");
          // For an ISO-style value shaped yyyy-MM-ddTHH:mm..., characters 5 to 15 give
          // MM-ddTHH:mm, and the T becomes a space; values shorter than 16 characters are shown
          // unchanged.
          final String startShort = timeBlock.length() >= 16 ? timeBlock.substring(5, 16).replace('T', ' ') : timeBlock;
          // Only the HH:mm part of the end time is kept because the start already carries the day;
          // an end value shorter than 16 characters drops the range suffix entirely.
          final String endShort = endTime.length() >= 16 ? endTime.substring(11, 16) : "";
          // The label joins the start, the optional end, a line break, the location with a
          // fallback text, and the stall limit; the stall limit appears only when capacity is
          // positive.
          final TextView time = AppUtil.createLabel(((MarketActivity) ((TaskRunnable) source).target), startShort + (endShort.length() > 0 ? "\u2013" + endShort : "") + "\n" + activity.optString("location", "\u5c0f\u533a\u5185") + (capacity > 0 ? " \u00b7 \u9650 " + capacity + " \u4e2a\u644a\u4f4d" : ""), 11, 0xff5e5e70, false);
          time.setLineSpacing(AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 4), 1);
          time.setPadding(0, AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 6), 0, 0);
          main.addView(time);
          final String description = activity.optString("description", "");
          // The description row is added only for a non-empty description, so entries without one
          // are shorter.
          if (description.length() > 0) {
            final TextView descView = AppUtil.createLabel(((MarketActivity) ((TaskRunnable) source).target), description, 11
                , 0xff5e5e70, false);
            descView.setLineSpacing(AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 4), 1);
            descView.setPadding(0, AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 6), 0, 0);
            main.addView(descView);
          }
          final LinearLayout.LayoutParams mainLp = new LinearLayout.LayoutParams(-1, -2);
          mainLp.bottomMargin = AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 9);
          // main is added with its own params carrying the 9dp gap between the card and the status
          // row.
          itemLayout.addView(main, mainLp);

          final android.widget.LinearLayout statusRow = AppUtil.createRow(((MarketActivity) ((TaskRunnable) source).target));
          statusRow.setPadding(0, AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 2), 0, AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 8));
          final TextView rowLeft = AppUtil.createLabel(((MarketActivity) ((TaskRunnable) source).target), "\u62a5\u540d\u6446\u644a", 12.5f, 0xff8a8a99, false);
          statusRow.addView(rowLeft, new LinearLayout.LayoutParams(0, -2, 1));
          final TextView rowRight = AppUtil.createLabel(((MarketActivity) ((TaskRunnable) source).target), "\u5df2\u6709 " + joined + " \u4f4d\u90bb\u5c45\u62a5\u540d", 12.5f, 0xff8a8a99, false);
          statusRow.addView(rowRight);
          itemLayout.addView(statusRow);

          final android.widget.LinearLayout actionRow = AppUtil.createRow(((MarketActivity) ((TaskRunnable) source).target));
          actionRow.setBackground(AppUtil.createOutlinedBackground(((MarketActivity) ((TaskRunnable) source).target), 0xffffffff, 0xffe4e4ea, 999));
          AppUtil.setPaddingDp(actionRow, ((MarketActivity) ((TaskRunnable) source).target), 14, 10, 14, 10);
          actionRow.setClickable(true);
          final TextView iconView = AppUtil.createLabel(((MarketActivity) ((TaskRunnable) source).target), "\uD83D\uDCCC", 25.5f, 0xff45455b, false);
          iconView.setGravity(Gravity.CENTER);
          iconView.setBackground(AppUtil.createRoundedBackground(((MarketActivity) ((TaskRunnable) source).target), 0xffe8f5fd, 9));
          actionRow.addView(iconView, new LinearLayout.LayoutParams(AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 54), AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 54)));
          final android.widget.LinearLayout actionText = AppUtil.createColumn(((MarketActivity) ((TaskRunnable) source).target));
          final LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1);
          textLp.leftMargin = AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 10);
          textLp.rightMargin = AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 8);
          final TextView actionTitle = AppUtil.createTitle(((MarketActivity) ((TaskRunnable) source).target), isJoined ? "\u53d6\u6d88\u62a5\u540d" : "\u6211\u8981\u52a0\u5165\u5e02\u96c6", 13.5f, 0xff45455b);
          actionText.addView(actionTitle);
          final TextView actionHint = AppUtil.createLabel(((MarketActivity) ((TaskRunnable) source).target), isJoined ? "\u70b9\u4e00\u4e0b\u53d6\u6d88\u644a\u4f4d\uff0c\u540d\u989d\u8ba9\u7ed9\u90bb\u5c45" : "\u5e26\u95f2\u7f6e\u6765\u6446\u644a\uff0c\u684c\u6905\u548c\u906e\u9633\u68da\u7269\u4e1a\u63d0\u4f9b", 11, 0xff8a8a99, false);
          actionHint.setPadding(0, AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 3), 0, 0);
          actionHint.setLineSpacing(AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 2), 1);
          actionText.addView(actionHint);
          actionRow.addView(actionText, textLp);
          // isJoined is checked before full, so a user who joined a market that is now full still
          // sees the joined label rather than the full label.
          final String rightText = isJoined ? "\u5df2\u62a5\u540d" : (full ? "\u540d\u989d\u5df2\u6ee1" : "\u62a5\u540d");
          // rightSolid covers both non-actionable states, which share a gray outlined pill; the
          // open state gets a dark filled pill with white text and the last createLabel flag set
          // true.
          final boolean rightSolid = isJoined || full;
          final TextView actionRight = AppUtil.createLabel(((MarketActivity) ((TaskRunnable) source).target), rightText, 11.5f, rightSolid ? 0xff8a8a99 : 0xffffffff, !rightSolid);
          if (rightSolid) {
            actionRight.setBackground(AppUtil.createOutlinedBackground(((MarketActivity) ((TaskRunnable) source).target), 0xffffffff, 0xffe4e4ea, 999));
          } else {
            actionRight.setBackground(AppUtil.createRoundedBackground(((MarketActivity) ((TaskRunnable) source).target), 0xff45455b, 999));
          }
          actionRight.setPadding(AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 10), AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 5), AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 10), AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 5));
          actionRow.addView(actionRight);
          // The listener receives the full and isJoined values from this render plus the raw entry
          // JSON; stale values are replaced because every reload rebuilds the rows.
          actionRow.setOnClickListener(new MarketJoinClickListener(((MarketActivity) ((TaskRunnable) source).target), full, isJoined, activity));
          itemLayout.addView(actionRow);

          ((MarketActivity) ((TaskRunnable) source).target).listContainer.addView(itemLayout);
        }
        // A note card with two info rows is appended after all market entries.
        final android.widget.LinearLayout noteLayout = AppUtil.createColumn(((MarketActivity) ((TaskRunnable) source).target));
        noteLayout.setBackground(AppUtil.createOutlinedBackground(((MarketActivity) ((TaskRunnable) source).target), 0xffffffff, 0xffe4e4ea, 14));
        AppUtil.setPaddingDp(noteLayout, ((MarketActivity) ((TaskRunnable) source).target), 14, 12, 14, 12);
        noteLayout.addView(((MarketActivity) ((TaskRunnable) source).target).buildInfoRow("\u6446\u4ec0\u4e48", "\u95f2\u7f6e\u4e66\u7c4d\u3001\u73a9\u5177\u3001\u5c0f\u5bb6\u7535\u3001\u7eff\u690d\u90fd\u53ef\u4ee5\uff1b\u4e0d\u5356\u98df\u54c1\u4e0e\u6d3b\u4f53\u3002", true));
        noteLayout.addView(((MarketActivity) ((TaskRunnable) source).target).buildInfoRow("\u600e\u4e48\u62a5\u540d", "\u62a5\u540d\u540e\u7ba1\u7406\u5458\u4f1a\u6392\u644a\u4f4d\uff0c\u5230\u573a\u627e\u7269\u4e1a\u7b7e\u5230\u5373\u53ef\u3002", false));
        ((MarketActivity) ((TaskRunnable) source).target).listContainer.addView(noteLayout);
        break;
      }
      case 3: {
        // Case 3 handles a failed market load; loading is cleared before the auth check so a retry
        // can start.
        final Exception error = (Exception) data;
        ((MarketActivity) ((TaskRunnable) source).target).loading = false;
        if (!AppUtil.handleAuthError(((MarketActivity) ((TaskRunnable) source).target), error)) {
          ((MarketActivity) ((TaskRunnable) source).target).listContainer.removeAllViews();
          final ViewGroup errorLayout = AppUtil.createStateContainer(((MarketActivity) ((TaskRunnable) source).target), 24);
          final android.widget.LinearLayout errorCard = AppUtil.createColumn(((MarketActivity) ((TaskRunnable) source).target));
          errorCard.setGravity(Gravity.CENTER);
          final TextView title = AppUtil.createTitle(((MarketActivity) ((TaskRunnable) source).target), "\u5e02\u96c6\u52a0\u8f7d\u5931\u8d25", 14, 0xff45455b);
          errorCard.addView(title);
          // A null exception message falls back to fixed text; otherwise the exception's message
          // is shown as is.
          final TextView message = AppUtil.createLabel(((MarketActivity) ((TaskRunnable) source).target), error.getMessage() == null ? "\u7a0d\u540e\u518d\u8bd5" : error.getMessage(), 12, 0xff8a8a99, false);
          message.setGravity(Gravity.CENTER);
          message.setPadding(0, AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 6), 0, 0);
          errorCard.addView(message);
          final TextView retryBtn = AppUtil.createLabel(((MarketActivity) ((TaskRunnable) source).target), "\u70b9\u6b64\u91cd\u8bd5", 13, 0xff0fa7ea, true);
          retryBtn.setPadding(0, AppUtil.dp(((MarketActivity) ((TaskRunnable) source).target), 10), 0, 0);
          errorCard.addView(retryBtn);
          // The whole card is the retry target, not only the retry label; the click goes to
          // MarketClickListener with action 2.
          errorCard.setClickable(true);
          errorCard.setOnClickListener(new MarketClickListener(((MarketActivity) ((TaskRunnable) source).target), 2));
          errorLayout.addView(errorCard);
          ((MarketActivity) ((TaskRunnable) source).target).listContainer.addView(errorLayout);
        }
        break;
      }
      case 4: {
        // Case 4 receives the join/cancel response: joined true gives a toast with count (0 if
        // missing), otherwise the cancel toast; the market is then reloaded so counts and button
        // states reflect the change.
        AppUtil.showToast(((MarketActivity) ((ActivityActionTask) source).target)
            , ((JSONObject) data).optBoolean("joined", false)
            ? "\u62a5\u540d\u6210\u529f\uff0c\u5df2\u6709 " + ((JSONObject) data).optInt("count", 0) + " \u4f4d\u90bb\u5c45"
            : "\u5df2\u53d6\u6d88\u62a5\u540d");
        ((MarketActivity) ((ActivityActionTask) source).target).loadMarket();
        break;
      }
      case 5: {
        final Exception error = (Exception) data;
        // Case 5 is a failed join or cancel; only non-auth errors produce a toast, with a fixed
        // fallback for a null message.
        if (!AppUtil.handleAuthError(((MarketActivity) ((ActivityActionTask) source).target), error)) {
          AppUtil.showToast(((MarketActivity) ((ActivityActionTask) source).target), error.getMessage() == null ? "\u64cd\u4f5c\u5931\u8d25" : error.getMessage());
        }
        break;
      }
      case 6: {
        final Exception error = (Exception) data;
        // Only unauthorized errors act here, and only while refreshing is false; refreshing is set
        // before handleAuthError so later failures are ignored while it stays set. Other errors
        // produce no UI at all.
        if (ApiClient.isUnauthorized(error) && !((MeDataTask) source).activity.refreshing) {
          ((MeDataTask) source).activity.refreshing = true;
          AppUtil.handleAuthError(((MeDataTask) source).activity, error);
        }
        break;
      }
      case 7: {
        // When requireLogin returns true nothing more happens; otherwise data is the tapped
        // FrameLayout, which gets haptic feedback before PublishActivity starts.
        if (!MeActivity.requireLogin(((MeActivity) source))) {
          AppUtil.performHaptic((FrameLayout) data, 1);
          ((MeActivity) source).startActivity(new Intent(((MeActivity) source), PublishActivity.class));
        }
        break;
      }
      case 8: {
        final Exception error = (Exception) data;
        // Case 8 is posted by case 9 with that task as source, so the MerchantActivity sits one
        // level further down in source.source.
        if (!AppUtil.handleAuthError(((MerchantActivity) (((NicknameSubmitTask) source).source)), error)) {
          AppUtil.showToast(((MerchantActivity) (((NicknameSubmitTask) source).source)), "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25");
        }
        break;
      }
      case 9: {
        // Case 9 decodes and compresses the Uri in data, uploads it, and records the returned URL;
        // the handler and list are read up front so both outcomes can use them.
        final Handler handler = ((MerchantActivity) source).mainHandler;
        final ArrayList<String> pathsRef = ((MerchantActivity) source).photoPaths;
        try {
          final ImageData data1 = AppUtil.decodeUriCompressed(((MerchantActivity) source), (Uri) data, 1600, 90, 90, 800 * 1024);
          // A null decode result becomes an exception, so it takes the same failure path as upload
          // errors.
          if (data1 == null) throw new Exception("\u56fe\u7247\u8bfb\u53d6\u5931\u8d25");
          final String url1 = ApiClient.getInstance(((MerchantActivity) source)).uploadImage(data1.bytes, "cert.jpg");
          // At most three URLs are kept: a null or empty URL is dropped, and when three are
          // already stored a later upload still completes but is not recorded.
          if (url1 != null && url1.length() > 0 && pathsRef.size() < 3) pathsRef.add(url1);
          // Success is posted as TaskRunnable kind 24 even when the URL was not added to the list.
          handler.post(new TaskRunnable(24, this));
        } catch (Exception e3) {
          // Failures go to kind 8 with this task as source, which case 8 unwraps to reach the
          // activity.
          handler.post(new NicknameSubmitTask(this, e3, 8));
        }
        break;
      }
      case 10: {
        // Case 10 shows the message string from data and then reloads the merchant auth status so
        // the screen reflects the submission.
        AppUtil.showToast(((MerchantActivity) ((ActionRunnable3) source).holder), ((String) data));
        ((MerchantActivity) ((ActionRunnable3) source).holder).loadAuthStatus();
        break;
      }
      case 11: {
        final Exception error = (Exception) data;
        // Case 11 is a failed merchant submission: auth errors are left to handleAuthError, and
        // the rest are toasted with a fallback for a null message.
        if (!AppUtil.handleAuthError(((MerchantActivity) ((ActionRunnable3) source).holder), error)) {
          AppUtil.showToast(((MerchantActivity) ((ActionRunnable3) source).holder), error.getMessage() == null ? "\u63d0\u4ea4\u5931\u8d25" : error.getMessage());
        }
        break;
      }
      case 12: {
        // Case 12 renders conversation rows from a JSONArray into the messages list.
        final MessagesActivity messages = ((MessagesLoadTask) source).activity;
        messages.loading = false;
        final JSONArray rowsData = (JSONArray) data;
        // The list is cleared before rebuilding, and postToGroup is called on the emptied
        // container before any rows are added.
        messages.listContainer.removeAllViews();
        ViewAnimations.postToGroup(messages, messages.listContainer);
        // A null or empty array leaves the list empty with no placeholder, unlike the market
        // screen.
        if (rowsData != null && rowsData.length() != 0) {
          for (int index = 0; index < rowsData.length(); index++) {
            final JSONObject row = rowsData.optJSONObject(index);
            if (row == null) continue;
            final ViewGroup container = messages.listContainer;
            // The other party is read from other, then from peer; when neither exists, the row's
            // own nickname field is used.
            JSONObject peer = row.optJSONObject("other");
            if (peer == null) {
              peer = row.optJSONObject("peer");
            }
            // name is never empty because the fallback text stays whenever the nickname is empty,
            // so the substring(0, 1) for the avatar below cannot throw.
            String name = "\u90bb\u5c45";
            final String nickname = peer != null ? peer.optString("nickname", "") : row.optString("nickname", "");
            if (nickname.length() > 0) {
              name = nickname;
            }
            final android.widget.LinearLayout rowLayout = AppUtil.createRow(messages);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            rowLayout.setBackground(AppUtil.createOutlinedBackground(messages, 0xffffffff, 0xffe4e4ea, 999));
            rowLayout.setClickable(true);
            rowLayout.setMinimumHeight(AppUtil.dp(messages, 56));
            AppUtil.setPaddingDp(rowLayout, messages, 14, 7, 14, 7);
            final TextView avatar = AppUtil.createLabel(messages, name.substring(0, 1), 17, 0xff45455b, true);
            avatar.setGravity(Gravity.CENTER);
            // The avatar colour comes from the palette by row index, so colours follow list
            // position rather than the person.
            avatar.setBackground(AppUtil.createRoundedBackground(messages, AppUtil.avatarPalette(index)[0], 999));
            rowLayout.addView(avatar, new LinearLayout.LayoutParams(AppUtil.dp(messages, 34), AppUtil.dp(messages, 34)));
            final android.widget.LinearLayout textColumn = AppUtil.createColumn(messages);
            final TextView nameView = AppUtil.createLabel(messages, name, 15, 0xff45455b, true);
            nameView.setSingleLine(true);
            // One TruncateAt value is shared by the name and preview views; both are single-line
            // and cut at the end.
            final TextUtils.TruncateAt truncate = TextUtils.TruncateAt.END;
            nameView.setEllipsize(truncate);
            textColumn.addView(nameView);
            // last_message is preferred, then last_message_text; when both are empty a fixed
            // greeting text is shown instead.
            String lastMessage = row.optString("last_message", row.optString("last_message_text", ""));
            if (lastMessage.length() == 0) {
              lastMessage = "\u8fd8\u6ca1\u6709\u6d88\u606f\uff0c\u6253\u4e2a\u62db\u547c\u5427";
            }
            final TextView preview = AppUtil.createLabel(messages, lastMessage, 12, 0xff8a8a99, false);
            preview.setSingleLine(true);
            preview.setEllipsize(truncate);
            preview.setPadding(0, AppUtil.dp(messages, 4), 0, 0);
            textColumn.addView(preview);
            final LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1);
            textLp.leftMargin = AppUtil.dp(messages, 10);
            textLp.rightMargin = AppUtil.dp(messages, 8);
            rowLayout.addView(textColumn, textLp);
            final android.widget.LinearLayout sideColumn = AppUtil.createColumn(messages);
            sideColumn.setGravity(Gravity.END);
            final String timeText = row.optString("time_text", "");
            // The time label is added only when present, so the side column can end up empty.
            if (timeText.length() > 0) {
              sideColumn.addView(AppUtil.createLabel(messages, timeText, 11, 0xff8a8a99, false));
            }
            // unread is read first, then unread_count, defaulting to 0; the badge appears only for
            // a positive count.
            final int unread = row.optInt("unread", row.optInt("unread_count", 0));
            if (unread > 0) {
              // Counts above 99 collapse to 99+, so 150 shows as 99+ while 42 shows as 42.
              final TextView badge = AppUtil.createLabel(messages, unread > 99 ? "99+" : String.valueOf(unread), 11, 0xffffffff, true);
              badge.setGravity(Gravity.CENTER);
              badge.setBackground(AppUtil.createRoundedBackground(messages, 0xffff3b30, 999));
              badge.setPadding(AppUtil.dp(messages, 5), AppUtil.dp(messages, 2), AppUtil.dp(messages, 5), AppUtil.dp(messages, 2));
              final LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(-2, -2);
              badgeLp.topMargin = AppUtil.dp(messages, 5);
              sideColumn.addView(badge, badgeLp);
            }
            rowLayout.addView(sideColumn, new LinearLayout.LayoutParams(-2, -2));
            // A tap goes to RowClickListener with action 13 and a long press to
            // RowLongClickListener with action 1; both receive the row JSON.
            rowLayout.setOnClickListener(new RowClickListener(messages, row, 13));
            rowLayout.setOnLongClickListener(new RowLongClickListener(messages, row, 1));
            final LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.bottomMargin = AppUtil.dp(messages, 10);
            rowLayout.setLayoutParams(rowLp);
            container.addView(rowLayout);
          }
        }
        break;
      }
      case 13: {
        // Case 13 handles a failed messages load with an error column that replaces the list.
        final Exception error = (Exception) data;
        ((MessagesLoadTask) source).activity.loading = false;
        if (!AppUtil.handleAuthError(((MessagesLoadTask) source).activity, error)) {
          ((MessagesLoadTask) source).activity.listContainer.removeAllViews();
          ViewAnimations.postToGroup(((MessagesLoadTask) source).activity, ((MessagesLoadTask) source).activity.listContainer);
          final android.widget.LinearLayout errorLayout = AppUtil.createColumn(((MessagesLoadTask) source).activity);
          errorLayout.setGravity(Gravity.CENTER);
          AppUtil.setPaddingDp(errorLayout, ((MessagesLoadTask) source).activity, 16, 40, 16, 40);
          final TextView message = AppUtil.createLabel(((MessagesLoadTask) source).activity, error.getMessage() == null ? "\u6d88\u606f\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u8fd9\u91cc\u91cd\u8bd5" : error.getMessage(), 13, 0xff8a8a99, false);
          message.setGravity(Gravity.CENTER);
          errorLayout.addView(message);
          final TextView retry = AppUtil.createLabel(((MessagesLoadTask) source).activity, "\u70b9\u6b64\u91cd\u8bd5", 13, 0xff0fa7ea, true);
          retry.setGravity(Gravity.CENTER);
          retry.setPadding(0, AppUtil.dp(((MessagesLoadTask) source).activity, 10), 0, 0);
          errorLayout.addView(retry);
          errorLayout.setClickable(true);
          // The whole error column is clickable, and the click goes to MessagesClickListener with
          // action 1 to retry.
          errorLayout.setOnClickListener(new MessagesClickListener(((MessagesLoadTask) source).activity, 1));
          ((MessagesLoadTask) source).activity.listContainer.addView(errorLayout);
        }
        break;
      }
      case 14: {
        final Exception error = (Exception) data;
        // Case 14 is a failed conversation delete, shown with a plain Toast rather than
        // AppUtil.showToast.
        if (!AppUtil.handleAuthError(((MessagesActivity) ((ActivityActionTask) source).target), error)) {
          Toast.makeText(((MessagesActivity) ((ActivityActionTask) source).target), (error.getMessage() == null ? "\u5220\u9664\u5931\u8d25" : error.getMessage()), Toast.LENGTH_SHORT).show();
        }
        break;
      }
      case 15: {
        ((MissingCommunityActivity) ((ActionRunnable3) source).holder).submitButton.setEnabled(true);
        ((MissingCommunityActivity) ((ActionRunnable3) source).holder).submitButton.setText("\u63d0\u4ea4\u53cd\u9988");
        // Case 15 re-enables and relabels the submit button before the toast; there is no auth
        // check, so every failure is toasted.
        final Exception error = (Exception) data;
        AppUtil.showToast(((MissingCommunityActivity) ((ActionRunnable3) source).holder), (error.getMessage() == null ? "\u63d0\u4ea4\u5931\u8d25\uff0c\u7a0d\u540e\u518d\u8bd5" : error.getMessage()));
        break;
      }
      case 16: {
        ((MuteNoticeActivity) ((TaskRunnable) source).target).loading = false;
        final Exception error = (Exception) data;
        // Case 16 replaces the mute-notice content with an error layout unless handleAuthError
        // takes the error.
        if (!AppUtil.handleAuthError(((MuteNoticeActivity) ((TaskRunnable) source).target), error)) {
          ((MuteNoticeActivity) ((TaskRunnable) source).target).contentLayout.removeAllViews();
          final android.widget.LinearLayout errorLayout = AppUtil.createColumn(((MuteNoticeActivity) ((TaskRunnable) source).target));
          errorLayout.setGravity(Gravity.CENTER);
          AppUtil.setPaddingDp(errorLayout, ((MuteNoticeActivity) (((TaskRunnable) source).target)), 20, 60, 20, 40);
          final TextView errorTitle = AppUtil.createLabel(((MuteNoticeActivity) ((TaskRunnable) source).target), "\u72b6\u6001\u8bfb\u53d6\u5931\u8d25", 15, 0xff45455b, true);
          errorLayout.addView(errorTitle);
          final TextView errorText = AppUtil.createLabel(((MuteNoticeActivity) ((TaskRunnable) source).target), error.getMessage() == null ? "\u7a0d\u540e\u518d\u8bd5" : error.getMessage(), 12, 0xff8a8a99, false);
          errorText.setGravity(Gravity.CENTER);
          errorText.setPadding(0, AppUtil.dp(((MuteNoticeActivity) ((TaskRunnable) source).target), 6), 0, 0);
          errorLayout.addView(errorText);
          final TextView retryBtn = AppUtil.createLabel(((MuteNoticeActivity) ((TaskRunnable) source).target), "\u70b9\u6b64\u91cd\u8bd5", 13, 0xff0fa7ea, true);
          retryBtn.setGravity(Gravity.CENTER);
          retryBtn.setPadding(0, AppUtil.dp(((MuteNoticeActivity) ((TaskRunnable) source).target), 12), 0, 0);
          retryBtn.setClickable(true);
          // Only the retry label is clickable here, unlike the market and messages error cards
          // where the whole container retries.
          retryBtn.setOnClickListener(new MuteNoticeClickListener(((MuteNoticeActivity) ((TaskRunnable) source).target), 2));
          errorLayout.addView(retryBtn);
          ((MuteNoticeActivity) ((TaskRunnable) source).target).contentLayout.addView(errorLayout);
        }
        break;
      }
      case 17: {
        ((FetchTask) source).activity.loading = false;
        final Exception error = (Exception) data;
        // Case 17 passes a title, the message or a network fallback, and true to showMessage after
        // clearing loading.
        if (!AppUtil.handleAuthError(((FetchTask) source).activity, error)) {
          ((FetchTask) source).activity.showMessage("\u4e3b\u9875\u52a0\u8f7d\u5931\u8d25", error.getMessage() == null ? "\u7f51\u7edc\u4e0d\u592a\u987a\u7545" : error.getMessage(), true);
        }
        break;
      }
      case 18: {
        // The view scrolls so the given row's top sits 8dp below the viewport top, clamped at 0; a
        // row at 12px with 8dp = 24px targets 0.
        final int targetY = Math.max(0, ((LinearLayout) data).getTop() - AppUtil.dp(((NeighborActivity) (source)), 8));
        ((NeighborActivity) source).scrollView.smoothScrollTo(0, targetY);
        break;
      }
      case 19: {
        final Exception error = (Exception) data;
        // Case 19 toasts non-auth failures, using the exception message when present.
        if (!AppUtil.handleAuthError(((FetchTask) source).activity, error)) {
          Toast.makeText((((FetchTask) source).activity), (error.getMessage() != null ? error.getMessage() : "\u64cd\u4f5c\u5931\u8d25"), Toast.LENGTH_SHORT).show();
        }
        break;
      }
      case 20: {
        final JSONObject codeData = (JSONObject) data;
        // Case 20 receives the send-code response from case 22, and a non-empty dev_code is typed
        // straight into the code field. Afterwards every branch starts the countdown: retryCount
        // becomes 60, the button is disabled showing 60s, and TaskRunnable kind 29 is posted with
        // the activity after 1000 ms.
        final String devCode = codeData.optString("dev_code", "");
        if (devCode.length() > 0) {
          ((PasswordActivity) ((NicknameSubmitTask) source).source).codeInput.setText(devCode);
          ((PasswordActivity) ((NicknameSubmitTask) source).source).statusView.setText("验证码已自动填入");
        } else if (codeData.optBoolean("whitelist", false)) {
          ((PasswordActivity) ((NicknameSubmitTask) source).source).statusView.setText("验证码已发送");
        } else {
          ((PasswordActivity) ((NicknameSubmitTask) source).source).statusView.setText("验证码已发送");
        }
        ((PasswordActivity) ((NicknameSubmitTask) source).source).retryCount = 60;
        ((PasswordActivity) ((NicknameSubmitTask) source).source).sendCodeButton.setEnabled(false);
        ((PasswordActivity) ((NicknameSubmitTask) source).source).sendCodeButton.setText("60s");
        ((PasswordActivity) ((NicknameSubmitTask) source).source).handler.postDelayed(new TaskRunnable(29, ((NicknameSubmitTask) source).source), 1000);
        break;
      }
      case 21: {
        ((PasswordActivity) ((NicknameSubmitTask) source).source).sendCodeButton.setEnabled(true);
        ((PasswordActivity) ((NicknameSubmitTask) source).source).sendCodeButton.setText("获取验证码");
        final Exception error = (Exception) data;
        // The message is computed once and shown both in the status view and in a toast; the send
        // button is restored first so the user can try again.
        final String msg = error.getMessage() == null ? "发送失败" : error.getMessage();
        ((PasswordActivity) ((NicknameSubmitTask) source).source).statusView.setText(msg);
        Toast.makeText(((PasswordActivity) ((NicknameSubmitTask) source).source), msg, Toast.LENGTH_SHORT).show();
        break;
      }
      case 22: {
        // Case 22 requests a reset code for the phone number in data, with the PasswordActivity as
        // source.
        final Handler sendHandler = ((PasswordActivity) source).handler;
        try {
          final String submitPhone = (String) data;
          final JSONObject body = new JSONObject();
          body.put("phone", submitPhone);
          body.put("purpose", "reset");
          final JSONObject result = ApiClient.getInstance(((PasswordActivity) source)).post("/api/auth/send-code", body);
          // Follow-ups use this task as source, so cases 20 and 21 reach the activity through
          // source.source.
          sendHandler.post(new NicknameSubmitTask(this, result, 20));
        } catch (Exception e) {
          sendHandler.post(new NicknameSubmitTask(this, e, 21));
        }
        break;
      }
      case 23: {
        ((PasswordActivity) (((BackgroundTask) source).owner)).verifying = false;
        ((PasswordActivity) (((BackgroundTask) source).owner)).saveButton.setText("保存");
        final Exception error = (Exception) data;
        // The verifying flag and button label are reset before this point so the form is usable
        // again; the message is prepared here but shown only when handleAuthError declines the
        // error.
        final String message = error.getMessage() == null ? "保存失败" : error.getMessage();
        if (!AppUtil.handleAuthError(((PasswordActivity) (((BackgroundTask) source).owner)), error)) {
          ((PasswordActivity) (((BackgroundTask) source).owner)).showMessage(message);
        }
        break;
      }
      case 24: {
        ((PersonalCenterActivity) (((NicknameSubmitTask) source).source)).savingNickname = false;
        // Case 24 is the failure path of case 25; savingNickname is cleared before the auth check,
        // so it is reset even for auth errors.
        final Exception error = (Exception) data;
        // A handled auth error breaks out early and skips the toast.
        if (AppUtil.handleAuthError(((PersonalCenterActivity) (((NicknameSubmitTask) source).source)), error)) break;
        AppUtil.showToast(((PersonalCenterActivity) (((NicknameSubmitTask) source).source)), error.getMessage() == null ? "保存失败" : error.getMessage());
        break;
      }
      case 25: {
        // Case 25 first checks nickname availability and then saves it, with the
        // PersonalCenterActivity as source and the new nickname in data.
        final String newNickname = (String) data;
        final Handler saveHandler = ((PersonalCenterActivity) source).handler;
        try {
          final HashMap<String, String> params = new HashMap<String, String>();
          params.put("nickname", newNickname);
          final JSONObject check = ApiClient.getInstance(((PersonalCenterActivity) source)).get("/api/auth/nickname-available", params);
          // A response without the available key counts as available, so the save proceeds.
          final boolean available = check.optBoolean("available", true);
          if (!available) {
            // The server's message is preferred; the fixed text is used only when the response
            // carries none.
            final String message = check.optString("message", "这个昵称已经有人用了，换一个吧");
            saveHandler.post(new NicknameUpdateRunnable(this, message));
          } else {
            final JSONObject body = new JSONObject();
            body.put("nickname", newNickname);
            final JSONObject updated = ApiClient.getInstance(((PersonalCenterActivity) source)).patch("/api/auth/profile", body);
            final JSONObject user = updated.optJSONObject("user");
            // The session is re-saved with the current token and the returned user JSON only when
            // the response includes user; success is posted either way.
            if (user != null) AppUtil.saveSession(((PersonalCenterActivity) source), AppUtil.getToken(((PersonalCenterActivity) source)), user.toString());
            saveHandler.post(new NicknameUpdateRunnable(this));
          }
        } catch (Exception e) {
          // Failures from either request go to kind 24 with this task as source.
          saveHandler.post(new NicknameSubmitTask(this, e, 24));
        }
        break;
      }
      case 26:
        // Case 26 fills the profile screen from the JSON in data.
        applyProfile();
        break;
      case 27: {
        // Case 27 only passes the error to handleAuthError; errors it does not handle produce no
        // UI.
        AppUtil.handleAuthError(((PersonalCenterTask) source).activity, (Exception) data);
        break;
      }
      case 28: {
        final Exception error = (Exception) data;
        // Case 28 toasts a failed account deletion unless handleAuthError takes the error.
        if (!AppUtil.handleAuthError(((PersonalCenterTask) source).activity, error)) {
          AppUtil.showToast(((PersonalCenterTask) source).activity, error.getMessage() == null ? "注销失败" : error.getMessage());
        }
        break;
      }
      default: {
        // The default branch runs a community search for PickupRidersActivity and is reached by
        // every kind outside 0 to 28.
        final PickupRidersActivity activity = (PickupRidersActivity) source;
        final Handler runHandler = activity.uiHandler;
        try {
          final String keyword = (String) data;
          // The keyword is URL-encoded as UTF-8, and the request asks for at most 20 results.
          final java.lang.StringBuilder url = (new java.lang.StringBuilder("/api/community-search?q=")).append(URLEncoder.encode(keyword, "UTF-8")).append("&limit=20");
          // Each area filter (city, district, town) is appended only when its activity field is
          // non-empty, each value URL-encoded.
          if (activity.areaName.length() > 0) url.append("&city=").append(URLEncoder.encode(activity.areaName, "UTF-8"));
          if (activity.districtName.length() > 0) url.append("&district=").append(URLEncoder.encode(activity.districtName, "UTF-8"));
          if (activity.address.length() > 0) url.append("&town=").append(URLEncoder.encode(activity.address, "UTF-8"));
          final JSONObject result = ApiClient.getInstance(activity).get(url.toString(), null);
          final JSONArray list = result.optJSONArray("list");
          final boolean degraded = result.optBoolean("degraded", false);
          // total falls back to the list length, or to 0 when the list is absent.
          final int total = result.optInt("total", list == null ? 0 : list.length());
          final boolean out_of_scope = result.optBoolean("out_of_scope", false);
          final JSONObject quota = result.optJSONObject("quota");
          // quota and list may be null here and are passed on as is to PickupSearchResultTask.
          runHandler.post(new PickupSearchResultTask(this, quota, list, degraded, total, out_of_scope));
        } catch (Exception e) {
          // Only an ApiException whose errorCode equals SEARCH_LIMIT sets the flag; every other
          // exception is posted with false.
          final boolean searchLimit = e instanceof ApiException && ("SEARCH_LIMIT".equals(((ApiException) e).errorCode));
          runHandler.post(new AvatarUploadTask(this, searchLimit, e, 2));
        }
        break;
      }
    }
  }

  /**
   * Fills the personal-center rows from the profile JSON in data; a null payload returns early and
   * leaves every view unchanged.
   */
  private void applyProfile() {
    final PersonalCenterActivity activity = ((PersonalCenterTask) source).activity;
    final JSONObject info = (JSONObject) data;
    if (info == null) return;
    final String nickname = info.optString("nickname", "");
    // An empty or missing nickname shows the fallback name instead.
    activity.nicknameValue.setText(nickname.length() == 0 ? "邻居" : nickname);
    final String phone = info.optString("phone", "");
    activity.phoneValue.setText(maskPhone(phone));
    // Community is shown as verified when either the boolean flag is true or the status string is
    // approved.
    final boolean communityApproved = info.optBoolean("community_verified", false)
        || "approved".equals(info.optString("community_status", ""));
    activity.communityAuthStatus.setText(communityApproved ? "已认证" : "未认证");
    activity.communityAuthStatus.setTextColor(communityApproved ? 0xff1d9e75 : 0xff8a8a99);
    // A missing status defaults to none, which like any unknown value gets the fallback label and
    // gray; approved is green, pending is blue and rejected is red.
    final String realnameStatus = info.optString("realname_status", "none");
    activity.realNameAuthStatus.setText("approved".equals(realnameStatus) ? "已认证"
        : "pending".equals(realnameStatus) ? "审核中"
        : "rejected".equals(realnameStatus) ? "未通过" : "未认证");
    activity.realNameAuthStatus.setTextColor("approved".equals(realnameStatus) ? 0xff1d9e75
        : "pending".equals(realnameStatus) ? 0xff0fa7ea
        : "rejected".equals(realnameStatus) ? 0xffff3b30 : 0xff8a8a99);
    // Merchant status uses the same label and colour mapping as the real-name status above.
    final String merchantStatus = info.optString("merchant_status", "none");
    activity.merchantAuthStatus.setText("approved".equals(merchantStatus) ? "已认证"
        : "pending".equals(merchantStatus) ? "审核中"
        : "rejected".equals(merchantStatus) ? "未通过" : "未认证");
    activity.merchantAuthStatus.setTextColor("approved".equals(merchantStatus) ? 0xff1d9e75
        : "pending".equals(merchantStatus) ? 0xff0fa7ea
        : "rejected".equals(merchantStatus) ? 0xffff3b30 : 0xff8a8a99);
  }

  /**
   * An empty value returns the unbound text, and a value under 7 characters is returned unmasked.
   * Anything longer keeps the first 3 and last 4 characters around ****, so 12345678901 becomes
   * 123****8901.
   */
  private static String maskPhone(String value) {
    if (value.length() == 0) return "未绑定";
    if (value.length() < 7) return value;
    return value.substring(0, 3) + "****" + value.substring(value.length() - 4);
  }
}
