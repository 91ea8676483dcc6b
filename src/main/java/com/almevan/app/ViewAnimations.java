/*
 * Helpers for small view animations that fall back to instant changes when the system animator
 * duration scale is 0. They animate text swaps for counts, smooth scrolling to the bottom, and a
 * staggered fade-in of list items. Per-view state lives in static WeakHashMaps keyed by views or
 * owner objects, so entries do not keep those objects alive. pendingTextTokens holds the token of
 * the newest text swap, which is also handed to the delayed task, and staggerSets records which
 * indices under an owner have already appeared. These methods change views, so they belong on the
 * main thread.
 */
package com.almevan.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.BitSet;
import java.util.WeakHashMap;

public abstract class ViewAnimations {
    /**
     * Ease-out curve shared by every animation here: a fast start and a gentle settle.
     */
    public static final PathInterpolator interpolator = new PathInterpolator(0.22f, 1.0f, 0.36f, 1.0f);
    public static final WeakHashMap viewTokens;
    public static final WeakHashMap staggerShown;
    public static final WeakHashMap translationTokens;
    public static final WeakHashMap alphaTokens;
    public static final WeakHashMap layoutAnimators;
    public static final WeakHashMap staggerSets;
    public static final WeakHashMap pendingTextTokens;

    static {
        new OvershootInterpolator(2.4f);
        viewTokens = new WeakHashMap();
        staggerShown = new WeakHashMap();
        translationTokens = new WeakHashMap();
        alphaTokens = new WeakHashMap();
        layoutAnimators = new WeakHashMap();
        staggerSets = new WeakHashMap();
        pendingTextTokens = new WeakHashMap();
    }

    public static boolean isAnimationEnabled(View view) {
        try {
            // Any positive animator duration scale counts as enabled. A failed read also counts as
            // enabled.
            return Settings.Global.getFloat(view.getContext().getContentResolver(), "animator_duration_scale", 1.0f) > 0.0f;
        } catch (Throwable th) {
            return true;
        }
    }

    public static void resetTextView(TextView textView) {
        if (textView == null) {
            return;
        }
        // Dropping the token and cancelling first abandons any swap in flight, then the view is
        // put back in its resting position at full opacity.
        pendingTextTokens.remove(textView);
        textView.animate().cancel();
        textView.setTranslationY(0.0f);
        textView.setAlpha(1.0f);
    }

    public static void cancelLayoutAnimations(LinearLayout linearLayout) {
        // remove both returns and forgets the stored animators, so a second call has nothing to
        // cancel but still resets the children's translation.
        ObjectAnimator[] objectAnimatorArr = (ObjectAnimator[]) layoutAnimators.remove(linearLayout);
        if (objectAnimatorArr != null) {
            for (Animator cancel : objectAnimatorArr) {
                if (cancel != null) {
                    cancel.cancel();
                }
            }
        }
        if (linearLayout != null) {
            int i = 0;
            while (i < linearLayout.getChildCount()) {
                linearLayout.getChildAt(i).setTranslationY(0.0f);
                i++;
            }
        }
    }

    public static int dpToPx(View view, int i) {
        // Rounds to the nearest pixel; for example, 12 dp at density 2.75 gives 33 px.
        return Math.round(i * view.getResources().getDisplayMetrics().density);
    }

    public static void updateTextIfChanged(TextView textView, ObjectPool objectPool, int i, String str) {
        if (textView == null || objectPool == null) {
            return;
        }
        if (str == null) {
            str = "";
        }
        // ObjectPool serves as a one-slot cache here: size holds the last key and elements the
        // last string. The text animates only when the stored key is nonzero and equals i and a
        // previous string exists. So a first call, or a key change from 3 to 4, sets the text at
        // once.
        int i2 = objectPool.size;
        boolean z = i2 != 0 && i2 == i;
        String str2 = (String) objectPool.elements;
        // The cache is updated before the decision, so the next call compares against this one.
        objectPool.size = i;
        objectPool.elements = str;
        if (!z || str2 == null) {
            resetTextView(textView);
            textView.setText(str);
            return;
        }
        animateTextChange(textView, str);
    }

