package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's ImageAnalysis: while bound, with an analyzer and a picture, hands the analyzer
 * RGBA_8888 frames of the camera's picture on its executor, each one after the previous is closed.
 * Frames are the picture's size; the builder's settings change nothing.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2;

    private Executor executor;
    private Analyzer analyzer;
    private boolean frameOpen;

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
        update();
    }

    public synchronized void clearAnalyzer() {
        analyzer = null;
    }

    @Override
    synchronized void update() {
        Camera bound = camera;
        Bitmap picture = bound == null ? null : bound.picture;
        if (frameOpen || analyzer == null || picture == null) return;
        frameOpen = true;
        Analyzer target = analyzer;
        ImageProxy frame = new ImageProxy(picture, this::frameClosed);
        // Each close calls update, so the same picture is resent as soon as the previous frame
        // closes, without the frame pacing of a real camera.
        executor.execute(() -> target.analyze(frame));
    }

    private synchronized void frameClosed() {
        frameOpen = false;
        update();
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public Builder setOutputImageRotationEnabled(boolean enabled) {
            return this;
        }

        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Builder setOutputImageFormat(int format) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
