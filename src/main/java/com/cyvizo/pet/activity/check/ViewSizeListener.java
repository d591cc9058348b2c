/*
 * Sets viewWidth, viewHeight and baseWidth from searchParentView's next layout, unregisters, and
 * hands off to PreviewScaleListener on circleOuter; unlike InitialLayoutListener, it writes these
 * fields directly, without runOnUiThread.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

public final class ViewSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final EyeCameraActivity activity;

    public ViewSizeListener(final EyeCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        this.activity.viewWidth = this.activity.searchParentView.getWidth();
        this.activity.viewHeight = this.activity.searchParentView.getHeight();
        this.activity.baseWidth = this.activity.viewWidth;
        this.activity.searchParentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.activity.circleOuter.getViewTreeObserver().addOnGlobalLayoutListener(new PreviewScaleListener(this));
    }
}
