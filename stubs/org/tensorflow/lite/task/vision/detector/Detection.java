package org.tensorflow.lite.task.vision.detector;

import android.graphics.RectF;

import org.tensorflow.lite.support.label.Category;

import java.util.List;

/** Stand-in for TFLite's task library Detection: a box in image pixels and its categories. */
public final class Detection {
    private final RectF boundingBox;
    private final List<Category> categories;

    /**
     * TFLite builds these with Detection.create instead.
     */
    Detection(RectF boundingBox, List<Category> categories) {
        this.boundingBox = boundingBox;
        this.categories = categories;
    }

    public RectF getBoundingBox() {
        return boundingBox;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
