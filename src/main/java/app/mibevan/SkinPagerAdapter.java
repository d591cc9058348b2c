/*
 * Builds each page on demand from the activity's skinItems row at that position. It inflates the
 * small or large layout, fills the texts and photos, stores the page's two overlay views in the
 * activity's arrays and adds the page to the container. The page view itself is the key object, so
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package app.mibevan;

import android.annotation.SuppressLint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.SkinCameraActivity;
import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The skin counterpart of DiagnosisPagerAdapter: one page per part of skinItems to take again,
 * its photo and texts beside a sample photo of the part.
 */
public final class SkinPagerAdapter extends PagerAdapter {
    /**
     * Fixed at construction and returned by getCount, so the pager asks for no more pages even if
     * skinItems grows.
     */
    public final int pageCount;
    public final LayoutInflater inflater;
    public final SkinCameraActivity activity;

    /** pageCount must not exceed the size of skinItems, photoOverlays or sampleOverlays. */
    public SkinPagerAdapter(SkinCameraActivity activity, int pageCount, LayoutInflater inflater) {
        this.activity = activity;
        this.pageCount = pageCount;
        this.inflater = inflater;
    }

    @Override
    public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
        return view == object;
    }

    @Override
    public int getCount() { return pageCount; }

    @SuppressLint("InflateParams")
    @NotNull
    @Override
    public Object instantiateItem(@NotNull ViewGroup container, int position) {
        // Inflated without a parent and added to the container below, hence the suppressed lint
        // warning.
        final View view = inflater.inflate(activity.isLargeScreen() ? R.layout.row_error_diagpopup : R.layout.row_error_diagpopup_s, null);
        final ImageView sample = view.findViewById(R.id.row_error_imageview2);
        // Overlays are kept per position for the blink of PageChangeListener.
        activity.photoOverlays[position] = view.findViewById(R.id.image_f_row_loading);
        activity.sampleOverlays[position] = view.findViewById(R.id.image_s_row_loading);

        try {
            // Row: 0 the part, 2 an HTML title, 3 and 5 texts, 4 the photo's URL.
            JSONArray item = activity.skinItems.get(position);
            ((TextView) view.findViewById(R.id.no_diagnosis_title)).setText(Html.fromHtml(item.getString(2), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            ((TextView) view.findViewById(R.id.row_error_text1)).setText(item.getString(3));
            // fit() waits until the image view is measured, then scales the photo to that size.
            Picasso.get().load(item.getString(4)).fit().centerCrop().into((ImageView) view.findViewById(R.id.row_error_imageview1));
            ((TextView) view.findViewById(R.id.row_error_text2)).setText(item.getString(5));
            // A part outside these four cases leaves the sample view as the layout defines it.
            switch (item.getString(0)) {
                case "EAR":
                    Picasso.get().load(R.drawable.correctpic_skin_ear).fit().centerCrop().into(sample);
                    break;
                case "BELLY":
                    Picasso.get().load(R.drawable.correctpic_skin_belly).fit().centerCrop().into(sample);
                    break;
                case "ETC":
                    // ETC shows the armpit sample.
                    Picasso.get().load(R.drawable.correctpic_skin_armpit).fit().centerCrop().into(sample);
                    break;
                case "FOOT": // the foot page shows the card layout instead of a sample image
                    view.findViewById(R.id.card_foot1).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.card_foot2).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.sample_yes_foot).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.sample_yes).setVisibility(View.GONE);
                    view.findViewById(R.id.frame_ok_mini).setVisibility(View.GONE);
                    break;
            }
        } catch (JSONException e) {
            // A short or malformed row leaves the page partly filled, but the page is still added.
            e.printStackTrace();
        }

        // ViewPager does not report the first shown page to onPageSelected, so page 0 blinks here.
        if (position == 0) {
            new PageChangeListener(activity).onPageSelected(0);
        }
        // The view is both added here and returned as the page's key.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
        // Removes the same view that instantiateItem returned.
        container.removeView((View) object);
    }
}
