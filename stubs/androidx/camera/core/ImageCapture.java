package androidx.camera.core;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's ImageCapture: takePicture writes the bound camera's picture to the requested file as
 * PNG.
 */
public final class ImageCapture extends UseCase {

    /**
     * CameraX saves a JPEG, but this stub writes PNG bytes whatever the file's name. It takes the
     * picture as bound at the call, and ignores setTargetRotation.
     */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        Camera bound = camera;
        Bitmap picture = bound == null ? null : bound.picture;
        executor.execute(() -> {
            try {
                if (picture == null) throw new ImageCaptureException("Not bound, or no picture handed in", null);
                try (OutputStream out = new FileOutputStream(options.file)) {
                    if (!picture.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG not written");
                } catch (IOException e) {
                    throw new ImageCaptureException("Cannot write " + options.file, e);
                }
            } catch (ImageCaptureException e) {
                callback.onError(e);
                return;
            }
            callback.onImageSaved(new OutputFileResults());
        });
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class Builder {
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
