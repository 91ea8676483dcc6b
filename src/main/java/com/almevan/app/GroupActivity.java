/*
 * Builds and runs the neighbourhood group chat screen. onCreate assembles the whole view tree in
 * code: a toolbar, a rules banner, a scrolling message list with a floating scroll button, and an
 * input bar with a photo panel. It then calls loadGroup, which shows either a login prompt or a
 * loading line and starts a background GroupChatTask. Outgoing text goes through sendText and then
 * sendMessage on a worker thread, guarded by the sending flag. onResume and onPause open and close
 * an SseClient and schedule or cancel a delayed refresh on a main-looper Handler, and
 * onActivityResult sends speech, gallery and camera results to their own handlers. The activity
 * passes itself to many listener and task objects and keeps its state in public fields.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// 小区群聊
public class GroupActivity extends Activity {

    public static final int DEFAULT_FLAG = 0;

    /**
     * Starts at -1. onResume treats any negative value as "nothing to compare", and otherwise
     * reloads on the first resume when this differs from the current community id.
     */
    public int lastSeenVersion = -1;
    public SubmitMorphButton pendingPost;
    /**
     * The one delayed refresh posted on refreshHandler. It is always removed before it is replaced
     * or dropped, so at most one stays queued.
     */
    public GroupChatTask refreshTask;

    public LinearLayout messageContainer;
    public LinearLayout attachPanel;
    public EditText inputEdit;
    /**
     * Refers to the same EditText as inputEdit; both are assigned together in onCreate.
     */
    public EditText input;
    public TextView sendButton;
    public long lastTypingTime = 0;
    public Uri cameraUri;
    /**
     * Set before the camera is launched and cleared in onActivityResult whatever the result, so an
     * old photo file is never processed twice.
     */
    public File cameraFile;
    public android.widget.FrameLayout scrollHolder;
    /**
     * Refers to the same TextView as scrollHintView; both names are assigned in a single statement
     * in onCreate.
     */
    public TextView scrollDownButton;
    public TextView scrollHintView;
    public TextView titleView;
    /**
     * True from sendMessage until the send task clears it. sendText returns early while it is set,
     * which blocks double sends.
     */
    public boolean sending = false;
    /**
     * Set by loadGroup before its background load starts. While it is true, further loadGroup
     * calls return at once.
     */
    public boolean loadingMessages = false;
    // 实时连接：登录后才建立
    public SseClient liveConnection;
    public int pollCount = 0;
    public long lastRefreshTime = 0;
    public final android.os.Handler refreshHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Refers to the same Handler object as refreshHandler, not a second one, so callbacks removed
     * through either name affect both.
     */
    public final android.os.Handler mainHandler = refreshHandler;
    public final HashSet<Integer> seenIds = new HashSet<Integer>();
    public boolean hasResumed = false;
    public int pendingCount = 0;
    public int scrollHintCount = 0;
    public TextView typingView;
    public ScrollView scrollView;

    public final ArrayList<String[]> reportItems = new ArrayList<String[]>();
    /**
     * The same list instance as reportItems, so adding through either name shows up in both.
     */
    public final ArrayList<String[]> pendingMessages = reportItems;

    /**
     * Static helper that takes the activity explicitly. Nothing is submitted until the positive
     * button is pressed, and "取消" passes a null listener, which just dismisses the dialog.
     */
    public static void showReportDialog(final GroupActivity self) {
        final String[] reasons = {
            "违禁词/违规内容",
            "广告刷屏",
            "人身攻击",
            "泄露他人隐私",
            "其他"
        };
        // A one-element array so the choice listener can write the picked index and the submit
        // listener can read it. A value of -1 means no reason has been chosen yet, which matches
        // the -1 preselection passed on the next call.
        final int[] checked = {-1};
        new AlertDialog.Builder(self)
            .setTitle("举报小区群聊")
            .setSingleChoiceItems(reasons, -1, new DialogClickListener(2, checked))
            .setNegativeButton("取消", null)
            .setPositiveButton("提交举报", new ReportReasonClickListener(self, checked, reasons))
            .show();
    }

    /**
     * Builds the layout top to bottom: toolbar, banner, divider, sub-hint, message area, then
     * input area. Only after the content is set does it call loadGroup, because loadGroup returns
     * early while messageContainer is still null.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.setStatusBarLight(this);
        LinearLayout root = AppUtil.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        // 顶栏：返回 + 标题
        android.widget.FrameLayout toolbar = new android.widget.FrameLayout(this);
        toolbar.setPadding(AppUtil.dp(this, 14), AppUtil.dp(this, 8), AppUtil.dp(this, 14), AppUtil.dp(this, 8));
        View back = AppUtil.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new ActivityClickListener2(this, 2));
        // A fixed 40dp touch box for the back icon, pinned to the start edge. The title is centred
        // separately in the same FrameLayout.
        android.widget.FrameLayout.LayoutParams blp = new android.widget.FrameLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        blp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        toolbar.addView(back, blp);
        titleView = AppUtil.createTextView(this, "小区群聊", 18, 0xFF45455B, true);
        titleView.setGravity(Gravity.CENTER);
        android.widget.FrameLayout.LayoutParams tlp = new android.widget.FrameLayout.LayoutParams(-2, -2);
        tlp.gravity = Gravity.CENTER;
        toolbar.addView(titleView, tlp);
        View rightSpace = new View(this);
        android.widget.FrameLayout.LayoutParams rlp = new android.widget.FrameLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        rlp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        toolbar.addView(rightSpace, rlp);
        root.addView(toolbar);

        // 横幅：群规提醒
        LinearLayout banner = AppUtil.createHorizontalLayout(this);
        banner.setGravity(Gravity.TOP);
        banner.setBackgroundColor(0xFFE8F5FD);
        AppUtil.setPaddingDp(banner, this, 16, 9, 16, 9);
        View wIcon = AppUtil.createIconView(this, R.drawable.ic_w_shield, 0xFF0B84C0);
        banner.addView(wIcon, new LinearLayout.LayoutParams(AppUtil.dp(this, 13), AppUtil.dp(this, 13)));
        TextView bannerTip = AppUtil.createTextView(this, "禁止辱骂攻击、广告刷屏、发布他人住址与未成年人隐私。违规一律禁言，严重的封账号。", 12, 0xFF0B84C0, false);
        bannerTip.setLineSpacing(AppUtil.dp(this, 4), 1);
        LinearLayout.LayoutParams btLp = new LinearLayout.LayoutParams(0, -2, 1);
        btLp.leftMargin = AppUtil.dp(this, 7);
        banner.addView(bannerTip, btLp);
        root.addView(banner);
        View bDiv = new View(this);
        bDiv.setBackgroundColor(0xFFE4E4EA);
        // Math.max keeps the divider at least 1px tall even on densities where 1dp would round
        // down to 0.
        root.addView(bDiv, new LinearLayout.LayoutParams(-1, Math.max(1, AppUtil.dp(this, 1))));

        // 副提示
        LinearLayout sub = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(sub, this, 16, 6, 16, 6);
        sub.addView(AppUtil.createHintTextView(this, "群里只聊本小区的事，不发广告、不刷屏。平台只提供聊天通道，不介入你们之间的约定。"));
        root.addView(sub);

        // 消息区
        scrollView = new ScrollView(this);
        // fillViewport makes short content stretch to the full viewport height. With clipToPadding
        // off, rows can scroll into the padding area instead of being cut at it.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        messageContainer = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(messageContainer, this, 16, 14, 16, 18);
        scrollView.addView(messageContainer);
        scrollHolder = new android.widget.FrameLayout(this);
        scrollHolder.addView(scrollView, new android.widget.FrameLayout.LayoutParams(-1, -1));

        // The pill button lives in scrollHolder, a FrameLayout that layers it over the ScrollView
        // at bottom centre. It starts GONE so it takes no space until it is shown.
        scrollDownButton = scrollHintView = AppUtil.createTextView(this, "", 12.5f, 0xFFFFFFFF, true);
        scrollDownButton.setGravity(Gravity.CENTER);
        scrollDownButton.setBackground(AppUtil.roundedDrawable(this, 0xFF0FA7EA, 999));
        scrollDownButton.setPadding(AppUtil.dp(this, 14), AppUtil.dp(this, 8), AppUtil.dp(this, 14), AppUtil.dp(this, 8));
        scrollDownButton.setVisibility(View.GONE);
        scrollDownButton.setClickable(true);
        scrollDownButton.setOnClickListener(new ActivityClickListener2(this, 4));
        android.widget.FrameLayout.LayoutParams bblp = new android.widget.FrameLayout.LayoutParams(-2, -2);
        bblp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        bblp.bottomMargin = AppUtil.dp(this, 12);
        scrollHolder.addView(scrollDownButton, bblp);
        scrollView.setOnScrollChangeListener(new ChatScrollListener(this, 2));
        // A height of 0 with weight 1 gives the message area all the vertical space the
        // fixed-height bars leave over.
        root.addView(scrollHolder, new LinearLayout.LayoutParams(-1, 0, 1));

        // 输入区
        typingView = AppUtil.createTextView(this, "", 11, 0xFF8A8A99, false);
        typingView.setPadding(AppUtil.dp(this, 18), 0, AppUtil.dp(this, 14), 0);
        // INVISIBLE rather than GONE, so the view keeps its space when typing text later appears.
        typingView.setVisibility(View.INVISIBLE);
        LinearLayout bottom = AppUtil.createVerticalLayout(this);
        bottom.setBackgroundColor(0xFFFFFFFF);
        View inputDivider = new View(this);
        inputDivider.setBackgroundColor(0xFFE4E4EA);
        bottom.addView(inputDivider, new LinearLayout.LayoutParams(-1, Math.max(1, AppUtil.dp(this, 1))));
        // This local LinearLayout named input hides the EditText field of the same name inside
        // onCreate. That is why the EditText is assigned through this.input below.
        LinearLayout input = AppUtil.createHorizontalLayout(this);
        AppUtil.setPaddingDp(input, this, 16, 8, 16, 10);
        // 输入区：左边一排按钮，右边一条输入框 + 发送
        TextView plusBtn = AppUtil.createTextView(this, "＋", 20, 0xFF45455B, false);
        plusBtn.setGravity(Gravity.CENTER);
        plusBtn.setBackground(AppUtil.roundedDrawable(this, 0xFFF2F7FB, 999));
        plusBtn.setClickable(true);
        plusBtn.setOnClickListener(new ActivityClickListener2(this, 5));
        LinearLayout.LayoutParams pplp = new LinearLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        pplp.rightMargin = AppUtil.dp(this, 7);
        input.addView(plusBtn, pplp);
        // 语音按钮
        LinearLayout voiceBtn = AppUtil.createVerticalLayout(this);
        voiceBtn.setGravity(Gravity.CENTER);
        voiceBtn.setBackground(AppUtil.roundedDrawable(this, 0xFFF2F7FB, 999));
        voiceBtn.setClickable(true);
        voiceBtn.setOnClickListener(new ActivityClickListener2(this, 6));
        View vIcon = AppUtil.createIconView(this, R.drawable.ic_voice, 0xFF0FA7EA);
        voiceBtn.addView(vIcon, new LinearLayout.LayoutParams(AppUtil.dp(this, 20), AppUtil.dp(this, 20)));
        LinearLayout.LayoutParams vblp = new LinearLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        vblp.rightMargin = AppUtil.dp(this, 7);
        input.addView(voiceBtn, vblp);
        // Writes the same EditText into both the inputEdit and input fields.
        inputEdit = this.input = new EditText(this);
        inputEdit.setHint("和邻居说点什么…");
        inputEdit.setTextSize(13.5f);
        // Single-line mode stops Enter from inserting newlines, so every message is one line of
        // text.
        inputEdit.setSingleLine(true);
        inputEdit.setHintTextColor(0xFF8A8A99);
        inputEdit.setTextColor(0xFF45455B);
        inputEdit.setBackground(AppUtil.roundedDrawable(this, 0xFFF2F7FB, 999));
        AppUtil.setPaddingDp(inputEdit, this, 16, 0, 16, 0);
        input.addView(inputEdit, new LinearLayout.LayoutParams(0, AppUtil.dp(this, 44), 1));
        inputEdit.addTextChangedListener(new MultiTextWatcher(this, 2));
        sendButton = AppUtil.createTextView(this, "发送", 13, 0xFFFFFFFF, true);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setBackground(AppUtil.roundedDrawable(this, 0xFF0FA7EA, 999));
        sendButton.setPadding(AppUtil.dp(this, 16), AppUtil.dp(this, 9), AppUtil.dp(this, 16), AppUtil.dp(this, 9));
        sendButton.setClickable(true);
        sendButton.setOnClickListener(new ActivityClickListener2(this, 7));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
        slp.leftMargin = AppUtil.dp(this, 8);
        input.addView(sendButton, slp);
        bottom.addView(input);
        // 照片面板
        attachPanel = AppUtil.createHorizontalLayout(this);
        attachPanel.setBackgroundColor(0xFFFFFFFF);
        // The photo and camera cards stay hidden until something sets this panel visible.
        attachPanel.setVisibility(View.GONE);
        AppUtil.setPaddingDp(attachPanel, this, 14, 10, 14, 12);
        View pickBtn = buildTitledCard("照片", "从相册选择图片");
        pickBtn.setOnClickListener(new ActivityClickListener2(this, 0));
        attachPanel.addView(pickBtn, new LinearLayout.LayoutParams(0, AppUtil.dp(this, 82), 1));
        View cameraBtn = buildTitledCard("拍照", "自动加水印");
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, AppUtil.dp(this, 82), 1);
        clp.leftMargin = AppUtil.dp(this, 8);
        cameraBtn.setOnClickListener(new ActivityClickListener2(this, 1));
        attachPanel.addView(cameraBtn, clp);
        bottom.addView(attachPanel);
        root.addView(bottom);

        AppUtil.adjustForKeyboard(this, scrollView);

        setContentView(root);
        loadGroup();
    }

    /**
     * Returns a clickable rounded card with a bold title over a smaller grey subtitle. The caller
     * attaches the click listener and the layout params.
     */
    public final LinearLayout buildTitledCard(String title, String sub) {
        LinearLayout card = AppUtil.createVerticalLayout(this);
        card.setGravity(Gravity.CENTER);
        card.setBackground(AppUtil.roundedDrawable(this, 0xFFE8F5FD, 12));
        card.setClickable(true);
        TextView t = AppUtil.createTextView(this, title, 13.5f, 0xFF0B84C0, true);
        t.setGravity(Gravity.CENTER);
        card.addView(t);
        TextView s = AppUtil.createTextView(this, sub, 10.5f, 0xFF8A8A99, false);
        s.setGravity(Gravity.CENTER);
        s.setPadding(0, AppUtil.dp(this, 3), 0, 0);
        card.addView(s);
        return card;
    }

    /**
     * Replaces the list contents with either a login card, when there is no token, or a loading
     * line followed by a background GroupChatTask. The login branch never sets loadingMessages, so
     * a later call after login can still proceed.
     */
    public final void loadGroup() {
        // Ignores calls made while a load is already running or before onCreate has built
        // messageContainer.
        if (loadingMessages || messageContainer == null) return;
        if (AppUtil.getToken(this) == null) {
            messageContainer.removeAllViews();
            LinearLayout card = buildMessageCard("登录后可以查看小区群聊", "点底部「我的」完成登录或小区认证", false, null);
            TextView loginBtn = AppUtil.createTextView(this, "去登录", 13, 0xFFFFFFFF, true);
            loginBtn.setGravity(Gravity.CENTER);
            loginBtn.setBackground(AppUtil.roundedDrawable(this, 0xFF0FA7EA, 999));
            loginBtn.setPadding(AppUtil.dp(this, 22), AppUtil.dp(this, 9), AppUtil.dp(this, 22), AppUtil.dp(this, 9));
            loginBtn.setClickable(true);
            loginBtn.setOnClickListener(new ActivityClickListener2(this, 3));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = AppUtil.dp(this, 14);
            card.addView(loginBtn, lp);
            messageContainer.addView(card);
            return;
        }
        // The flag is set before the list is cleared and the thread starts, so any overlapping
        // call is rejected by the guard above.
        loadingMessages = true;
        messageContainer.removeAllViews();
        TextView loading = AppUtil.createTextView(this, "正在加载群聊…", 13.5f, 0xFF8A8A99, false);
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(0, AppUtil.dp(this, 30), 0, AppUtil.dp(this, 30));
        messageContainer.addView(loading);

        new Thread(new GroupChatTask(this, 0)).start();
    }

    /**
     * The "点此重试" tip and the click handler are added only when clickable is true and listener is
     * not null. Otherwise the card is plain text.
     */
    public final LinearLayout buildMessageCard(String title, String subtitle, boolean clickable, MultiClickListener listener) {
        LinearLayout card = AppUtil.createVerticalLayout(this);
        card.setGravity(Gravity.CENTER);
        AppUtil.setPaddingDp(card, this, 20, 40, 20, 40);
        TextView titleView = AppUtil.createTextView(this, title, 13.5f, 0xFF8A8A99, false);
        card.addView(titleView);
        TextView sub = AppUtil.createTextView(this, subtitle, 11.5f, 0xFF8A8A99, false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, AppUtil.dp(this, 6), 0, 0);
        card.addView(sub);
        if (clickable && listener != null) {
            TextView tip = AppUtil.createTextView(this, "点此重试", 13, 0xFF0FA7EA, true);
            tip.setPadding(0, AppUtil.dp(this, 12), 0, 0);
            card.addView(tip);
            card.setClickable(true);
            card.setOnClickListener(listener);
        }
        return card;
    }

    // 一条群消息：自己的靠右、别人的靠左，头像在外侧
    public final LinearLayout buildMessageRow(int index, JSONObject msg) {
        // Display name rule: own messages show "我". Otherwise the author object's nickname is
        // used, or the message's own nickname when there is no author, with "邻居" only when the key
        // is absent. A present but empty nickname stays empty.
        boolean mine = msg.optBoolean("mine", false);
        JSONObject author = msg.optJSONObject("author");
        String name;
        if (mine) {
            name = "我";
        } else if (author == null) {
            name = msg.optString("nickname", "邻居");
        } else {
            name = author.optString("nickname", "邻居");
        }
        LinearLayout row = AppUtil.createHorizontalLayout(this);
        row.setGravity((mine ? Gravity.END : Gravity.START) | Gravity.TOP);
        row.setPadding(0, 0, 0, AppUtil.dp(this, 6));
        row.setMinimumHeight(AppUtil.messageRowMinHeight(this));
        row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        LinearLayout column = AppUtil.createVerticalLayout(this);
        column.setGravity(mine ? Gravity.END : Gravity.START);
        LinearLayout header = AppUtil.createHorizontalLayout(this);
        header.setGravity(mine ? Gravity.END : Gravity.START);
        TextView nameView = AppUtil.createTextView(this, name, 12.5f, 0xFF8A8A99, true);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // Caps the name at 62% of the screen width and ends it with an ellipsis. On a 1080 px wide
        // screen that is (int) 669.6 = 669 px.
        nameView.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.62f));
        header.addView(nameView);
        TextView timeView = AppUtil.createTextView(this, msg.optString("time_text", ""), 11, 0xFF8A8A99, false);
        LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(-2, -2);
        timeLp.leftMargin = AppUtil.dp(this, 6);
        header.addView(timeView, timeLp);
        column.addView(header);
        // Only the type "image" takes this branch. A missing type defaults to "text", and any
        // other value is drawn as a text bubble. For images, content is the path that is resolved
        // into the load URL and also passed to the click listener.
        if ("image".equals(msg.optString("type", "text"))) {
            String content = msg.optString("content", "");
            ChatImageView image = new ChatImageView(this);
            image.setBackgroundColor(0xFFF2F7FB);
            LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(-2, -2);
            imageLp.topMargin = AppUtil.dp(this, 4);
            column.addView(image, imageLp);
            ImageLoader.getInstance().loadChatImage(image, AppUtil.resolveImageUrl(content));
            image.setOnLongClickListener(new GroupLongClickListener(this));
            image.setOnClickListener(new MultiActionClickListener2(this, content, 9));
        } else {
            TextView bubble = AppUtil.createTextView(this, msg.optString("content", ""), 13, mine ? 0xFFFFFFFF : 0xFF45455B, false);
            bubble.setLineSpacing(AppUtil.dp(this, 3), 1);
            GradientDrawable bubbleBg = new GradientDrawable();
            bubbleBg.setColor(mine ? 0xFF0FA7EA : 0xFFFFFFFF);
            float big = AppUtil.dp(this, 12);
            float small = AppUtil.dp(this, 4);
            // 靠近头像的上角收小
            if (mine) {
                // GradientDrawable radii run top-left, top-right, bottom-right, bottom-left, as
                // x/y pairs. Own bubbles get a small top-right corner and others a small top-left,
                // which is the corner nearest the avatar.
                bubbleBg.setCornerRadii(new float[]{big, big, small, small, big, big, big, big});
            } else {
                bubbleBg.setCornerRadii(new float[]{small, small, big, big, big, big, big, big});
            }
            bubble.setBackground(bubbleBg);
            bubble.setPadding(AppUtil.dp(this, 11), AppUtil.dp(this, 9), AppUtil.dp(this, 11), AppUtil.dp(this, 9));
            // The bubble wraps at 66% of the screen width, for example (int) 712.8 = 712 px on a
            // 1080 px screen.
            bubble.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.66f));
            String content = msg.optString("content", "");
            bubble.setOnLongClickListener(new ItemLongClickListener(this, content, 0));
            LinearLayout.LayoutParams bubbleLp = new LinearLayout.LayoutParams(-2, -2);
            bubbleLp.topMargin = AppUtil.dp(this, 4);
            column.addView(bubble, bubbleLp);
        }
        // The avatar shows the first character of the name, so "我" for own messages. "邻" is used
        // only when the name is an empty string.
        TextView avatar = AppUtil.createTextView(this, name.length() > 0 ? name.substring(0, 1) : "邻", 18, mine ? 0xFFFFFFFF : 0xFF45455B, true);
        avatar.setGravity(Gravity.CENTER);
        // Only the first palette colour for this row index is used, and only for other people's
        // avatars. Own avatars are always the fixed blue.
        int[] palette = AppUtil.avatarColors(index);
        avatar.setBackground(AppUtil.roundedDrawable(this, mine ? 0xFF0FA7EA : palette[0], 999));
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(AppUtil.dp(this, 42), AppUtil.dp(this, 42));
        header.post(new ActionRunnable(this, header, avatarLp, avatar, 2));
        // Own rows put the column first and the avatar last, with a 9dp gap. Other rows put the
        // avatar first, and the column gets the 9dp left margin.
        if (mine) {
            row.addView(column);
            avatarLp.leftMargin = AppUtil.dp(this, 9);
            row.addView(avatar, avatarLp);
            return row;
        }
        row.addView(avatar, avatarLp);
        LinearLayout.LayoutParams columnLp = new LinearLayout.LayoutParams(-2, -2);
        columnLp.leftMargin = AppUtil.dp(this, 9);
        row.addView(column, columnLp);
        return row;
    }

    /**
     * Sets sending and disables the send button on the calling thread before the worker starts.
     * This way a second tap is rejected even before the background send begins.
     */
    public final void sendMessage(String content, String type) {
        sending = true;
        sendButton.setEnabled(false);
        new Thread(new BackgroundTask((Object) this, (Object) content, (Object) type, 4)).start();
    }

    /**
     * Appends one row per entry after the existing list content. Each entry must hold at least two
     * strings, a title at index 0 and a subtitle at index 1. An empty list or a missing container
     * adds nothing.
     */
    public final void addReportItems() {
        if (messageContainer == null) return;
        if (reportItems.isEmpty()) return;
        for (int i = 0; i < reportItems.size(); i++) {
            String[] item = reportItems.get(i);
            LinearLayout itemRow = AppUtil.createItemRow(this, item[0], item[1], new MultiActionClickListener2(this, item, 8));
            messageContainer.addView(itemRow);
        }
    }

    /**
     * Posts a GroupChatTask to run after the scroll view's next layout pass. It also registers a
     * global-layout listener, but only when the tree observer is still alive, since adding to a
     * dead observer throws.
     */
    public final void setupLayoutListener() {
        if (scrollView == null) return;
        scrollView.post(new GroupChatTask(this, 1));
        android.view.ViewTreeObserver observer = scrollView.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ScrollOnLayoutListener(this, 2));
        }
    }

    /**
     * Resets the counter even when there is no button. It cancels any running animation and
     * restores alpha and translation, so the next show starts from a resting state.
     */
    public final void hideScrollHint() {
        scrollHintCount = 0;
        if (scrollDownButton == null) return;
        scrollDownButton.animate().cancel();
        scrollDownButton.setVisibility(View.GONE);
        scrollDownButton.setAlpha(1f);
        scrollDownButton.setTranslationY(0f);
    }

    /**
     * Counts as near the bottom when less than 80dp of content lies below the viewport, and
     * returns true when the views are missing. Example: content 2000 px, scrollY 1200 px and
     * viewport 700 px leave 100 px. That is not near at 1x density (80 px) but is near at 2x (160
     * px).
     */
    public final boolean isNearBottom() {
        if (scrollView == null || messageContainer == null) return true;
        int distance = messageContainer.getHeight() - (scrollView.getScrollY() + scrollView.getHeight());
        return distance <= AppUtil.dp(this, 80);
    }

    // 把「正在输入」提示挪到消息列表末尾
    public final void attachTypingView() {
        // Acts only when the typing view is already a child of the list. Removing it and adding it
        // again puts it after every message row added since.
        if (typingView != null && messageContainer != null && typingView.getParent() == messageContainer) {
            messageContainer.removeView(typingView);
            messageContainer.addView(typingView, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Order matters here. An empty trimmed text only shows a toast. A missing token opens
     * LoginActivity before the field is cleared, so the typed text survives the detour. Only then
     * is the field cleared, the keyboard hidden, the button morphed and the message sent.
     */
    public final void sendText() {
        if (inputEdit == null || sending) return;
        String text = inputEdit.getText().toString().trim();
        if (text.length() == 0) {
            AppUtil.showToast(this, "说点什么再发吧");
            return;
        }
        if (AppUtil.getToken(this) == null) {
            AppUtil.showToast(this, "先登录再发言");
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        inputEdit.setText("");
        // 发送后收起键盘
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
            getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        // Keeps the morph handle in pendingPost so the button's pending state can be ended once
        // the send finishes.
        pendingPost = SubmitMorphButton.morph(sendButton);
        sendMessage(text, "text");
    }

    // 「正在输入」提示：最多列出两个名字
    public final void updateTypingIndicator(JSONArray names) {
        // Names are joined with "、", up to two of them, with a count suffix beyond that. For
        // example ["A","B","C"] gives "A、B 等 3 人 正在输入…", while ["A"] gives "A 正在输入…".
        if (typingView == null) return;
        if (names == null || names.length() == 0) {
            typingView.setText("");
            // A null or empty array clears the text and hides the line while keeping its space.
            typingView.setVisibility(View.INVISIBLE);
            return;
        }
        StringBuilder sb = new StringBuilder();
        int shown = Math.min(2, names.length());
        for (int i = 0; i < shown; i++) {
            if (i > 0) sb.append("、");
            sb.append(names.optString(i, "邻居"));
        }
        if (names.length() > shown) sb.append(" 等 ").append(names.length()).append(" 人");
        sb.append(" 正在输入…");
        typingView.setText(sb.toString());
        typingView.setVisibility(View.VISIBLE);
    }

    /**
     * Prefers the in-app SpeechRecognizer, with results going to a GroupMessageHandler. Failing
     * that, it tries an external recognizer through AppUtil.launchVoiceInput. If both fail, it
     * asks the user to type.
     */
    public final void startVoiceInput() {
        boolean hasService = false;
        // Any Throwable from the availability check is treated as "no service", so voice input
        // falls back instead of crashing.
        try { hasService = android.speech.SpeechRecognizer.isRecognitionAvailable(this); } catch (Throwable ignored) {}
        if (hasService) {
            AppUtil.showToast(this, "请说话…");
            AppUtil.startVoiceInput(this, new GroupMessageHandler(this));
            return;
        }
        if (AppUtil.launchVoiceInput(this)) return;
        AppUtil.showToast(this, "这台设备没有语音识别服务，先用打字吧");
    }

    /**
     * Routes results by request code. 906 is speech text, 311 is a picked gallery image, and 312
     * is the camera photo. Any other code is ignored after the super call.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 906) {
            String text = AppUtil.speechResult(data);
            if (text.length() == 0) { AppUtil.showToast(this, "没听清，再说一次"); return; }
            inputEdit.setText(text);
            inputEdit.setSelection(inputEdit.getText().length());
            // Recognized speech is sent right away through sendText, so the empty, sending and
            // login checks there still apply.
            sendText();
            return;
        }
        // Only a successful pick with a non-null content Uri is uploaded, and the upload runs on a
        // new thread.
        if (requestCode == 311 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri imageUri = data.getData();
            AppUtil.showToast(this, "正在上传图片…");
            new Thread(new MainThreadTask2(this, imageUri, 15)).start();
            return;
        }
        // 拍照：把拍到的本地文件送去加水印
        if (requestCode == 312) {
            if (resultCode == RESULT_OK) {
                File photo = cameraFile;
                // Both camera fields are cleared before the file is checked, so a repeated result
                // cannot reuse the same photo.
                cameraFile = null;
                cameraUri = null;
                // A missing or zero-length file means the camera wrote nothing, so the user is
                // told no photo was taken instead of uploading an empty file.
                if (photo != null && photo.exists() && photo.length() > 0) {
                    AppUtil.showToast(this, "正在处理照片（加水印）…");
                    new Thread(new MainThreadTask2(this, photo, 13)).start();
                } else {
                    AppUtil.showToast(this, "没有拍到照片");
                }
            } else {
                cameraFile = null;
                cameraUri = null;
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Closes the live connection before the activity is torn down, so nothing stays connected
        // to the dead screen.
        if (liveConnection != null) { liveConnection.disconnect(); liveConnection = null; }
        super.onDestroy();
    }

    /**
     * Undoes what onResume set up: the live connection is closed and the pending refresh is
     * cancelled. Nothing keeps running while the screen is in the background.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (liveConnection != null) { liveConnection.disconnect(); liveConnection = null; }
        AppUtil.updateBadge(this);
        if (refreshTask != null) { refreshHandler.removeCallbacks(refreshTask); refreshTask = null; }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 905) return;
        // Only the first grant result is checked, which matches a request for a single permission.
        // An empty or null array counts as denied.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            startVoiceInput();
        } else {
            AppUtil.showToast(this, "没有麦克风权限，语音用不了，先用打字吧");
        }
    }

    /**
     * Every resume with a token replaces any old SseClient with a fresh one, so at most one
     * connection is open. A logged-out resume just closes whatever connection is left.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // 登录状态下重建实时连接
        if (AppUtil.getToken(this) != null) {
            if (liveConnection != null) { liveConnection.disconnect(); liveConnection = null; }
            liveConnection = new SseClient(this, AppUtil.getToken(this), new GroupMessageHandler(this));
            liveConnection.connect();
        } else if (liveConnection != null) {
            liveConnection.disconnect();
            liveConnection = null;
        }
        // Later resumes always reload. The first resume skips it because onCreate has just called
        // loadGroup, unless lastSeenVersion is set and differs from the current community id.
        if (hasResumed) {
            loadGroup();
        } else if (lastSeenVersion >= 0 && AppUtil.getCommunityId(this) != lastSeenVersion) {
            loadGroup();
        }
        hasResumed = true;
        if (refreshTask != null) { refreshHandler.removeCallbacks(refreshTask); refreshTask = null; }
        refreshTask = new GroupChatTask(this, 3);
        // Any earlier refresh was removed just above, so exactly one GroupChatTask is queued to
        // run 2500 ms after each resume.
        refreshHandler.postDelayed(refreshTask, 2500);
    }
}
