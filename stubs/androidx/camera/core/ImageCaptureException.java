/*
 * Carries no error code, unlike CameraX's getImageCaptureError.
 */
package androidx.camera.core;

/** Stand-in for CameraX's ImageCaptureException: why ImageCapture.takePicture saved nothing. */
public class ImageCaptureException extends Exception {
    ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
