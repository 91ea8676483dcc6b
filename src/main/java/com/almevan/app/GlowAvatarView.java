/*
 * Draws an animated glowing ring around a circular avatar. The static part is rendered once into
 * an offscreen bitmap the size of the view: an optional dark disc plus three stacked strokes of
 * one sweep gradient. onDraw copies that bitmap, then draws on top a white head point at the angle
 * set by progress, a fading trail behind it and twenty twinkling sparks. The bitmap is rebuilt on
 * size changes and after style or backing changes, and freed on detach. A 2.1 s repeating linear
 * animator runs only while the view is visible and the system animator scale is above zero.
 */
package com.almevan.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.provider.Settings;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

/**
 * 圆形头像外围的时钟扫描光线。
 *
 * 效果按选定的配色(彩虹 / 青蓝 / 暖橙)换色彩谱：
 *   - 缓存圆弧环 Bitmap(SweepGradient + 双层模糊加宽 alpha 描边)
 *   - 运行期叠一个扫描头点 (白色 RadialGradient 辉光)
 *   - 头点后面跟一条 22 段粒子拖尾 (alpha 指数衰减 + 描边渐细)
 *   - 一圈 20 个闪烁星点围绕环
 *
 * 不在屏幕或关动画(系统 animator_duration_scale=0)时停止扫描动画。
 */
public class GlowAvatarView extends View {

    /** 当前彩环配色: 0=彩虹 / 1=青蓝 / 2=暖橙(由 setGlowStyle 改) */
    public int glowStyle = 0;

    /**
     * Reused every frame for the head glow; its shader is set before the draw and cleared after
     * it.
     */
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sparkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF ringBounds = new RectF();
    /**
     * Null until the view has a non-zero size, and null again after detach; onDraw then rebuilds
     * it.
     */
    public Bitmap glowCache;

    /** 彩环下是否画深色圆形底托 */
    public boolean darkBacking = true;

    /**
     * Fraction of a full turn: 0 is 12 o'clock and 0.25 is 3 o'clock, because onDraw adds -90
     * degrees and screen y grows downward.
     */
    public float progress = 0f;        // 0..1 时钟扫描位置
    public long startTime = 0L;
    public ValueAnimator anim;
    /**
     * Keeps a second animator from starting when visibility is reported as VISIBLE again.
     */
    public boolean running = false;

    /** 固定 20 个星点(环上角度 + 点半径 + 闪烁次数 + 相位),全部基于 seed=20261114 */
    public final float[] sparkAngles = new float[20];
    public final float[] sparkRadii = new float[20];
    public final int[] sparkSpeeds = new int[20];
    public final float[] sparkPhases = new float[20];

    public GlowAvatarView(Context ctx) {
        super(ctx);
        setWillNotDraw(false);
        // The fixed seed gives every instance the same spark layout. Radii fall between 1.2 and
        // 2.8 dp, and speeds between 3 and 7 twinkles per turn, since nextInt(5) yields 0 to 4.
        Random rnd = new Random(20261114L);
        for (int i = 0; i < 20; i++) {
            sparkAngles[i] = rnd.nextFloat() * 360f;
            sparkRadii[i] = 1.2f + rnd.nextFloat() * 1.6f;
            sparkSpeeds[i] = 3 + rnd.nextInt(5);
            sparkPhases[i] = rnd.nextFloat();
        }
    }

    /** 切换配色(0/1/2)并重建彩环 */
    public void setGlowStyle(int style) {
        glowStyle = style;
        // The old bitmap must go first, because buildRingBitmap returns early when a cache of the
        // same size exists and would keep the old colours.
        if (glowCache != null) { glowCache.recycle(); glowCache = null; }
        buildRingBitmap();
        invalidate();
    }

    /** 彩环底托: true 画深色底(默认); false 不画 */
    public void setDarkBacking(boolean dark) {
        darkBacking = dark;
        if (glowCache != null) { glowCache.recycle(); glowCache = null; }
        buildRingBitmap();
        invalidate();
    }

    public static int hsvColor(float hue, float sat) {
        // Value is fixed at 1 and the hue wraps, so the rainbow's 360 becomes 0 and matches its
        // first stop.
        float[] hsv = {hue % 360f, sat, 1f};
        return Color.HSVToColor(hsv);
    }

