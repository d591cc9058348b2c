package vision;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import model.ModelAssetLoader;

import org.tensorflow.lite.support.common.ops.NormalizeOp;
import org.tensorflow.lite.support.common.ops.QuantizeOp;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.image.ops.ResizeOp;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.support.metadata.MetadataExtractor;
import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.core.vision.ImageProcessingOptions;
import org.tensorflow.lite.task.vision.classifier.Classifications;
import org.tensorflow.lite.task.vision.classifier.ImageClassifier;

/**
 * Base class for blur classifier
 */
public abstract class BlurClassifierBase {
    /**
     * Built once in the constructor from the loaded model buffer and reused by every
     * classify call.
     */
    public final ImageClassifier classifier;

    /** A result returned by a Recognizer describing what was recognized. */
    public static final class BlurResult {
        public final String title;

        public final String label;

        public final Float confidence;

        public RectF location;

        /**
         * The location starts null and is set only by callers; toString leaves it out while it is
         * null.
         */
        public BlurResult(
                final String title,
                final String label,
                final Float confidence) {
            this.title = title;
            this.label = label;
            this.confidence = confidence;
            this.location = null;
        }

        /**
         * Builds "[title] label (confidence%) location" and skips null parts. For example, a
         * confidence of 0.876 prints as "(87.6%)". The final trim drops the trailing space, so an
         * all-null BlurResult gives an empty string.
         */
        @Override
        @SuppressLint("DefaultLocale")
        @NonNull
        public final String toString() {
            String resultString = "";
            if (title != null) {
                resultString += "[" + title + "] ";
            }

            if (label != null) {
                resultString += label + " ";
            }

            if (confidence != null) {
                resultString += String.format("(%.1f%%) ", confidence * 100.0f);
            }

            if (location != null) {
                resultString += location + " ";
            }
            return resultString.trim();
        }
    }

    /**
     * Key and cipher exceptions from ModelAssetLoader.load reach the caller, so a failed load
     * builds no classifier; MetadataExtractor's IOException reaches it too.
     */
    public BlurClassifierBase(Activity activity, String filename)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IOException {
        // Initialization
        BaseOptions baseOptions;
        ImageClassifier.ImageClassifierOptions options;
        MappedByteBuffer fileByteBuffer = null;
        int numThreads = 4;
        // Uses the NNAPI delegate with four threads. Each result keeps at most two categories.
        baseOptions = BaseOptions.builder().useNnapi().setNumThreads(numThreads).build();
        options =
               ImageClassifier.ImageClassifierOptions.builder()
                        .setBaseOptions(baseOptions)
                       .setMaxResults(2)
                       .build();

        fileByteBuffer = ModelAssetLoader.load(activity, filename);
        // Create handler for ImageClassifier using ModelAssetLoader
        classifier =
                ImageClassifier.createFromBufferAndOptions(
                        fileByteBuffer, options);

        // The same buffer that built the classifier is read again here for its input tensor shape.
        MetadataExtractor metadataExtractor = new MetadataExtractor(fileByteBuffer);
        int[] shape = metadataExtractor.getInputTensorShape(0);
        int modelInputHeight = shape[1];
        int modelInputWidth = shape[2];

    }

    /** Runs inference and returns the classification results. */
    public final List<BlurResult> classify(final Bitmap bitmap, int bitmapWidth, int bitmapHeight) {
        // Logs this method so that it can be analyzed with systrace.
        Trace.beginSection("recognizeImage");

        // Create preprocessor for the image.
        ImageProcessor imageProcessor =
                new ImageProcessor.Builder()
                        .add(new ResizeOp(320, 320, ResizeOp.ResizeMethod.BILINEAR))
                        .add(new NormalizeOp(127.5f, 127.5f))
                        .add(new QuantizeOp(128f, 1/128.0f))
                        .build();
        // Pixels are resized to 320x320, then (v - 127.5) / 127.5 maps 0..255 to -1..1. QuantizeOp
        // then gives v / (1/128) + 128, so -1 becomes 0 and 1 becomes 256.
        TensorImage tensorImage = imageProcessor.process(TensorImage.fromBitmap(bitmap));
        int cropSize = Math.min(bitmapWidth, bitmapHeight);

        // Inference time is the difference between the system time at the start and finish of the
        // process
        Trace.beginSection("runInference");
        long startTime = SystemClock.uptimeMillis();

        ImageProcessingOptions imageOptions = null;
        imageOptions =
                ImageProcessingOptions.builder().setOrientation(ImageProcessingOptions.Orientation.TOP_LEFT).build();

        // Runs the inference call.
        List<Classifications> results = classifier.classify(tensorImage);

        long endTime = SystemClock.uptimeMillis();
        // This ends "runInference" and the next endSection ends "recognizeImage". Sections close
        // in reverse order of opening.
        Trace.endSection();
        Log.v("BlurClassifierWithTaskApi", "Timecost to run model inference Blur: " + (endTime - startTime));

        Trace.endSection();

        final ArrayList<BlurResult> recognitions;

        // A null result list gives null, not an empty list, so callers must check for null.
        if (results == null) {
            recognitions = null;
        } else {
            recognitions = new ArrayList<>();
            Classifications result;
            // Only the first Classifications entry is read; get(0) throws if the list is empty.
            result = results.get(0);
            // The title and label both hold the category label; the "" + turns a null label into
            // "null".
            for (Category category : result.getCategories())
                recognitions.add(new BlurResult("" + category.getLabel(), category.getLabel(), category.getScore()));
        }
            return recognitions;
    }
}
