/*
 * Exercises the vision classes on model tables written to the activity's files directory and on
 * single-colour bitmaps. SimpleClassifier must give two results whose top label changes with the
 * picture, and BlurClassifier must give a label and confidence. ObjectDetectionHelper must give
 * one detection with title, label, score and box. A null input, an empty table and a missing model
 * file must each give a fixed outcome.
 */
package vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VisionTest {
    /**
     * The activity is built without setup, since only getFilesDir is used. JUnit makes a new test
     * object, and so a new activity, for every test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private void model(String name, String table) throws Exception {
        Files.writeString(new File(activity.getFilesDir(), name).toPath(), table);
    }

    private static Bitmap picture(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void classifierTopLabelFollowsThePictureAndKeepsTwo() throws Exception {
        model("encrypted_classification_vet.tflite",
                "shape 1 320 320 3\n200 150 100 dog 0.9\n60 60 60 cat 0.8\n250 220 200 human 0.7\n");
        SimpleClassifier classifier = new SimpleClassifier(activity);
        List<ClassifierBase.Classification> dog = classifier.classify(picture(40, 30, Color.rgb(210, 140, 90)));
        // The table has three rows, but only two results come back.
        assertEquals(2, dog.size());
        assertEquals("dog", dog.get(0).label);
        assertEquals(0.9f, dog.get(0).confidence, 1e-6);
        // A picture of another colour must change the top label to cat.
        assertEquals("cat", classifier.classify(picture(40, 30, Color.rgb(50, 55, 70))).get(0).label);
    }

    @Test
    public void blurClassifierGivesLabelAndConfidence() throws Exception {
        model("encrypted_blur_dog_vet.tflite", "shape 1 320 320 3\n128 128 128 OK 0.95\n10 10 10 DARK 0.85\n");
        BlurClassifier classifier = new BlurClassifier(activity, "encrypted_blur_dog_vet.tflite");
        // The picture's size is passed again as 64 and 48, and a black picture must come out as
        // DARK with 0.85.
        BlurClassifierBase.BlurResult result = classifier.classify(picture(64, 48, Color.BLACK), 64, 48).get(0);
        assertEquals("DARK", result.label);
        assertEquals(0.85f, result.confidence, 1e-6);
    }

    @Test
    public void detectorGivesOneScaledBoxWithLabelAndTitle() throws Exception {
        model("encrypted_detect_vet.tflite",
                "90 60 30 eye_R 0.75 0.25 0.5 0.75 1\n30 30 90 eye_L 0.6 0 0 1 1\n");
        List<DetectionResult> found = new ObjectDetectionHelper(activity).detect(picture(100, 50, Color.rgb(100, 60, 20)));
        // The table has two rows, yet only one detection is expected.
        assertEquals(1, found.size());
        DetectionResult eye = found.get(0);
        assertEquals("0", eye.title);
        assertEquals("eye_R", eye.label);
        assertEquals(0.75f, eye.score, 1e-6);
        assertEquals(new RectF(25, 25, 75, 50), eye.boundingBox);
    }

    @Test
    public void nullEmptyAndMissingModels() throws Exception {
        // A null input gives null back, not an empty list.
        assertNull(ClassifierBase.toRecognitions(null));
        model("encrypted_detect_vet.tflite", "");
        // An empty table gives an empty list rather than an exception.
        assertTrue(new ObjectDetectionHelper(activity).detect(picture(8, 8, Color.RED)).isEmpty());
        // No test here writes the cat blur model, so opening it fails and the constructor throws
        // UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> new BlurClassifier(activity, "encrypted_blur_cat_vet.tflite"));
    }
}
