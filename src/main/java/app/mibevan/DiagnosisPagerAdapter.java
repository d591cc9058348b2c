/*
 * Builds the pages of a ViewPager that explain why each photo in the eye screen's dataList could
 * not be diagnosed, one page per entry up to pageCount. Each page inflates an error row sized by
 * isLargeScreen, fills its title, texts and photo from the entry's indexed string fields, and
 * picks a sample picture from the entry's first field and the pet type. While doing so it stores
 * the page's two loading overlays in the activity's rightImageViews and leftImageViews, which
 * PageChangeListener later reads to blink them when a page is selected; page 0 schedules its own
 * blink here.
 */
package app.mibevan;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.PagerAdapter;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivity;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

public final class DiagnosisPagerAdapter extends PagerAdapter {
    public final int pageCount;
    public final LayoutInflater inflater;
    public final EyeCameraActivity activity;

    /**
     * pageCount must not exceed the size of dataList, rightImageViews or leftImageViews,
     * because instantiateItem indexes all three by position.
     */
    public DiagnosisPagerAdapter(EyeCameraActivity activity, int pageCount, LayoutInflater inflater) {
        this.activity  = activity;
        this.pageCount = pageCount;
        this.inflater  = inflater;
    }

    @Override
    public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
        // The page view itself is the key object returned by instantiateItem, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public int getCount () { return pageCount; }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @SuppressLint("InflateParams")
    @NotNull
    @Override
    public Object instantiateItem (@NotNull ViewGroup container, int position) {
        // inflate one error row for this page
        final View          view;
        // Inflated without a parent; the view is attached by container.addView at the end, after
        // its fields have been filled.
        if (activity.isLargeScreen())
            view = this.inflater.inflate(R.layout.row_error_diagpopup, null);
        else
            view = this.inflater.inflate(R.layout.row_error_diagpopup_s, null);

        final TextView         title     = view.findViewById(R.id.no_diagnosis_title);
        final ImageView        image1    = view.findViewById(R.id.row_error_imageview1);
        final TextView         text1     = view.findViewById(R.id.row_error_text1);
        final ImageView        image2    = view.findViewById(R.id.row_error_imageview2);
        final TextView         text2     = view.findViewById(R.id.row_error_text2);

        final MaterialCardView footCard1 = view.findViewById(R.id.card_foot1);
        final MaterialCardView footCard2 = view.findViewById(R.id.card_foot2);
        final ImageView        image3    = view.findViewById(R.id.sample_yes_foot);
        final ImageView        image4    = view.findViewById(R.id.sample_yes);
        final ImageView        image5    = view.findViewById(R.id.frame_ok_mini);

        // Overwrites the slot for this position each time the page is rebuilt, so later readers
        // act on the views of the page most recently built for this position.
        activity.rightImageViews[position] = view.findViewById(R.id.image_f_row_loading);
        activity.leftImageViews[position]  = view.findViewById(R.id.image_s_row_loading);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Field 2 holds HTML, which is rendered as spans rather than shown as markup.
                title.setText(Html.fromHtml(activity.dataList.get(position).getString(2), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            }
            else {
                title.setText(Html.fromHtml(activity.dataList.get(position).getString(2)));
            }
            text1.setText(activity.dataList.get(position).getString(3));
            // Field 4 is a location that Picasso loads into image1, scaled to fit and
            // center-cropped.
            Picasso.get().load(activity.dataList.get(position).getString(4)).fit().centerCrop().into(image1);
            text2.setText(activity.dataList.get(position).getString(5));

            // Field 0 selects the sample picture; eye pages also depend on petType, where any
            // value other than DOG gets the cat version. A value matching no case leaves image2 as
            // the layout defined it.
            switch (activity.dataList.get(position).getString(0)) {
                case "EYER": {
                    if (activity.petType.equals("DOG"))
                        Picasso.get().load(R.drawable.correctpic_eye_right).fit().centerCrop().into(image2);
                    else
                        Picasso.get().load(R.drawable.correctpic_eye_right_cat).fit().centerCrop().into(image2);
                }
                break;
                case "EYEL": {
                    if (activity.petType.equals("DOG"))
                        Picasso.get().load(R.drawable.correctpic_eye_left).fit().centerCrop().into(image2);
                    else
                        Picasso.get().load(R.drawable.correctpic_eye_left_cat).fit().centerCrop().into(image2);
                }
                break;
                case "ETC": {
                    Picasso.get().load(R.drawable.correctpic_skin_armpit).fit().centerCrop().into(image2);
                }
                break;
                case "BELLY": {
                    Picasso.get().load(R.drawable.correctpic_skin_belly).fit().centerCrop().into(image2);
                }
                break;
                case "EAR": {
                    Picasso.get().load(R.drawable.correctpic_skin_ear).fit().centerCrop().into(image2);
                }
                break;
                case "FOOT": { // the foot page shows the card layout instead of a sample image
                    footCard1.setVisibility(View.VISIBLE);
                    footCard2.setVisibility(View.VISIBLE);
                    image3.setVisibility(View.VISIBLE);
                    image4.setVisibility(View.GONE);
                    image5.setVisibility(View.GONE);
                }
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only page 0 blinks here, since it is shown first; other pages get the same 500 ms show
        // and 3200 ms hide from PageChangeListener when selected, so the overlays stay visible for
        // about 2.7 s.
        if (position == 0) {
            activity.handler.postDelayed(() -> {
                // These callbacks can run after the screen starts closing, so they do nothing
                // then.
                if (activity.isFinishing())
                    return;

                Animation ani = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha2);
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

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem (@NotNull ViewGroup container, int position, @NotNull Object object) {
        // Detaches the view only; the overlay references stored for this position remain in the
        // activity's arrays until the page is built again.
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(@NotNull ViewGroup container, int position, @NotNull Object object) { }
}
