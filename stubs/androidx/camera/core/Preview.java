package androidx.camera.core;

/** Stand-in for CameraX's Preview: bound like the other use cases; the stand-in camera draws no preview. */
public final class Preview extends UseCase {

    /**
     * The provider is dropped, whereas CameraX would request a Surface from it.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
