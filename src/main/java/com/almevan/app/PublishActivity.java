/*
 * Builds, entirely in code, a form for posting or editing a neighbourhood listing. A listing is
 * either a second-hand item or a help request, and it can be prefilled from a JSON deep-link
 * extra. init lays out a title bar, a scrollable column of cards and a pinned bottom button, then
 * starts background tasks; setHelpMode decides which cards are visible. Photos live in the shared
 * photos list: addPhotos and onActivityResult append to it and refreshPhotoGrid redraws a
 * three-column grid from it. Category, sub-category and brand chips are rebuilt from the
 * selectedCategory, selectedSubCategory and selectedBrand fields, and each rebuild saves and
 * restores the horizontal scroll offsets of the chip rows. Clicks, focus, text changes and
 * background work are handed to helper listener and task classes, each built with this activity
 * and an integer tag.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Views and selection state are kept in fields. init fills the view fields once, and the populate
 * and refresh methods read the state fields whenever they rebuild part of the form.
 */
public class PublishActivity extends Activity {
    /**
     * Fourteen top-level categories. Their order is the chip order: populateCategoryChips copies
     * them into categoryNames the first time that list is empty. populateSubCategoryChips has a
     * branch for each of the first thirteen names, and the last name falls through to its default
     * branch.
     */
    public static final java.lang.String[] CATEGORY_NAMES = {"手机数码", "电脑办公", "家用电器", "家具", "家居百货", "母婴用品", "服饰鞋包", "美妆个护", "图书文具", "运动户外", "玩具乐器", "宠物用品", "工具建材", "其他"};

    /**
     * The whole category card, which holds the category, brand and sub-category chips; setHelpMode
     * hides it when help mode is on.
     */
    public LinearLayout attributesSection;
    public java.lang.String draftDescription = "";
    public java.lang.String draftTitle = "";

    /**
     * Blue note card shown only in help mode; init always builds it and setHelpMode sets its
     * visibility.
     */
    public LinearLayout helpBanner;
    /**
     * Set in init from the intent extra "type" (true only when it equals "help"), and updated by
     * setHelpMode.
     */
    public boolean helpMode = false;
    public EditText priceInput, descriptionInput, titleInput;
    public LinearLayout priceRow;
    /**
     * Sits on top of priceInput in the same FrameLayout and works as a custom placeholder;
     * toggleFreeShipping decides its text and visibility.
     */
    public TextView priceHint;
    /**
     * Pill at the end of the price row; its click listener (tag 10) is what flips freeShipping in
     * the shown code.
     */
    public TextView freeShipButton;
    /**
     * While true, toggleFreeShipping has cleared and disabled priceInput.
     */
    public boolean freeShipping = false;
    /**
     * Chip pair inside deliveryOptions; refreshDeliveryStyles styles them by comparing
     * shippingMethod with their labels.
     */
    public TextView selfPickupButton, expressButton;

    public ScrollView scrollView;

    public TextView publishButton, publishHint;
    public boolean pending = false;

    /**
     * stickyPanel is the sticky-request card with the checkbox and the reason input; like
     * helpBanner, it is visible only in help mode.
     */
    public LinearLayout deliveryOptions, stickyPanel;
    /**
     * The three pill options in the shipping card. refreshShippingOptions styles each one from its
     * own boolean, so the three selections are independent of each other.
     */
    public LinearLayout selfPickupOption, expressOption, proxyOption;
    public TextView selfPickupLabel, expressLabel, proxyLabel;
    public android.widget.ImageView proxyIcon;
    /**
     * Self pickup starts out selected. scrollRestored makes onWindowFocusChanged post its delayed
     * task only once per activity instance.
     */
    public boolean selfPickupSelected = true, expressSelected = false, proxySelected = false, scrollRestored = false;
    /**
     * Compared by exact string in refreshDeliveryStyles. The default equals the self-pickup chip
     * label, so that chip starts highlighted; any other value highlights neither chip.
     */
    public java.lang.String shippingMethod = "可自取";

    /**
     * Vertical container that refreshPhotoGrid empties and refills with one horizontal row per
     * three tiles.
     */
    public LinearLayout photoContainer;

    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread whichever thread
     * posts them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Caps the photos list in addPhotos, and refreshPhotoGrid omits the add tile once the cap is
     * reached. The deep-link prefill in init uses the literal 8 for the same limit.
     */
    private static final int MAX_PHOTOS = 8;
    /**
     * Ordered list of photos; index 0 is the main image and gets the "主图" tag in refreshPhotoGrid.
     */
    public final java.util.ArrayList<PendingImage> photos = new java.util.ArrayList<>();
    /**
     * addPhotos sets this to true before it queues images, and resets it itself only when no image
     * fitted under the cap.
     */
    public boolean uploading = false;
    public boolean submitting = false;
    /** 当前选中的一级分类。 */
    public java.lang.String selectedCategory = "手机数码";
    /**
     * Set to true in populateCategoryChips when a pending category from the deep link is applied.
     */
    public boolean customCategory = false;
    /** 多级分类二级列表的选中项（例如手机数码下的"手机"/"平板"）。 */
    public java.lang.String selectedSubCategory = "";
    /** 二级分类 chip 容器。 */
    public LinearLayout subCategoryChips;
    /**
     * Holds up to two HorizontalScrollView rows of top-level category chips.
     */
    public LinearLayout categoryChips;
    /**
     * Filled from CATEGORY_NAMES only while it is empty, so entries already present survive a
     * rebuild; "自定义" is appended once.
     */
    public final java.util.ArrayList<java.lang.String> categoryNames = new java.util.ArrayList<>();
    /**
     * One saved horizontal offset per category chip row (two rows). Each is captured before a
     * rebuild and restored after it.
     */
    public final int[] categoryScrollX = {0, 0};
    public LinearLayout brandContainer;
    /**
     * Saved horizontal offsets of the brand chip rows, indexed by row; rows beyond index 7 are not
     * saved and restart at 0.
     */
    public final int[] brandScrollX = new int[8];
    public TextView categoryLabel, brandLabel;
    public TextView locationLabel;
    public TextView photoHint;
    public TextView titleCounter;
    public TextView descriptionCounter;
    public EditText applyReasonInput;
    public CheckBox stickyCheckBox;
    /**
     * Read from the intent extra "edit_id". Above 0 it means edit mode: init shows the loading
     * hint, disables publishButton and starts task 3, and setHelpMode uses the edit wording.
     */
    public int editId = 0;
    public TextView titleBarText, loadingHint;
    public LinearLayout shippingSection, photoSection;
    /**
     * Together with cameraFile, describes the pending camera capture. Both are cleared in
     * onActivityResult for request 72, whatever the result.
     */
    public android.net.Uri photoUri;
    public java.io.File cameraFile;
    public ListingItem editingItem;
    public int communityId = -1;
    /**
     * The listing quota from /api/merchant/status: maxPhotos is the limit of items on sale at once,
     * lastIndex how many are on sale now (-1 until loaded, which skips the limit check).
     */
    public int maxPhotos = 10;
    public int lastIndex = -1;
    /** The edited post's price as loaded, so an unchanged price above the cap can be saved. */
    public int selectedIndex = 0;
    /** The morphing submit button while a submit is in flight; null otherwise. */
    public SubmitMorphButton photoSource;

