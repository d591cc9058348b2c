/*
 * Wraps a TensorFlow Lite Task image classifier around a model read by ModelAssetLoader from one
 * fixed asset. The constructor loads the buffer, builds the classifier and reads the input shape.
 * classify preprocesses each bitmap, runs the model and hands the output to toRecognitions, which
 * turns the first classification head into Classification objects. A null return tells callers
 * that inference failed or gave nothing.
 */
package vision;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import model.ModelAssetLoader;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.common.ops.NormalizeOp;
import org.tensorflow.lite.support.common.ops.QuantizeOp;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.image.ops.ResizeOp;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.support.metadata.MetadataExtractor;
import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.vision.classifier.Classifications;
import org.tensorflow.lite.task.vision.classifier.ImageClassifier;

/**
 * Base class for postclassifier
 */
public abstract class ClassifierBase {
    /**
     * Final, so each instance keeps the one classifier created in the constructor, and every
     * classify call uses it.
     */
    public final ImageClassifier classifier;

    /** A result returned by a Recognizer describing what was recognized. */
    public static final class Classification {
        public final String title;

        public final String label;

        public final Float confidence;

        /**
         * Left null by the constructor and not final, so callers may attach a box later; toString
         * prints it only once it is set.
         */
        public RectF location;

        public Classification(
                final String title,
                final String label,
                final Float confidence) {
            this.title = title;
            this.label = label;
            this.confidence = confidence;
            this.location = null;
        }

        /**
         * Joins the non-null parts with single spaces and trims the last space. A confidence of
         * 0.5 prints as "(50.0%)", formatted with the default locale, so a comma may stand in for
         * the decimal point.
         */
        @Override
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
     * Null input gives null. Otherwise only results.get(0) is read, so the list must hold at least
     * one head. Each category becomes one Classification whose title and label both carry the
     * label, and "" + turns a null label into the text "null". Categories A 0.9 and B 0.1 give two
     * entries in that order.
     */
    public static List<Classification> toRecognitions(List<Classifications> results) {
        if (results == null) {
            return null;
        } else {
            final ArrayList<Classification> recognitions = new ArrayList<>();
            Classifications result;
            result = results.get(0);
            for (Category category : result.getCategories())
                recognitions.add(new Classification("" + category.getLabel(), category.getLabel(), category.getScore()));
            return recognitions;
        }
    }


    /**
     * Loading exceptions reach the caller as an IOException, so a failed load builds no
     * classifier; MetadataExtractor's IOException reaches it too.
     */
    public ClassifierBase(Activity activity) throws IOException {

        // Initialization
        BaseOptions baseOptions;
        int numThreads = 4;
        baseOptions = BaseOptions.builder().setNumThreads(numThreads).build();
        // Caps each classification at two categories, which bounds the size of the list that
        // classify returns.
        ImageClassifier.ImageClassifierOptions options =
                ImageClassifier.ImageClassifierOptions.builder()
                        .setBaseOptions(baseOptions)
                        .setMaxResults(2)
                        .build();
        Log.d("ClassifierWithTaskApi","Created a Tensorflow Lite Image Classification model.");
        MappedByteBuffer fileByteBuffer = null;
        try {
            // The asset name is fixed, so every subclass loads the same model. Each of the four
            // key and cipher exceptions below is wrapped with its cause kept.
            fileByteBuffer = ModelAssetLoader.load(activity, "encrypted_classification_vet.tflite");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (NoSuchPaddingException e) {
            throw new IOException(e);
        } catch (InvalidKeyException e) {
            throw new IOException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IOException(e);
        }
        // Create handler for ImageClassifier using Model
        classifier =
                ImageClassifier.createFromBufferAndOptions(
                        fileByteBuffer, options);

        MetadataExtractor metadataExtractor = new MetadataExtractor(fileByteBuffer);
        // Indexes 1 and 2 are read as height and width, so the first input tensor must have at
        // least three dimensions or this line throws.
        int[] shape = metadataExtractor.getInputTensorShape(0);
        int modelInputHeight = shape[1];
        int modelInputWidth = shape[2];
    }

    /** Runs inference and returns the classification results. */
    public final List<Classification> classify(final Bitmap bitmap) {
        // Logs this method so that it can be analyzed with systrace.
        Trace.beginSection("recognizeImage");

        // Create preprocessor for the image.
        ImageProcessor imageProcessor =
                new ImageProcessor.Builder()
                        .add(new ResizeOp(320, 320, ResizeOp.ResizeMethod.BILINEAR))
                        .add(new NormalizeOp(127.5f, 127.5f))
                        .add(new QuantizeOp(128f, 1/128.0f))
                        .build();
        // A FLOAT32 TensorImage lets the normalize step produce fractions: pixel 0 maps to -1.0
        // and 255 to 1.0. The quantize step then applies zero point 128 and scale 1/128.
        TensorImage tensorImage = new TensorImage(DataType.FLOAT32);
        tensorImage.load(bitmap);
        tensorImage = imageProcessor.process(tensorImage);

        // Inference time is the difference between the system time at the start and finish of the
        // process
        Trace.beginSection("runInference");
        long startTime = SystemClock.uptimeMillis();
        List<Classifications> results;
        // An IllegalStateException ends both open trace sections, so begin and end calls stay
        // paired. It then yields null through toRecognitions.
        try{results = classifier.classify(tensorImage);}
        catch(IllegalStateException e){
            Trace.endSection();
            Trace.endSection();
            return toRecognitions(null);
        }
        long endTime = SystemClock.uptimeMillis();
        Log.v("ClassifierWithTaskApi", "Timecost to run model inference object classification: " + (endTime - startTime));
        Trace.endSection();
        Trace.endSection();

        // Convert the classification results to recognitions
        return toRecognitions(results);
    }
}
