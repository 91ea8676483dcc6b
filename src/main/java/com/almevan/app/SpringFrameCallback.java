/*
 * Springs holder.host's scale back to 1, taking one step per Choreographer frame and re-posting
 * itself until the spring settles or 1.2 s have passed since startTime. state is a caller-owned
 * pair of scale and velocity, updated in place each frame. When it finishes, it snaps the scale to
 * exactly 1 and clears view's R.id.spring_tag tag.
 */
package com.almevan.app;

import android.view.Choreographer;
import android.view.View;

/** 弹簧回弹缩放动画的逐帧回调 */
public final class SpringFrameCallback implements Choreographer.FrameCallback {

    public final float[] state;
    public final float damping;
    public final MessagesListener holder;
    public final long startTime;
    public final View view;
    public final Choreographer choreographer;
    public long lastFrameTime;

    public SpringFrameCallback(float[] state, float damping, MessagesListener holder, long startTime, View view, Choreographer choreographer) {
        this.state = state;
        this.damping = damping;
        this.holder = holder;
        this.startTime = startTime;
        this.view = view;
        this.choreographer = choreographer;
        this.lastFrameTime = 0L;
    }

    @Override
    public final void doFrame(long now) {
        View button = (View) holder.host;
        if (lastFrameTime == 0L) {
            lastFrameTime = now;
        }
        // The first frame has dt 0, and later steps are capped at 32 ms so a stalled frame cannot
        // make the spring jump. Frame times are in nanoseconds, hence the division by 1e9.
        float dt = Math.min(0.032f, (now - lastFrameTime) / 1e9f);
        lastFrameTime = now;
        float position = state[0];
        float velocity = state[1];
        // A stiffness of 260 pulls toward 1 and damping resists velocity, and velocity is updated
        // before position. For example, scale 0.9 at rest with damping 20 and dt 0.016 gives a
        // force of 26, a velocity of 0.416 and a scale of 0.9067.
        float force = -260f * (position - 1f) - damping * velocity;
        velocity += force * dt;
        position += velocity * dt;
        state[0] = position;
        state[1] = velocity;
        button.setScaleX(position);
        button.setScaleY(position);
        boolean settled = Math.abs(position - 1f) < 0.001f && Math.abs(velocity) < 0.01f;
        boolean tooLong = now - startTime > 1_200_000_000L;
        if (settled || tooLong) {
            button.setScaleX(1f);
            button.setScaleY(1f);
            view.setTag(R.id.spring_tag, null);
        } else {
            choreographer.postFrameCallback(this);
        }
    }
}
