/*
 * Runs the publish, real-name, recycle-price and recycle-master screens as a set of numbered
 * steps. Each instance holds a kind, a payload and an owner, and run() branches on the kind. Steps
 * that call ApiClient or process files end by posting a follow-up task to a handler, and usually
 * pass themselves as its owner. The follow-up step then reaches the original activity and
 * container through owner.owner and owner.payload. Success and failure go to neighbouring kinds:
 * 20 leads to 18 or 19, 7 to 5 or 6, and the default branch to 27 or 28. Every cast depends on the
 * kind, so a kind must always be built with the owner and payload types its branch expects.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// Runnable that performs one of several background or UI steps, chosen by kind.
public class DeferredTask implements Runnable {
  /**
   * Picks the branch in run(). The Context constructor always sets 14. Any value the switch does
   * not list, such as 29 or -1, falls into the default branch, which requests the recycle masters.
   */
  public final int kind;
  /**
   * Input for the step, depending on kind: a Context, a JSON response, an exception, a File, a
   * Uri, an image list or a string. A chained step also reads its loader's payload, for example to
   * find the LinearLayout it must fill.
   */
  public final Object payload;
  /**
   * What the step acts for: an activity, a listener, a helper task, or the DeferredTask that
   * posted this one. Chained steps cast owner.owner to reach the activity.
   */
  public final Object owner;

  /**
   * Builds the push-settings sync step, kind 14. The given runnable is posted to the main looper
   * once the sync ends, whether or not the request succeeded.
   */
  public DeferredTask(Context context, TaskRunnable runnable) {
    this.kind = 14;
    this.payload = context;
    this.owner = runnable;
  }

  /**
   * The argument order is owner, payload, kind. Follow-up posts such as new DeferredTask(this,
   * result, 18) depend on it to make the posting task the owner.
   */
  public DeferredTask(Object owner, Object payload, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
  }

  /**
   * Kind 17 has a BackgroundTask owner whose own owner is the RealnameActivity. The toast appears
   * only when UiHelper.handleAuthError returns false. An exception without a message falls back to
   * the fixed failure text.
   */
  private final void handleRealnameError() {
    BackgroundTask task = (BackgroundTask) this.owner;
    RealnameActivity activity = (RealnameActivity) task.owner;
    Throwable error = (Exception) this.payload;
    if (UiHelper.handleAuthError(activity, error)) {
      return;
    }
    UiHelper.showToast((RealnameActivity) task.owner, error.getMessage() == null ? "提交失败" : error.getMessage());
  }

  /**
   * Kind 20 fetches neighbours' price reports for the activity's regionId. It posts kind 18 with
   * the JSON or kind 19 with the exception, passing this loader as owner. Those steps read the
   * activity from this task's owner and the target LinearLayout from its payload, so a kind 20
   * task must be created with that container as payload.
   */
  private final void loadFeedback() {
    RecycleBoardActivity activity = (RecycleBoardActivity) this.owner;
    Handler handler = activity.handler;

    try {
      JSONObject result = ApiClient.getInstance(activity).get("/api/recycle/feedback?region_id=" + activity.regionId, null);
      handler.post(new DeferredTask(this, result, 18));
    } catch (Exception e) {
      handler.post(new DeferredTask(this, e, 19));
    }
  }

  /**
   * Kind 18 resets the activity's initialized flag, empties the container and adds one card per
   * non-null entry in "list". A null entry is skipped without leaving a gap.
   */
  private final void renderOffers() {
    DeferredTask loader = (DeferredTask) this.owner;
    RecycleBoardActivity activity = (RecycleBoardActivity) loader.owner;
    activity.initialized = false;
    ViewGroup container = (LinearLayout) loader.payload;
    JSONArray offers = ((JSONObject) this.payload).optJSONArray("list");
    container.removeAllViews();
    if (offers != null && offers.length() != 0) {
      for (int i = 0; i < offers.length(); ++i) {
        JSONObject offer = offers.optJSONObject(i);
        if (offer != null) {
          LinearLayout card = UiHelper.createVerticalLayout(activity);
          card.setBackground(UiHelper.strokedRoundDrawable(activity, -1, -1776406, 14));
          UiHelper.setPaddingDp(card, activity, 14, 11, 14, 11);
          // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the cards span the width and wrap their
          // height.
          LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
          cardParams.bottomMargin = UiHelper.dp(activity, 9);
          card.setLayoutParams(cardParams);
          LinearLayout headerRow = UiHelper.createHorizontalLayout(activity);
          headerRow.setGravity(Gravity.CENTER_VERTICAL);
          // The header joins name, price and unit. Name "Copper", price "30" and unit "元/斤" give
          // "Copper  ¥30 / 斤" because "元/" is stripped. A missing unit defaults to 斤. The 0-width,
          // weight-1 params let this text take the space the time label leaves.
          headerRow.addView(UiHelper.createTextView(activity,
              offer.optString("category_name", "") + "  ¥" + offer.optString("price", "") + " / "
                  + offer.optString("unit", "斤").replace("元/", ""), 15.0F, -2534097, true),
              new LinearLayout.LayoutParams(0, -2, 1.0F));
          headerRow.addView(UiHelper.createTextView(activity,
              offer.optString("nickname", "邻居") + " · " + offer.optString("time_text", ""), 10.0F, -7697767, false));
          card.addView(headerRow);
          String note = offer.optString("note", "");
          // The note line is added only for a non-empty note, so cards without one stay two rows
          // shorter.
          if (note.length() > 0) {
            TextView noteView = UiHelper.createTextView(activity, note, 11.0F, -7697767, false);
            noteView.setPadding(0, UiHelper.dp(activity, 5), 0, 0);
            card.addView(noteView);
          }

          container.addView(card);
        }
      }
      // Returning here skips the empty-state block. That block runs only when "list" is null or
      // has length 0.
      return;
    }

    // The hint tells the user to report a price; new reports appear here only after they pass
    // review.
    LinearLayout emptyView = UiHelper.createVerticalLayout(activity);
    emptyView.setGravity(Gravity.CENTER);
    UiHelper.setPaddingDp(emptyView, activity, 8, 30, 8, 30);
    emptyView.addView(UiHelper.createTextView(activity, "还没有邻居报过价", 13.0F, -12237477, true));
    emptyView.addView(UiHelper.createTextView(activity, "点下面「我也报个价」，审核通过后出现在这里", 11.0F, -7697767, false));
    container.addView(emptyView);
  }

  /**
   * Kind 19 appends the error text to the container without clearing it first, so any views
   * already there stay above the message. The activity's initialized flag is reset just as in kind
   * 18.
   */
  private final void showBoardLoadError() {
    DeferredTask loader = (DeferredTask) this.owner;
    RecycleBoardActivity activity = (RecycleBoardActivity) loader.owner;
    activity.initialized = false;
    ViewGroup container = (LinearLayout) loader.payload;
    String message = "加载失败：" + ((Exception) this.payload).getMessage();
    container.addView(UiHelper.createTextView(activity, message, 12.0F, -7697767, false));
  }

  /**
   * Kind 21 uses the server's message or a default. With a SubmitMorphButton it lets the button
   * finish and then run ActivityWrapper(14). Without one it dismisses the dialog only if it is
   * still showing. The long toast appears in both cases. The owner's container must hold the
   * AlertDialog and its label the button or null.
   */
  private final void showSubmitSuccess() {
    String message = ((JSONObject) this.payload).optString("message", "已提交，等审核");
    DocOrFeedbackTask task = (DocOrFeedbackTask) this.owner;
    Dialog dialog = (AlertDialog) task.container;
    SubmitMorphButton button = (SubmitMorphButton) task.label;
    if (button != null) {
      button.finishThen(new ActivityWrapper(14, this));
    } else if (dialog.isShowing()) {
      dialog.dismiss();
    }

    Toast.makeText(task.activity, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Kind 22 puts the error text on the button when there is one, otherwise in a long toast. Both
   * paths replace a null message with the same fallback.
   */
  private final void showSubmitFailure() {
    Throwable error = (Throwable) this.payload;
    DocOrFeedbackTask task = (DocOrFeedbackTask) this.owner;
    SubmitMorphButton button = (SubmitMorphButton) task.label;
    String fallback = "提交失败，请重试";
    if (button != null) {
      button.showMessage(error.getMessage() != null ? error.getMessage() : fallback);
      return;
    }

    Toast.makeText(task.activity, error.getMessage() != null ? error.getMessage() : fallback, Toast.LENGTH_LONG).show();
  }

  /**
   * Kind 24 builds the price report from the activity's current selection. region_id is
   * selectedIndex, which renderPriceBoard sets from the region id. The price comes from the
   * payload string, and the note from the listener's phone field. Success goes to
   * ActivityWrapper(15). Any failure, including a NumberFormatException from a payload such as
   * "abc", goes to kind 23.
   */
  private final void submitFeedback() {
    PriceSubmitListener listener = (PriceSubmitListener) this.owner;
    RecyclePriceActivity activity = listener.activity;

    try {
      JSONObject body = new JSONObject();
      body.put("region_id", activity.selectedIndex);
      body.put("category", activity.selectedKey);
      body.put("price", Double.parseDouble((String) this.payload));
      body.put("unit", activity.unitLabel);
      body.put("note", listener.phone.getText().toString().trim());
      ApiClient.getInstance(activity).post("/api/recycle/feedback", body);
      activity.mainHandler.post(new ActivityWrapper(15, this));
    } catch (Exception e) {
      activity.mainHandler.post(new DeferredTask(this, e, 23));
    }
  }

  /**
   * Kind 23's owner is the kind 24 task, whose owner is the PriceSubmitListener. The exception
   * message is shown with no fallback text.
   */
  private final void showFeedbackError() {
    Toast.makeText(((PriceSubmitListener) ((DeferredTask) this.owner).owner).activity, ((Exception) this.payload).getMessage(), Toast.LENGTH_LONG).show();
  }

  /**
   * Kind 25 shows the same toast but reaches the listener through a BackgroundTask owner instead.
   */
  private final void showPriceError() {
    Toast.makeText(((PriceSubmitListener) ((BackgroundTask) this.owner).owner).activity, ((Exception) this.payload).getMessage(), Toast.LENGTH_LONG).show();
  }

  /**
   * Kind 26 stores the price response on the activity, whose payload sits on an ActivityWrapper
   * owner. It then rebuilds resultLayout in order: a header with the region and update time, a
   * grid of category cells or an empty notice, a disclaimer and a share button.
   */
  private final void renderPriceBoard() {
    RecyclePriceActivity activity = (RecyclePriceActivity) ((ActivityWrapper) this.owner).payload;
    activity.priceData = (JSONObject) this.payload;
    ArrayList categoryKeys = activity.keys;
    ArrayList categoryUnits = activity.values;
    ArrayList categoryNames = activity.labels;
    ViewGroup board = activity.resultLayout;
    // priceData has already been replaced at this point, so a missing layout still updates the
    // data; only the drawing is skipped.
    if (board == null) {
      return;
    }
    board.removeAllViews();
    // A null response hides the whole area after clearing it, so an earlier board does not linger.
    if (activity.priceData == null) {
      activity.resultLayout.setVisibility(View.GONE);
      return;
    }
    activity.resultLayout.setVisibility(View.VISIBLE);
    JSONObject region = activity.priceData.optJSONObject("region");
    // A response flagged "exception" shows only the region-pending notice. It returns before the
    // region fields or category lists are touched, so those keep their previous values.
    if (activity.priceData.optBoolean("exception", false)) {
      activity.resultLayout.addView(UiHelper.createTextView(activity, "回收行情", 18.0F, -12237477, true));
      TextView pendingView = UiHelper.createTextView(activity, "当前小区区域待确认", 13.0F, -12237477, true);
      pendingView.setPadding(0, UiHelper.dp(activity, 8), 0, 2);
      activity.resultLayout.addView(pendingView);
      activity.resultLayout.addView(UiHelper.createTextView(activity, "管理员正在确认所属区域，确认后显示当地回收价", 10.5F, -7697767, false));
      return;
    }
    // Without a region object nothing else can be labelled, so the area is hidden.
    if (region == null) {
      activity.resultLayout.setVisibility(View.GONE);
      return;
    }
    // These fields feed later steps. selectedIndex becomes region_id in a kind 24 price report,
    // and selectedValue is the header title below.
    activity.selectedIndex = region.optInt("id", 0);
    activity.selectedValue = region.optString("full_name", "");
    String updatedAt = activity.priceData.optString("updated_at", "");
    String updatedText;
    // Timestamps shorter than 16 characters show no update time. Longer ones are parsed first with
    // milliseconds, then without. Only when both parses fail are month, day and hour:minute cut
    // from positions 5–6, 8–9 and 11–15, which assumes the ISO layout. A parsed date is formatted
    // in the device's default time zone.
    if (updatedAt != null && updatedAt.length() >= 16) {
      Date date = RecyclePriceActivity.parseDate(updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      if (date == null) {
        date = RecyclePriceActivity.parseDate(updatedAt, "yyyy-MM-dd'T'HH:mm:ss'Z'");
      }
      try {
        if (date != null) {
          DateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
          format.setTimeZone(TimeZone.getDefault());
          updatedText = format.format(date);
        } else {
          // Fall back to slicing "MM-dd HH:mm" straight out of the timestamp
          updatedText = updatedAt.substring(5, 7) + "-" + updatedAt.substring(8, 10) + " " + updatedAt.substring(11, 16);
        }
      } catch (Exception e) {
        // Any failure here leaves the time empty, so the subtitle is shown without the update
        // suffix.
        updatedText = "";
      }
    } else {
      updatedText = "";
    }

    // " · 更新于 " and the time are appended only when a non-empty time was worked out.
    StringBuilder subtitle = new StringBuilder("以下为该区域回收参考价");
    if (updatedText.length() > 0) {
      subtitle.append(" · 更新于 ");
      subtitle.append(updatedText);
    }

    LinearLayout header = UiHelper.createHorizontalLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setBackground(UiHelper.roundedDrawable(activity, -1, 14));
    UiHelper.setPaddingDp(header, activity, 14, 14, 14, 14);
    ImageView pinIcon = UiHelper.createIconView(activity, R.drawable.ic_w_pin, -16022336);
    LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(UiHelper.dp(activity, 18), UiHelper.dp(activity, 18));
    pinParams.rightMargin = UiHelper.dp(activity, 10);
    header.addView(pinIcon, pinParams);
    ViewGroup headerText = UiHelper.createVerticalLayout(activity);
    TextView regionView = UiHelper.createTextView(activity, activity.selectedValue, 18.0F, -16022336, true);
    regionView.setSingleLine(true);
    regionView.setEllipsize(TextUtils.TruncateAt.END);
    headerText.addView(regionView);
    TextView subtitleView = UiHelper.createTextView(activity, subtitle.toString(), 12.0F, -7697767, false);
    subtitleView.setPadding(0, UiHelper.dp(activity, 4), 0, 0);
    headerText.addView(subtitleView);
    header.addView(headerText, new LinearLayout.LayoutParams(0, -2, 1.0F));
    activity.resultLayout.addView(header);
    // The key, name and unit lists are cleared and refilled together, so index i refers to the
    // same category in all three. Entries with an empty key or name are left out of these lists,
    // but the grid below still draws every non-null category.
    JSONArray categories = activity.priceData.optJSONArray("categories");
    categoryKeys.clear();
    categoryNames.clear();
    categoryUnits.clear();

    for (int i = 0; categories != null && i < categories.length(); ++i) {
      JSONObject category = categories.optJSONObject(i);
      if (category != null) {
        String key = category.optString("key", "");
        String name = category.optString("name", "");
        if (key.length() != 0 && name.length() != 0) {
          categoryKeys.add(key);
          categoryNames.add(name);
          categoryUnits.add(category.optString("unit", ""));
        }
      }
    }

    // The grid is built only for a non-empty categories array; otherwise the server's empty text
    // takes its place.
    if (categories != null && categories.length() != 0) {
      ArrayList items = new ArrayList<>();
      for (int i = 0; i < categories.length(); ++i) {
        JSONObject category = categories.optJSONObject(i);
        if (category != null) {
          items.add(category);
        }
      }

      LinearLayout grid = UiHelper.createVerticalLayout(activity);
      grid.setBackground(UiHelper.roundedDrawable(activity, -1, 16));
      UiHelper.setPaddingDp(grid, activity, 10, 10, 10, 10);
      LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, -2);
      gridParams.topMargin = UiHelper.dp(activity, 10);
      activity.resultLayout.addView(grid, gridParams);
      // One to three columns, depending on screen width
      int columns = Math.max(1, Math.min(3, activity.getResources().getConfiguration().screenWidthDp / Math.max(1, 108)));
      int index = 0;
      // Each pass fills one row with up to columns cells, and index carries on across rows. 5
      // categories at 3 columns give a row of 3 and then a row of 2.
      while (index < items.size()) {
        LinearLayout row = UiHelper.createHorizontalLayout(activity);
        row.setGravity(Gravity.TOP);
        int filled = 0;
        for (int column = 0; column < columns && index < items.size(); column++, index++) {
          JSONObject category = (JSONObject) items.get(index);
          LinearLayout cell = UiHelper.createVerticalLayout(activity);
          cell.setGravity(Gravity.CENTER);
          cell.setBackground(UiHelper.roundedDrawable(activity, -854021, 12));
          UiHelper.setPaddingDp(cell, activity, 8, 10, 8, 10);
          String key = category.optString("key", "");
          int iconRes;
          // Six known keys get their own icon. Any other key, including an empty one, uses the
          // generic icon.
          if ("copper".equals(key)) {
            iconRes = R.drawable.ic_recycle_copper;
          } else if ("iron".equals(key)) {
            iconRes = R.drawable.ic_recycle_iron;
          } else if ("aluminum".equals(key)) {
            iconRes = R.drawable.ic_recycle_aluminum;
          } else if ("carton".equals(key)) {
            iconRes = R.drawable.ic_recycle_carton;
          } else if ("clothes".equals(key)) {
            iconRes = R.drawable.ic_recycle_clothes;
          } else if ("precious".equals(key)) {
            iconRes = R.drawable.ic_recycle_precious;
          } else {
            iconRes = R.drawable.ic_cat_other;
          }

          cell.addView(UiHelper.createIconView(activity, iconRes, -16022336), new LinearLayout.LayoutParams(UiHelper.dp(activity, 26), UiHelper.dp(activity, 26)));
          TextView nameView = UiHelper.createTextView(activity, category.optString("name", ""), 14.0F, -12237477, false);
          nameView.setGravity(Gravity.CENTER);
          nameView.setMaxLines(2);
          nameView.setEllipsize(TextUtils.TruncateAt.END);
          LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2);
          nameParams.topMargin = UiHelper.dp(activity, 6);
          cell.addView(nameView, nameParams);
          double priceMin = category.optDouble("price_min", 0.0D);
          double priceMax = category.optDouble("price_max", 0.0D);
          String unit = category.optString("unit", "");
          LinearLayout priceRow = UiHelper.createHorizontalLayout(activity);
          priceRow.setGravity(Gravity.CENTER);
          priceRow.setPadding(0, UiHelper.dp(activity, 4), 0, 0);
          // A category whose min and max are both zero or below shows a placeholder instead of a
          // price.
          if (priceMin <= 0.0D && priceMax <= 0.0D) {
            TextView pendingView = UiHelper.createTextView(activity, "待征集", 11.5F, -7697767, false);
            pendingView.setSingleLine(true);
            priceRow.addView(pendingView);
          } else {
            // Shows the midpoint of min and max. When the midpoint is not positive, the larger
            // bound is used: min -4 and max 2 give -1, so 2 is shown.
            double average = (priceMin + priceMax) / 2.0D;
            if (average <= 0.0D) {
              average = Math.max(priceMin, priceMax);
            }
            String priceText;
            // Units containing 克 always get two decimals. Otherwise a value within 0.001 of a
            // whole number drops its decimals (min 2, max 4 gives "3"), and any other value gets
            // one decimal (min 2, max 3 gives "2.5").
            if (unit != null && unit.contains("克")) {
              priceText = String.format(Locale.CHINA, "%.2f", Double.valueOf(average));
            } else if (Math.abs(average - Math.rint(average)) < 0.001D) {
              priceText = String.valueOf((long) Math.rint(average));
            } else {
              priceText = String.format(Locale.US, "%.1f", Double.valueOf(average));
            }

            TextView priceView = UiHelper.createTextView(activity, priceText, 15.0F, -2534097, true);
            priceView.setSingleLine(true);
            priceRow.addView(priceView);
            // The unit label is added only when the category has a unit; a bare number is shown
            // otherwise.
            if (unit.length() > 0) {
              TextView unitView = UiHelper.createMediumTextView(activity, unit, 11.5F, -2534097);
              unitView.setSingleLine(true);
              unitView.setPadding(UiHelper.dp(activity, 2), UiHelper.dp(activity, 2), 0, 0);
              priceRow.addView(unitView);
            }
          }

          cell.addView(priceRow);
          String name = category.optString("name", "");
          cell.setClickable(true);
          // A tap passes this cell's key and name to ActionClickListener with action 5.
          cell.setOnClickListener(new ActionClickListener(activity, key, name, 5));
          // Wrapping the rounded background in a RippleDrawable adds touch feedback. If that
          // throws, the plain rounded background stays.
          try {
            Drawable background = cell.getBackground();
            cell.setBackground(new RippleDrawable(ColorStateList.valueOf(570425344), background, null));
          } catch (Throwable ignored) {
          }
          // Cells share the row equally (width 0, weight 1) at a fixed 112 dp height. Neighbours
          // get 4 dp margins, and the outer edges get none.
          LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, UiHelper.dp(activity, 112), 1.0F);
          cellParams.leftMargin = UiHelper.dp(activity, column == 0 ? 0 : 4);
          cellParams.rightMargin = UiHelper.dp(activity, column == columns - 1 ? 0 : 4);
          row.addView(cell, cellParams);
          filled++;
        }

        // Pad the last row with empty cells so columns stay aligned
        for (; filled < columns; filled++) {
          // With 2 cells in a 3-column row, one spacer of equal weight fills the third slot. The
          // two cells then keep a third of the width each instead of stretching.
          View spacer = new View(activity);
          LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, UiHelper.dp(activity, 1), 1.0F);
          spacerParams.leftMargin = UiHelper.dp(activity, filled == 0 ? 0 : 4);
          spacerParams.rightMargin = UiHelper.dp(activity, filled == columns - 1 ? 0 : 4);
          row.addView(spacer, spacerParams);
        }

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = UiHelper.dp(activity, 8);
        grid.addView(row, rowParams);
      }
    } else {
      // With no categories, the server's empty_text is used, with a built-in default. The outlined
      // verification button is added only when empty_reason is "no_community".
      String emptyText = activity.priceData.optString("empty_text", "");
      String emptyReason = activity.priceData.optString("empty_reason", "");
      TextView emptyView = UiHelper.createTextView(activity, emptyText.length() == 0 ? "本区域行情待更新，管理员正在维护" : emptyText, 11.0F, -7697767, false);
      emptyView.setPadding(0, UiHelper.dp(activity, 8), 0, UiHelper.dp(activity, 12));
      emptyView.setLineSpacing(UiHelper.dp(activity, 4), 1.4F);
      activity.resultLayout.addView(emptyView);
      if ("no_community".equals(emptyReason)) {
        TextView verifyButton = UiHelper.createTextView(activity, "去认证小区", 12.0F, -16022336, true);
        verifyButton.setGravity(Gravity.CENTER);
        verifyButton.setPadding(UiHelper.dp(activity, 16), 0, UiHelper.dp(activity, 16), 0);
        GradientDrawable outline = new GradientDrawable();
        outline.setCornerRadius(UiHelper.dp(activity, 18));
        outline.setStroke(UiHelper.dp(activity, 1), -1776406);
        verifyButton.setBackground(outline);
        verifyButton.setClickable(true);
        verifyButton.setOnClickListener(new RecyclePriceClickListener3(activity, 1));
        LinearLayout.LayoutParams verifyParams = new LinearLayout.LayoutParams(-2, UiHelper.dp(activity, 36));
        verifyParams.bottomMargin = UiHelper.dp(activity, 12);
        activity.resultLayout.addView(verifyButton, verifyParams);
      }
    }

    // The disclaimer and share button are appended whenever a region is present and "exception" is
    // not set, whether or not categories came back.
    LinearLayout disclaimerRow = UiHelper.createHorizontalLayout(activity);
    disclaimerRow.setGravity(Gravity.CENTER_VERTICAL);
    disclaimerRow.setPadding(0, UiHelper.dp(activity, 6), 0, 0);
    disclaimerRow.addView(UiHelper.createTextView(activity, "平台只提供行情数据，不参与回收交易；行情仅供参考，以实际成交价为准", 11.5F, -7697767, false),
        new LinearLayout.LayoutParams(0, -2, 1.0F));
    activity.resultLayout.addView(disclaimerRow);
    LinearLayout shareButton = UiHelper.createHorizontalLayout(activity);
    shareButton.setGravity(Gravity.CENTER);
    shareButton.setBackground(UiHelper.roundedDrawable(activity, -16022336, 999));
    shareButton.setClickable(true);
    shareButton.setOnClickListener(new RecyclePriceClickListener3(activity, 2));
    shareButton.addView(UiHelper.createIconView(activity, R.drawable.ic_w_chat, -1), new LinearLayout.LayoutParams(UiHelper.dp(activity, 20), UiHelper.dp(activity, 20)));
    TextView shareLabel = UiHelper.createMediumTextView(activity, "分享回收价", 15.0F, -1);
    LinearLayout.LayoutParams shareLabelParams = new LinearLayout.LayoutParams(-2, -2);
    shareLabelParams.leftMargin = UiHelper.dp(activity, 8);
    shareButton.addView(shareLabel, shareLabelParams);
    LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(-1, UiHelper.dp(activity, 48));
    shareParams.topMargin = UiHelper.dp(activity, 14);
    activity.resultLayout.addView(shareButton, shareParams);
  }

  /**
   * Kind 27's owner is the default-branch loader, whose payload is the target container and whose
   * owner is the RecycleProvidersActivity. It resets loaded, shows level_note if present, then
   * adds a card per non-null master. It does not clear the container first.
   */
  private final void renderMasters() {
    DeferredTask loader = (DeferredTask) this.owner;
    LinearLayout container = (LinearLayout) loader.payload;
    RecycleProvidersActivity activity = (RecycleProvidersActivity) loader.owner;
    activity.loaded = false;
    JSONObject result = (JSONObject) this.payload;
    String levelNote = result.optString("level_note", "");
    if (levelNote.length() > 0) {
      TextView noteView = UiHelper.createTextView(activity, levelNote, 11.0F, -7697767, false);
      noteView.setPadding(0, 0, 0, UiHelper.dp(activity, 8));
      container.addView(noteView);
    }

    JSONArray masters = result.optJSONArray("masters");
    // A missing or empty masters array falls through to the activity's empty state instead of the
    // cards.
    if (masters != null && masters.length() != 0) {
      for (int i = 0; i < masters.length(); ++i) {
        JSONObject master = masters.optJSONObject(i);
        if (master != null) {
          LinearLayout card = UiHelper.createVerticalLayout(activity);
          card.setBackground(UiHelper.strokedRoundDrawable(activity, -1, -1776406, 14));
          UiHelper.setPaddingDp(card, activity, 16, 12, 16, 12);
          LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
          cardParams.bottomMargin = UiHelper.dp(activity, 10);
          card.setLayoutParams(cardParams);
          LinearLayout headerRow = UiHelper.createHorizontalLayout(activity);
          headerRow.setGravity(Gravity.CENTER_VERTICAL);
          headerRow.addView(UiHelper.createTextView(activity, master.optString("name", "师傅"), 17.0F, -12237477, true),
              new LinearLayout.LayoutParams(0, -2, 1.0F));
          TextView callButton = UiHelper.createTextView(activity, "拨打电话", 12.5F, -1, true);
          callButton.setGravity(Gravity.CENTER);
          callButton.setBackground(UiHelper.roundedDrawable(activity, -15751190, 999));
          callButton.setPadding(UiHelper.dp(activity, 16), 0, UiHelper.dp(activity, 16), 0);
          // The call button and the whole card share RecycleProvidersClickListener with this
          // master, told apart by actions 0 and 1.
          callButton.setOnClickListener(new RecycleProvidersClickListener(activity, master, 0));
          headerRow.addView(callButton, new LinearLayout.LayoutParams(-2, UiHelper.dp(activity, 34)));
          card.addView(headerRow);
          // The region line uses the activity's regionName and falls back to 本区域 when that is
          // empty.
          TextView regionView = UiHelper.createTextView(activity,
              "区域：" + (activity.regionName.length() > 0 ? activity.regionName : "本区域"), 12.0F, -7697767, false);
          regionView.setPadding(0, UiHelper.dp(activity, 6), 0, 0);
          card.addView(regionView);
          TextView phoneView = UiHelper.createTextView(activity, "电话：" + master.optString("phone", ""), 12.0F, -7697767, false);
          phoneView.setPadding(0, UiHelper.dp(activity, 3), 0, 0);
          card.addView(phoneView);
          card.setClickable(true);
          card.setOnClickListener(new RecycleProvidersClickListener(activity, master, 1));
          container.addView(card);
          // Report an impression only once per master
          String impressionKey = "recycle-" + master.optInt("id", 0) + "-" + master.optString("name", "");
          if (activity.seenItems.add(impressionKey)) {
            new Thread(new BackgroundTask(activity, "impression", master, 24)).start();
          }
        }
      }
      return;
    }

    activity.addEmptyState(container, "管理员可在后台「回收行情」里手动添加姓名和电话");
  }

  /**
   * Kind 28 resets loaded and shows the error text through the activity's empty state in the
   * loader's container.
   */
  private final void showMastersError() {
    DeferredTask loader = (DeferredTask) this.owner;
    RecycleProvidersActivity activity = (RecycleProvidersActivity) loader.owner;
    activity.loaded = false;
    activity.addEmptyState((LinearLayout) loader.payload, "加载失败：" + ((Exception) this.payload).getMessage());
  }

  /**
   * Kinds 0 to 16 and the default are handled inline; 17 to 28 call the private methods above. The
   * owner and payload casts in each branch must match what the posting code passed.
   */
  @Override
  public final void run() {
    switch (this.kind) {
    // Kind 0 runs with a PublishActivity owner and a ScrollView payload. Focus leaves both inputs
    // before the scroll, so a focused field does not pull the view back down.
    case 0: {
      PublishActivity activity = (PublishActivity) this.owner;
      if (activity.titleInput != null) {
        activity.titleInput.clearFocus();
      }

      if (activity.descriptionInput != null) {
        activity.descriptionInput.clearFocus();
      }

      ((ScrollView) this.payload).scrollTo(0, 0);
      break;
    }
    // Kind 1 requests the keyboard with flag 1 (SHOW_IMPLICIT), and only if the EditText still has
    // focus when this runs. Errors are ignored.
    case 1: {
      EditText input = (EditText) this.payload;

      try {
        InputMethodManager imm = (InputMethodManager) ((PublishActivity) this.owner).getSystemService("input_method");
        if (imm != null && input.hasFocus()) {
          imm.showSoftInput(input, 1);
        }
      } catch (Exception ignored) {
      }
      break;
    }
    // Kind 2 stores used and limit in lastIndex and maxPhotos, with defaults 0 and 10. Used 10 and
    // limit 10 give "同时在架 10 / 10 · 认证商家可发 100 个" in the warning colour. A limit above 10 drops
    // the merchant note.
    case 2: {
      PublishActivityTask task = (PublishActivityTask) this.owner;
      JSONObject quota = (JSONObject) this.payload;
      task.activity.lastIndex = quota.optInt("used", 0);
      task.activity.maxPhotos = quota.optInt("limit", 10);
      String quotaText = "同时在架 " + task.activity.lastIndex + " / " + task.activity.maxPhotos;
      String hint = task.activity.maxPhotos <= 10
          ? quotaText + " · 认证商家可发 100 个"
          : quotaText;
      task.activity.publishHint.setText(hint);
      PublishActivity activity = task.activity;
      activity.publishHint.setTextColor(activity.lastIndex >= activity.maxPhotos ? -50384 : -7697767);
      break;
    }
    // Kind 3 fills the form from an existing post for editing, then enables publishing. Each value
    // is assigned before the matching populate or refresh call that redraws from it: category
    // before populateCategoryChips, brand before populateBrandChips, the shipping flags before
    // refreshShippingOptions, photos before refreshPhotoGrid.
    case 3: {
      PublishActivity activity = ((PublishActivityTask) this.owner).activity;
      JSONObject post = (JSONObject) this.payload;
      ArrayList photos = activity.photos;
      // Help mode is on only when type is "help"; a missing type counts as "sale".
      activity.setHelpMode("help".equals(post.optString("type", "sale")));
      if (activity.loadingHint != null) {
        String title = post.optString("title", "");
        activity.loadingHint.setSingleLine(false);
        activity.loadingHint.setMaxLines(3);
        StringBuilder hint = new StringBuilder();
        hint.append("编辑中：");
        hint.append(title.length() == 0 ? "未命名内容" : title);
        hint.append("\n· 改价格 / 分类：保存立即生效，无需审核\n· 改标题 / 内容：需管理员重新审核后展示");
        activity.loadingHint.setText(hint.toString());
      }

      activity.titleInput.setText(post.optString("title", ""));
      activity.descriptionInput.setText(post.optString("description", ""));
      activity.updateDescriptionCounter();
      activity.draftDescription = post.optString("condition_level", "");
      // The price text is set only for a positive price, but selectedIndex takes the value in
      // every case, including 0.
      int price = post.optInt("price", 0);
      if (price > 0) {
        activity.setPriceText(price);
      }

      activity.selectedIndex = price;
      // toggleFreeShipping is called only when the post type is "free" and freeShipping is
      // currently false.
      if ("free".equals(post.optString("type", "sale")) && !activity.freeShipping) {
        activity.toggleFreeShipping();
      }

      String category = post.optString("category", "");
      // The help category 求助 is never taken as the selected category. Any other non-empty value is
      // stored, marked custom and shown on the label.
      if (category.length() > 0 && !"求助".equals(category)) {
        activity.selectedCategory = category;
        activity.customCategory = true;
        TextView categoryLabel = activity.categoryLabel;
        if (categoryLabel != null) {
          categoryLabel.setText(category);
        }

        activity.populateCategoryChips();
      }

      activity.selectedSubCategory = post.optString("subcategory", "");
      activity.updateCategoryLabel();
      activity.populateSubCategoryChips();
      // An empty brand shows 无品牌 on the label, while selectedBrand stays empty.
      String brand = activity.selectedBrand = post.optString("brand", "");
      TextView brandLabel = activity.brandLabel;
      if (brandLabel != null) {
        brandLabel.setText(brand.length() == 0 ? "无品牌" : activity.selectedBrand);
      }

      activity.populateBrandChips();
      // Delivery becomes 支持快递 when contact_hint mentions 快递, otherwise 可自取. Missing flags default
      // to pickup true and the other two false.
      activity.shippingMethod = post.optString("contact_hint", "").contains("快递") ? "支持快递" : "可自取";
      activity.refreshDeliveryStyles();
      activity.selfPickupSelected = post.optBoolean("pickup_supported", true);
      activity.expressSelected = post.optBoolean("express_ok", false);
      activity.proxySelected = post.optBoolean("pickup_ok", false);
      activity.refreshShippingOptions();
      // Photos are replaced wholesale by remote PendingImages built from the post's URLs. Empty
      // URLs are skipped, and an images string that fails to parse leaves no photos.
      photos.clear();
      ArrayList imageUrls = new ArrayList<>();
      JSONArray images = post.optJSONArray("images");
      if (images == null) {
        // Images may also arrive as a JSON array encoded in a string
        String imagesText = post.optString("images", "");
        if (imagesText.length() > 0) {
          try {
            images = new JSONArray(imagesText);
          } catch (Exception ignored) {
          }
        }
      }

      for (int i = 0; images != null && i < images.length(); ++i) {
        String url = images.optString(i, "");
        if (url.length() > 0) {
          imageUrls.add(url);
        }
      }

      for (int i = 0; i < imageUrls.size(); ++i) {
        photos.add(new PendingImage(null, (String) imageUrls.get(i), false));
      }

      activity.refreshPhotoGrid();
      TextView photoHint = activity.photoHint;
      if (photoHint != null) {
        photoHint.setText("编辑时原图会保留；点其它照片左下角「设主图」可换主图");
      }

      TextView publishButton = activity.publishButton;
      if (publishButton != null) {
        publishButton.setEnabled(true);
      }
      break;
    }
    // Kind 4 handles a failed edit load. Once handleAuthError declines the error, the hint asks
    // for a retry and a dialog offers retry (ConfirmDialogListener 0) or back (1).
    case 4: {
      PublishActivity activity = ((PublishActivityTask) this.owner).activity;
      Throwable error = (Exception) this.payload;
      if (!UiHelper.handleAuthError(activity, error)) {
        String message = error.getMessage() == null ? "这条内容暂时打不开" : error.getMessage();
        TextView loadingHint = activity.loadingHint;
        if (loadingHint != null) {
          loadingHint.setText("原内容没载入成功，请点「重试」");
        }

        new AlertDialog.Builder(activity).setTitle("没打开要编辑的内容")
            .setMessage(message + "\n\n这里不会退回新建发布的空白页：可以重试，或者返回列表再进去")
            .setNegativeButton("返回", new ConfirmDialogListener(this, 1))
            .setPositiveButton("重试", new ConfirmDialogListener(this, 0)).show();
      }
      break;
    }
    // Kind 5 is the success follow-up of kind 7. The processed file's Uri goes to addPhotos as a
    // one-item list.
    case 5: {
      ArrayList uris = new ArrayList<>();
      uris.add(this.payload);
      PublishActivity activity = (PublishActivity) ((DeferredTask) this.owner).owner;
      activity.addPhotos(uris);
      break;
    }
    // Kind 6 is the failure follow-up of kind 7; it toasts the message or a fallback.
    case 6: {
      PublishActivity activity = (PublishActivity) ((DeferredTask) this.owner).owner;
      Throwable error = (Exception) this.payload;
      UiHelper.showToast(activity, error.getMessage() == null ? "照片处理失败" : error.getMessage());
      break;
    }
    // Kind 7 downsamples a captured photo, adds a watermark with nickname, community name and
    // time, compresses it and writes a new JPEG in the capture directory. It posts kind 5 with the
    // new Uri, and any exception posts kind 6. The source file is deleted only after the new file
    // is written.
    case 7: {
      File file = (File) this.payload;
      PublishActivity activity = (PublishActivity) this.owner;
      Handler handler = activity.mainHandler;

      try {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // Halve the sample size while both sides stay at or above 2000 px
        int sampleSize = 1;
        // For an 8000 x 6000 photo, step 2 gives 4000 x 3000, both at least 2000, so 2 is kept;
        // step 4 gives height 1500, so the loop stops at 2. A photo under 4000 px on either side
        // decodes at full size.
        while (true) {
          int next = sampleSize * 2;
          if (bounds.outWidth / next < 2000 || bounds.outHeight / next < 2000) {
            break;
          }
          sampleSize = next;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
        if (bitmap == null) {
          throw new Exception("照片读取失败");
        }

        // The nickname falls back to 邻居 when the stored user JSON is empty, unparsable or has no
        // nickname.
        String nickname = "邻居";
        try {
          String storedNickname = new JSONObject(UiHelper.getUserJson(activity)).optString("nickname", "");
          if (storedNickname.length() > 0) {
            nickname = storedNickname;
          }
        } catch (Exception ignored) {
        }

        // The watermark time uses the phone's current clock, formatted with a fixed Chinese
        // locale.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        ImageData compressed = UiHelper.compressBitmap(UiHelper.drawWatermark(bitmap, nickname, UiHelper.getCommunityName(activity), timestamp), 1600, 85, 60, 409600);
        if (compressed == null) {
          throw new Exception("照片压缩失败");
        }

        File output = new File(CaptureProvider.getCaptureDir(activity), "upload_" + System.currentTimeMillis() + ".jpg");
        // The stream is closed in finally, so a failed write still releases the file. The
        // exception then reaches the outer catch and posts kind 6.
        FileOutputStream stream = new FileOutputStream(output);
        try {
          stream.write(compressed.first);
        } finally {
          stream.close();
        }

        try {
          file.delete();
        } catch (Exception ignored) {
        }

        Uri uri = Uri.fromFile(output);
        handler.post(new DeferredTask(this, uri, 5));
      } catch (Exception e) {
        handler.post(new DeferredTask(this, e, 6));
      }
      break;
    }
    // Kind 8 is posted by kind 9 on an unauthorized error. It clears uploading before
    // handleAuthError reacts.
    case 8: {
      PublishActivity activity = (PublishActivity) ((DeferredTask) this.owner).owner;
      activity.uploading = false;
      UiHelper.handleAuthError(activity, (Throwable) this.payload);
      break;
    }
    // Kind 9 handles each image in turn. It compresses the image, posts a preview (BackgroundTask
    // 19), uploads it and posts the URL (20). A failed decode or upload posts a message for that
    // image (21) and moves on. An unauthorized error stops the loop and skips the final
    // ActivityWrapper(9). Image numbers in messages start at 1.
    case 9: {
      ArrayList images = (ArrayList) this.payload;
      PublishActivity activity = (PublishActivity) this.owner;
      Handler handler = activity.mainHandler;

      for (int i = 0; i < images.size(); ++i) {
        PendingImage image = (PendingImage) images.get(i);
        try {
          ImageData compressed = UiHelper.decodeUriCompressed(activity, image.uri, 1600, 85, 60, 409600);
          if (compressed != null) {
            Bitmap preview = PublishActivity.decodePreview(activity, compressed.first);
            handler.post(new BackgroundTask(this, image, preview, 19));
            String url = ApiClient.getInstance(activity).uploadImage(compressed.first, "upload.jpg");
            // An empty or null URL counts as a failed upload and lands in the per-image catch
            // below.
            if (url == null || url.length() == 0) {
              throw new Exception("图片上传失败");
            }
            handler.post(new BackgroundTask(this, image, url, 20));
          } else {
            UiHelper.reportError("PublishActivity#compress", new Throwable("compress failed: " + image.uri));
            handler.post(new BackgroundTask(activity, image, "第" + (i + 1) + " 张图片读取失败", 21));
          }
        } catch (Throwable e) {
          if (ApiClient.isUnauthorized(e)) {
            handler.post(new DeferredTask(this, e, 8));
            return;
          }

          UiHelper.reportError("PublishActivity#upload", e);
          String message = e.getMessage() == null ? "图片处理失败，换一张试试" : e.getMessage();
          handler.post(new BackgroundTask(activity, image, message, 21));
        }
      }

      handler.post(new ActivityWrapper(9, this));
      break;
    }
    // Kind 10 handles submit success. It clears submitting and detaches the button before using
    // it. An edit (editId > 0) always sets RESULT_OK and finishes. A new post is tracked first.
    // Risk level A keeps the user on the page with no result set. Level B or no risk sets
    // RESULT_OK and finishes, after the button's animation when one exists.
    case 10: {
      PublishActivity activity = (PublishActivity) ((PostTask) this.owner).activity;
      JSONObject result = (JSONObject) this.payload;
      activity.submitting = false;
      SubmitMorphButton button = activity.photoSource;
      activity.photoSource = null;
      JSONObject risk = result.optJSONObject("risk");
      if (activity.editId > 0) {
        UiHelper.showToast(activity, result.optBoolean("no_review", false) ? "价格 / 分类已更新，无需重新审核" : "修改已提交，管理员审核通过后展示");
        activity.setResult(-1);
        if (button == null) {
          activity.finish();
        } else {
          button.finishThen(new PublishActivityTask(activity, 4));
        }
      } else {
        try {
          EventTracker.track("publish", null);
        } catch (Throwable ignored) {
        }

        // Level A shows a toast and the button message but no result, so the form stays open for
        // changes.
        if (risk != null && "A".equals(risk.optString("level"))) {
          UiHelper.showToast(activity, "内容不符合发布规范，已被拒收；如有异议，请联系管理员");
          if (button != null) {
            button.showMessage("内容不符合发布规则");
          }
        } else {
          if (risk != null && "B".equals(risk.optString("level"))) {
            UiHelper.showToast(activity, "已提交，命中：" + risk.optString("words") + "，需人工复核");
          } else {
            UiHelper.showToast(activity, "已提交，审核通过后会展示给邻居");
          }

          activity.setResult(-1);
          if (button == null) {
            activity.finish();
          } else {
            button.finishThen(new PublishActivityTask(activity, 4));
          }
        }
      }
      break;
    }
    // Kind 11 handles submit failure. Once auth errors are excluded, errorCode picks the reaction.
    // BLURRY_IMAGE marks a photo and scrolls to it. The community codes show the community prompt.
    // BAD_PRICE and QUOTA_EXCEEDED show their hints. The real-name codes open a dialog. Anything
    // else shows a cleaned-up toast and reports the error.
    case 11: {
      PublishActivity activity = (PublishActivity) ((PostTask) this.owner).activity;
      Throwable error = (Throwable) this.payload;
      ArrayList photos = activity.photos;
      activity.submitting = false;
      SubmitMorphButton button = activity.photoSource;
      if (button != null) {
        button.showMessage(error.getMessage() == null ? "提交失败" : error.getMessage());
        activity.photoSource = null;
      }

      if (!UiHelper.handleAuthError(activity, error)) {
        String code;
        if (error instanceof ApiException) {
          code = ((ApiException) error).errorCode;
        } else {
          code = "";
        }

        if ("BLURRY_IMAGE".equals(code)) {
          String message = error.getMessage();
          if (message == null || message.trim().length() == 0) {
            message = "照片太模糊，换一张清晰的";
          }

          try {
            ApiException apiError = (ApiException) error;
            JSONObject meta = apiError.body;
            JSONObject data = apiError.headers;
            JSONObject detail = apiError.details;
            // Metadata comes from details, else headers, else body, else an empty object. Any
            // exception in this block is swallowed, so the toast below still shows.
            if (detail.length() > 0) {
              meta = detail;
            } else if (data.length() > 0) {
              meta = data;
            } else if (meta.length() <= 0) {
              meta = new JSONObject();
            }

            Log.i("PublishBlur", "BLURRY_IMAGE meta=" + meta + " score=" + meta.optString("score", "")
                + " threshold=" + meta.optString("threshold", "") + " index=" + meta.optString("index", ""));
            // Mark the blurry photo; with a single photo it must be that one
            int blurryIndex;
            // With 3 photos and index 1, only photo 1 is marked. With no index and 3 photos the
            // value is -2: every blurry flag is cleared and the grid refresh is skipped.
            if (meta.has("index")) {
              blurryIndex = meta.optInt("index", -1);
            } else if (photos.size() == 1) {
              blurryIndex = 0;
            } else {
              blurryIndex = -2;
            }

            boolean valid = blurryIndex >= 0 && blurryIndex < photos.size();
            for (int i = 0; i < photos.size(); ++i) {
              ((PendingImage) photos.get(i)).blurry = valid && i == blurryIndex;
            }

            Log.i("PublishBlur", "mark=" + blurryIndex + " valid=" + valid + " photos=" + photos.size());
            if (valid) {
              activity.refreshPhotoGrid();
            }
          } catch (Throwable ignored) {
          }

          try {
            if (activity.photoContainer != null) {
              View scroll = activity.scrollView;
              if (scroll != null) {
                // PublishActivityTask 5 is posted on the scroll view only when both the photo
                // container and the scroll view exist.
                scroll.post(new PublishActivityTask(activity, 5));
              }
            }
          } catch (Throwable ignored) {
          }

          UiHelper.showToast(activity, message);
        } else if (!"NO_COMMUNITY".equals(code) && !"COMMUNITY_REQUIRED".equals(code)) {
          if ("BAD_PRICE".equals(code)) {
            activity.showBadPriceHint();
          } else if ("QUOTA_EXCEEDED".equals(code)) {
            activity.showQuotaDialog(error.getMessage());
          } else if (!"REALNAME_REQUIRED".equals(code) && !"REALNAME_PENDING".equals(code)) {
            String message = "";
            if (error.getMessage() != null) {
              message = error.getMessage();
            }

            if (!(error instanceof SocketTimeoutException) && !(error instanceof UnknownHostException)
                && !(error instanceof ConnectException) && !(error instanceof IOException)) {
              if (code.length() > 0 && message.length() == 0) {
                message = "提交失败（" + code + "），请稍后重试";
              } else if (message.length() == 0 || message.startsWith("{") || message.contains("JSONException")
                  || message.contains("Exception") || message.indexOf("\\u") >= 0) {
                // Hide raw or technical server text from the user
                message = "服务器繁忙或网络异常，请重试一次；一直失败请截图联系客服";
              }
            } else {
              message = "网络不太顺畅，请重试一次（填的内容不会丢）";
            }

            UiHelper.reportError("PublishActivity#submit", error);
            UiHelper.showToast(activity, message);
          } else {
            new AlertDialog.Builder(activity).setTitle("发布前需要实名认证")
                .setMessage(error.getMessage() == null ? "完成实名认证后才能在本小区发布" : error.getMessage())
                .setNegativeButton("取消", null)
                .setPositiveButton("去认证", new PublishDialogClickListener(activity, 2)).show();
          }
        } else {
          activity.showCommunityRequired();
        }
      }
      break;
    }
    // Kind 12 handles a failed board post from kind 13. The real-name codes put a short note on
    // the button and open a dialog whose confirm action is DialogClickListener 4. Every other
    // code, CONTENT_BLOCKED included, shows the message on the button if present, else as a toast.
    case 12: {
      PublishActivity activity = (PublishActivity) ((DeferredTask) this.owner).owner;
      activity.submitting = false;
      SubmitMorphButton button = activity.photoSource;
      activity.photoSource = null;
      Throwable error = (Throwable) this.payload;
      String code;
      if (error instanceof ApiException) {
        code = ((ApiException) error).errorCode;
      } else {
        code = "";
      }

      String message;
      if (error.getMessage() != null && error.getMessage().length() != 0) {
        message = error.getMessage();
      } else {
        message = "发送失败，请重试";
      }

      if (!"REALNAME_REQUIRED".equals(code) && !"REALNAME_PENDING".equals(code)) {
        if ("CONTENT_BLOCKED".equals(code)) {
          if (button != null) {
            button.showMessage(message);
          } else {
            UiHelper.showToast(activity, message);
          }
        } else if (button != null) {
          button.showMessage(message);
        } else {
          UiHelper.showToast(activity, message);
        }
      } else {
        if (button != null) {
          button.showMessage("先完成实名认证");
        }

        new AlertDialog.Builder(activity).setTitle("发布前需要实名认证").setMessage("互助会发到小区留言板，留言板要求实名后再发言。").setNegativeButton("取消", null).setPositiveButton("去认证", new DialogClickListener(4, this)).show();
      }
      break;
    }
    // Kind 13 posts the payload as the board message. When pending is set it also asks for a pin
    // and adds the trimmed reason only if it is non-empty. Success posts ActivityTask 6 with
    // whether the response has pin_request; any Throwable posts kind 12.
    case 13: {
      PublishActivity activity = (PublishActivity) this.owner;
      Handler handler = activity.mainHandler;

      try {
        JSONObject body = new JSONObject();
        body.put("body", this.payload);
        if (activity.pending) {
          body.put("apply_pin", true);
          String reason = "";
          EditText reasonInput = activity.applyReasonInput;
          if (reasonInput != null) {
            reason = reasonInput.getText().toString().trim();
          }

          if (reason.length() > 0) {
            body.put("pin_reason", reason);
          }
        }

        boolean pinRequested = ApiClient.getInstance(activity).post("/api/board", body).optJSONObject("pin_request") != null;
        handler.post(new ActivityTask(this, pinRequested, 6));
      } catch (Throwable e) {
        handler.post(new DeferredTask(this, e, 12));
      }
      break;
    }
    // Kind 14 copies the server's push switches into the almevan_push preferences. Only keys
    // present in the response are written, and settings_dirty is cleared in the same apply(). If
    // the request throws, nothing is written and the dirty flag is left as it was. The callback is
    // posted to the main looper in every case.
    case 14: {
      TaskRunnable callback = (TaskRunnable) this.owner;
      Context context = (Context) this.payload;

      try {
        JSONObject settings = ApiClient.getInstance(context).get("/api/push/settings", null);
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("almevan_push", 0).edit();
        if (settings.has("enabled")) {
          editor.putBoolean("sw_total", settings.optBoolean("enabled", true));
        }

        if (settings.has("private_msg")) {
          editor.putBoolean("sw_chat", settings.optBoolean("private_msg", true));
        }

        if (settings.has("group_msg")) {
          editor.putBoolean("sw_group", settings.optBoolean("group_msg", true));
        }

        if (settings.has("system")) {
          editor.putBoolean("sw_notice", settings.optBoolean("system", true));
        }

        editor.putBoolean("settings_dirty", false).apply();
      } catch (Throwable ignored) {
      }

      new Handler(Looper.getMainLooper()).post(callback);
      break;
    }
    // Kind 15's owner is a SubmitRunnable whose target is the RealnameActivity and whose extra is
    // an optional status TextView. Its flag picks the 人像面 or 国徽面 prefix. Auth errors skip both the
    // status text and the toast.
    case 15: {
      SubmitRunnable task = (SubmitRunnable) this.owner;
      RealnameActivity activity = (RealnameActivity) task.target;
      Throwable error = (Exception) this.payload;
      if (!UiHelper.handleAuthError(activity, error)) {
        String message;
        if (error.getMessage() != null && error.getMessage().length() != 0) {
          message = error.getMessage();
        } else {
          message = "上传失败，点重试";
        }

        TextView statusView = (TextView) task.extra;
        if (statusView != null) {
          statusView.setText((task.flag ? "人像面" : "国徽面") + " · " + message);
        }

        UiHelper.showToast((RealnameActivity) task.target, message);
      }
      break;
    }
    // Kind 16 shows the payload text, then reloads the verification status so the screen reflects
    // the new state.
    case 16: {
      BackgroundTask task = (BackgroundTask) this.owner;
      UiHelper.showToast((RealnameActivity) task.owner, (String) this.payload);
      RealnameActivity activity = (RealnameActivity) task.owner;
      activity.loadVerifyStatus();
      break;
    }
    case 17:
      this.handleRealnameError();
      break;
    case 18:
      this.renderOffers();
      break;
    case 19:
      this.showBoardLoadError();
      break;
    case 20:
      this.loadFeedback();
      break;
    case 21:
      this.showSubmitSuccess();
      break;
    case 22:
      this.showSubmitFailure();
      break;
    case 23:
      this.showFeedbackError();
      break;
    case 24:
      this.submitFeedback();
      break;
    case 25:
      this.showPriceError();
      break;
    case 26:
      this.renderPriceBoard();
      break;
    case 27:
      this.renderMasters();
      break;
    case 28:
      this.showMastersError();
      break;
    // The default branch fetches masters for regionId and categoryKey and posts 27 or 28 with this
    // task as owner. The payload must be the container those steps fill.
    default: {
      RecycleProvidersActivity activity = (RecycleProvidersActivity) this.owner;
      Handler handler = activity.mainHandler;

      try {
        JSONObject result = ApiClient.getInstance(activity).get("/api/recycle/masters?region_id=" + activity.regionId + "&category=" + activity.categoryKey, null);
        handler.post(new DeferredTask(this, result, 27));
      } catch (Exception e) {
        handler.post(new DeferredTask(this, e, 28));
      }
    }
    }
  }
}
