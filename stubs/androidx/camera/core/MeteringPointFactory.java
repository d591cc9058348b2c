/*
 * Lacks CameraX's sized createPoint overload.
 */
package androidx.camera.core;

/** Stand-in for CameraX's MeteringPointFactory: makes metering points from view coordinates. */
public abstract class MeteringPointFactory {
    public abstract MeteringPoint createPoint(float x, float y);
}
