package splash;

import android.app.Activity;
import android.window.SplashScreenView;

/** Android 12+: the system splash screen fades out when the first screen is ready. */
public final class SplashCompat31 extends SplashCompat {
    public SplashCompat31(Activity activity) {
        super(activity);
    }

    @Override
    public void install() {
        super.install();
        activity.getSplashScreen().setOnExitAnimationListener(view -> fadeOut(view));
    }

    private static void fadeOut(SplashScreenView view) {
        view.animate().alpha(0f).setDuration(200L).withEndAction(view::remove).start();
    }
}
