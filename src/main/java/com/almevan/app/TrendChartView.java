/*
 * Draws a horizontally scrollable line chart of long values: evenly spaced points, a light area
 * under the line, a baseline and one dot per point, the selected one enlarged with a ring.
 * Dragging moves scrollX and keeps the point under the view centre selected; on release the chosen
 * point is snapped toward the centre, animated or instantly when the system animator scale is
 * zero, and an IndexedRunnable for that index is run. clampScroll, indexForX, the snap target and
 * onDraw all map index to x through leftPadding, spacing and scrollX, so they must change
 * together.
 */
package com.almevan.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

// TrendChartView —— 原生 Canvas 折线图：折线 + 自动峰值刻度 + 面积填充 + 底线 + 数据点（选中点实心加外环）；
// 可横向拖动手指翻看每一点，松手吸附到最近一点并让其居中。
public class TrendChartView extends View {

    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint selectedRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path linePath = new Path();
    public final Path areaPath = new Path();
    public long[] values = new long[0];
    public int selectedIndex = -1;
    /**
     * Field initialisers run after View's constructor, so getResources already works here; the
     * pixel sizes below derive from it.
     */
    public final float density = getResources().getDisplayMetrics().density;
    public final int spacing = Math.round(44 * density);
    public final int topPadding = Math.round(18 * density);
    public final int bottomPadding = Math.round(14 * density);
    public final int leftPadding = Math.round(22 * density);
    public final int touchSlop;
    public float scrollX = 0;      // 当前横向偏移（像素）
    public float downX = 0;
    public float startScrollX = 0;
    public boolean dragging = false;
    public ValueAnimator animator;

    public TrendChartView(Context context) { this(context, null); }

