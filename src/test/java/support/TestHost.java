/*
 * Shared setup and time control for the tests. startServer launches VetServer, stores its URL in
 * the app's SessionStore under ServerUrl, grants permissions and installs Picasso. run and until
 * advance the paused main looper in 10 ms steps, sleeping briefly in real time between steps so
 * the app's background threads can finish work that the looper then delivers.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.picasso.Picasso;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.common.SessionStore;
import server.VetServer;

/**
 * What the tests share: the replacement server with the app pointed at it, the camera permission,
 * Picasso, pictures, and running the main looper while the app's threads work.
 */
public final class TestHost {

    /** Starts the server on a free port, serving the model files of modelDir, and sets ServerUrl. */
    public static VetServer startServer(File modelDir) throws IOException {
        VetServer server = new VetServer(0, modelDir);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before any activity the test starts
        // can read it.
        new SessionStore(app).prefs.edit().putString("ServerUrl", server.url()).commit();
        // Robolectric then reports these permissions as granted when the app checks them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        picasso();
        return server;
    }

    /** Picasso's provider does not start under Robolectric: the one instance is made here. */
    public static void picasso() {
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
            // Picasso keeps one instance for the whole run.
        }
    }

    /** Writes one stand-in model table (see stubs/org/tensorflow/lite/task/core/ColorTable.java). */
    public static void model(File dir, String name, String table) throws IOException {
        // Files.writeString creates the file or truncates an existing one, so a rerun replaces the
        // table.
        dir.mkdirs();
        Files.writeString(new File(dir, name).toPath(), table);
    }

    public static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A finger's tap on the view: down and up, then the click that the view posts. */
    public static void tap(View view) {
        // Both events are at (1, 1), so the view must be at least 2 by 2 pixels. The click that
        // the view posts on ACTION_UP runs when the looper idles.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets millis of the app's clock pass, running the main looper while other threads work. */
    public static void run(long millis) {
        // There is one step per started 10 ms, so a count that is not a multiple of 10 rounds up.
        // For example, run(15) takes 2 steps and 20 ms of app clock, and run(0) does nothing.
        for (long t = 0; t < millis; t += 10) {
            step();
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 s of real time. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each step, so one that already holds returns without
        // advancing any clock.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            step();
        }
    }

    private static void step() {
        try {
            // About 2 ms of real time is given to other threads. On interrupt the flag is set
            // again so callers can still see it.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Moves the main looper's clock 10 ms ahead and runs everything that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
