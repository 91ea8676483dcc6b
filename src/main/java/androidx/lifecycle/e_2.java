package androidx.lifecycle;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Small shared helpers: string joins and layout params set up with the view they are for. */
public final class e_2 {
    private e_2() {
    }

    public static FrameLayout.LayoutParams a(TextView view, int gravity, int width, int height) {
        view.setGravity(gravity);
        return new FrameLayout.LayoutParams(width, height);
    }

    public static LinearLayout.LayoutParams b(ScrollView scroll, View content, int width, int height, float weight) {
        scroll.addView(content);
        return new LinearLayout.LayoutParams(width, height, weight);
    }

    public static LinearLayout.LayoutParams c(TextView view, int extraPx, float multiplier, int width, int height) {
        view.setLineSpacing(extraPx, multiplier);
        return new LinearLayout.LayoutParams(width, height);
    }

    public static String d(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String e(EditText input) {
        return input.getText().toString().trim();
    }

    public static String g(String first, String second) {
        return first + second;
    }

    public static String h(String first, String second, String third) {
        return first + second + third;
    }

    public static void k(int width, int height, float weight, LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(width, height, weight));
    }

    public static void t(Throwable error, StringBuilder message, String tag) {
        message.append(error.getMessage());
        Log.w(tag, message.toString());
    }
}