    public final void buildRingBitmap() {
        int w = getWidth();
        int h = getHeight();
        // Before layout the size is 0 and nothing is built; onSizeChanged calls again once a real
        // size exists.
        if (w <= 0 || h <= 0) return;
        if (glowCache != null && glowCache.getWidth() == w && glowCache.getHeight() == h) return;
        if (glowCache != null) glowCache.recycle();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        float cx = w / 2f, cy = h / 2f;
        int side = Math.min(w, h);
        float avatarDp = baseSize;
        float avatarRadius = dp(avatarDp / 2f);
        // Example at density 2 in a 240 px square: avatarRadius = dp(48) = 96 px and side/2 -
        // dp(3) = 114 px, so the ring sits at 114 px; a view smaller than that keeps radius 96.
        float radius = Math.max(avatarRadius, side / 2f - dp(3f));

        if (darkBacking) {
            Paint back = backingPaint;
            back.setStyle(Paint.Style.FILL);
            back.setColor(0xFF0A0D13);
            // The disc reaches 1.11 times the avatar radius, e.g. about 106.6 px when the avatar
            // radius is 96 px.
            c.drawCircle(cx, cy, avatarRadius * 1.11f, back);
        }

        // 配色: 0 = 彩虹 13 段; 1 = 青蓝; 2 = 暖橙
        int[] shades;
        // Each two-tone list starts and ends on the same colour, so the sweep shows no seam where
        // it wraps.
        if (glowStyle == 1) {
            shades = new int[]{
                hsvColor(186f, 0.88f),
                hsvColor(210f, 0.70f),
                hsvColor(250f, 0.70f),
                hsvColor(186f, 0.88f),
            };
        } else if (glowStyle == 2) {
            shades = new int[]{
                hsvColor(28f, 0.88f),
                hsvColor(40f, 0.70f),
                hsvColor(58f, 0.70f),
                hsvColor(28f, 0.88f),
            };
        } else {
            shades = new int[13];
            // Hues 0, 30, ... 360 make 13 stops, and the last wraps back to the first colour.
            for (int i = 0; i < 13; i++) shades[i] = hsvColor(i * 30f, 0.88f);
        }

        Shader sweep = new SweepGradient(cx, cy, shades, null);
        Matrix m = new Matrix();
        // Rotating by -90 degrees moves the gradient's start from 3 o'clock to 12 o'clock, where
        // the head starts.
        m.setRotate(-90f, cx, cy);
        sweep.setLocalMatrix(m);

        // With avatarRadius 96 px, lineWidth = max(4, 5.76) = 5.76 px. The halo pass is then 19.6
        // px wide with a 12.7 px blur, the middle pass 9.2 px with a 5.2 px blur, and the core
        // 5.76 px and sharp.
        float lineWidth = Math.max(dp(2f), avatarRadius * 0.06f);
        RectF rect = ringBounds;
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setStyle(Paint.Style.STROKE);
        glow.setShader(sweep);
        glow.setStrokeWidth(lineWidth * 3.4f);
        // Paint alpha scales the shader colours, so the passes go from a faint wide halo to a
        // bright thin core (58, 102, 204 of 255).
        glow.setAlpha(58);
        glow.setMaskFilter(new BlurMaskFilter(lineWidth * 2.2f, BlurMaskFilter.Blur.NORMAL));
        c.drawArc(rect, 0, 360, false, glow);

        Paint mid = new Paint(Paint.ANTI_ALIAS_FLAG);
        mid.setStyle(Paint.Style.STROKE);
        mid.setShader(sweep);
        mid.setStrokeWidth(lineWidth * 1.6f);
        mid.setAlpha(102);
        mid.setMaskFilter(new BlurMaskFilter(lineWidth * 0.9f, BlurMaskFilter.Blur.NORMAL));
        c.drawArc(rect, 0, 360, false, mid);

        Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
        core.setStyle(Paint.Style.STROKE);
        core.setShader(sweep);
        core.setStrokeWidth(lineWidth);
        core.setAlpha(204);
        c.drawArc(rect, 0, 360, false, core);
        glowCache = b;
        // Set only here. Until a build succeeds ringRadius is 0, and onDraw stops after the bitmap
        // step.
        ringRadius = radius;
        ringStroke = lineWidth;
    }

    public float ringRadius, ringStroke;

    /**
     * Rounds to whole pixels, e.g. 1.6 dp at density 2 gives 3 px.
     */
    public final int dp(float d) { return Math.round(d * getResources().getDisplayMetrics().density); }

    /** 彩环基准尺寸(dp) */
    public final int baseSize = 96;

