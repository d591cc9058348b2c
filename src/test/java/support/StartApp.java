/*
 * Walks the app's screens breadth-first. Four model tables and a grey camera picture are put in
 * place and the server is started on them. From IntroActivity, each activity is run for 3 s of app
 * clock and drawn to a numbered PNG, and every activity it started is built and queued in turn.
 * The loop ends when no queued screen has started another.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.cyvizo.pet.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import server.VetServer;

/**
 * Starts the app from its launcher screen under Robolectric, with the replacement server running,
 * follows every screen it opens, and saves a PNG of each under target/screens. Not part of the
 * test run: README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File models = new File("target/start-models");
        for (String name : new String[]{"encrypted_detect_vet.tflite", "encrypted_blur_cat_vet.tflite",
                "encrypted_blur_dog_vet.tflite", "encrypted_classification_vet.tflite"}) {
            // All four models get the same table, and TestHost.model overwrites any file left by
            // an earlier run.
            TestHost.model(models, name, "shape 1 320 320 3\n128 128 128 dog 0.9 0.3 0.3 0.7 0.7\n");
        }
        VetServer server = TestHost.startServer(models);
        // The provider copies this picture for every camera bound later, so analysis frames reach
        // the screens that use the camera.
        ProcessCameraProvider.setPicture(TestHost.picture(Color.GRAY));
        File screens = new File("target/screens");
        screens.mkdirs();

        Deque<Activity> opened = new ArrayDeque<>();
        opened.add(Robolectric.buildActivity(IntroActivity.class).setup().get());
        for (int n = 1; !opened.isEmpty(); n++) {
            Activity activity = opened.poll();
            TestHost.run(3000);
            // n grows by one per screen, so the first file is 1-IntroActivity.png and the names
            // keep the order in which screens were opened.
            save(activity, new File(screens, n + "-" + activity.getClass().getSimpleName() + ".png"));
            for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                Intent intent = next.intent;
                // Only an explicit intent can be followed here: a null component throws
                // NullPointerException.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                opened.add(Robolectric.buildActivity(type, intent).setup().get());
            }
        }
        server.stop();
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since createBitmap throws for a zero width or
        // height. The configured w411dp-h891dp at xxhdpi (3x) gives a screen of 1233 by 2673
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Under NATIVE graphics mode, draw puts real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }
}
