/*
 * CameraX's ImageProxy is an interface with its own planes, size and ImageInfo. Here only getImage
 * and close exist, the Image's own close does nothing, and only the proxy's close brings the next
 * frame.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.os.SystemClock;

import java.nio.ByteBuffer;

/**
 * Stand-in for CameraX's ImageProxy: one frame, an Image with one plane of RGBA_8888 pixels (pixel stride 4);
 * closing it lets the next come.
 */
public final class ImageProxy implements AutoCloseable {
    private final Image image;
    private final Runnable onClose;
    private boolean closed;

    ImageProxy(Bitmap picture, Runnable onClose) {
        this.onClose = onClose;
        // The bytes as an ARGB_8888 bitmap holds them: R, G, B, A on Android, and what
        // copyPixelsFromBuffer reads back on any host.
        ByteBuffer rgba = ByteBuffer.allocateDirect(picture.getByteCount());
        picture.copyPixelsToBuffer(rgba);
        rgba.rewind();
        long timestamp = SystemClock.elapsedRealtimeNanos();
        Image.Plane plane = new Image.Plane() {
            @Override
            public int getRowStride() {
                return picture.getRowBytes();
            }

            @Override
            public int getPixelStride() {
                return 4;
            }

            @Override
            public ByteBuffer getBuffer() {
                return rgba;
            }
        };
        image = new Image() {
            @Override
            public int getFormat() {
                return PixelFormat.RGBA_8888;
            }

            @Override
            public int getWidth() {
                return picture.getWidth();
            }

            @Override
            public int getHeight() {
                return picture.getHeight();
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Image.Plane[] getPlanes() {
                return new Image.Plane[] {plane};
            }

            @Override
            public void close() {
            }
        };
    }

    public Image getImage() {
        return image;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        onClose.run();
    }
}