    public static void animateTextChange(TextView textView, String str) {
        if (textView != null) {
            String str2 = "";
            if (str == null) {
                str = str2;
            }
            CharSequence text = textView.getText();
            if (!str.equals(text != null ? text.toString() : str2)) {
                // Identical text does nothing. Only text with a digit and no dot animates: 12 to
                // 13 slides, while 1.5 or plain words are set at once.
                if (!isAnimationEnabled(textView) || str.contains(".") || !str.matches(".*\\d.*")) {
                    resetTextView(textView);
                    textView.setText(str);
                    return;
                }
                resetTextView(textView);
                Object obj = new Object();
                pendingTextTokens.put(textView, obj);
                // The slide distance is the view's height, or 18 dp before layout, and at least 1
                // px. The text rises by half that distance while fading out over 130 ms.
                // ViewUpdateTask is posted after the same 130 ms with the new text, the distance
                // and the token.
                int max = Math.max(1, textView.getHeight() > 0 ? textView.getHeight() : dpToPx(textView, 18));
                textView.animate().translationY(-max * 0.5f).alpha(0.0f).setDuration(130).setInterpolator(interpolator).start();
                textView.postDelayed(new ViewUpdateTask(textView, obj, str, max), 130);
            }
        }
    }

    public static void smoothScrollToBottom(ScrollView scrollView, LinearLayout linearLayout) {
        if (scrollView != null) {
            if (linearLayout != null) {
                int scrollY = scrollView.getScrollY();
                // The target is the content height minus the viewport height, clamped to 0 when
                // the content fits. For example, content 1500 tall in a ScrollView 800 tall
                // targets 700. Nothing animates when scrollY is already there.
                int max = Math.max(0, linearLayout.getHeight() - scrollView.getHeight());
                if (!isAnimationEnabled(scrollView)) {
                    scrollView.scrollTo(0, max);
                } else if (scrollY != max) {
                    // The fraction runs from 0 to 1 over 200 ms. ScrollAnimationListener gets the
                    // starting offset together with both views.
                    ValueAnimator ofFloat = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
                    ofFloat.setDuration(200);
                    ofFloat.setInterpolator(interpolator);
                    ofFloat.addUpdateListener(new ScrollAnimationListener(linearLayout, scrollView, scrollY));
                    ofFloat.start();
                }
            }
        }
    }

    public static void postToGroup(Object obj, ViewGroup viewGroup) {
        if (viewGroup != null) {
            viewGroup.post(new MainThreadTask2(obj, viewGroup));
        }
    }

    public static void animateStaggeredIn(Object obj, View view, int i) {
        if (view != null) {
            // The view is marked shown and its running animation is cancelled before any branch,
            // so each path leaves it in a settled state.
            staggerShown.put(view, Boolean.TRUE);
            view.animate().cancel();
            // Without an owner, or with a negative index, the view simply appears.
            if (obj == null || i < 0) {
                view.setAlpha(1.0f);
                view.setTranslationY(0.0f);
                return;
            }
            WeakHashMap weakHashMap = staggerSets;
            BitSet bitSet = (BitSet) weakHashMap.get(obj);
            if (bitSet == null) {
                bitSet = new BitSet();
                weakHashMap.put(obj, bitSet);
            }
            // Each index animates at most once per owner; a view bound again to an index that was
            // already seen appears at once.
            if (bitSet.get(i)) {
                view.setAlpha(1.0f);
                view.setTranslationY(0.0f);
                return;
            }
            bitSet.set(i);
            // Only indices 0 to 5 animate. Index 6 and later are marked and shown at once.
            if (i >= 6) {
                view.setAlpha(1.0f);
                view.setTranslationY(0.0f);
            } else if (!isAnimationEnabled(view)) {
                view.setAlpha(1.0f);
                view.setTranslationY(0.0f);
            } else {
                view.setAlpha(0.0f);
                view.setTranslationY(dpToPx(view, 12));
                // Each index waits 30 ms longer than the one before, so index 5 starts after 150
                // ms. The view then rises 12 dp while fading in over 240 ms.
                view.animate().alpha(1.0f).translationY(0.0f).setStartDelay((Math.max(0, i) * 30)).setDuration(240).setInterpolator(interpolator).withEndAction(new ViewAnimRunnable(view, 0)).start();
            }
        }
    }
}
