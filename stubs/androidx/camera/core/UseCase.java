package androidx.camera.core;

/** Stand-in for CameraX's UseCase: what a Camera is bound to; camera is set while it is bound. */
public abstract class UseCase {
    volatile Camera camera;

    /** Called when the use case is bound and when its camera is handed a new picture. */
    void update() {
    }
}
