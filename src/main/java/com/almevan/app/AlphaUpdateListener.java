/*
 * Fades a post holder's avatar by copying each animation frame's value into its alpha. This
 * happens only while the holder's selectedIndex still equals the generation captured at
 * construction.
 */
package com.almevan.app;

import android.animation.ValueAnimator;

public final class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {

  public final PostViewHolder holder;
  public final int generation;

  public AlphaUpdateListener(PostViewHolder holder, int generation) {
    this.holder = holder;
    this.generation = generation;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator animation) {
    // Ignore updates from an animation started for a different binding.
    if (holder.selectedIndex != generation) {
      return;
    }
    Object alpha = animation.getAnimatedValue();
    // A null animated value maps to fully transparent.
    holder.avatarView.setAlpha(alpha == null ? 0f : ((Float) alpha).floatValue());
  }
}
