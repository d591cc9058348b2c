package androidx.camera.core;

/** Stand-in for CameraX's TorchState: the values of CameraInfo.getTorchState(). */
public final class TorchState {
    public static final int OFF = 0;
    public static final int ON = 1;
}
