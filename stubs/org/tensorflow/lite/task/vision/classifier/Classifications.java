package org.tensorflow.lite.task.vision.classifier;

import org.tensorflow.lite.support.label.Category;

import java.util.List;

/** Stand-in for TFLite's task library Classifications: the categories of one classification head. */
public final class Classifications {
    /**
     * Unlike TFLite's, no head index is kept.
     */
    private final List<Category> categories;

    Classifications(List<Category> categories) {
        this.categories = categories;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
