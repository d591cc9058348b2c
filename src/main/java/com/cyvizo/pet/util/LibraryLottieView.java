/*
 * Adds layout attributes for the asset file name, the image asset folder, autoplay and looping to
 * a Lottie animation view. Every constructor passes its attributes to init. init reads them,
 * starts an asynchronous load of the named asset, and plays it once loaded if autoplay is set.
 */
package com.cyvizo.pet.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.cyvizo.pet.R;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieListener;

public class LibraryLottieView extends LottieAnimationView {
    public LibraryLottieView(Context context) {
        super(context);
        init(null);
    }

    public LibraryLottieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LibraryLottieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Called with null from the code-only constructor, in which case it only sets the repeat count
     * to 0.
     */
    public final void init(@Nullable AttributeSet attrs) {
        String assetName = null;
        String imageAssetFolder = null;
        boolean autoPlay = false;
        boolean loop = false;

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LibraryLottieView);
            assetName = a.getString(R.styleable.LibraryLottieView_lottie_assetFileName);
            imageAssetFolder = a.getString(R.styleable.LibraryLottieView_lottie_imageAssetsFolder);
            autoPlay = a.getBoolean(R.styleable.LibraryLottieView_lottie_autoPlay, false);
            loop = a.getBoolean(R.styleable.LibraryLottieView_lottie_loop, false);
            // The TypedArray is recycled right after the four values are read from it.
            a.recycle();
        }

        if (assetName != null) {
            // Copied into a final local so the anonymous listener can capture it.
            final boolean playOnLoad = autoPlay;
            // The composition arrives after the constructor returns, so playback can start only
            // inside this listener, once setComposition has run.
            LottieCompositionFactory.fromAsset(getContext(), assetName).addListener(new LottieListener<LottieComposition>() {
                @Override
                public void onResult(LottieComposition result) {
                    setComposition(result);
                    if (playOnLoad) {
                        playAnimation();
                    }
                }
            });
        }

        if (imageAssetFolder != null) {
            setImageAssetsFolder(imageAssetFolder);
        }

        // INFINITE repeats without end, while 0 plays the animation once.
        setRepeatCount(loop ? LottieDrawable.INFINITE : 0);
    }
}
