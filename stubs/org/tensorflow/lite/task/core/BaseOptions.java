package org.tensorflow.lite.task.core;

/**
 * Stand-in for TFLite's task library BaseOptions. The stand-in engine runs in the calling thread
 * with no delegate, so the settings are taken and not used; builder() hands out the options to fill.
 */
public final class BaseOptions {

    /**
     * Unlike TFLite's separate Builder, returns the options themselves.
     */
    public static BaseOptions builder() {
        return new BaseOptions();
    }

    public BaseOptions setNumThreads(int numThreads) {
        return this;
    }

    public BaseOptions useNnapi() {
        return this;
    }

    public BaseOptions build() {
        return this;
    }
}
