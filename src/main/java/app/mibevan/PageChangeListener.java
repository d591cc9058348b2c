package app.mibevan;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivity;

/**
 * Replays the loading-overlay blink on each newly selected diagnosis page, with the same timings
 * DiagnosisPagerAdapter uses for page 0.
 */
public final class PageChangeListener implements ViewPager.OnPageChangeListener {
    public final EyeCameraActivity activity;

    public PageChangeListener(EyeCameraActivity activity) {
        this.activity = activity;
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
            activity.rightImageViews[position].startAnimation(ani);
            activity.rightImageViews[position].setVisibility(View.VISIBLE);
            activity.leftImageViews[position].startAnimation(ani);
            activity.leftImageViews[position].setVisibility(View.VISIBLE);
        }, 500);
        activity.handler.postDelayed(() -> {
            if (activity.isFinishing())
                return;

            activity.rightImageViews[position].setVisibility(View.GONE);
            activity.rightImageViews[position].clearAnimation();
            activity.leftImageViews[position].setVisibility(View.GONE);
            activity.leftImageViews[position].clearAnimation();
        }, 3200);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
}
