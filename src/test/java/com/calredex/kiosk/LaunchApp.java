package com.calredex.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calredex.kiosk.ui.MainActivity;
import config.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start program, not a test (excluded from the normal run): starts the app as Android does (its
 * Application, then the launcher activity) against a panel, lets its real start-up run, and prints
 * what the screen shows. mvn -q test -Dtest=LaunchApp -Dapi=http://127.0.0.1:8080 -Dseconds=20 [-Dpng=file]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.sp.edit().putString("api_base", System.getProperty("api", "http://127.0.0.1:8080")).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // The main looper's clock follows real time, so network threads and delays both progress.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("=== Pantalla tras " + Integer.getInteger("seconds", 20) + " s ===");
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /** Views with an id (and their visibility), shown texts, and the WebView's loaded URL. */
    private static void print(View v, String indent) {
        if (v.getId() >>> 24 == 0x7f) { // the app's own ids
            String line = indent + v.getResources().getResourceEntryName(v.getId()) + " [" + v.getClass().getSimpleName() + ", "
                    + (v.getVisibility() == View.VISIBLE ? "visible" : v.getVisibility() == View.GONE ? "gone" : "invisible") + "]";
            if (v instanceof TextView && v.isShown()) line += " \"" + ((TextView) v).getText() + "\"";
            if (v instanceof WebView) line += " url=" + shadowOf((WebView) v).getLastLoadedUrl();
            System.out.println(line);
            indent += "  ";
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
