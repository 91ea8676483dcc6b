/*
 * Adds press feedback to clickable views across a view tree. attachToTree walks the tree depth
 * first and installs ChildAddAnimListener on every ViewGroup so that children added later are
 * handled too. It gives each eligible view a TouchFeedbackListener, and touchedViews ensures this
 * happens only once per view.
 */
package com.almevan.app;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.WeakHashMap;

public abstract class ViewEffectHelper {
    public static final WeakHashMap touchedViews;
    public static final WeakHashMap hierarchyViews;

    static {
        new OvershootInterpolator(2.4f);
        touchedViews = new WeakHashMap();
        hierarchyViews = new WeakHashMap();
    }

    public static void attachTouchEffect(View view) {
        if (touchedViews.containsKey(view)) {
            return;
        }
        touchedViews.put(view, Boolean.TRUE);
        // setOnTouchListener replaces any touch listener the view already had.
        view.setOnTouchListener(new TouchFeedbackListener(2));
    }

    public static void attachToDialog(Dialog dialog) {
        View decorView;
        // A failure in getWindow or getDecorView is swallowed and treated as having no decor view.
        try {
            Window window = dialog.getWindow();
            decorView = window != null ? window.getDecorView() : null;
        } catch (Throwable th) {
            decorView = null;
        }
        if (decorView != null) {
            attachToTree(decorView);
            return;
        }
        // No window yet: attach once the dialog is shown.
        try {
            dialog.setOnShowListener(new DialogShowListener2(dialog));
        } catch (Throwable th) {
        }
    }

    /**
     * A view is eligible when it is clickable and is not an EditText, ScrollView,
     * HorizontalScrollView, ListView or GridView.
     */
    public static boolean isEffectTarget(View view) {
        if (!view.isClickable()) {
            return false;
        }
        if (view instanceof EditText) {
            return false;
        }
        if (view instanceof ScrollView) {
            return false;
        }
        if (view instanceof HorizontalScrollView) {
            return false;
        }
        if (view instanceof ListView) {
            return false;
        }
        return !(view instanceof GridView);
    }

    public static void attachToTree(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                attachToTree(viewGroup.getChildAt(i));
            }
            // Existing children are walked first. The listener then covers only children added
            // later, and it replaces any earlier hierarchy listener on the group.
            viewGroup.setOnHierarchyChangeListener(new ChildAddAnimListener());
        }
        if (isEffectTarget(view)) {
            attachTouchEffect(view);
        }
    }
}
