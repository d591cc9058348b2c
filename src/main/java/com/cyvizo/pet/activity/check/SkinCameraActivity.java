/*
 * Runs a CameraX screen that photographs up to four body areas (ear, belly, foot, etc) one at a
 * time, uploads the saved images as one multipart request, and shows the parsed result in a pager
 * inside a bottom sheet. The required areas are read through hasEar() to hasEtc(). A selection
 * popup edits the pending earSelected-style toggles and writes them back through setEarSelected()
 * and its siblings. The per-area flags earPhotoTaken to etcPhotoTaken are the shared state that
 * capture, retake, review and upload all read, and the next target is the first required area in
 * ear, belly, foot, etc order that still lacks a photo. inputLocked, captureBusy and the two
 * cooldown flags are cleared by delayed posts on handler, so taps arriving inside those windows
 * are dropped.
 */
package com.cyvizo.pet.activity.check;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.mibevan.DiagnosisCallback;
import app.mibevan.LoadingCountDownTimer;
import app.mibevan.PageChangeListener;
import app.mibevan.SkinCountDownTimer;
import app.mibevan.SkinPagerAdapter;
import app.common.DialogHelper;
import app.common.SessionStore;
import launcher.EyeCheckLauncher;
import util.CaptureController;
import network.ProgressRequestBody;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.menu1.PinchSkinActivity;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.common.util.concurrent.ListenableFuture;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * handler, activity, permissions, permissionRequestCode, hasAllPermissions(), isLargeScreen(),
 * takeScreenshot() and the hasEar()/setEarSelected() family are not declared in this class, so
 * they reach it through BaseCameraActivity.
 */
public class SkinCameraActivity extends BaseCameraActivity {

    public PreviewView viewFinder;
    /**
     * Its mode is set to 0 on the UI thread just before the screenshot that accompanies each
     * shutter release.
     */
    public CaptureController photoCaptureState = new CaptureController();

    public LinearLayout guideButton, bottomErrorDiagPopup, refreshButton, popGuideButton,
            cameraEnableButton, dotsIndicatorParent, popSkinAllSelect;
    public LinearLayout skinMenu1Parent, skinMenu2Parent, skinMenu3Parent, skinMenu4Parent;
    public LinearLayout cameraAllowView;
    public ImageView skinMenu1Now,skinMenu2Now, skinMenu3Now, skinMenu4Now, flashImage,
            skinMenu1, skinMenu2, skinMenu3, skinMenu4, skinMenu5Now, skinMenuRefresh, noiseView;
    public ImageView selectSkin1, selectSkin2, selectSkin3, selectSkin4;
    public ImageView petPhotoView, captureButton;
    public TextView closeButton, focusMentView, popSkinSelectYes, loadingMentView, errorDiagConfirm, petNameView;
    public RelativeLayout pickCompleteView, flashButton, frontChangeButton, loadingParentView, noiseViewParent,
            popSkinSelectNo;
    public MaterialCardView sendButton, pickCardView;

    /**
     * Target file of the capture in progress. It is nulled on every shutter release and then
     * created for the first pending area, and onImageSaved reads its name back to find the written
     * picture before renaming it.
     */
    public File photoFile = null;

    // Capture 중복클릭 방지
    public boolean captureBusy = false;
    /**
     * While true, shutter releases, resetSkinSelection and the popup refresh button return at
     * once. It is cleared by delayed posts (1000 ms after resume or an activity result, 600 ms
     * after a reset) or directly when the result sheet is confirmed.
     */
    public boolean inputLocked = false;



    /**
     * Rebuilt on every bind so it picks up the current display rotation; the shutter listener uses
     * whichever instance was built last.
     */
    public ImageCapture imageCapture;
    /**
     * Stays null until the delayed bindToLifecycle call in bindCameraUseCases has run, and is
     * replaced on every rebind after a lens switch.
     */
    public Camera camera;


    /**
     * The single worker thread on which ImageCapture saves pictures. The saved callback runs here,
     * which is why it re-posts to the main looper before touching views. It is shut down in
     * onDestroy.
     */
    public final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();


    /**
     * Accumulated pinch scale. It is reset to 1 on every resume and clamped to the range 0.1 to
     * 5.0 by ZoomScaleListener.
     */
    public float zoomRatio = 1f;
    /**
     * Created in onResume and fed from onTouchEvent; it forwards pinch gestures to
     * ZoomScaleListener.
     */
    public ScaleGestureDetector scaleDetector;
    /**
     * A new thread is started in each onResume and quit and joined in onPause, so one exists per
     * resumed period.
     */
    public HandlerThread inferenceThread;

    /**
     * Blocks torch toggles for 500 ms after a tap, and while it is set it also blocks switching
     * lenses.
     */
    public boolean flashCooldown = false;
    /**
     * Blocks a second lens switch for 2000 ms after a switch.
     */
    public boolean frontSwitchCooldown = false;
    /**
     * Chooses the front lens in bindCameraUseCases when true. Every resume sets it back to false,
     * so returning to the screen binds the back lens; while it is true the flash button does
     * nothing.
     */
    public boolean frontCameraActive = false;



    /**
     * Set in onImageSaved once the picture has been renamed to its fixed file (ear.png, belly.png,
     * foot.png, etc.png). Cleared by resetSkinSelection, by a review result whose isfile entry is
     * false, and for areas named in a diagnosis result.
     */
    public boolean earPhotoTaken = false, bellyPhotoTaken = false, footPhotoTaken = false, etcPhotoTaken = false;
    /**
     * An area counts as complete when it is not required or already has a photo. All four true
     * switches the screen to its send state; they are recomputed after each capture, in
     * resetSkinSelection and in refreshSkinState.
     */
    public boolean earComplete = false, bellyComplete = false, footComplete = false, etcComplete = false;

    public CircularProgressIndicator loadingProgressBar;

    public ImageView focusView;
    /**
     * Read from the "petType", "petName" and "petPhoto" extras in onCreate; petName falls back to
     * a default when missing and is formatted into the loading title.
     */
    public String petName, petPhotoUrl, petType;

    public RelativeLayout activityGuideSkin1, activityGuideSkin2, activityGuideSkin3, activityGuideSkin4, activityGuideSkin5;
    public LottieAnimationView handLoading1Skin, handLoading2Skin, handLoading3Skin, handLoading4Skin, checkLoadingAnim, checkLoadingCatAnim;

    public TextView guideSkin1Txt, guideSkin2Txt, guideSkin3Txt, guideSkin4Txt, guideSkin51Txt;

    /**
     * Drives bottomErrorDiagPopup, which parseDiagnosisResult expands and the confirm button
     * collapses.
     */
    public BottomSheetBehavior<LinearLayout> bottomSheetBehavior;
    public View backgroundView;


    public ViewPager viewPager;
    /**
     * Result entries whose first element is EAR, BELLY, FOOT or ETC, in the order the response
     * lists them.
     */
    public ArrayList<JSONArray> skinItems;

    /**
     * Pending toggles of the selection popup. They decide menu visibility and the summary text at
     * once, but become the required areas only when the selection is confirmed and passed to
     * setEarSelected() and its siblings.
     */
    public boolean earSelected, bellySelected, footSelected, etcSelected;
    /**
     * Whether the last diagnosis result listed that area. Confirming the result sheet clears the
     * photo of each listed area so that it has to be taken again.
     */
    public boolean hasEarItem, hasBellyItem, hasFootItem, hasEtcItem;
    public RelativeLayout popSkinSelectView;
    /**
     * Both arrays are sized to the number of recognised result items in parseDiagnosisResult and
     * are not filled in this class.
     */
    public ImageView[] photoOverlays;
    public ImageView[] sampleOverlays;
    public TextView loadingTitleMent;
    public TextView loadingPercentMent;

    public FrameLayout screenShotLayout;


    public SkinCountDownTimer progressTimer;
    public LoadingCountDownTimer loadingTimer;
    /**
     * Set to 5000 in startCountDown once the upload body is fully written, which equals the
     * progress value the upload listener reaches at 100 percent (100 * 100 / 2).
     */
    public int progressValue;



    /**
     * Answers the dialog shown when the popup is closed before any selection was stored. Code 0
     * selects all four areas, hides the popup, stores them, marks a selection as made under
     * "SkinSelect" and refreshes the menus. Any other code changes nothing, so the popup stays
     * open.
     */
    public final DialogHelper.ResultCallback skinSelectCallback = new DialogHelper.ResultCallback() {
        @Override
        public void onResult(int code) {
            if (code == 0) {
                popSkinSelectView.setVisibility(View.GONE);

                new EyeCheckLauncher(activity).setFlag("SkinSelect", true);

                earSelected = true;
                bellySelected = true;
                footSelected = true;
                etcSelected = true;

                // The fields feed the popup and the menus, while the setters pass the same choice
                // to the hasEar() family, so both are written.
                setEarSelected(true);
                setBellySelected(true);
                setFootSelected(true);
                setEtcSelected(true);

                // Every toggle image is shown as checked to match the four fields just set.
                selectSkin1.setBackgroundResource(R.drawable.common_check_skin_1_check);
                selectSkin2.setBackgroundResource(R.drawable.common_check_skin_2_check);
                selectSkin3.setBackgroundResource(R.drawable.common_check_skin_3_check);
                selectSkin4.setBackgroundResource(R.drawable.common_check_skin_4_check);
                refreshSkinState();
            }
        }
    };


    /**
     * Shared by the close button and back press: code 0 from the exit confirmation finishes the
     * screen, any other code leaves it open.
     */
    public final DialogHelper.ResultCallback finishOnConfirm = code -> {
        if (code == 0) finish();
    };

