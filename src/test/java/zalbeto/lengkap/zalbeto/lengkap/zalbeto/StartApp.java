/*
 * Drives the app headlessly and dumps what two screens show. start builds the dashboard and passes
 * it to show, which prints the visible text tree via the recursive print and writes a PNG. With a
 * section set, it taps that entry, rebuilds whatever activity the dashboard tried to start from
 * its intent, and passes it through show as well.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: starts the app under Robolectric, which plays the device.
 *   mvn -q test -Dtest=StartApp [-Dsection="title of a launcher entry"]
 * Prints what the launcher shows and saves target/screen-dashboard.png; given a section, taps it and
 * does the same for what opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        show(dashboard, "dashboard");
        String section = System.getProperty("section", "");
        if (section.isEmpty()) {
            return;
        }
        DashboardActivityTest.tap(dashboard, section);
        // Robolectric does not launch activities itself, so the intent the tap produced is read
        // back from the shadow and built by hand below.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            System.out.println("Started outside the app: " + next);
            return;
        }
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> screen =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // The audio and podcast sections need the device's media, their services run and stubs/ served.
        try (AudioDevice device = screen.getSimpleName().matches("(Audio|Podcast)\\d+") ? new AudioDevice() : null) {
            // Passing the captured intent lets the screen read the same extras it would get on a
            // device.
            Activity opened = Robolectric.buildActivity(screen, next).setup().get();
            // Runs tasks posted to the main looper during setup, so the screen has settled before
            // services run and it is drawn.
            ShadowLooper.idleMainLooper();
            if (device != null) {
                device.runServices();
            }
            show(opened, screen.getSimpleName());
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, a screen class named Audio3 is saved as target/screen-Audio3.png; the
        // target directory must already exist.
        String file = "target/screen-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static void print(View view) {
        // Hidden views (INVISIBLE or GONE) are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("  [web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Prints every adapter item through its string form, including rows not laid out on
            // screen.
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
