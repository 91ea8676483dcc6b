/*
 * Shows one conversation's message thread. onCreate reads the conversation id and builds a view
 * tree: a top bar, a scrolling message list with a floating jump-to-bottom button, a typing line,
 * and an input bar with a hidden attach panel. It then starts background threads to load messages.
 * buildMessageBubble turns each JSON message into a row, giving image and location types their own
 * content instead of text. Sends run on new threads guarded by the sending flag, which also drives
 * the send button's enabled state. Each resume starts a fresh ConversationPoller connection and a
 * delayed pollTask on the main-thread handler, and onPause tears both down, so they run only while
 * the screen is in the foreground.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class ChatActivity extends Activity {
    /**
     * Bound to the main looper, so pollTask and anything else posted here runs on the UI thread
     * and may touch views directly.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Taken from the "id" intent extra; any value of zero or below is treated as a missing
     * conversation, and polling and reloading are skipped for it.
     */
    public int conversationId = 0;

    public LinearLayout messageList;
    public ScrollView scrollView;
    public EditText inputEditText;
    /**
     * inputEditText, input and messageInput are all assigned the same EditText in buildUi, so any
     * of the three names reaches one widget.
     */
    public EditText input;
    public EditText messageInput;
    public TextView sendButton;
    /**
     * Set before a text send starts, and checked by sendMessage and updateInputState so a second
     * send cannot start and the button stays disabled meanwhile.
     */
    public boolean sending = false;
    /**
     * Held so onResume and onPause can remove the exact Runnable from handler before scheduling a
     * new one; otherwise each resume would stack another pending copy.
     */
    public ChatTask pollTask;
    public ConversationPoller conversationPoller;
    public LinearLayout attachPanel;
    public File cameraFile;
    public Uri cameraUri;
    public TextView typingIndicator;
    public TextView titleView;
    public static final int DEFAULT_ID;

    static {
        DEFAULT_ID = 0;
    }

    public final ArrayList quickItems = new ArrayList();
    /**
     * Another name for quickItems, not a separate list: adding through either field changes both.
     */
    public final ArrayList pendingMessages = quickItems;
    public String peerName = "会话";

    public int loadedCount = 0;
    public boolean loading = false;
    public boolean resumed = false;

    public int retryCount = 0;

    public final HashSet seenKeys = new HashSet();

    public android.widget.FrameLayout contentFrame;
    public TextView scrollToBottomButton;
    /**
     * Reset to 0 whenever the floating button is hidden.
     */
    public int scrollHintState = 0;
    /**
     * Reports whether the visible window is within a small distance of the end of the list. It
     * compares the list's full height with the scroll offset plus the viewport height. With
     * content 2000 px, scrollY 1200 and viewport 700, the gap is 100 px; if UiHelper.dp(this, 80)
     * gives 160, the result is true. Before buildUi has created the views, it returns true.
     */
    public final boolean isAtBottom() {
        if (scrollView == null || messageList == null) return true;
        int contentHeight = messageList.getHeight();
        int visibleWindowBottom = scrollView.getScrollY() + scrollView.getHeight();
        return contentHeight - visibleWindowBottom <= UiHelper.dp(this, 80);
    }
    /**
     * Cancels any running animation first so it cannot re-apply alpha or translation after the
     * hide. Alpha and translation are then restored to 1 and 0 so the next time the button is
     * shown it starts from rest.
     */
    public final void hideScrollToBottomButton() {
        scrollHintState = 0;
        if (scrollToBottomButton == null) return;
        scrollToBottomButton.animate().cancel();
        scrollToBottomButton.setVisibility(View.GONE);
        scrollToBottomButton.setAlpha(1f);
        scrollToBottomButton.setTranslationY(0f);
    }
    public long lastActiveTime = 0;
    public long lastSyncTime = 0;
    /**
     * Built once per activity instance, so every use shares the same Runnable object.
     */
    public final ChatTask refreshTask = new ChatTask(this, 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When requireLogin returns false nothing else runs, so no content view is set and none of
        // the view fields are assigned.
        if (!UiHelper.requireLogin(this)) return;
        UiHelper.requestLocationPermission(this);
        try {
            UiHelper.setStatusBarLight(this);
            conversationId = getIntent().getIntExtra("id", 0);
            // The UI is built before the id check because showOpenError and showLoginPrompt write
            // into messageList, which buildUi creates.
            buildUi();
            if (conversationId <= 0) {
                showOpenError("会话不存在", false);
                return;
            }
            // With a token, the selector-1 task starts on its own thread while loadMessages shows
            // the loading row and starts the fetch. Without a token, the list only shows the login
            // prompt.
            if (UiHelper.getToken(this) != null) {
                new Thread(new ChatTask(this, 1)).start();
                loadMessages();
            } else {
                showLoginPrompt();
            }
        } catch (Throwable fatal) {
            // Any failure while opening is turned into a stand-alone error screen. The string
            // returned by reportError is shown under the heading, and the full stack trace is kept
            // for the copy button.
            String where = UiHelper.reportError("ChatActivity#onCreate", fatal);
            String stack = UiHelper.stackTraceOf(fatal);
            try {
                LinearLayout errWrapper = UiHelper.createVerticalLayout(this);
                errWrapper.setBackgroundColor(0xFFEFEFEF);
                // buildTopBar is reused here with a different "more" listener (selector 5) than
                // the normal screen's (selector 10).
                errWrapper.addView(buildTopBar(new ClickListener(this, 5)));
                LinearLayout card = UiHelper.createVerticalLayout(this);
                card.setGravity(Gravity.CENTER);
                UiHelper.setPaddingDp(card, this, 24, 48, 24, 24);
                TextView errHint = UiHelper.createTextView(this, "这个会话打不开", 16, 0xFF45455B, true);
                card.addView(errHint);
                TextView errSub = UiHelper.createTextView(this, where, 12, 0xFF8A8A99, false);
                errSub.setGravity(Gravity.CENTER);
                errSub.setPadding(0, UiHelper.dp(this, 8), 0, 0);
                card.addView(errSub);
                TextView copyBtn = UiHelper.createTextView(this, "复制错误信息", 13, 0xFF0FA7EA, true);
                copyBtn.setGravity(Gravity.CENTER);
                copyBtn.setPadding(0, UiHelper.dp(this, 16), 0, 0);
                copyBtn.setClickable(true);
                copyBtn.setOnClickListener(new ActionClickListener2(this, stack, 2));
                card.addView(copyBtn);
                TextView backToList = UiHelper.createTextView(this, "返回消息列表", 13, 0xFF8A8A99, false);
                backToList.setGravity(Gravity.CENTER);
                backToList.setPadding(0, UiHelper.dp(this, 12), 0, 0);
                backToList.setClickable(true);
                backToList.setOnClickListener(new ClickListener(this, 9));
                card.addView(backToList);
                errWrapper.addView(card);
                UiHelper.adjustForKeyboard(this, scrollView);
                setContentView(errWrapper);
            } catch (Throwable ignore) {
                finish();
            }
        }
    }

    /**
     * Builds one message row for messageList. Rows for own messages place the bubble then the
     * avatar at the end; peer rows place a clickable avatar then the bubble at the start. The
     * avatar shows the first character of the sender's name, and seed picks its color. Image and
     * location messages replace the text body, and a time line is added when time_text is
     * non-empty.
     */
    public final LinearLayout buildMessageBubble(final JSONObject message, boolean fromMe, int seed) {
        LinearLayout row = UiHelper.createHorizontalLayout(this);
        row.setGravity((fromMe ? Gravity.END : Gravity.START) | Gravity.TOP);
        row.setPadding(0, 0, 0, 0);
        row.setMinimumHeight(UiHelper.calcListHeight(this));

        String label = "";
        if (fromMe) {
            String myNick = "我";
            // If the stored user JSON cannot be parsed, myNick keeps "我"; a parsed object without
            // nickname also yields "我" through optString's default.
            try {
                myNick = new JSONObject(UiHelper.getUserJson(this)).optString("nickname", "我");
            } catch (Exception ignored) {}
            // substring(0, 1) takes one UTF-16 unit; an empty or null name leaves label empty, and
            // the avatar then falls back to "邻".
            label = (myNick != null && myNick.length() > 0) ? myNick.substring(0, 1) : "";
        } else {
            label = (peerName != null && peerName.length() > 0) ? peerName.substring(0, 1) : "";
        }
        TextView av = UiHelper.createTextView(this, label.length() == 0 ? "邻" : label, 18, 0xFF45455B, true);
        av.setGravity(Gravity.CENTER);
        // Own messages shift the seed by 2, so the same seed gives the two sides different avatar
        // colors.
        int[] avColors = UiHelper.avatarColors(seed + (fromMe ? 2 : 0));
        av.setBackground(UiHelper.roundedDrawable(this, avColors[0], 999));

        LinearLayout body = UiHelper.createVerticalLayout(this);
        body.setBackground(fromMe
                ? UiHelper.roundedDrawable(this, 0xFF0FA7EA, 12)
                : UiHelper.roundedDrawable(this, 0xFFF3F6F7, 12));
        UiHelper.setPaddingDp(body, this, 14, 8, 14, 8);

        String msgType = message.optString("type", "text");
        String content = message.optString("content", "");
        // Image messages drop the bubble background and padding so the picture stands alone.
        // content is cleared afterwards so the plain-text branch below adds nothing.
        if ("image".equals(msgType)) {
            body.setBackground(null);
            UiHelper.setPaddingDp(body, this, 0, 0, 0, 0);
            ChatImageView img = new ChatImageView(this);
            img.setBackgroundColor(0xFFF2F7FB);
            body.addView(img, new LinearLayout.LayoutParams(-2, -2));
            ImageLoader.getInstance().loadChatImage(img, UiHelper.resolveUrl(content));
            img.setOnClickListener(new ActionClickListener2(this, content, 0));
            content = "";
        } else if ("location".equals(msgType)) {
            // The content is split on commas: "Main St, Block 5" gives addr "Main St" and info
            // "Block 5", shown as "📍 我的位置\nMain St, Block 5\n点击查看地图". Parts after the second are
            // not shown. The click listener still receives the full original content.
            String[] parts = content.split(",");
            String addr = parts.length > 0 ? parts[0].trim() : content;
            String info = parts.length > 1 ? parts[1].trim() : "";
            String mapText = "📍 我的位置\n" + addr + (info.length() > 0 ? ", " + info : "") + "\n点击查看地图";
            TextView mapLabel = UiHelper.createTextView(this, mapText, 12, fromMe ? 0xFFFFFFFF : 0xFF45455B, false);
            mapLabel.setLineSpacing(UiHelper.dp(this, 2), 1.0f);
            mapLabel.setPadding(UiHelper.dp(this, 4), UiHelper.dp(this, 2), UiHelper.dp(this, 4), UiHelper.dp(this, 2));
            // Location labels are capped at 62% of screen width, slightly narrower than the 68%
            // used for text bubbles.
            mapLabel.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.62f));
            body.addView(mapLabel);
            mapLabel.setClickable(true);
            mapLabel.setOnClickListener(new ActionClickListener2(this, content, 1));
            content = "";
        }

        if (content.length() > 0) {
            TextView txt = UiHelper.createTextView(this, content, 13, fromMe ? 0xFFFFFFFF : 0xFF45455B, false);
            txt.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.68f));
            body.addView(txt);
            // Posted so BubbleBackgroundTask runs after the TextView has been attached and
            // measured, not while the row is still being assembled.
            txt.post(new BubbleBackgroundTask(this, txt, content, body, fromMe));
        }

        String timeText = message.optString("time_text", "");
        if (timeText.length() > 0) {
            TextView timeView = UiHelper.createTextView(this, timeText, 10.5f,
                    "image".equals(msgType) ? 0xFF8A8A99 : (fromMe ? 0x99FFFFFF : 0xFF8A8A99), false);
            timeView.setPadding(0, UiHelper.dp(this, 4), 0, 0);
            body.addView(timeView);
        }

        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-2, -2);
        if (fromMe) {
            row.addView(body, bodyParams);
            LinearLayout.LayoutParams avParams = new LinearLayout.LayoutParams(UiHelper.dp(this, 42), UiHelper.dp(this, 42));
            avParams.leftMargin = UiHelper.dp(this, 8);
            row.addView(av, avParams);
        } else {
            row.addView(av, new LinearLayout.LayoutParams(UiHelper.dp(this, 42), UiHelper.dp(this, 42)));
            final View avView = av;
            avView.setClickable(true);
            avView.setOnClickListener(new ClickListener(this, 6));
            bodyParams.leftMargin = UiHelper.dp(this, 8);
            row.addView(body, bodyParams);
        }

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = UiHelper.dp(this, 10);
        row.setLayoutParams(rowParams);
        return row;
    }

    /**
     * Assembles the whole screen and sets it as content, assigning the view fields the rest of the
     * class reads. From top to bottom: top bar, a frame holding the scroll view with the floating
     * button over it, the typing line, then the input area with its divider, input row and hidden
     * attach panel.
     */
    public final void buildUi() {
        LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);
        root.addView(buildTopBar(new ClickListener(this, 10)));

        scrollView = new ScrollView(this);
        // Fill-viewport lets short content such as the loading or error views stretch to the
        // scroll view's height.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        messageList = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(messageList, this, 16, 4, 16, 16);
        scrollView.addView(messageList);

        contentFrame = new android.widget.FrameLayout(this);
        contentFrame.addView(scrollView, new android.widget.FrameLayout.LayoutParams(-1, -1));
        scrollToBottomButton = UiHelper.createTextView(this, "", 12.5f, 0xFFFFFFFF, true);
        scrollToBottomButton.setGravity(Gravity.CENTER);
        scrollToBottomButton.setBackground(UiHelper.roundedDrawable(this, 0xFF0FA7EA, 999));
        scrollToBottomButton.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 8),
                UiHelper.dp(this, 14), UiHelper.dp(this, 8));
        scrollToBottomButton.setVisibility(View.GONE);
        scrollToBottomButton.setClickable(true);
        scrollToBottomButton.setOnClickListener(new ClickListener(this, 11));
        android.widget.FrameLayout.LayoutParams hintParams = new android.widget.FrameLayout.LayoutParams(-2, -2);
        hintParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        hintParams.bottomMargin = UiHelper.dp(this, 12);
        contentFrame.addView(scrollToBottomButton, hintParams);
        // Height 0 with weight 1 makes the message area take all vertical space left between the
        // top bar and the input area.
        root.addView(contentFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        // Scroll changes go to ChatScrollListener, which is created with the same activity and so
        // can use isAtBottom and the floating button.
        scrollView.setOnScrollChangeListener(new ChatScrollListener(this, 0));

        typingIndicator = UiHelper.createTextView(this, "对方正在输入…", 11, 0xFF8A8A99, false);
        typingIndicator.setPadding(UiHelper.dp(this, 18), UiHelper.dp(this, 4), UiHelper.dp(this, 14), UiHelper.dp(this, 2));
        typingIndicator.setVisibility(View.GONE);
        root.addView(typingIndicator);

        LinearLayout inputWrap = UiHelper.createVerticalLayout(this);
        inputWrap.setBackgroundColor(0xFFFFFFFF);

        View topLine = new View(this);
        topLine.setBackgroundColor(0xFFE4E4EA);
        // Math.max keeps the divider at least 1 px tall even if the dp conversion rounds down to
        // 0.
        inputWrap.addView(topLine, new LinearLayout.LayoutParams(-1, Math.max(1, UiHelper.dp(this, 1))));

        LinearLayout inputRow = UiHelper.createHorizontalLayout(this);
        UiHelper.setPaddingDp(inputRow, this, 16, 8, 16, 10);

        inputEditText = input = messageInput = new EditText(this);
        inputEditText.setHint("说点什么…");
        inputEditText.setTextSize(14);
        inputEditText.setHintTextColor(0xFF8A8A99);
        inputEditText.setTextColor(0xFF45455B);
        inputEditText.setSingleLine(true);
        inputEditText.setBackground(UiHelper.roundedDrawable(this, 0xFFF2F7FB, 999));
        inputEditText.setPadding(UiHelper.dp(this, 14), 0, UiHelper.dp(this, 14), 0);
        inputEditText.setGravity(Gravity.CENTER_VERTICAL);
        // The text watcher is attached before the field is added to the row. It is built with this
        // activity, so edits can reach updateInputState.
        inputEditText.addTextChangedListener(new TextWatcherAdapter(this, 1));

        TextView attachButton = UiHelper.createTextView(this, "＋", 20, 0xFF45455B, false);
        attachButton.setGravity(Gravity.CENTER);
        attachButton.setBackground(UiHelper.roundedDrawable(this, 0xFFF2F7FB, 999));
        attachButton.setClickable(true);
        attachButton.setOnClickListener(new ClickListener(this, 12));
        LinearLayout.LayoutParams attachParams = new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 42));
        attachParams.rightMargin = UiHelper.dp(this, 7);
        inputRow.addView(attachButton, attachParams);

        LinearLayout voiceBtn = UiHelper.createVerticalLayout(this);
        voiceBtn.setGravity(Gravity.CENTER);
        voiceBtn.setBackground(UiHelper.roundedDrawable(this, 0xFFF2F7FB, 999));
        voiceBtn.setClickable(true);
        voiceBtn.setOnClickListener(new ClickListener(this, 13));
        voiceBtn.addView(UiHelper.createIconView(this, R.drawable.ic_voice, 0xFF0FA7EA),
                new LinearLayout.LayoutParams(UiHelper.dp(this, 20), UiHelper.dp(this, 20)));
        LinearLayout.LayoutParams voiceParams = new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        voiceParams.rightMargin = UiHelper.dp(this, 7);
        inputRow.addView(voiceBtn, voiceParams);

        // Width 0 with weight 1 lets the input field take whatever width the attach, voice and
        // send buttons leave.
        inputRow.addView(inputEditText, new LinearLayout.LayoutParams(0, UiHelper.dp(this, 44), 1));

        sendButton = UiHelper.createTextView(this, "发送", 13.5f, 0xFFFFFFFF, true);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setBackground(UiHelper.roundedDrawable(this, 0xFF0FA7EA, 999));
        sendButton.setPadding(UiHelper.dp(this, 16), UiHelper.dp(this, 9), UiHelper.dp(this, 16), UiHelper.dp(this, 9));
        sendButton.setClickable(true);
        sendButton.setOnClickListener(new ClickListener(this, 0));
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(-2, -2);
        sendParams.leftMargin = UiHelper.dp(this, 8);
        inputRow.addView(sendButton, sendParams);
        inputWrap.addView(inputRow);

        // The panel starts hidden. Its three option cards share the row equally through weight 1,
        // with 8 dp gaps before the second and third.
        attachPanel = UiHelper.createHorizontalLayout(this);
        attachPanel.setBackgroundColor(0xFFFFFFFF);
        attachPanel.setVisibility(View.GONE);
        UiHelper.setPaddingDp(attachPanel, this, 14, 10, 14, 12);

        View photoCard = createOptionCard("照片", "从相册选择图片");
        photoCard.setOnClickListener(new ClickListener(this, 1));
        attachPanel.addView(photoCard, new LinearLayout.LayoutParams(0, UiHelper.dp(this, 82), 1));

        View cameraCard = createOptionCard("拍照", "自动加水印");
        LinearLayout.LayoutParams cameraCardParams = new LinearLayout.LayoutParams(0, UiHelper.dp(this, 82), 1);
        cameraCardParams.leftMargin = UiHelper.dp(this, 8);
        cameraCard.setOnClickListener(new ClickListener(this, 2));
        attachPanel.addView(cameraCard, cameraCardParams);

        View locationCard = createOptionCard("位置", "发送我的位置");
        LinearLayout.LayoutParams locationCardParams = new LinearLayout.LayoutParams(0, UiHelper.dp(this, 82), 1);
        locationCardParams.leftMargin = UiHelper.dp(this, 8);
        locationCard.setOnClickListener(new ClickListener(this, 3));
        attachPanel.addView(locationCard, locationCardParams);
        inputWrap.addView(attachPanel);

        root.addView(inputWrap);
        setContentView(root);
    }

    /**
     * Builds the bar with a back button at the start, a centered title, and a "more" button at the
     * end using the caller's listener. Each call reassigns titleView, so the most recent bar built
     * owns the title field.
     */
    public final FrameLayout buildTopBar(View.OnClickListener moreClick) {
        FrameLayout bar = new FrameLayout(this);
        bar.setBackgroundColor(0xFFEFEFEF);
        bar.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 6), UiHelper.dp(this, 14), UiHelper.dp(this, 6));
        View backBtn = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        backBtn.setOnClickListener(new ClickListener(this, 4));
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        backParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        bar.addView(backBtn, backParams);
        titleView = UiHelper.createTextView(this, "会话", 18, 0xFF45455B, true);
        titleView.setGravity(Gravity.CENTER);

        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        // The 58 dp side margins keep a long title clear of the back and more buttons; it is cut
        // with an ellipsis instead of overlapping them.
        titleParams.leftMargin = UiHelper.dp(this, 58);
        titleParams.rightMargin = UiHelper.dp(this, 58);
        bar.addView(titleView, titleParams);
        TextView moreBtn = UiHelper.createTextView(this, "···", 13.5f, 0xFF5E5E70, false);
        moreBtn.setGravity(Gravity.CENTER);
        moreBtn.setPadding(UiHelper.dp(this, 6), UiHelper.dp(this, 4), UiHelper.dp(this, 2), UiHelper.dp(this, 4));
        moreBtn.setClickable(true);
        moreBtn.setOnClickListener(moreClick);
        FrameLayout.LayoutParams moreParams = new FrameLayout.LayoutParams(-2, -2);
        moreParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        bar.addView(moreBtn, moreParams);
        return bar;
    }

    /**
     * Builds one tappable card with a bold title over a smaller hint. Callers attach their own
     * click listeners and layout params.
     */
    public final LinearLayout createOptionCard(String title, String hint) {
        LinearLayout card = UiHelper.createVerticalLayout(this);
        card.setGravity(Gravity.CENTER);
        card.setBackground(UiHelper.roundedDrawable(this, 0xFFE8F5FD, 12));
        card.setClickable(true);
        TextView t = UiHelper.createTextView(this, title, 13.5f, 0xFF0B84C0, true);
        t.setGravity(Gravity.CENTER);
        card.addView(t);
        TextView h = UiHelper.createTextView(this, hint, 10.5f, 0xFF8A8A99, false);
        h.setGravity(Gravity.CENTER);
        h.setPadding(0, UiHelper.dp(this, 3), 0, 0);
        card.addView(h);
        return card;
    }

    /**
     * While loading is true, further calls return at once, so repeated triggers cannot start
     * parallel fetches. The list is emptied and shows only the loading row until the selector-2
     * task on its new thread replaces it.
     */
    public final void loadMessages() {
        if (loading) return;
        loading = true;
        messageList.removeAllViews();
        messageList.addView(createLoadingView());
        new Thread(new ChatTask(this, 2)).start();
    }

    public final void refreshMessages() {
        loadMessages();
    }

    /**
     * Keeps the flag and the send button in step: the button is disabled exactly while on is true.
     */
    public final void setSending(boolean on) {
        sending = on;
        if (sendButton != null) sendButton.setEnabled(!on);
    }

    public final LinearLayout createLoadingView() {
        LinearLayout loading = UiHelper.createVerticalLayout(this);
        loading.setGravity(Gravity.CENTER);
        UiHelper.setPaddingDp(loading, this, 20, 40, 20, 40);
        TextView t = UiHelper.createTextView(this, "加载中…", 13, 0xFF8A8A99, false);
        loading.addView(t);
        return loading;
    }

    /**
     * Replaces everything in the list with an error block. The message line is added only for a
     * non-empty msg, and the retry link only when retryable is true; the missing-conversation case
     * in onCreate passes false.
     */
    public final void showOpenError(String msg, boolean retryable) {
        messageList.removeAllViews();
        LinearLayout wrap = UiHelper.createVerticalLayout(this);
        wrap.setGravity(Gravity.CENTER);
        UiHelper.setPaddingDp(wrap, this, 20, 60, 20, 40);
        TextView title = UiHelper.createTextView(this, "会话打不开", 15, 0xFF45455B, true);
        wrap.addView(title);
        if (msg != null && msg.length() > 0) {
            TextView sub = UiHelper.createTextView(this, msg, 12, 0xFF8A8A99, false);
            sub.setGravity(Gravity.CENTER);
            sub.setPadding(0, UiHelper.dp(this, 6), 0, 0);
            wrap.addView(sub);
        }
        if (retryable) {
            TextView retry = UiHelper.createTextView(this, "点此重试", 13, 0xFF0FA7EA, true);
            retry.setGravity(Gravity.CENTER);
            retry.setPadding(0, UiHelper.dp(this, 12), 0, 0);
            retry.setClickable(true);
            retry.setOnClickListener(new ClickListener(this, 7));
            wrap.addView(retry);
        }
        messageList.addView(wrap);
    }

    /**
     * Replaces the list content with a prompt and a login button, so no messages are shown without
     * a token.
     */
    public final void showLoginPrompt() {
        messageList.removeAllViews();
        LinearLayout wrap = UiHelper.createVerticalLayout(this);
        wrap.setGravity(Gravity.CENTER);
        UiHelper.setPaddingDp(wrap, this, 20, 60, 20, 40);
        TextView title = UiHelper.createTextView(this, "登录后查看私信", 15, 0xFF45455B, true);
        wrap.addView(title);
        TextView sub = UiHelper.createTextView(this, "和邻居的聊天记录只对本人可见", 12, 0xFF8A8A99, false);
        sub.setPadding(0, UiHelper.dp(this, 6), 0, 0);
        wrap.addView(sub);
        View loginButton = UiHelper.createPrimaryButton(this, "去登录");
        loginButton.setOnClickListener(new ClickListener(this, 8));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(UiHelper.dp(this, 180), UiHelper.dp(this, 46));
        lp2.topMargin = UiHelper.dp(this, 16);
        wrap.addView(loginButton, lp2);
        messageList.addView(wrap);
    }

    /**
     * Appends one bubble per stored item after whatever the list already holds, without clearing
     * it first. Each item must be a String[] with at least two entries, used as the bubble's first
     * two arguments.
     */
    public final void renderQuickItems() {
        if (messageList == null || quickItems.isEmpty()) return;
        for (int qi = 0; qi < quickItems.size(); qi++) {
            String[] qItem = (String[]) quickItems.get(qi);
            LinearLayout bubble = UiHelper.createBubbleLayout(this, qItem[0], qItem[1], new EditClickListener(this, qItem, 5));
            messageList.addView(bubble);
        }
    }

    public final void scrollToBottomOnLayout() {
        if (scrollView == null) return;
        // Two routes are used: a posted task that runs after the current message queue, and a
        // global-layout listener for the pass after new rows are measured.
        scrollView.post(new ChatTask(this, 3));
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        // An observer that is no longer alive would throw on addOnGlobalLayoutListener, so the
        // listener is added only while it is alive.
        if (observer != null && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ScrollOnLayoutListener(this, 1));
        }
    }

    /**
     * Each call starts a new thread with a new BackgroundTask; calls are not queued or
     * de-duplicated here.
     */
    public final void startBackgroundTask(String path, String method) {
        Runnable sendJsonRunnable = new BackgroundTask((Object) this, (Object) path, (Object) method, 1);
        new Thread(sendJsonRunnable).start();
    }

    /** Sends an uploaded image or other typed content; same path as startBackgroundTask. */
    public final void sendMessage(String content, String type) {
        startBackgroundTask(content, type);
    }

    /**
     * Sends the typed text. It redirects to login when there is no token, ignores the call while a
     * send is running, and rejects blank input with a toast. The trimmed text is handed to a
     * SendTask thread.
     */
    public final void sendMessage() {
        if (UiHelper.getToken(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (sending) return;
        String text = inputEditText.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(this, "说点什么再发", Toast.LENGTH_SHORT).show();
            return;
        }
        // sending is set before the field is cleared, so if updateInputState runs on that text
        // change the button stays disabled.
        sending = true;
        if (sendButton != null) sendButton.setEnabled(false);
        inputEditText.setText("");
        new Thread(new SendTask(this, text, 5)).start();
    }

    /** After the input text is replaced, the send button is usable again unless a send is in flight. */
    public final void updateInputState() {
        if (sendButton != null) sendButton.setEnabled(!sending);
    }

    /**
     * Does nothing before buildUi has created the indicator.
     */
    public final void setTypingVisible(boolean on) {
        if (typingIndicator == null) return;
        typingIndicator.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * Static so dialog and listener code can call it with an explicit activity. The menu is
     * refused while loadedCount is zero or below. Item index 0 is the block action and index 1 is
     * cancel, both passed to ChatBlockDialogListener.
     */
    public static void showSessionMenu(ChatActivity activity) {
        if (activity.loadedCount <= 0) {
            UiHelper.showToast(activity, "会话还没加载好，稍后再试");
            return;
        }
        CharSequence[] items = {"拉黑对方", "取消"};
        new AlertDialog.Builder(activity)
                .setTitle("会话设置")
                .setItems(items, new ChatBlockDialogListener(activity, 0))
                .show();
    }

    /**
     * Tries the on-device recognizer first. An exception from the availability check counts as
     * unavailable. Next it tries UiHelper.launchVoiceInput and stops if that reports true. Only
     * when both fail does it show the no-service toast.
     */
    public final void startVoiceInput() {
        boolean hasService = false;
        try { hasService = SpeechRecognizer.isRecognitionAvailable(this); } catch (Throwable ignored) {}
        if (hasService) {
            UiHelper.showToast(this, "请说话…");
            UiHelper.startVoiceInput(this, new VoiceCallback(this));
            return;
        }
        if (UiHelper.launchVoiceInput(this)) {
            return;
        }
        UiHelper.showToast(this, "这台设备没有语音识别服务，先用打字吧");
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Any existing poller is disconnected before a new one is created, so at most one
        // connection is held. Without a token or a valid id, any leftover poller is closed.
        if (UiHelper.getToken(this) != null && conversationId > 0) {
            if (conversationPoller != null) {
                conversationPoller.disconnect();
                conversationPoller = null;
            }
            conversationPoller = new SseClient(this, UiHelper.getToken(this), new VoiceCallback(this));
            conversationPoller.connect();
        } else if (conversationPoller != null) {
            conversationPoller.disconnect();
            conversationPoller = null;
        }

        // resumed is still false on the first resume, so the load already started by onCreate is
        // not repeated. Later resumes reload unless a load is in progress.
        if (resumed && UiHelper.getToken(this) != null && conversationId > 0 && !loading) {
            loadMessages();
        }
        resumed = true;
        if (UiHelper.getToken(this) != null && conversationId > 0) {
            if (pollTask != null) {
                handler.removeCallbacks(pollTask);
                pollTask = null;
            }
            // Any pending poll is removed before a new one is scheduled 1200 ms ahead, so repeated
            // resumes leave a single pending task.
            pollTask = new ChatTask(this, 5);
            handler.postDelayed(pollTask, 1200L);
        }
    }

    @Override
    public final void onPause() {
        // Everything started in onResume is stopped here: the poller connection and the pending
        // poll. The recognizer is released and the typing line is hidden, so a stale indicator is
        // not shown on return.
        super.onPause();
        if (conversationPoller != null) {
            conversationPoller.disconnect();
            conversationPoller = null;
        }
        UiHelper.updateBadge(this);
        if (pollTask != null) {
            handler.removeCallbacks(pollTask);
            pollTask = null;
        }

        UiHelper.releaseRecognizer();
        setTypingVisible(false);
    }

    @Override
    public final void onDestroy() {
        // Usually already null after onPause; the check covers a destroy that arrives while a
        // poller is still held.
        if (conversationPoller != null) {
            conversationPoller.disconnect();
            conversationPoller = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the typing flag either at the top level or inside a nested "conversation" object.
     * {"peer_typing":true} and {"conversation":{"peer_typing":true}} both give true, and a missing
     * or false flag in both places gives false.
     */
    public static boolean isPeerTyping(ChatActivity activity, JSONObject data) {
        if (data.optBoolean("peer_typing", false)) return true;
        JSONObject inner = data.optJSONObject("conversation");
        return inner != null && inner.optBoolean("peer_typing", false);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Microphone permission request
        if (requestCode != 905) return;
        // grantResults can be empty when the request is interrupted, so the length is checked
        // before reading the first entry.
        boolean ok = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (ok) {
            startVoiceInput();
        } else {
            UiHelper.showToast(this, "没有麦克风权限，语音用不了，先用打字吧");
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 906: speech recognition, 212: camera capture, 211: gallery pick
        if (requestCode == 906) {
            // An empty recognition result shows a retry hint. Otherwise the text is put in the
            // field with the cursor at its end and sent through the normal sendMessage path, which
            // still applies the token and in-flight checks.
            String recognized = UiHelper.speechResult(data);
            if (recognized.length() == 0) {
                UiHelper.showToast(this, "没听清，再说一次");
                return;
            }
            inputEditText.setText(recognized);
            inputEditText.setSelection(inputEditText.getText().length());
            sendMessage();
        } else if (requestCode == 212) {
            // cameraFile and cameraUri are cleared on both the cancel and success paths, so a
            // later capture never picks up a stale file.
            if (resultCode != RESULT_OK) {
                cameraFile = null;
                cameraUri = null;
                return;
            }
            File file = cameraFile;
            cameraFile = null;
            cameraUri = null;
            // A missing or zero-length file means the camera app returned without writing a photo,
            // so nothing is processed.
            if (file == null || !file.exists() || file.length() == 0) {
                UiHelper.showToast(this, "没有拍到照片");
                return;
            }
            UiHelper.showToast(this, "正在处理照片（加水印）…");
            // The photo is processed off the main thread by SubmitFinishTask; the toast before it
            // tells the user processing has started.
            new Thread(new SubmitFinishTask(this, file, 29)).start();
        } else if (requestCode == 211) {
            // A cancelled pick, or a result without a URI, is ignored silently. A valid URI is
            // handed to a SendTask thread.
            if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
            Uri uri = data.getData();
            new Thread(new SendTask(this, uri, 1)).start();
        }
    }
}
