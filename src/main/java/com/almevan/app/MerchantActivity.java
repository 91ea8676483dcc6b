/*
 * Builds the merchant certification screen in code and drives it from two asynchronous points.
 * onCreate lays out a fixed header over a scrolling contentLayout and ends with loadAuthStatus,
 * which resets that layout to a loading card and starts HelpLoadTask on a new thread.
 * onActivityResult hands a picked image Uri to NicknameSubmitTask on another thread. The card,
 * row, caption and certificate helpers only create views and attach them where they are told to,
 * and refreshPhotoGrid redraws photoGrid from photoPaths. Work on those threads can reach the
 * views through mainHandler, which is tied to the main looper.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 商家认证页：读取认证状态，可上传最多三张经营凭证图片。 */
public class MerchantActivity extends Activity {
    /**
     * Bound to the main looper, so a Runnable posted here from a worker thread runs on the UI
     * thread, where views may be touched.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LinearLayout contentLayout;
    public LinearLayout photoGrid;
    public EditText firstInput;
    public EditText secondInput;
    public EditText thirdInput;
    public EditText fourthInput;
    public JSONObject authInfo;
    /**
     * Backs the upload grid: refreshPhotoGrid draws one thumbnail per entry in list order and
     * decides from its size whether the upload tile appears.
     */
    public final ArrayList<String> photoPaths = new ArrayList<String>();
    public static final int DEFAULT_CODE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the login check fails, onCreate stops before any view is built, so contentLayout
        // stays null and loadAuthStatus never starts.
        if (!AppUtils.requireLogin(this)) {
            return;
        }
        AppUtils.setStatusBarLight(this);
        LinearLayout root = AppUtils.createVerticalLayout(this);
        root.setBackgroundColor(-1052689);

