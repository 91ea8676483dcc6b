/*
 * Static helpers that the app's screens share. They build views in code (text, cards, rounded
 * drawables, the bottom tab bar and the report dialog), keep the login session and community in
 * the "almevan_native" preferences, and route push and deep-link intents to screens. State that
 * outlives a single call lives in static fields: the cached location, the parsed flags, the push
 * dedupe and throttle stamps, and the one live speech recognizer; lock guards the flags and the
 * throttle. Images pass from decodeUriCompressed to compressBitmap, which uses scaleBitmap and
 * compressJpeg, and then to uploadImage. initApp must run first, because getAppVersion returns ""
 * and reportCrash returns early while appContext is null.
 */
package com.almevan.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UiHelper {
    /**
     * Filled by initApp with the application context; getAppVersion and reportCrash depend on it
     * and quietly do nothing useful while it is still null.
     */
    public static Context appContext;
    /**
     * Monitor shared by getFlags and registerPushIfDue; it guards cachedFlags and the pair
     * lastSyncTime and syncing, so each check-then-set on them is one atomic step.
     */
    public static final Object lock = new Object();
    /**
     * volatile so a fix stored by one thread is seen by readers on others. getLastLocation treats
     * it as fresh for ten minutes after the fix's own time and replaces it only with a strictly
     * newer fix.
     */
    public static volatile Location lastLocation;
    /**
     * Parsed flag JSON, filled lazily by getFlags from the "gc_flags" preferences and always read
     * and written under lock.
     */
    public static JSONObject cachedFlags;
    /**
     * Text of the last routed push payload; with lastPayloadTime it lets handlePushIntent drop an
     * identical payload that arrives again soon after.
     */
    public static String lastPayload = "";
    /**
     * Taken from SystemClock.uptimeMillis, so changing the wall clock cannot stretch or shrink the
     * duplicate window.
     */
    public static long lastPayloadTime;
    public static String pushToken = "";
    /**
     * When false, setBadgeNumber returns at once and no launcher badge call is made.
     */
    public static boolean badgeEnabled;
    /**
     * Wall-clock time of the last push registration start; 0 means none yet, which lets the first
     * call through the 60 s throttle.
     */
    public static long lastSyncTime;
    /**
     * Set true under lock when a registration thread is started; while true registerPushIfDue
     * returns without starting another.
     */
    public static boolean syncing;
    /**
     * At most one recognizer is kept here; startVoiceInput calls releaseRecognizer before creating
     * a new one, so an older one is cancelled and destroyed first.
     */
    public static SpeechRecognizer recognizer;

    /**
     * appendParagraph colours every occurrence of these phrases in paragraphs that are not
     * emphasised as a whole; the order only matters where two phrases overlap, since both spans
     * are then added.
     */
    public static final String[] riskWords = new String[]{
            "不收费", "不收取", "不参与交易", "不抽佣", "不担保", "不代付", "押金", "转账",
            "手机号", "身份证", "门牌", "个人信息", "不买卖数据", "不会泄露", "泄露", "禁止",
            "不得", "违规", "封号", "注销", "免责", "责任", "费用", "免费", "审核", "举报",
            "屏蔽", "删除", "不做", "不鼓励", "不提供", "不承担", "不保管", "损失", "纠纷",
            "诈骗", "违法", "风险", "当面", "验货", "公共区域", "定金"
    };

    /**
     * showReportDialog lays these out as a 3 by 2 grid and reads index row * 2 + col, so indices 0
     * to 5 must all exist.
     */
    public static final String[] reportReasons = new String[]{
            "疑似违禁品", "虚假信息", "联系方式违规", "骚扰谩骂",
            "诈骗或诱导转账", "其他"
    };

    /**
     * Multiplies by the screen density and truncates toward zero, e.g. 10 dp at density 2.75 gives
     * 27.5, returned as 27 px; 0 dp stays 0.
     */
    public static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    public static void setPaddingDp(View view, Context context, int left, int top, int right, int bottom) {
        view.setPadding(dp(context, left), dp(context, top), dp(context, right), dp(context, bottom));
    }

    /**
     * The spacer is 1 px wide and height dp tall; in a vertical layout only its height matters.
     */
    public static void addSpacer(LinearLayout layout, Context context, int height) {
        layout.addView(new View(context), new LinearLayout.LayoutParams(1, dp(context, height)));
    }

    public static LinearLayout createVerticalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout createHorizontalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Width 0 with weight 1 makes siblings built this way split the row's spare width equally.
     */
    public static LinearLayout.LayoutParams createWeightLayoutParams() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    /**
     * A null text shows as empty. Font padding is turned off so the view's height tracks the text
     * size, and 2 dp of extra line spacing is added; every other text factory in this class builds
     * on this one.
     */
    public static TextView createTextView(Context context, String text, float sizeSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text == null ? "" : text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(color);
        if (bold) {
            // Keeps the current typeface family and only adds the bold style.
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        textView.setIncludeFontPadding(false);
        textView.setLineSpacing(dp(context, 2), 1f);
        return textView;
    }

    public static TextView createMediumTextView(Context context, String text, float sizeSp, int color) {
        TextView textView = createTextView(context, text, sizeSp, color, false);
        // Replaces the typeface outright, so the medium weight comes from the font family and not
        // from a style flag.
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return textView;
    }

    public static TextView createSerifTextView(Activity context, String text, float sizeSp) {
        // Colour is fixed and bold is requested, then the serif bold typeface below replaces the
        // default family.
        TextView textView = createTextView(context, text, sizeSp, 0xFF45455B, true);
        textView.setTypeface(Typeface.create("serif", Typeface.BOLD));
        return textView;
    }

    public static TextView createHintTextView(Activity context, String text) {
        TextView textView = createTextView(context, text, 11.5f, 0xFF8A8A99, false);
        // Overrides the 2 dp spacing set by createTextView with 3 dp for easier reading of small
        // hint text.
        textView.setLineSpacing(dp(context, 3), 1f);
        return textView;
    }

    public static GradientDrawable roundedDrawable(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    public static GradientDrawable strokedRoundDrawable(Context context, int color, int borderColor, int radiusDp) {
        GradientDrawable drawable = roundedDrawable(context, color, radiusDp);
        // The stroke is at least 1 px: at density 0.75, dp(1) truncates to 0 and the border would
        // vanish without this floor.
        drawable.setStroke(Math.max(1, dp(context, 1)), borderColor);
        return drawable;
    }

    public static GradientDrawable createGradientBackground(Context context, int startColor, int endColor, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{startColor, endColor});
        // The radius applies to all four corners of the top-to-bottom gradient.
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    public static LinearLayout createCardLayout(Context context, int paddingDp) {
        LinearLayout layout = createVerticalLayout(context);
        // White card with a light grey 1 dp border and 20 dp corners.
        layout.setBackground(strokedRoundDrawable(context, 0xFFFFFFFF, 0xFFE4E4EA, 20));
        // Clips children to the rounded background outline, so images inside the card do not poke
        // out of its corners.
        layout.setClipToOutline(true);
        setPaddingDp(layout, context, paddingDp, paddingDp, paddingDp, paddingDp);
        return layout;
    }

    /** Removes the held cards (tagged with their String[] item) that an earlier render drew. */
    public static void removeHeldCards(ViewGroup container) {
        // Walks from the last child down, so removing child i never shifts the index of a child
        // not yet visited.
        for (int i = container.getChildCount() - 1; i >= 0; i--) if (container.getChildAt(i).getTag() instanceof String[]) container.removeViewAt(i);
    }

    /**
     * A tinted card with a title over a wrapping description; the whole card is the click target
     * for listener.
     */
    public static LinearLayout createOptionCard(Activity context, String title, String desc, View.OnClickListener listener) {
        LinearLayout card = createVerticalLayout(context);
        // Pale red fill with a red border, matching createBubbleLayout.
        card.setBackground(strokedRoundDrawable(context, 0xFFFDECEC, 0xFFFF606C, 14));
        card.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        TextView titleView = createTextView(context, title, 13f, 0xFFB42318, false);
        titleView.setLineSpacing(dp(context, 3), 1f);
        card.addView(titleView);
        TextView descView = createTextView(context, desc, 10.5f, 0xFFFF606C, false);
        descView.setSingleLine(false);
        descView.setPadding(0, dp(context, 4), 0, 0);
        card.addView(descView);
        card.setClickable(true);
        card.setOnClickListener(listener);
        return card;
    }

    /**
     * Builds a right-aligned message-style bubble with a sub line under it; the whole block, not
     * only the bubble, receives clicks.
     */
    public static LinearLayout createBubbleLayout(Activity context, String text, String sub, View.OnClickListener listener) {
        LinearLayout layout = createVerticalLayout(context);
        layout.setGravity(Gravity.END);
        layout.setPadding(0, 0, 0, dp(context, 14));
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView bubble = createTextView(context, text, 13f, 0xFFB42318, false);
        bubble.setLineSpacing(dp(context, 3), 1f);
        bubble.setBackground(strokedRoundDrawable(context, 0xFFFDECEC, 0xFFFF606C, 12));
        bubble.setPadding(dp(context, 11), dp(context, 9), dp(context, 11), dp(context, 9));
        // The bubble may take up to 66% of the screen width, e.g. 1080 px becomes 712 px after
        // truncating 712.8.
        bubble.setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.66f));
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bubbleParams.topMargin = dp(context, 4);
        layout.addView(bubble, bubbleParams);
        LinearLayout actions = createHorizontalLayout(context);
        actions.setGravity(Gravity.END);
        TextView subView = createTextView(context, sub, 10.5f, 0xFFFF606C, false);
        subView.setSingleLine(false);
        subView.setPadding(0, dp(context, 4), 0, 0);
        actions.addView(subView);
        layout.addView(actions);
        layout.setClickable(true);
        layout.setOnClickListener(listener);
        return layout;
    }

    public static TextView createPrimaryButton(Context context, String text) {
        TextView button = createTextView(context, text, 16f, 0xFFFFFFFF, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(roundedDrawable(context, 0xFF0B84C0, 16));
        button.setLetterSpacing(0.02f);
        button.setClickable(true);
        // A minimum height of 52 dp keeps a one-line button at a comfortable touch size.
        button.setMinHeight(dp(context, 52));
        return button;
    }

    public static TextView createChipView(AiAuthActivity context, String text, int bgColor, int textColor, int hMarginDp, int heightDp) {
        TextView chip = createTextView(context, text, 13f, textColor, false);
        chip.setGravity(Gravity.CENTER);
        // A 999 dp radius is far more than half of any chip's height, so the ends draw as full
        // semicircles.
        chip.setBackground(roundedDrawable(context, bgColor, 999));
        // hMarginDp becomes the left and right padding and heightDp the top and bottom padding.
        chip.setPadding(dp(context, hMarginDp), dp(context, heightDp), dp(context, hMarginDp), dp(context, heightDp));
        return chip;
    }

    public static ImageView iconButton(Context context, int resId, int tintColor) {
        ImageView button = createIconView(context, resId, tintColor);
        // White circle behind the icon with 10 dp of padding on each side, so the tap area is the
        // icon size plus 20 dp.
        button.setBackground(roundedDrawable(context, 0xFFFFFFFF, 999));
        button.setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10));
        button.setClickable(true);
        return button;
    }

    public static ImageView createIconView(Context context, int resId, int tintColor) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(resId);
        icon.setColorFilter(tintColor);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return icon;
    }

    public static ImageView createReportButton(Context context, View.OnClickListener listener) {
        ImageView icon = createIconView(context, R.drawable.ic_w_shield, 0xFFFFFFFF);
        // Translucent black circle so the white shield icon stays readable over any photo; the
        // content description gives screen readers a label.
        icon.setBackground(roundedDrawable(context, 0x73000000, 999));
        icon.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
        icon.setContentDescription("投诉该商品");
        icon.setClickable(true);
        icon.setOnClickListener(listener);
        return icon;
    }

    public static FrameLayout.LayoutParams fabLayoutParams(Context context) {
        // A 30 dp square pinned to the bottom-right corner, 16 dp in from the side and 72 dp up
        // from the bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(context, 30), dp(context, 30));
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.rightMargin = dp(context, 16);
        params.bottomMargin = dp(context, 72);
        return params;
    }

    public static int statusBarHeight(Context context) {
        // Reads the framework's own status bar height dimension; a result of 0 means it was not
        // found and 24 dp is used instead.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return dp(context, 24);
    }

    /**
     * Splits the screen height left under a 128 dp header, the status bar and 24 dp more into
     * eight rows, never below 78 dp. E.g. 2400 px at density 3 with a 72 px status bar: 2400 -
     * (384 + 72 + 72) = 1872, and 1872 / 8 = 234, which equals the 234 px floor.
     */
    public static int calcListHeight(Activity activity) {
        try {
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            int header = dp(activity, 128) + statusBarHeight(activity) + dp(activity, 24);
            int available = screenHeight - header;
            int perCard = available / 8;
            return Math.max(dp(activity, 78), perCard);
        } catch (Throwable error) {
            // Any failure while measuring falls back to a fixed 52 dp.
            return dp(activity, 52);
        }
    }

    public static void setStatusBarLight(Activity activity) {
        activity.getWindow().setStatusBarColor(0xFFEFEFEF);
        activity.getWindow().setNavigationBarColor(0xFFFFFFFF);
        // From API 26 one combined flag value is set; below that only the light status bar flag is
        // set, which gives dark status icons over the light grey bar set above.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 0x2010 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * On screens wider than 640 dp, sets the layout's width to 640 dp and centres it, e.g. 1600 px
     * at density 2 gives a width of 1280 px. The layout must already have LayoutParams, so it has
     * to be called after the layout is added to its parent.
     */
    public static void limitContentWidth(LinearLayout layout) {
        if (layout == null) return;
        try {
            Context context = layout.getContext();
            int maxWidth = dp(context, 640);
            if (context.getResources().getDisplayMetrics().widthPixels > maxWidth) {
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                if (params != null) {
                    params.width = maxWidth;
                    // Only frame and linear parents get centre gravity; other parent types still
                    // get the width cap.
                    if (params instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
                    } else if (params instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
                    }
                    layout.setLayoutParams(params);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Switches the window to resize for the soft keyboard and watches global layout on the decor
     * view so KeyboardInsetListener can react when the visible height changes.
     */
    public static void adjustForKeyboard(Activity activity, ScrollView scrollView) {
        if (activity == null) return;
        try {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception ignored) {
        }

        View root = activity.findViewById(android.R.id.content);
        // With no content view there is nothing to adjust, so no listener is added.
        if (root == null) return;

        View contentView = activity.getWindow().getDecorView();
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // A visible-height change smaller than 40 dp (e.g. 120 px at density 3) is below this
        // threshold.
        int keyboardThreshold = Math.round(40 * activity.getResources().getDisplayMetrics().density);
        // One-element array so the listener can keep the last visible height between callbacks; -1
        // means none has been recorded yet.
        int[] lastVisible = {-1};

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardInsetListener(
                contentView, lastVisible, screenHeight, keyboardThreshold, activity, root, scrollView));
        // Asks the framework to dispatch window insets again now instead of waiting for the next
        // change.
        contentView.requestApplyInsets();
    }

    /**
     * Hides the keyboard shown for view's window and clears focus, so the focused field does not
     * hold on to the input method.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (view == null) return;
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            view.clearFocus();
        } catch (Exception ignored) {
        }
    }

    /**
     * kind selects the effect. On API 30 and up: 1 is CONFIRM, 2 is REJECT, 3 keeps LONG_PRESS,
     * and anything else is VIRTUAL_KEY. Below API 30: 2 and 3 keep LONG_PRESS and all others, 1
     * included, use VIRTUAL_KEY.
     */
    public static void performHaptic(View view, int kind) {
        if (view == null) return;
        int feedback = HapticFeedbackConstants.LONG_PRESS;
        if (Build.VERSION.SDK_INT >= 30) {
            if (kind == 1) {
                feedback = HapticFeedbackConstants.CONFIRM;
            } else if (kind == 2) {
                feedback = HapticFeedbackConstants.REJECT;
            } else if (kind != 3) {
                feedback = HapticFeedbackConstants.VIRTUAL_KEY;
            }
        } else if (kind != 2 && kind != 3) {
            feedback = HapticFeedbackConstants.VIRTUAL_KEY;
        }
        // Haptic failures are swallowed, so a device without a vibrator never breaks the click
        // that triggered the call.
        try {
            view.performHapticFeedback(feedback);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Appends a four-tab bar (divider, sliding highlight and the icon-and-label row) to container;
     * current is the key of the tab drawn as active.
     */
    public static void addBottomTabBar(Activity activity, LinearLayout container, String current) {
        String[][] tabs = {{"home", "首页", "ic_w_home"}, {"help", "小区互助", "ic_w_hand"},
                {"messages", "消息", "ic_w_chat"}, {"me", "我的", "ic_w_user"}};
        LinearLayout bar = createVerticalLayout(activity);
        bar.setBackgroundColor(0xFFFFFFFF);
        View divider = new View(activity);
        divider.setBackgroundColor(0xFFE4E4EA);
        bar.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(activity, 1))));
        FrameLayout frame = new FrameLayout(activity);
        View indicator = new View(activity);
        indicator.setBackground(roundedDrawable(activity, 0xFFE8F5FD, 18));
        // The highlight starts with zero size; the runnable posted at the end sizes and places it
        // under the selected tab once real widths exist.
        frame.addView(indicator, new FrameLayout.LayoutParams(0, 0));
        LinearLayout row = createHorizontalLayout(activity);
        // Screens narrower than 360 dp get 2 dp less padding on top and bottom.
        row.setPadding(dp(activity, 4), dp(activity, isSmallScreen(activity) ? 6 : 8), dp(activity, 4),
                dp(activity, isSmallScreen(activity) ? 8 : 10));
        // tabViews and selected are shared by every tab's listener and by the posted runnable;
        // selected is a one-slot array so a listener can change which index is active.
        ArrayList tabViews = new ArrayList<>();
        int[] selected = {0};
        for (int i = 0; i < 4; i++) {
            String[] tab = tabs[i];
            String key = tab[0];
            boolean active = key.equals(current);
            if (active) {
                // If current matches no key, selected stays 0 and the highlight goes under the
                // first tab, though no tab is coloured as active.
                selected[0] = i;
            }
            LinearLayout item = createVerticalLayout(activity);
            item.setGravity(Gravity.CENTER);
            item.setClickable(true);
            int left = dp(activity, isSmallScreen(activity) ? 5 : 8);
            int top = dp(activity, 5);
            item.setPadding(left, top, dp(activity, isSmallScreen(activity) ? 5 : 8), dp(activity, 5));
            // The icon is picked by key, so any key other than the first three gets the user icon.
            int iconRes = "home".equals(key) ? R.drawable.ic_w_home
                    : "help".equals(key) ? R.drawable.ic_w_hand
                    : "messages".equals(key) ? R.drawable.ic_w_chat : R.drawable.ic_w_user;
            int iconSize = isSmallScreen(activity) ? 22 : 23;
            ImageView iconView = createIconView(activity, iconRes, active ? 0xFF0FA7EA : 0xFF8E8E93);
            item.addView(iconView, new LinearLayout.LayoutParams(dp(activity, iconSize), dp(activity, iconSize)));
            TextView label = createTextView(activity, tab[1], isSmallScreen(activity) ? 10.0f : 10.5f,
                    active ? 0xFF0FA7EA : 0xFF8E8E93, active);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = dp(activity, 3);
            item.addView(label, labelParams);
            // Each listener gets its own icon, the shared highlight, its index and its key, which
            // it needs to move the highlight and open the tab's screen.
            item.setOnClickListener(new TabNavigationListener(iconView, indicator, i, tabViews, selected, activity, key));
            tabViews.add(item);
            // Equal weights give each of the four tabs a quarter of the row width.
            row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        frame.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(bar);
        // Posted so it runs after the current layout pass, when the tab items have the widths the
        // highlight is sized from.
        frame.post(new ActionRunnable(tabViews, row, indicator, selected, 6));
    }

    /**
     * Trims first and then cuts, e.g. "  abcdef " with maxLength 3 gives "abc"; null gives "", so
     * callers can test length without a null check.
     */
    public static String truncate(String text, int maxLength) {
        if (text == null) return "";
        String trimmed = text.trim();
        return trimmed.length() <= maxLength ? trimmed : trimmed.substring(0, maxLength);
    }

    public static SharedPreferences getNativePrefs(Context context) {
        // Opened through the application context so every screen reads and writes the same session
        // file.
        return context.getApplicationContext()
                .getSharedPreferences("almevan_native", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPushPrefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("almevan_push", Context.MODE_PRIVATE);
    }

    /**
     * Drops the publish draft that handleDeepLinkPublish saves for signed-out users, with its
     * timestamp.
     */
    public static void clearPendingPublish(Context context) {
        if (context == null) return;
        try {
            context.getApplicationContext()
                    .getSharedPreferences("almevan_deeplink", Context.MODE_PRIVATE)
                    .edit()
                    .remove("pending_publish")
                    .remove("pending_publish_at")
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    public static String getToken(Context context) {
        String token = getNativePrefs(context).getString("token", "");
        // An empty stored token becomes null, so isLoggedIn and requireLogin need only a null
        // check.
        return token == null || token.length() == 0 ? null : token;
    }

    public static String getUserJson(Context context) {
        String json = getNativePrefs(context).getString("user", "");
        // Returns "{}" when nothing is stored, so callers can always build a JSONObject from the
        // result.
        return json == null || json.length() == 0 ? "{}" : json;
    }

    /**
     * Null values are stored as empty strings, which getToken and getUserJson read back as signed
     * out and as "{}".
     */
    public static void saveSession(Context context, String token, String userJson) {
        getNativePrefs(context)
                .edit()
                .putString("token", token == null ? "" : token)
                .putString("user", userJson == null ? "" : userJson)
                .apply();
    }

    public static boolean isLoggedIn(Context context) {
        return getToken(context) != null;
    }

    /**
     * Reads the top-level community_id first and then the nested community.id; 0 means unknown,
     * including when the stored user JSON does not parse.
     */
    public static int getCommunityId(Context context) {
        try {
            JSONObject user = new JSONObject(getUserJson(context));
            int communityId = user.optInt("community_id", 0);
            if (communityId > 0) return communityId;
            JSONObject community = user.optJSONObject("community");
            return community == null ? 0 : community.optInt("id", 0);
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Copies only the usable fields (positive id, non-empty name, both coordinates non-zero) into
     * the user's nested community and saves the result; an input with none of these changes
     * nothing.
     */
    public static void saveCommunity(Context context, JSONObject community) {
        try {
            JSONObject extracted = new JSONObject();
            int id = community.optInt("id", 0);
            if (id > 0) extracted.put("id", id);
            String name = community.optString("name", "");
            if (name.length() > 0) extracted.put("name", name);
            double lat = community.optDouble("lat", 0);
            double lng = community.optDouble("lng", 0);
            // A coordinate of exactly 0 counts as missing, and both must be present for either to
            // be stored.
            if (lat != 0 && lng != 0) {
                extracted.put("lat", lat);
                extracted.put("lng", lng);
            }
            if (extracted.length() == 0) return;

            JSONObject user = new JSONObject(getUserJson(context));
            user.put("community", extracted);
            // The top-level community_id is mirrored so getCommunityId's first lookup finds the
            // new id.
            if (id > 0) user.put("community_id", id);

            String token = getToken(context);
            // The session is rewritten only while a token exists, so a signed-out user's community
            // is dropped.
            if (token != null) saveSession(context, token, user.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds "name · …" for a post: "就在本小区" when the post's community matches the user's by id or
     * by name, "距你 X" when a distance under 100 km can be measured, and "距离远" otherwise.
     */
    public static String formatCommunityLine(Context context, String commName, int commId,
                                             double lat, double lng, int postId) {
        // Strips one trailing bracketed note of 1 to 12 characters in half- or full-width
        // brackets, e.g. "阳光花园（东区）" becomes "阳光花园"; the user's name below is stripped the same way
        // so both compare alike.
        String community = commName == null ? "" : commName.replaceAll("\\s*[(（][^)）]{1,12}[)）]\\s*$", "").trim();
        int userCommunityId = getCommunityId(context);
        if (userCommunityId <= 0) {
            try {
                JSONObject user = new JSONObject(getUserJson(context));
                JSONObject userCommunity = user.optJSONObject("community");
                if (userCommunity != null) {
                    userCommunityId = userCommunity.optInt("id", 0);
                }
            } catch (Throwable ignored) {
            }
        }

        // A match by id needs both ids to be positive, so two unknown ids of 0 never count as the
        // same community.
        boolean sameByCommunityId = commId > 0 && userCommunityId > 0 && userCommunityId == commId;
        boolean sameByName = false;
        if (!sameByCommunityId && community.length() > 0) {
            String userCommunityName = "";
            try {
                JSONObject user = new JSONObject(getUserJson(context));
                JSONObject userCommunity = user.optJSONObject("community");
                if (userCommunity != null) {
                    userCommunityName = userCommunity.optString("name", "");
                }
            } catch (Exception ignored) {
            }
            userCommunityName = userCommunityName == null
                    ? ""
                    : userCommunityName.replaceAll("\\s*[(（][^)）]{1,12}[)）]\\s*$", "").trim();
            // Name matching is tried only when the ids do not match and the post has a name; an
            // empty user name never matches.
            sameByName = userCommunityName.length() > 0 && userCommunityName.equals(community);
        }

        // -1 means no distance was measured; any value of 0 or below ends in the "距离远" text.
        float distanceMeters = -1;
        if (lat != 0 && lng != 0) {
            boolean measured = false;
            try {
                JSONObject user = new JSONObject(getUserJson(context));
                JSONObject userCommunity = user.optJSONObject("community");
                if (userCommunity != null) {
                    double userLat = userCommunity.optDouble("lat", 0);
                    double userLng = userCommunity.optDouble("lng", 0);
                    if (userLat != 0 && userLng != 0) {
                        float[] results = new float[1];
                        // distanceBetween writes the distance in metres into results[0].
                        Location.distanceBetween(userLat, userLng, lat, lng, results);
                        distanceMeters = results[0];
                        measured = true;
                    }
                }
            } catch (Exception ignored) {
            }
            // Fall back to the device location when the user's community has no coordinates
            if (!measured) {
                Location currentLocation = getLastLocation(context);
                // A fix within one millionth of a degree of (0, 0) is treated as no fix at all.
                if (currentLocation != null
                        && !(Math.abs(currentLocation.getLatitude()) < 0.000001
                        && Math.abs(currentLocation.getLongitude()) < 0.000001)) {
                    float[] results = new float[1];
                    Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                            lat, lng, results);
                    distanceMeters = results[0];
                }
            }
        }

        String distanceText;
        // Only a positive distance is formatted; 0 or -1 leaves the text empty, which ends in
        // "距离远" below.
        if (distanceMeters <= 0) {
            distanceText = "";
        } else {
            distanceText = formatDistance(distanceMeters);
        }
        // An empty name returns "" even when the community matched, and logs the post's details so
        // the bad record can be found.
        if (community.length() == 0) {
            Log.w("CommunityLine", "empty community name, post="
                    + postId + " cid=" + commId + " lat=" + lat + " lng=" + lng);
            return "";
        }
        if (sameByCommunityId || sameByName) {
            return community + " · 就在本小区";
        }
        // E.g. 2345 m formats as "2.3km" and gives "阳光花园 · 距你 2.3km"; 150 km formats as "距离远" and
        // falls through to the last line.
        if (distanceText.length() != 0 && !"距离远".equals(distanceText)) {
            return community + " · 距你 " + distanceText;
        }
        return community + " · 距离远";
    }

    /**
     * Returns two colours from one eight-entry palette, at id and id + 3 modulo 8, e.g. id 10
     * picks entries 2 and 5, so the two are never the same entry.
     */
    public static int[] avatarColors(int id) {
        int[] palette = new int[]{-792105, -1773577, -1642012, -529949, -1185289, -1445136, -594716, -1512716};
        return new int[]{palette[Math.abs(id) % palette.length], palette[Math.abs(id + 3) % palette.length]};
    }

    /**
     * Up to 100 m reads "100m内", under 100 km reads as kilometres to one decimal, and anything
     * farther reads "距离远".
     */
    public static String formatDistance(float meters) {
        if (meters < 1) {
            return "100m内";
        } else if (meters <= 100) {
            return "100m内";
        } else if (meters < 100000) {
            // E.g. 2345 m gives "2.3km" and 99999 m gives "100.0km", since the rounding happens
            // after the range check.
            return String.format(Locale.CHINA, "%.1fkm", meters / 1000);
        }
        return "距离远";
    }

    /**
     * E.g. (12, 1, 345) gives "编号 12 · 1/345"; a lifecycle id of 0 or below gives just "1/345".
     */
    public static String formatIndex(int lifecycleId, int batchId, int postId) {
        String batchText = batchId + "/" + postId;
        if (lifecycleId > 0) {
            return "编号 " + lifecycleId + " · " + batchText;
        }
        return batchText;
    }

    public static String postImageKey(int index) {
        // E.g. index 3 gives "post_img_3".
        return "post_img_" + index;
    }

    public static TextView createBadge(Context context, int lifecycleId, int postId) {
        // The batch number is always 1 here, so the badge reads "编号 N · 1/postId" or "1/postId".
        TextView badge = createTextView(context, formatIndex(lifecycleId, 1, postId), 11.5f, 0xFFFFFFFF, true);
        badge.setBackground(roundedDrawable(context, 0x99000000, 999));
        badge.setPadding(dp(context, 9), dp(context, 4), dp(context, 9), dp(context, 4));
        return badge;
    }

    /**
     * An ApiException is judged only by its "NETWORK" code; any other error counts when it is one
     * of the listed socket errors or any IOException.
     */
    public static boolean isNetworkError(Throwable error) {
        if (error instanceof ApiException) {
            return "NETWORK".equals(((ApiException) error).errorCode);
        }
        return error instanceof ConnectException || error instanceof SocketTimeoutException
                || error instanceof UnknownHostException || error instanceof IOException;
    }

    /**
     * Only an ApiException with code CONTENT_BLOCKED or MUTED counts; every other error, null
     * included, returns false.
     */
    public static boolean isContentBlocked(Throwable error) {
        if (error instanceof ApiException) {
            String errorCode = ((ApiException) error).errorCode;
            return "CONTENT_BLOCKED".equals(errorCode) || "MUTED".equals(errorCode);
        }
        return false;
    }

    /**
     * Builds the "未发送" note for a blocked post: a mute note with the restore time if given, else a
     * banned-words note with the violation count when the server's action is "warn" and the count
     * is positive.
     */
    public static String describePostBlock(Throwable error) {
        if (!(error instanceof ApiException)) return "未发送";
        ApiException apiError = (ApiException) error;
        JSONObject body = apiError.body;
        // A mute is detected either by the error code or by the body's action field, so both
        // server forms are handled.
        if ("MUTED".equals(apiError.errorCode) || "mute".equals(body.optString("action", ""))) {
            String until = body.optString("until", "");
            if (until.length() > 0) {
                return "未发送 · 已被禁言，" + until + " 后恢复";
            }
            return "未发送 · 已被禁言";
        }
        int hits = body.optInt("violations", 0);
        // E.g. action "warn" with violations 3 gives "未发送 · 内容含违规词（已有 3 次违规记录）"; "warn" with 0
        // gives the plain note.
        if ("warn".equals(body.optString("action", "")) && hits > 0) {
            return "未发送 · 内容含违规词（已有 " + hits + " 次违规记录）";
        }
        return "未发送 · 内容含违规词";
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message == null ? "" : message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false and does nothing unless ApiClient.isUnauthorized says the error is an auth
     * failure; then it signs out, tells the user why, opens the login screen and finishes the
     * activity.
     */
    public static boolean handleAuthError(Activity activity, Throwable error) {
        if (!ApiClient.isUnauthorized(error)) return false;
        // Signing out comes before starting LoginActivity, so the login screen already sees no
        // stored token.
        logout(activity);
        String message = "登录已过期，请重新登录";
        // A SESSION_KICKED code swaps in the message about a login on another device.
        if (error instanceof ApiException && "SESSION_KICKED".equals(((ApiException) error).errorCode)) {
            message = "账号已在另一台设备登录，请重新登录";
        }
        showToast(activity, message);
        activity.startActivity(new Intent(activity, LoginActivity.class));
        // Finishing the caller keeps Back from returning to a screen that needs the ended session.
        activity.finish();
        return true;
    }

    /**
     * Clears the badge, starts push unregistering in the background, drops any pending publish
     * draft, and removes the token and user, each step isolated so one failure does not skip the
     * rest.
     */
    public static void logout(Context context) {
        try {
            setBadgeNumber(context, 0);
            // The thread gets the application context so it does not keep the caller's activity
            // alive.
            final Context appContext = context.getApplicationContext();
            new Thread(new PushSyncTask(appContext, 2), "push-unregister").start();
        } catch (Throwable ignored) {
        }
        try {
            clearPendingPublish(context);
        } catch (Throwable ignored) {
        }
        // apply writes to disk asynchronously, but SharedPreferences updates its in-memory values
        // at once, so getToken returns null right after this line.
        getNativePrefs(context).edit().remove("token").remove("user").apply();
    }

    /**
     * Starts intent with a scale-up animation from anchor's bounds; if the options cannot be
     * built, it starts without the animation.
     */
    public static void startWithScaleAnimation(Activity activity, Intent intent, View anchor) {
        try {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(
                    anchor, 0, 0, anchor.getWidth(), anchor.getHeight());
            activity.startActivity(intent, options.toBundle());
        } catch (Exception error) {
            activity.startActivity(intent);
        }
    }

    /**
     * Returns the cached fix while it is at most ten minutes old (600000 ms), otherwise the newest
     * last-known fix of the enabled providers when location permission is granted; it can return a
     * stale fix or null.
     */
    public static Location getLastLocation(Context context) {
        try {
            Location cached = lastLocation;
            if (cached != null && System.currentTimeMillis() - cached.getTime() <= 600000L) {
                return cached;
            }
            boolean granted = false;
            try {
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
            } catch (Throwable ignored) {
            }
            if (granted) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (manager != null) {
                    // The stale cache is the starting candidate, so a provider's fix replaces it
                    // only when its fix time is strictly later.
                    Location best = cached;
                    for (String provider : manager.getProviders(true)) {
                        try {
                            Location known = manager.getLastKnownLocation(provider);
                            if (known != null && (best == null || known.getTime() > best.getTime())) {
                                best = known;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // The shared cache is updated only when a provider supplied a different, newer
                    // fix.
                    if (best != null && best != cached) {
                        lastLocation = best;
                    }
                    return best;
                }
            }
            // Without permission or a location service, the stale cache, possibly null, is
            // returned.
            return cached;
        } catch (Exception error) {
            return lastLocation;
        }
    }

    /**
     * Returns "位置：" plus the first address line of a reverse geocode, else the locality, else the
     * raw coordinates to five decimals, capped at 40 characters; "位置：未获取定位" when no fix is known.
     */
    public static String describeLocation(Context context) {
        try {
            Location location = getLastLocation(context);
            if (location != null) {
                String place = null;
                try {
                    if (Geocoder.isPresent()) {
                        // Asks for at most one result; a geocoder failure or an empty list leaves
                        // place null so the coordinate text is used.
                        List<Address> addresses = new Geocoder(context, Locale.CHINA)
                                .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);
                            String addressLine = address.getAddressLine(0);
                            if (addressLine != null && addressLine.trim().length() > 0) {
                                place = addressLine.trim();
                            } else if (address.getLocality() != null) {
                                place = address.getLocality();
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                if (place == null || place.length() == 0) {
                    place = String.format(Locale.CHINA, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
                }
                // Only the first 40 characters of the place are kept.
                return "位置：" + (place.length() > 40 ? place.substring(0, 40) : place);
            }
        } catch (Throwable ignored) {
        }
        return "位置：未获取定位";
    }

    /**
     * Asks for both fine and coarse location only when neither is granted; the result returns to
     * the activity with request code 901.
     */
    public static void requestLocationPermission(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 901);
        }
    }

    /**
     * Gets one fresh fix and hands it to callback. Every path that cannot ask a provider, and
     * every failure, calls the callback with the cached lastLocation instead; a null callback is
     * tolerated on those paths.
     */
    public static void requestLocation(Context context, MessagesListener callback) {
        boolean granted;
        try {
            granted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            granted = false;
        }
        try {
            if (!granted) {
                if (callback != null) {
                    callback.onLocation(lastLocation);
                }
                return;
            }
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                if (callback != null) {
                    callback.onLocation(lastLocation);
                }
                return;
            }
            // Prefer the network provider, then GPS, then any enabled provider
            String provider = null;
            try {
                if (manager.isProviderEnabled("network")) {
                    provider = "network";
                } else if (manager.isProviderEnabled("gps")) {
                    provider = "gps";
                } else {
                    List<String> providers = manager.getProviders(true);
                    if (providers != null) {
                        for (String candidate : providers) {
                            if (candidate != null && candidate.length() > 0) {
                                provider = candidate;
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                provider = null;
            }
            if (provider == null) {
                if (callback != null) {
                    callback.onLocation(lastLocation);
                }
                return;
            }
            // getCurrentLocation exists only from API 30, so older systems register for updates
            // and rely on the listener for a single result.
            if (Build.VERSION.SDK_INT < 30) {
                LocationListener[] listeners = new LocationListener[1];
                SingleLocationListener listener = new SingleLocationListener(manager, listeners, callback);
                // The one-slot array is filled after construction so the same listener object can
                // be removed in the failure path just below.
                listeners[0] = listener;
                try {
                    // Zero interval and zero distance ask for the first fix as soon as possible;
                    // the main looper delivers callbacks on the main thread.
                    manager.requestLocationUpdates(provider, 0L, 0.0f, listener, Looper.getMainLooper());
                } catch (Throwable error) {
                    try {
                        manager.removeUpdates(listeners[0]);
                    } catch (Throwable ignored) {
                    }
                    if (callback != null) {
                        callback.onLocation(lastLocation);
                    }
                }
                return;
            }
            Context appCtx = context.getApplicationContext();
            try {
                // No cancellation signal is given; the main executor runs the consumer on the main
                // thread.
                manager.getCurrentLocation(provider, null, appCtx.getMainExecutor(), new LocationConsumer(callback));
            } catch (Throwable error) {
                if (callback != null) {
                    try {
                        callback.onLocation(lastLocation);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable error) {
            if (callback != null) {
                try {
                    callback.onLocation(lastLocation);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Decodes the image at uri, downsampled so its longest side is at most twice 1600 px, and
     * hands it to compressBitmap; returns null for an unreadable stream, a non-image, a decode
     * failure or two memory errors in a row.
     */
    public static ImageData decodeUriCompressed(Context context, Uri uri, int maxDimension, int maxQuality,
                                                int minQuality, int maxBytes) {
        if (uri == null) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This pass reads only the image size and does not allocate pixels.
            bounds.inJustDecodeBounds = true;
            InputStream boundsStream = null;
            try {
                boundsStream = context.getContentResolver().openInputStream(uri);
                if (boundsStream == null) return null;
                BitmapFactory.decodeStream(boundsStream, null, bounds);
            } finally {
                closeQuietly(boundsStream);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            int largestSide = Math.max(bounds.outWidth, bounds.outHeight);
            int sampleSize = 1;
            // Doubles the sample size while halving again would still leave at least 1600 px, e.g.
            // 4000 px: 4000 / 2 = 2000 is at least 1600 so the size becomes 2, and 4000 / 4 = 1000
            // stops the loop, decoding at 2000 px.
            while (largestSide / (sampleSize * 2) >= 1600) {
                sampleSize *= 2;
            }

            // Two attempts: a memory error on the first doubles the sample size and retries, and
            // one on the second returns null.
            for (int attempt = 0; attempt < 2; attempt++) {
                Bitmap bitmap = null;
                try {
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = Math.max(1, sampleSize);
                    InputStream decodeStream = null;
                    try {
                        // The stream is opened again because the bounds pass consumed the first
                        // one.
                        decodeStream = context.getContentResolver().openInputStream(uri);
                        if (decodeStream == null) return null;
                        bitmap = BitmapFactory.decodeStream(decodeStream, null, decodeOptions);
                    } finally {
                        closeQuietly(decodeStream);
                    }
                    if (bitmap == null) return null;

                    // compressBitmap takes ownership of the bitmap and recycles it; the finally
                    // below checks isRecycled so it never recycles twice.
                    return compressBitmap(bitmap, maxDimension, maxQuality, minQuality, maxBytes);
                } catch (OutOfMemoryError error) {
                    if (attempt == 1) return null;
                    sampleSize *= 2;
                    try {
                        System.gc();
                    } catch (Throwable ignored) {
                    }
                } finally {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Encodes bitmap as JPEG of at most maxBytes if it can, scaling down in stages and stepping
     * quality down by 5. If nothing fits it returns the smallest encoding found. The input bitmap
     * is always recycled, so callers must not use it afterwards.
     */
    public static ImageData compressBitmap(Bitmap bitmap, int maxDimension, int maxQuality, int minQuality, int maxBytes) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        try {
            if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return null;

            bitmap = scaleBitmap(bitmap, maxDimension);
            if (bitmap == null) return null;

            // Qualities are clamped to 1 to 100, and the low bound is never above the high one,
            // e.g. 120 and 0 become 100 and 1, and 80 with a minimum of 90 becomes 80 and 80.
            int highQuality = Math.max(1, Math.min(100, maxQuality));
            int lowQuality = Math.max(1, Math.min(highQuality, minQuality));
            // Stage one uses the bitmap already scaled to maxDimension; stages two and three try
            // 1280 and 1024 px.
            int[] dimensionLimits = new int[]{maxDimension, 1280, 1024};
            byte[] bestCandidate = null;

            for (int i = 0; i < dimensionLimits.length; i++) {
                int dimension = dimensionLimits[i];
                if (i > 0) {
                    // A stage whose limit the bitmap already fits is skipped, since scaling would
                    // not shrink it.
                    if (Math.max(bitmap.getWidth(), bitmap.getHeight()) <= dimension) continue;
                    Bitmap scaled = scaleBitmap(bitmap, dimension);
                    if (scaled == null) break;
                    bitmap = scaled;
                }

                // E.g. 85 down to 60 tries 85, 80, 75, 70, 65 and 60, returning as soon as one
                // encoding fits maxBytes.
                for (int quality = highQuality; quality >= lowQuality; quality -= 5) {
                    byte[] encoded = compressJpeg(bitmap, quality);
                    if (encoded == null) return null;
                    // The smallest encoding seen so far is kept for the fallback when nothing
                    // fits.
                    if (bestCandidate == null || encoded.length < bestCandidate.length) {
                        bestCandidate = encoded;
                    }
                    if (encoded.length <= maxBytes) {
                        return new ImageData(encoded);
                    }
                    // Stops exactly at lowQuality; when the step of 5 jumps past it, the for
                    // condition ends the loop instead.
                    if (quality == lowQuality) break;
                }
                if (bestCandidate != null && bestCandidate.length <= maxBytes) break;
            }

            // Still too large: keep shrinking the bitmap by 20% (not below 640px) and re-encode
            int dimension = Math.min(1024, Math.max(bitmap.getWidth(), bitmap.getHeight()));
            while (bestCandidate != null && bestCandidate.length > maxBytes
                    && Math.max(bitmap.getWidth(), bitmap.getHeight()) > 640) {
                // The shrink targets start from the longest side, at most 1024, e.g. 1024 → 819 →
                // 655 → 640. The loop then stops, because it needs the longest side above 640.
                dimension = Math.round(dimension * 0.8f);
                if (dimension < 640) {
                    dimension = 640;
                }
                Bitmap scaled = scaleBitmap(bitmap, dimension);
                // Stops when scaleBitmap returns no bitmap or the same one, i.e. it could not
                // shrink any further.
                if (scaled == null || scaled == bitmap) break;
                bitmap = scaled;
                for (int quality = highQuality; quality >= lowQuality; quality -= 5) {
                    byte[] encoded = compressJpeg(bitmap, quality);
                    // An encoding failure here ends only the quality sweep; the smallest earlier
                    // encoding is still returned.
                    if (encoded == null) break;
                    if (encoded.length < bestCandidate.length) {
                        bestCandidate = encoded;
                    }
                    // This sweep stops at the first encoding that fits, or at lowQuality; the
                    // outer while condition then checks the best size again.
                    if (encoded.length <= maxBytes || quality == lowQuality) {
                        break;
                    }
                }
            }

            // Returns the smallest encoding even when it is still above maxBytes.
            if (bestCandidate == null || bestCandidate.length == 0) return null;
            return new ImageData(bestCandidate);
        } catch (Throwable ignored) {
            return null;
        } finally {
            // Recycles the working bitmap, which is the caller's own input when no scaling took
            // place.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Scales so the longest side equals maxSide, keeping the aspect ratio, e.g. 4000 by 3000 with
     * maxSide 1600 gives 1600 by 1200; a bitmap that already fits comes back unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSide) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) return null;

        int largestSide = Math.max(width, height);
        if (largestSide <= maxSide) return bitmap;

        float scale = (float) maxSide / largestSide;
        Bitmap scaled = null;
        try {
            scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        } catch (Throwable ignored) {
            // On failure the original is returned and not recycled, so the caller still holds a
            // usable bitmap.
            return bitmap;
        }
        if (scaled == null) return bitmap;
        if (scaled != bitmap) {
            // The input is recycled once a new bitmap exists, so callers must switch to the
            // returned bitmap.
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Returns JPEG bytes at the given quality, or null when encoding fails or yields nothing.
     */
    public static byte[] compressJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] bytes = null;
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                bytes = output.toByteArray();
            }
            return bytes == null || bytes.length == 0 ? null : bytes;
        } catch (Throwable ignored) {
            return null;
        } finally {
            closeQuietly(output);
        }
    }

    /**
     * Uploads the bytes as image.jpg and returns the trimmed URL, or "" when the upload returns
     * null.
     */
    public static String uploadImage(Context context, byte[] bytes) {
        String url = ApiClient.getInstance(context).uploadFile(bytes, "image.jpg");
        if (url == null) return "";
        String trimmed = url.trim();
        if (trimmed.length() != 0) {
            int queryStart = trimmed.indexOf('?');
            // Only the part before any '?' is checked for an image extension, ignoring case; the
            // ".jpg" suffix below is appended to the whole string.
            String path = (queryStart >= 0 ? trimmed.substring(0, queryStart) : trimmed).toLowerCase(Locale.CHINA);
            if (!path.endsWith(".jpg") && !path.endsWith(".jpeg") && !path.endsWith(".png") && !path.endsWith(".webp")
                    && !path.endsWith(".gif")) {
                trimmed = trimmed.concat(".jpg");
            }
        }
        return trimmed;
    }

    /**
     * Draws a three-line caption (app and community, location, poster) in a dark rounded box in
     * the bottom-left corner. A mutable source is drawn on directly; an immutable one is copied
     * first and the copy returned.
     */
    public static Bitmap drawWatermark(Bitmap source, String authorLabel, String locationText, String communityName) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap output = source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Sizes follow the image width, e.g. 1000 px gives 20 px padding, 11 px line spacing and
        // 28 px text, with 10 px padding and 11 px text as floors for small images.
        float padding = Math.max(10f, width * 0.02f);
        float lineSpacing = padding * 0.55f;
        float textSize = Math.max(11f, width * 0.028f);
        textPaint.setTextSize(textSize);

        String line1 = "归仓·邻里闲置 · " + (communityName == null || communityName.length() == 0 ? "" : communityName);
        String line2 = locationText == null || locationText.length() == 0 ? "位置：未获取定位" : locationText;
        String line3 = "发布人：" + (authorLabel == null || authorLabel.length() == 0 ? "邻居" : authorLabel);

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent + lineSpacing;
        float textWidth = Math.max(textPaint.measureText(line1),
                Math.max(textPaint.measureText(line2), textPaint.measureText(line3)));
        float boxWidth = textWidth + padding * 2;
        // Three line heights plus 1.2 padding, which leaves 0.7 padding above the first line and
        // 0.5 below the last.
        float boxHeight = lineHeight * 3 + padding * 1.2f;
        float left = padding;
        float bottom = height - padding;
        float top = bottom - boxHeight;
        // On an image shorter than the box, the box is pinned to the top edge instead of starting
        // above the image.
        if (top < 0) {
            top = 0;
        }
        if (left + boxWidth > width) {
            // A box wider than the image is narrowed to the image width less both paddings.
            boxWidth = width - padding * 2;
        }
        RectF backgroundRect = new RectF(left, top, left + boxWidth, bottom);

        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.argb(120, 0, 0, 0));
        float radius = padding * 0.6f;
        canvas.drawRoundRect(backgroundRect, radius, radius, backgroundPaint);

        Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setColor(Color.WHITE);
        foregroundPaint.setTextSize(textSize);
        foregroundPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // The shadow keeps white text readable where the box's background is faint.
        foregroundPaint.setShadowLayer(2f, 1f, 1f, Color.argb(160, 0, 0, 0));

        float textX = left + padding;
        // ascent is negative, so subtracting it puts the first baseline one ascent below the top
        // inset.
        float firstLineY = top + padding * 0.7f - metrics.ascent;
        canvas.drawText(line1, textX, firstLineY, foregroundPaint);
        canvas.drawText(line2, textX, firstLineY + lineHeight, foregroundPaint);
        canvas.drawText(line3, textX, firstLineY + lineHeight * 2, foregroundPaint);
        return output;
    }

    /**
     * Opens a map at the given point, trying three map apps by package name, then a web map link,
     * then a geo: URI, and stopping at the first that starts; a latitude or longitude of exactly 0
     * counts as no location.
     */
    public static void openMapNavigation(Context context, double latitude, double longitude, String name, boolean needsTransform) {
        if (latitude == 0 || longitude == 0) {
            Toast.makeText(context, "没有可用的位置信息", Toast.LENGTH_SHORT).show();
            return;
        }
        double[] coords;
        // The offset is applied only when needsTransform is set and the point lies inside the
        // fixed bounding box; any other point is passed on unchanged.
        if (needsTransform && !(longitude < 72.004) && !(longitude > 137.8347)
                && !(latitude < 0.8293) && !(latitude > 55.8271)) {
            // WGS-84 to GCJ-02 offset, applied only inside the mainland China bounds
            double offsetLng = longitude - 105.0;
            double offsetLat = latitude - 35.0;
            double doubleLng = offsetLng * 2.0;
            double tenthLng = offsetLng * 0.1;
            double crossTerm = tenthLng * offsetLat;
            double latBase = Math.sqrt(Math.abs(offsetLng)) * 0.2
                    + (crossTerm + (offsetLat * 0.2 * offsetLat + (offsetLat * 3.0 + (doubleLng + -100.0))));
            double sixLngPi = 6.0 * offsetLng * Math.PI;
            double doubleLngPi = doubleLng * Math.PI;
            double latStep1 = (Math.sin(doubleLngPi) * 20.0 + Math.sin(sixLngPi) * 20.0) * 2.0 / 3.0 + latBase;
            double latPi = offsetLat * Math.PI;
            double latStep2 = (Math.sin(offsetLat / 3.0 * Math.PI) * 40.0 + Math.sin(latPi) * 20.0) * 2.0 / 3.0 + latStep1;
            double latOffset = (Math.sin(latPi / 30.0) * 320.0 + Math.sin(offsetLat / 12.0 * Math.PI) * 160.0) * 2.0 / 3.0
                    + latStep2;
            double lngBase = Math.sqrt(Math.abs(offsetLng)) * 0.1
                    + (tenthLng * offsetLng + (offsetLat * 2.0 + (offsetLng + 300.0)) + crossTerm);
            double lngStep1 = (Math.sin(doubleLngPi) * 20.0 + Math.sin(sixLngPi) * 20.0) * 2.0 / 3.0 + lngBase;
            double lngStep2 = (Math.sin(offsetLng / 3.0 * Math.PI) * 40.0 + Math.sin(offsetLng * Math.PI) * 20.0) * 2.0 / 3.0
                    + lngStep1;
            double lngOffset = (Math.sin(offsetLng / 30.0 * Math.PI) * 300.0 + Math.sin(offsetLng / 12.0 * Math.PI) * 150.0)
                    * 2.0 / 3.0 + lngStep2;
            double radLat = latitude / 180.0 * Math.PI;
            double sinLat = Math.sin(radLat);
            double magic = 1.0 - 0.006693421622965943 * sinLat * sinLat;
            double sqrtMagic = Math.sqrt(magic);
            coords = new double[]{
                    latitude + latOffset * 180.0 / (6.335552717000426E06 / (magic * sqrtMagic) * Math.PI),
                    longitude + lngOffset * 180.0 / (Math.cos(radLat) * (6.378245E06 / sqrtMagic) * Math.PI)};
        } else {
            coords = new double[]{latitude, longitude};
        }
        double chosenLatitude = coords[0];
        double chosenLongitude = coords[1];
        String encodedName = Uri.encode(name == null ? "" : name);
        // The web link takes longitude before latitude, unlike the app links.
        String displayCoords = chosenLongitude + "," + chosenLatitude;
        try {
            // getPackageInfo throws NameNotFoundException when the app is not installed, which
            // skips to the next option; a failing startActivity also falls through.
            context.getPackageManager().getPackageInfo("com.autonavi.minimap", 0);
            try {
                Uri uri = Uri.parse("androidamap://viewMap?sourceApplication=almevan&poiname="
                        + encodedName + "&lat=" + chosenLatitude + "&lon=" + chosenLongitude + "&dev=0");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.autonavi.minimap");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        try {
            context.getPackageManager().getPackageInfo("com.baidu.BaiduMap", 0);
            try {
                // GCJ-02 to BD-09
                double magnitude = Math.sin(chosenLatitude * Math.PI) * 2e-05
                        + Math.sqrt(chosenLatitude * chosenLatitude + chosenLongitude * chosenLongitude);
                double angle = Math.cos(Math.PI * chosenLongitude) * 3e-06 + Math.atan2(chosenLatitude, chosenLongitude);
                // The converted point is built latitude first, matching the location=lat,lng order
                // of the link.
                double[] bdCoords = new double[]{Math.sin(angle) * magnitude + 0.006, Math.cos(angle) * magnitude + 0.0065};
                Uri uri = Uri.parse("baidumap://map/marker?location=" + bdCoords[0] + "," + bdCoords[1]
                        + "&title=" + encodedName + "&content=" + encodedName + "&src=almevan");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.baidu.BaiduMap");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        try {
            context.getPackageManager().getPackageInfo("com.tencent.map", 0);
            try {
                Uri uri = Uri.parse("qqmap://map/marker?marker=coord:"
                        + chosenLatitude + "," + chosenLongitude + ";title:" + encodedName
                        + ";addr:" + encodedName + "&referer=almevan");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.tencent.map");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        try {
            // The web link can be opened by a browser when none of the apps is installed.
            Uri uri = Uri.parse(httpsPrefix() + "uri.amap.com/marker?position=" + displayCoords + "&name="
                    + encodedName + "&src=almevan&coordinate=gaode&callnative=1");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        } catch (Exception ignored) {
        }
        try {
            // Last resort: any app that handles geo: URIs; if none does, the toast says so.
            Uri uri = Uri.parse("geo:" + chosenLatitude + "," + chosenLongitude + "?q="
                    + chosenLatitude + "," + chosenLongitude + "(" + encodedName + ")");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception error) {
            Toast.makeText(context, "没有可用的地图应用，也没有浏览器", Toast.LENGTH_LONG).show();
        }
    }

    public static String httpsPrefix() {
        return "http" + new String(new char[]{'s'}) + "://";
    }

    /**
     * Turns a stored image reference into a full URL. Null or blank gives "". An http URL whose
     * host is only digits and dots (with an optional port) is re-pointed at ApiClient.baseUrl with
     * the same path, and https, data: and file: URLs pass through unchanged. Any other text is
     * treated as a path under baseUrl, e.g. "img/a.jpg" and "/img/a.jpg" both give baseUrl +
     * "/img/a.jpg".
     */
    public static String resolveUrl(String url) {
        if (url == null) return "";
        url = url.trim();
        if (url.length() == 0) return "";

        if (url.startsWith("http://")) {
            int slash = url.indexOf('/', 7);
            String host = slash < 0 ? url.substring(7) : url.substring(7, slash);
            // Only a literal numeric host matches; a named http host is returned as given on the
            // next line.
            if (host.toLowerCase(Locale.CHINA).matches("[0-9.]+(:[0-9]+)?")) {
                String path = slash >= 0 ? url.substring(slash) : "";
                return ApiClient.baseUrl + path;
            }
            return url;
        }
        if (isHttps(url) || url.startsWith("data:") || url.startsWith("file:")) {
            return url;
        }
        if (url.startsWith("/")) {
            return ApiClient.baseUrl + url;
        }
        return ApiClient.baseUrl + "/" + url;
    }

    public static boolean isSmallScreen(Context context) {
        // Screens narrower than 360 dp count as small; the tab bar uses this to tighten padding,
        // icons and text.
        return context.getResources().getConfiguration().screenWidthDp < 360;
    }

    /**
     * Returns true when a token exists. Otherwise it brings MainActivity forward, opens
     * LoginActivity on top of it, finishes the caller and returns false, so callers should stop
     * setting up their screen on false.
     */
    public static boolean requireLogin(Activity activity) {
        if (activity == null) return false;
        if (getToken(activity) != null) return true;
        try {
            Intent home = new Intent(activity, MainActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(home);
        } catch (Exception ignored) {
        }
        try {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        } catch (Exception ignored) {
        }
        activity.finish();
        return false;
    }

    /**
     * Starts a background push registration unless one is already running or one started less than
     * 60 s ago. E.g. a call at t = 0 starts one, one at t = 30 s is skipped, and one at t = 61 s
     * starts only if syncing has been cleared by then.
     */
    public static void registerPushIfDue(ContextWrapper context) {
        final Context appContext = context.getApplicationContext();
        synchronized (lock) {
            if (syncing) return;
            long now = System.currentTimeMillis();
            if (lastSyncTime > 0 && now - lastSyncTime < 60_000) {
                return;
            }
            // Both fields are set inside the lock before the thread starts, so two threads calling
            // at once cannot both pass the checks.
            lastSyncTime = now;
            syncing = true;
        }
        new Thread(new PushSyncTask(appContext, 0)).start();
    }

    public static void syncPushSettingsIfDirty(ContextWrapper context) {
        if (getToken(context) == null) return;
        SharedPreferences prefs = getPushPrefs(context.getApplicationContext());
        // Nothing is sent unless the settings_dirty flag in the push preferences is set.
        if (!prefs.getBoolean("settings_dirty", false)) return;

        Context appContext = context.getApplicationContext();
        if (!isLoggedIn(appContext)) return;
        new Thread(new PushSyncTask(appContext, 4), "push-settings").start();
    }

    /**
     * Generates a random UUID on first use and stores it in the push preferences, so later calls
     * return the same id.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = getPushPrefs(context);
        String deviceId = prefs.getString("device_id", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Signed out, the badge is cleared at once; signed in, a background task works out the badge.
     */
    public static void updateBadge(Context context) {
        final Context appContext = context.getApplicationContext();
        if (!isLoggedIn(appContext)) {
            setBadgeNumber(appContext, 0);
            return;
        }
        new Thread(new PushSyncTask(appContext, 5), "push-badge").start();
    }

    public static void setBadgeNumber(Context context, int number) {
        if (!badgeEnabled) return;
        try {
            // Negative numbers are sent as 0.
            JPushInterface.setBadgeNumber(context.getApplicationContext(), Math.max(0, number));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads a push payload from the intent's extras, drops a repeat of the last payload, checks
     * the user's push switches and opens the matching screen; no payload, bad JSON or a disabled
     * type does nothing.
     */
    public static void handlePushIntent(MainActivity activity, Intent intent) {
        if (intent == null) return;
        JSONObject payload;
        try {
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                // Three extras are tried in order: the JPush extra, the notification extra, then
                // push_data; the first non-blank one is parsed as JSON.
                Object extra = extras.get("cn.jpush.android.EXTRA");
                String raw = extra instanceof String ? (String) extra : null;
                if (raw == null || raw.trim().length() == 0) {
                    raw = extras.getString("JIGUANG_NOTIFICATION_EXTRA");
                }
                if (raw == null || raw.trim().length() == 0) {
                    raw = extras.getString("push_data");
                }
                payload = raw != null && raw.trim().length() != 0 ? new JSONObject(raw) : null;
            } else {
                payload = null;
            }
        } catch (Throwable ignored) {
            payload = null;
        }
        if (payload == null) return;

        // Removing the JPush extra means a later look at this same intent finds no payload under
        // that key.
        intent.removeExtra("cn.jpush.android.EXTRA");
        String payloadText = payload.toString();
        long now = SystemClock.uptimeMillis();
        // Ignore the same payload delivered twice within 3 seconds
        if (payloadText.equals(lastPayload) && now - lastPayloadTime < 3000L) return;
        lastPayload = payloadText;
        lastPayloadTime = now;

        // Fields fall back to short or older names: type from "t", the conversation from "conv",
        // the post from "id" and the group from "group_id".
        String type = payload.optString("type", payload.optString("t", ""));
        boolean allowed = false;
        int convId = payload.optInt("conv_id", payload.optInt("conv", 0));
        int postId = payload.optInt("post_id", payload.optInt("id", 0));
        int groupCid = payload.optInt("cid", payload.optInt("group_id", 0));
        Log.i("PushRoute", "handle payload=" + payload + " type=" + type + " conv=" + convId + " post=" + postId
                + " groupCid=" + groupCid);
        // sw_total off blocks everything. msg, group, notice and system have their own switches,
        // all defaulting to on; any other type is allowed whenever sw_total is on.
        if (getPushPrefs(activity).getBoolean("sw_total", true)) {
            if ("msg".equals(type)) {
                allowed = getPushPrefs(activity).getBoolean("sw_chat", true);
            } else if ("group".equals(type)) {
                allowed = getPushPrefs(activity).getBoolean("sw_group", true);
            } else if (!"notice".equals(type) && !"system".equals(type)) {
                allowed = true;
            } else {
                allowed = getPushPrefs(activity).getBoolean("sw_notice", true);
            }
        }
        Log.i("PushRoute", "allowed=" + allowed);
        if (!allowed) return;

        // post, reject and audit share one route: the post's detail screen, or the user's closed
        // listings when no post id is given.
        boolean postType = "post".equals(type) || "reject".equals(type) || "audit".equals(type);
        Intent next;
        // A msg push without a positive conversation id matches no branch and ends with no screen
        // opened.
        if ("msg".equals(type) && convId > 0) {
            next = new Intent(activity, ChatActivity.class).putExtra("id", convId);
        } else if ("group".equals(type)) {
            next = new Intent(activity, GroupActivity.class);
            if (groupCid > 0) {
                next.putExtra("cid", groupCid);
            }
        } else if (postType && postId > 0) {
            next = new Intent(activity, DetailActivity.class).putExtra("id", postId);
        } else if (postType) {
            next = new Intent(activity, FavoritesActivity.class).putExtra("mode", "mine").putExtra("tab", "closed");
        } else if ("expiry".equals(type) || "expire".equals(type)) {
            next = new Intent(activity, FavoritesActivity.class).putExtra("mode", "mine");
        } else if ("notice".equals(type) || "system".equals(type)) {
            next = new Intent(activity, SysMsgActivity.class);
        } else {
            next = null;
        }
        Log.i("PushRoute", "next=" + (next == null ? "null" : (Object) next.getComponent()));
        if (next != null) {
            try {
                // NEW_TASK with CLEAR_TOP makes an already open copy of the target screen come
                // forward, with the screens above it cleared.
                next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(next);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Handles https links to the two listed hosts whose path starts with /open/, and almevan:
     * links whose host is publish or whose path contains publish. Any other link is left alone.
     */
    public static void handleDeepLinkPublish(MainActivity activity, Intent intent) {
        if (intent == null) return;
        Uri uri = intent.getData();
        if (uri == null) return;

        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.CHINA);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.CHINA);
        String path = uri.getPath() == null ? "" : uri.getPath();
        boolean isBrowserLink = "https".equals(scheme)
                && ("shop.example".equals(host) || "www.shop.example".equals(host))
                && path.startsWith("/open/");
        boolean isQrLink = "almevan".equals(scheme)
                && ("publish".equals(host) || path.contains("publish"));
        if (!isBrowserLink && !isQrLink) return;

        // The data is cleared so handling this intent again does not rebuild the draft.
        intent.setData(null);
        JSONObject draft = new JSONObject();
        try {
            // Fields are trimmed and capped: title 20 characters, description 100, category 10;
            // desc is read first and description only when desc is empty.
            String title = truncate(uri.getQueryParameter("title"), 20);
            if (title.length() > 0) draft.put("title", title);
            String description = truncate(uri.getQueryParameter("desc"), 100);
            if (description.length() == 0) description = truncate(uri.getQueryParameter("description"), 100);
            if (description.length() > 0) draft.put("description", description);
            int price = 0;
            try {
                // At most 9 characters are parsed; anything that does not parse leaves the price
                // at 0, which is dropped.
                price = Integer.parseInt(truncate(uri.getQueryParameter("price"), 9));
            } catch (Throwable ignored) {
            }
            if (price > 0) {
                // E.g. "900000" is stored as 500000 with price_clamped set; "300" is stored as
                // 300.
                draft.put("price", Math.min(price, 500000));
                if (price > 500000) draft.put("price_clamped", true);
            }
            String category = truncate(uri.getQueryParameter("category"), 10);
            if (category.length() > 0) draft.put("category", category);
            String rawImages = uri.getQueryParameter("images");
            if (!TextUtils.isEmpty(rawImages)) {
                String[] imageUrls = rawImages.split(",");
                StringBuilder joined = new StringBuilder();
                int imageCount = 0;
                // Keeps at most 8 image links, and only those isTrustedLink accepts; rejected
                // links do not count toward the 8.
                for (int i = 0; i < imageUrls.length && imageCount < 8; i++) {
                    String candidate = imageUrls[i] == null ? "" : imageUrls[i].trim();
                    if (isTrustedLink(candidate)) {
                        if (joined.length() > 0) joined.append(',');
                        joined.append(candidate);
                        imageCount++;
                    }
                }
                if (joined.length() > 0) draft.put("images", joined.toString());
            }
        } catch (Throwable ignored) {
        }
        // A link without one usable field opens nothing.
        if (draft.length() == 0) return;

        // Signed in, the draft goes straight to PublishActivity as the dl_publish extra; signed
        // out, it is saved with a timestamp for after login, and clearPendingPublish removes it.
        if (getToken(activity) != null) {
            String deeplinkJson = draft.toString();
            try {
                Intent publish = new Intent(activity, PublishActivity.class);
                publish.putExtra("dl_publish", deeplinkJson);
                activity.startActivity(publish);
            } catch (Throwable ignored) {
            }
        } else {
            activity.getApplicationContext().getSharedPreferences("almevan_deeplink", Context.MODE_PRIVATE)
                    .edit()
                    .putString("pending_publish", draft.toString())
                    .putLong("pending_publish_at", System.currentTimeMillis())
                    .apply();
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    public static boolean isHttps(String url) {
        // True for any string of at least 5 characters that begins "https"; matching is
        // case-sensitive.
        return url != null && url.length() >= 5 && url.startsWith("http") && url.charAt(4) == 's';
    }

    /**
     * Accepts only https links of at most 500 characters whose host, ignoring case, is one of the
     * two listed hosts; anything unparsable is rejected.
     */
    public static boolean isTrustedLink(String url) {
        if (TextUtils.isEmpty(url) || url.length() > 500) return false;
        try {
            Uri value = Uri.parse(url);
            String scheme = value.getScheme() == null ? "" : value.getScheme().toLowerCase(Locale.CHINA);
            String host = value.getHost() == null ? "" : value.getHost().toLowerCase(Locale.CHINA);
            return "https".equals(scheme)
                    && ("shop.example".equals(host) || "www.shop.example".equals(host));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Appends text and a newline to target. An emphasised paragraph is coloured and bolded as a
     * whole, newline included; otherwise only the risk words in it are coloured.
     */
    public static void appendParagraph(SpannableStringBuilder target, String text, boolean emphasize) {
        int start = target.length();
        target.append(text).append("\n");
        int end = target.length();
        if (emphasize) {
            target.setSpan(new ForegroundColorSpan(0xFFD9552F), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            target.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            for (String riskWord : riskWords) {
                int searchFrom = 0;
                while (true) {
                    // Matches are found in text, then shifted by start into target's positions;
                    // searchFrom moves past each match, so repeats of one word never overlap each
                    // other.
                    int hit = text.indexOf(riskWord, searchFrom);
                    if (hit < 0) break;
                    target.setSpan(new ForegroundColorSpan(0xFFD9552F),
                            start + hit, start + hit + riskWord.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    searchFrom = hit + riskWord.length();
                }
            }
        }
    }

    /**
     * Builds styled policy text: preamble, then each section's bracketed bold heading and
     * paragraphs, with a blank line after every section. When this yields nothing, the first
     * non-empty of body, content or text is split into lines instead.
     */
    public static CharSequence buildRichText(JSONObject policy) {
        SpannableStringBuilder output = new SpannableStringBuilder();
        String preamble = policy.optString("preamble", "");
        if (preamble.length() > 0) {
            appendParagraph(output, preamble, false);
        }
        JSONArray sections = policy.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            String sectionTitle = section.optString("title", "");
            if (sectionTitle.length() > 0) {
                int headingStart = output.length();
                output.append("【").append(sectionTitle).append("】\n");
                output.setSpan(new StyleSpan(Typeface.BOLD), headingStart, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                output.setSpan(new ForegroundColorSpan(0xFF45455B), headingStart, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            JSONArray paragraphs = section.optJSONArray("paragraphs");
            for (int j = 0; paragraphs != null && j < paragraphs.length(); j++) {
                Object itemValue = paragraphs.opt(j);
                String text;
                boolean emphasized;
                // A paragraph may be an object with text and a highlight flag, or a plain value
                // shown as its string form without emphasis.
                if (itemValue instanceof JSONObject) {
                    JSONObject item = (JSONObject) itemValue;
                    text = item.optString("text", "");
                    emphasized = item.optBoolean("highlight", false);
                } else {
                    text = itemValue == null ? "" : String.valueOf(itemValue);
                    emphasized = false;
                }
                if (text.length() > 0) {
                    appendParagraph(output, text, emphasized);
                }
            }
            output.append("\n");
        }
        // The fallback is used only when the structured parts added nothing, so a policy with both
        // forms shows just the structured one.
        if (output.length() == 0) {
            String fallback = policy.optString("body", "");
            if (fallback.length() == 0) fallback = policy.optString("content", "");
            if (fallback.length() == 0) fallback = policy.optString("text", "");
            if (fallback.length() > 0) {
                String[] lines = fallback.split("\\n");
                for (String line : lines) {
                    if (line.trim().length() > 0) {
                        appendParagraph(output, line.trim(), false);
                    }
                }
            }
        }
        return output;
    }

    /**
     * Returns the cached flags, or parses and caches the JSON stored in "gc_flags"; returns null
     * when nothing is stored or it does not parse, and keeps retrying on later calls until it
     * succeeds.
     */
    public static JSONObject getFlags(Context context) {
        JSONObject cached;
        // The lock is held only to read or write the field, not while reading preferences or
        // parsing.
        synchronized (lock) {
            cached = cachedFlags;
        }
        if (cached != null) return cached;
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("gc_flags", Context.MODE_PRIVATE);
            String flagsJson = prefs.getString("json", "");
            if (flagsJson != null && flagsJson.length() != 0) {
                JSONObject parsed = new JSONObject(flagsJson);
                synchronized (lock) {
                    cachedFlags = parsed;
                }
                return parsed;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static String getAppVersion() {
        try {
            if (appContext != null) {
                PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                // E.g. version name 2.1 with code 21 gives "2.1 (21)"; "" when appContext is unset
                // or the lookup fails.
                return info.versionName + " (" + info.versionCode + ")";
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * E.g. an IOException with message "timeout" gives "IOException: timeout"; with no message
     * only the class name; a null error gives "未知错误".
     */
    public static String describeError(Throwable error) {
        if (error == null) return "未知错误";
        String message = error.getMessage();
        return error.getClass().getSimpleName() + (message == null || message.length() == 0 ? "" : ": " + message);
    }

    public static String stackTraceOf(Throwable error) {
        if (error == null) return "";
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Captures the stack trace on the calling thread, hands the report to a new background thread
     * and returns the short description at once for display.
     */
    public static String reportError(String phase, Throwable error) {
        try {
            String stack = stackTraceOf(error);
            new Thread(new ActionRunnable("caught", phase, error, stack, 1)).start();
        } catch (Throwable ignored) {
        }
        return describeError(error);
    }

    /**
     * Sends a crash report with device, app version, user id, message and stack on a new thread,
     * then waits at most 2 seconds for it before returning; does nothing until initApp has set
     * appContext.
     */
    public static void reportCrash(Throwable error) {
        if (appContext == null) return;
        String message = describeError(error);
        String stackTrace = stackTraceOf(error);
        // The stack trace is cut to its first 4000 characters.
        String safeStack = stackTrace.length() > 4000 ? stackTrace.substring(0, 4000) : stackTrace;
        String device = Build.MANUFACTURER + " " + Build.MODEL;
        String appVersion = "";
        int versionCode = 0;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            if (info.versionName != null) {
                appVersion = info.versionName;
            }
            versionCode = info.versionCode;
        } catch (Throwable ignored) {
        }
        int userId = 0;
        try {
            // The user id is 0 when signed out or when the stored user JSON has no id.
            userId = new JSONObject(getUserJson(appContext)).optInt("id", 0);
        } catch (Throwable ignored) {
        }
        Thread uploader = new Thread(new VersionCheckTask(appVersion, versionCode, device, userId, message, safeStack));
        uploader.start();
        try {
            uploader.join(2000);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows the report dialog for a post: six reason cards in a 3 by 2 grid, an optional remark of
     * up to 200 characters and a submit button. Signed-out users are sent to login and an already
     * reported post only gets a toast.
     */
    public static void showReportDialog(final Activity activity, final int postId, boolean alreadyReported, final PostActionTask onReported) {
        if (activity.isFinishing()) return;
        if (getToken(activity) == null) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            activity.startActivity(new Intent(activity, LoginActivity.class));
            return;
        }
        if (alreadyReported) {
            Toast.makeText(activity, "已经提交过这条投诉了", Toast.LENGTH_SHORT).show();
            return;
        }

        // -1 until a reason card is tapped; the card listeners write the chosen index here and the
        // submit listener reads it.
        final int[] selectedReason = new int[]{-1};

        LinearLayout panel = createVerticalLayout(activity);
        panel.setBackground(roundedDrawable(activity, 0xFFFFFFFF, 20));
        setPaddingDp(panel, activity, 16, 16, 16, 14);

        TextView title = createTextView(activity, "投诉该商品", 17f, 0xFF45455B, true);
        panel.addView(title);
        TextView subtitle = createTextView(activity, "选择投诉类型", 11.5f, 0xFF8A8A99, false);
        subtitle.setPadding(0, dp(activity, 4), 0, dp(activity, 12));
        panel.addView(subtitle);

        final LinearLayout[] optionCards = new LinearLayout[6];
        final TextView[] optionLabels = new TextView[6];
        // One slot filled after the submit button exists, so the card listeners, built first, can
        // reach it.
        final TextView[] submitHolder = new TextView[1];
        for (int row = 0; row < 3; row++) {
            LinearLayout rowLayout = createHorizontalLayout(activity);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            if (row > 0) {
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = dp(activity, 9);
                rowLayout.setLayoutParams(rowParams);
            }
            for (int col = 0; col < 2; col++) {
                // E.g. row 1, column 1 gives index 3.
                final int reasonIndex = row * 2 + col;
                LinearLayout optionCard = createVerticalLayout(activity);
                optionCard.setGravity(Gravity.CENTER);
                optionCard.setBackground(strokedRoundDrawable(activity, 0xFFFBFBFD, 0xFFE4E4EA, 12));
                setPaddingDp(optionCard, activity, 8, 4, 8, 4);
                optionCard.setClickable(true);
                TextView label = createTextView(activity, reportReasons[reasonIndex], 13f, 0xFF45455B, false);
                label.setGravity(Gravity.CENTER);
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                optionCard.addView(label);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        0, dp(activity, 50), 1);
                if (col > 0) {
                    cardParams.leftMargin = dp(activity, 9);
                }
                rowLayout.addView(optionCard, cardParams);
                optionCards[reasonIndex] = optionCard;
                optionLabels[reasonIndex] = label;
                optionCard.setOnClickListener(new ComplaintTypeClickListener(
                        selectedReason, reasonIndex, optionCards, activity, optionLabels, submitHolder));
            }
            panel.addView(rowLayout);
        }

        final EditText remark = new EditText(activity);
        remark.setHint("补充说明（选填）");
        remark.setHintTextColor(0xFF8A8A99);
        remark.setTextColor(0xFF45455B);
        remark.setTextSize(13f);
        remark.setHintTextColor(0xFF8A8A99);
        remark.setBackground(roundedDrawable(activity, 0xFFF5F7F8, 12));
        remark.setGravity(Gravity.TOP | Gravity.START);
        remark.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        remark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        setPaddingDp(remark, activity, 12, 10, 12, 10);
        remark.setMinLines(2);
        remark.setMaxLines(3);
        LinearLayout.LayoutParams remarkParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        remarkParams.topMargin = dp(activity, 10);
        panel.addView(remark, remarkParams);

        final TextView submit = createTextView(activity, "提交投诉", 15f, 0xFFFFFFFF, true);
        submit.setGravity(Gravity.CENTER);
        submit.setBackground(roundedDrawable(activity, 0xFF0FA7EA, 14));
        // The button starts at 45% opacity until a reason is chosen.
        submit.setAlpha(0.45f);
        submitHolder[0] = submit;
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 46));
        submitParams.topMargin = dp(activity, 12);
        panel.addView(submit, submitParams);

        TextView tip = createTextView(activity,
                "选择投诉类型，管理员会核实处理；恶意投诉会被记录。",
                11f, 0xFF8A8A99, false);
        tip.setGravity(Gravity.CENTER);
        tip.setSingleLine(true);
        tip.setPadding(0, dp(activity, 10), 0, 0);
        panel.addView(tip);

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout fullscreen = new FrameLayout(activity);
        fullscreen.setBackgroundColor(0x66000000);
        // Taps on the dimmed backdrop dismiss the dialog.
        fullscreen.setOnClickListener(new DialogDismissListener(dialog, 2));
        // The panel is clickable so taps on it are consumed and do not reach the backdrop's
        // dismiss listener.
        panel.setClickable(true);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 56),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.CENTER;
        fullscreen.addView(panel, panelParams);

        dialog.setContentView(fullscreen);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        ViewEffectHelper.attachToDialog(dialog);
        try {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
                // The window is made transparent and full-screen after show, so the dimmed
                // backdrop itself covers the whole screen.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        } catch (Throwable ignored) {
        }

        panel.setScaleX(0.94f);
        panel.setScaleY(0.94f);
        panel.setAlpha(0f);
        // The panel grows from 94% to full size and fades in over 180 ms with a slight overshoot.
        panel.animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(180).setInterpolator(new OvershootInterpolator(1.1f)).start();

        submit.setOnClickListener(new ComplaintTypeClickListener(
                selectedReason, activity, remark, dialog, postId, onReported));
    }

    /**
     * Opens the system speech UI for Mandarin with request code 906, so the caller's activity
     * result handler must check 906 and read the text with speechResult; returns false and logs
     * when no app can take the request.
     */
    public static boolean launchVoiceInput(Activity activity) {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请说话");
            activity.startActivityForResult(intent, 906);
            return true;
        } catch (Throwable error) {
            logVoiceError(activity, "launchSystemUi", error, -1);
            return false;
        }
    }

    /**
     * Returns the first, trimmed recognition result, or "" when data is null or has no results.
     */
    public static String speechResult(Intent data) {
        if (data == null) return "";
        try {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && !matches.isEmpty()) {
                String first = matches.get(0);
                return first == null ? "" : first.trim();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Reports the failure with a tag carrying maker, model, API level, whether recognition is
     * available, the step and the error code, e.g. "VoiceInput[<maker> <model> / API 33 /
     * available=true / step=start / error=-1]".
     */
    public static void logVoiceError(Activity activity, String phase, Throwable error, int code) {
        try {
            String device = Build.MANUFACTURER + " " + Build.MODEL
                    + " / API " + Build.VERSION.SDK_INT
                    + " / available=";
            try {
                device += SpeechRecognizer.isRecognitionAvailable(activity);
            } catch (Throwable ignored) {
                device += "false";
            }
            String tag = "VoiceInput[" + device + " / step=" + phase + " / error=" + code + "]";
            // With no error object, a Throwable naming the code is made so the report still has a
            // stack.
            reportError(tag, error == null ? new Throwable("voice-error " + code) : error);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Starts in-app recognition and reports through callback. Without a speech service, or without
     * microphone permission, callback.onError gets a message; the permission request uses code
     * 905, so the user taps again after granting.
     */
    public static void startVoiceInput(Activity activity, final StringCallback callback) {
        boolean available = false;
        try {
            available = SpeechRecognizer.isRecognitionAvailable(activity);
        } catch (Throwable ignored) {
        }
        if (!available) {
            callback.onError("这台设备没有系统语音服务，改用打字吧");
            return;
        }

        boolean hasPermission = false;
        try {
            hasPermission = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
        }
        if (!hasPermission) {
            try {
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 905);
            } catch (Throwable ignored) {
            }
            callback.onError("需要麦克风权限，允许后再点一次");
            return;
        }

        // Any previous recognizer is released first, so only one exists at a time.
        releaseRecognizer();
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(new SpeechRecognitionListener(activity, callback));
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            recognizer.startListening(intent);
        } catch (Throwable error) {
            // A failed start releases the half-made recognizer before reporting.
            releaseRecognizer();
            logVoiceError(activity, "start", error, -1);
            callback.onError("语音识别启动失败");
        }
    }

    /**
     * Cancels and destroys the current recognizer if any; the field is always cleared, even when
     * cancel or destroy throws.
     */
    public static void releaseRecognizer() {
        try {
            if (recognizer != null) {
                recognizer.cancel();
                recognizer.destroy();
            }
        } catch (Throwable ignored) {
        }
        recognizer = null;
    }

    /**
     * Closes closeable and swallows any failure; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A "help" kind always gets the handshake icon; otherwise the first category keyword found in
     * the checked order wins, and no match gives the box icon.
     */
    public static String categoryEmoji(String category, String kind) {
        if ("help".equals(kind)) return "🤝";
        if (category == null) category = "";
        if (category.contains("家电")) return "🔌";
        if (category.contains("家具")) return "🛋️";
        if (category.contains("母婴")) return "🧸";
        if (category.contains("图书")) return "📚";
        if (category.contains("衣物")) return "👕";
        if (category.contains("数码")) return "📱";
        if (category.contains("运动")) return "🚲";
        return "📦";
    }

    // Names the screens use for the members above.

    public static void setPaddingDp(View view, int left, int top, int right, int bottom) {
        // Takes the context from the view itself.
        setPaddingDp(view, view.getContext(), left, top, right, bottom);
    }

    public static void padDp(View view, Context context, int left, int top, int right, int bottom) {
        setPaddingDp(view, context, left, top, right, bottom);
    }

    public static LinearLayout vertical(Context context) {
        return createVerticalLayout(context);
    }

    public static LinearLayout verticalLayout(Context context) {
        return createVerticalLayout(context);
    }

    public static LinearLayout createColumn(Context context) {
        return createVerticalLayout(context);
    }

    public static LinearLayout horizontal(Context context) {
        return createHorizontalLayout(context);
    }

    public static LinearLayout horizontalLayout(Context context) {
        return createHorizontalLayout(context);
    }

    public static LinearLayout createRow(Context context) {
        return createHorizontalLayout(context);
    }

    public static LinearLayout createStateContainer(Context context, int paddingDp) {
        return createCardLayout(context, paddingDp);
    }

    public static TextView label(Context context, String text, float sizeSp, int color, boolean bold) {
        return createTextView(context, text, sizeSp, color, bold);
    }

    public static TextView text(Context context, String text, float sizeSp, int color, boolean bold) {
        return createTextView(context, text, sizeSp, color, bold);
    }

    public static TextView createText(Context context, String text, float sizeSp, int color, boolean bold) {
        return createTextView(context, text, sizeSp, color, bold);
    }

    public static TextView createLabel(Context context, String text, float sizeSp, int color, boolean bold) {
        return createTextView(context, text, sizeSp, color, bold);
    }

    public static TextView createPlainTextView(Context context, String text, float sizeSp, int color) {
        return createTextView(context, text, sizeSp, color, false);
    }

    public static TextView emphasisLabel(Context context, String text, float sizeSp, int color) {
        return createMediumTextView(context, text, sizeSp, color);
    }

    public static TextView createTitle(Context context, String text, float sizeSp, int color) {
        return createMediumTextView(context, text, sizeSp, color);
    }

    public static TextView primaryButton(Context context, String text) {
        return createPrimaryButton(context, text);
    }

    public static LinearLayout createItemRow(Activity context, String text, String sub, View.OnClickListener listener) {
        return createBubbleLayout(context, text, sub, listener);
    }

    /**
     * The pull-to-refresh header: state 0 hides it; any other state (3 while refreshing) shows
     * it fully.
     */
    public static void setHeaderState(View header, int state) {
        if (header == null) return;
        // Alpha is reset to 1 so any partial fade left on the header is cleared.
        header.setAlpha(1f);
        header.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
    }

    public static TextView createIndexLabel(Context context, int lifecycleId, int postId) {
        return createBadge(context, lifecycleId, postId);
    }

    public static GradientDrawable rounded(Context context, int color, int radiusDp) {
        return roundedDrawable(context, color, radiusDp);
    }

    public static GradientDrawable roundRect(Context context, int color, int radiusDp) {
        return roundedDrawable(context, color, radiusDp);
    }

    public static GradientDrawable roundDrawable(Context context, int color, int radiusDp) {
        return roundedDrawable(context, color, radiusDp);
    }

    public static GradientDrawable roundedBackground(Context context, int color, int radiusDp) {
        return roundedDrawable(context, color, radiusDp);
    }

    public static GradientDrawable createRoundedBackground(Context context, int color, int radiusDp) {
        return roundedDrawable(context, color, radiusDp);
    }

    public static GradientDrawable borderedDrawable(Context context, int color, int borderColor, int radiusDp) {
        return strokedRoundDrawable(context, color, borderColor, radiusDp);
    }

    public static GradientDrawable strokedDrawable(Context context, int color, int borderColor, int radiusDp) {
        return strokedRoundDrawable(context, color, borderColor, radiusDp);
    }

    public static GradientDrawable strokeRoundRect(Context context, int color, int borderColor, int radiusDp) {
        return strokedRoundDrawable(context, color, borderColor, radiusDp);
    }

    public static GradientDrawable createOutlinedBackground(Context context, int color, int borderColor, int radiusDp) {
        return strokedRoundDrawable(context, color, borderColor, radiusDp);
    }

    public static GradientDrawable divLineBg(Context context, int color, int borderColor, int radiusDp) {
        return strokedRoundDrawable(context, color, borderColor, radiusDp);
    }

    public static GradientDrawable gradientBackground(Context context, int startColor, int endColor, int radiusDp) {
        return createGradientBackground(context, startColor, endColor, radiusDp);
    }

    public static GradientDrawable gradientDrawable(Context context, int startColor, int endColor, int radiusDp) {
        return createGradientBackground(context, startColor, endColor, radiusDp);
    }

    public static int[] placeholderGradient(int position) {
        return avatarColors(position);
    }

    public static int[] avatarPalette(int id) {
        return avatarColors(id);
    }

    public static ImageView icon(Context context, int resId, int tintColor) {
        return createIconView(context, resId, tintColor);
    }

    public static ImageView createIcon(Context context, int resId, int tintColor) {
        return createIconView(context, resId, tintColor);
    }

    public static ImageView tintedIcon(Context context, int resId, int tintColor) {
        return createIconView(context, resId, tintColor);
    }

    public static ImageView createIconButton(Context context, int resId, int tintColor) {
        return iconButton(context, resId, tintColor);
    }

    public static ImageView createFloatingButton(Context context, View.OnClickListener listener) {
        return createReportButton(context, listener);
    }

    public static FrameLayout.LayoutParams floatingButtonParams(Context context) {
        return fabLayoutParams(context);
    }

    public static int messageRowMinHeight(Activity activity) {
        return calcListHeight(activity);
    }

    public static void setupWindow(Activity activity) {
        setStatusBarLight(activity);
    }

    public static boolean canShow(Activity activity) {
        return requireLogin(activity);
    }

    public static boolean canProceed(Activity activity) {
        return requireLogin(activity);
    }

    public static void constrainWidth(LinearLayout layout) {
        limitContentWidth(layout);
    }

    public static void setupBottomTabs(Activity activity, LinearLayout container, String current) {
        addBottomTabBar(activity, container, current);
    }

    public static void performHapticFeedback(View view, int kind) {
        performHaptic(view, kind);
    }

    public static String getLoginToken(Context context) {
        return getToken(context);
    }

    public static SharedPreferences getPrefs(Context context) {
        return getPushPrefs(context);
    }

    public static String formatCommunityLabel(Context context, String commName, int commId,
                                              double lat, double lng, int postId) {
        return formatCommunityLine(context, commName, commId, lat, lng, postId);
    }

    public static String getLocationText(Context context) {
        return describeLocation(context);
    }

    public static String getWatermarkLabel(Context context) {
        return describeLocation(context);
    }

    public static String getCommunityName(Context context) {
        return describeLocation(context);
    }

    public static ImageData compressImage(Bitmap bitmap, int maxDimension, int maxQuality, int minQuality, int maxBytes) {
        return compressBitmap(bitmap, maxDimension, maxQuality, minQuality, maxBytes);
    }

    public static Bitmap addWatermark(Bitmap source, String authorLabel, String locationText, String communityName) {
        return drawWatermark(source, authorLabel, locationText, communityName);
    }

    public static String uploadImageBytes(Context context, byte[] bytes) {
        return uploadImage(context, bytes);
    }

    public static String getSchemePrefix() {
        return httpsPrefix();
    }

    public static String resolveImageUrl(String url) {
        return resolveUrl(url);
    }

    public static boolean isUsableUrl(String url) {
        return isHttps(url);
    }

    public static String categoryIcon(String category, String kind) {
        return categoryEmoji(category, kind);
    }

    public static boolean shouldHoldUnsent(Throwable error) {
        return isContentBlocked(error);
    }

    /**
     * Registration is due whenever a user is signed in, as on login and on a new RegistrationID.
     */
    public static boolean isPushRegisterDue(Context context) {
        return isLoggedIn(context);
    }

    /**
     * Keeps the application context and restores the server flags saved by the last sync.
     */
    public static void initApp(Application app) {
        appContext = app.getApplicationContext();
        // Called for its side effect of filling cachedFlags from preferences; the returned object
        // is not used here.
        getFlags(app);
    }

    /**
     * Hands the application context to the location report loop.
     */
    public static void initAppServices(Application app) {
        AppGlobals.appContext = app.getApplicationContext();
    }
}