    /**
     * Decodes in two passes. A bounds-only pass reads the size, then the largest power-of-two
     * sample size is picked that keeps both sides at 240 px or more. Example: 4000x3000 tries 2
     * (2000x1500), 4 (1000x750) and 8 (500x375); 16 would give 250x187, below 240, so it decodes
     * at 8 to about 500x375. An empty array, an unreadable header or any Throwable during decoding
     * yields null.
     */
    public static Bitmap decodeThumbnail(PublishActivity activity, byte[] bytes) {
        if (bytes.length != 0) {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                int sampleSize = 1;
                // This pass fills only outWidth and outHeight and allocates no pixels.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // If the header cannot be parsed, the sizes stay at 0 or below and the method
                // falls through to null.
                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    // 取最大的 2 的幂采样率，保证缩小后宽高都不小于 240
                    while (true) {
                        int next = sampleSize * 2;
                        // When either side divided by the next factor would drop below 240, the
                        // loop stops. An image such as 300x900 therefore stops at the first test
                        // (150 < 240) and decodes at full size.
                        if (bounds.outWidth / next < 240 || bounds.outHeight / next < 240) {
                            break;
                        }
                        sampleSize = next;
                    }
                    // A fresh Options object leaves inJustDecodeBounds false, so this call really
                    // produces a bitmap.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Does nothing for a null input. Otherwise it takes focus at once and queues a follow-up
     * UiTask3 (tag 1) on the input's own message queue, 50 ms later.
     */
    public static void focusAndShowKeyboard(PublishActivity activity, EditText input) {
        if (input == null) {
            return;
        }
        input.requestFocus();
        input.postDelayed(new UiTask3(activity, input, 1), 50L);
    }

    /**
     * Never returns null: a null view or null text gives "", and other text is trimmed, so "  abc
     * " becomes "abc".
     */
    public static java.lang.String textOf(EditText input) { return input == null || input.getText() == null ? "" : input.getText().toString().trim(); }

    /**
     * Appends images until photos holds MAX_PHOTOS and silently drops the rest. For example, with
     * 6 photos and 4 new URIs, 2 are added and 2 ignored. Each new PendingImage is built from the
     * URI alone with its third argument true, and the grid is redrawn before background work
     * starts.
     */
    public final void addPhotos(ArrayList<Uri> uris) {
        if (uris.isEmpty()) {
            return;
        }
        // The flag is set before the loop. If nothing fits because the list is already full, the
        // early return below sets it back to false and skips the redraw.
        uploading = true;
        ArrayList<PendingImage> added = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            if (photos.size() >= MAX_PHOTOS) {
                break;
            }
            PendingImage image = new PendingImage(uris.get(i), null, true);
            added.add(image);
            photos.add(image);
        }
        if (added.isEmpty()) {
            uploading = false;
            return;
        }
        refreshPhotoGrid();
        // The worker thread receives only the images added by this call, not the whole photos
        // list.
        new Thread(new UiTask3(this, added, 9)).start();
    }

    /**
     * Pill-shaped text button whose colors and background are applied later by applyChipStyle.
     */
    public final TextView createLabelView(java.lang.String text) {
        TextView tv = AppUtil.createTextView(this, text, 14, 0xFF5E5E70, false);
        tv.setGravity(Gravity.CENTER);
        AppUtil.setPaddingDp(tv, this, 16, 9, 16, 9);
        tv.setClickable(true);
        return tv;
    }

    /**
     * Rounded background with a dashed stroke: 4 dp dashes and 3 dp gaps. Math.max keeps the
     * stroke at least 1 px wide even where 1 dp rounds down to 0.
     */
    public final GradientDrawable buildCardDrawable(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(AppUtil.dp(this, 12));
        drawable.setStroke(Math.max(1, AppUtil.dp(this, 1)), stroke, AppUtil.dp(this, 4), AppUtil.dp(this, 3));
        return drawable;
    }

    /**
     * White card with a thin border and a 14 dp corner radius. setClipToOutline makes children
     * draw inside the rounded outline.
     */
    public final LinearLayout createCard(int leftDp, int topDp, int rightDp, int bottomDp) {
        LinearLayout card = AppUtil.createVerticalLayout(this);
        card.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 14));
        card.setClipToOutline(true);
        AppUtil.setPaddingDp(card, this, leftDp, topDp, rightDp, bottomDp);
        return card;
    }

    /**
     * 让输入框可获得焦点，并挂上触摸、点击和焦点变化监听。
     */
    public final void setupEditText(EditText e) {
        e.setFocusable(true);
        e.setFocusableInTouchMode(true);
        e.setClickable(true);
        // In init, only the title and description inputs pass through here; the price input gets
        // its own filter and watcher instead of these listeners.
        e.setOnTouchListener(new PublishTouchListener(this));
        e.setOnClickListener(new MultiActionClickListener2(this, e, 15));
        e.setOnFocusChangeListener(new FocusHighlightListener(this, e, 1));
    }

    /**
     * When nothing has focus, priceInput's window token is used, so a token is still available.
     * Any exception from the input method service is swallowed.
     */
    public final void hideKeyboard() {
        try {
            View focused = getCurrentFocus();
            if (focused == null) {
                focused = priceInput;
            }
            if (focused != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * At most one chip ends up highlighted, and only if shippingMethod equals one of the two
     * labels exactly.
     */
    public final void refreshDeliveryStyles() {
        applyChipStyle(selfPickupButton, "可自取".equals(shippingMethod));
        applyChipStyle(expressButton, "支持快递".equals(shippingMethod));
    }

    /**
     * Selected chips get blue bold text on a light blue pill; unselected ones get grey normal text
     * on a white pill. A radius of 999 exceeds half of any chip height here, giving capsule ends.
     */
    public final void applyChipStyle(TextView view, boolean selected) {
        view.setTextColor(selected ? 0xFF0B84C0 : 0xFF5E5E70);
        view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        view.setBackground(selected
                ? AppUtil.strokedRoundDrawable(this, 0xFFE8F5FD, 0xFF0FA7EA, 999)
                : AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
    }

    /**
     * Does nothing when option is null. label and icon are optional, and the icon is tinted
     * through a color filter with the same color as the label.
     */
    public final void applyOptionStyle(LinearLayout option, TextView label, ImageView icon, boolean selected) {
        if (option != null) {
            option.setBackground(selected
                    ? AppUtil.strokedRoundDrawable(this, 0xFFE8F5FD, 0xFF0FA7EA, 999)
                    : AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
            if (label != null) {
                label.setTextColor(selected ? 0xFF0B84C0 : 0xFF5E5E70);
            }
            if (icon != null) {
                icon.setColorFilter(selected ? 0xFF0B84C0 : 0xFF5E5E70);
            }
        }
    }

    /**
     * Only the proxy option passes an icon, because createShippingOption creates an icon only for
     * that option.
     */
    public final void refreshShippingOptions() {
        applyOptionStyle(selfPickupOption, selfPickupLabel, null, selfPickupSelected);
        applyOptionStyle(expressOption, expressLabel, null, expressSelected);
        applyOptionStyle(proxyOption, proxyLabel, proxyIcon, proxySelected);
    }

    /**
     * Fixed 40 dp height; only options followed by another option get the 8 dp right gap.
     */
    public final LinearLayout.LayoutParams createOptionParams(boolean withGap) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, AppUtil.dp(this, 40));
        if (withGap) {
            params.rightMargin = AppUtil.dp(this, 8);
        }
        return params;
    }

    /**
     * Builds the whole screen. The order of steps matters: intent extras are read first because
     * editId controls the loading hint and button state, and every view field must exist before
     * setHelpMode and the prefill run.
     */
    private void init() {
        AppUtil.setStatusBarLight(this);
        android.content.Intent intent = getIntent();
        // A missing intent leaves helpMode false and editId 0, which means a new item listing.
        if (intent != null) {
            helpMode = "help".equals(intent.getStringExtra("type"));
            editId = intent.getIntExtra("edit_id", 0);
        }
        LinearLayout main = AppUtil.createVerticalLayout(this);
        main.setBackgroundColor(0xFFEFEFEF);

        FrameLayout title = new FrameLayout(this);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dp(this, 52));
        bp.topMargin = AppUtil.dp(this, 4);
        View back = AppUtil.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new PublishClickListener(this, 8));
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        backParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        backParams.leftMargin = AppUtil.dp(this, 16);
        title.addView(back, backParams);
        titleBarText = AppUtil.createTextView(this, "发布闲置", 20, 0xFF45455B, true);
        titleBarText.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.gravity = Gravity.CENTER;
        title.addView(titleBarText, tp);
        TextView cancel = AppUtil.createTextView(this, "取消", 15, 0xFF45455B, true);
        cancel.setPadding(AppUtil.dp(this, 10), AppUtil.dp(this, 8), 0, AppUtil.dp(this, 8));
        cancel.setClickable(true);
        cancel.setOnClickListener(new PublishClickListener(this, 9));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        cp.rightMargin = AppUtil.dp(this, 16);
        title.addView(cancel, cp);
        main.addView(title, bp);
        // The loading banner appears only when an existing post is being edited.
        if (editId > 0) {
            loadingHint = AppUtil.createTextView(this, "正在载入这件内容…", 12, 0xFF0B84C0, false);
            loadingHint.setSingleLine(true);
            loadingHint.setEllipsize(android.text.TextUtils.TruncateAt.END);
            loadingHint.setBackground(AppUtil.roundedDrawable(this, 0xFFDCEEFA, 10));
            AppUtil.setPaddingDp(loadingHint, this, 14, 8, 14, 8);
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bl.leftMargin = AppUtil.dp(this, 16);
            bl.rightMargin = AppUtil.dp(this, 16);
            bl.topMargin = AppUtil.dp(this, 2);
            bl.bottomMargin = AppUtil.dp(this, 6);
            main.addView(loadingHint, bl);
        }
        // The scroll view gets height 0 and weight 1, so it fills the space between the title bar
        // and the bottom bar, and the bottom bar stays pinned below it.
        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        LinearLayout content = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(content, this, 16, 2, 16, 20);
        scrollView.addView(content);
        AppUtil.constrainWidth(content);
        main.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Built for every mode; setHelpMode decides later whether it shows.
        LinearLayout helpNote = AppUtil.createVerticalLayout(this);
        helpNote.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFE8F5FD, 0xFFE4E4EA, 14));
        AppUtil.setPaddingDp(helpNote, this, 16, 12, 16, 12);
        LinearLayout helpTitle = AppUtil.createHorizontalLayout(this);
        helpTitle.setGravity(Gravity.CENTER_VERTICAL);
        TextView helpMark = AppUtil.createTextView(this, "!", 12, 0xFFFFFFFF, true);
        helpMark.setGravity(Gravity.CENTER);
        helpMark.setBackground(AppUtil.roundedDrawable(this, 0xFFC9A227, 999));
        helpTitle.addView(helpMark, new LinearLayout.LayoutParams(AppUtil.dp(this, 20), AppUtil.dp(this, 20)));
        TextView helpHead = AppUtil.createTextView(this, "互助会发到「小区互助留言板」", 13, 0xFF45455B, true);
        LinearLayout.LayoutParams helpHeadLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        helpHeadLp.leftMargin = AppUtil.dp(this, 8);
        helpTitle.addView(helpHead, helpHeadLp);
        helpNote.addView(helpTitle);
        TextView helpBody = AppUtil.createTextView(this, "写清楚需要邻居帮什么忙；发完邻居在留言板就能看到并回复。", 11, 0xFF5E5E70, false);
        helpBody.setLineSpacing(AppUtil.dp(this, 3), 1);
        LinearLayout.LayoutParams helpBodyLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        helpBodyLp.topMargin = AppUtil.dp(this, 7);
        helpNote.addView(helpBody, helpBodyLp);
        LinearLayout.LayoutParams helpNoteLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        helpNoteLp.topMargin = AppUtil.dp(this, 8);
        helpNote.setLayoutParams(helpNoteLp);
        helpBanner = helpNote;
        content.addView(helpNote);

        LinearLayout stickyBlock = AppUtil.createVerticalLayout(this);
        stickyBlock.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 14));
        AppUtil.setPaddingDp(stickyBlock, this, 16, 12, 16, 12);
        LinearLayout stickyRow = AppUtil.createHorizontalLayout(this);
        stickyRow.setGravity(Gravity.CENTER_VERTICAL);
        stickyCheckBox = new CheckBox(this);
        stickyCheckBox.setTextColor(0xFF45455B);
        stickyCheckBox.setTextSize(14);
        stickyCheckBox.setText("申请置顶");
        stickyCheckBox.setButtonTintList(android.content.res.ColorStateList.valueOf(0xFF0B84C0));
        stickyCheckBox.setOnCheckedChangeListener(new SwitchChangeListener(this, 1));
        stickyRow.addView(stickyCheckBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        stickyBlock.addView(stickyRow);
        TextView stickyNote = AppUtil.createTextView(this, "置顶仅在小区留言板内展示，需管理员审核", 11.5f, 0xFF8A8A99, false);
        stickyNote.setPadding(AppUtil.dp(this, 2), AppUtil.dp(this, 2), 0, 0);
        stickyBlock.addView(stickyNote);

        applyReasonInput = new EditText(this);
        applyReasonInput.setHint("申请说明（选填）");
        applyReasonInput.setHintTextColor(0xFF8A8A99);
        applyReasonInput.setTextColor(0xFF45455B);
        applyReasonInput.setTextSize(14);
        applyReasonInput.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 12));
        AppUtil.setPaddingDp(applyReasonInput, this, 12, 9, 12, 9);
        // Limits the reason to 200 characters.
        applyReasonInput.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(200)});
        applyReasonInput.setVisibility(View.GONE);
        LinearLayout.LayoutParams reasonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        reasonParams.topMargin = AppUtil.dp(this, 8);
        stickyBlock.addView(applyReasonInput, reasonParams);

        stickyPanel = stickyBlock;
        content.addView(stickyBlock, sectionParams());

        LinearLayout imageRow = AppUtil.createVerticalLayout(this);
        photoHint = AppUtil.createTextView(this, "至少 1 张、最多 8 张；第一张是主图，可点其它照片左下角「设主图」调整", 11, 0xFF8A8A99, false);
        photoHint.setPadding(0, 0, 0, AppUtil.dp(this, 9));
        imageRow.addView(photoHint);
        // The grid is drawn as soon as its container exists, so the add tile appears while photos
        // is still empty.
        photoContainer = AppUtil.createVerticalLayout(this);
        imageRow.addView(photoContainer);
        refreshPhotoGrid();
        photoSection = imageRow;
        content.addView(imageRow);

        LinearLayout titleBlock = createCard(16, 4, 16, 4);
        titleInput = new EditText(this);
        titleInput.setHint("标题：品牌型号、尺寸、成色");
        titleInput.setHintTextColor(0xFF8A8A99);
        titleInput.setTextSize(16);
        titleInput.setTextColor(0xFF45455B);
        titleInput.setBackgroundColor(Color.TRANSPARENT);
        titleInput.setSingleLine(true);
        titleInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        titleInput.setPadding(0, 0, 0, 0);
        // The 20-character cap matches the "0 / 20" counter next to the field.
        titleInput.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(20)});
        setupEditText(titleInput);
        LinearLayout titleRow = AppUtil.createHorizontalLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(titleInput, new LinearLayout.LayoutParams(0, AppUtil.dp(this, 52), 1));
        titleCounter = AppUtil.createTextView(this, "0 / 20", 11, 0xFF8A8A99, false);
        titleCounter.setGravity(Gravity.END);
        titleRow.addView(titleCounter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleBlock.addView(titleRow);
        // Tags 0, 1 and 2 attach the same watcher class to the title, description and price
        // inputs.
        titleInput.addTextChangedListener(new TextChangeWatcher(this, 0));
        content.addView(titleBlock, sectionParams());

        LinearLayout descBlock = createCard(16, 10, 16, 10);
        descriptionInput = new EditText(this);
        descriptionInput.setHint("描述一下它的样子、使用情况、怎么自提");
        descriptionInput.setHintTextColor(0xFF8A8A99);
        descriptionInput.setTextSize(14);
        descriptionInput.setTextColor(0xFF45455B);
        descriptionInput.setBackgroundColor(Color.TRANSPARENT);
        descriptionInput.setGravity(Gravity.TOP | Gravity.START);
        // Multi-line text capped at 100 characters and 6 visible lines, matching the counter text
        // "0 / 100 · 最多 6 行".
        descriptionInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        descriptionInput.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(100)});
        descriptionInput.setMaxLines(6);
        descriptionInput.setPadding(0, 0, 0, 0);
        setupEditText(descriptionInput);
        descBlock.addView(descriptionInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dp(this, 86)));
        descriptionCounter = AppUtil.createTextView(this, "0 / 100 · 最多 6 行", 11, 0xFF8A8A99, false);
        descriptionCounter.setGravity(Gravity.END);
        descBlock.addView(descriptionCounter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        descriptionInput.addTextChangedListener(new TextChangeWatcher(this, 1));
        content.addView(descBlock, sectionParams());

        LinearLayout priceBlock = AppUtil.createHorizontalLayout(this);
        priceBlock.setBackground(AppUtil.roundedDrawable(this, 0xFFFFFFFF, 14));
        AppUtil.setPaddingDp(priceBlock, this, 16, 0, 14, 0);
        TextView yen = AppUtil.createTextView(this, "¥", 18, 0xFFD9552F, true);
        priceBlock.addView(yen);
        // 价格输入框与占位提示叠放在同一个 FrameLayout 里。
        FrameLayout priceAmountFrame = new FrameLayout(this);
        priceInput = new EditText(this);
        priceInput.setSingleLine(true);
        priceInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        priceInput.setTextSize(18);
        priceInput.setTextColor(0xFF45455B);
        priceInput.setBackgroundColor(Color.TRANSPARENT);
        priceInput.setPadding(0, 0, 0, 0);
        priceAmountFrame.addView(priceInput, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        priceHint = AppUtil.createTextView(this, "定价；想送人点右侧「免费送」", 13.5f, 0xFF8A8A99, false);
        priceHint.setSingleLine(true);
        priceHint.setEllipsize(android.text.TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams hintflp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hintflp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        priceAmountFrame.addView(priceHint, hintflp);
        LinearLayout.LayoutParams priceLineParams = new LinearLayout.LayoutParams(0, AppUtil.dp(this, 54), 1);
        priceLineParams.leftMargin = AppUtil.dp(this, 6);
        priceLineParams.rightMargin = AppUtil.dp(this, 8);
        priceBlock.addView(priceAmountFrame, priceLineParams);
        // AmountInputFilter is the only filter on the price field; setPriceText takes it off
        // briefly to write a value directly.
        priceInput.setFilters(new android.text.InputFilter[]{new AmountInputFilter(this)});
        priceInput.addTextChangedListener(new TextChangeWatcher(this, 2));
        freeShipButton = AppUtil.createTextView(this, "免费送", 12.5f, 0xFF5E5E70, false);
        freeShipButton.setGravity(Gravity.CENTER);
        freeShipButton.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFF2F7FB, 0xFFE4E4EA, 999));
        AppUtil.setPaddingDp(freeShipButton, this, 14, 8, 14, 8);
        freeShipButton.setClickable(true);
        freeShipButton.setOnClickListener(new PublishClickListener(this, 10));
        priceBlock.addView(freeShipButton);
        priceRow = priceBlock;
        content.addView(priceBlock, sectionParams());

        LinearLayout categoryBlock = createCard(12, 12, 12, 12);
        LinearLayout categoryLine = AppUtil.createHorizontalLayout(this);
        categoryLine.setGravity(Gravity.CENTER_VERTICAL);
        categoryLine.addView(AppUtil.createTextView(this, "商品分类", 13.5f, 0xFF45455B, true), AppUtil.createWeightLayoutParams());
        categoryLabel = AppUtil.createTextView(this, selectedCategory, 11.5f, 0xFF0FA7EA, false);
        categoryLabel.setBackground(AppUtil.roundedDrawable(this, 0xFFE8F5FD, 999));
        AppUtil.setPaddingDp(categoryLabel, this, 9, 4, 9, 4);
        categoryLine.addView(categoryLabel);
        categoryBlock.addView(categoryLine);

        // populateCategoryChips runs as soon as this container exists. The sub-category and brand
        // chips are populated only after their containers are created further down, because both
        // methods return early while their container is null.
        categoryChips = AppUtil.createVerticalLayout(this);
        LinearLayout.LayoutParams chipRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chipRowParams.topMargin = AppUtil.dp(this, 9);
        categoryBlock.addView(categoryChips, chipRowParams);
        populateCategoryChips();

        LinearLayout brandTitleLine = AppUtil.createHorizontalLayout(this);
        brandTitleLine.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams brandTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        brandTitleParams.topMargin = AppUtil.dp(this, 12);
        brandTitleLine.addView(AppUtil.createTextView(this, "品牌（选填）", 12.5f, 0xFF5E5E70, true), AppUtil.createWeightLayoutParams());
        brandLabel = AppUtil.createTextView(this, "无品牌", 10.5f, 0xFF8A8A99, false);
        brandTitleLine.addView(brandLabel);
        categoryBlock.addView(brandTitleLine, brandTitleParams);
        brandContainer = AppUtil.createVerticalLayout(this);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        brandParams.topMargin = AppUtil.dp(this, 7);
        categoryBlock.addView(brandContainer, brandParams);

        // 二级分类
        LinearLayout subTitleLine = AppUtil.createHorizontalLayout(this);
        subTitleLine.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams subTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subTitleParams.topMargin = AppUtil.dp(this, 12);
        subTitleLine.addView(AppUtil.createTextView(this, "二级分类", 12.5f, 0xFF5E5E70, true), AppUtil.createWeightLayoutParams());
        subTitleLine.addView(AppUtil.createTextView(this, "可不选", 10.5f, 0xFF8A8A99, false));
        categoryBlock.addView(subTitleLine, subTitleParams);
        subCategoryChips = AppUtil.createVerticalLayout(this);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subParams.topMargin = AppUtil.dp(this, 7);
        categoryBlock.addView(subCategoryChips, subParams);
        populateSubCategoryChips();
        populateBrandChips();
        // The whole card is kept so that setHelpMode can hide category, brand and sub-category
        // together.
        attributesSection = categoryBlock;
        content.addView(categoryBlock, sectionParams());

        LinearLayout locationBlock = AppUtil.createHorizontalLayout(this);
        // Same dashed-border drawable that the add-photo tile uses.
        locationBlock.setBackground(buildCardDrawable(0xFFE8F5FD, 0x990FA7EA));
        AppUtil.setPaddingDp(locationBlock, this, 14, 10, 14, 10);
        locationBlock.addView(AppUtil.createIconView(this, R.drawable.ic_w_pin, 0xFF0FA7EA), new LinearLayout.LayoutParams(AppUtil.dp(this, 16), AppUtil.dp(this, 16)));
        LinearLayout locationRight = AppUtil.createHorizontalLayout(this);
        locationRight.setPadding(AppUtil.dp(this, 7), 0, 0, 0);
        locationRight.addView(AppUtil.createTextView(this, "当前定位小区：", 13, 0xFF5E5E70, false));
        locationLabel = AppUtil.createTextView(this, "加载中…", 13, 0xFF0FA7EA, true);
        locationLabel.setSingleLine(true);
        locationLabel.setEllipsize(android.text.TextUtils.TruncateAt.END);
        locationRight.addView(locationLabel, AppUtil.createWeightLayoutParams());
        locationBlock.addView(locationRight, AppUtil.createWeightLayoutParams());
        content.addView(locationBlock, sectionParams());

        LinearLayout deliveryLine = AppUtil.createHorizontalLayout(this);
        selfPickupButton = createLabelView("可自取");
        selfPickupButton.setOnClickListener(new PublishClickListener(this, 0));
        expressButton = createLabelView("支持快递");
        expressButton.setOnClickListener(new PublishClickListener(this, 1));
        LinearLayout.LayoutParams selfPickupButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        selfPickupButtonParams.rightMargin = AppUtil.dp(this, 8);
        deliveryLine.addView(selfPickupButton, selfPickupButtonParams);
        deliveryLine.addView(expressButton);
        refreshDeliveryStyles();
        deliveryOptions = deliveryLine;

        LinearLayout deliveryBlock = AppUtil.createVerticalLayout(this);
        deliveryBlock.setBackground(AppUtil.roundedDrawable(this, 0xFFFFFFFF, 14));
        AppUtil.setPaddingDp(deliveryBlock, this, 16, 14, 16, 14);
        deliveryBlock.addView(AppUtil.createTextView(this, "取货方式", 13, 0xFF5E5E70, true));
        LinearLayout deliveryRow = AppUtil.createHorizontalLayout(this);
        deliveryRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams deliveryOptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        deliveryOptionParams.topMargin = AppUtil.dp(this, 10);
        deliveryBlock.addView(deliveryRow, deliveryOptionParams);
        // Index 0 and 1 store their labels in selfPickupLabel and expressLabel; the proxy option
        // also stores its icon.
        selfPickupOption = createShippingOption("可自取", 0, false);
        expressOption = createShippingOption("支持快递", 1, false);
        proxyOption = createShippingOption("支持代取送", 2, true);
        deliveryRow.addView(selfPickupOption, createOptionParams(true));
        deliveryRow.addView(expressOption, createOptionParams(true));
        deliveryRow.addView(proxyOption, createOptionParams(false));
        selfPickupOption.setOnClickListener(new PublishClickListener(this, 2));
        expressOption.setOnClickListener(new PublishClickListener(this, 3));
        proxyOption.setOnClickListener(new PublishClickListener(this, 4));
        refreshShippingOptions();
        shippingSection = deliveryBlock;
        content.addView(deliveryBlock, sectionParams());

        TextView noteText = AppUtil.createTextView(this, "发布即表示同意《社区公约》，不出售门禁卡、业主信息、食品药品、宠物活体。", 11, 0xFF8A8A99, false);
        noteText.setLineSpacing(AppUtil.dp(this, 3), 1);
        noteText.setPadding(AppUtil.dp(this, 2), AppUtil.dp(this, 10), AppUtil.dp(this, 2), 0);
        content.addView(noteText);

        // Bottom bar added to main after the scroll view, so it stays outside the scrolling
        // content.
        LinearLayout bottom = AppUtil.createVerticalLayout(this);
        bottom.setBackgroundColor(0xFFFFFFFF);
        AppUtil.setPaddingDp(bottom, this, 16, 10, 16, 16);
        publishHint = AppUtil.createTextView(this, "", 11, 0xFF8A8A99, false);
        publishHint.setGravity(Gravity.CENTER);
        publishHint.setPadding(0, 0, 0, AppUtil.dp(this, 6));
        bottom.addView(publishHint);
        publishButton = AppUtil.createPrimaryButton(this, "发布");
        publishButton.setOnClickListener(new PublishClickListener(this, 5));
        bottom.addView(publishButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dp(this, 48)));
        main.addView(bottom);
        AppUtil.adjustForKeyboard(this, scrollView);

        setContentView(main);
        AppUtil.setStatusBarLight(this);

        // UiTask3 with tag 0 is queued on the scroll view 300 ms after the content view is set.
        scrollView.postDelayed(new UiTask3(this, scrollView, 0), 300);

        // Task 1 starts only when a login token is present, while task 2 always starts.
        if (AppUtil.getToken(this) != null) {
            new Thread(new PublishActivityTask(this, 1)).start();
        }
        // Called only after all views exist: setHelpMode dereferences titleBarText, titleInput,
        // priceRow, attributesSection, deliveryOptions and publishButton without null checks.
        setHelpMode(helpMode);
        new Thread(new PublishActivityTask(this, 2)).start();

        // Deep-link prefill applies only to new posts; edit mode loads its data through task 3
        // instead.
        if (editId <= 0) {
            final java.util.ArrayList<PendingImage> images = photos;
            android.content.Intent activityIntent = getIntent();
            if (activityIntent != null) {
                final String raw = activityIntent.getStringExtra("dl_publish");
                // The extra is a JSON object; absent keys fall back to "", 0 or false through the
                // opt getters.
                if (raw != null && raw.length() != 0) {
                    try {
                        final org.json.JSONObject d = new org.json.JSONObject(raw);
                        String t = d.optString("title", "");
                        if (t.length() > 0 && titleInput != null) {
                            titleInput.setText(t);
                            titleInput.setSelection(titleInput.getText().length());
                        }
                        String desc = d.optString("description", "");
                        if (desc.length() > 0 && descriptionInput != null) {
                            descriptionInput.setText(desc);
                        }
                        int price = d.optInt("price", 0);
                        // Zero or negative prices are ignored. Positive ones are written through
                        // setPriceText, which bypasses the amount filter.
                        if (price > 0 && priceInput != null) {
                            setPriceText(price);
                            if (d.optBoolean("price_clamped", false)) {
                                AppUtil.showToast(this, "链接里的价格超出可填范围，已按上限填入");
                            }
                        }
                        String category = d.optString("category", "");
                        // Names of 1 to 10 characters are queued as pendingCategory. All three
                        // chip groups are then rebuilt; populateCategoryChips selects the name
                        // only if it is in categoryNames.
                        if (category.length() > 0 && category.length() <= 10) {
                            pendingCategory = category;
                            populateCategoryChips();
                            populateSubCategoryChips();
                            populateBrandChips();
                        }
                        // The counter is refreshed here directly after the description text has
                        // been prefilled.
                        updateDescriptionCounter();
                        String urls = d.optString("images", "");
                        if (urls.length() > 0) {
                            // Comma-separated URLs are trimmed and blank ones skipped. The loop
                            // stops once photos holds 8, counting images already there; for
                            // example "a.jpg, ,b.jpg" adds two URL-only images.
                            String[] parts = urls.split(",");
                            for (int i = 0; i < parts.length && images.size() < 8; i++) {
                                String u = parts[i];
                                if (u == null) u = "";
                                else u = u.trim();
                                if (u.length() == 0) continue;
                                images.add(new PendingImage(null, u, false));
                            }
                            refreshPhotoGrid();
                        }
                        // Runs only when parsing got this far. Afterwards the intent no longer
                        // carries the extra, so a later read of it finds nothing to prefill; a
                        // parse error leaves the extra and any fields already filled in place.
                        activityIntent.removeExtra("dl_publish");
                    } catch (Throwable ignored) {}
                }
            }
        }

        // The publish button stays disabled here, and task 3 runs on a worker thread.
        if (editId > 0) {
            if (publishButton != null) publishButton.setEnabled(false);
            new Thread(new PublishActivityTask(this, 3)).start();
        }
    }

    /**
     * Help mode hides the price row, the category card, the delivery rows and the photo section,
     * and shows the help banner and the sticky panel. The title is built from two parts: for
     * example, editId 5 with help on gives "编辑互助". The button text depends only on editId.
     */
    public final void setHelpMode(boolean help) {
        helpMode = help;
        String action = editId > 0 ? "编辑" : "发布";
        titleBarText.setText(action.concat(help ? "互助" : "闲置"));
        titleInput.setHint(help ? "标题：需要邻居帮什么忙" : "标题：品牌型号、尺寸、成色");
        priceRow.setVisibility(help ? View.GONE : View.VISIBLE);
        attributesSection.setVisibility(help ? View.GONE : View.VISIBLE);
        deliveryOptions.setVisibility(help ? View.GONE : View.VISIBLE);
        if (shippingSection != null) shippingSection.setVisibility(help ? View.GONE : View.VISIBLE);
        if (photoSection != null) photoSection.setVisibility(help ? View.GONE : View.VISIBLE);
        if (helpBanner != null) helpBanner.setVisibility(help ? View.VISIBLE : View.GONE);
        if (stickyPanel != null) stickyPanel.setVisibility(help ? View.VISIBLE : View.GONE);
        publishButton.setText(editId > 0 ? "保存修改" : "发布");
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first gain of window focus posts task 0 after 80 ms; scrollRestored blocks every
        // later focus change.
        if (hasFocus && !scrollRestored && scrollView != null) {
            scrollRestored = true;
            scrollView.postDelayed(new PublishActivityTask(this, 0), 80);
        }
    }



    /**
     * Counts raw characters, including spaces and line breaks; 37 characters show as "37 / 100 ·
     * 最多 6 行".
     */
    public final void updateDescriptionCounter() {
        if (descriptionCounter != null && descriptionInput != null) {
            descriptionCounter.setText(descriptionInput.getText().length() + " / 100 · 最多 6 行");
        }
    }

    /**
     * Joins the two levels with " · ": 手机数码 with 平板 shows "手机数码 · 平板", and an empty sub-category
     * shows just "手机数码".
     */
    public final void updateCategoryLabel() {
        TextView label = categoryLabel;
        if (label == null) {
            return;
        }
        label.setText(selectedSubCategory.length() > 0 ? selectedCategory + " · " + selectedSubCategory : selectedCategory);
    }

    /**
     * Rebuilds every tile from photos on each call. A live bitmap is preferred; otherwise a
     * non-empty URL is resolved and loaded through ImageLoader. Overlays are stacked in order:
     * blur outline, main-image tag or set-main button, blur label, progress spinner and remove
     * button. Tiles created here are not reused, so this must run on the UI thread after any
     * change to photos.
     */
    public final void refreshPhotoGrid() {
        LinearLayout container = photoContainer;
        if (container == null) {
            return;
        }
        container.removeAllViews();
        ArrayList<View> tiles = new ArrayList<>();
        for (int index = 0; index < photos.size(); index++) {
            PendingImage image = photos.get(index);
            FrameLayout tile = new FrameLayout(this);
            tile.setBackground(AppUtil.roundedDrawable(this, 0xFFF2F7FB, 12));
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            Bitmap bitmap = image.bitmap;
            // A recycled bitmap cannot be drawn, so it is treated like a missing one and the URL
            // is used if there is one.
            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(image.bitmap);
            } else {
                String url = image.url;
                if (url != null && url.length() > 0) {
                    ImageLoader.getInstance().load(imageView, AppUtil.resolveImageUrl(image.url), 0xFFF2F7FB, 720, false, 180);
                }
            }
            if (image.blurry) {
                // 模糊照片加红色描边提示
                View outline = new View(this);
                outline.setBackground(AppUtil.strokedRoundDrawable(this, 0, 0xFFFF3B30, 12));
                outline.setClickable(false);
                outline.setFocusable(false);
                tile.addView(outline, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            if (index == 0) {
                TextView mainTag = AppUtil.createTextView(this, "主图", 10, 0xFFFFFFFF, true);
                mainTag.setGravity(Gravity.CENTER);
                mainTag.setBackgroundColor(0xCC12808C);
                FrameLayout.LayoutParams tagParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppUtil.dp(this, 18));
                tagParams.gravity = Gravity.BOTTOM;
                tile.addView(mainTag, tagParams);
            } else {
                TextView setMain = AppUtil.createTextView(this, "设主图", 10, 0xFFFFFFFF, false);
                setMain.setGravity(Gravity.CENTER);
                setMain.setBackgroundColor(0x88000000);
                setMain.setPadding(AppUtil.dp(this, 6), AppUtil.dp(this, 2), AppUtil.dp(this, 6), AppUtil.dp(this, 2));
                setMain.setClickable(true);
                // The set-main and remove controls both hand the PendingImage object itself, not
                // its index, to the listener, with tags 0 and 1.
                setMain.setOnClickListener(new PublishItemClickListener(this, image, 0));
                FrameLayout.LayoutParams setMainParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, AppUtil.dp(this, 18));
                setMainParams.gravity = Gravity.BOTTOM | Gravity.START;
                setMainParams.leftMargin = AppUtil.dp(this, 4);
                setMainParams.bottomMargin = AppUtil.dp(this, 4);
                tile.addView(setMain, setMainParams);
            }
            if (image.blurry) {
                TextView blurTag = AppUtil.createTextView(this, "模糊，换一张", 9.5f, 0xFFFFFFFF, true);
                blurTag.setSingleLine(true);
                blurTag.setIncludeFontPadding(false);
                blurTag.setGravity(Gravity.CENTER);
                blurTag.setBackground(AppUtil.roundedDrawable(this, 0xFFFF3B30, 6));
                blurTag.setPadding(AppUtil.dp(this, 5), AppUtil.dp(this, 2), AppUtil.dp(this, 5), AppUtil.dp(this, 2));
                FrameLayout.LayoutParams blurParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                blurParams.gravity = Gravity.TOP | Gravity.START;
                blurParams.leftMargin = AppUtil.dp(this, 4);
                blurParams.topMargin = AppUtil.dp(this, 4);
                tile.addView(blurTag, blurParams);
            }
            if (image.uploading) {
                ProgressBar progress = new ProgressBar(this);
                FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(AppUtil.dp(this, 22), AppUtil.dp(this, 22));
                progressParams.gravity = Gravity.CENTER;
                tile.addView(progress, progressParams);
            }
            View remove = AppUtil.createIconView(this, R.drawable.ic_w_close, 0xFFFFFFFF);
            remove.setBackground(AppUtil.roundedDrawable(this, Integer.MIN_VALUE, 999));
            remove.setPadding(AppUtil.dp(this, 4), AppUtil.dp(this, 4), AppUtil.dp(this, 4), AppUtil.dp(this, 4));
            remove.setClickable(true);
            remove.setOnClickListener(new PublishItemClickListener(this, image, 1));
            FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(AppUtil.dp(this, 18), AppUtil.dp(this, 18));
            removeParams.gravity = Gravity.TOP | Gravity.END;
            removeParams.topMargin = AppUtil.dp(this, 4);
            removeParams.rightMargin = AppUtil.dp(this, 4);
            tile.addView(remove, removeParams);
            tiles.add(tile);
        }
        // The add tile fills the next grid slot only while there is room for more photos.
        if (photos.size() < MAX_PHOTOS) {
            LinearLayout addTile = AppUtil.createVerticalLayout(this);
            addTile.setGravity(Gravity.CENTER);
            addTile.setBackground(buildCardDrawable(0xFFFFFFFF, 0xFFE4E4EA));
            addTile.setClickable(true);
            addTile.addView(AppUtil.createIconView(this, R.drawable.ic_w_plus, 0xFF8A8A99),
                    new LinearLayout.LayoutParams(AppUtil.dp(this, 20), AppUtil.dp(this, 20)));
            TextView addText = AppUtil.createTextView(this, "添加照片", 11, 0xFF8A8A99, false);
            LinearLayout.LayoutParams addTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            addTextParams.topMargin = AppUtil.dp(this, 5);
            addTile.addView(addText, addTextParams);
            addTile.setOnClickListener(new PublishClickListener(this, 6));
            tiles.add(addTile);
        }
        // 三列网格：可用宽度均分三份，最小 60dp
        int available = getResources().getDisplayMetrics().widthPixels - AppUtil.dp(this, 32) - AppUtil.dp(this, 16);
        // The 32 dp is the content's left and right padding, and the 16 dp covers two 8 dp gaps.
        // On a 1080 px screen at density 3: 1080 - 96 - 48 = 936, so tiles are 312 px, and 3·312 +
        // 2·24 = 984 = 1080 - 96.
        int size = Math.max(AppUtil.dp(this, 60), available / 3);
        int gap = AppUtil.dp(this, 8);
        // Tiles are grouped in threes. Eight photos (no add tile) give rows of 3, 3 and 2; three
        // photos plus the add tile give rows of 3 and 1.
        for (int start = 0; start < tiles.size(); start += 3) {
            LinearLayout row = AppUtil.createHorizontalLayout(this);
            row.setGravity(Gravity.TOP);
            for (int k = start; k < tiles.size() && k < start + 3; k++) {
                if (k > start) {
                    // Empty spacer views provide the horizontal gaps, and rows after the first get
                    // the same gap as a top margin.
                    row.addView(new View(this), new LinearLayout.LayoutParams(gap, 1));
                }
                row.addView(tiles.get(k), new LinearLayout.LayoutParams(size, size));
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (start > 0) {
                rowParams.topMargin = gap;
            }
            photoContainer.addView(row, rowParams);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 72 is handled as a camera capture written to cameraFile. Both capture fields are
        // cleared before the file is checked, so a repeated result cannot reuse them.
        if (requestCode == 72) {
            if (resultCode == RESULT_OK) {
                java.io.File file = cameraFile;
                cameraFile = null;
                photoUri = null;
                // The file must exist and be non-empty; processing then runs off the UI thread in
                // UiTask3 with tag 7.
                if (file != null && file.exists() && file.length() > 0) {
                    AppUtil.showToast(this, "正在处理照片（加水印）…");
                    new Thread(new UiTask3(this, file, 7)).start();
                } else {
                    AppUtil.showToast(this, "没有拍到照片");
                }
            } else {
                cameraFile = null;
                photoUri = null;
            }
            return;
        }
        // Request 71 is handled as an image pick. A multi-select ClipData takes precedence, and
        // getData is read only when there is no ClipData.
        if (requestCode == 71 && resultCode == RESULT_OK && data != null) {
            java.util.ArrayList<android.net.Uri> picked = new java.util.ArrayList<>();
            // 先试着打开每张图片，读不出来的不加入
            if (data.getClipData() != null) {
                android.content.ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    android.content.ClipData.Item clipDataItem = clipData.getItemAt(i);
                    android.net.Uri pick = clipDataItem == null ? null : clipDataItem.getUri();
                    if (pick != null) {
                        java.io.InputStream probe = null;
                        try {
                            // Opening a stream checks that the URI can be read. Failures and null
                            // streams skip the image, and probe streams that did open are closed
                            // at once.
                            probe = getContentResolver().openInputStream(pick);
                        } catch (Throwable probeError) {
                            probe = null;
                        }
                        if (probe != null) {
                            try { probe.close(); } catch (Throwable ignored) {}
                            picked.add(pick);
                        }
                    }
                }
            } else if (data.getData() != null) {
                android.net.Uri pick = data.getData();
                boolean readable = false;
                if (pick != null) {
                    java.io.InputStream probe = null;
                    try {
                        probe = getContentResolver().openInputStream(pick);
                    } catch (Throwable probeError) {
                        probe = null;
                    }
                    readable = probe != null;
                    if (probe != null) {
                        try { probe.close(); } catch (Throwable ignored) {}
                    }
                }
                if (readable) {
                    picked.add(data.getData());
                }
            }
            // Nothing readable means a toast and no change to photos. Otherwise addPhotos applies
            // the eight-photo cap.
            if (picked.isEmpty()) {
                AppUtil.showToast(this, "选中的图片都读不出来，换几张试试");
                return;
            }
            addPhotos(picked);
        }
    }

    @Override
    public final void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When requireLogin returns false, init never runs, so no view is built and every view
        // field stays null.
        if (!AppUtil.requireLogin(this)) {
            return;
        }
        init();
    }

    /**
     * 重排一级分类 chip，分两行横排；命中的分类高亮，选中的分类不在列表里时高亮「自定义」。
     */
    public final void populateCategoryChips() {
        if (categoryChips == null) return;
        // The offsets must be read before removeAllViews discards the old rows.
        int[] scrollX = categoryScrollX;
        for (int i = 0; i < categoryChips.getChildCount(); i++) {
            View child = categoryChips.getChildAt(i);
            if (child instanceof HorizontalScrollView && i < scrollX.length) {
                scrollX[i] = child.getScrollX();
            }
        }
        categoryChips.removeAllViews();
        java.util.ArrayList<java.lang.String> names = categoryNames;
        if (names.isEmpty()) {
            for (int i = 0; i < CATEGORY_NAMES.length; i++) names.add(CATEGORY_NAMES[i]);
        }
        // The contains check keeps "自定义" from being appended again on each rebuild.
        if (!names.contains("自定义")) names.add("自定义");
        // The pending name is consumed whether or not it matches. It is applied only when it is in
        // the list and is not "自定义"; applying it clears the sub-category and updates the label.
        if (pendingCategory != null && pendingCategory.length() > 0) {
            java.lang.String pending = pendingCategory;
            pendingCategory = "";
            if (names.contains(pending) && !"自定义".equals(pending)) {
                selectedCategory = pending;
                selectedSubCategory = "";
                customCategory = true;
                if (categoryLabel != null) categoryLabel.setText(pending);
            }
        }
        int count = names.size();
        int rowCount = 2;
        // Rows are split with the first row taking the extra chip. With 15 names (14 plus "自定义"),
        // perRowLimit is 8, so row 0 holds indices 0–7 and row 1 holds 8–14. With one name, row 1
        // would be empty and the loop breaks.
        int perRowLimit = (count + 1) / 2;
        for (int row = 0; row < rowCount; row++) {
            int chipIndex = row == 0 ? 0 : perRowLimit;
            int scrollEndIndex = row == 0 ? perRowLimit : count;
            if (chipIndex >= scrollEndIndex) break;
            HorizontalScrollView rowScroll = new HorizontalScrollView(this);
            rowScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout rowChips = AppUtil.createHorizontalLayout(this);
            while (chipIndex < scrollEndIndex) {
                java.lang.String name = names.get(chipIndex);
                boolean isCustom = "自定义".equals(name);
                // The custom chip is highlighted when the selected category is non-empty but not
                // in the list. For example, a selectedCategory of "乐器" lights "「自定义」".
                boolean active = name.equals(selectedCategory)
                        || (isCustom && selectedCategory.length() > 0 && !names.contains(selectedCategory));
                TextView chip = AppUtil.createTextView(this, isCustom ? "「自定义」" : name, 12,
                        active ? 0xFFFFFFFF : 0xFF5E5E70, active);
                chip.setGravity(Gravity.CENTER);
                chip.setBackground(active
                        ? AppUtil.roundedDrawable(this, 0xFF0B84C0, 999)
                        : AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
                chip.setPadding(AppUtil.dp(this, 10), AppUtil.dp(this, 6), AppUtil.dp(this, 10), AppUtil.dp(this, 6));
                chip.setSingleLine(true);
                chip.setClickable(true);
                // Each chip passes its raw list name, so the custom chip passes "自定义" and not its
                // bracketed label.
                chip.setOnClickListener(new BrandClickListener(this, name, 0));
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                chipParams.rightMargin = AppUtil.dp(this, 7);
                rowChips.addView(chip, chipParams);
                chipIndex++;
            }
            rowScroll.addView(rowChips);
            int savedX = row < scrollX.length ? scrollX[row] : 0;
            // The saved offset is restored in a posted task, after the new row has been laid out
            // and can scroll.
            rowScroll.post(new ScrollToPositionTask(rowScroll, savedX, 0));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (row > 0) rowParams.topMargin = AppUtil.dp(this, 7);
            categoryChips.addView(rowScroll, rowParams);
        }
    }

    /** 待应用的分类；下次刷新分类 chip 时，若它在列表里就选中它。 */
    public java.lang.String pendingCategory = "";

    /**
     * 按当前一级分类显示对应的二级分类 chip，末尾附「自定义」。
     */
    public final void populateSubCategoryChips() {
        // Uses fixed sub-category tables keyed by the exact top-level name; unknown names get only
        // "其他". Offsets are not saved here, so the single row always starts scrolled to the left.
        if (subCategoryChips == null) return;
        subCategoryChips.removeAllViews();
        java.lang.String[] subs;
        if ("手机数码".equals(selectedCategory)) {
            subs = new java.lang.String[]{"手机", "平板", "相机/摄像机", "耳机/音箱", "智能手表/手环", "游戏机", "充电/配件", "其他"};
        } else if ("电脑办公".equals(selectedCategory)) {
            subs = new java.lang.String[]{"笔记本", "台式机", "显示器", "键盘/鼠标", "打印机", "办公桌椅", "网络设备", "其他"};
        } else if ("家用电器".equals(selectedCategory)) {
            subs = new java.lang.String[]{"冰箱", "洗衣机", "空调", "电视", "厨房电器", "生活电器", "其他"};
        } else if ("家具".equals(selectedCategory)) {
            subs = new java.lang.String[]{"沙发", "床", "衣柜", "餐桌椅", "书桌", "柜子", "其他"};
        } else if ("家居百货".equals(selectedCategory)) {
            subs = new java.lang.String[]{"家纺", "厨具", "收纳", "装饰", "卫浴", "清洁用品", "其他"};
        } else if ("母婴用品".equals(selectedCategory)) {
            subs = new java.lang.String[]{"婴儿车", "婴儿床", "安全座椅", "玩具", "喂养用品", "纸尿裤", "童装", "其他"};
        } else if ("服饰鞋包".equals(selectedCategory)) {
            subs = new java.lang.String[]{"男装", "女装", "童装", "鞋靴", "包包", "配饰", "其他"};
        } else if ("美妆个护".equals(selectedCategory)) {
            subs = new java.lang.String[]{"护肤", "彩妆", "香水", "洗护", "美容仪", "其他"};
        } else if ("图书文具".equals(selectedCategory)) {
            subs = new java.lang.String[]{"图书", "教材", "文具", "办公耗材", "其他"};
        } else if ("运动户外".equals(selectedCategory)) {
            subs = new java.lang.String[]{"健身器材", "骑行", "球类", "露营", "户外装备", "其他"};
        } else if ("玩具乐器".equals(selectedCategory)) {
            subs = new java.lang.String[]{"积木", "模型", "毛绒玩具", "乐器", "桌游", "其他"};
        } else if ("宠物用品".equals(selectedCategory)) {
            subs = new java.lang.String[]{"宠物狗", "宠物玩具", "宠物食品", "牵引", "其他"};
        } else if ("工具建材".equals(selectedCategory)) {
            subs = new java.lang.String[]{"电动工具", "手动工具", "五金", "建材", "其他"};
        } else {
            subs = new java.lang.String[]{"其他"};
        }
        java.util.ArrayList<java.lang.String> chipNames = new java.util.ArrayList<>();
        for (java.lang.String sub : subs) chipNames.add(sub);
        chipNames.add("「自定义」");
        HorizontalScrollView row = new HorizontalScrollView(this);
        row.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = AppUtil.createHorizontalLayout(this);
        for (int i = 0; i < chipNames.size(); i++) {
            java.lang.String name = chipNames.get(i);
            // The bracketed custom entry is never highlighted. A custom sub-category that is
            // missing from the table therefore leaves every chip unhighlighted.
            boolean special = name.startsWith("「");
            boolean active = !special && name.equals(selectedSubCategory);
            TextView chip = AppUtil.createTextView(this, name, 12, active ? 0xFFFFFFFF : 0xFF5E5E70, active);
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(active
                    ? AppUtil.roundedDrawable(this, 0xFF0B84C0, 999)
                    : AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
            chip.setPadding(AppUtil.dp(this, 10), AppUtil.dp(this, 6), AppUtil.dp(this, 10), AppUtil.dp(this, 6));
            chip.setSingleLine(true);
            chip.setClickable(true);
            // The listener receives both the special flag and the displayed name.
            chip.setOnClickListener(new CategoryClickListener2(this, special, name));
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            chipParams.rightMargin = AppUtil.dp(this, 7);
            chips.addView(chip, chipParams);
        }
        row.addView(chips);
        subCategoryChips.addView(row);
    }

    /**
     * Index 0 and 1 store only the label. Any other index stores the label in proxyLabel and the
     * icon in proxyIcon, where the icon is null unless withIcon is true.
     */
    public final LinearLayout createShippingOption(java.lang.String text, int index, boolean withIcon) {
        LinearLayout option = AppUtil.createHorizontalLayout(this);
        option.setGravity(Gravity.CENTER_VERTICAL);
        option.setClickable(true);
        AppUtil.setPaddingDp(option, this, 14, 0, 14, 0);
        ImageView icon;
        if (withIcon) {
            icon = AppUtil.createIconView(this, R.drawable.ic_w_hand, 0xFF5E5E70);
            option.addView(icon, new LinearLayout.LayoutParams(AppUtil.dp(this, 14), AppUtil.dp(this, 14)));
        } else {
            icon = null;
        }
        TextView label = AppUtil.createTextView(this, text, 13.5f, 0xFF5E5E70, false);
        label.setSingleLine(true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (withIcon) {
            labelParams.leftMargin = AppUtil.dp(this, 5);
        }
        option.addView(label, labelParams);
        if (index == 0) {
            selfPickupLabel = label;
            return option;
        }
        if (index == 1) {
            expressLabel = label;
            return option;
        }
        proxyLabel = label;
        proxyIcon = icon;
        return option;
    }

    /**
     * 按当前一级分类显示候选品牌，「无品牌」放第一个；末尾一行是「自定义品牌」。
     */
    public final void populateBrandChips() {
        if (brandContainer == null) return;
        // Saves each row's horizontal offset, up to the array length, before the old rows are
        // removed.
        int[] scrollX = brandScrollX;
        for (int i = 0; i < brandContainer.getChildCount(); i++) {
            View child = brandContainer.getChildAt(i);
            if (child instanceof HorizontalScrollView && i < scrollX.length) {
                scrollX[i] = child.getScrollX();
            }
        }
        brandContainer.removeAllViews();
        java.lang.String[] brands;
        // Each table also accepts short aliases, and some categories share a table, such as 家具 and
        // 家居百货. Names matching no branch get only "无品牌" and "其他".
        if ("手机数码".equals(selectedCategory) || "手机".equals(selectedCategory) || "数码".equals(selectedCategory)) {
            brands = new java.lang.String[]{"无品牌", "苹果", "华为", "小米", "OPPO", "vivo", "荣耀", "三星", "一加", "realme", "魅族", "索尼", "佳能", "尼康", "大疆"};
        } else if ("电脑办公".equals(selectedCategory) || "电脑".equals(selectedCategory) || "办公".equals(selectedCategory)) {
            brands = new java.lang.String[]{"无品牌", "苹果", "联想", "戴尔", "惠普", "华硕", "宏碁", "神舟", "机械革命", "微软", "ThinkPad"};
        } else if ("家用电器".equals(selectedCategory) || "家电".equals(selectedCategory)) {
            brands = new java.lang.String[]{"无品牌", "美的", "格力", "海尔", "西门子", "松下", "小米", "九阳", "苏泊尔", "方太", "老板", "TCL", "海信"};
        } else if ("家具".equals(selectedCategory) || "家居百货".equals(selectedCategory) || "家居".equals(selectedCategory)) {
            brands = new java.lang.String[]{"无品牌", "宜家", "林氏木业", "全友", "顾家", "源氏木语", "芝华仕", "左右", "曲美"};
        } else if ("母婴用品".equals(selectedCategory) || "母婴".equals(selectedCategory)) {
            brands = new java.lang.String[]{"无品牌", "好孩子", "贝亲", "帮宝适", "花王", "可优比", "babycare", "爱他美", "飞鹤", "小白熊"};
        } else if ("服饰鞋包".equals(selectedCategory) || "服饰".equals(selectedCategory) || "鞋包".equals(selectedCategory)) {
            brands = new java.lang.String[]{"无品牌", "优衣库", "耐克", "阿迪达斯", "李宁", "安踏", "斐乐", "新百伦", "太平鸟", "only"};
        } else if ("运动户外".equals(selectedCategory) || "运动".equals(selectedCategory)) {
            brands = new java.lang.String[]{"无品牌", "迪卡侬", "耐克", "阿迪达斯", "李宁", "安踏", "斯伯丁", "尤尼克斯", "美利达", "捷安特"};
        } else if ("图书文具".equals(selectedCategory) || "图书".equals(selectedCategory) || "文具".equals(selectedCategory)) {
            brands = new java.lang.String[]{"无品牌", "人民文学出版社", "中信出版社", "机械工业出版社", "商务印书馆", "晨光", "得力"};
        } else if ("宠物用品".equals(selectedCategory) || "宠物".equals(selectedCategory)) {
            brands = new java.lang.String[]{"无品牌", "皇家", "渴望", "爱肯拿", "网易严选", "小佩", "霍曼"};
        } else if ("美妆个护".equals(selectedCategory)) {
            brands = new java.lang.String[]{"无品牌", "欧莱雅", "兰蔻", "雅诗兰黛", "资生堂", "SK-II", "珀莱雅", "薇诺娜", "花西子", "完美日记", "戴森", "飞利浦"};
        } else if ("玩具乐器".equals(selectedCategory)) {
            brands = new java.lang.String[]{"无品牌", "乐高", "费雪", "布鲁可", "泡泡玛特", "万代", "雅马哈", "卡西欧", "罗兰", "星海"};
        } else if ("工具建材".equals(selectedCategory)) {
            brands = new java.lang.String[]{"无品牌", "博世", "史丹利", "世达", "牧田", "东成", "得力", "绿林", "九牧", "箭牌"};
        } else {
            brands = new java.lang.String[]{"无品牌", "其他"};
        }
        // 6 个一行，每行单独横向滚动。
        final int perRow = 6;
        // Rows hold six chips each. The 15 phone brands give rows 0–5, 6–11 and 12–14, so rowIndex
        // runs 0 to 2.
        for (int chipIndex = 0; chipIndex < brands.length; chipIndex += perRow) {
            HorizontalScrollView row = new HorizontalScrollView(this);
            row.setHorizontalScrollBarEnabled(false);
            LinearLayout chips = AppUtil.createHorizontalLayout(this);
            for (int j = chipIndex; j < Math.min(brands.length, chipIndex + perRow); j++) {
                java.lang.String chipName = brands[j];
                // "无品牌" stands for the empty selection, so it lights up exactly when selectedBrand
                // is "".
                boolean active = "无品牌".equals(chipName) ? selectedBrand.length() == 0 : chipName.equals(selectedBrand);
                TextView chip = AppUtil.createTextView(this, chipName, 12, active ? 0xFFFFFFFF : 0xFF5E5E70, active);
                chip.setGravity(Gravity.CENTER);
                chip.setBackground(active
                        ? AppUtil.roundedDrawable(this, 0xFF0B84C0, 999)
                        : AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
                chip.setPadding(AppUtil.dp(this, 11), AppUtil.dp(this, 6), AppUtil.dp(this, 11), AppUtil.dp(this, 6));
                chip.setSingleLine(true);
                chip.setClickable(true);
                chip.setOnClickListener(new BrandClickListener(this, chipName, 1));
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                chipParams.rightMargin = AppUtil.dp(this, 7);
                chips.addView(chip, chipParams);
            }
            row.addView(chips);
            int rowIndex = chipIndex / perRow;
            int savedX = rowIndex < brandScrollX.length ? brandScrollX[rowIndex] : 0;
            row.post(new ScrollToPositionTask(row, savedX, 1));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (chipIndex > 0) rowParams.topMargin = AppUtil.dp(this, 7);
            brandContainer.addView(row, rowParams);
        }
        HorizontalScrollView customRow = new HorizontalScrollView(this);
        customRow.setHorizontalScrollBarEnabled(false);
        LinearLayout customChips = AppUtil.createHorizontalLayout(this);
        // The custom chip lights up only for a non-empty brand missing from the current table. For
        // example, "苹果" chosen under 手机数码 lights it after switching to 家具, whose table has no 苹果.
        boolean customActive = selectedBrand.length() > 0;
        for (java.lang.String name : brands) {
            if (name.equals(selectedBrand)) { customActive = false; break; }
        }
        TextView customChip = AppUtil.createTextView(this, "「自定义品牌", 12, customActive ? 0xFFFFFFFF : 0xFF5E5E70, customActive);
        customChip.setGravity(Gravity.CENTER);
        customChip.setBackground(customActive
                ? AppUtil.roundedDrawable(this, 0xFF0B84C0, 999)
                : AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
        customChip.setPadding(AppUtil.dp(this, 11), AppUtil.dp(this, 6), AppUtil.dp(this, 11), AppUtil.dp(this, 6));
        customChip.setSingleLine(true);
        customChip.setClickable(true);
        customChip.setOnClickListener(new PublishClickListener(this, 7));
        customChips.addView(customChip);
        customRow.addView(customChips);
        LinearLayout.LayoutParams customRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Every table contains at least "无品牌", so the custom row always gets the 7 dp gap above
        // it.
        if (brands.length > 0) customRowParams.topMargin = AppUtil.dp(this, 7);
        brandContainer.addView(customRow, customRowParams);
    }

    /** 选中的品牌；空表示无品牌。 */
    public java.lang.String selectedBrand = "";

    /**
     * Flips the flag and restyles the price row. Turning it on empties and disables the field and
     * shows the fixed "已选择免费送" hint. Turning it off re-enables the field and shows the placeholder
     * only if the field is empty, which it is right after a free toggle. The button text stays the
     * same; only its color and background change.
     */
    public final void toggleFreeShipping() {
        freeShipping = !freeShipping;
        if (freeShipping) {
            priceInput.setText("");
            priceInput.setEnabled(false);
            priceHint.setText("已选择免费送");
            priceHint.setVisibility(View.VISIBLE);
            freeShipButton.setText("免费送");
            freeShipButton.setTextColor(0xFFFFFFFF);
            freeShipButton.setBackground(AppUtil.roundedDrawable(this, 0xFF45455B, 999));
        } else {
            priceInput.setEnabled(true);
            priceHint.setText("定价；想送人点右侧「免费送」");
            priceHint.setVisibility(priceInput.getText().length() == 0 ? View.VISIBLE : View.GONE);
            freeShipButton.setText("免费送");
            freeShipButton.setTextColor(0xFF5E5E70);
            freeShipButton.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFF2F7FB, 0xFFE4E4EA, 999));
        }
    }

    /**
     * Does nothing without a price field. Only input filters are removed, so text watchers still
     * see the change, and restoring in finally puts the filter back even if setText throws.
     * Example: 1299 is written as "1299".
     */
    public final void setPriceText(int v) {
        if (priceInput == null) return;
        // 临时去掉过滤器写入数字，写完恢复原来的过滤器。
        android.text.InputFilter[] saved = priceInput.getFilters();
        try {
            priceInput.setFilters(new android.text.InputFilter[0]);
            priceInput.setText(String.valueOf(v));
        } catch (Throwable ignored) {
        } finally {
            try { priceInput.setFilters(saved); } catch (Throwable ignored) {}
        }
    }

    public final void showBindCommunityDialog() {
        new android.app.AlertDialog.Builder(this)
                .setTitle("先绑定小区")
                .setMessage("发布前需要绑定你所在的小区，绑定后才能让邻居看到。")
                .setNegativeButton("取消", null)
                .setPositiveButton("去绑定", new PublishDialogClickListener(this, 3))
                .show();
    }

    /**
     * A null or empty message falls back to the default text. The dialog has three buttons, and
     * the neutral and positive ones use listener tags 6 and 5.
     */
    public final void showListingLimitDialog(java.lang.String message) {
        new android.app.AlertDialog.Builder(this)
                .setTitle("在架名额已满")
                .setMessage(message == null || message.length() == 0 ? "下架一件或申请商家认证后再发" : message)
                .setNegativeButton("知道了", null)
                .setNeutralButton("申请商家认证", new PublishDialogClickListener(this, 6))
                .setPositiveButton("去我的发布", new PublishDialogClickListener(this, 5))
                .show();
    }

    public final void showPriceRequiredDialog() {
        new android.app.AlertDialog.Builder(this)
                .setTitle("请填写价格")
                .setMessage("发布商品必须填写价格。\n\n如果这件物品是免费送给邻居的，请点右侧的「免费送」，不用填价格。")
                .setNegativeButton("知道了", null)
                .setPositiveButton("填价格", new PublishDialogClickListener(this, 4))
                .show();
    }

    /**
     * Static wrapper with the same null handling as focusAndShowKeyboard.
     */
    public static void focusEditText(PublishActivity activity, EditText input) {
        focusAndShowKeyboard(activity, input);
    }

    /**
     * Same result as decodeThumbnail, including null for empty or unreadable bytes.
     */
    public static Bitmap decodePreview(PublishActivity activity, byte[] bytes) {
        return decodeThumbnail(activity, bytes);
    }

    /**
     * A click routed here flips free-shipping state exactly like the free-ship button does.
     */
    public final void onMoreClicked() {
        toggleFreeShipping();
    }

    public final void promptForPrice() {
        showPriceRequiredDialog();
    }

    public final void showBadPriceHint() {
        showPriceRequiredDialog();
    }

    public final void showQuotaDialog(java.lang.String message) {
        showListingLimitDialog(message);
    }

    public final void showCommunityRequired() {
        showBindCommunityDialog();
    }

    /**
     * Returns a new instance on each call, so no two sections share one mutable params object.
     */
    public final LinearLayout.LayoutParams sectionParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = AppUtil.dp(this, 10);
        return params;
    }
}