        LinearLayout headerLayout = AppUtils.createHorizontalLayout(this);
        headerLayout.setPadding(AppUtils.dp(this, 14), AppUtils.dp(this, 8), AppUtils.dp(this, 14), AppUtils.dp(this, 6));
        View backButton = AppUtils.iconButton(this, R.drawable.ic_back, -12237477);
        backButton.setOnClickListener(new MerchantClickListener(this, 0));
        headerLayout.addView(backButton, new LinearLayout.LayoutParams(AppUtils.dp(this, 48), AppUtils.dp(this, 48)));
        TextView titleView = AppUtils.createTextView(this, "\u5546\u5bb6\u8ba4\u8bc1", 18.0F, -12237477, true);
        titleView.setGravity(Gravity.CENTER);
        headerLayout.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        // An empty 48dp view mirrors the 48dp back button, so the weighted title between them is
        // centered on the screen rather than in the space left after the button.
        headerLayout.addView(new View(this), new LinearLayout.LayoutParams(AppUtils.dp(this, 48), AppUtils.dp(this, 1)));
        root.addView(headerLayout);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        contentLayout = AppUtils.createVerticalLayout(this);
        AppUtils.setPaddingDp(contentLayout, this, 16, 4, 16, 24);
        scrollView.addView(contentLayout);
        // A height of 0 with weight 1 gives the scroll view all the height below the header; -1 is
        // MATCH_PARENT.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        setContentView(root);
        loadAuthStatus();
    }

    public final LinearLayout createCardLayout() {
        LinearLayout layout = AppUtils.createVerticalLayout(this);
        layout.setBackground(AppUtils.roundedDrawable(this, -1, 14));
        return layout;
    }

    public final LinearLayout.LayoutParams createMarginParams() {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = AppUtils.dp(this, 12);
        return params;
    }

    public final EditText createInputField(String hint, int inputType) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setHintTextColor(-7697767);
        editText.setTextColor(-12237477);
        editText.setTextSize(14.0F);
        editText.setInputType(inputType);
        // setSingleLine comes after setInputType, so any multi-line flag passed in inputType is
        // cleared and the field stays on one line.
        editText.setSingleLine(true);
        editText.setBackground(AppUtils.strokedRoundDrawable(this, -1, -1776406, 14));
        editText.setPadding(AppUtils.dp(this, 13), AppUtils.dp(this, 12), AppUtils.dp(this, 13), AppUtils.dp(this, 12));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        params.leftMargin = AppUtils.dp(this, 16);
        params.rightMargin = AppUtils.dp(this, 16);
        params.bottomMargin = AppUtils.dp(this, 10);
        // The field carries its own margins, so a caller can add it with a plain addView(view)
        // call.
        editText.setLayoutParams(params);
        return editText;
    }

    /**
     * Appends a row with a bold label, whose weight pushes the value chip to the right edge. The
     * row has no bottom padding, so consecutive rows are spaced only by each row's 14dp top
     * padding.
     */
    public final void addInfoRow(LinearLayout parent, String label, String value,
                            int valueColor, int bgColor) {
        LinearLayout row = AppUtils.createHorizontalLayout(this);
        AppUtils.setPaddingDp(row, this, 16, 14, 16, 0);
        TextView labelView =
                AppUtils.createTextView(this, label, 15.0F, -12237477, true);
        row.addView(labelView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView valueView =
                AppUtils.createTextView(this, value, 11.0F, valueColor, false);
        valueView.setGravity(Gravity.CENTER);
        valueView.setBackground(AppUtils.roundedDrawable(this, bgColor, 999));
        valueView.setPadding(AppUtils.dp(this, 8), AppUtils.dp(this, 3), AppUtils.dp(this, 8), AppUtils.dp(this, 3));
        row.addView(valueView);
        parent.addView(row);
    }

    /**
     * Returns a card with a caption and one 72dp square, center-cropped thumbnail per array entry;
     * an empty array still yields the card with an empty image row. optString turns a missing
     * entry into text instead of throwing, and the loader gets the same arguments as in
     * refreshPhotoGrid, so both grids look alike.
     */
    public final LinearLayout buildCertificates(JSONArray certificates) {
        LinearLayout card = createCardLayout();
        LinearLayout inner = AppUtils.createVerticalLayout(this);
        AppUtils.setPaddingDp(inner, this, 16, 14, 16, 16);
        TextView title = AppUtils.createTextView(this, "\u7ecf\u8425\u51ed\u8bc1", 13.0F, -10592656, false);
        inner.addView(title);
        LinearLayout imageRow = AppUtils.createHorizontalLayout(this);
        imageRow.setPadding(0, AppUtils.dp(this, 8), 0, 0);
        for (int i = 0; i < certificates.length(); i++) {
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(AppUtils.dp(this, 72), AppUtils.dp(this, 72));
            params.rightMargin = AppUtils.dp(this, 8);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackground(AppUtils.roundedDrawable(this, -1052689, 10));
            ImageLoader.getInstance().display(imageView,
                    AppUtils.resolveUrl(certificates.optString(i)),
                    -1052689, 720, false, 180);
            imageRow.addView(imageView);
        }
        inner.addView(imageRow);
        card.addView(inner);
        return card;
    }

    public final void addDetailRow(LinearLayout parent, String label, String value) {
        // A divider goes before every row except when parent is empty, so n rows added to an empty
        // parent get n - 1 dividers: three rows give row, divider, row, divider, row.
        if (parent.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(-1776406);
            // Math.max keeps the divider at least one pixel tall even if dp(1) rounds down to
            // zero.
            parent.addView(divider, new LinearLayout.LayoutParams(-1, Math.max(1, AppUtils.dp(this, 1))));
        }
        LinearLayout row = AppUtils.createHorizontalLayout(this);
        AppUtils.setPaddingDp(row, this, 16, 11, 16, 11);
        TextView labelView =
                AppUtils.createTextView(this, label, 13.0F, -10592656, false);
        row.addView(labelView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView valueView = AppUtils.createTextView(this,
                value == null ? "" : value,
                13.0F, -12237477, true);
        valueView.setGravity(Gravity.RIGHT);
        row.addView(valueView);
        parent.addView(row);
    }

    public final TextView createCaption(String text) {
        TextView caption = AppUtils.createTextView(this, text, 12.0F, -7697767, false);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = AppUtils.dp(this, 16);
        params.topMargin = AppUtils.dp(this, 12);
        params.bottomMargin = AppUtils.dp(this, 6);
        caption.setLayoutParams(params);
        return caption;
    }

    public final void loadAuthStatus() {
        // Each call empties contentLayout first, so calling it again replaces the current content
        // with a fresh loading card instead of stacking a second one.
        contentLayout.removeAllViews();
        LinearLayout loadingCard = createCardLayout();
        LinearLayout loadingInner = AppUtils.createVerticalLayout(this);
        AppUtils.setPaddingDp(loadingInner, this, 16, 14, 16, 14);
        TextView loadingText = AppUtils.createTextView(this, "\u52a0\u8f7d\u4e2d\u2026", 16.0F, -12237477, true);
        loadingInner.addView(loadingText);
        TextView hint = AppUtils.createTextView(this, "\u6b63\u5728\u8bfb\u53d6\u5546\u5bb6\u8ba4\u8bc1\u72b6\u6001\u3002", 14.0F, -10592656, false);
        hint.setPadding(0, AppUtils.dp(this, 6), 0, 0);
        loadingInner.addView(hint);
        loadingCard.addView(loadingInner);
        contentLayout.addView(loadingCard);
        // The work runs on a new thread so the UI thread is not blocked; contentLayout must
        // already exist, as it does once onCreate has run.
        new Thread(new HelpLoadTask(23, this)).start();
    }

    public final void refreshStatus() {
        refreshPhotoGrid();
    }

    public final void refreshPhotoGrid() {
        // Returns early while photoGrid is null, so calls made before the grid exists have no
        // effect.
        if (photoGrid == null) {
            return;
        }
        // The grid is rebuilt from scratch on each call, so each thumbnail's index equals its
        // current position in photoPaths.
        photoGrid.removeAllViews();
        for (int i = 0; i < photoPaths.size(); i++) {
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(AppUtils.dp(this, 72), AppUtils.dp(this, 72));
            params.rightMargin = AppUtils.dp(this, 8);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackground(AppUtils.roundedDrawable(this, -1052689, 10));
            ImageLoader.getInstance().display(imageView,
                    AppUtils.resolveUrl(photoPaths.get(i)),
                    -1052689, 720, false, 180);
            // The listener keeps the index i from build time; that index matches photoPaths only
            // until the list changes, so the grid must be redrawn after every change.
            imageView.setOnLongClickListener(new MerchantLongClickListener(this, i));
            photoGrid.addView(imageView);
        }
        // 最多三张图片，未满时显示上传按钮
        if (photoPaths.size() < 3) {
            // With two paths the row shows thumbnails 0 and 1 followed by this tile; a third path
            // removes the tile. It uses the thumbnail's 72dp size and 8dp right margin so it lines
            // up in the row.
            TextView addButton = AppUtils.createTextView(this, "+ \u4e0a\u4f20", 13.0F, -15751190, true);
            addButton.setGravity(Gravity.CENTER);
            addButton.setBackground(AppUtils.strokedRoundDrawable(this, -854021, -15751190, 10));
            addButton.setClickable(true);
            addButton.setOnClickListener(new MerchantClickListener(this, 3));
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(AppUtils.dp(this, 72), AppUtils.dp(this, 72));
            params.rightMargin = AppUtils.dp(this, 8);
            photoGrid.addView(addButton, params);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result for request code 81 that carries a data Uri is handled; a
        // cancelled pick or an empty result is ignored without feedback.
        if (requestCode == 81 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The toast appears on the UI thread before the upload thread starts with the picked
            // Uri.
            AppUtils.showToast(this, "\u4e0a\u4f20\u4e2d\u2026");
            new Thread(new NicknameSubmitTask(this, uri, 9)).start();
        }
    }
}
