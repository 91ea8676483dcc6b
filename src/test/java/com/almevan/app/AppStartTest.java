package com.almevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app starts as Android starts it: the manifest's Application, then the launcher activity.
 * Also the README's start command: it prints what the first screen holds and saves a picture of it
 * to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AppStartTest extends AppTestSupport {

    @Test
    public void launcherShowsTheFeedBehindTheIntegrityDialog() throws Exception {
        PublishJobsTest.verifiedUser("13800000009", 1);
        PublishJobsTest.api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "九成新电饭煲").put("price", 45));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.almevan.app");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof AlmevanApp);

        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Under Robolectric the signing certificate is not the release one: the integrity check
        // stays in force and says so; the screen keeps running behind its dialog.
        waitUntil("the integrity dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用完整性校验失败", String.valueOf(shadowTitle(dialog)));

        waitUntil("the feed's posts", () -> screenText(main).contains("九成新电饭煲"));

        View root = main.getWindow().getDecorView();
        System.out.println("=== " + main.getClass().getSimpleName() + " ===\n" + screenText(main));
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static CharSequence shadowTitle(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle();
    }
}
