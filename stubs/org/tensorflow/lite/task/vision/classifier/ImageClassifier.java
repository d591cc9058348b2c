package org.tensorflow.lite.task.vision.classifier;

import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.core.ColorTable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for TFLite's task library ImageClassifier: the model is a ColorTable; one head whose
 * categories are the table's entries nearest to the image's mean colour.
 */
public final class ImageClassifier {
    private final ColorTable table;
    private final int maxResults;

    private ImageClassifier(ColorTable table, int maxResults) {
        this.table = table;
        this.maxResults = maxResults;
    }

    public static ImageClassifier createFromBufferAndOptions(ByteBuffer model, ImageClassifierOptions options) {
        return new ImageClassifier(new ColorTable(model), options.maxResults);
    }

    public List<Classifications> classify(TensorImage image) {
        List<Category> categories = new ArrayList<>();
        for (String[] entry : table.nearest(image, maxResults)) categories.add(ColorTable.category(entry));
        return Collections.singletonList(new Classifications(categories));
    }

    /**
     * Empty here; TFLite's close frees the native classifier.
     */
    public void close() {
    }

    /** builder() hands out the options to fill. */
    public static final class ImageClassifierOptions {
        /**
         * TFLite returns all results for any negative value, -1 by default; here a negative value
         * makes Stream.limit in ColorTable.nearest throw.
         */
        private int maxResults = Integer.MAX_VALUE;

        public static ImageClassifierOptions builder() {
            return new ImageClassifierOptions();
        }

        public ImageClassifierOptions setBaseOptions(BaseOptions baseOptions) {
            return this;
        }

        public ImageClassifierOptions setMaxResults(int maxResults) {
            this.maxResults = maxResults;
            return this;
        }

        public ImageClassifierOptions build() {
            return this;
        }
    }
}
