package androidx.camera.core;

/**
 * Stand-in for CameraX's CameraControl: torch and zoom go to the camera's CameraInfo; the last focus request
 * is kept.
 */
public final class CameraControl {
    private final CameraInfo cameraInfo;
    private FocusMeteringAction focusMeteringAction;

    CameraControl(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    /**
     * Unlike CameraX, these methods return nothing instead of a ListenableFuture, and the change
     * shows at once.
     */
    public void enableTorch(boolean torch) {
        cameraInfo.torchState.setValue(torch ? TorchState.ON : TorchState.OFF);
    }

    public void setZoomRatio(float ratio) {
        cameraInfo.zoomState.setValue(() -> ratio);
    }

    public void startFocusAndMetering(FocusMeteringAction action) {
        focusMeteringAction = action;
    }

    /** The last action given to startFocusAndMetering, null before the first. */
    public FocusMeteringAction getFocusMeteringAction() {
        return focusMeteringAction;
    }
}
