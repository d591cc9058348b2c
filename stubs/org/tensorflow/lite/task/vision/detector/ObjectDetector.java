package org.tensorflow.lite.task.vision.detector;

import android.graphics.RectF;

import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.core.ColorTable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for TFLite's task library ObjectDetector: the model is a ColorTable; one detection per
 * entry nearest to the image's mean colour, its box scaled from fractions to the image size.
 */
public final class ObjectDetector {
    private final ColorTable table;
    private final int maxResults;

    private ObjectDetector(ColorTable table, int maxResults) {
        this.table = table;
        this.maxResults = maxResults;
    }

    public static ObjectDetector createFromBufferAndOptions(ByteBuffer model, ObjectDetectorOptions options) {
        return new ObjectDetector(new ColorTable(model), options.maxResults);
    }

    public List<Detection> detect(TensorImage image) {
        float width = image.getWidth();
        float height = image.getHeight();
        List<Detection> detections = new ArrayList<>();
        for (String[] entry : table.nearest(image, maxResults)) {
            RectF box = new RectF(Float.parseFloat(entry[5]) * width, Float.parseFloat(entry[6]) * height,
                    Float.parseFloat(entry[7]) * width, Float.parseFloat(entry[8]) * height);
            detections.add(new Detection(box, Collections.singletonList(ColorTable.category(entry))));
        }
        return detections;
    }

    /**
     * Empty here; TFLite's close frees the native detector.
     */
    public void close() {
    }

    /** builder() hands out the options to fill. */
    public static final class ObjectDetectorOptions {
        /**
         * TFLite returns all results for any negative value, -1 by default; here a negative value
         * makes Stream.limit in ColorTable.nearest throw.
         */
        private int maxResults = Integer.MAX_VALUE;

        public static ObjectDetectorOptions builder() {
            return new ObjectDetectorOptions();
        }

        public ObjectDetectorOptions setBaseOptions(BaseOptions baseOptions) {
            return this;
        }

        public ObjectDetectorOptions setMaxResults(int maxResults) {
            this.maxResults = maxResults;
            return this;
        }

        public ObjectDetectorOptions build() {
            return this;
        }
    }
}
