/*
 * The ScaleGestureDetector gets every touch and turns pinches into one scale factor kept in scale,
 * which is applied to the whole view. release puts the photo and that factor back to their start.
 */
package widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A photo page that zooms between 1x and 4x with a two-finger pinch.
 */
public class PinchImageView extends AppCompatImageView {
    public float scale = 1.0f;
    public final ScaleGestureDetector scaleDetector;

    public PinchImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped at each step: at 3.5, a factor of 1.5 gives 5.25, which is kept at 4;
                // shrinking below 1 stops at 1.
                scale = Math.max(1.0f, Math.min(scale * detector.getScaleFactor(), 4.0f));
                // Scales the view itself about its pivot, the centre by default, so no image
                // matrix is involved.
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches go to the detector; single-finger gestures do nothing else here.
        return scaleDetector.onTouchEvent(event);
    }

    /** Drops the photo and the zoom when the page leaves the pager. */
    public void release() {
        setImageDrawable(null);
        // Reset together with the view scale, so the next photo starts at 1x.
        scale = 1.0f;
        setScaleX(1.0f);
        setScaleY(1.0f);
    }
}
