/*
 * Unlike CameraX, where Camera is an interface, this stub is a class fed only by the bitmap handed
 * in. setPicture and unbind exist only here.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

/**
 * Stand-in for CameraX's Camera: one binding of use cases to a lens; what it sees is the picture it is
 * handed.
 */
public class Camera {
    volatile Bitmap picture;
    private final UseCase[] useCases;
    private final CameraInfo cameraInfo;
    private final CameraControl cameraControl;

    public Camera(CameraSelector selector, Bitmap picture, UseCase... useCases) {
        this.picture = picture;
        this.useCases = useCases;
        cameraInfo = new CameraInfo(selector.getLensFacing());
        cameraControl = new CameraControl(cameraInfo);
        for (UseCase useCase : useCases) {
            useCase.camera = this;
            useCase.update();
        }
    }

    /**
     * The picture in front of the lens (ARGB_8888, or null for none); analyses use it from their next frame.
     */
    public void setPicture(Bitmap picture) {
        this.picture = picture;
        for (UseCase useCase : useCases) {
            useCase.update();
        }
    }

    public void unbind() {
        for (UseCase useCase : useCases) {
            if (useCase.camera == this) useCase.camera = null;
        }
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }
}
