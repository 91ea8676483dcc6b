/*
 * Runs the identity verification screen. onCreate builds a fixed header and a scrolling
 * contentLayout, then loadVerifyStatus shows a loading card and starts a worker thread. showStatus
 * rebuilds contentLayout from the status field. Approved and pending show a status card and a back
 * button; rejected adds a reason card above the submission form; none or any other value shows the
 * form alone. Building the form records each photo box's image and label views in fields.
 * onActivityResult later uses those fields to mark the chosen side as uploading and start an
 * upload thread. refreshSummary renders the recognised name, ID and validity into resultView.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class RealnameActivity extends Activity {
    public static final int DEFAULT_MODE = 0;
    /**
     * Holds everything below the header; loadVerifyStatus and showStatus both clear it with
     * removeAllViews before adding new content, so no card from a previous state survives a
     * rebuild.
     */
    public LinearLayout contentLayout;

    // 两张上传格：身份证人像面 / 国徽面
    private static final int REQ_ID_FRONT = 91;   // 身份证人像面
    /**
     * Only these two request codes start an upload in onActivityResult; any other result code is
     * passed to the superclass and otherwise ignored.
     */
    private static final int REQ_ID_BACK = 92;    // 身份证国徽面
    /**
     * Set by createPhotoBox each time the form is built, so they always point at the views of the
     * latest form; they stay null while an approved or pending card is shown.
     */
    public ImageView frontPhotoView;
    public ImageView backPhotoView;
    public TextView frontStatusView;
    public TextView backStatusView;
    /**
     * Filled by refreshSummary; stays null until showStatus builds the form, which is why
     * refreshSummary checks it first.
     */
    public TextView resultView;
    /**
     * Recreated hidden on every form build; refreshSummary reads their trimmed text, and blank
     * text falls back to the auto-recognition placeholder.
     */
    public EditText nameInput;
    public EditText idInput;

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, which is the only
     * thread allowed to touch these views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String remark = "";
    public String extraInfo = "";
    public String validUntil = "";
    /**
     * Selects the layout in showStatus: approved, pending and rejected each have their own branch,
     * and none or any unrecognised value falls through to the plain form.
     */
    public String status = "none";
    /**
     * When this or verifiedId is empty, showStatus substitutes fixed wording instead of showing a
     * blank.
     */
    public String rejectReason = "";
    public String verifiedId = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If requireLogin returns false, onCreate stops here without setting a content view or
        // loading any status.
        if (!UiHelper.requireLogin(this)) return;
        // 身份证等敏感页：禁止截屏、录屏和最近任务缩略图
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        UiHelper.setStatusBarLight(this);

        LinearLayout screen = UiHelper.createVerticalLayout(this);
        screen.setBackgroundColor(0xFFEFEFEF);

        LinearLayout header = UiHelper.createHorizontalLayout(this);
        header.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 8), UiHelper.dp(this, 14), UiHelper.dp(this, 6));
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new RealnameSubmitListener(this, 0));
        header.addView(back, new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40)));
        TextView title = UiHelper.createTextView(this, "实名认证", 18, 0xFF45455B, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // This empty spacer matches the back button's 40dp width, so the weight-1 title sits
        // centred across the header.
        header.addView(new View(this), new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 1)));
        screen.addView(header);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        contentLayout = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(contentLayout, this, 16, 4, 16, 24);
        scrollView.addView(contentLayout);
        // Height 0 with weight 1 makes the scroll area take all vertical space left under the
        // header.
        screen.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(screen);
        // Must follow setContentView and the creation of contentLayout, because loadVerifyStatus
        // immediately clears and fills that layout.
        loadVerifyStatus();
    }

    /**
     * Without a token it skips the fetch, sets status to none and renders the form at once. With a
     * token it replaces the content with a loading card and runs the fetch on a worker thread, so
     * the UI thread never blocks.
     */
    public final void loadVerifyStatus() {
        String token = UiHelper.getToken(this);
        if (token == null) {
            status = "none";
            showStatus();
            return;
        }
        contentLayout.removeAllViews();
        LinearLayout loadingCard = createCardLayout();
        LinearLayout loadingBox = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(loadingBox, this, 16, 14, 16, 14);
        TextView title = UiHelper.createTextView(this, "加载中…", 16, 0xFF45455B, true);
        loadingBox.addView(title);
        TextView body = UiHelper.createTextView(this, "正在读取实名认证状态。", 14, 0xFF5E5E70, false);
        body.setPadding(0, UiHelper.dp(this, 6), 0, 0);
        loadingBox.addView(body);
        loadingCard.addView(loadingBox);
        contentLayout.addView(loadingCard);
        // The loading card stays in contentLayout until something rebuilds it; this method does
        // not wait for the thread.
        new Thread(new ActivityWrapper(11, this)).start();
    }

    /**
     * Clears contentLayout and rebuilds it from status. Approved, with an empty verifiedId, shows
     * the generic verified text plus a back button and returns. Rejected adds the reason card and
     * then falls through to the same form that none produces.
     */
    public final void showStatus() {
        contentLayout.removeAllViews();
        if ("approved".equals(status)) {
            String masked = verifiedId.length() == 0 ? "身份已核验。身份证号加密保存，不会展示给其他邻居。" : "身份已核验：" + verifiedId + "。身份证号加密保存，不会展示给其他邻居。";
            contentLayout.addView(createStatusCard("已通过", 0xFF1D9E75, masked, 0xFFE9F7F1));
            contentLayout.addView(createBackButton());
            return;
        }
        if ("pending".equals(status)) {
            contentLayout.addView(createStatusCard("核验中", 0xFFC9821F, "材料已提交，1 个工作日内处理。核验期间不用重复提交。", 0xFFE8F5FD));
            contentLayout.addView(createBackButton());
            return;
        }
        if ("rejected".equals(status)) {
            LinearLayout rejectedCard = createCardLayout();
            LinearLayout rejectedBox = UiHelper.createVerticalLayout(this);
            UiHelper.setPaddingDp(rejectedBox, this, 16, 14, 16, 14);
            TextView title = UiHelper.createTextView(this, "上次未通过审核", 14, 0xFFFF3B30, true);
            rejectedBox.addView(title);
            TextView body = UiHelper.createTextView(
                    this,
                    rejectReason.length() == 0 ? "未填写原因，请重新提交更清晰的信息。" : rejectReason,
                    13,
                    0xFF5E5E70,
                    false
            );
            body.setPadding(0, UiHelper.dp(this, 6), 0, 0);
            body.setLineSpacing(UiHelper.dp(this, 4), 1.0f);
            rejectedBox.addView(body);
            rejectedCard.addView(rejectedBox);
            contentLayout.addView(rejectedCard);
        }

        // Reached for rejected, none and any unknown status; the badge always reads not submitted
        // here, whatever was shown before.
        LinearLayout formCard = createCardLayout();
        addInfoRow(formCard, "身份信息", "未提交", 0xFF8A8A99, 0xFFE4E4EA);

        // The inputs are new on each rebuild, so earlier typed text is lost and the refreshSummary
        // call below always starts from empty name and ID.
        nameInput = createInputField("与身份证一致");
        nameInput.setVisibility(View.GONE);
        idInput = createInputField("18 位，仅用于核验");
        idInput.setVisibility(View.GONE);

        LinearLayout uploadRow = UiHelper.createHorizontalLayout(this);
        uploadRow.setGravity(Gravity.CENTER_VERTICAL);
        UiHelper.setPaddingDp(uploadRow, this, 16, 4, 16, 8);
        // Besides returning the box, createPhotoBox stores its image and label into the front or
        // back fields that onActivityResult reads.
        LinearLayout frontBox = createPhotoBox(true);
        LinearLayout backBox = createPhotoBox(false);
        // Both boxes use width 0 and weight 1 to split the row evenly; the 5dp right and left
        // margins leave a 10dp gap between them.
        LinearLayout.LayoutParams frontLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        frontLp.rightMargin = UiHelper.dp(this, 5);
        uploadRow.addView(frontBox, frontLp);
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        backLp.leftMargin = UiHelper.dp(this, 5);
        uploadRow.addView(backBox, backLp);
        formCard.addView(uploadRow);

        TextView ocrHint = UiHelper.createTextView(this, "上传身份证照片会自动提取信息，填入姓名和证号", 12, 0xFF5E5E70, false);
        ocrHint.setPadding(UiHelper.dp(this, 16), UiHelper.dp(this, 4), UiHelper.dp(this, 16), 0);
        formCard.addView(ocrHint);

        resultView = UiHelper.createTextView(this, "", 12.5f, 0xFF5E5E70, false);
        resultView.setLineSpacing(UiHelper.dp(this, 5), 1.0f);
        resultView.setBackground(UiHelper.roundedDrawable(this, 0xFFF2F7FB, 12));
        resultView.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 10), UiHelper.dp(this, 14), UiHelper.dp(this, 10));
        LinearLayout.LayoutParams resultLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        resultLp.leftMargin = UiHelper.dp(this, 16);
        resultLp.rightMargin = UiHelper.dp(this, 16);
        resultLp.topMargin = UiHelper.dp(this, 10);
        resultLp.bottomMargin = UiHelper.dp(this, 14);
        formCard.addView(resultView, resultLp);
        // Must come after resultView is created. With fresh inputs the name and ID show
        // placeholders, while validUntil keeps whatever value it already held.
        refreshSummary();

        LinearLayout.LayoutParams formLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        formLp.topMargin = UiHelper.dp(this, 2);
        contentLayout.addView(formCard, formLp);

        LinearLayout safetyCard = createCardLayout();
        LinearLayout.LayoutParams safetyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        safetyLp.topMargin = UiHelper.dp(this, 10);
        UiHelper.setPaddingDp(safetyCard, this, 16, 12, 16, 12);
        LinearLayout safetyFlex = UiHelper.createHorizontalLayout(this);
        safetyFlex.setGravity(Gravity.TOP);
        ImageView lockIcon = UiHelper.createIconView(this, R.drawable.ic_w_lock, 0xFF8A8A99);
        LinearLayout.LayoutParams lockLp = new LinearLayout.LayoutParams(UiHelper.dp(this, 15), UiHelper.dp(this, 15));
        lockLp.topMargin = UiHelper.dp(this, 2);
        safetyFlex.addView(lockIcon, lockLp);
        TextView safetyText = UiHelper.createTextView(
                this,
                "实名只为验证身份，只需要身份证照片；平台不收集你的门牌号、楼栋号等住址信息。",
                11.5f,
                0xFF8A8A99,
                false
        );
        safetyText.setLineSpacing(UiHelper.dp(this, 3), 1.0f);
        LinearLayout.LayoutParams safetyTextLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        safetyTextLp.leftMargin = UiHelper.dp(this, 8);
        safetyFlex.addView(safetyText, safetyTextLp);
        safetyCard.addView(safetyFlex);
        contentLayout.addView(safetyCard, safetyLp);

        View submit = UiHelper.createPrimaryButton(this, "立即认证");
        // The back icon, the back button and submit all use RealnameSubmitListener, told apart
        // only by the mode numbers 0, 1 and 2.
        submit.setOnClickListener(new RealnameSubmitListener(this, 2));
        LinearLayout.LayoutParams submitLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiHelper.dp(this, 52)
        );
        submitLp.topMargin = UiHelper.dp(this, 14);
        contentLayout.addView(submit, submitLp);
    }

    /**
     * Full-width, 48dp outlined button. Its layout params are set here, so callers add it with a
     * plain addView and still get the 14dp top margin.
     */
    public final TextView createBackButton() {
        TextView button = UiHelper.createTextView(this, "返回", 15, 0xFF45455B, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(UiHelper.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 14));
        button.setClickable(true);
        button.setOnClickListener(new RealnameSubmitListener(this, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiHelper.dp(this, 48)
        );
        lp.topMargin = UiHelper.dp(this, 14);
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * White container with 14dp rounded corners, used for every card on this screen so they look
     * alike.
     */
    public final LinearLayout createCardLayout() {
        LinearLayout card = UiHelper.createVerticalLayout(this);
        card.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 14));
        return card;
    }

    /**
     * The status parameter is the badge text shown on the card, not the status field it shadows.
     */
    public final LinearLayout createStatusCard(String status, int statusColor, String message, int badgeBg) {
        LinearLayout card = createCardLayout();
        addInfoRow(card, "实名认证", status, statusColor, badgeBg);
        LinearLayout body = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(body, this, 16, 12, 16, 16);
        TextView text = UiHelper.createTextView(this, message, 13, 0xFF5E5E70, false);
        text.setLineSpacing(UiHelper.dp(this, 4), 1.0f);
        body.addView(text);
        card.addView(body);
        return card;
    }

    /**
     * The label takes the weighted width and pushes the badge to the right edge; the very large
     * corner radius rounds the badge into a pill at any text length.
     */
    public final void addInfoRow(LinearLayout parent, String label, String value, int textColor, int badgeBg) {
        LinearLayout row = UiHelper.createHorizontalLayout(this);
        UiHelper.setPaddingDp(row, this, 16, 14, 16, 0);
        TextView labelView = UiHelper.createTextView(this, label, 15, 0xFF45455B, true);
        row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView badge = UiHelper.createTextView(this, value, 11, textColor, false);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(UiHelper.roundedDrawable(this, badgeBg, 999));
        badge.setPadding(UiHelper.dp(this, 8), UiHelper.dp(this, 3), UiHelper.dp(this, 8), UiHelper.dp(this, 3));
        row.addView(badge);
        parent.addView(row);
    }

    /**
     * The returned field already carries its margins (16dp sides, 10dp bottom), so it can be added
     * without extra layout params.
     */
    public final EditText createInputField(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setHintTextColor(0xFF8A8A99);
        input.setTextColor(0xFF45455B);
        input.setTextSize(14);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setBackground(UiHelper.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 14));
        input.setPadding(UiHelper.dp(this, 13), UiHelper.dp(this, 12), UiHelper.dp(this, 13), UiHelper.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.leftMargin = UiHelper.dp(this, 16);
        lp.rightMargin = UiHelper.dp(this, 16);
        lp.bottomMargin = UiHelper.dp(this, 10);
        input.setLayoutParams(lp);
        return input;
    }

    // 一张身份证图的上传格子：整格可点，显示占位 / 缩略图。
    // isFront=true 为人像面，false 为国徽面。
    public final LinearLayout createPhotoBox(boolean isFront) {
        // The image and the plus placeholder share a FrameLayout with the placeholder drawn on
        // top. The frame, not the image, receives the click.
        LinearLayout box = UiHelper.createVerticalLayout(this);
        box.setGravity(Gravity.CENTER);

        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(UiHelper.strokedRoundDrawable(this, 0xFFEFEFEF, 0xFFE4E4EA, 12));
        ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(photo, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LinearLayout plus = UiHelper.createVerticalLayout(this);
        plus.setGravity(Gravity.CENTER);
        TextView plusText = UiHelper.createTextView(this, "+", 26, 0xFF8A8A99, false);
        plusText.setGravity(Gravity.CENTER);
        plus.addView(plusText);
        TextView hint = UiHelper.createTextView(this, "点击上传", 10.5f, 0xFF8A8A99, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, UiHelper.dp(this, 2), 0, 0);
        plus.addView(hint);
        frame.addView(plus, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        frame.setClickable(true);
        frame.setOnClickListener(new ImageViewListener(this, isFront, 1));
        box.addView(frame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiHelper.dp(this, 96)
        ));

        TextView label = UiHelper.createTextView(this, isFront ? "身份证人像面" : "身份证国徽面", 11.5f, 0xFF8A8A99, false);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, UiHelper.dp(this, 7), 0, 0);
        box.addView(label);

        // Each call overwrites the matching pair of fields, so only the most recently built front
        // and back boxes receive upload updates.
        if (isFront) {
            frontPhotoView = photo;
            frontStatusView = label;
        } else {
            backPhotoView = photo;
            backStatusView = label;
        }
        return box;
    }

    /**
     * Builds three lines: an empty name or ID shows the upload hint, and an empty validUntil shows
     * the back-side hint. With only the name entered, the text is that name, then the ID
     * placeholder, then the validity placeholder.
     */
    public final void refreshSummary() {
        // Returns early when called before showStatus has built a form, for example while an
        // approved card is on screen.
        if (resultView == null) return;
        String name = nameInput == null ? "" : nameInput.getText().toString().trim();
        String id = idInput == null ? "" : idInput.getText().toString().trim();
        StringBuilder text = new StringBuilder();
        text.append("姓名：").append(name.length() == 0 ? "上传后自动识别" : name).append("\n");
        text.append("身份证号：").append(id.length() == 0 ? "上传后自动识别" : id).append("\n");
        text.append("有效期：").append(validUntil.length() == 0 ? "上传国徽面后自动识别" : validUntil);
        resultView.setText(text.toString());
        resultView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Proceeds only for codes 91 or 92 with RESULT_OK and a non-null data URI; cancelled or
        // empty picks change nothing beyond the superclass call.
        if ((requestCode == REQ_ID_FRONT || requestCode == REQ_ID_BACK)
                && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            boolean isFront = requestCode == REQ_ID_FRONT;
            // This local status is the label under the chosen box and shadows the status field. If
            // the form was never built it is null; the text update is then skipped, but null is
            // still handed to the upload task.
            TextView status = isFront ? frontStatusView : backStatusView;
            if (status != null) status.setText(isFront ? "人像面 · 上传中…" : "国徽面 · 上传中…");
            // The upload runs off the UI thread and is given the URI, the label and the side flag.
            new Thread(new SubmitRunnable(this, uri, status, isFront)).start();
        }
    }
}
