/*
 * Builds a nickname and avatar editing screen entirely in code and keeps the loaded nickname,
 * avatar URL and view references as activity fields. After the login check, onCreate lays out a
 * header, a scrolling form and a bottom button. It then either starts ActionRunnable4 on a new
 * thread when a token exists, or binds the stored user JSON directly through bindProfile. Both
 * save controls lead to saveNickname, which validates the trimmed text and hands it to a
 * PayloadTask thread. Tapping the avatar opens a system chooser whose result starts a PayloadTask
 * thread with the picked image URI, and showHint shows or hides the red message under the input.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class ProfileEditActivity extends Activity {
    public static final int RESERVED;
    /**
     * Request code that openImagePicker passes to startActivityForResult; onActivityResult acts
     * only on results that carry this same code.
     */
    private static final int REQ_PICK_AVATAR = 0x5C;
    /**
     * Bound to the main looper, so any Runnable posted to it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public CircleImageView avatarImage;
    public TextView avatarInitial;
    public EditText nicknameInput;
    public TextView counterText;
    public TextView errorText;
    public TextView saveButton;
    /**
     * Both start empty and are replaced only in bindProfile; an empty avatarUrl keeps the initial
     * letter visible instead of the image.
     */
    public String avatarUrl = "";
    public String nickname = "";

    static {
        RESERVED = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the login check fails, the method returns before any view is created, so every view
        // field stays null; bindProfile, updateCounter, saveNickname and showHint each check for
        // null before touching them.
        if (!UiHelper.requireLogin(this)) return;
        UiHelper.setStatusBarLight(this);

        LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        LinearLayout header = UiHelper.createHorizontalLayout(this);
        header.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 8), UiHelper.dp(this, 14), UiHelper.dp(this, 6));
        View backBtn = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        backBtn.setOnClickListener(v -> finish());
        header.addView(backBtn, new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40)));
        TextView title = UiHelper.createTextView(this, "昵称", 18, 0xFF45455B, true);
        title.setGravity(Gravity.CENTER);
        // Zero width with weight 1 gives the title all the space between the back button and the
        // save text.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        saveButton = UiHelper.createTextView(this, "保存", 16, 0xFF0FA7EA, true);
        saveButton.setGravity(Gravity.CENTER);
        saveButton.setClickable(true);
        saveButton.setMinWidth(UiHelper.dp(this, 40));
        // The header save text and the bottom button both call the same static saveNickname, so
        // validation happens in one place.
        saveButton.setOnClickListener(v -> saveNickname(this));
        header.addView(saveButton);
        root.addView(header);

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setClipToPadding(false);
        LinearLayout content = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(content, this, 16, 4, 16, 20);
        sv.addView(content);
        // Height 0 with weight 1 lets the scroll area take whatever height is left between the
        // header and the bottom bar, which keeps the bottom button pinned.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout avatarArea = UiHelper.createVerticalLayout(this);
        avatarArea.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout avatarWrap = new FrameLayout(this);
        avatarWrap.setClickable(true);
        avatarWrap.setOnClickListener(v -> openImagePicker(this));
        avatarInitial = UiHelper.createTextView(this, "邻", 40, 0xFF45455B, true);
        avatarInitial.setGravity(Gravity.CENTER);
        avatarInitial.setBackground(UiHelper.roundedDrawable(this, UiHelper.avatarColors(1)[0], 48));
        avatarWrap.addView(avatarInitial, new FrameLayout.LayoutParams(UiHelper.dp(this, 96), UiHelper.dp(this, 96), Gravity.CENTER));
        avatarImage = new CircleImageView(this);
        avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImage.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 48));
        avatarImage.setClipToOutline(true);
        // The image starts hidden so the initial letter shows; bindProfile swaps the two only when
        // the profile has a non-empty avatar URL.
        avatarImage.setVisibility(View.GONE);
        avatarWrap.addView(avatarImage, new FrameLayout.LayoutParams(UiHelper.dp(this, 96), UiHelper.dp(this, 96), Gravity.CENTER));
        FrameLayout camBadge = new FrameLayout(this);
        camBadge.setBackground(UiHelper.roundedDrawable(this, 0xFF45455B, 999));
        camBadge.addView(UiHelper.createIconView(this, R.drawable.ic_w_camera, 0xFFFFFFFF), new FrameLayout.LayoutParams(UiHelper.dp(this, 13), UiHelper.dp(this, 13), Gravity.CENTER));
        FrameLayout.LayoutParams cbp = new FrameLayout.LayoutParams(UiHelper.dp(this, 28), UiHelper.dp(this, 28), Gravity.BOTTOM | Gravity.RIGHT);
        cbp.rightMargin = UiHelper.dp(this, 12);
        cbp.bottomMargin = UiHelper.dp(this, 12);
        avatarWrap.addView(camBadge, cbp);
        LinearLayout.LayoutParams awp = new LinearLayout.LayoutParams(UiHelper.dp(this, 120), UiHelper.dp(this, 120));
        avatarArea.addView(avatarWrap, awp);
        TextView changeHint = UiHelper.createTextView(this, "点击更换头像", 12, 0xFF8A8A99, false);
        changeHint.setGravity(Gravity.CENTER);
        changeHint.setPadding(0, UiHelper.dp(this, 10), 0, 0);
        changeHint.setClickable(true);
        changeHint.setOnClickListener(v -> openImagePicker(this));
        avatarArea.addView(changeHint);
        content.addView(avatarArea);

        LinearLayout inputRow = UiHelper.createVerticalLayout(this);
        inputRow.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 999));
        // The row is created as a vertical layout and switched to horizontal here, so the input,
        // counter and clear button sit side by side.
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        UiHelper.setPaddingDp(inputRow, this, 14, 4, 12, 4);
        nicknameInput = new EditText(this);
        nicknameInput.setHint("2–20 个字");
        nicknameInput.setHintTextColor(0xFF8A8A99);
        nicknameInput.setTextColor(0xFF45455B);
        nicknameInput.setTextSize(17);
        nicknameInput.setSingleLine(true);
        nicknameInput.setBackground(null);
        nicknameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Typing stops at 20 characters, which matches the counter's denominator and the upper
        // bound checked in saveNickname.
        nicknameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        nicknameInput.setPadding(0, UiHelper.dp(this, 12), 0, UiHelper.dp(this, 12));
        // Registers a TextWatcherAdapter built from this activity and the value 3.
        nicknameInput.addTextChangedListener(new TextWatcherAdapter(this, 3));
        inputRow.addView(nicknameInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        counterText = UiHelper.createTextView(this, "0 / 20", 13, 0xFF8A8A99, false);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.leftMargin = UiHelper.dp(this, 8);
        inputRow.addView(counterText, cp);
        TextView clearBtn = UiHelper.createTextView(this, "×", 15, 0xFFFFFFFF, true);
        clearBtn.setGravity(Gravity.CENTER);
        clearBtn.setBackground(UiHelper.roundedDrawable(this, 0xFF8A8A99, 999));
        clearBtn.setClickable(true);
        // Clears the text and returns focus to the input so the user can type again at once.
        clearBtn.setOnClickListener(v -> { nicknameInput.setText(""); nicknameInput.requestFocus(); });
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(UiHelper.dp(this, 20), UiHelper.dp(this, 20));
        clp.leftMargin = UiHelper.dp(this, 8);
        inputRow.addView(clearBtn, clp);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = UiHelper.dp(this, 14);
        inputRow.setLayoutParams(rowLp);

        LinearLayout inputWrap = UiHelper.createVerticalLayout(this);
        inputWrap.addView(inputRow);
        errorText = UiHelper.createTextView(this, "", 11.5f, 0xFFFF3B30, false);
        // Stays hidden until showHint receives non-empty text.
        errorText.setVisibility(View.GONE);
        errorText.setPadding(UiHelper.dp(this, 4), UiHelper.dp(this, 6), 0, 0);
        inputWrap.addView(errorText);
        content.addView(inputWrap);

        TextView policy = UiHelper.createTextView(this, "昵称 30 天内只能修改 1 次。它会显示在你发布的商品、私信和小区群里。", 12, 0xFF8A8A99, false);
        policy.setLineSpacing(UiHelper.dp(this, 4), 1.0f);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pLp.topMargin = UiHelper.dp(this, 10);
        pLp.leftMargin = UiHelper.dp(this, 2);
        pLp.rightMargin = UiHelper.dp(this, 2);
        policy.setLayoutParams(pLp);
        content.addView(policy);

        LinearLayout bottomBar = UiHelper.createVerticalLayout(this);
        bottomBar.setBackgroundColor(0xFFFFFFFF);
        View line = new View(this);
        line.setBackgroundColor(0xFFE4E4EA);
        // On very low densities dp(1) could round to 0, so the divider is kept at least 1 pixel
        // tall.
        bottomBar.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(this, 1))));
        View btn = UiHelper.createPrimaryButton(this, "保存昵称");
        btn.setOnClickListener(v -> saveNickname(this));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(this, 52));
        blp.topMargin = UiHelper.dp(this, 12);
        blp.bottomMargin = UiHelper.dp(this, 10);
        blp.leftMargin = UiHelper.dp(this, 16);
        blp.rightMargin = UiHelper.dp(this, 16);
        bottomBar.addView(btn, blp);
        root.addView(bottomBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // Logged in: fetch the profile in the background; otherwise fall back to the stored user JSON
        if (UiHelper.getToken(this) != null) {
            // With a token, ActionRunnable4 runs on a new thread and the return skips the
            // stored-JSON fallback below, so only one source fills the form.
            new Thread(new ActionRunnable4(7, this)).start();
            return;
        }
        // Without a token, the stored user JSON is bound directly; any failure while parsing or
        // binding is swallowed, leaving the empty fields and the initial "0 / 20" counter.
        try { bindProfile(new JSONObject(UiHelper.getUserJson(this))); } catch (Exception ignored) {}
    }

    @Override
    public final void onResume() { super.onResume(); }

    @Override
    public final void onStop() { super.onStop(); }

    /**
     * A null object is ignored; missing keys become empty strings through optString. For example,
     * {"nickname":"Lin"} fills the input with "Lin", shows "L" as the initial and leaves the image
     * hidden, because avatarUrl is empty.
     */
    public final void bindProfile(JSONObject d) {
        if (d == null) return;
        nickname = d.optString("nickname", "");
        avatarUrl = d.optString("avatar", "");
        if (nicknameInput != null) {
            nicknameInput.setText(nickname);
            // Places the cursor after the last character of the bound nickname.
            nicknameInput.setSelection(nicknameInput.getText().length());
        }
        updateCounter();
        // Uses the first character of the nickname, or the placeholder letter when the nickname is
        // empty.
        if (avatarInitial != null) avatarInitial.setText(nickname.length() == 0 ? "邻" : nickname.substring(0, 1));
        // An empty URL leaves the visibility of both views unchanged; a non-empty one is resolved
        // by UiHelper before ImageLoader loads it into the circle view.
        if (avatarImage != null && avatarUrl.length() > 0) {
            avatarImage.setVisibility(View.VISIBLE);
            if (avatarInitial != null) avatarInitial.setVisibility(View.GONE);
            ImageLoader.getInstance().loadImage(avatarImage, UiHelper.resolveUrl(avatarUrl), 0xFFF2F7FB);
        }
    }

    /**
     * Counts the current input length, falling back to 0 when the input or its text is null. For
     * example, "hello" gives "5 / 20".
     */
    public final void updateCounter() {
        int n = nicknameInput == null || nicknameInput.getText() == null ? 0 : nicknameInput.getText().length();
        if (counterText != null) counterText.setText(n + " / 20");
    }

    public static void openImagePicker(ProfileEditActivity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        // The chooser wraps the GET_CONTENT intent; any exception from starting it, such as having
        // no handler, becomes a toast instead of a crash.
        try { activity.startActivityForResult(Intent.createChooser(pick, "选择头像"), REQ_PICK_AVATAR); }
        catch (Exception e) { UiHelper.showToast(activity, "没有可用的图片选择器"); }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on an OK result for the avatar request code that carries a non-null URI; every
        // other result is passed to super and otherwise ignored.
        if (requestCode == REQ_PICK_AVATAR && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The toast appears before the thread starts, so the user sees feedback even while the
            // upload is still pending.
            UiHelper.showToast(this, "上传中…");
            // Upload the picked image in the background
            new Thread(new PayloadTask(this, uri, 19)).start();
        }
    }

    /**
     * Trims the input before checking its length, so "  a  " becomes "a" (length 1) and is
     * rejected, while " ab " becomes "ab" and passes. The length check runs before the token
     * check, so a short name is reported even when the user is logged out.
     */
    public static void saveNickname(ProfileEditActivity activity) {
        String newValue = activity.nicknameInput == null ? "" : activity.nicknameInput.getText().toString().trim();
        if (newValue.length() < 2 || newValue.length() > 20) {
            UiHelper.showToast(activity, "昵称请控制在 2–20 个字");
            return;
        }
        if (UiHelper.getToken(activity) == null) { UiHelper.showToast(activity, "请先登录"); return; }
        // Dims the header save text to half opacity as the submission starts.
        if (activity.saveButton != null) activity.saveButton.setAlpha(0.5f);
        // Submit the new nickname in the background
        new Thread(new PayloadTask(activity, newValue, 23)).start();
    }

    /**
     * Null or empty text hides the message; any other text is shown under the input. In both cases
     * the input is refocused.
     */
    public static void showHint(ProfileEditActivity activity, String text) {
        if (activity.errorText == null) return;
        if (text == null || text.length() == 0) {
            activity.errorText.setVisibility(View.GONE);
        } else {
            activity.errorText.setText(text);
            activity.errorText.setVisibility(View.VISIBLE);
        }
        if (activity.nicknameInput != null) activity.nicknameInput.requestFocus();
    }
}
