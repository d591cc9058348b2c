package app.mibevan;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.BaseCameraActivity;
import com.cyvizo.pet.activity.check.EyeCameraActivity;
import com.cyvizo.pet.activity.check.SkinCameraActivity;

/**
 * Replays the loading-overlay blink on each newly selected diagnosis page, with the same timings
 * DiagnosisPagerAdapter uses for page 0. The overlays are the eye screen's right/left image views,
 * or the skin screen's photoOverlays/sampleOverlays, which SkinPagerAdapter fills the same way.
 */
public final class PageChangeListener implements ViewPager.OnPageChangeListener {
    public final BaseCameraActivity activity;

    public PageChangeListener(EyeCameraActivity activity) {
        this.activity = activity;
    }

    public PageChangeListener(SkinCameraActivity activity) {
        this.activity = activity;
    }

    /** The screen's current overlays, read when a page is selected. */
    private ImageView[] firstViews() {
        return activity instanceof EyeCameraActivity ? ((EyeCameraActivity) activity).rightImageViews : ((SkinCameraActivity) activity).photoOverlays;
    }

    private ImageView[] secondViews() {
        return activity instanceof EyeCameraActivity ? ((EyeCameraActivity) activity).leftImageViews : ((SkinCameraActivity) activity).sampleOverlays;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Fade-in at 500 ms and hide at 3200 ms, about 2.7 s visible. Quick swipes queue
        // overlapping runs for several pages.
        activity.handler.postDelayed(() -> {
            if (activity.isFinishing())
                return;

            Animation ani = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha2);
            // position must index views already stored by the adapter's instantiateItem.
            firstViews()[position].startAnimation(ani);
            firstViews()[position].setVisibility(View.VISIBLE);
            secondViews()[position].startAnimation(ani);
            secondViews()[position].setVisibility(View.VISIBLE);
        }, 500);
        activity.handler.postDelayed(() -> {
            if (activity.isFinishing())
                return;

            firstViews()[position].setVisibility(View.GONE);
            firstViews()[position].clearAnimation();
            secondViews()[position].setVisibility(View.GONE);
            secondViews()[position].clearAnimation();
        }, 3200);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
}
