/*
 * Shows full-screen, pinch-zoomable previews of the saved eye photos eyer.png and eyel.png from
 * the app's files directory, and lets the user delete them one by one. The incoming ImageCheck
 * flags decide which file names go into selectedImages; the pager, the page counter and delete all
 * work on that list, and setupPager rebuilds the pager whenever it changes. Closing, going back or
 * deleting the last image returns ImageCheck rebuilt from what remains.
 */
package app.mibevan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import app.permission.PermissionActivity;
import widget.PinchImageView;

public final class PinchPreviewActivity extends PermissionActivity {
    public RelativeLayout closeButton;
    public TextView deleteButton;
    public TextView          countText;
    public boolean[]         imageChecks;
    public ArrayList<String> selectedImages;
    public int selectedCount = 0;
    public ViewPager pager;
    public int       currentPage = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored boolean preference picks between the large and small layouts.
        boolean isLarge = getSharedPreferences("CyvizoHos", MODE_PRIVATE)
                .getBoolean("DeviceWidth", false);
        if (isLarge) {
            setContentView(R.layout.activity_pinch);
        }
        else {
            setContentView(R.layout.activity_pinch_s);
        }

        closeButton = findViewById(R.id.close);
        deleteButton = findViewById(R.id.delete);
        countText = findViewById(R.id.count_text);

        // The close and back handlers write indices 0 and 1, so the array must hold at least two
        // entries; only those two indices map to file names here, while selectedCount counts every
        // true entry.
        imageChecks = getIntent().getBooleanArrayExtra("ImageCheck");
        selectedImages = new ArrayList<>();

        selectedCount = 0;
        for (int i = 0; i < imageChecks.length; i++) {
            if (imageChecks[i])
                ++selectedCount;

            if (i == 0) {
                if (imageChecks[i])
                    selectedImages.add("eyer.png");
            }
            else if (i == 1) {
                if (imageChecks[i])
                    selectedImages.add("eyel.png");
            }
        }
        final int position = getIntent().getIntExtra("position", 0);

        // The requested page is honoured only when both photos are present; with one photo the
        // pager has a single page, so it starts at 0.
        if (selectedCount == 2)
            currentPage = position;
        else
            currentPage = 0;

        pager = findViewById(R.id.pager);
        setupPager();

        // Disabled at once so repeated taps during the 1000 ms delay cannot finish twice. Flags
        // are rebuilt from the file names still listed, e.g. after deleting eyer.png ImageCheck
        // becomes {false, true}.
        closeButton.setOnClickListener(v ->
        {
            closeButton.setEnabled(false);
            handler.postDelayed(() -> {
                imageChecks[0] = false;
                imageChecks[1] = false;

                for (int i = 0; i < selectedImages.size(); ++i)
                {
                    if (selectedImages.get(i).equals("eyer.png"))
                        imageChecks[0] = true;
                    else if (selectedImages.get(i).equals("eyel.png"))
                        imageChecks[1] = true;
                }

                Intent data = new Intent();
                data.putExtra("ImageCheck", imageChecks);

                setResult(RESULT_OK, data);
                finish();
            }, 1000);
        });

        deleteButton.setOnClickListener(v -> {
            // Disabled at once so a second tap within the delay cannot queue another removal.
            deleteButton.setEnabled(false);
            handler.postDelayed(() -> {
            if (currentPage < 0)
                currentPage = 0;

            // Removes the image on the current page; the clamp above keeps the index from being
            // negative.
            selectedImages.remove(currentPage);

            // With nothing left both flags are cleared and the screen closes without the close
            // button's delay.
            if (selectedImages.size() == 0) {
                imageChecks[0] = false;
                imageChecks[1] = false;

                Intent data = new Intent();
                data.putExtra("ImageCheck", imageChecks);

                setResult(RESULT_OK, data);
                finish();
            } else {
                // getCount reads selectedCount, so it must match the list before the pager is
                // rebuilt.
                selectedCount = selectedImages.size();
                // Steps back one page so the pager shows the remaining neighbour: deleting page 1
                // of 2 leaves page 0, and deleting page 0 gives -1, clamped to 0.
                --currentPage;
                if (currentPage < 0) {
                    currentPage = 0;
                }
                setupPager();
                deleteButton.setEnabled(true);
            }
        }, 100);
        });

        if (selectedImages.size() == 1)
            countText.setVisibility(View.GONE);
        else {
            countText.setVisibility(View.VISIBLE);
            countText.setText((currentPage + 1) + "/" + selectedImages.size());
        }
    }

    public final void setupPager() {
        // Each rebuild adds a listener, so older ones are removed first to keep one counter update
        // per page change.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                countText.setText((currentPage + 1) + "/" + selectedImages.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A new adapter is set on every call so all pages are recreated from the current list and
        // count.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return selectedCount;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                PinchImageView imageView = new PinchImageView(PinchPreviewActivity.this);

                File            imageFile = new File(getFilesDir(), selectedImages.get(position));
                // The cached bitmap for this file is dropped so Picasso reads the file again,
                // since a photo saved under the same name may have changed.
                Picasso.get().invalidate(imageFile);
                Picasso.get().load(imageFile).fit().centerCrop().into(imageView);

                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                ((PinchImageView) object).release();
                container.removeView((View) object);
            }

            @Override
            public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            }
        });

        // Setting a new adapter moves the pager to its first page, so the remembered page is
        // selected again.
        pager.setCurrentItem(currentPage);

        // The counter is hidden when one image remains and otherwise shows the 1-based page, e.g.
        // 2/2.
        if (selectedImages.size() == 1)
            countText.setVisibility(View.GONE);
        else {
            countText.setVisibility(View.VISIBLE);
            countText.setText((currentPage + 1) + "/" + selectedImages.size());
        }
    }

    @Override
    public final void onResume() {super.onResume();}

    @Override
    public final void onPause() {super.onPause();}

    @Override
    public final void onBackPressed() {
        // Back does not call the superclass; after 1000 ms it returns the same rebuilt flags as
        // the close button and finishes.
        handler.postDelayed(() -> {
            imageChecks[0] = false;
            imageChecks[1] = false;

            for (int i = 0; i < selectedImages.size(); ++i) {
                if (selectedImages.get(i).equals("eyer.png"))
                    imageChecks[0] = true;
                else if (selectedImages.get(i).equals("eyel.png"))
                    imageChecks[1] = true;
            }

            Intent data = new Intent();
            data.putExtra("ImageCheck", imageChecks);

            setResult(RESULT_OK, data);
            finish();
        }, 1000);
    }
}