    @Override public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            boolean animated = true;
            try {
                android.content.ContentResolver cr = getContext().getContentResolver();
                // The global scale is 0 when animations are turned off in system settings; 1 is
                // used when the setting is absent.
                float dur = Settings.Global.getFloat(cr,
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
                animated = (dur > 0f);
            } catch (Throwable ignore) { /* 读取失败按开动画处理 */ }
            if (!animated) {
                running = false;
                if (anim != null) { anim.cancel(); anim = null; }
                // Resetting progress leaves the head drawn still at 12 o'clock.
                progress = 0f;
                invalidate();
                return;
            }
            if (running) return;
            running = true;
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(2100L);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(new MarkAnimListener(this, 1));
            anim.start();
        } else {
            // Any non-visible state stops and drops the animator; a later VISIBLE creates a fresh
            // one.
            running = false;
            if (anim != null) { anim.cancel(); anim = null; }
        }
    }

    @Override public final void onDetachedFromWindow() {
        running = false;
        if (anim != null) { anim.cancel(); anim = null; }
        // If the view is attached again, onDraw rebuilds the bitmap the next time it draws.
        if (glowCache != null) { glowCache.recycle(); glowCache = null; }
        super.onDetachedFromWindow();
    }

    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildRingBitmap();
    }

    @Override public final void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth(), h = getHeight();
        if (w <= 0) return;
        if (glowCache == null) buildRingBitmap();
        if (glowCache != null) {
            c.drawBitmap(glowCache, 0, 0, null);
        }
        if (ringRadius <= 0) return;
        float cx = w / 2f, cy = h / 2f;

        // For example, progress 0.5 gives 90 degrees, the bottom of the ring.
        float startDeg = progress * 360f + -90f;
        double hRad = Math.toRadians(startDeg);
        float hx = (float) (cx + ringRadius * Math.cos(hRad));
        float hy = (float) (cy + ringRadius * Math.sin(hRad));

        // 拖尾 (22 段, alpha 指数衰减)
        final int trailSegs = 22;
        final float segDeg = 2.4f;
        final double decayK = 7.0;
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 1; i <= trailSegs; i++) {
            // Each point lies 2.4 degrees further back, so the 22 points span 52.8 degrees behind
            // the head.
            double d = startDeg - i * segDeg;
            double dRad = Math.toRadians(d);
            float tx = (float) (cx + ringRadius * Math.cos(dRad));
            float ty = (float) (cy + ringRadius * Math.sin(dRad));
            // Alpha is 150·e^(-i/7), truncated: 130 at i=1, 35 at i=10 and 6 at i=22.
            int a = (int) (150 * Math.exp(-i / decayK));
            if (a <= 2) continue;
            // Width shrinks linearly to 1/12 of the ring stroke at i=22, but never below 1 dp.
            trailPaint.setStrokeWidth(Math.max(dp(1f), ringStroke * (1f - i / 24f)));
            trailPaint.setColor(Color.WHITE);
            trailPaint.setAlpha(a);
            c.drawPoint(tx, ty, trailPaint);
        }

        // 头点辉光
        float glowR = dp(17f);
        // A new gradient is made each frame because its centre follows the head; its radius is
        // dp(17), fading to transparent at the edge.
        RadialGradient headShader = new RadialGradient(hx, hy, glowR,
                new int[]{Color.WHITE, 0x66FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.35f, 1f}, Shader.TileMode.CLAMP);
        glowPaint.setShader(headShader);
        c.drawCircle(hx, hy, glowR, glowPaint);
        glowPaint.setShader(null);
        dotPaint.setColor(Color.WHITE);
        // The dot is at least 1.6 dp, or 0.55 of the ring stroke when that is larger.
        c.drawCircle(hx, hy, Math.max(dp(1.6f), ringStroke * 0.55f), dotPaint);

        // 星点 twinkle
        for (int i = 0; i < sparkAngles.length; i++) {
            double r = Math.toRadians(sparkAngles[i]);
            float sx = (float) (cx + ringRadius * Math.cos(r));
            float sy = (float) (cy + ringRadius * Math.sin(r));
            // Each spark runs sparkSpeeds[i] sine cycles per turn of the head, shifted by its
            // phase. Example: speed 4, phase 0 and progress 0.0625 give sin(π/2) = 1 and alpha
            // 200.
            float fp = (progress + sparkPhases[i]) % 1f;
            double s = Math.sin(2 * Math.PI * sparkSpeeds[i] * fp);
            float op = (float) ((s * 0.5 + 0.5));
            int a = (int) (200 * op);
            // Skips sparks that are nearly invisible; alpha below 12 means op is under 0.06.
            if (a < 12) continue;
            sparkPaint.setColor(Color.WHITE);
            sparkPaint.setAlpha(a);
            c.drawCircle(sx, sy, dp(sparkRadii[i]), sparkPaint);
        }
    }
}
