/*
 * Has no size, unlike CameraX's getSize.
 */
package androidx.camera.core;

/**
 * Stand-in for CameraX's MeteringPoint: a point of the preview, x and y as fractions of its width and height.
 */
public final class MeteringPoint {
    private final float x;
    private final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