    public TrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Math.max(2f, 2f * density));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setColor(0xFF0FA7EA);
        // 普通点：空心描边；选中点：实心 + 半透明外环
        dotFillPaint.setStyle(Paint.Style.FILL);
        dotFillPaint.setColor(0xFF0FA7EA);
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeWidth(Math.max(2f, 1.6f * density));
        dotPaint.setColor(0xFF0FA7EA);
        gridPaint.setStrokeWidth(Math.max(1f, 1f * density));
        gridPaint.setColor(0xFFE4E4EA);
        selectedRingPaint.setStyle(Paint.Style.STROKE);
        selectedRingPaint.setStrokeWidth(Math.max(2f, 2f * density));
        selectedRingPaint.setColor(0xFF0FA7EA);
        selectedRingPaint.setAlpha(68);
        areaPaint.setColor(0x140FA7EA);
        areaPaint.setStyle(Paint.Style.FILL);
    }

    public int getSelectedIndex() { return selectedIndex; }

    public long getSelectedValue() {
        if (selectedIndex >= 0 && selectedIndex < values.length) return values[selectedIndex];
        return 0L;
    }

    public void setOnPointSelected(OnPointSelectedListener listener) {}

    /**
     * New data re-clamps the offset to the new content width; selectedIndex is kept, which is why
     * getSelectedValue bounds-checks it.
     */
    public void setValues(long[] values) { this.values = values; scrollX = clampScroll(scrollX); invalidate(); }

    public final float clampScroll(float candidate) {
        // 可滚动范围：0 .. 内容总宽 - 视图宽
        float total = values.length == 0 ? 0 : leftPadding * 2 + (values.length - 1) * spacing;
        // e.g. density 2 and 5 values: leftPadding 44, spacing 88, total 88 + 4 × 88 = 440 px; a
        // 300 px view scrolls at most 140, and content narrower than the view cannot scroll.
        float maxScroll = Math.max(0, total - getWidth());
        return Math.max(0, Math.min(maxScroll, candidate));
    }

    public final int indexForX(float viewX) {
        if (values.length == 0) return -1;
        // 数据点从 x=leftPadding 起，反算时减去 leftPadding
        int index = Math.round((viewX + scrollX - leftPadding) / spacing);
        return Math.max(0, Math.min(values.length - 1, index));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // With no data the event is declined, so touches go to the parent.
        if (values.length == 0) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any snap in flight so the finger takes over from the current
                // offset.
                if (animator != null) { animator.cancel(); animator = null; }
                downX = e.getX();
                startScrollX = scrollX;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - downX;
                // Movement counts as a drag only past the system touch slop, so a slightly jittery
                // tap still picks the tapped point on release.
                if (!dragging && Math.abs(dx) > touchSlop) dragging = true;
                if (dragging) {
                    // A finger moving left gives a negative dx and a growing scrollX, sliding the
                    // content left.
                    scrollX = clampScroll(startScrollX - dx);
                    // 拖拽中实时跟随：视图中心处的点成为选中点
                    int liveIndex = indexForX(getWidth() / 2f);
                    if (liveIndex >= 0 && liveIndex != selectedIndex) { selectedIndex = liveIndex; }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int index = indexForX(dragging ? getWidth() / 2f : downX);
                if (index >= 0) {
                    // 吸附：让该点落在视图中心
                    float target = clampScroll(leftPadding + index * spacing - getWidth() / 2f);
                    final IndexedRunnable revealNumber = new IndexedRunnable(index, 20, this);
                    if (animator != null) { animator.cancel(); animator = null; }
                    final float from = scrollX;
                    boolean animate = true;
                    // If the setting cannot be read, animation stays on.
                    try {
                        animate = Settings.Global.getFloat(getContext().getContentResolver(),
                                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
                    } catch (Throwable ignored) {}
                    if (animate) {
                        animator = ValueAnimator.ofFloat(from, target);
                        animator.setDuration(220);
                        animator.setInterpolator(new DecelerateInterpolator(1.6f));
                        animator.addUpdateListener(new GlowAnimationUpdateListener(this, 4));
                        // The runnable is run directly in the instant branch and otherwise handed
                        // with the target to TrendAnimatorListener.
                        animator.addListener(new TrendAnimatorListener(this, target, revealNumber));
                        animator.start();
                    } else {
                        // 系统关闭了动画缩放：直接落位
                        scrollX = target;
                        invalidate();
                        revealNumber.run();
                    }
                }
                return true;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;
        float bottom = height - bottomPadding;
        canvas.drawLine(0, bottom, width, bottom, gridPaint);
        int count = values.length;
        if (count == 0) return;
        long max = 0;
        for (long value : values) max = Math.max(max, value);
        // The tallest value fills the height; the floor of 1 avoids dividing by zero for all-zero
        // data.
        if (max <= 0) max = 1;
        float usable = Math.max(1f, bottom - topPadding);
        linePath.reset();
        areaPath.reset();
        boolean first = true;
        float x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            x = leftPadding + i * spacing - scrollX;
            // e.g. height 200 at density 2: bottom 172, usable 136; value 50 of max 100 sits at y
            // = 104, the max itself at 36.
            y = bottom - (values[i] / (float) max) * usable;
            if (first) {
                linePath.moveTo(x, y);
                // The area outline starts on the baseline under the first point, follows the line,
                // then drops to the baseline under the last x before closing.
                areaPath.moveTo(x, bottom);
                areaPath.lineTo(x, y);
                first = false;
            } else {
                linePath.lineTo(x, y);
                areaPath.lineTo(x, y);
            }
        }
        // 面积填充：折线下方的浅色块（折线 + 底边闭合）
        if (count > 0) {
            areaPath.lineTo(x, bottom);
            areaPath.close();
            if (max > 0) canvas.drawPath(areaPath, areaPaint);
        }
        canvas.drawPath(linePath, linePaint);
        for (int i = 0; i < count; i++) {
            float px = leftPadding + i * spacing - scrollX;
            float py = bottom - (values[i] / (float) max) * usable;
            if (i == selectedIndex) {
                canvas.drawCircle(px, py, 5f * density, dotFillPaint);
                canvas.drawCircle(px, py, 9f * density, selectedRingPaint);
            } else {
                canvas.drawCircle(px, py, 3.4f * density, dotPaint); // 空心小点
            }
        }
    }

}
