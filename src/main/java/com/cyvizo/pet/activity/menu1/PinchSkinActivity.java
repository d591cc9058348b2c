/*
 * Shows the skin photos the caller marked as present in a swipeable pager of zoomable images and
 * lets the user delete them one at a time, then reports which remain. The caller's four boolean
 * flags become a list of file names. The pager adapter reads that list and the count field, and a
 * page listener keeps the shared position field in step so that delete removes the image on
 * screen. After each removal setupPager rebuilds the adapter. Closing or pressing back turns the
 * names left into the four flags again and returns them, and deleting the last image returns
 * all-false flags at once.
 */
package com.cyvizo.pet.activity.menu1;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;
import com.squareup.picasso.Picasso;

import base.SkinBaseActivity;
import widget.PinchImageView;

import java.io.File;
import java.util.ArrayList;

public class PinchSkinActivity extends SkinBaseActivity {
    public Handler handler =new Handler();
    /**
     * Page count given to the adapter; it is set to fileNames.size() before each setupPager call.
     */
    public int count = 0;
    public RelativeLayout closeLayout;
    public TextView deleteButton, countText;
    public ViewPager pager;
    /**
     * Index of the page on screen; the page listener sets it, and a delete moves it back by one.
     */
    public int position = 0;

    /**
     * Indexed 0 ear, 1 belly, 2 foot, 3 etc; it is read from the "isfile" extra, rewritten in
     * place and sent back under the same key.
     */
    public boolean isFileFlags[];

    public ArrayList<String> fileNames = new ArrayList<>();
    // Number of files present when the screen was opened
    public int fileCount = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(isLargeScreen())
            setContentView(R.layout.activity_skinpinch);
        else
            setContentView(R.layout.activity_skinpinch_s);

        closeLayout = findViewById(R.id.close);
        deleteButton = findViewById(R.id.delete);
        countText = findViewById(R.id.count_text);

        isFileFlags = getIntent().getBooleanArrayExtra("isfile");
        position = getIntent().getIntExtra("position", 0);

        fileNames = new ArrayList<>();
        // Names follow flag order, so pager indexes are list indexes, not flag indexes: flags
        // [false,true,false,true] give [belly.png, etc.png], and page 0 is belly.
        if(isFileFlags[0]) fileNames.add("ear.png");
        if(isFileFlags[1]) fileNames.add("belly.png");
        if(isFileFlags[2]) fileNames.add("foot.png");
        if(isFileFlags[3]) fileNames.add("etc.png");
        count = fileNames.size();
        fileCount = count;
        setupPager();

        closeLayout.setOnClickListener(view->{
            isFileFlags[0] = false;
            isFileFlags[1] = false;
            isFileFlags[2] = false;
            isFileFlags[3] = false;

            // Rebuilds the flags from the names left; remaining counts them to pick the result
            // code.
            int remaining = 0;
            for (int i = 0; i < fileNames.size(); i++) {
                switch (fileNames.get(i)) {
                    case "ear.png":
                        isFileFlags[0] = true;
                        remaining++;
                        break;

                    case "belly.png":
                        isFileFlags[1] = true;
                        remaining++;
                        break;

                    case "foot.png":
                        isFileFlags[2] = true;
                        remaining++;
                        break;

                    case "etc.png":
                        isFileFlags[3] = true;
                        remaining++;
                        break;
                }
            }
            Intent intent = new Intent();
            intent.putExtra("isfile", isFileFlags);

            // With no deletions remaining equals fileCount and the caller gets RESULT_CANCELED;
            // opened with 2 images and one deleted, remaining is 1, so the result is RESULT_OK
            // with one flag set.
            if(fileCount==remaining)
                setResult(RESULT_CANCELED, intent);
            else
                setResult(RESULT_OK, intent);
            finish();
        });

        deleteButton.setOnClickListener(view->{
            // Disabled at once so a second tap within the delay cannot queue another removal.
            deleteButton.setEnabled(false);
            handler.postDelayed(()->{
                if(position < 0)
                    position = 0;
                // Removes the name of the page on screen, which the page listener stored in
                // position.
                fileNames.remove(position);

                if(fileNames.size()==0) {
                    //삭제 됨
                    isFileFlags[0] = false;
                    isFileFlags[1] = false;
                    isFileFlags[2] = false;
                    isFileFlags[3] = false;

                    Intent intent = new Intent();
                    intent.putExtra("isfile", isFileFlags);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    count = fileNames.size();
                    // Steps to the page before the removed one: deleting index 2 of 3 shows index
                    // 1 of the 2 left, and deleting index 0 clamps -1 to 0.
                    position--;
                    if(position < 0) position = 0;
                    // A new adapter is set because count has changed, and the button is enabled
                    // again only after the pager is rebuilt.
                    setupPager();
                    deleteButton.setEnabled(true);
                }
            },10);
        });
    }

    public final void setupPager() {
        pager = findViewById(R.id.pager);
        // setupPager runs again after each delete, so old listeners are cleared first and only one
        // stays attached.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                PinchSkinActivity.this.position = position;
                if(fileNames.size()==1) {
                    countText.setVisibility(View.GONE);
                }
                else {
                    countText.setVisibility(View.VISIBLE);
                    countText.setText((position + 1) + "/" + (fileNames.size()));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The key object for each page is the view itself, since instantiateItem returns
                // the view.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, final int position) {
                PinchImageView imageView = new PinchImageView(PinchSkinActivity.this);
                // Position is the list index, so fileNames must hold count entries whenever the
                // adapter asks for a page.
                File file = new File(getExternalFilesDir("skin"), fileNames.get(position));
                // Dropping Picasso's cached image for this path makes it read the file again, so a
                // file rewritten under the same name shows its new content.
                Picasso.get()
                        .invalidate(file);
                Picasso.get()
                        .load(file)
                        .fit()
                        .centerCrop()
                        .into(imageView);

                container.addView(imageView);
                return imageView;
            }

            @Override
            public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                PinchImageView imageView = (PinchImageView) object;
                imageView.release();
                container.removeView(imageView);
            }
        });

        if(position < 0)
            position = 0;
        // Shows the page from the intent on first open, or the page before a deleted one on later
        // calls.
        pager.setCurrentItem(position);

        // A single image gets no counter; otherwise position 1 of 3 reads "2/3".
        if(fileNames.size()==1) {
            countText.setVisibility(View.GONE);
        }
        else {
            countText.setVisibility(View.VISIBLE);
            countText.setText((position + 1) + "/" + (fileNames.size()));
        }
    }

    @Override
    public final void onBackPressed() {
        // Does the same as the close button: the flags are rebuilt from the names left, and the
        // result code tells whether any image was deleted.
        isFileFlags[0] = false;
        isFileFlags[1] = false;
        isFileFlags[2] = false;
        isFileFlags[3] = false;

        int remaining = 0;
        for (int i = 0; i < fileNames.size(); i++) {
            switch (fileNames.get(i)) {
                case "ear.png":
                    isFileFlags[0] = true;
                    remaining++;
                    break;

                case "belly.png":
                    isFileFlags[1] = true;
                    remaining++;
                    break;

                case "foot.png":
                    isFileFlags[2] = true;
                    remaining++;
                    break;

                case "etc.png":
                    isFileFlags[3] = true;
                    remaining++;
                    break;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("isfile", isFileFlags);

        if(fileCount==remaining)
            setResult(RESULT_CANCELED, intent);
        else
            setResult(RESULT_OK, intent);
        finish();
    }

    @Override public final void onResume() {
        super.onResume();
    }
    @Override public final void onPause() {super.onPause();}
}
