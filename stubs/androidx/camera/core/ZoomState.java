/*
 * Has only the ratio; CameraX's also gives min, max and linear zoom.
 */
package androidx.camera.core;

/** Stand-in for CameraX's ZoomState: the zoom ratio last set on the camera (1 at first). */
public interface ZoomState {
    float getZoomRatio();
}
