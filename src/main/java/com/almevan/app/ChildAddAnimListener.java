/*
 * Reacts to each child added under a watched ViewGroup in two stages. First it gives touch
 * feedback to clickable children, and to up to 12 of an added group's own children. Then it fades
 * and slides the new child in, at most once per view. The static maps in ViewAnimations hold the
 * shared state: staggerShown marks views already handled, alphaTokens keeps each parent's first
 * add time, and translationTokens counts how many of that parent's children have been staggered.
 */
package com.almevan.app;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.WeakHashMap;

public final class ChildAddAnimListener implements ViewGroup.OnHierarchyChangeListener {
    @Override // android.view.ViewGroup.OnHierarchyChangeListener
    public final void onChildViewAdded(View view, View view2) {
        ViewGroup viewGroup = view instanceof ViewGroup ? (ViewGroup) view : null;
        if (view2 != null) {
            if (ViewEffectHelper.isEffectTarget(view2)) {
                ViewEffectHelper.attachTouchEffect(view2);
            }
            if (view2 instanceof ViewGroup) {
                ViewGroup viewGroup2 = (ViewGroup) view2;
                // The scan stops at 12 direct children, and deeper descendants are not visited
                // here.
                int iMin = Math.min(viewGroup2.getChildCount(), 12);
                for (int i = 0; i < iMin; i++) {
                    View childAt = viewGroup2.getChildAt(i);
                    if (ViewEffectHelper.isEffectTarget(childAt)) {
                        ViewEffectHelper.attachTouchEffect(childAt);
                    }
                }
            }
        }
        if (view2 == null) {
            return;
        }
        // A view that has been seen before is snapped to its final alpha and offset instead of
        // animating again.
        if (ViewAnimations.staggerShown.containsKey(view2)) {
            view2.setAlpha(1.0f);
            view2.setTranslationY(0.0f);
            return;
        }
        ViewAnimations.staggerShown.put(view2, Boolean.TRUE);
        // Editable and scrolling views are marked in staggerShown but never animated, and so are
        // views for which animation is disabled.
        if ((view2 instanceof EditText) || (view2 instanceof ScrollView) || (view2 instanceof HorizontalScrollView) || (view2 instanceof ListView) || (view2 instanceof GridView) || !ViewAnimations.isAnimationEnabled(view2)) {
            return;
        }
        int i2 = 0;
        if (viewGroup != null) {
            // Only the first six children added within 500 ms of the first one are staggered in.
            WeakHashMap weakHashMap = ViewAnimations.alphaTokens;
            long jUptimeMillis = SystemClock.uptimeMillis();
            Long l = (Long) weakHashMap.get(viewGroup);
            if (l == null) {
                weakHashMap.put(viewGroup, Long.valueOf(jUptimeMillis));
            } else if (jUptimeMillis - l.longValue() > 500) {
                return;
            }
            WeakHashMap weakHashMap2 = ViewAnimations.translationTokens;
            Integer num = (Integer) weakHashMap2.get(viewGroup);
            int iIntValue = num != null ? num.intValue() : 0;
            if (iIntValue >= 6) {
                return;
            }
            weakHashMap2.put(viewGroup, Integer.valueOf(iIntValue + 1));
            // The count read before the increment is the stagger index. For example, the first
            // child starts with no delay and the sixth starts after 5 × 30 = 150 ms.
            i2 = iIntValue;
        }
        // Without a parent group the index stays 0, so the view animates with no delay.
        if (i2 < 6) {
            view2.animate().cancel();
            view2.setAlpha(0.0f);
            view2.setTranslationY(ViewAnimations.dpToPx(view2, 12));
            // The view starts 12 dp low and transparent and reaches full opacity in 240 ms. The
            // end action, ViewAnimRunnable type 3, sets alpha 1 and zero translation again.
            view2.animate().alpha(1.0f).translationY(0.0f).setStartDelay(i2 * 30).setDuration(240L).setInterpolator(ViewAnimations.interpolator).withEndAction(new ViewAnimRunnable(view2, 3)).start();
        }
    }

    @Override // android.view.ViewGroup.OnHierarchyChangeListener
    public final void onChildViewRemoved(View view, View view2) {
    }
}
