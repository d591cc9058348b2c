/*
 * This stub has only the AF list, while CameraX's action also keeps AE and AWB points.
 */
package androidx.camera.core;

import java.util.Collections;
import java.util.List;

/** Stand-in for CameraX's FocusMeteringAction: focus and metering at one point. */
public final class FocusMeteringAction {
    private final MeteringPoint point;

    private FocusMeteringAction(MeteringPoint point) {
        this.point = point;
    }

    public List<MeteringPoint> getMeteringPointsAf() {
        return Collections.singletonList(point);
    }

    public static final class Builder {
        private final MeteringPoint point;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point);
        }
    }
}
