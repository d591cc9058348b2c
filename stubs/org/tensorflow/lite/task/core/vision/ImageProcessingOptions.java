package org.tensorflow.lite.task.core.vision;

/**
 * Stand-in for TFLite's task library ImageProcessingOptions. The stand-in engine takes images as
 * they lie, so the orientation is taken and not used; builder() hands out the options to fill.
 */
public final class ImageProcessingOptions {

    /**
     * Only TOP_LEFT; TFLite's enum has all eight EXIF orientations.
     */
    public enum Orientation { TOP_LEFT }

    public static ImageProcessingOptions builder() {
        return new ImageProcessingOptions();
    }

    public ImageProcessingOptions setOrientation(Orientation orientation) {
        return this;
    }

    public ImageProcessingOptions build() {
        return this;
    }
}
