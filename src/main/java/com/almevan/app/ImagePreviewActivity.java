/*
 * Full-screen viewer for a list of image URLs read from the "images" and "index" intent extras.
 * One image at a time shows in a ZoomImageView over a black background, with a back button, a
 * position counter, a hint and prev/next buttons. showImage clamps the index, updates the counter,
 * starts the load and posts a follow-up task. shiftPage steps the index and wraps at both ends.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ImagePreviewActivity extends Activity {
    public ZoomImageView imageView;
    public TextView counterView;
    /**
     * Raw list of URL strings, cast back to String in showImage; after onCreate it is never null.
     */
    public ArrayList imageUrls = new ArrayList();
    public int currentIndex = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringArrayListExtra yields null when the extra is absent, which the next line turns
        // into an empty list.
        imageUrls = getIntent().getStringArrayListExtra("images");
        if (imageUrls == null) imageUrls = new ArrayList();
        currentIndex = getIntent().getIntExtra("index", 0);
        if (currentIndex < 0) currentIndex = 0;
        // Example: with 5 images an index of 9 becomes 4; with no images it becomes 0.
        if (currentIndex >= imageUrls.size()) currentIndex = Math.max(0, imageUrls.size() - 1);

        UiHelper.dp(this, 56);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        // 可缩放的图片主体，铺满整个页面
        imageView = new ZoomImageView(this);
        imageView.setSwipeListener(new MessagesListener(this));
        root.addView(imageView, new FrameLayout.LayoutParams(-1, -1));

        // 顶部：返回按钮 + 当前计数
        LinearLayout top = UiHelper.horizontalLayout(this);
        top.setPadding(UiHelper.dp(this,14), UiHelper.dp(this,12), UiHelper.dp(this,14), 0);
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF000000);
        back.setOnClickListener(new ImagePreviewClickListener(this, 0));
        top.addView(back, new LinearLayout.LayoutParams(UiHelper.dp(this,40), UiHelper.dp(this,40)));
        View spacer = new View(this);
        top.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        // Placeholder only; showImage at the end of onCreate overwrites it.
        counterView = UiHelper.createText(this, "1 / 1", 12, 0xFFFFFFFF, true);
        counterView.setBackground(UiHelper.roundedDrawable(this, 0x88000000, 999));
        counterView.setPadding(UiHelper.dp(this,10), UiHelper.dp(this,4), UiHelper.dp(this,10), UiHelper.dp(this,4));
        top.addView(counterView);
        root.addView(top, new FrameLayout.LayoutParams(-1, -2));

        // 底部提示
        TextView hint = UiHelper.createText(this, "左右滑动切换 · 双指或双击放大", 11, 0xCCFFFFFF, false);
        hint.setGravity(Gravity.CENTER); hint.setPadding(0, 0, 0, UiHelper.dp(this,22));
        // Bottom gravity pins the hint to the lower edge over the image, and the 22dp bottom
        // padding lifts its text.
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(-1, -2); hlp.gravity = Gravity.BOTTOM;
        root.addView(hint, hlp);

        // 左右切换按钮（半透明圆底）
        TextView prev = UiHelper.createText(this, "‹", 30, 0xFFFFFFFF, true); prev.setGravity(Gravity.CENTER);
        prev.setBackground(UiHelper.roundedDrawable(this, 0x66000000, 999)); prev.setClickable(true);
        prev.setOnClickListener(new ImagePreviewClickListener(this, 1));
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(UiHelper.dp(this,38), UiHelper.dp(this,38)); pl.gravity = Gravity.START | Gravity.CENTER_VERTICAL; pl.leftMargin = UiHelper.dp(this,10);
        root.addView(prev, pl);
        TextView next = UiHelper.createText(this, "›", 30, 0xFFFFFFFF, true); next.setGravity(Gravity.CENTER);
        next.setBackground(UiHelper.roundedDrawable(this, 0x66000000, 999)); next.setClickable(true);
        next.setOnClickListener(new ImagePreviewClickListener(this, 2));
        FrameLayout.LayoutParams nl = new FrameLayout.LayoutParams(UiHelper.dp(this,38), UiHelper.dp(this,38)); nl.gravity = Gravity.END | Gravity.CENTER_VERTICAL; nl.rightMargin = UiHelper.dp(this,10);
        root.addView(next, nl);

        setContentView(root);
        // Must come after imageView and counterView are created, since showImage writes to both.
        showImage(currentIndex);
    }

    // 显示指定下标的图片，下标限制在有效范围内；无图时清空并显示 0 / 0。
    public final void showImage(int index) {
        // With no images, currentIndex is left unchanged and the view is cleared.
        if (imageUrls.isEmpty()) { imageView.setImageDrawable(null); counterView.setText("0 / 0"); return; }
        // Example: with 3 images an index of 7 becomes 2 and -1 becomes 0.
        currentIndex = Math.max(0, Math.min(index, imageUrls.size() - 1));
        // The counter is 1-based: index 0 of 3 images shows "1 / 3".
        counterView.setText((currentIndex + 1) + " / " + imageUrls.size());
        // The view is dimmed before the load starts; the task posted below runs 120ms later on the
        // view's queue.
        imageView.setAlpha(0.2f);
        ImageLoader.getInstance().loadImage(imageView, UiHelper.resolveImageUrl((String)imageUrls.get(currentIndex)), 0xFF000000);
        imageView.postDelayed(new TaskRunnable(16, this), 120);
    }

    // 按偏移切换图片，越界时循环到另一端；只有一张图时不切换。
    public static void shiftPage(ImagePreviewActivity host, int offset) {
        // Zero or one image leaves the page unchanged.
        if (host.imageUrls.size() <= 1) return;
        int next = host.currentIndex + offset;
        // Example with 4 images: index 0 with offset -1 gives -1, which wraps to 3.
        if (next < 0) next = host.imageUrls.size() - 1;
        // Index 3 with offset +1 gives 4, which wraps to 0; any overshoot lands on the opposite
        // end, so offset +2 from 3 also gives 0, not 1.
        if (next >= host.imageUrls.size()) next = 0;
        host.showImage(next);
    }

}
