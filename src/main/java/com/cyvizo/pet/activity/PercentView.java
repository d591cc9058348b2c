/*
 * Holds one sweep angle, set from outside, and draws it as a stroked arc. setPercentage is the
 * only setter and also asks for a redraw.
 */
package com.cyvizo.pet.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The countdown ring around the capture button: an arc of the given number of degrees, drawn
 * clockwise from the top.
 */
public class PercentView extends View {
    /**
     * Degrees of sweep, not a percent: 360 closes the ring and 90 draws a quarter.
     */
    public float percentage = 0.0f;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public PercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8.0f);
        paint.setColor(Color.parseColor("#FEE34C"));
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets by half the 8 px stroke, which is 4 px, so the stroke is not cut off at the
        // view's edges.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // A start angle of -90 is twelve o'clock, and a positive sweep runs clockwise, e.g. 180
        // ends at six o'clock.
        canvas.drawArc(bounds, -90.0f, percentage, false, paint);
    }
}
