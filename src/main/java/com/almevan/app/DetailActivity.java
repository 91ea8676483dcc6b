/*
 * Shows one post's detail page. onCreate reads the post id from the launching intent, records a
 * detail_view event for positive ids, and builds a scroll area above a bottom bar with a like
 * button and a contact button. It then calls loadDetail, which runs PostActionTask on a new
 * thread. updateLikeState takes the like button's text, colors and count from the liked and likes
 * fields, so those fields must be changed before it is called. createTag and tagParams give
 * callers pill-style tags with matching layout params. A location permission result with code 901
 * triggers loadDetail again.
 */
package com.almevan.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class DetailActivity extends Activity {

    /**
     * Eight ARGB color ints.
     */
    public static final int[] PALETTE = {
            -38037, -19641, -407729, -7291283,
            -11692289, -6595099, -959563, -16729095
    };
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 0 when the intent has no "id" extra. Only positive ids are tracked.
     */
    public int postId;
    public boolean liked = false;
    public boolean refreshing = false;
    public int tabIndex = 1;
    public int postNumber = 0;
    public int likes = 0;
    public final ArrayList gallery = new ArrayList();
    public int scrollY = 0;
    public boolean expanded = false;
    public final ArrayList comments = new ArrayList();
    public String contactText = "";
    public LinearLayout contentContainer;
    public TextView likeLabel;
    public ImageView coverImage;
    public TextView titleText;
    public TextView likeCountText;
    public ImageView heartIcon;
    public TextView contactButton;
    public FrameLayout touchOverlay;
    public boolean loaded = false;
    public JSONObject postData;
    // The names the detail binding (MainThreadTask) and the photo touch listener use.
    public final ArrayList imageUrls = gallery;
    public TextView actionButton;
    public int imageCount = 1;
    public TextView subtitleText;

    /**
     * Only delegates to createTagView.
     */
    public final TextView createTag(String text, int textColor, int backgroundColor) {
        return createTagView(text, textColor, backgroundColor);
    }

    /**
     * Only delegates to tagLayoutParams.
     */
    public final LinearLayout.LayoutParams tagParams(int leftMargin) {
        return tagLayoutParams(leftMargin);
    }

    // Runs once the detail views are built: the like button shows the loaded state and count.
    public final void onDetailBound() {
        updateLikeState();
    }

    /**
     * The 22dp minimum height matches the fixed 22dp height from tagLayoutParams, so a tag fills
     * its slot in the row.
     */
    public final TextView createTagView(String text, int textColor, int backgroundColor) {
        TextView tag = AppUtil.createTextView(this, text, 10.5f, textColor, true);
        tag.setSingleLine(true);
        tag.setGravity(Gravity.CENTER);
        tag.setIncludeFontPadding(false);
        tag.setMinHeight(AppUtil.dp(this, 22));
        tag.setBackground(AppUtil.roundedDrawable(this, backgroundColor, 999));
        tag.setPadding(AppUtil.dp(this, 9), 0, AppUtil.dp(this, 9), 0);
        return tag;
    }

    /**
     * leftMargin is given in dp and converted here, for example 6 becomes dp(6) pixels.
     */
    public final LinearLayout.LayoutParams tagLayoutParams(int leftMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, AppUtil.dp(this, 22));
        params.leftMargin = AppUtil.dp(this, leftMargin);
        // Keeps tags aligned with taller siblings in the row.
        params.gravity = Gravity.CENTER_VERTICAL;
        return params;
    }

    /**
     * Each call starts a new thread. It runs from onCreate and again after a 901 permission
     * result, so the detail can load twice.
     */
    public final void loadDetail() {
        new Thread(new PostActionTask(this, 3)).start();
    }

    public final void updateLikeState() {
        // Returns early if it is called before onCreate has built the bottom bar.
        if (likeLabel == null) return;
        likeLabel.setText(liked ? "已喜欢" : "喜欢");
        likeLabel.setTextColor(liked ? -2534097 : -10592656);
        // The label sits inside likeLayout, so its parent gets the outline; the instanceof check
        // skips the background if the label is ever placed elsewhere.
        LinearLayout parent = likeLabel.getParent() instanceof LinearLayout
                ? (LinearLayout)likeLabel.getParent() : null;
        if (parent != null) {
            parent.setBackground(liked
                    ? AppUtil.strokedRoundDrawable(this, -3085, -2534097, 14)
                    : AppUtil.strokedRoundDrawable(this, -1, -1776406, 14));
        }
        if (heartIcon != null) {
            heartIcon.setVisibility(View.VISIBLE);
            heartIcon.setColorFilter(liked ? -2534097 : -10592656);
        }
        if (likeCountText != null) {
            likeCountText.setVisibility(View.VISIBLE);
            likeCountText.setTextColor(liked ? -2534097 : -7697767);
            // The pattern adds grouping separators, so 12345 likes shows as "12,345".
            likeCountText.setText(String.format(Locale.CHINA, "%,d", likes));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent status bar together with LAYOUT_FULLSCREEN lets the content draw behind
        // the status bar.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(-1);
        getWindow().getDecorView().setSystemUiVisibility(
                Build.VERSION.SDK_INT >= 26
                        ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The request is made on every creation; its answer with code 901 leads to a second
        // loadDetail.
        AppUtil.requestLocationPermission(this);
        postId = getIntent().getIntExtra("id", 0);
        if (postId > 0) {
            // Tracking errors, including a JSONException from put, are swallowed so they never
            // stop the page from building.
            try {
                JSONObject p = new JSONObject();
                p.put("post_id", postId);
                EventTracker.track("detail_view", p);
            } catch (Throwable t) {}
        }

        FrameLayout root = new FrameLayout(this);
        LinearLayout pageLayout = AppUtil.createVerticalLayout(this);
        pageLayout.setBackgroundColor(-1052689);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        contentContainer = AppUtil.createVerticalLayout(this);
        contentContainer.setPadding(0, 0, 0, 0);
        scrollView.addView(contentContainer);
        AppUtil.constrainWidth(contentContainer);
        pageLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        LinearLayout bottomBar = AppUtil.createHorizontalLayout(this);
        bottomBar.setBackgroundColor(-1);
        bottomBar.setPadding(AppUtil.dp(this, 14), AppUtil.dp(this, 8), AppUtil.dp(this, 14), AppUtil.dp(this, 8));
        LinearLayout likeLayout = AppUtil.createHorizontalLayout(this);
        likeLayout.setGravity(Gravity.CENTER);
        likeLayout.setBackground(AppUtil.strokedRoundDrawable(this, -1, -1776406, 14));
        likeLayout.setClickable(true);
        // Index 3 is the like button and index 4 is the contact button, both handled by
        // DetailClickListener.
        likeLayout.setOnClickListener(new DetailClickListener(this, 3));
        heartIcon = AppUtil.createIconView(this, R.drawable.ic_w_heart, -10592656);
        likeLayout.addView(heartIcon, new LinearLayout.LayoutParams(AppUtil.dp(this, 20), AppUtil.dp(this, 20)));
        likeLabel = AppUtil.createTextView(this, "喜欢", 12.5f, -10592656, true);
        LinearLayout.LayoutParams likeLabelParams = new LinearLayout.LayoutParams(-2, -2);
        likeLabelParams.leftMargin = AppUtil.dp(this, 5);
        likeLayout.addView(likeLabel, likeLabelParams);
        likeCountText = AppUtil.createTextView(this, "0", 11.5f, -7697767, true);
        LinearLayout.LayoutParams likeCountParams = new LinearLayout.LayoutParams(-2, -2);
        likeCountParams.leftMargin = AppUtil.dp(this, 4);
        likeLayout.addView(likeCountText, likeCountParams);
        LinearLayout.LayoutParams likeLayoutParams = new LinearLayout.LayoutParams(AppUtil.dp(this, 88), AppUtil.dp(this, 52));
        likeLayoutParams.rightMargin = AppUtil.dp(this, 10);
        bottomBar.addView(likeLayout, likeLayoutParams);
        contactButton = AppUtil.createPrimaryButton(this, "联系卖家");
        // actionButton and contactButton are the same view.
        actionButton = contactButton;
        contactButton.setOnClickListener(new DetailClickListener(this, 4));
        bottomBar.addView(contactButton, new LinearLayout.LayoutParams(0, AppUtil.dp(this, 48), 1.0f));
        pageLayout.addView(bottomBar);

        /* Transparent overlay on top of the page: not clickable, not drawn and hidden
         * from accessibility; it only watches touches through its listener. */
        touchOverlay = new FrameLayout(this);
        touchOverlay.setClickable(false);
        touchOverlay.setFocusable(false);
        touchOverlay.setBackground(null);
        touchOverlay.setWillNotDraw(true);
        touchOverlay.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        touchOverlay.setOnTouchListener(new TouchFeedbackListener(0));
        root.addView(pageLayout, new FrameLayout.LayoutParams(-1, -1));
        // Added after the page, so the overlay is on top and gets touches first. Because it is not
        // clickable, a touch its listener does not consume passes down to the page below.
        root.addView(touchOverlay, new FrameLayout.LayoutParams(-1, -1));
        AppUtil.adjustForKeyboard(this, scrollView);
        setContentView(root);
        loadDetail();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reloads the detail whether the permission was granted or denied.
        if (requestCode == 901) {
            loadDetail();
        }
    }
}
