/*
 * Loads a detection model through ModelAssetLoader from a fixed asset and builds a TensorFlow Lite
 * ObjectDetector with four threads and at most one result. The constructor must finish before
 * detect is called, because detect uses the detector the constructor sets. detect turns each
 * Detection into a DetectionResult numbered from "0", taking the label and score from its first
 * category.
 */
package vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Trace;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import model.ModelAssetLoader;

import org.tensorflow.lite.gpu.CompatibilityList;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.vision.detector.Detection;
import org.tensorflow.lite.task.vision.detector.ObjectDetector;

public final class ObjectDetectionHelper {
   /**
    * Public and not final, so outside code can read or replace the loaded buffer and the detector.
    */
   public MappedByteBuffer modelBuffer;
   public ObjectDetector detector;
   private ObjectDetector.ObjectDetectorOptions options;
   private BaseOptions baseOptions;
    /**
     * baseOptions must be set before setupObjectDetectionModel runs, because the detector options
     * built there read this field.
     */
    public ObjectDetectionHelper(Context context) throws IOException {
        // Initialization
        baseOptions = BaseOptions.builder().setNumThreads(4).build();
        setupObjectDetectionModel(context);
    }

    private void setupObjectDetectionModel(Context context) throws IOException {
        // Queries GPU delegate support on this device; the results are not used.
        CompatibilityList compatList = new CompatibilityList();
        compatList.isDelegateSupportedOnThisDevice();
        compatList.getBestOptionsForThisDevice();
        compatList.close();
        // Loading exceptions reach the caller as an IOException, so a failed load builds no
        // detector.
        try { modelBuffer = ModelAssetLoader.load(context, "encrypted_detect_vet.tflite");}
        catch (NoSuchAlgorithmException e) { throw new IOException(e);}
        catch (NoSuchPaddingException e) { throw new IOException(e);}
        catch (InvalidKeyException e) { throw new IOException(e);}
        catch (InvalidAlgorithmParameterException e) { throw new IOException(e);}

        // Create the ObjectDetector options using the builder.
        options = ObjectDetector.ObjectDetectorOptions.builder().setBaseOptions(baseOptions).setMaxResults(1).build();
        // setMaxResults(1) means detect returns at most one entry per image.
        detector = ObjectDetector.createFromBufferAndOptions(modelBuffer, options);
    }

    public final List<DetectionResult> detect(Bitmap image){
        // Runs the model.
        Trace.beginSection("recognizeImage2");
        List<Detection> results = detector.detect(TensorImage.fromBitmap(image));
        ArrayList<DetectionResult> recognitions = new ArrayList<>();
        int cnt = 0;
        for (Detection detection : results) {
            // The title is the running index as text, so the first entry is "0". get(0) requires
            // each detection to carry at least one category.
            recognitions.add(
                    new DetectionResult(
                            "" + cnt++,
                            detection.getCategories().get(0).getLabel(),
                            detection.getCategories().get(0).getScore(),
                            detection.getBoundingBox()));
        }
        // Closes the recognizeImage2 section opened before the detector call.
        Trace.endSection();
        return recognitions;
    }
}
