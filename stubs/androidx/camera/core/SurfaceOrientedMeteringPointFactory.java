package androidx.camera.core;

/**
 * Stand-in for CameraX's SurfaceOrientedMeteringPointFactory: divides coordinates by the surface's width and
 * height.
 */
public final class SurfaceOrientedMeteringPointFactory extends MeteringPointFactory {
    private final float width;
    private final float height;

    public SurfaceOrientedMeteringPointFactory(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(x / width, y / height);
    }
}
