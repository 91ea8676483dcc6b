package splash;

import android.app.Activity;

/** Below Android 12: the launch window keeps a plain white background until the screen draws. */
public class SplashCompat {
    public final Activity activity;

    public SplashCompat(Activity activity) {
        this.activity = activity;
    }

    public void install() {
        activity.getWindow().setBackgroundDrawableResource(android.R.color.white);
    }
}