    public final DialogHelper.ResultCallback noopCallback = code -> { /* no-op */ };


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLargeScreen()) {
            setContentView(R.layout.activity_skincamera);
        } else {
            setContentView(R.layout.activity_skincamera_s);
        }

        screenShotLayout = findViewById(R.id.ScreenShotLayout);

        // petType has to be present, because initViews compares it with equals to choose between
        // the dog and cat visuals.
        petType = getIntent().getStringExtra("petType");
        petName = getIntent().getStringExtra("petName");
        petPhotoUrl = getIntent().getStringExtra("petPhoto");

        // Without a name extra, a fixed default name is used for the header and the loading title.
        if(petName == null) {
            petName = "강아지";
        }


        // Cleared before the views are wired so the first taps are not swallowed by a lock left
        // over from an earlier instance state.
        inputLocked = false;

        initViews();
    }

    @Override
    public final void onResume() {
        super.onResume();
        inferenceThread = new HandlerThread("inference");
        inferenceThread.start();

        // Taps during the first second after returning are ignored, which covers a touch that is
        // still in progress when the screen comes back.
        handler.postDelayed(() -> inputLocked = false, 1000);

        frontCameraActive = false;


        // Buttons disabled before launching the guide or review screen are enabled again here as
        // well as in onActivityResult.
        guideButton.setEnabled(true);
        skinMenu1.setEnabled(true);
        skinMenu2.setEnabled(true);
        skinMenu3.setEnabled(true);
        skinMenu4.setEnabled(true);


        zoomRatio = 1f;
        // A fresh detector and listener are made each time, after zoomRatio has been reset to 1.
        scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());

        if(hasAllPermissions()) {
            frontCameraActive = false;
            // The focus frame and hint stay hidden while the all-photos-taken view is showing.
            if(pickCompleteView.getVisibility() != View.VISIBLE) {
                focusMentView.setVisibility(View.VISIBLE);
                focusView.setVisibility(View.VISIBLE);
            }

            noiseViewParent.setVisibility(View.GONE);
            noiseView.clearAnimation();
            cameraAllowView.setVisibility(View.GONE);

            // The bind is posted on viewFinder with a 10 ms delay instead of being called directly
            // from onResume.
            viewFinder.postDelayed(this::startCamera, 10);
        }else{
            // Without permission, an animated noise background and the allow prompt replace the
            // preview. The noise view's background has to be an AnimationDrawable, or the cast
            // below fails.
            noiseViewParent.setVisibility(View.VISIBLE);
            cameraAllowView.setVisibility(View.VISIBLE);
            focusView.setVisibility(View.GONE);

            focusMentView.setText("");
            focusMentView.setVisibility(View.GONE);
            AnimationDrawable noiseAnimation = (AnimationDrawable) noiseView.getBackground();
            noiseAnimation.start();
        }
    }

    @Override
    public final synchronized void onPause() {
        super.onPause();

        try {

            inferenceThread.quitSafely();
            inferenceThread.join();
            inferenceThread = null;

        } catch (NullPointerException | InterruptedException e) {

            e.getStackTrace();

        }
    }

    @Override
    public final void onDestroy() {


        try {
            if(pickCompleteView.getVisibility() != View.VISIBLE) {
                if (loadingTimer != null) {
                    loadingTimer.cancel();
                }
                if (progressTimer != null) {
                    // progressTimer receives its finish callback before it is cancelled.
                    progressTimer.onFinish();
                    progressTimer.cancel();
                }
            }
        }catch (StackOverflowError e) {
            e.getStackTrace();
        }

        cameraExecutor.shutdown();
        super.onDestroy();
    }



    /**
     * Looks up every view, loads the pet header, sets the menu state from the required areas,
     * wires the listeners, and then starts either the five-page guide (first run) or the selection
     * popup (guide already seen). initClickListeners is called only after the views it touches
     * have been found.
     */
    public final void initViews(){
        focusView = findViewById(R.id.focusview);

        checkLoadingAnim = findViewById(R.id.check_loading);
        checkLoadingCatAnim = findViewById(R.id.check_loading_cat);


        // "DOG" shows the dog loading animation; any other value shows the cat one.
        if(petType.equals("DOG")) {
            checkLoadingAnim.setVisibility(View.VISIBLE);
            checkLoadingCatAnim.setVisibility(View.GONE);
        }else {
            checkLoadingAnim.setVisibility(View.GONE);
            checkLoadingCatAnim.setVisibility(View.VISIBLE);
        }

        loadingProgressBar = findViewById(R.id.loading_progressbar);
        loadingTitleMent = findViewById(R.id.loading_title_ment);
        loadingPercentMent = findViewById(R.id.loading_percent);
        viewPager = findViewById(R.id.viewpager);
        dotsIndicatorParent = findViewById(R.id.dots_indicator_parentview);

        petPhotoView = findViewById(R.id.pet_photo);
        petNameView = findViewById(R.id.pet_name);
        closeButton = findViewById(R.id.close);

        // petName is never null here because onCreate supplies a default.
        if(petName != null) {
            petNameView.setText(petName);
        }

        // && binds tighter than ||, so this holds for a non-empty string extra or for a nonzero
        // int extra. A string extra read with getIntExtra yields the default 0, so a photo given
        // as a drawable id is caught by the second test.
        if (petPhotoUrl != null && !petPhotoUrl.equals("") || getIntent().getIntExtra("petPhoto", 0) != 0) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("petPhoto")) {
                Object photoValue = extras.get("petPhoto");

                // A String value is loaded as an image address and an Integer as a drawable
                // resource. Both skip Picasso's memory and disk caches, so a replaced image at the
                // same address is fetched again.
                if (photoValue instanceof String) {
                    String petPhotoUrl = (String) photoValue;
                    Picasso.get()
                        .load(petPhotoUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .fit()
                        .centerCrop()
                        .into(petPhotoView);
                } else if (photoValue instanceof Integer) {
                    int drawableResId = (int) photoValue;
                    Picasso.get()
                        .load(drawableResId)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .fit()
                        .centerCrop()
                        .into(petPhotoView);
                }
            }
        } else {
            // Without a photo extra, a stock dog or cat picture is shown according to petType.
            if(petType.equals("DOG")) {
                Picasso.get().load(R.drawable.dog_none_3).fit().centerCrop().into(petPhotoView);
            }else {
                Picasso.get().load(R.drawable.cat_none_3).fit().centerCrop().into(petPhotoView);
            }
        }

        popGuideButton = findViewById(R.id.pop_guide_btn);
        viewFinder = findViewById(R.id.view_finder);
        skinMenu1Parent = findViewById(R.id.skin_menu1_parent);
        skinMenu2Parent = findViewById(R.id.skin_menu2_parent);
        skinMenu3Parent = findViewById(R.id.skin_menu3_parent);
        skinMenu4Parent = findViewById(R.id.skin_menu4_parent);
        skinMenu1Now = findViewById(R.id.skin_menu1_now);
        skinMenu2Now = findViewById(R.id.skin_menu2_now);
        skinMenu3Now = findViewById(R.id.skin_menu3_now);
        skinMenu4Now = findViewById(R.id.skin_menu4_now);
        skinMenu1 = findViewById(R.id.skin_menu1);
        skinMenu2 = findViewById(R.id.skin_menu2);
        skinMenu3 = findViewById(R.id.skin_menu3);
        skinMenu4 = findViewById(R.id.skin_menu4);
        skinMenu5Now = findViewById(R.id.skin_menu5_now);
        skinMenuRefresh = findViewById(R.id.skin_menu_refresh);
        focusMentView = findViewById(R.id.focus_ment);
        pickCompleteView = findViewById(R.id.pick_completeview);
        refreshButton = findViewById(R.id.refresh_btn);
        cameraEnableButton = findViewById(R.id.camera_enable_btn);
        flashButton = findViewById(R.id.flash_btn);
        flashImage = findViewById(R.id.flash_image);
        pickCardView = findViewById(R.id.pickcardview);
        captureButton = findViewById(R.id.capture_button);
        sendButton = findViewById(R.id.send_btn);
        frontChangeButton = findViewById(R.id.front_change_btn);
        guideButton = findViewById(R.id.guide_btn);
        loadingParentView = findViewById(R.id.loadingparentview);
        // The empty listener makes the loading overlay clickable, so taps on it stop there instead
        // of reaching the buttons underneath during the upload.
        loadingParentView.setOnClickListener(v -> {

        });

        loadingMentView = findViewById(R.id.loading_ment);
        noiseView = findViewById(R.id.noiseview);
        noiseViewParent = findViewById(R.id.noiseview_parent);
        bottomErrorDiagPopup = findViewById(R.id.bottom_error_diagpopup);
        errorDiagConfirm = findViewById(R.id.error_diag_confirm);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomErrorDiagPopup);

        backgroundView = findViewById(R.id.bg);
        cameraAllowView = findViewById(R.id.camera_allow_view);

        // The menus are put in a neutral state first: no indicator, the ear icon in its "on"
        // drawable, the others "off", and every entry hidden until the required areas are known.
        skinMenu1Now.setVisibility(View.INVISIBLE);
        skinMenu2Now.setVisibility(View.INVISIBLE);
        skinMenu3Now.setVisibility(View.INVISIBLE);
        skinMenu4Now.setVisibility(View.INVISIBLE);

        skinMenu1.setImageResource(R.drawable.common_check_skin_1_on);
        skinMenu2.setImageResource(R.drawable.common_check_skin_2_off);
        skinMenu3.setImageResource(R.drawable.common_check_skin_3_off);
        skinMenu4.setImageResource(R.drawable.common_check_skin_4_off);

        skinMenu1Parent.setVisibility(View.GONE);
        skinMenu2Parent.setVisibility(View.GONE);
        skinMenu3Parent.setVisibility(View.GONE);
        skinMenu4Parent.setVisibility(View.GONE);

        boolean skinSelected = activity.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE)
                .getBoolean("SkinSelect", false);
        // On first entry no selection has been stored, so all four required areas are cleared and
        // the popup has to be used before anything can be captured.
        if (!skinSelected) {
            // 첫 진입 - 기본 선택값 설정
            setEarSelected(false);
            setBellySelected(false);
            setFootSelected(false);
            setEtcSelected(false);
        }

        // Only the first required area, in ear, belly, foot, etc order, gets the "current"
        // indicator and the "on" icon.
        if (hasEar() == true) {
            skinMenu1Now.setVisibility(View.VISIBLE);
            skinMenu1.setImageResource(R.drawable.common_check_skin_1_on);
        } else if (hasBelly() == true) {
            skinMenu2Now.setVisibility(View.VISIBLE);
            skinMenu2.setImageResource(R.drawable.common_check_skin_2_on);
        } else if (hasFoot() == true) {
            skinMenu3Now.setVisibility(View.VISIBLE);
            skinMenu3.setImageResource(R.drawable.common_check_skin_3_on);
        } else if (hasEtc() == true) {
            skinMenu4Now.setVisibility(View.VISIBLE);
            skinMenu4.setImageResource(R.drawable.common_check_skin_4_on);
        }

        // Unlike the highlight above, each required area gets its menu entry shown.
        if (hasEar() == true) skinMenu1Parent.setVisibility(View.VISIBLE);
        if (hasBelly() == true) skinMenu2Parent.setVisibility(View.VISIBLE);
        if (hasFoot() == true) skinMenu3Parent.setVisibility(View.VISIBLE);
        if (hasEtc() == true) skinMenu4Parent.setVisibility(View.VISIBLE);

        // The popup toggles start as a copy of the required areas.
        earSelected = hasEar();
        bellySelected = hasBelly();
        footSelected = hasFoot();
        etcSelected = hasEtc();

        popSkinSelectView = findViewById(R.id.pop_skin_selectview);

        initClickListeners();

        activityGuideSkin1 = findViewById(R.id.activity_guide_skin1);
        handLoading1Skin = findViewById(R.id.handloading1_skin);
        guideSkin1Txt = findViewById(R.id.guide_skin1_txt);

        activityGuideSkin2 = findViewById(R.id.activity_guide_skin2);
        handLoading2Skin = findViewById(R.id.handloading2_skin);
        guideSkin2Txt = findViewById(R.id.guide_skin2_txt);

        activityGuideSkin3 = findViewById(R.id.activity_guide_skin3);
        handLoading3Skin = findViewById(R.id.handloading3_skin);
        guideSkin3Txt = findViewById(R.id.guide_skin3_txt);


        activityGuideSkin4 = findViewById(R.id.activity_guide_skin4);
        handLoading4Skin = findViewById(R.id.handloading4_skin);
        guideSkin4Txt = findViewById(R.id.guide_skin4_txt);


        activityGuideSkin5 = findViewById(R.id.activity_guide_skin5);
        guideSkin51Txt = findViewById(R.id.guide_skin5_1_txt);

        // From API 24 the guide texts are parsed with the legacy HTML mode; older versions use the
        // one-argument fromHtml.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            guideSkin1Txt.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_9), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            guideSkin2Txt.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_10), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            guideSkin3Txt.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_11), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            guideSkin4Txt.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_12), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            guideSkin51Txt.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_13), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        }else {
            guideSkin1Txt.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_9)));
            guideSkin2Txt.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_10)));
            guideSkin3Txt.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_11)));
            guideSkin4Txt.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_12)));
            guideSkin51Txt.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_13)));
        }


        // The first guide animation loops from the start. Each page click reveals the next page,
        // starts its looping animation and cancels the previous one.
        handLoading1Skin.setRepeatCount(LottieDrawable.INFINITE);
        handLoading1Skin.playAnimation();

        // Leaving guide page 1 also hides the selection popup, the focus frame and the send
        // button, and shows the shutter card.
        activityGuideSkin1.setOnClickListener(v -> {
            popSkinSelectView.setVisibility(View.GONE);
            activityGuideSkin2.setVisibility(View.VISIBLE);
            activityGuideSkin1.setVisibility(View.GONE);

            handLoading2Skin.setRepeatCount(LottieDrawable.INFINITE);
            handLoading2Skin.playAnimation();

            if (handLoading1Skin != null && handLoading1Skin.isAnimating()) {
                handLoading1Skin.cancelAnimation();
            }
            focusView.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            pickCardView.setVisibility(View.VISIBLE);

        });

        activityGuideSkin2.setOnClickListener(v -> {

            activityGuideSkin3.setVisibility(View.VISIBLE);
            activityGuideSkin2.setVisibility(View.GONE);

            handLoading3Skin.setRepeatCount(LottieDrawable.INFINITE);
            handLoading3Skin.playAnimation();

            if (handLoading2Skin != null && handLoading2Skin.isAnimating()) {
                handLoading2Skin.cancelAnimation();
            }


        });


        activityGuideSkin3.setOnClickListener(v -> {

            activityGuideSkin4.setVisibility(View.VISIBLE);
            activityGuideSkin3.setVisibility(View.GONE);

            handLoading4Skin.setRepeatCount(LottieDrawable.INFINITE);
            handLoading4Skin.playAnimation();

            if (handLoading3Skin != null && handLoading3Skin.isAnimating()) {
                handLoading3Skin.cancelAnimation();
            }


        });
        // Page 5 has no animation, so only page 4's animation is cancelled here.
        activityGuideSkin4.setOnClickListener(v -> {

            activityGuideSkin5.setVisibility(View.VISIBLE);
            activityGuideSkin4.setVisibility(View.GONE);


            if (handLoading4Skin != null && handLoading4Skin.isAnimating()) {
                handLoading4Skin.cancelAnimation();
            }


        });
        // Tapping the last page ends the guide and opens the selection flow.
        activityGuideSkin5.setOnClickListener(this::onGuideFinished);

        // The "GuildSkin" key is read exactly as onGuideFinished writes it, and decides whether
        // the guide is skipped.
        boolean guideShown = activity.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE)
                .getBoolean("GuildSkin", false);
        if (guideShown) {
            // Returning users go straight to the popup setup. The popup opens only when no area is
            // required yet, and skinMenu5Now is flashed for 6 seconds as a hint.
            initSkinPopup();

            if(hasEar() || hasBelly() || hasFoot() || hasEtc()) {
                popSkinSelectView.setVisibility(View.GONE);
            } else {
                popSkinSelectView.setVisibility(View.VISIBLE);
            }

            skinMenu5Now.setVisibility(View.VISIBLE);
            handler.postDelayed(() -> {
                if(skinMenu5Now != null) {
                    skinMenu5Now.setVisibility(View.INVISIBLE);
                }
            }, 6000);


            // The send button stays hidden until every required area has a photo.
            sendButton.setVisibility(View.INVISIBLE);


        } else {

            // On the first run, the popup and guide page 1 are shown, and all four menu entries
            // are made visible behind the guide.
            popSkinSelectView.setVisibility(View.VISIBLE);


            activityGuideSkin1.setVisibility(View.VISIBLE);

            skinMenu1Parent.setVisibility(View.VISIBLE);
            skinMenu2Parent.setVisibility(View.VISIBLE);
            skinMenu3Parent.setVisibility(View.VISIBLE);
            skinMenu4Parent.setVisibility(View.VISIBLE);

        }

       popGuideButton.setOnClickListener(new GuideClickListener(SkinCameraActivity.this));
        
    }

    /**
     * Wires the close, send, refresh, flash, lens switch, guide, permission, bottom-sheet and four
     * area-menu handlers. The area menus open PinchSkinActivity with the list of taken photos and
     * the index of the tapped one.
     */
    public final void initClickListeners(){

        // Counts required areas that already have a photo. With none, the screen closes at once;
        // otherwise a confirmation appears, and finishOnConfirm closes it on code 0. Example: only
        // a belly photo taken and belly required gives 0+1+0+0 = 1, so the dialog is shown.
        closeButton.setOnClickListener(v -> {
            int earOk    = (earPhotoTaken && hasEar()) ? 1 : 0;
            int bellyOk  = (bellyPhotoTaken && hasBelly()) ? 1 : 0;
            int footOk   = (footPhotoTaken && hasFoot()) ? 1 : 0;
            int etcOk    = (etcPhotoTaken && hasEtc()) ? 1 : 0;
            if (earOk + bellyOk + footOk + etcOk == 0) finish();
            else DialogHelper.showConfirmDialog(this, getString(R.string.camera_process_title_ment), getString(R.string.camera_process_ment), getString(R.string.camera_exit), getString(R.string.common_cancel), finishOnConfirm);
        });



        // Locks input and disables the button before the upload starts; the confirm button of the
        // result sheet is what enables it again.
        sendButton.setOnClickListener(view -> {
            inputLocked = true;
            sendButton.setEnabled(false);
            try {
                uploadSkinImages();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });

        // Starts the capture sequence over, subject to resetSkinSelection's own lock.
        refreshButton.setOnClickListener(view -> {

            resetSkinSelection();

        });

        // Without permission only a toast is shown. With the front lens active, taps are ignored.
        flashButton.setOnClickListener(v -> {
            if(!hasAllPermissions()) {
                Toast.makeText(SkinCameraActivity.this,  getResources().getString(R.string.camera_on), Toast.LENGTH_SHORT).show();
            }else {
                if (frontCameraActive) {
                    return;
                }

                // The clear is posted before the cooldown test, so every tap, accepted or not,
                // schedules a reset 500 ms later.
                handler.postDelayed(() -> flashCooldown = false, 500);
                if (flashCooldown) {
                    return;
                }
                flashCooldown = true;
                // A torch state with no value counts as off, so such a tap turns the torch on.
                if (camera.getCameraInfo().getTorchState().getValue() != null &&
                        camera.getCameraInfo().getTorchState().getValue() != TorchState.OFF) {
                    cameraControl.enableTorch(false);
                    flashImage.setBackgroundResource(R.drawable.common_2_icon_flash_off);
                } else {
                    cameraControl.enableTorch(true);
                    flashImage.setBackgroundResource(R.drawable.common_2_icon_flash_on);
                }
            }
        });

        // Blocked while either cooldown runs. Flips the lens flag, rebinds through startCamera,
        // and starts a 2 second cooldown.
        frontChangeButton.setOnClickListener(v -> {
            if(!hasAllPermissions()) {
                Toast.makeText(SkinCameraActivity.this,  getResources().getString(R.string.camera_on), Toast.LENGTH_SHORT).show();
            }else {

                if (flashCooldown || frontSwitchCooldown) {
                    return;
                }
                frontSwitchCooldown = true;
                handler.postDelayed(() -> frontSwitchCooldown = false, 2000);

                frontCameraActive = !frontCameraActive;
                startCamera();

                // The new camera is bound about 100 ms after the provider is ready, so the icon is
                // synced to its torch state one second later.
                handler.postDelayed(() -> {
                    if (camera.getCameraInfo().getTorchState().getValue() != null &&
                            camera.getCameraInfo().getTorchState().getValue() != TorchState.OFF) {
                        flashImage.setBackgroundResource(R.drawable.common_2_icon_flash_on);
                    } else {
                        flashImage.setBackgroundResource(R.drawable.common_2_icon_flash_off);
                    }
                }, 1000);
            }
        });



        // Disabled until onActivityResult so that a double tap cannot open the guide twice; 8001
        // is the request code the result arrives with.
        guideButton.setOnClickListener(v -> {
            guideButton.setEnabled(false);
            Intent intent = new Intent(SkinCameraActivity.this, ReactGuidInfoActivity.class);
            intent.putExtra("isSkin", true);
            startActivityForResult(intent, 8001);

        });


        cameraEnableButton.setOnClickListener(view -> {
            // onRequestPermissionsResult matches on the same permissionRequestCode field.
            ActivityCompat.requestPermissions(SkinCameraActivity.this, permissions, permissionRequestCode);
        });

        // Dims the screen behind the result sheet: the background's alpha follows slideOffset
        // while it moves, and the background is hidden once the sheet is collapsed.
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if(newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    backgroundView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                backgroundView.setVisibility(View.VISIBLE);
                backgroundView.setAlpha(slideOffset);
            }
        });


        // Opens the review screen on the ear photo. isfile marks which of the four areas have a
        // photo and imageCount counts them; position is 0 because ear comes first. Here isfile[0]
        // depends only on hasEar(), while the other entries also need their photo flag.
        skinMenu1.setOnClickListener(view -> {

            if(earPhotoTaken) {
                skinMenu1.setEnabled(false);
                int imageCount = 0;
                boolean[] isfile = new boolean[4];

                if (hasEar()) {
                    isfile[0] = true;
                    imageCount++;
                } else isfile[0] = false;
                if (bellyPhotoTaken && hasBelly()) {
                    isfile[1] = true;
                    imageCount++;
                } else isfile[1] = false;
                if (footPhotoTaken && hasFoot()) {
                    isfile[2] = true;
                    imageCount++;
                } else isfile[2] = false;
                if (etcPhotoTaken && hasEtc()) {
                    isfile[3] = true;
                    imageCount++;
                } else isfile[3] = false;

                inputLocked = true;
                Intent intent = new Intent(SkinCameraActivity.this, PinchSkinActivity.class);
                intent.putExtra("imageCount", imageCount);
                intent.putExtra("position", 0);
                intent.putExtra("orientation", "ear");
                intent.putExtra("isfile", isfile);
                startActivityForResult(intent, 5005);
            }
        });

        // position counts the taken photos ahead of belly, so it is 1 when an ear photo exists and
        // 0 otherwise.
        skinMenu2.setOnClickListener(view -> {
            if(bellyPhotoTaken && hasBelly()) {
                skinMenu2.setEnabled(false);
                int imageCount = 0;
                int position = 0;
                boolean[] isfile = new boolean[4];

                if (earPhotoTaken && hasEar()) {
                    isfile[0] = true;
                    imageCount++;
                    position++;
                } else isfile[0] = false;
                if (bellyPhotoTaken && hasBelly()) {
                    isfile[1] = true;
                    imageCount++;
                } else isfile[1] = false;
                if (footPhotoTaken && hasFoot()) {
                    isfile[2] = true;
                    imageCount++;
                } else isfile[2] = false;
                if (etcPhotoTaken && hasEtc()) {
                    isfile[3] = true;
                    imageCount++;
                } else isfile[3] = false;

                inputLocked = true;
                Intent intent = new Intent(SkinCameraActivity.this, PinchSkinActivity.class);
                intent.putExtra("imageCount", imageCount);
                intent.putExtra("position", position);
                intent.putExtra("orientation", "belly");
                intent.putExtra("isfile", isfile);
                startActivityForResult(intent, 5005);
            }
        });

        // Example: ear and foot taken, belly not, etc not required gives isfile
        // {true,false,true,false}, imageCount 2 and position 1, which is foot's index among the
        // taken photos.
        skinMenu3.setOnClickListener(view -> {
            if(footPhotoTaken) {
                skinMenu3.setEnabled(false);
                int imageCount = 0;

                int position = 0;
                boolean[] isfile = new boolean[4];

                if (earPhotoTaken && hasEar()) {
                    isfile[0] = true;
                    imageCount++;
                    position++;
                } else isfile[0] = false;
                if (bellyPhotoTaken && hasBelly()) {
                    isfile[1] = true;
                    imageCount++;
                    position++;
                } else isfile[1] = false;
                if (footPhotoTaken && hasFoot()) {
                    isfile[2] = true;
                    imageCount++;
                } else isfile[2] = false;
                if (etcPhotoTaken && hasEtc()) {
                    isfile[3] = true;
                    imageCount++;
                } else isfile[3] = false;

                inputLocked = true;
                Intent intent = new Intent(SkinCameraActivity.this, PinchSkinActivity.class);
                intent.putExtra("imageCount", imageCount);
                intent.putExtra("position", position);
                intent.putExtra("orientation", "foot");
                intent.putExtra("isfile", isfile);
                startActivityForResult(intent, 5005);
            }
        });
        // position counts taken ear, belly and foot photos, so etc is last. Example: all four
        // taken gives imageCount 4 and position 3.
        skinMenu4.setOnClickListener(view -> {
            if(etcPhotoTaken) {
                skinMenu4.setEnabled(false);
                int imageCount = 0;
                int position = 0;
                boolean[] isfile = new boolean[4];

                if (earPhotoTaken && hasEar()) {
                    isfile[0] = true;
                    imageCount++;
                    position++;
                } else isfile[0] = false;
                if (bellyPhotoTaken && hasBelly()) {
                    isfile[1] = true;
                    imageCount++;
                    position++;
                } else isfile[1] = false;
                if (footPhotoTaken && hasFoot()) {
                    isfile[2] = true;
                    imageCount++;
                    position++;
                } else isfile[2] = false;
                if (etcPhotoTaken && hasEtc()) {
                    isfile[3] = true;
                    imageCount++;
                } else isfile[3] = false;

                inputLocked = true;
                Intent intent = new Intent(SkinCameraActivity.this, PinchSkinActivity.class);
                intent.putExtra("imageCount", imageCount);
                intent.putExtra("position", position);
                intent.putExtra("orientation", "etc");
                intent.putExtra("isfile", isfile);
                startActivityForResult(intent, 5005);
            }
        });

    }


    /**
     * Shows the loading overlay, then builds a multipart form with the taken area files and the
     * account and device fields, and sends it asynchronously. Upload progress fills the first half
     * of the indicator; startCountDown takes over once the body is fully written, and
     * DiagnosisCallback handles the response.
     */
    public final void uploadSkinImages() throws UnsupportedEncodingException {


        // Posted to the handler because the UI reset must run on its thread; the percentage text
        // starts at 0.
        handler.post(() -> {
            loadingTitleMent.setText(String.format(getResources().getString(R.string.loading_ment_skin_title), petName));
            loadingParentView.setVisibility(View.VISIBLE);
            pickCompleteView.setVisibility(View.GONE);

            loadingMentView.setText(getResources().getString(R.string.loading_ment_skin_depth1));
            loadingProgressBar.setProgress(0);
            loadingPercentMent.setText(String.valueOf(0));
        });



        // Gets byte counts while the body is written. Once bytesWritten reaches contentLength, the
        // countdown starts on the UI thread; otherwise the percentage is rounded up and halved.
        // Example: 300 of 1000 bytes gives percent 30, progress 1500 and text 15. The
        // contentLength > 0 test keeps the division from running with a zero length.
        ProgressRequestBody.ProgressListener progressListener = (bytesWritten, contentLength) -> {
            if (bytesWritten >= contentLength) {
                runOnUiThread(this::startCountDown);
            } else {
                if (contentLength > 0) {
                    int percent = (int) Math.ceil((bytesWritten * 100.0) / contentLength);
                    if (percent <= 100) {
                        runOnUiThread(() -> {
                            loadingProgressBar.setProgress(percent * 100 / 2);
                            loadingPercentMent.setText(String.valueOf(percent / 2));
                        });
                    }
                }
            }
        };

        // 멀티파트 폼데이터 조립
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Every area file is sent as image/png under the same "files" part name, told apart only
        // by its file name.
        MediaType png = MediaType.parse("image/png");
        multipartBuilder.addFormDataPart("fileType", "IMAGE");
        multipartBuilder.addFormDataPart("vendorId", "vendorId");
        multipartBuilder.addFormDataPart("petId", "petId");

        // Only areas that are required and have a photo are attached. Each is read from its fixed
        // name in the app's "skin" external files folder, where onImageSaved put it.
        if (earPhotoTaken && hasEar()) {
            File earFile = new File(getExternalFilesDir("skin"), "ear.png");
            multipartBuilder.addFormDataPart("files", "ear.png", RequestBody.create(earFile, png));
        }
        if (bellyPhotoTaken && hasBelly()) {
            File bellyFile = new File(getExternalFilesDir("skin"), "belly.png");
            multipartBuilder.addFormDataPart("files", "belly.png", RequestBody.create(bellyFile, png));
        }
        if (footPhotoTaken && hasFoot()) {
            File footFile = new File(getExternalFilesDir("skin"), "foot.png");
            multipartBuilder.addFormDataPart("files", "foot.png", RequestBody.create(footFile, png));
        }
        if (etcPhotoTaken && hasEtc()) {
            File etcFile = new File(getExternalFilesDir("skin"), "etc.png");
            multipartBuilder.addFormDataPart("files", "etc.png", RequestBody.create(etcFile, png));
        }

        // An empty string is sent as accountId when no "UserId" preference is stored.
        String userId = activity.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE)
                .getString("UserId", ""); // 기본값은 빈 문자열
        multipartBuilder.addFormDataPart("accountId", userId);

        String fcmToken = activity.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE)
                .getString("FCMToken", ""); // 기본값은 빈 문자열
        // The stored "FCMToken" preference is sent as deviceId, Base64-encoded with NO_WRAP so
        // that the form value has no line breaks.
        fcmToken = Base64.encodeToString(fcmToken.getBytes(), Base64.NO_WRAP);
        multipartBuilder.addFormDataPart("deviceType", "ANDROID");
        multipartBuilder.addFormDataPart("deviceId", fcmToken);

        // Final request body
        RequestBody requestBody = multipartBuilder.build();

        // OkHttp 클라이언트 설정
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor())
                .addNetworkInterceptor(chain -> {
                    // Added as a network interceptor, so the listener sees bytes as they are
                    // written on the connection. Requests without a body pass through unchanged.
                    Request original = chain.request();
                    Request modifiedRequest = original.body() == null ? original :
                            original.newBuilder().method(original.method(),
                                            new ProgressRequestBody(original.body(), progressListener))
                                    .build();
                    return chain.proceed(modifiedRequest);
                })
                .connectTimeout(2L, TimeUnit.MINUTES)
                .readTimeout(1L, TimeUnit.MINUTES)
                .writeTimeout(1L, TimeUnit.MINUTES)
                .build();

        // 서버 URL 설정
        String url = new SessionStore(this).url("https://dev-sdk.service.example" + "/sdk/v1/diagnosis/dog-skin");

        // HTTP 요청 생성 및 전송
        Request request = new Request.Builder()
                .addHeader("Content-Type", "multipart/form-data")
                .url(url)
                .post(requestBody)
                .build();

        // 서버 응답 처리
        okHttpClient.newCall(request).enqueue(new DiagnosisCallback(this));

    }

    /**
     * Runs on the UI thread once the upload body has been fully written. It sets progressValue to
     * where the upload half ended and starts the loading timer, which takes the indicator from
     * there.
     */
    private void startCountDown() {

        // 사진 올리기 끝나면
        // 카운트 다운 시작
        progressValue= 5000;
        loadingTimer = new LoadingCountDownTimer(SkinCameraActivity.this);
        loadingTimer.start();



    }



    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        guideButton.setEnabled(true);
        skinMenu1.setEnabled(true);
        skinMenu2.setEnabled(true);
        skinMenu3.setEnabled(true);
        skinMenu4.setEnabled(true);

        handler.postDelayed(() -> inputLocked = false, 1000);


        if(requestCode == 4011) {
            finish();
        }else if(requestCode == 5005) {
            if (resultCode == RESULT_OK && data != null) {

                    // The update is posted 10 ms later, and data is captured by the lambda, which
                    // is why it must be non-null here.
                    handler.postDelayed(() -> {

                        String orientation = data.getStringExtra("orientation");

                        pickCardView.setVisibility(View.VISIBLE);
                        sendButton.setVisibility(View.GONE);
                        cameraAllowView.setVisibility(View.GONE);
                        pickCompleteView.setVisibility(View.GONE);

                        focusView.setVisibility(View.VISIBLE);

                        // isfile comes back from PinchSkinActivity with four entries in ear,
                        // belly, foot, etc order. A false entry drops that area's photo, and a
                        // true entry leaves its flag as it was.
                        boolean[] isfile = data.getBooleanArrayExtra("isfile");
                        if(isfile[0] == false) {
                            earPhotoTaken = false;
                        }
                        if(isfile[1] == false) {
                            bellyPhotoTaken = false;
                        }
                        if(isfile[2] == false) {
                            footPhotoTaken = false;
                        }
                        if(isfile[3] == false) {
                            etcPhotoTaken = false;
                        }

                        // Areas left without a photo go back to their placeholder icons: the ear
                        // entry to its "on" drawable, the others to "off".
                        if(etcPhotoTaken == false) {
                            skinMenu4.setImageResource(R.drawable.common_check_skin_4_off);
                        }
                        if(bellyPhotoTaken == false) {
                            skinMenu2.setImageResource(R.drawable.common_check_skin_2_off);
                        }
                        if(footPhotoTaken == false) {
                            skinMenu3.setImageResource(R.drawable.common_check_skin_3_off);
                        }
                        if(earPhotoTaken == false) {
                            skinMenu1.setImageResource(R.drawable.common_check_skin_1_on);
                        }

                        focusMentView.setVisibility(View.VISIBLE);
                        skinMenu1Now.setVisibility(View.INVISIBLE);
                        skinMenu2Now.setVisibility(View.INVISIBLE);
                        skinMenu3Now.setVisibility(View.INVISIBLE);
                        skinMenu4Now.setVisibility(View.INVISIBLE);

                        // The first required area still lacking a photo gets the indicator, the
                        // "on" icon and its focus hint.
                        if(earPhotoTaken == false && hasEar() == true) {
                            skinMenu1Now.setVisibility(View.VISIBLE);
                            skinMenu1.setImageResource(R.drawable.common_check_skin_1_on);
                            setFocusText(getResources().getString(R.string.focus_skin1));
                            focusView.setVisibility(View.VISIBLE);
                        }else if(bellyPhotoTaken == false && hasBelly() == true) {
                            skinMenu2Now.setVisibility(View.VISIBLE);
                            skinMenu2.setImageResource(R.drawable.common_check_skin_2_on);
                            setFocusText(getResources().getString(R.string.focus_skin2));
                            focusView.setVisibility(View.VISIBLE);
                        }else if(footPhotoTaken == false && hasFoot() == true) {
                            skinMenu3Now.setVisibility(View.VISIBLE);
                            skinMenu3.setImageResource(R.drawable.common_check_skin_3_on);
                            setFocusText(getResources().getString(R.string.focus_skin3));
                            focusView.setVisibility(View.VISIBLE);
                        }else if(etcPhotoTaken == false && hasEtc() == true) {
                            skinMenu4Now.setVisibility(View.VISIBLE);
                            skinMenu4.setImageResource(R.drawable.common_check_skin_4_on);
                            setFocusText(getResources().getString(R.string.focus_skin4));
                            focusView.setVisibility(View.VISIBLE);
                        }

                    }, 10);








            }
        } else if (requestCode == 1024) {
            resetSkinSelection();
        }
    }

    // Camera ------------------------------------------------------------------------------
    private void onSkinPopupShow(View view) {

        if(!hasAllPermissions()) {
            return;
        }

        if(inputLocked == true) {
            return;
        }


        if(hasAllPermissions()) {
            // camera must already be bound here, because its control is used without a null check.
            camera.getCameraControl().enableTorch(false);
            flashImage.setBackgroundResource(R.drawable.common_2_icon_flash_off);
        }

        updateSkinBackgrounds();

        popSkinSelectView.setVisibility(View.VISIBLE);

    }


    /**
     * Applies the popup's toggles. A selection is stored only when the button text is more than
     * pop_skin_7 alone, which is what updateSkinSummary produces when at least one toggle is on.
     */
    private void onSkinSelectConfirm(View view) {


        // updateSkinSummary sets the text to exactly pop_skin_7 when nothing is selected, so this
        // test rejects an empty selection.
        if (popSkinSelectYes.getText().toString().equals(getResources().getString(R.string.pop_skin_7))) {
            return;
        }

        // If the text is stale and all toggles are off, all four are selected and stored but the
        // popup stays open; otherwise the popup closes with the chosen areas.
        if (!earSelected && !bellySelected && !footSelected && !etcSelected) {
            earSelected = true;
            bellySelected = true;
            footSelected = true;
            etcSelected = true;

            setEarSelected(earSelected);
            setBellySelected(bellySelected);
            setFootSelected(footSelected);
            setEtcSelected(etcSelected);

        } else {
            popSkinSelectView.setVisibility(View.GONE);

            setEarSelected(earSelected);
            setBellySelected(bellySelected);
            setFootSelected(footSelected);
            setEtcSelected(etcSelected);


        }


        // This flag is what onSkinSelectClose and initViews read back through the "SkinSelect"
        // preference key.
        new EyeCheckLauncher(activity).setFlag("SkinSelect", true);


        refreshSkinState();

        // skinMenu5Now is flashed as a hint for 5 seconds.
        skinMenu5Now.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> {
            if(skinMenu5Now != null) {
                skinMenu5Now.setVisibility(View.INVISIBLE);
            }
        }, 5000);

        // The capture hint comes back unless the all-photos-taken view is showing.
        if(pickCompleteView.getVisibility() != View.VISIBLE) {
            focusMentView.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Handles the popup's close button.
     */
    private void onSkinSelectClose(View view) {
        boolean skinSelected = activity.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE)
                .getBoolean("SkinSelect", false);

        // Once a choice has been stored, "close" throws away the pending toggles, reverts to the
        // stored parts, and closes the popup. Before that, it asks through a dialog instead.
        if(skinSelected) {

            // The toggles are copied back from the required areas, and the toggle images are
            // redrawn to match.
            earSelected = hasEar();
            bellySelected = hasBelly();
            footSelected = hasFoot();
            etcSelected = hasEtc();

            popSkinSelectView.setVisibility(View.GONE);

            updateSkinBackgrounds();
        }else {
            runOnUiThread(() -> {
                String title = getString(R.string.pop_skinselect_title);
                String content = getString(R.string.pop_skinselect_content);
                int style = 22;
                DialogHelper.showModeDialog(this, title, content, style, skinSelectCallback);
            });
        }
    }
    /**
     * Ends the guide. The menus are hidden until initSkinPopup sets them from the toggles, the
     * popup opens only if no area is required yet, the shutter card and focus frame are shown, and
     * the "GuildSkin" flag is set so the next entry skips the guide.
     */
    private void onGuideFinished(View view) {

        activityGuideSkin5.setVisibility(View.GONE);

        skinMenu1Parent.setVisibility(View.GONE);
        skinMenu2Parent.setVisibility(View.GONE);
        skinMenu3Parent.setVisibility(View.GONE);
        skinMenu4Parent.setVisibility(View.GONE);

        initSkinPopup();


        if(hasEar() || hasBelly() || hasFoot() || hasEtc()) {
            popSkinSelectView.setVisibility(View.GONE);
        } else {
            popSkinSelectView.setVisibility(View.VISIBLE);
        }

        skinMenu5Now.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> {
            if(skinMenu5Now != null) {
                skinMenu5Now.setVisibility(View.INVISIBLE);
            }
        }, 6000);



        focusView.setVisibility(View.VISIBLE);
        pickCardView.setVisibility(View.VISIBLE);

        // The key is spelled as initViews reads it.
        new EyeCheckLauncher(activity).setFlag("GuildSkin", true);
    }

    @SuppressLint("RestrictedApi")
    public final void startCamera() {

        // Returns only when permission is missing and a camera is already bound; without a bound
        // camera the provider is requested either way.
        if(!hasAllPermissions() && camera != null) {
            return;
        }

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(() -> {
            ProcessCameraProvider cameraProvider;
            try {
                cameraProvider = cameraProviderFuture.get();
                cameraProvider.unbindAll();

                bindCameraUseCases(cameraProvider);

            } catch (ExecutionException | InterruptedException e) {
                e.getStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));

    }

    public CameraControl cameraControl;

    @SuppressLint({"ClickableViewAccessibility", "RestrictedApi"})
    public final void bindCameraUseCases(@NonNull ProcessCameraProvider cameraProvider) {

        Preview preview = new Preview.Builder().build();

        CameraSelector cameraSelector;
        if (frontCameraActive == true) {
            cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                    .build();
        } else {
            cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build();
        }

        // The target rotation is read from the display at bind time, so rotating the device later
        // does not update it until the next bind.
        imageCapture = new ImageCapture.Builder()
                .setTargetRotation(getWindowManager().getDefaultDisplay()
                        .getRotation())
                .build();

        // The photo is taken on ACTION_UP. Releases are ignored while input is locked or within
        // one second of the previous accepted release.
        captureButton.setOnTouchListener((view, motionEvent) -> {

            if(motionEvent != null) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    if(inputLocked == true) {
                        return true;
                    }


                    if (captureBusy) {
                        return true;
                    }
                    captureBusy = true;
                    handler.postDelayed(() -> captureBusy = false, 1000);



                    // The screenshot of screenShotLayout is taken with capture mode 0 on the UI
                    // thread.
                    runOnUiThread(() -> {
                        photoCaptureState.setMode(0);
                        takeScreenshot(screenShotLayout);
                    });



                    photoFile = null;


                    try {

                        // The file is created for the first visible menu entry whose area has no
                        // photo, in ear, belly, foot, etc order. If createSkinFile throws,
                        // photoFile stays null.
                        if(earPhotoTaken == false && skinMenu1Parent.getVisibility() == View.VISIBLE) {
                            photoFile = createSkinFile("ear");
                        } else if(bellyPhotoTaken == false && skinMenu2Parent.getVisibility() == View.VISIBLE) {
                            photoFile = createSkinFile("belly");
                        } else if(footPhotoTaken == false && skinMenu3Parent.getVisibility() == View.VISIBLE) {
                            photoFile = createSkinFile("foot");
                        } else if(etcPhotoTaken == false && skinMenu4Parent.getVisibility() == View.VISIBLE) {
                            photoFile = createSkinFile("etc");
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // With no part pending, or no file made, there is nothing to capture.
                    if (photoFile == null) {
                        return true;
                    }
                    ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();


                    // The picture is written on cameraExecutor. onError only prints the exception,
                    // so the flags do not change and the same area remains the target.
                    imageCapture.takePicture(outputFileOptions, cameraExecutor, new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {

                            // The saved callback arrives on the executor thread; everything that
                            // follows is posted to the main looper because it touches views and
                            // shared flags.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                File newFile;

                                String strFolderName  = getExternalFilesDir("skin").getPath();

                                // The written file is looked up in the "skin" folder by
                                // photoFile's name before being renamed.
                                File file = new File(strFolderName, "/" + photoFile.getName());

                                // The same ear, belly, foot, etc order as the file choice decides
                                // which fixed name the picture gets. If renameTo fails, the flag
                                // stays false and the area is captured again on the next release.
                                if (skinMenu1Parent.getVisibility() == View.VISIBLE && earPhotoTaken == false && hasEar() == true) {
                                    newFile = new File(strFolderName, "/" + "ear.png");
                                    if (file.renameTo(newFile)) {

                                        // The thumbnail is loaded without Picasso's caches,
                                        // because a retake reuses the same file name.
                                        Picasso.get().load(newFile)
                                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                                .fit()
                                                .centerCrop()
                                                .into(skinMenu1);

                                        earPhotoTaken = true;
                                    }

                                } else if (skinMenu2Parent.getVisibility() == View.VISIBLE && bellyPhotoTaken == false && hasBelly() == true) {
                                    newFile = new File(strFolderName, "/" + "belly.png");
                                    if (file.renameTo(newFile)) {

                                        Picasso.get().load(newFile)
                                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                                .fit()
                                                .centerCrop()
                                                .into(skinMenu2);

                                        bellyPhotoTaken = true;
                                    }
                                } else if (skinMenu3Parent.getVisibility() == View.VISIBLE && footPhotoTaken == false && hasFoot() == true) {
                                    newFile = new File(strFolderName, "/" + "foot.png");
                                    if (file.renameTo(newFile)) {

                                        Picasso.get().load(newFile)
                                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                                .fit()
                                                .centerCrop()
                                                .into(skinMenu3);

                                        footPhotoTaken = true;
                                    }
                                } else if (skinMenu4Parent.getVisibility() == View.VISIBLE && etcPhotoTaken == false && hasEtc() == true) {
                                    newFile = new File(strFolderName, "/" + "etc.png");
                                    if (file.renameTo(newFile)) {

                                        Picasso.get().load(newFile)
                                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                                .fit()
                                                .centerCrop()
                                                .into(skinMenu4);

                                        etcPhotoTaken = true;
                                    }
                                }

                                // Example: ear and belly required and photographed, foot and etc
                                // not required gives true for all four, which switches to the send
                                // state.
                                if (hasEar() == false) {
                                    earComplete = true;
                                } else {
                                    earComplete = earPhotoTaken;
                                }
                                if (hasBelly() == false) {
                                    bellyComplete = true;
                                } else {
                                    bellyComplete = bellyPhotoTaken;
                                }
                                if (hasFoot() == false) {
                                    footComplete = true;
                                } else {
                                    footComplete = footPhotoTaken;
                                }
                                if (hasEtc() == false) {
                                    etcComplete = true;
                                } else {
                                    etcComplete = etcPhotoTaken;
                                }

                                // Every required area now has a photo: the shutter card gives way
                                // to the send button and the complete view, the focus frame and
                                // hint are hidden, and the torch is turned off.
                                if (earComplete && bellyComplete && footComplete && etcComplete) {
                                    pickCardView.setVisibility(View.GONE);
                                    sendButton.setVisibility(View.VISIBLE);

                                    skinMenu1Now.setVisibility(View.INVISIBLE);
                                    skinMenu2Now.setVisibility(View.INVISIBLE);
                                    skinMenu3Now.setVisibility(View.INVISIBLE);
                                    skinMenu4Now.setVisibility(View.INVISIBLE);

                                    pickCompleteView.setVisibility(View.VISIBLE);

                                    focusView.setVisibility(View.GONE);
                                    focusMentView.setText("");
                                    focusMentView.setVisibility(View.GONE);

                                    if (hasAllPermissions()) {
                                        camera.getCameraControl().enableTorch(false);
                                        flashImage.setBackgroundResource(R.drawable.common_2_icon_flash_off);
                                    }
                                } else {
                                    // Otherwise the indicator moves to the next area still lacking
                                    // a photo, and its focus hint is shown.
                                    skinMenu1Now.setVisibility(View.INVISIBLE);
                                    skinMenu2Now.setVisibility(View.INVISIBLE);
                                    skinMenu3Now.setVisibility(View.INVISIBLE);
                                    skinMenu4Now.setVisibility(View.INVISIBLE);

                                    if (skinMenu1Parent.getVisibility() == View.VISIBLE && earPhotoTaken == false && hasEar() == true) {
                                        skinMenu1.setImageResource(R.drawable.common_check_skin_1_on);
                                        skinMenu1Now.setVisibility(View.VISIBLE);
                                        setFocusText(getResources().getString(R.string.focus_skin1));
                                    } else if (skinMenu2Parent.getVisibility() == View.VISIBLE && bellyPhotoTaken == false && hasBelly() == true) {
                                        skinMenu2.setImageResource(R.drawable.common_check_skin_2_on);
                                        skinMenu2Now.setVisibility(View.VISIBLE);
                                        setFocusText(getResources().getString(R.string.focus_skin2));
                                    } else if (skinMenu3Parent.getVisibility() == View.VISIBLE && footPhotoTaken == false && hasFoot() == true) {
                                        skinMenu3.setImageResource(R.drawable.common_check_skin_3_on);
                                        skinMenu3Now.setVisibility(View.VISIBLE);
                                        setFocusText(getResources().getString(R.string.focus_skin3));
                                    } else if (skinMenu4Parent.getVisibility() == View.VISIBLE && etcPhotoTaken == false && hasEtc() == true) {
                                        skinMenu4.setImageResource(R.drawable.common_check_skin_4_on);
                                        skinMenu4Now.setVisibility(View.VISIBLE);
                                        setFocusText(getResources().getString(R.string.focus_skin4));
                                    }

                                    focusMentView.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onError(@NonNull ImageCaptureException error) {
                            error.printStackTrace();

                        }
                    });
                }
            }


            // Every touch on the shutter is consumed, so no click events are generated from it.
            return true;
        });


        // The preview is attached at once, but binding waits 100 ms. camera and cameraControl stay
        // null until then, and tapping the flash button in that window would use them unset.
        preview.setSurfaceProvider(viewFinder.getSurfaceProvider());

        handler.postDelayed(() -> {
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
            cameraControl = camera.getCameraControl();
        }, 100);

    }
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (camera != null) {

            scaleDetector.onTouchEvent(event);


            if (event.getAction() == MotionEvent.ACTION_UP) {
                MeteringPointFactory factory = new SurfaceOrientedMeteringPointFactory(viewFinder.getWidth(), viewFinder.getHeight());
                MeteringPoint point = factory.createPoint(event.getX(), event.getY());
                FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
                camera.getCameraControl().startFocusAndMetering(action);
            }
        }

        return true;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode) {
            if (hasAllPermissions()) {
                noiseViewParent.setVisibility(View.GONE);
                cameraAllowView.setVisibility(View.GONE);

                focusView.setVisibility(View.VISIBLE);
                resetSkinSelection();

            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        if (popSkinSelectView.getVisibility() == View.VISIBLE){
            return;
        }

        int earOk   = (earPhotoTaken   && hasEar())   ? 1 : 0;
        int bellyOk = (bellyPhotoTaken && hasBelly()) ? 1 : 0;
        int footOk  = (footPhotoTaken  && hasFoot())  ? 1 : 0;
        int etcOk   = (etcPhotoTaken   && hasEtc())   ? 1 : 0;

        if (earOk + bellyOk + footOk + etcOk == 0) {
            finish();
        } else {
            DialogHelper.showConfirmDialog(
                    this,
                    getString(R.string.camera_process_title_ment),
                    getString(R.string.camera_process_ment),
                    getString(R.string.camera_exit),
                    getString(R.string.common_cancel),
                    finishOnConfirm
            );
        }
    }


    /**
     * Pinch zoom handler. zoomRatio is multiplied and clamped, for example 4.0 times 1.5 gives
     * 6.0, clamped to 5.0. The camera's zoom is set to its current ratio times the gesture's scale
     * factor, for example 2.0 times 1.1 gives 2.2.
     */
    public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public final SkinCameraActivity activity = SkinCameraActivity.this;

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            activity.zoomRatio *= detector.getScaleFactor();


            activity.zoomRatio = Math.max(0.1f, Math.min(activity.zoomRatio, 5.0f));


            float currentZoomRatio= 0.0f;
            // With no zoom state value yet, the current ratio is taken as 0.
            if (activity.camera.getCameraInfo().getZoomState().getValue() != null) {
                currentZoomRatio = activity.camera.getCameraInfo().getZoomState().getValue().getZoomRatio();
            }

            activity.camera.getCameraControl().setZoomRatio(currentZoomRatio * detector.getScaleFactor());
            return true;
        }
    }


    // 스킨 - 1 앞으로 사진 다시 찍기
    public final void resetSkinSelection() {
        if (inputLocked == true) {
            return;
        }
        // The unlock is scheduled before the lock is set, and both happen on the handler's thread,
        // so the lock lasts about 600 ms.
        handler.postDelayed(() -> inputLocked = false, 600);
        inputLocked = true;

        earPhotoTaken = false;
        bellyPhotoTaken = false;
        footPhotoTaken = false;
        etcPhotoTaken = false;

        skinMenu1.setImageResource(R.drawable.common_check_skin_1_on);
        skinMenu2.setImageResource(R.drawable.common_check_skin_2_off);
        skinMenu3.setImageResource(R.drawable.common_check_skin_3_off);
        skinMenu4.setImageResource(R.drawable.common_check_skin_4_off);

        skinMenu1Parent.setVisibility(View.GONE);
        skinMenu2Parent.setVisibility(View.GONE);
        skinMenu3Parent.setVisibility(View.GONE);
        skinMenu4Parent.setVisibility(View.GONE);

        pickCardView.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        pickCompleteView.setVisibility(View.GONE);
        cameraAllowView.setVisibility(View.GONE);

        focusView.setVisibility(View.VISIBLE);

        if (hasEar() == true) {
            skinMenu1Now.setVisibility(View.VISIBLE);
            skinMenu1.setImageResource(R.drawable.common_check_skin_1_on);
        } else if (hasBelly() == true) {
            skinMenu2Now.setVisibility(View.VISIBLE);
            skinMenu2.setImageResource(R.drawable.common_check_skin_2_on);
        } else if (hasFoot() == true) {
            skinMenu3Now.setVisibility(View.VISIBLE);
            skinMenu3.setImageResource(R.drawable.common_check_skin_3_on);
        } else if (hasEtc() == true) {
            skinMenu4Now.setVisibility(View.VISIBLE);
            skinMenu4.setImageResource(R.drawable.common_check_skin_4_on);
        }

        if (hasEar() == true) skinMenu1Parent.setVisibility(View.VISIBLE);
        if (hasBelly() == true) skinMenu2Parent.setVisibility(View.VISIBLE);
        if (hasFoot() == true) skinMenu3Parent.setVisibility(View.VISIBLE);
        if (hasEtc() == true) skinMenu4Parent.setVisibility(View.VISIBLE);

        earSelected = hasEar();
        bellySelected = hasBelly();
        footSelected = hasFoot();
        etcSelected = hasEtc();



        // The toggle images follow the required areas, while the summary and menu visibility
        // follow the toggles copied just above, so the two agree here.
        updateSkinBackgrounds();


        // The indicators set earlier are cleared again, so only the selection chain below decides
        // which area is marked.
        skinMenu1Now.setVisibility(View.INVISIBLE);
        skinMenu2Now.setVisibility(View.INVISIBLE);
        skinMenu3Now.setVisibility(View.INVISIBLE);
        skinMenu4Now.setVisibility(View.INVISIBLE);



        // With every photo just cleared, this picks the first required and visible area; later
        // entries are set back to their "off" icons.
        if(skinMenu1Parent.getVisibility() == View.VISIBLE && earPhotoTaken == false && hasEar() == true) {
            skinMenu1.setImageResource(R.drawable.common_check_skin_1_on);
            skinMenu1Now.setVisibility(View.VISIBLE);
            setFocusText(getResources().getString(R.string.focus_skin1));

            if(bellyPhotoTaken == false) {
                skinMenu2.setImageResource(R.drawable.common_check_skin_2_off);
            }
            if(footPhotoTaken == false) {
                skinMenu3.setImageResource(R.drawable.common_check_skin_3_off);

            }
            if(etcPhotoTaken == false) {
                skinMenu4.setImageResource(R.drawable.common_check_skin_4_off);
            }
        }else if(skinMenu2Parent.getVisibility() == View.VISIBLE && bellyPhotoTaken == false && hasBelly() == true) {
            skinMenu2.setImageResource(R.drawable.common_check_skin_2_on);
            skinMenu2Now.setVisibility(View.VISIBLE);
            setFocusText(getResources().getString(R.string.focus_skin2));

            if(footPhotoTaken == false) {
                skinMenu3.setImageResource(R.drawable.common_check_skin_3_off);
            }
            if(etcPhotoTaken == false) {
                skinMenu4.setImageResource(R.drawable.common_check_skin_4_off);
            }

        }else if(skinMenu3Parent.getVisibility() == View.VISIBLE && footPhotoTaken == false && hasFoot() == true) {
            skinMenu3.setImageResource(R.drawable.common_check_skin_3_on);
            skinMenu3Now.setVisibility(View.VISIBLE);
            setFocusText(getResources().getString(R.string.focus_skin3));

            if(etcPhotoTaken == false) {
                skinMenu4.setImageResource(R.drawable.common_check_skin_4_off);
            }

        }else if(skinMenu4Parent.getVisibility() == View.VISIBLE && etcPhotoTaken == false && hasEtc() == true) {
            skinMenu4.setImageResource(R.drawable.common_check_skin_4_on);
            skinMenu4Now.setVisibility(View.VISIBLE);
            setFocusText(getResources().getString(R.string.focus_skin4));
        }


        // Right after a reset, completeness holds only when no area is required, which is the one
        // case that hides the focus frame.
        if (hasEar() == false) {
            earComplete = true;
        } else {
            earComplete = earPhotoTaken;
        }
        if (hasBelly() == false) {
            bellyComplete = true;
        } else {
            bellyComplete = bellyPhotoTaken;
        }
        if (hasFoot() == false) {
            footComplete = true;
        } else {
            footComplete = footPhotoTaken;
        }
        if (hasEtc() == false) {
            etcComplete = true;
        } else {
            etcComplete = etcPhotoTaken;
        }

        if (earComplete && bellyComplete && footComplete && etcComplete) {
            focusView.setVisibility(View.GONE);
        } else {
            focusView.setVisibility(View.VISIBLE);
        }

        // Without camera permission the focus hint is cleared and hidden, whatever the state
        // above.
        if(!hasAllPermissions()) {
            focusMentView.setText("");
            focusMentView.setVisibility(View.GONE);
        }else {
            focusMentView.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Finds the popup's toggle and button views, draws the toggles from the required areas, copies
     * the required areas into the toggle fields, and wires toggle, select-all, confirm, close and
     * refresh handlers. It has to run before updateSkinBackgrounds, updateSkinSummary or
     * refreshSkinState, which use these views.
     */
    public final void initSkinPopup() {
        // The empty listener makes the popup background clickable, so taps on it do not reach the
        // camera screen behind.
        popSkinSelectView.setOnClickListener(v -> {

        });

        selectSkin1 = findViewById(R.id.select_skin1);
        selectSkin2 = findViewById(R.id.select_skin2);
        selectSkin3 = findViewById(R.id.select_skin3);
        selectSkin4 = findViewById(R.id.select_skin4);

        popSkinSelectYes = findViewById(R.id.pop_skin_select_yes);
        popSkinSelectNo = findViewById(R.id.pop_skin_select_no);
        popSkinAllSelect = findViewById(R.id.pop_skin_all_select);


        if (hasEar() == true) {
            selectSkin1.setBackgroundResource(R.drawable.common_check_skin_1_check);
        } else {
            selectSkin1.setBackgroundResource(R.drawable.common_check_skin_1_no_check);
        }
        if (hasBelly() == true) {
            selectSkin2.setBackgroundResource(R.drawable.common_check_skin_2_check);
        } else {
            selectSkin2.setBackgroundResource(R.drawable.common_check_skin_2_no_check);
        }
        if (hasFoot() == true) {
            selectSkin3.setBackgroundResource(R.drawable.common_check_skin_3_check);
        } else {
            selectSkin3.setBackgroundResource(R.drawable.common_check_skin_3_no_check);
        }
        if (hasEtc() == true) {
            selectSkin4.setBackgroundResource(R.drawable.common_check_skin_4_check);
        } else {
            selectSkin4.setBackgroundResource(R.drawable.common_check_skin_4_no_check);
        }

        // Select-all turns on every toggle and refreshes the menus, but stores nothing until the
        // selection is confirmed.
        popSkinAllSelect.setOnClickListener(view -> {
            earSelected = true;
            bellySelected = true;
            footSelected = true;
            etcSelected = true;


            selectSkin1.setBackgroundResource(R.drawable.common_check_skin_1_check);
            selectSkin2.setBackgroundResource(R.drawable.common_check_skin_2_check);
            selectSkin3.setBackgroundResource(R.drawable.common_check_skin_3_check);
            selectSkin4.setBackgroundResource(R.drawable.common_check_skin_4_check);

            refreshSkinState();


        });

        earSelected = hasEar();
        bellySelected = hasBelly();
        footSelected = hasFoot();
        etcSelected = hasEtc();


        // The summary, menu visibility, highlight and completeness are brought in line with the
        // copied toggles.
        refreshSkinState();


        // Each toggle flips its own field and image, then rebuilds the summary text and menu
        // visibility through updateSkinSummary.
        selectSkin1.setOnClickListener(view -> {
            if (earSelected == true) {
                earSelected = false;
                selectSkin1.setBackgroundResource(R.drawable.common_check_skin_1_no_check);
            } else {
                earSelected = true;
                selectSkin1.setBackgroundResource(R.drawable.common_check_skin_1_check);
            }

            updateSkinSummary();
        });

        selectSkin2.setOnClickListener(view -> {

            if (bellySelected == true) {
                bellySelected = false;
                selectSkin2.setBackgroundResource(R.drawable.common_check_skin_2_no_check);
            } else {
                bellySelected = true;
                selectSkin2.setBackgroundResource(R.drawable.common_check_skin_2_check);
            }

            updateSkinSummary();
        });

        selectSkin3.setOnClickListener(view -> {

            if (footSelected == true) {
                footSelected = false;
                selectSkin3.setBackgroundResource(R.drawable.common_check_skin_3_no_check);
            } else {
                footSelected = true;
                selectSkin3.setBackgroundResource(R.drawable.common_check_skin_3_check);
            }

            updateSkinSummary();
        });

        selectSkin4.setOnClickListener(view -> {


            if (etcSelected == true) {
                etcSelected = false;
                selectSkin4.setBackgroundResource(R.drawable.common_check_skin_4_no_check);
            } else {
                etcSelected = true;
                selectSkin4.setBackgroundResource(R.drawable.common_check_skin_4_check);
            }

            updateSkinSummary();
        });

        // Confirm, close and the menu bar's refresh icon are bound here, so they stay inactive
        // until the popup has been set up.
        popSkinSelectYes.setOnClickListener(this::onSkinSelectConfirm);

        popSkinSelectNo.setOnClickListener(this::onSkinSelectClose);

       skinMenuRefresh.setOnClickListener(this::onSkinPopupShow);


    }

    /**
     * Redraws the toggle images from the required areas. The summary text and menu visibility are
     * then rebuilt from the toggle fields, which can differ from the required areas while the
     * popup is being edited.
     */
    public final void updateSkinBackgrounds() {
        if (hasEar()) selectSkin1.setBackgroundResource(R.drawable.common_check_skin_1_check);
        else selectSkin1.setBackgroundResource(R.drawable.common_check_skin_1_no_check);

        if (hasBelly()) selectSkin2.setBackgroundResource(R.drawable.common_check_skin_2_check);
        else selectSkin2.setBackgroundResource(R.drawable.common_check_skin_2_no_check);

        if (hasFoot()) selectSkin3.setBackgroundResource(R.drawable.common_check_skin_3_check);
        else selectSkin3.setBackgroundResource(R.drawable.common_check_skin_3_no_check);

        if (hasEtc()) selectSkin4.setBackgroundResource(R.drawable.common_check_skin_4_check);
        else selectSkin4.setBackgroundResource(R.drawable.common_check_skin_4_no_check);


        updateSkinSummary();
    }
    /**
     * Builds the confirm button text from the selected areas, shows a menu entry for each selected
     * area, and colours the button active or grey. Example: ear and foot selected gives pop_skin_2
     * + ", " + pop_skin_4 + ", ", whose last two characters are cut before " " + pop_skin_7 is
     * appended.
     */
    public final void updateSkinSummary() {
        String summary = "";
        if (earSelected) {
            summary += getResources().getString(R.string.pop_skin_2) + ", ";
            skinMenu1Parent.setVisibility(View.VISIBLE);
        } else {
            skinMenu1Parent.setVisibility(View.GONE);
        }
        if (bellySelected) {
            summary += getResources().getString(R.string.pop_skin_3) + ", ";
            skinMenu2Parent.setVisibility(View.VISIBLE);
        } else {
            skinMenu2Parent.setVisibility(View.GONE);
        }
        if (footSelected) {
            summary += getResources().getString(R.string.pop_skin_4) + ", ";
            skinMenu3Parent.setVisibility(View.VISIBLE);
        } else {
            skinMenu3Parent.setVisibility(View.GONE);
        }
        if (etcSelected) {
            summary += getResources().getString(R.string.pop_skin_5) + ", ";
            skinMenu4Parent.setVisibility(View.VISIBLE);
        } else {
            skinMenu4Parent.setVisibility(View.GONE);
        }



        String finalText;

        // With nothing selected the text is pop_skin_7 alone, the value onSkinSelectConfirm tests
        // against to refuse an empty selection.
        if(!summary.equals("")) {
            finalText = summary.substring(0, summary.length() - 2) + " " + getResources().getString(R.string.pop_skin_7);
        } else {
            finalText =  getResources().getString(R.string.pop_skin_7);
        }

       popSkinSelectYes.setText(finalText);

        // At least one selection gives the yellow background with dark text; none gives the grey
        // background with white text.
        if(earSelected || bellySelected || footSelected || etcSelected) {
            popSkinSelectYes.setBackgroundResource(R.drawable.round_radius_10_fee34c);
            popSkinSelectYes.setTextColor(Color.parseColor("#191919"));
        } else {
            popSkinSelectYes.setBackgroundResource(R.drawable.round_radius_10_d3d3d3);
            popSkinSelectYes.setTextColor(Color.parseColor("#ffffff"));
        }
    }


    /**
     * Does what updateSkinSummary does, then moves the indicator to the first selected area still
     * lacking a photo, sets its hint, and switches between the capture and send states by the
     * completeness of the required areas.
     */
    public final void refreshSkinState() {


        String summary = "";
        if (earSelected) {
            summary += getResources().getString(R.string.pop_skin_2) + ", ";
            skinMenu1Parent.setVisibility(View.VISIBLE);
        } else {
            skinMenu1Parent.setVisibility(View.GONE);
        }
        if (bellySelected) {
            summary += getResources().getString(R.string.pop_skin_3) + ", ";
            skinMenu2Parent.setVisibility(View.VISIBLE);
        } else {
            skinMenu2Parent.setVisibility(View.GONE);
        }
        if (footSelected) {
            summary += getResources().getString(R.string.pop_skin_4) + ", ";
            skinMenu3Parent.setVisibility(View.VISIBLE);
        } else {
            skinMenu3Parent.setVisibility(View.GONE);
        }
        if (etcSelected) {
            summary += getResources().getString(R.string.pop_skin_5) + ", ";
            skinMenu4Parent.setVisibility(View.VISIBLE);
        } else {
            skinMenu4Parent.setVisibility(View.GONE);
        }

        String finalText;

        if(!summary.equals("")) {
            finalText = summary.substring(0, summary.length() - 2) + " " + getResources().getString(R.string.pop_skin_7);
        } else {
            finalText =  getResources().getString(R.string.pop_skin_7);
        }

        popSkinSelectYes.setText(finalText);

        if(earSelected || bellySelected || footSelected || etcSelected) {
            popSkinSelectYes.setBackgroundResource(R.drawable.round_radius_10_fee34c);
            popSkinSelectYes.setTextColor(Color.parseColor("#191919"));
        } else {
            popSkinSelectYes.setBackgroundResource(R.drawable.round_radius_10_d3d3d3);
            popSkinSelectYes.setTextColor(Color.parseColor("#ffffff"));
        }

        skinMenu1Now.setVisibility(View.INVISIBLE);
        skinMenu2Now.setVisibility(View.INVISIBLE);
        skinMenu3Now.setVisibility(View.INVISIBLE);
        skinMenu4Now.setVisibility(View.INVISIBLE);


        // The menu visibility set just above gates this chain, so a deselected area is skipped
        // even if it is still required.
        if(skinMenu1Parent.getVisibility() == View.VISIBLE && earPhotoTaken == false && hasEar() == true) {
            skinMenu1.setImageResource(R.drawable.common_check_skin_1_on);
            skinMenu1Now.setVisibility(View.VISIBLE);
            setFocusText(getResources().getString(R.string.focus_skin1));

            if(bellyPhotoTaken == false) {
                skinMenu2.setImageResource(R.drawable.common_check_skin_2_off);
            }
            if(footPhotoTaken == false) {
                skinMenu3.setImageResource(R.drawable.common_check_skin_3_off);

            }
            if(etcPhotoTaken == false) {
                skinMenu4.setImageResource(R.drawable.common_check_skin_4_off);
            }
        }else if(skinMenu2Parent.getVisibility() == View.VISIBLE && bellyPhotoTaken == false && hasBelly() == true) {
            skinMenu2.setImageResource(R.drawable.common_check_skin_2_on);
            skinMenu2Now.setVisibility(View.VISIBLE);
            setFocusText(getResources().getString(R.string.focus_skin2));

            if(footPhotoTaken == false) {
                skinMenu3.setImageResource(R.drawable.common_check_skin_3_off);
            }
            if(etcPhotoTaken == false) {
                skinMenu4.setImageResource(R.drawable.common_check_skin_4_off);
            }
        }else if(skinMenu3Parent.getVisibility() == View.VISIBLE && footPhotoTaken == false && hasFoot() == true) {
            skinMenu3.setImageResource(R.drawable.common_check_skin_3_on);
            skinMenu3Now.setVisibility(View.VISIBLE);
            setFocusText(getResources().getString(R.string.focus_skin3));

            if(etcPhotoTaken == false) {
                skinMenu4.setImageResource(R.drawable.common_check_skin_4_off);
            }
        }else if(skinMenu4Parent.getVisibility() == View.VISIBLE && etcPhotoTaken == false && hasEtc() == true) {
            skinMenu4.setImageResource(R.drawable.common_check_skin_4_on);
            skinMenu4Now.setVisibility(View.VISIBLE);
            setFocusText(getResources().getString(R.string.focus_skin4));
        }


        if (hasEar() == false) {
            earComplete = true;
        } else {
            earComplete = earPhotoTaken;
        }
        if (hasBelly() == false) {
            bellyComplete = true;
        } else {
            bellyComplete = bellyPhotoTaken;
        }
        if (hasFoot() == false) {
            footComplete = true;
        } else {
            footComplete = footPhotoTaken;
        }
        if (hasEtc() == false) {
            etcComplete = true;
        } else {
            etcComplete = etcPhotoTaken;
        }

        // Every required area has a photo: the send button and complete view are shown, and the
        // focus frame and hint are hidden.
        if (earComplete && bellyComplete && footComplete && etcComplete) {
            pickCardView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);

            skinMenu1Now.setVisibility(View.INVISIBLE);
            skinMenu2Now.setVisibility(View.INVISIBLE);
            skinMenu3Now.setVisibility(View.INVISIBLE);
            skinMenu4Now.setVisibility(View.INVISIBLE);

            pickCompleteView.setVisibility(View.VISIBLE);

            focusView.setVisibility(View.GONE);
            focusMentView.setText("");
            focusMentView.setVisibility(View.GONE);
            focusView.setVisibility(View.GONE);

        } else {
            // Otherwise the shutter card, focus frame and hint come back, and the send controls
            // are hidden.
            pickCompleteView.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            pickCardView.setVisibility(View.VISIBLE);
            focusView.setVisibility(View.VISIBLE);
            focusMentView.setVisibility(View.VISIBLE);
        }


        // Without camera permission the hint is cleared and hidden even in the capture state.
        if(!hasAllPermissions()) {
            focusMentView.setText("");
            focusMentView.setVisibility(View.GONE);
        }

    }


    @SuppressLint("InflateParams")
    public final void parseDiagnosisResult(String diagnosisResult) throws JSONException {

        // The complete view and loading overlay are hidden before parsing starts, so a parsing
        // failure leaves neither on screen.
        pickCompleteView.setVisibility(View.GONE);
        loadingParentView.setVisibility(View.GONE);

        skinItems = new ArrayList<>();
        JSONObject rawJsonObject = new JSONObject(diagnosisResult);
        JSONArray data = rawJsonObject.getJSONArray("data");
        int numberOfItems = 0;
        hasEarItem = false;
        hasBellyItem = false;
        hasFootItem = false;
        hasEtcItem = false;

        // Entries with any other name are skipped and do not count. Example: EAR, ETC and one
        // unknown name gives numberOfItems 2 with both flags set.
        for (int i = 0; i < data.length(); i++) {
            JSONArray skinItem = data.getJSONArray(i);
            String fileType = skinItem.getString(0);
            switch(fileType) {
                case "EAR":
                    hasEarItem = true;
                    numberOfItems++;
                    skinItems.add(skinItem);
                    break;
                case "BELLY":
                    hasBellyItem = true;
                    numberOfItems++;
                    skinItems.add(skinItem);
                    break;
                case "FOOT":
                    hasFootItem = true;
                    numberOfItems++;
                    skinItems.add(skinItem);
                    break;
                case "ETC":
                    hasEtcItem = true;
                    numberOfItems++;
                    skinItems.add(skinItem);
                    break;
            }
        }

        photoOverlays = new ImageView[numberOfItems];
        sampleOverlays = new ImageView[numberOfItems];

        LayoutInflater inflater = LayoutInflater.from(SkinCameraActivity.this);

        // The adapter gets the item count, and the page listener is replaced so that only one is
        // registered.
        viewPager.setAdapter(new SkinPagerAdapter(SkinCameraActivity.this, numberOfItems, inflater));
        // Listeners of an earlier result, the old indicator's among them, are dropped first.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new PageChangeListener(SkinCameraActivity.this));


        // A fresh indicator is inflated on each result, so the parent is emptied first to avoid
        // stacking indicators.
        dotsIndicatorParent.removeAllViews(); // 기존의 뷰 모두 제거

        View viewToAdd;
        if(isLargeScreen()) {
            viewToAdd = inflater.inflate(R.layout.dot_indicatorview, null);
        }else {
            viewToAdd = inflater.inflate(R.layout.dot_indicatorview_s, null);

        }
        WormDotsIndicator dotsIndicator = viewToAdd.findViewById(R.id.dots_indicator);

        dotsIndicatorParent.addView(viewToAdd);

        // With one item or none the indicator is hidden; otherwise it is attached to the pager.
        if(numberOfItems <= 1) {
            dotsIndicator.setVisibility(View.GONE);
            dotsIndicator.invalidate();
        }else {
            dotsIndicator.setVisibility(View.VISIBLE);
            dotsIndicator.setViewPager(viewPager);
            dotsIndicator.invalidate();
            dotsIndicator.refreshDrawableState();
        }


        // The sheet is expanded and cannot be dragged, so only its confirm button closes it.
        runOnUiThread(() -> {
            bottomSheetBehavior.setDraggable(false);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        // Confirm unlocks input, clears the photo of each area named in the result, resets their
        // icons, highlights the next area to capture, re-enables the hidden send button, and
        // collapses the sheet.
        errorDiagConfirm.setOnClickListener(view -> {

            inputLocked = false;
            runOnUiThread(() -> {

                pickCompleteView.setVisibility(View.GONE);

                // Areas not named in the result keep their photos, so only the listed ones are
                // captured again.
                if(hasEarItem) earPhotoTaken = false;
                if(hasBellyItem) bellyPhotoTaken = false;
                if(hasFootItem) footPhotoTaken = false;
                if(hasEtcItem) etcPhotoTaken = false;

                if(etcPhotoTaken == false) {
                    skinMenu4.setImageResource(R.drawable.common_check_skin_4_off);
                }
                if(bellyPhotoTaken == false) {
                    skinMenu2.setImageResource(R.drawable.common_check_skin_2_off);
                }
                if(footPhotoTaken == false) {
                    skinMenu3.setImageResource(R.drawable.common_check_skin_3_off);
                }
                if(earPhotoTaken == false) {
                    skinMenu1.setImageResource(R.drawable.common_check_skin_1_on);
                }

                skinMenu1Now.setVisibility(View.INVISIBLE);
                skinMenu2Now.setVisibility(View.INVISIBLE);
                skinMenu3Now.setVisibility(View.INVISIBLE);
                skinMenu4Now.setVisibility(View.INVISIBLE);

                if(skinMenu1Parent.getVisibility() == View.VISIBLE && earPhotoTaken == false && hasEar() == true) {
                    skinMenu1Now.setVisibility(View.VISIBLE);
                    skinMenu1.setImageResource(R.drawable.common_check_skin_1_on);
                    setFocusText(getResources().getString(R.string.focus_skin1));
                }else if(skinMenu2Parent.getVisibility() == View.VISIBLE && bellyPhotoTaken == false && hasBelly() == true) {
                    skinMenu2Now.setVisibility(View.VISIBLE);
                    skinMenu2.setImageResource(R.drawable.common_check_skin_2_on);
                    setFocusText(getResources().getString(R.string.focus_skin2));
                }else if(skinMenu3Parent.getVisibility() == View.VISIBLE && footPhotoTaken == false && hasFoot() == true) {
                    skinMenu3Now.setVisibility(View.VISIBLE);
                    skinMenu3.setImageResource(R.drawable.common_check_skin_3_on);
                    setFocusText(getResources().getString(R.string.focus_skin3));
                }else if(skinMenu4Parent.getVisibility() == View.VISIBLE && etcPhotoTaken == false && hasEtc() == true) {
                    skinMenu4Now.setVisibility(View.VISIBLE);
                    skinMenu4.setImageResource(R.drawable.common_check_skin_4_on);
                    setFocusText(getResources().getString(R.string.focus_skin4));
                }

                sendButton.setEnabled(true);
                sendButton.setVisibility(View.GONE);
                pickCardView.setVisibility(View.VISIBLE);
                pickCompleteView.setVisibility(View.GONE);
            });


            focusMentView.setVisibility(View.VISIBLE);
            focusView.setVisibility(View.VISIBLE);
            handler.post(() -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED));

        });
    }

    /**
     * Focus hints may contain HTML markup. From API 24 they are parsed in legacy mode as a
     * spannable; older versions use the one-argument fromHtml.
     */
    public final void setFocusText(String text) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            focusMentView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        }else {
            focusMentView.setText(Html.fromHtml(text));
        }
    }



}
