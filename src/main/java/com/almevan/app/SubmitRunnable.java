/*
 * Runnable with two unrelated jobs, chosen by which constructor built it. Mode 0 finishes a submit
 * button's morph: it stops the spinner, colours the button, draws a tick or cross, and schedules
 * SubmitFinishTask. Mode 1 compresses and uploads an ID photo with a blocking call. It posts its
 * UI work to the activity's handler, then starts ResultRunnable. The shared fields are loosely
 * typed and cast back in each mode.
 */
package com.almevan.app;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

public final class SubmitRunnable implements Runnable {
    public final int mode; // 0 = submit result animation, 1 = realname image upload
    public final Object target;
    /**
     * Holds the message String in mode 0 and the image Uri in mode 1; both types are Comparable.
     */
    public final Comparable payload;
    public final Object extra;
    /**
     * Means success in mode 0 and the front side of the ID card in mode 1.
     */
    public final boolean flag;

    public SubmitRunnable(SubmitMorphButton view, boolean success, String message, Runnable callback) {
        this.mode = 0;
        this.target = view;
        this.flag = success;
        this.payload = message;
        this.extra = callback;
    }

    public SubmitRunnable(RealnameActivity activity,
                   Uri imageUri, TextView statusLabel, boolean front) {
        this.mode = 1;
        this.target = activity;
        this.payload = imageUri;
        this.extra = statusLabel;
        this.flag = front;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                boolean success = this.flag;
                String msg = (String) this.payload;
                Runnable callback = (Runnable) this.extra;
                SubmitMorphButton view = (SubmitMorphButton) target;
                SubmitMorph$MarkView mark = view.mark;
                SubmitMorph$RingView spinner = view.ring;
                View container = view.button;

                // 防止重复触发
                if (view.finished) return;
                // Set before any animation starts, so a second result for the same button is
                // dropped.
                view.finished = true;

                // 停止 spinner
                spinner.spinAnimator.cancel();
                spinner.setRotation(0f);
                spinner.setVisibility(View.GONE);

                // 换背景色：绿/红
                int bgColor = success ? 0xFF07C160 : 0xFFE5484D;
                container.setBackground(AppUtil.roundedDrawable(container.getContext(), bgColor, 999));

                // 显示 mark
                mark.setVisibility(View.VISIBLE);

                // 绘制路径：✓ 或 ✗
                Path path = mark.path;
                // Before layout the mark has zero size, so 24dp is used for that side instead.
                float w = mark.getWidth() > 0 ? mark.getWidth() : AppUtil.dp(mark.getContext(), 24);
                float h = mark.getHeight() > 0 ? mark.getHeight() : AppUtil.dp(mark.getContext(), 24);
                path.reset();
                if (success) {
                    // 对勾
                    path.moveTo(w * 0.22f, h * 0.52f);
                    path.lineTo(w * 0.42f, h * 0.72f);
                    path.lineTo(w * 0.78f, h * 0.30f);
                } else {
                    // 叉号
                    path.moveTo(w * 0.28f, h * 0.28f);
                    path.lineTo(w * 0.72f, h * 0.72f);
                    // moveTo starts a second, separate stroke for the cross's other diagonal.
                    path.moveTo(w * 0.72f, h * 0.28f);
                    path.lineTo(w * 0.28f, h * 0.72f);
                }

                // 绘制动画
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                valueAnimator.setDuration(300);
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                // MarkAnimListener mode 0 receives progress from 0 to 1 over 300 ms.
                valueAnimator.addUpdateListener(new MarkAnimListener(mark, 0));
                valueAnimator.start();

                // 失败时弹 Toast
                if (!success && msg != null) {
                    Toast.makeText(container.getContext(), msg, Toast.LENGTH_SHORT).show();
                }

                // 延迟后执行收尾任务
                long delay = success ? 1000 : 800;
                container.postDelayed(new SubmitFinishTask(view, callback, 0), delay);
                return;
            }


            // 实名认证：压缩并上传身份证照片
            case 1: {
                RealnameActivity realnameActivity = (RealnameActivity) target;
                Handler handler = realnameActivity.handler;

                // A null result posts ActionRunnable4 code 12 and skips the upload entirely.
                ImageData imageData = AppUtil.decodeUriCompressed(realnameActivity, (Uri) payload, 1600, 90, 90, 800 * 1024);
                if (imageData == null) {
                    handler.post(new ActionRunnable4(12, this));
                    return;
                }

                try {
                    byte[] compressed = imageData.host;
                    String side = flag ? "front" : "back";
                    String fileName = flag ? "id_front.jpg" : "id_back.jpg";
                    String url = ApiClient.getInstance(realnameActivity).uploadRealnameImage(compressed, fileName, side);
                    // The returned URL goes into remark for the front side and extraInfo for the
                    // back.
                    if (flag) {
                        realnameActivity.remark = url;
                    } else {
                        realnameActivity.extraInfo = url;
                    }

                    // Integer division truncates, so 819,199 bytes reports 799 KB.
                    final int sizeKB = compressed.length / 1024;
                    // The preview bitmap is decoded from the uploaded bytes, so it shows exactly
                    // what was sent.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(compressed, 0, compressed.length);
                    handler.post(new BackgroundTask2(this, sizeKB, bitmap, 5));

                    // ResultRunnable mode 4 then runs on its own thread with the URL and the side.
                    new Thread(new ResultRunnable(realnameActivity, url, flag, 4)).start();
                } catch (Exception e) {
                    // Any failure during upload or decode is posted as UiTask3 code 15 together
                    // with the exception.
                    handler.post(new UiTask3(this, e, 15));
                }
            }
        }
    }
}
