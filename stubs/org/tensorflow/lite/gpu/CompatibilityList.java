package org.tensorflow.lite.gpu;

/** Stand-in for TFLite's GPU CompatibilityList: the stand-in engine has no GPU delegate. */
public final class CompatibilityList {

    public boolean isDelegateSupportedOnThisDevice() {
        // Fixed false, unlike TFLite's per-device GPU check.
        return false;
    }

    /** Options for the GPU delegate on this device: there is none, so null. */
    public Object getBestOptionsForThisDevice() {
        return null;
    }

    /** Nothing native is held here. */
    public void close() {
    }
}
