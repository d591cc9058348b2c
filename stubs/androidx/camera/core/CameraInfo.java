/*
 * This stub has only lens facing, torch and zoom. CameraX's CameraInfo also reports sensor
 * rotation and flash.
 */
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/** Stand-in for CameraX's CameraInfo: the lens facing, and the torch and zoom states CameraControl sets. */
public final class CameraInfo {
    final MutableLiveData<Integer> torchState = new MutableLiveData<>(TorchState.OFF);
    final MutableLiveData<ZoomState> zoomState = new MutableLiveData<ZoomState>(() -> 1f);
    private final int lensFacing;

    CameraInfo(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    public LiveData<Integer> getTorchState() {
        return torchState;
    }

    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }
}
