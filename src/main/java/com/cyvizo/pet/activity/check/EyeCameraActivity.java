/*
 * Guides an automatic eye photo of a dog or cat. Once four model files exist (downloaded in a
 * chain if any is missing), frames go from the CameraX analyzer to handleFrame on the main thread
 * and then to analyzeFrame on the inference thread. analyzeFrame checks the animal, image quality,
 * eye size and eye side. The first frame that passes every check is saved by saveAndUpload on the
 * save thread, and finishCapture then asks for the other eye or clicks send to start uploadImages.
 * Shared flags such as canAnalyze, isProcessing, isCapturing and isUploading decide whether a
 * frame is forwarded, and onResume must create the handler threads before anything can be posted
 * to them.
 */
package com.cyvizo.pet.activity.check;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.media.Image;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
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
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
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

import app.mibevan.DiagnosisPagerAdapter;
import app.mibevan.MibeVanCallback;
import app.mibevan.PageChangeListener;
import app.mibevan.PinchPreviewActivity;
import app.mibevan.ProgressCountDownTimer;
import app.mibevan.ResultParseCallback;
import app.mibevan.RetryCountDownTimer;

import app.common.DialogHelper;
import app.common.SessionStore;

import vision.BlurClassifier;
import vision.BlurClassifierBase;
import vision.ClassifierBase;
import vision.DetectionResult;
import vision.ObjectDetectionHelper;
import vision.SimpleClassifier;

import network.ProgressRequestBody;

import util.CaptureController;
import launcher.EyeCheckLauncher;

import download.DownloadCallback;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.PercentView;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.NoSuchPaddingException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EyeCameraActivity extends BaseCameraActivity {

    public static int sequenceNumber;
    public boolean isFrontCamera = false; // 기본적으로 후면 카메라로 설정
    //현재 펫 정보
    public String petName; //펫 이름.
    public ImageView petPhotoView;
    public TextView petNameView;
    public TextView close;
    public ImageView eyeRNow;
    public ImageView rightEye;
    public ImageView eyeLNow;
    public ImageView leftEye;
    public ImageView bubble;
    public ImageView checkAgain;
    public LinearLayout eyeRightPanel;
    public LinearLayout eyeLeftPanel;
    public LinearLayout cameraEnableButton;
    public RelativeLayout pickCompleteView;
    public LinearLayout refreshButton;
    public RelativeLayout flashButton;
    public ImageView flash;
    public MaterialCardView pickCardView;
    public MaterialCardView pauseCardView;
    public ImageView pause;
    public PercentView progressView;
    public ImageView cameraCapture;
    public MaterialCardView send;
    public RelativeLayout frontChangeButton;
    public LinearLayout guideButton;
    public LinearLayout popGuideButton;
    /**
     * The CameraX analyzer runs on this single thread and only hands each frame on to the main
     * thread. onDestroy shuts it down right after clearing canAnalyze, so no further frame is
     * queued.
     */
    public final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    public PreviewView viewFinder;
    public ObjectDetectionHelper objectDetector;  //눈 검출 모델
    public SimpleClassifier petClassifier;    //동물 종류 구분 모델
    public BlurClassifier blurClassifier;   //이미지 이상 탐지 구분 모델
    /**
     * Latest camera frame, padded to a square by handleFrame on the main thread and read by
     * analyzeFrame on the inference thread. A rejected frame is recycled there unless a save is
     * still running.
     */
    public Bitmap currentBitmap = null;
    /**
     * Gate for new frames. handleFrame posts work only while it is true, and analyzeFrame clears
     * it on entry. Delayed posts of 30 ms, 1 s or 2 s throughout the class set it back, and the
     * next frame is only judged after one of them has run.
     */
    public boolean canAnalyze = true;

    //================= 핸들러 ==========================
    public Handler inferenceHandler;
    /**
     * Created together with the animation and save threads in onResume while inferenceThread is
     * null, and quit and joined in onDestroy. postToInference drops work while this handler is
     * missing.
     */
    public HandlerThread inferenceThread;
    /**
     * startCapture posts startRotationAnimations to this handler, under the activity lock.
     */
    public Handler animationHandler;
    public HandlerThread animationThread;
    /**
     * analyzeFrame posts saveAndUpload here under the activity lock, and skips the post while this
     * handler is still null.
     */
    public Handler saveHandler;
    public HandlerThread saveThread;

    public ImageView noiseView;
    public RelativeLayout noiseParent;
    public LinearLayout cameraAllowView;
    /**
     * Set by uploadImages so the analyzer forwards no frames during an upload. The error confirm
     * in showDiagnosisError clears it, and so does onResume.
     */
    public boolean isUploading = false;
    /**
     * Set by onUserLeaveHint while a countdown runs, and cleared by onPause and onDestroy. The
     * flash and camera-flip buttons do nothing while it is set.
     */
    public boolean pausedByLeave = false;
    public RelativeLayout loadingParentView;
    public TextView loadingTitleText;
    public TextView loadingMentText;
    public TextView loadingPercentText;
    public CircularProgressIndicator loadingProgress;
    public LinearLayout bottomErrorPopup;
    public ViewPager viewPager;
    public LinearLayout dotsIndicatorParent;
    public TextView errorDiagConfirm;
    public BottomSheetBehavior bottomSheet;
    public View dimBackground;
    public RelativeLayout eyeSelectPopup;
    public RelativeLayout eyeSelectNo;
    public ImageView selectRightEye;
    public ImageView selectLeftEye;
    public LinearLayout eyeSelectAll;
    public TextView eyeSelectYes;
    /**
     * Choices made in the eye-select popup that are not yet applied. eyeSelectYes and
     * confirmSelectionPopupListener pass them to setRightSelected and setLeftSelected, and
     * uploadImages includes an eye only while its flag here is set.
     */
    public boolean rightEyeSelected = false;
    public boolean leftEyeSelected = false;
    public LottieAnimationView checkLoadingDog;
    public LottieAnimationView checkLoadingCat;
    public RelativeLayout guideEye1Layout;
    public TextView guideEye1Text;
    public LottieAnimationView handAnimation1;
    public RelativeLayout guideEye2Layout;
    public TextView guideEye2Text;
    public LottieAnimationView handAnimation2;
    public RelativeLayout guideEye3Layout;
    public TextView guideEye3Text;
    public LottieAnimationView handAnimation3;
    public RelativeLayout guideEye4Layout;
    public TextView guideEye4Text1;
    public TextView guideEye4Text2;
    public LottieAnimationView handAnimation4;
    public RelativeLayout guideEye5Layout;
    public TextView guideEye5Text;
    public LottieAnimationView handAnimation5;
    public RelativeLayout guideEye6Layout;
    public TextView guideEye6Text;
    public TextView allowPermissionText;
    /**
     * Blocks a second torch tap for 500 ms after each toggle. The flip button also refuses to act
     * while it is set.
     */
    public boolean torchBusy = false;
    /**
     * Keeps further flips out for 2 s after each camera flip, while the camera is being rebound.
     */
    public boolean flipBusy = false;
    /**
     * Taken from the intent. It is compared with equals in many places, so a null extra makes
     * those calls throw.
     */
    public String petType;   //petType이 DOG인 경우 강아지 EYE, 나머지는 고양이 EYE.
    public ImageView guideImage1;
    public ImageView guideImage2;
    public RelativeLayout guideEyeContainer;
    public ImageView guideSmallRight;
    public ImageView guideSmallLeft;
    /**
     * Number of accepted frames since capture started. At 0 the next accepted frame is saved by
     * saveAndUpload. Each rejected frame and each startCapture set it back to 0.
     */
    public int captureCount = 0;
    public TextView autoGuideText;
    public RelativeLayout searchParentView;
    public View circleOuter;
    public View circleInner;
    public View alphaView;
    public RelativeLayout circleLayout;
    public RelativeLayout circleChildLayout;
    public FrameLayout screenShotLayout;
    public ImageView introCircle;
    public LinearLayout eyeModeVideo;
    public RelativeLayout popGuideLayout;
    public TextView popGuideOpenText;
    public RelativeLayout popGuideCloseLayout;
    /**
     * Set when capture starts before the guide was ever opened. Close and back then show
     * popGuideLayout instead of finishing the activity.
     */
    public boolean canShowGuide = false;
    /**
     * Set once the guide screen has been opened, which stops the capture button from setting
     * canShowGuide again.
     */
    public boolean guideOpened = false;
    public RelativeLayout jointCompleteLayout;
    public TextView jointCompleteConfirm;
    public String petPhotoUrl;  //펫 사진이 등록된 경우 요기 들어옴
    public int eyeStage = 0;
    /**
     * Guards loadModels. The download callback and onResume can both post it, and the flag is set
     * before loading starts, so the models are loaded once per activity.
     */
    public boolean modelsLoadStarted = false;
    public Camera camera;
    /**
     * startCapture calls setMode(2) when neither paused nor suspended. The pause button,
     * saveAndUpload and onResume call setMode(3).
     */
    public CaptureController captureController = new CaptureController();
    /**
     * True between onPause and the next onResume. While it is set, the analyzer closes every frame
     * and analyzeFrame releases frames without judging them.
     */
    public boolean isPaused = false;
    /**
     * Set by startCamera and cleared by the delayed bind in bindCamera about 100 ms later.
     * startCamera returns at once in between, so rapid restarts lead to a single bind.
     */
    public boolean isBinding = false;
    public ProcessCameraProvider cameraProvider;
    //개별 모델 구분처리.
    public boolean isPetDetected = false;
    public boolean isBlurOk = false;
    public boolean isEyeDetected = false;
    /**
     * True only when the animal, blur, eye-size and eye-side checks all pass for the current
     * frame. analyzeFrame resets the four flags and recomputes this for every frame it judges.
     */
    public boolean isAllOk = false;
    /**
     * Keeps the previous frame's box when a frame has no detection. analyzeFrame reads it for the
     * size and side checks only when the current frame has at least one detection.
     */
    public DetectionResult detectedEye = null;  //눈 영역
    /**
     * Replaced on every bindCamera. The analyzer of the old instance is cleared first.
     */
    public ImageAnalysis imageAnalysis;
    //UI 메시지 변경하기 위한 구분값
    public String classificationMessage = "";
    /**
     * The four message fields hold the latest rejection code of each check. The show methods write
     * them on the main thread, and analyzeFrame reads them to feed appendMessage.
     */
    public String ratioMessage = "";
    public String eyeMessage = "";
    public String blurMessage = "";
    /**
     * Control of the bound camera, set by the delayed bind in bindCamera. The flash button uses it
     * to turn the torch on.
     */
    public CameraControl cameraControl;
    /**
     * Running product of pinch scale factors, kept between 0.1 and 5.0 by ZoomListener and reset
     * to 1 on each resume.
     */
    public float zoomRatio = 1.0f;
    public ScaleGestureDetector scaleDetector;
    /**
     * Countdown created by startCapture. The pause button cancels it and then calls onFinish
     * directly; onDestroy and saveAndUpload cancel it.
     */
    public ProgressCountdownTimer captureCountdown;
    /**
     * Cancelled in onDestroy when set.
     */
    public RetryCountDownTimer retryTimer;
    /**
     * Nonzero while a capture countdown runs. onPause, checkBusy and startCapture set it back to
     * 0, and onUserLeaveHint reads it.
     */
    public int captureState = 0;
    /**
     * Capture mode. startCapture sets it, and saveAndUpload and checkBusy clear it. The analyzer
     * forwards frames only while it is true. Meanwhile close, back and the eye buttons act as the
     * pause button.
     */
    public boolean isCapturing = false;
    /**
     * Debounce for startCapture. A second start within 1 s of the previous one is ignored.
     */
    public boolean isRestarting = false;
    /**
     * While true, setMessage ignores every call. The pause button sets it.
     */
    public boolean isMessageLocked = false;
    /**
     * Started by startScanTimer once the upload body has been fully written, for a 5000 ms scan
     * phase.
     */
    public ProgressCountDownTimer scanTimer;
    /**
     * Entries of the error response whose first element names an eye, one JSONArray per entry,
     * rebuilt by each showDiagnosisError.
     */
    public ArrayList<JSONArray> dataList;
    /**
     * Set by showDiagnosisError for each eye the server listed, and cleared by resetDiagnosis.
     */
    public boolean rightEyeFailed;
    public boolean leftEyeFailed;
    /**
     * Sized by showDiagnosisError to the number of listed entries, one slot per pager page.
     */
    public ImageView[] leftImageViews;
    public ImageView[] rightImageViews;
    /**
     * Comma-joined rejection codes collected since the capture button was last pressed.
     * resetDiagnosis also empties it.
     */
    public String accumulatedMessages = ""; // 문자열을 누적하는 변수
    /**
     * Receives the answer of the mode dialog that opens when the eye-select popup is dismissed
     * before any selection was applied.
     */
    public final CameraStateCallback eyeSelectDialogCallback = new CameraStateCallback(this);
    /**
     * True for an eye that is captured or not configured. updateUiState and finishCapture
     * recompute both flags the same way.
     */
    public boolean rightEyeDone = false;
    public boolean leftEyeDone = false;

    //눈 선택 변경 확인 팝업 처리
    public final DialogHelper.ResultCallback confirmSelectionPopupListener = result -> {
        canAnalyze = true;
        if (result == 0) {  //OK클릭
            //현재 선택된 눈 정보로 업데이트 및 데이터 업로드
            setRightSelected(rightEyeSelected);
            setLeftSelected(leftEyeSelected);
            eyeSelectPopup.setVisibility(View.GONE);
            refreshPushToken();
            updateUiState();
            send.setVisibility(View.GONE);
            try {
                uploadImages();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    //종료 확인 팝업 처리
    public final DialogHelper.ResultCallback exitPopupListener = result -> {
        canAnalyze = true;
        if (result == 0) {  //OK클릭
            canAnalyze = false;
            finish();
        }
    };

    /**
     * OK runs the refresh button's handler, which is resetToSelection.
     */
    public final DialogHelper.ResultCallback closePopupListener = result -> {
        if (result == 0) {  //OK클릭
            refreshButton.performClick();
        }
    };

    public int countdownMillis; // 타이머가 작동하는 총 밀리초 시간
    /**
     * Set while a frame is being saved. The analyzer and handleFrame forward nothing while it is
     * set. finishCapture, SaveImageTask's onPostExecute and onResume clear it.
     */
    public boolean isProcessing = false;
    //모델별 판정 기준값
    public double ratioThreshold = 0.0;
    public double humanThreshold = 0.0;
    public double dogThreshold = 0.0;
    public double etcThreshold = 0.0;
    public double catThreshold = 0.0;
    public double blurThreshold = 0.0;
    public double furThreshold = 0.0;
    public double blurOkThreshold = 0.0;
    public double darkThreshold = 0.0;
    public double eyeLeftThreshold = 0.0;
    public double eyeRightThreshold = 0.0;
    /**
     * Rejection codes for each check. normalTexts is used when the model's verdict is weak.
     * alternateTexts is used once the confidence reaches the matching threshold, as in
     * showBlurMessage and the classification methods.
     */
    public HashMap<String, String> normalTexts;
    public HashMap<String, String> alternateTexts;
    /**
     * Drives the model download chain. It is set in the constructor and passed to every
     * DownloadModelTask.
     */
    public DownloadCallback modelDownloadCallback;
    /** Answer to the upload's ERROR dialog: its confirm returns to the capture screen. */
    public DialogHelper.ResultCallback errorDialogListener;
    /** Upload and judging progress in hundredths of a percent, shown by loadingProgress. */
    public int progressValue = 0;
    public int circleOuterWidth;
    /** Set by onPause while a countdown ran, cleared two seconds after the next resume. */
    public boolean suspended = false;
    /**
     * While this is 0, onResume posts LayoutWaitRunnable and every updateUiState call adds another
     * ViewSizeListener.
     */
    public int layoutStage = 0;

    /**
     * Builds the two callbacks that refer back to the activity. On OK, errorDialogListener
     * restarts the camera and returns to eye selection through onDetectionDone. The download
     * callback walks the chain of model files.
     */
    public EyeCameraActivity() {
        errorDialogListener = result -> {
            if (result == 0) {
                onDetectionDone();
            }
        };
        //모델 파일을 순서대로 다운로드하고, 마지막 파일이 끝나면 화면을 준비
        modelDownloadCallback = new DownloadCallback() {
            @Override
            public void onDownloadFinished(boolean success, String fileName) {
                if (success) {
                    // Each finished file starts the next: detect, then cat blur, then dog blur,
                    // then classification. Any other name, which is the classification file, ends
                    // the chain. A failed download matches no branch, so the opaque loading view
                    // stays up and the next step never starts.
                    if (fileName.equals("encrypted_detect_vet.tflite")) {
                        new DownloadModelTask(EyeCameraActivity.this, modelDownloadCallback).execute(new SessionStore(EyeCameraActivity.this).url("https://media.vetscan.example/hospital_us_resource/encrypted_blur_cat_vet.tflite"), "encrypted_blur_cat_vet.tflite");
                    } else if (fileName.equals("encrypted_blur_cat_vet.tflite")) {
                        new DownloadModelTask(EyeCameraActivity.this, modelDownloadCallback).execute(new SessionStore(EyeCameraActivity.this).url("https://media.vetscan.example/hospital_us_resource/encrypted_blur_dog_vet.tflite"), "encrypted_blur_dog_vet.tflite");
                    } else if (fileName.equals("encrypted_blur_dog_vet.tflite")) {
                        new DownloadModelTask(EyeCameraActivity.this, modelDownloadCallback).execute(new SessionStore(EyeCameraActivity.this).url("https://media.vetscan.example/hospital_us_resource/encrypted_classification_vet.tflite"), "encrypted_classification_vet.tflite");
                    } else {
                        // 다운로드 완료 후 로딩 페이지 제거.
                        loadingParentView.setVisibility(View.GONE);
                        bubble.setVisibility(View.VISIBLE);
                        eyeSelectPopup.setVisibility(View.VISIBLE);
                        // The hint bubble is hidden again 3 s later.
                        handler.postDelayed(() -> {
                            if (bubble != null)
                                bubble.setVisibility(View.INVISIBLE);
                        }, 3000);
                        // Replaces the opaque black background that bindViews set for the
                        // download, before uploadImages reuses this view to show upload progress.
                        loadingParentView.setBackgroundColor(Color.parseColor("#bf000000"));
                        // Buttons are wired only now, because bindViews skips setupListeners while
                        // any model file is missing.
                        setupListeners();

                        // Models load on the first inference thread. modelsLoadStarted is never reset
                        // here, so this call and the one in onResume load the models only once per
                        // activity. postToInference drops the task if onResume has not yet created
                        // the thread.
                        postToInference(() -> {
                            if (!modelsLoadStarted) {
                                modelsLoadStarted = true;
                                loadModels();
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Called on the UI thread once the upload body is fully written. It sets the 5000 ms span and
     * starts scanTimer for the judging phase.
     */
    private void startScanTimer() {
        countdownMillis = 5000;
        scanTimer = new ProgressCountDownTimer(this);
        scanTimer.start();
    }

    /**
     * 자동카메라 서클 애니메이션 구성.
     */
    private void startRotationAnimations() {
        // Does nothing while suspended. It is posted to animationThread by
        // startCapture. The inner circle swings from 0 to 120 degrees and back, and the outer from
        // 270 to 0 and back, 5 seconds each way, both around their own centre. The alpha view
        // blinks every 500 ms.
        if (!suspended) {
            RotateAnimation rotation1 = new RotateAnimation(0f, 120f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation1.setRepeatCount(Animation.INFINITE);
            rotation1.setRepeatMode(Animation.REVERSE);
            rotation1.setInterpolator(new LinearInterpolator());
            rotation1.setDuration(5000);
            circleInner.startAnimation(rotation1);

            RotateAnimation rotation2 = new RotateAnimation(270f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation2.setRepeatCount(Animation.INFINITE);
            rotation2.setRepeatMode(Animation.REVERSE);
            rotation2.setInterpolator(new LinearInterpolator());
            rotation2.setDuration(5000);
            circleOuter.startAnimation(rotation2);

            AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
            alphaAnim.setDuration(500);
            alphaAnim.setRepeatMode(Animation.REVERSE);
            alphaAnim.setRepeatCount(Animation.INFINITE);
            // Unlike startAnimation on the circles, setAnimation does not redraw the view. The
            // blink begins the next time alphaView is drawn.
            alphaView.setAnimation(alphaAnim);
        }
    }

    //카메라 프레임을 비트맵으로 바꾸고, 정사각형이 되도록 패딩한 뒤 분석 스레드로 전달
    private void handleFrame(ImageProxy imageProxy) {
        Image image = imageProxy.getImage();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        // The output format is RGBA_8888, so plane 0 holds every pixel. Each row may carry extra
        // bytes. For example, a 1280-wide frame with pixelStride 4 and rowStride 5184 has 64
        // padding bytes, so the bitmap is made 16 pixels wider to take the buffer unchanged.
        int rowPadding = planes[0].getRowStride() - image.getWidth() * pixelStride;
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        // currentBitmap starts as this frame and is replaced by a padded copy when the frame is
        // not square. bitmap itself, stride columns included, is what saveAndUpload later writes.
        currentBitmap = bitmap;
        // Size of the unpadded bitmap, stride columns included. analyzeFrame divides the eye box
        // area by the product of the two.
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // Padding uses the image's size, not the bitmap's, so the stride columns are clipped away.
        // A 1280 by 960 frame becomes 1280 by 1280 with 320 black rows below. A taller frame gets
        // black columns on the right instead.
        if (image.getWidth() != image.getHeight()) {
            if (image.getWidth() > image.getHeight()) {
                currentBitmap = padBitmap(currentBitmap, image.getWidth(), image.getHeight(), 0, image.getWidth() - image.getHeight());
            } else {
                currentBitmap = padBitmap(currentBitmap, image.getWidth(), image.getHeight(), image.getHeight() - image.getWidth(), 0);
            }
        }
        try {
            // The proxy stays open while the inference thread judges it. With the keep-only-latest
            // strategy, CameraX delivers no new frame until it is closed. Any frame not posted is
            // closed at once.
            if (canAnalyze && !isProcessing) {
                postToInference(() -> analyzeFrame(image, imageProxy, width, height, bitmap));
                return;
            }
            imageProxy.close();
        } catch (IllegalArgumentException e) {
            startCamera();
        }
    }

    //동물 분류 -> 이상 탐지(blur) -> 눈 영역 비율 -> 눈 검출 순서로 판정
    private void analyzeFrame(Image image, ImageProxy imageProxy, float width, float height, Bitmap bitmap) {
        // Cleared first, so handleFrame posts nothing more until this frame's outcome re-enables
        // it.
        canAnalyze = false;
        if (image == null || viewFinder == null) {
            imageProxy.close();
            canAnalyze = true;
            return;
        }
        if (currentBitmap == null) {
            imageProxy.close();
            canAnalyze = true;
            return;
        }
        isPetDetected = false;
        // Models not loaded yet, activity paused, or still within the two seconds after a resume.
        // The frame is released 30 ms later without being judged.
        if (objectDetector == null || isPaused || suspended) {
            handler.postDelayed(() -> {
                canAnalyze = true;
                imageProxy.close();
            }, 30);
            return;
        }
        // The detector runs before the classifiers, and only the first detection is used. With no
        // detection, detectedEye keeps the previous frame's box, but the size and side checks
        // below need a detection in this frame.
        List<DetectionResult> detections = objectDetector.detect(currentBitmap);
        if (detections.size() > 0) {
            detectedEye = detections.get(0);
        }
        try {
            isAllOk = false;
            boolean hasRatio = false;
            isPetDetected = false;
            isEyeDetected = false;
            isBlurOk = false;

            List<ClassifierBase.Classification> classifications = petClassifier.classify(currentBitmap);
            if (classifications == null) {
                imageProxy.close();
                return;
            }
            // Only the first classification is judged. In dog mode a frame counts only if that
            // entry is labelled dog with confidence at or above dogThreshold. For example, dog at
            // 0.6 against a threshold of 0.8 is rejected and shown through
            // showDogModeClassification.
            ClassifierBase.Classification classification = classifications.get(0);
            float confidence = classification.confidence;
            if (petType.equals("DOG")) {
                if (classification.label.equals("dog") && confidence >= dogThreshold) {
                    isPetDetected = true;
                } else {
                    runOnUiThread(() -> showDogModeClassification(classification, confidence));
                }
            } else if (classification.label.equals("cat") && confidence >= catThreshold) {
                isPetDetected = true;
            } else {
                runOnUiThread(() -> showCatModeClassification(classification, confidence));
            }

            if (isPetDetected) {
                // Blur is judged on the square padded frame, whose full size is passed in.
                List<BlurClassifierBase.BlurResult> blurResults = blurClassifier.classify(currentBitmap, currentBitmap.getWidth(), currentBitmap.getHeight());
                if (blurResults == null) {
                    imageProxy.close();
                    return;
                }
                BlurClassifierBase.BlurResult blurResult = blurResults.get(0);
                // OK and FAR both pass if their confidence reaches blurOkThreshold. Any other
                // label, or too low a confidence, is rejected with a message from showBlurMessage.
                if ((blurResult.label.equals("OK") || blurResult.label.equals("FAR")) && blurResult.confidence >= blurOkThreshold) {
                    isBlurOk = true;
                } else {
                    runOnUiThread(() -> showBlurMessage(blurResult));
                }
            }

            if (isBlurOk && detections.size() > 0) {
                // Eye size is the box area divided by the unpadded frame area. A 200 by 150 box in
                // a 1296 by 960 frame gives 30000 / 1244160, about 0.024, which passes when
                // ratioThreshold is 0.024 or less.
                float eyeWidth = new RectF(detectedEye.boundingBox).width();
                if (eyeWidth * new RectF(detectedEye.boundingBox).height() / (width * height) >= ratioThreshold) {
                    hasRatio = true;
                } else {
                    runOnUiThread(() -> {
                        autoGuideText.setVisibility(View.VISIBLE);
                        setMessage(getResources().getString(R.string.auto_camera3_1));
                        ratioMessage = "E";
                        ratioMessage = normalTexts.get("DIAG_PHOTO_RATIO_A_H");
                    });
                }

                // The right eye is asked for first. While it is configured and not captured, only
                // an eye_R box at or above eyeRightThreshold is accepted. After that the left eye
                // is checked against eye_L in the same way. With both eyes captured neither branch
                // runs, so the frame fails.
                if (!rightCaptured && hasRightEye()) {
                    if (detectedEye.label.equals("eye_R")) {
                        if (detectedEye.score >= eyeRightThreshold) {
                            isEyeDetected = true;
                        } else {
                            runOnUiThread(() -> {
                                eyeMessage = normalTexts.get("DETECT_EYER");
                                autoGuideText.setVisibility(View.VISIBLE);
                                setMessage(getResources().getString(R.string.auto_camera4_1));
                            });
                        }
                    } else {
                        runOnUiThread(this::showWrongEyeForRight);
                    }
                } else if (!leftCaptured && hasLeftEye()) {
                    if (!detectedEye.label.equals("eye_L")) {
                        runOnUiThread(this::showWrongEyeForLeft);
                    } else if (!(detectedEye.score >= eyeLeftThreshold)) {
                        runOnUiThread(() -> {
                            eyeMessage = normalTexts.get("DETECT_EYEL");
                            autoGuideText.setVisibility(View.VISIBLE);
                            setMessage(getResources().getString(R.string.auto_camera4_2));
                        });
                    } else {
                        isEyeDetected = true;
                    }
                }
            }

            boolean petDetected = isPetDetected;
            isAllOk = petDetected && isBlurOk && isEyeDetected && hasRatio;
            if (!isAllOk) {
                // Appends one stored message per rejected frame, picked by the first false flag in
                // the order the checks ran: animal, blur, eye size, eye side. The message fields are
                // written by posts to the main thread, so the value read here can still be the one
                // set while judging an earlier frame.
                appendMessage(!petDetected ? classificationMessage : !isBlurOk ? blurMessage : !hasRatio ? ratioMessage : eyeMessage);
                // Any rejected frame sets the count back to 0, so the next accepted frame goes to
                // saveAndUpload again.
                captureCount = 0;
                // The frame is recycled only when no save holds it. The proxy is released 30 ms
                // later, which also lets handleFrame forward frames again.
                if (!isProcessing) {
                    Bitmap frame = currentBitmap;
                    if (frame != null) {
                        frame.recycle();
                    }
                }
                handler.postDelayed(() -> {
                    canAnalyze = true;
                    imageProxy.close();
                }, 30);
                return;
            }

            // The first accepted frame is saved on saveThread. isProcessing stays
            // set until finishCapture clears it on the main thread, and until then neither the
            // analyzer nor handleFrame forwards frames.
            if (captureCount == 0) {
                isProcessing = true;
                synchronized (this) {
                    if (saveHandler != null) {
                        saveHandler.post(() -> saveAndUpload(bitmap));
                    }
                }
                // Analysis resumes 1 s after the accepted frame. The two bitmaps are recycled only
                // if finishCapture has already cleared isProcessing; otherwise saveAndUpload still
                // owns bitmap.
                handler.postDelayed(() -> {
                    if (!isProcessing && bitmap != null) {
                        bitmap.recycle();
                    }
                    Bitmap frame;
                    if (!isProcessing && (frame = currentBitmap) != null) {
                        frame.recycle();
                    }
                    canAnalyze = true;
                    imageProxy.close();
                }, 1000);
                return;
            }

            // Reached only when captureCount is above 0. The current guide text is stored in a
            // private file named by side, count and time, for example right1 followed by the
            // milliseconds. SaveImageTask then writes a numbered PNG copy.
            canAnalyze = true;
            isProcessing = true;
            String fileName = null;
            if (!rightCaptured && hasRightEye()) {
                fileName = "right" + captureCount + System.currentTimeMillis();
            } else if (!leftCaptured && hasLeftEye()) {
                fileName = "left" + captureCount + System.currentTimeMillis();
            }
            String guideText = autoGuideText.getText().toString();
            try {
                FileOutputStream stream = openFileOutput(fileName, MODE_PRIVATE);
                stream.write(guideText.getBytes());
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            captureCount++;
            // SaveImageTask clears isProcessing in onPostExecute on the main thread.
            new SaveImageTask().execute(currentBitmap);
        } catch (IllegalArgumentException e) {
            startCamera();
        }
    }

    //좌안 촬영 차례인데 다른 눈이 검출된 경우
    private void showWrongEyeForLeft() {
        if (detectedEye.score >= eyeRightThreshold) {
            eyeMessage = alternateTexts.get("DETECT_EYER");
        } else {
            eyeMessage = normalTexts.get("DETECT_EYER");
        }
        autoGuideText.setVisibility(View.VISIBLE);
        setMessage(getResources().getString(R.string.auto_camera4_2));
    }

    //우안 촬영 차례인데 다른 눈이 검출된 경우
    private void showWrongEyeForRight() {
        if (detectedEye.score >= eyeLeftThreshold) {
            eyeMessage = alternateTexts.get("DETECT_EYEL");
        } else {
            eyeMessage = normalTexts.get("DETECT_EYEL");
        }
        autoGuideText.setVisibility(View.VISIBLE);
        setMessage(getResources().getString(R.string.auto_camera4_1));
    }

    /**
     * Runs on the UI thread for a rejected blur result. An OK label here means its confidence fell
     * below blurOkThreshold. FAR with a low confidence matches no named branch and falls to the
     * last one, which gives the blur code and text. DARK, FUR and other labels take the alternate
     * code once their own threshold is reached.
     */
    private void showBlurMessage(BlurClassifierBase.BlurResult blurResult) {
        autoGuideText.setVisibility(View.VISIBLE);
        if (blurResult.label.equals("OK")) {
            blurMessage = normalTexts.get("BLUR_OK");
            setMessage(getResources().getString(R.string.auto_camera3));
        } else if (blurResult.label.equals("DARK")) {
            if (blurResult.confidence >= darkThreshold) {
                blurMessage = alternateTexts.get("BLUR_DARK");
            } else {
                blurMessage = normalTexts.get("BLUR_DARK");
            }
            setMessage(getResources().getString(R.string.auto_camera3_2));
        } else if (blurResult.label.equals("FUR")) {
            if (blurResult.confidence >= furThreshold) {
                blurMessage = alternateTexts.get("BLUR_FUR");
            } else {
                blurMessage = normalTexts.get("BLUR_FUR");
            }
            setMessage(getResources().getString(R.string.auto_camera3_4));
        } else {
            if (blurResult.confidence >= blurThreshold) {
                blurMessage = alternateTexts.get("BLUR_BLUR");
            } else {
                blurMessage = normalTexts.get("BLUR_BLUR");
            }
            setMessage(getResources().getString(R.string.auto_camera3));
        }
    }

    //고양이 검사 중 분류 결과 안내
    private void showCatModeClassification(ClassifierBase.Classification classification, float confidence) {
        autoGuideText.setVisibility(View.VISIBLE);
        switch (classification.label) {
            case "cat":
                classificationMessage = normalTexts.get("CLASSIFICATION_CAT");
                setMessage(getResources().getString(R.string.auto_camera2_4_2));
                break;
            case "dog":
                if (confidence >= dogThreshold) {
                    classificationMessage = alternateTexts.get("CLASSIFICATION_DOG");
                    setMessage(getResources().getString(R.string.auto_camera2_2));
                    break;
                }
                classificationMessage = normalTexts.get("CLASSIFICATION_DOG");
                setMessage(getResources().getString(R.string.auto_camera2_4_2));
                break;
            case "etc":
                if (confidence >= etcThreshold) {
                    classificationMessage = alternateTexts.get("CLASSIFICATION_ETC");
                } else {
                    classificationMessage = normalTexts.get("CLASSIFICATION_ETC");
                }
                setMessage(getResources().getString(R.string.auto_camera2_4_2));
                break;
            default:
                if (confidence >= humanThreshold) {
                    classificationMessage = alternateTexts.get("CLASSIFICATION_HUMAN");
                    setMessage(getResources().getString(R.string.auto_camera2_3));
                    break;
                }
                classificationMessage = normalTexts.get("CLASSIFICATION_HUMAN");
                setMessage(getResources().getString(R.string.auto_camera2_4_2));
                break;
        }
    }

    //강아지 검사 중 분류 결과 안내
    private void showDogModeClassification(ClassifierBase.Classification classification, float confidence) {
        autoGuideText.setVisibility(View.VISIBLE);
        switch (classification.label) {
            case "cat":
                if (confidence >= catThreshold) {
                    classificationMessage = alternateTexts.get("CLASSIFICATION_CAT");
                    setMessage(getResources().getString(R.string.auto_camera2_1));
                    break;
                }
                classificationMessage = normalTexts.get("CLASSIFICATION_CAT");
                setMessage(getResources().getString(R.string.auto_camera2_4_1));
                break;
            case "dog":
                classificationMessage = normalTexts.get("CLASSIFICATION_DOG");
                setMessage(getResources().getString(R.string.auto_camera2_4_1));
                break;
            case "etc":
                if (confidence >= etcThreshold) {
                    classificationMessage = alternateTexts.get("CLASSIFICATION_ETC");
                    setMessage(getResources().getString(R.string.auto_camera2_4_1));
                    break;
                }
                classificationMessage = normalTexts.get("CLASSIFICATION_ETC");
                setMessage(getResources().getString(R.string.auto_camera2_4_1));
                break;
            default:
                if (confidence >= humanThreshold) {
                    classificationMessage = alternateTexts.get("CLASSIFICATION_HUMAN");
                    setMessage(getResources().getString(R.string.auto_camera2_3));
                    break;
                }
                classificationMessage = normalTexts.get("CLASSIFICATION_HUMAN");
                setMessage(getResources().getString(R.string.auto_camera2_4_1));
                break;
        }
    }

    /**
     * Last guide page tapped. Restores the popup and selection the same way setupListeners does,
     * sets the GuildEYE flag through EyeCheckLauncher and shows the search view again.
     * setupListeners builds the guide only while the stored GuildEYE preference is false.
     */
    private void onGuideFinished(View view) {
        if (!isEyeSelectionDone()) {
            eyeSelectPopup.setVisibility(View.VISIBLE);
            rightEyeSelected = false;
            leftEyeSelected = false;
        } else {
            eyeSelectPopup.setVisibility(View.GONE);
            rightEyeSelected = hasRightEye();
            leftEyeSelected = hasLeftEye();
        }

        guideEye6Layout.setVisibility(View.GONE);
        new EyeCheckLauncher(activity).setFlag("GuildEYE", Boolean.TRUE);
        searchParentView.setVisibility(View.VISIBLE);
    }

    //카메라 시작
    @SuppressLint("RestrictedApi")
    public final void startCamera() {
        // Does nothing without permissions or while a bind is pending. The torch is switched off
        // before the camera is rebound, and the provider future completes on the main executor,
        // where bindCamera runs.
        if (!hasAllPermissions()) {
            return;
        }

        if (isBinding) return;

        eyeModeVideo.setVisibility(View.GONE);
        isBinding = true;

        turnOffTorch();

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindCamera(cameraProvider);
            } catch (ExecutionException | InterruptedException ignored) {
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Sets up everything except the camera, which onResume starts. It picks the layout, reads
        // the pet extras, fills the code tables and requests the diagnosis settings for this pet
        // type and EYE. bindViews comes last because it uses petName, petPhotoUrl and petType read
        // here.
        super.onCreate(savedInstanceState);
        //태블릿과 일반 폰 간 구분 하는 부분.
        if (isLargeScreen()) {
            setContentView(R.layout.activity_eyecamera);
        } else {
            setContentView(R.layout.activity_eyecamera_s);
        }

        eyeModeVideo = findViewById(R.id.eyemode_video);
        introCircle = findViewById(R.id.intro_circle);
        screenShotLayout = findViewById(R.id.ScreenShotLayout);
        autoGuideText = findViewById(R.id.auto_guideview);
        petType = getIntent().getStringExtra("petType");
        petName = getIntent().getStringExtra("petName");
        petPhotoUrl = getIntent().getStringExtra("petPhoto");

        // Without a name, the Korean word for dog or cat is used, depending on petType.
        if (petName == null) {
            if (petType.equals("DOG")) {
                petName = "강아지";
            } else {
                petName = "고양이";
            }
        }
        //자동카메라 카운팅 값 초기화
        captureCount = 0;
        // A stored, non-empty PushId is copied to the upload token at start.
        if (!activity.getSharedPreferences("CyvizoHos", MODE_PRIVATE).getString("PushId", "").equals("")) {
            refreshPushToken();
        }

        normalTexts = new HashMap<>();
        alternateTexts = new HashMap<>();

        normalTexts.put("DIAG_PHOTO_RATIO_A_H", "a");
        normalTexts.put("BLUR_BLUR", "b");
        normalTexts.put("BLUR_CLOSE_EYE", "c");
        normalTexts.put("BLUR_DARK", "d");
        normalTexts.put("BLUR_FUR", "e");
        normalTexts.put("BLUR_OK", "f");
        normalTexts.put("CLASSIFICATION_DOG", "g");
        normalTexts.put("CLASSIFICATION_CAT", "h");
        normalTexts.put("CLASSIFICATION_HUMAN", "i");
        normalTexts.put("CLASSIFICATION_ETC", "j");
        normalTexts.put("DETECT_EYEL", "k");
        normalTexts.put("DETECT_EYER", "l");

        alternateTexts.put("DIAG_PHOTO_RATIO_A_H", "");
        alternateTexts.put("BLUR_BLUR", "B");
        alternateTexts.put("BLUR_CLOSE_EYE", "C");
        alternateTexts.put("BLUR_DARK", "D");
        alternateTexts.put("BLUR_FUR", "E");
        alternateTexts.put("BLUR_OK", "");
        alternateTexts.put("CLASSIFICATION_DOG", "G");
        alternateTexts.put("CLASSIFICATION_CAT", "H");
        alternateTexts.put("CLASSIFICATION_HUMAN", "I");
        alternateTexts.put("CLASSIFICATION_ETC", "J");
        alternateTexts.put("DETECT_EYEL", "K");
        alternateTexts.put("DETECT_EYER", "L");

        // The request is sent asynchronously. OkHttp calls ResultParseCallback on one of its own
        // threads, not the main thread.
        Request request = new Request.Builder()
                .url(new SessionStore(this).url("https://dev-sdk.vetscan.example" + "/sdk/v1/diagnosis/conf?petType=" + petType + "&part=EYE"))
                .build();

        // This client adds HeaderInterceptor as a network interceptor, while uploadImages adds it
        // as an application interceptor.
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new HeaderInterceptor())
                .build();
        client.newCall(request).enqueue(new ResultParseCallback(this));

        bindViews();
    }

    @SuppressLint("SetTextI18n")
    public final void bindViews() {
        // Finds every view and shows the pet photo. It then either starts the model download chain
        // or wires the listeners at once. onCreate calls it once.
        jointCompleteLayout = findViewById(R.id.pop_joint_complete);
        jointCompleteConfirm = findViewById(R.id.pop_joint_complete_confirm);

        // An empty click listener makes this layout take every tap, so views beneath it get none.
        // The same is done for popGuideLayout, loadingParentView and eyeSelectPopup.
        jointCompleteLayout.setOnClickListener(v -> {});

        jointCompleteConfirm.setOnClickListener(v -> finish());

        searchParentView = findViewById(R.id.search_parentview);
        circleOuter = findViewById(R.id.circle_out);
        circleInner = findViewById(R.id.circle_in);
        alphaView = findViewById(R.id.alphaview);
        circleLayout = findViewById(R.id.ppp);
        circleChildLayout = findViewById(R.id.ppp_child);
        allowPermissionText = findViewById(R.id.allow_camera_ment);

        loadingProgress = findViewById(R.id.loading_progressbar);
        loadingTitleText = findViewById(R.id.loading_title_ment);
        loadingPercentText = findViewById(R.id.loading_percent);
        viewPager = findViewById(R.id.viewpager);
        dotsIndicatorParent = findViewById(R.id.dots_indicator_parentview);
        petPhotoView = findViewById(R.id.pet_photo);
        petNameView = findViewById(R.id.pet_name);
        close = findViewById(R.id.close);

        if (petName != null) {
            petNameView.setText(petName);
        }

        // && binds tighter than ||, so a photo is loaded when petPhotoUrl is a non-empty string or
        // the extra is a non-zero int. getIntExtra returns 0 for a string extra, so the type is
        // decided again below from the raw extra.
        if (petPhotoUrl != null && !petPhotoUrl.equals("") || getIntent().getIntExtra("petPhoto", 0) != 0) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("petPhoto")) {
                Object petPhoto = extras.get("petPhoto");

                if (petPhoto instanceof String) { // URL 로드
                    String petPhotoUrlString = (String) petPhoto;
                    // Memory and disk caches are skipped, so a changed photo at the same address
                    // is fetched anew.
                    Picasso.get().load(petPhotoUrlString).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(petPhotoView);

                } else if (petPhoto instanceof Integer) { // 리소스 로드
                    int resourceId = (Integer) petPhoto;
                    Picasso.get().load(resourceId).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(petPhotoView);
                }
            }

        } else {
            // With no photo, a stock dog or cat picture is shown.
            if (petType.equals("DOG")) {
                Picasso.get().load(R.drawable.dog_none_3).fit().centerCrop().into(petPhotoView);
            } else {
                Picasso.get().load(R.drawable.cat_none_3).fit().centerCrop().into(petPhotoView);
            }
        }

        viewFinder = findViewById(R.id.view_finder);
        // 이미지뷰 연결
        eyeRNow = findViewById(R.id.eye_r_now);
        rightEye = findViewById(R.id.right_eye);
        eyeLNow = findViewById(R.id.eye_l_now);
        leftEye = findViewById(R.id.left_eye);

        bubble = findViewById(R.id.bubble_edit);

        checkAgain = findViewById(R.id.pc_check_again);

        // 상단 메뉴 연결
        eyeRightPanel = findViewById(R.id.eye_r_p);
        eyeLeftPanel = findViewById(R.id.eye_l_p);

        pickCompleteView = findViewById(R.id.pick_completeview);

        refreshButton = findViewById(R.id.refresh_btn);
        cameraEnableButton = findViewById(R.id.camera_enable_btn);
        flashButton = findViewById(R.id.flash_btn);
        flash = findViewById(R.id.flash_image);

        pickCardView = findViewById(R.id.pickcardview);
        cameraCapture = findViewById(R.id.capture_button);        // 촬영 버튼 연결
        send = findViewById(R.id.send_btn);            // 완료 버튼 연결
        pauseCardView = findViewById(R.id.pausecardview);
        pause = findViewById(R.id.pause_button);
        progressView = findViewById(R.id.lenz_progressBar_auto);

        frontChangeButton = findViewById(R.id.front_change_btn);

        guideButton = findViewById(R.id.guide_btn);
        popGuideButton = findViewById(R.id.pop_guide_btn);

        loadingParentView = findViewById(R.id.loadingparentview);
        loadingMentText = findViewById(R.id.loading_ment);

        noiseView = findViewById(R.id.noiseview);
        noiseParent = findViewById(R.id.noiseview_parent);

        bottomErrorPopup = findViewById(R.id.bottom_error_diagpopup);
        errorDiagConfirm = findViewById(R.id.error_diag_confirm);
        bottomSheet = BottomSheetBehavior.from(bottomErrorPopup);
        dimBackground = findViewById(R.id.bg);
        cameraAllowView = findViewById(R.id.camera_allow_view);

        eyeSelectPopup = findViewById(R.id.pop_eye_selectview);
        eyeSelectNo = findViewById(R.id.pop_eye_select_no);
        selectRightEye = findViewById(R.id.select_eye1);
        selectLeftEye = findViewById(R.id.select_eye2);
        eyeSelectAll = findViewById(R.id.pop_eye_all_select);
        eyeSelectYes = findViewById(R.id.pop_eye_select_yes);
        popGuideLayout = findViewById(R.id.pop_guide);
        popGuideOpenText = findViewById(R.id.pop_guide_open);
        popGuideCloseLayout = findViewById(R.id.pop_guide_close);

        //팝업 가이드 영역 이벤트 처리
        popGuideLayout.setOnClickListener(v -> {});
        popGuideOpenText.setOnClickListener(v -> {
            popGuideLayout.setVisibility(View.GONE);
            startActivity(new Intent(this, ReactGuidInfoActivity.class));
            canShowGuide = false;
            guideOpened = true;
        });

        // Closing the guide popup finishes the activity.
        popGuideCloseLayout.setOnClickListener(v -> finish());

        // Every file in the chain is checked. If any is missing, the whole download chain starts
        // behind an opaque loading view; if all are present, the listeners are set up now.
        if (!new File(getFilesDir(), "encrypted_detect_vet.tflite").isFile() || !new File(getFilesDir(), "encrypted_blur_cat_vet.tflite").isFile()
                || !new File(getFilesDir(), "encrypted_blur_dog_vet.tflite").isFile()
                || !new File(getFilesDir(), "encrypted_classification_vet.tflite").isFile()) {
            // bindViews already runs on the main thread, where runOnUiThread executes the block
            // immediately.
            runOnUiThread(() -> {
                loadingParentView.setBackgroundColor(Color.parseColor("#000000"));
                eyeSelectPopup.setVisibility(View.GONE);
                loadingParentView.setVisibility(View.VISIBLE);
                loadingTitleText.setText("눈 건강 체크에 필요한 파일을 다운로드 중이에요");
                loadingMentText.setText("잠시만 기다려 주세요");
            });
            // The chain always restarts from the first file, even when only a later one is
            // missing, and every file in it is downloaded again.
            new DownloadModelTask(this, modelDownloadCallback).execute(new SessionStore(this).url("https://media.vetscan.example/hospital_us_resource/encrypted_detect_vet.tflite"), "encrypted_detect_vet.tflite");
        } else {
            bubble.setVisibility(View.VISIBLE);
            handler.postDelayed(() -> {
                if (bubble != null)
                    bubble.setVisibility(View.INVISIBLE);
            }, 3000);
            setupListeners();
        }
    }

    public final void setupListeners() {

        // Called from bindViews, or from the end of the download chain, once the model files
        // exist. It wires every button, then sets the popup, top panel and guide state.
        // InitialLayoutListener is attached to the search view's layout pass.
        searchParentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new InitialLayoutListener(this));

        loadingParentView.setOnClickListener(v -> {});

        // While capturing, close acts as the pause button. checkBusy stops a running countdown and
        // swallows the tap, and while loading the tap is ignored. Otherwise leaving asks first if
        // a selected eye is already captured; with nothing captured, the guide popup appears if
        // canShowGuide is set, else the activity finishes.
        close.setOnClickListener(v -> {

            if (isCapturing) {
                pause.performClick();
                return;
            }

            if (checkBusy()) return;

            if (loadingParentView.getVisibility() == View.VISIBLE) {
                return;
            }

            captureState = 0;
            if (rightEyeSelected && leftEyeSelected) {
                // With both eyes selected, a capture of either eye is enough to ask before
                // leaving.
                if (rightCaptured || leftCaptured) {
                    DialogHelper.showConfirmDialog(this, this.getString(R.string.camera_process_title_ment), this.getString(R.string.camera_process_ment), this.getString(R.string.camera_exit), this.getString(R.string.common_cancel), exitPopupListener);
                } else {
                    if (canShowGuide) {
                        popGuideLayout.setVisibility(View.VISIBLE);
                    } else {
                        finish();
                    }
                }
            } else if (rightEyeSelected) {
                if (rightCaptured) {
                    DialogHelper.showConfirmDialog(this, this.getString(R.string.camera_process_title_ment), this.getString(R.string.camera_process_ment), this.getString(R.string.camera_exit), this.getString(R.string.common_cancel), exitPopupListener);
                } else {
                    if (canShowGuide) {
                        popGuideLayout.setVisibility(View.VISIBLE);
                    } else {
                        finish();
                    }
                }
            } else if (leftEyeSelected) {
                if (leftCaptured) {
                    DialogHelper.showConfirmDialog(this, this.getString(R.string.camera_process_title_ment), this.getString(R.string.camera_process_ment), this.getString(R.string.camera_exit), this.getString(R.string.common_cancel), exitPopupListener);
                } else {
                    if (canShowGuide) {
                        popGuideLayout.setVisibility(View.VISIBLE);
                    } else {
                        finish();
                    }
                }
            } else {
                finish();
            }
        });

        // Opens the preview of the captured right eye. ImageCheck holds right then left; with both
        // eyes captured it is true, true with imageCount 2. The button stays disabled until
        // onResume, and analysis stays off until onActivityResult turns it back on.
        rightEye.setOnClickListener(view -> {

            if (isCapturing) {
                pause.performClick();
                return;
            }
            boolean[] mibeVanArray = new boolean[2];
            // 촬영된 눈 정보가 있으면 미리보기 화면 띄우기
            if (rightCaptured) {
                rightEye.setEnabled(false);
                mibeVanArray[0] = true;
                int imageCount = 1;
                if (leftCaptured && hasLeftEye()) {
                    imageCount = 2;
                    mibeVanArray[1] = true;
                } else {
                    mibeVanArray[1] = false;
                }
                canAnalyze = false;
                Intent intent = new Intent(this, PinchPreviewActivity.class);
                intent.putExtra("imageCount", imageCount);
                intent.putExtra("position", 0);
                intent.putExtra("orientation", "right");
                intent.putExtra("ImageCheck", mibeVanArray);
                startActivityForResult(intent, 5003);
            }
        });

        // Same for the left eye, opening the preview at position 1.
        leftEye.setOnClickListener(view -> {

            if (isCapturing) {
                pause.performClick();
                return;
            }

            boolean[] mibeVanArray = new boolean[2];
            // 촬영된 눈 정보가 있으면 미리보기 화면 띄우기
            if (leftCaptured) {
                leftEye.setEnabled(false);
                int imageCount = 1;
                if (rightCaptured && hasRightEye()) {
                    imageCount = 2;
                    mibeVanArray[0] = true;
                } else {
                    mibeVanArray[0] = false;
                }
                canAnalyze = false;
                mibeVanArray[1] = true;
                Intent intent = new Intent(this, PinchPreviewActivity.class);
                intent.putExtra("imageCount", imageCount);
                intent.putExtra("position", 1);
                intent.putExtra("orientation", "left");
                intent.putExtra("ImageCheck", mibeVanArray);
                startActivityForResult(intent, 5003);
            }
        });

        // Reopens the eye-select popup with the applied configuration. The tap is ignored while
        // capturing, without permissions, or when checkBusy stops a countdown.
        checkAgain.setOnClickListener(view -> {

            if (isCapturing) {
                return;
            }

            if (!hasAllPermissions()) {
                return;
            }

            if (checkBusy()) return;

            eyeSelectPopup.setVisibility(View.VISIBLE);
            //다시 검사하기 클릭 시 (이전 촬영했던 설정 정보 남도록)
            rightEyeSelected = hasRightEye();
            leftEyeSelected = hasLeftEye();

            updateEyeSelectionUi();
        });

        // After a tap, send stays disabled until the error confirm in showDiagnosisError enables
        // it again. finishCapture also taps it to upload automatically.
        send.setOnClickListener(view -> {

            if (isCapturing) {
                pause.performClick();
                return;
            }

            try {
                send.setEnabled(false);
                uploadImages();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });

        //새로고침 버튼
        refreshButton.setOnClickListener(v -> resetToSelection());

        //플래시 버튼
        flashButton.setOnClickListener(v -> {

            if (isFrontCamera) {
                return;
            }

            if (pausedByLeave) {
                return;
            }

            if (!hasAllPermissions()) {
                Toast.makeText(this, getResources().getString(R.string.camera_on), Toast.LENGTH_SHORT).show();
                return;
            }

            if (torchBusy) return;

            torchBusy = true;

            //토치 켜기/끄기
            if (camera.getCameraInfo().getTorchState().getValue() != null && camera.getCameraInfo().getTorchState().getValue() != TorchState.OFF) {
                camera.getCameraControl().enableTorch(false);
                flash.setBackgroundResource(R.drawable.common_2_icon_flash_off);
            } else {
                cameraControl.enableTorch(false);
                cameraControl.enableTorch(true);
                flash.setBackgroundResource(R.drawable.common_2_icon_flash_on);
            }
            handler.postDelayed(() -> torchBusy = false, 500);
        });

        //카메라 전환 버튼
        frontChangeButton.setOnClickListener(v -> {

            if (isCapturing) {
                return;
            }

            if (pausedByLeave) {
                return;
            }

            if (checkBusy()) return;

            if (!hasAllPermissions()) {
                Toast.makeText(this, getResources().getString(R.string.camera_on), Toast.LENGTH_SHORT).show();
                return;
            }

            if (torchBusy || flipBusy) return;

            flipBusy = true;
            isFrontCamera = !isFrontCamera;
            startCamera();
            handler.postDelayed(() -> {
                if (camera.getCameraInfo().getTorchState().getValue() != null && camera.getCameraInfo().getTorchState().getValue() != TorchState.OFF) {
                    flash.setBackgroundResource(R.drawable.common_2_icon_flash_on);
                } else {
                    flash.setBackgroundResource(R.drawable.common_2_icon_flash_off);
                }
            }, 1000);
            handler.postDelayed(() -> flipBusy = false, 2000);
        });

        //카메라 가이드 버튼
        guideButton.setOnClickListener(v -> {

            if (isCapturing) {
                return;
            }

            if (checkBusy()) return;

            guideButton.setEnabled(false);

            Intent intent = new Intent(this, ReactGuidInfoActivity.class);
            intent.putExtra("isSkin", false);
            startActivityForResult(intent, 8001);

            canShowGuide = false;
            guideOpened = true;
        });

        //오류 팝업의 가이드 버튼
        popGuideButton.setOnClickListener(v -> {
            errorDiagConfirm.performClick();
            handler.postDelayed(() -> {
                Intent intent = new Intent(this, ReactGuidInfoActivity.class);
                intent.putExtra("isSkin", false);
                startActivityForResult(intent, 8001);
                canShowGuide = false;
                guideOpened = true;
            }, 300);
        });

        //카메라 권한 요청 버튼
        cameraEnableButton.setOnClickListener(v -> ActivityCompat.requestPermissions(this, permissions, permissionRequestCode));

        // The dim layer follows the sheet, its alpha equal to the slide offset, and is hidden once
        // the sheet is collapsed.
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheetView, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    dimBackground.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheetView, float slideOffset) {
                dimBackground.setVisibility(View.VISIBLE);
                dimBackground.setAlpha(slideOffset);
            }
        });

        checkLoadingDog = findViewById(R.id.check_loading);
        checkLoadingCat = findViewById(R.id.check_loading_cat);
        if (petType.equals("DOG")) {
            checkLoadingDog.setVisibility(View.VISIBLE);
            checkLoadingCat.setVisibility(View.GONE);
        } else {
            checkLoadingDog.setVisibility(View.GONE);
            checkLoadingCat.setVisibility(View.VISIBLE);
        }

        // 눈 선택 팝업 관련 이벤트 핸들러 정의
        eyeSelectPopup.setOnClickListener(v -> {
            //아무것도 하지 않음
        });

        // If a selection was applied before, this button just closes the popup. Otherwise the mode
        // dialog opens, and its answer goes to eyeSelectDialogCallback.
        eyeSelectNo.setOnClickListener(v -> {
            if (isEyeSelectionDone()) {
                eyeSelectPopup.setVisibility(View.GONE);
            } else {
                DialogHelper.showModeDialog(this, this.getString(R.string.pop_eyeselect_title), this.getString(R.string.pop_eyeselect_content), 22, eyeSelectDialogCallback);
            }
        });

        // Each eye toggles on its own. updateEyeSelectionUi then redraws both icons and the
        // confirm button and turns the torch off.
        selectRightEye.setOnClickListener(v -> {
            if (rightEyeSelected) {
                rightEyeSelected = false;
                selectRightEye.setBackgroundResource(R.drawable.common_check_eye_1_no_cat);
            } else {
                rightEyeSelected = true;
                selectRightEye.setBackgroundResource(R.drawable.common_check_eye_1_cat);
            }

            updateEyeSelectionUi();
        });

        selectLeftEye.setOnClickListener(v -> {
            if (leftEyeSelected) {
                leftEyeSelected = false;
                selectLeftEye.setBackgroundResource(R.drawable.common_check_eye_2_no_cat);
            } else {
                leftEyeSelected = true;
                selectLeftEye.setBackgroundResource(R.drawable.common_check_eye_2_cat);
            }
            updateEyeSelectionUi();
        });

        // Selects both eyes and, while isIntroShown is false, plays the intro circle, which hides
        // again after 3 s.
        eyeSelectAll.setOnClickListener(v -> {
            rightEyeSelected = true;
            leftEyeSelected = true;
            selectRightEye.setBackgroundResource(R.drawable.common_check_eye_1_cat);
            selectLeftEye.setBackgroundResource(R.drawable.common_check_eye_2_cat);
            updateEyeSelectionUi();

            if (!isIntroShown()) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha3);
                introCircle.startAnimation(animation);
                introCircle.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> {
                    introCircle.clearAnimation();
                    introCircle.setVisibility(View.GONE);
                }, 3000);
            }
        });

        // With nothing selected, the tap is ignored. If both eyes are configured, the user narrows
        // to one eye, and that eye is already captured, a confirmation dialog is shown instead.
        // confirmSelectionPopupListener handles both sides and uploads at once.
        eyeSelectYes.setOnClickListener(v -> {
            //현재 선택된 눈이 하나도 없는 경우, 아무것도 하지 않음
            if (!rightEyeSelected && !leftEyeSelected) {
                return;
            }

            //양안 진료 중 한쪽만 선택했고 이미 촬영된 눈이 있으면, 촬영 내역 초기화 확인 팝업
            if (hasRightEye() && hasLeftEye() && !(rightEyeSelected && leftEyeSelected) && (rightCaptured || leftCaptured)) {
                if (rightEyeSelected && rightCaptured) {
                    DialogHelper.showConfirmDialog(this, this.getString(R.string.select_left_validation_title), this.getString(R.string.select_left_validation_content), this.getString(R.string.confrim), this.getString(R.string.common_cancel), confirmSelectionPopupListener);
                    return;
                }
                if (leftEyeSelected && leftCaptured) {
                    DialogHelper.showConfirmDialog(this, this.getString(R.string.select_right_validation_title), this.getString(R.string.select_right_validation_content), this.getString(R.string.confrim), this.getString(R.string.common_cancel), confirmSelectionPopupListener);
                    return;
                }
            }

            // An eye that is left out loses its captured flag, so uploadImages, which needs both
            // the captured and the selected flag, skips it.
            if (!rightEyeSelected) {
                rightCaptured = false;
            }

            if (!leftEyeSelected) {
                leftCaptured = false;
            }

            setRightSelected(rightEyeSelected);
            setLeftSelected(leftEyeSelected);
            eyeSelectPopup.setVisibility(View.GONE);

            refreshPushToken();
            updateUiState();

            if (!isIntroShown()) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha3);
                introCircle.startAnimation(animation);
                introCircle.setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        introCircle.clearAnimation();
                        introCircle.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        });

        // Starting state. With no applied selection the popup opens with nothing picked; otherwise
        // it stays closed and shows the applied eyes.
        if (!isEyeSelectionDone()) {
            eyeSelectPopup.setVisibility(View.VISIBLE);

            //현재 선택된 눈은 전부 초기화.
            rightEyeSelected = false;
            leftEyeSelected = false;
        } else {
            eyeSelectPopup.setVisibility(View.GONE);

            //기존 설정 눈 정보 그대로 읽어오기.
            rightEyeSelected = hasRightEye();
            leftEyeSelected = hasLeftEye();

            if (!isIntroShown()) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha3);
                introCircle.startAnimation(animation);
                introCircle.setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        introCircle.clearAnimation();
                        introCircle.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        }

        updateUiState();

        updateEyeSelectionUi();

        //가이드를 아직 보지 않은 경우 가이드 화면 세팅
        if (!activity.getSharedPreferences("CyvizoHos", MODE_PRIVATE).getBoolean("GuildEYE", false)) {
            pickCompleteView.setVisibility(View.GONE);

            eyeRightPanel.setVisibility(View.VISIBLE);
            eyeLeftPanel.setVisibility(View.VISIBLE);

            eyeRNow.setVisibility(View.VISIBLE);
            eyeLNow.setVisibility(View.INVISIBLE);

            guideImage1 = findViewById(R.id.guide1_img1);
            guideImage2 = findViewById(R.id.guide1_img2);
            guideEyeContainer = findViewById(R.id.g2_1);
            // Any pet type other than DOG gets the cat images.
            if (!petType.equals("DOG")) {
                guideImage1.setBackgroundResource(R.drawable.common_check_eye_1_cat);
                guideImage2.setBackgroundResource(R.drawable.common_check_eye_2_cat);
                guideSmallRight = findViewById(R.id.guide5_small_r);
                guideSmallLeft = findViewById(R.id.guide5_small_l);
                guideSmallRight.setImageResource(R.drawable.eye_small_cat_r);
                guideSmallLeft.setImageResource(R.drawable.eye_small_cat_l);
                guideEyeContainer.setBackgroundResource(R.drawable.check_cat_eye_big);
            }

            guideEye1Layout = findViewById(R.id.activity_guide_eye1);
            guideEye1Text = findViewById(R.id.guide_eye1_txt);
            handAnimation1 = findViewById(R.id.handloading1_eye);
            guideEye2Layout = findViewById(R.id.activity_guide_eye2);
            guideEye2Text = findViewById(R.id.guide_eye2_txt);
            handAnimation2 = findViewById(R.id.handloading2_eye);
            guideEye3Layout = findViewById(R.id.activity_guide_eye3);
            guideEye3Text = findViewById(R.id.guide_eye3_txt);
            handAnimation3 = findViewById(R.id.handloading3_eye);
            guideEye4Layout = findViewById(R.id.activity_guide_eye4);
            guideEye4Text1 = findViewById(R.id.guide_eye4_1_txt);
            guideEye4Text2 = findViewById(R.id.guide_eye4_2_txt);
            handAnimation4 = findViewById(R.id.handloading4_eye);
            guideEye5Layout = findViewById(R.id.activity_guide_eye5);
            guideEye5Text = findViewById(R.id.guide_eye5_txt);
            handAnimation5 = findViewById(R.id.handloading5_eye);
            guideEye6Layout = findViewById(R.id.activity_guide_eye6);
            guideEye6Text = findViewById(R.id.guide_eye6_1_txt);

            TextView guideEye6Text2 = findViewById(R.id.guide_eye6_2_txt);
            guideEye6Text2.setText(getResources().getString(R.string.camera_guide1_8));

            //Android N 미만 대응
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                guideEye1Text.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_1), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                guideEye2Text.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_2), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                guideEye3Text.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_3), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                guideEye4Text1.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_4), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                guideEye4Text2.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_5), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                guideEye5Text.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_6), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                guideEye6Text.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_7), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            } else {
                guideEye1Text.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_1)));
                guideEye2Text.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_2)));
                guideEye3Text.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_3)));
                guideEye4Text1.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_4)));
                guideEye4Text2.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_5)));
                guideEye5Text.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_6)));
                guideEye6Text.setText(Html.fromHtml(getResources().getString(R.string.camera_guide1_7)));
            }

            handAnimation1.setRepeatCount(LottieDrawable.INFINITE);
            handAnimation1.playAnimation();

            guideEye1Layout.setVisibility(View.VISIBLE);
            pickCardView.setVisibility(View.VISIBLE);

            guideEye1Layout.setOnClickListener(view -> {
                guideEye2Layout.setVisibility(View.VISIBLE);
                if (handAnimation1.isAnimating()) {
                    handAnimation1.clearAnimation();
                }
                send.setVisibility(View.GONE);
                guideEye1Layout.setVisibility(View.GONE);
                handAnimation2.setRepeatCount(LottieDrawable.INFINITE);
                handAnimation2.playAnimation();
                eyeSelectPopup.setVisibility(View.GONE);
                searchParentView.setVisibility(View.INVISIBLE);
            });

            guideEye2Layout.setOnClickListener(view -> {
                guideEye3Layout.setVisibility(View.VISIBLE);
                if (handAnimation2.isAnimating()) {
                    handAnimation2.clearAnimation();
                }
                guideEye2Layout.setVisibility(View.GONE);
                handAnimation3.setRepeatCount(LottieDrawable.INFINITE);
                handAnimation3.playAnimation();
            });

            guideEye3Layout.setOnClickListener(view -> {
                guideEye4Layout.setVisibility(View.VISIBLE);
                if (handAnimation3.isAnimating()) {
                    handAnimation3.clearAnimation();
                }
                guideEye3Layout.setVisibility(View.GONE);
                handAnimation4.setRepeatCount(LottieDrawable.INFINITE);
                handAnimation4.playAnimation();
            });

            guideEye4Layout.setOnClickListener(view -> {
                guideEye5Layout.setVisibility(View.VISIBLE);
                if (handAnimation4.isAnimating()) {
                    handAnimation4.clearAnimation();
                }
                guideEye4Layout.setVisibility(View.GONE);
                handAnimation5.setRepeatCount(LottieDrawable.INFINITE);
                handAnimation5.playAnimation();
                // checkAgain is hidden while page 5 is shown and shown again when page 6 opens.
                checkAgain.setVisibility(View.INVISIBLE);
            });

            guideEye5Layout.setOnClickListener(view -> {
                guideEye6Layout.setVisibility(View.VISIBLE);
                if (handAnimation5.isAnimating()) {
                    handAnimation5.clearAnimation();
                }
                guideEye5Layout.setVisibility(View.GONE);
                checkAgain.setVisibility(View.VISIBLE);
            });

            guideEye6Layout.setOnClickListener(this::onGuideFinished);
        }

        //정지 버튼
        pause.setOnClickListener(v -> {

            // Stops a capture. It disables the capture button until onResume, locks guide
            // messages, and ends the countdown at once by calling onFinish after cancel.
            cameraCapture.setEnabled(false);

            isMessageLocked = true;

            if (captureCountdown != null) {
                captureCountdown.cancel();
                captureCountdown.onFinish();
            }

            // Outside the results view, the pause card gives way to the capture card and, unless
            // paused, setMode(3) is sent.
            if (pickCompleteView.getVisibility() != View.VISIBLE) {
                pauseCardView.setVisibility(View.GONE);
                pickCardView.setVisibility(View.VISIBLE);
                if (!isPaused)
                    captureController.setMode(3);
            }
        });
    }

    @Override
    public final void onResume() {
        // Clears isProcessing, so a save cut off by a pause cannot keep the analyzer blocked. The
        // three handler threads are created on the first resume and kept across pauses.
        super.onResume();
        isProcessing = false;
        if (inferenceThread == null) {
            inferenceThread = new HandlerThread("inference");
            inferenceThread.start();
            inferenceHandler = new Handler(inferenceThread.getLooper());

            animationThread = new HandlerThread("inference2");
            animationThread.start();
            animationHandler = new Handler(animationThread.getLooper());

            saveThread = new HandlerThread("inference3");
            saveThread.start();
            saveHandler = new Handler(saveThread.getLooper());
        }
        runOnUiThread(() -> cameraCapture.setEnabled(true));

        // The classification file is the last one in the download chain. Once it exists, the
        // models are loaded on the inference thread, once per activity.
        if (new File(getFilesDir(), "encrypted_classification_vet.tflite").isFile()) {
            postToInference(() -> {
                if (!modelsLoadStarted) {
                    modelsLoadStarted = true;
                    loadModels();
                }
            });
        }

        // Enables again the buttons that were disabled while another screen was opened from here.
        rightEye.setEnabled(true);
        leftEye.setEnabled(true);
        guideButton.setEnabled(true);

        isPaused = false;

        isUploading = false;

        zoomRatio = 1.0f;
        // Each resume gets a new gesture detector and a zoom ratio of 1.
        this.scaleDetector = new ScaleGestureDetector(this, new ZoomListener());

        captureState = 0;
        isCapturing = false;
        // A countdown was cut off by onPause. The capture card returns, and 1 s later the circle
        // animations are reset and the guide text refreshed.
        if (suspended && pickCompleteView.getVisibility() != View.VISIBLE) {
            runOnUiThread(() -> {

                if (pickCardView.getVisibility() != View.VISIBLE) {
                    captureController.setMode(3);
                }

                progressView.setPercentage(0);
                pauseCardView.setVisibility(View.GONE);
                pickCardView.setVisibility(View.VISIBLE);

                if (pickCompleteView.getVisibility() != View.VISIBLE) {
                    autoGuideText.setVisibility(View.VISIBLE);
                }
            });

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                resetAnimations(circleLayout, alphaView, circleInner, circleOuter);
                alphaView.setVisibility(View.INVISIBLE);
                updateGuideMessage();
                autoGuideText.setVisibility(View.VISIBLE);
            }, 1000);
        }

        // suspended lasts 2 s into the resume. During that time the capture button, startCapture's
        // mode change and the circle animations do nothing, and analyzeFrame releases frames
        // without judging them.
        handler.postDelayed(() -> suspended = false, 2000);

        if (hasAllPermissions()) {

            if (pickCompleteView.getVisibility() != View.VISIBLE) {
                noiseParent.setVisibility(View.GONE);
                noiseView.clearAnimation();
                cameraAllowView.setVisibility(View.GONE);
                searchParentView.setVisibility(View.VISIBLE);
                autoGuideText.setVisibility(View.VISIBLE);
                // The back camera is chosen again on each resume, unless the results view is
                // shown.
                isFrontCamera = false;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startCamera();
                }
            });

        } else {
            noiseParent.setVisibility(View.VISIBLE);
            cameraAllowView.setVisibility(View.VISIBLE);
            searchParentView.setVisibility(View.GONE);
            autoGuideText.setVisibility(View.GONE);
            // findFirstDeniedIndex values 0, 1 and 2 select the camera, storage and audio texts.
            if (findFirstDeniedIndex() == 0) {
                allowPermissionText.setText(getResources().getString(R.string.allow_camera_ment));
            } else if (findFirstDeniedIndex() == 1) {
                allowPermissionText.setText(getResources().getString(R.string.allow_storage_ment));
            } else if (findFirstDeniedIndex() == 2) {
                allowPermissionText.setText(getResources().getString(R.string.allow_audio_ment));
            }
            ((AnimationDrawable) noiseView.getBackground()).start();
        }

        if (layoutStage == 0) {
            runOnUiThread(new LayoutWaitRunnable(this));
        }
    }

    // 화면이 pause 될 경우,(화면 끄기, 앱 전환 등) 촬영 모드 초기화 하고 pause 상태로 설정.
    @Override
    public final synchronized void onPause() {
        // Synchronized on the activity, the same lock used by postToInference and by the posts to
        // the save and animation threads. A running countdown is stopped through the pause button,
        // and suspended is set for the next onResume. Unbinding stops new frames.
        isPaused = true;
        pausedByLeave = false;
        super.onPause();
        if (captureState != 0) {  //현재 카운트다운 작동중
            captureState = 0;
            if (pickCompleteView.getVisibility() != View.VISIBLE) {
                pause.performClick();
            }
            suspended = true;
        }

        if (cameraProvider != null) cameraProvider.unbindAll();
    }

    @Override
    public final void onDestroy() {

        // The inference threads are ended first: quitSafely lets messages already due finish, and
        // join waits for each thread to end, so no frame is being judged when the models are
        // closed and set to null.
        try {
            if (inferenceThread != null) {
                inferenceThread.quitSafely();
                inferenceThread.join();
                inferenceThread = null;
            }

            if (animationThread != null) {
                animationThread.quitSafely();
                animationThread.join();
                animationThread = null;
            }

            if (saveThread != null) {
                saveThread.quitSafely();
                saveThread.join();
                saveThread = null;
            }
        } catch (NullPointerException | InterruptedException e) {
            e.getStackTrace();
        }

        // Each model's interpreter is closed before its reference is dropped, after the threads
        // that use them have ended.
        if (objectDetector != null) {
            if (objectDetector.detector != null) {
                objectDetector.detector.close();
            }
            objectDetector = null;
        }

        if (petClassifier != null) {
            if (petClassifier.classifier != null) {
                petClassifier.classifier.close();
            }
            petClassifier = null;
        }

        if (blurClassifier != null) {
            if (blurClassifier.classifier != null) {
                blurClassifier.classifier.close();
            }
            blurClassifier = null;
        }

        if (circleOuter != null) {
            circleOuter.clearAnimation();
        }

        if (circleInner != null) {
            circleInner.clearAnimation();
        }

        if (alphaView != null) {
            alphaView.clearAnimation();
        }

        if (circleLayout != null) {
            circleLayout.clearAnimation();
        }

        if (circleChildLayout != null) {
            circleChildLayout.clearAnimation();
        }

        try {
            if (retryTimer != null)
                retryTimer.cancel();
            if (captureCountdown != null)
                captureCountdown.cancel();
        } catch (StackOverflowError e) {
            e.getStackTrace();
        }

        // Stops any frame still arriving from being queued, and ends the analyzer's thread.
        canAnalyze = false;
        analysisExecutor.shutdown();
        pausedByLeave = false;

        super.onDestroy();
    }

    //==================== 카메라 ANALYSIS ========================
    public final synchronized void postToInference(Runnable runnable) {
        // The null check and the post happen under the activity lock. Before onResume creates the
        // thread, work is dropped, not queued.
        if (inferenceHandler != null) {
            inferenceHandler.post(runnable);
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "RestrictedApi", "WrongConstant", "UnsafeOptInUsageError"})
    public final void bindCamera(@NonNull ProcessCameraProvider cameraProvider) {
        // Runs on the main executor once the camera provider is ready.
        if (pickCompleteView.getVisibility() != View.VISIBLE) {
            updateGuideMessage();
        }

        //preview 설정
        Preview preview = new Preview.Builder()
                .build();

        CameraSelector cameraSelector;

        if (isFrontCamera) {
            cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA; // 전면 카메라로 설정
        } else {
            cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA; // 후면 카메라로 설정
        }

        if (imageAnalysis != null) {
            imageAnalysis.clearAnalyzer();
        }

        int resolution;
        // Android 12 and newer request a square 1280 target, older versions 900. CameraX picks the
        // closest supported size, so frames need not be square, which handleFrame corrects by
        // padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resolution = 1280;
        } else {
            resolution = 900;
        }

        // RGBA output gives the single pixel plane that handleFrame copies. Rotation is applied to
        // the output, and keep-only-latest drops frames while one is still open.
        imageAnalysis = new ImageAnalysis.Builder()
                .setOutputImageRotationEnabled(true)
                .setTargetResolution(new Size(resolution, resolution))
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // The analyzer runs on analysisExecutor and only passes frames on to the main thread,
        // where handleFrame starts the real work. A frame is forwarded only in capture mode
        // (isCapturing), with no upload (isUploading) and no save (isProcessing) running, and
        // while the results view is hidden.
        imageAnalysis.setAnalyzer(analysisExecutor, imageProxy -> {
            if (!isPaused && pickCompleteView.getVisibility() != View.VISIBLE) {
                //촬영 중이고 업로드/저장 처리 중이 아닐 때만 프레임 분석
                if (!isUploading && pickCompleteView.getVisibility() != View.VISIBLE && isCapturing && !isProcessing) {
                    new Handler(Looper.getMainLooper()).post(() -> handleFrame(imageProxy));
                    return;
                }
                // Frames that are not forwarded are closed after 1 s. No new frame arrives before
                // the close, so idle analysis runs about once per second.
                handler.postDelayed(imageProxy::close, 1000);
                return;
            }
            handler.postDelayed(imageProxy::close, 1000);
        });

        // Set again on every bindCamera, replacing the previous listener. The tap is ignored while
        // suspended; otherwise it clears the message list and opens analysis before startCapture.
        cameraCapture.setOnClickListener(v -> {

            if (!suspended) {
                if (!guideOpened) {
                    canShowGuide = true;
                }

                accumulatedMessages = "";
                canAnalyze = true;

                introCircle.clearAnimation();
                introCircle.setVisibility(View.GONE);
                startCapture();
            }
        });

        // Everything is unbound now, and the new use cases are bound 100 ms later on the main
        // handler, where isBinding is cleared.
        cameraProvider.unbindAll();

        preview.setSurfaceProvider(viewFinder.getSurfaceProvider());

        handler.postDelayed(() -> {
            // bindToLifecycle ties the camera to this activity's lifecycle, so CameraX also stops
            // it when the activity stops.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
            cameraControl = camera.getCameraControl();
            isBinding = false;
        }, 100);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Only touches that no view consumed arrive here. Pinches go to the scale detector, and
        // lifting a finger focuses at that point, measured against the view finder's size.
        if (camera != null) {
            this.scaleDetector.onTouchEvent(event);

            // 손가락 터치에 따라 포커스가 변경되도록 처리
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
    public final void onRequestPermissionsResult(int reqCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(reqCode, permissions, results);
        // permissionRequestCode is also used by the camera permission button. If permissions
        // are still missing after that request, the app's system settings page is opened; any
        // other request code shows the permission screen.
        if (reqCode == permissionRequestCode) {
            if (hasAllPermissions()) {
                noiseParent.setVisibility(View.GONE);
                cameraAllowView.setVisibility(View.GONE);
                searchParentView.setVisibility(View.VISIBLE);
                autoGuideText.setVisibility(View.VISIBLE);
            } else {  //권한이 허가 되지 않은 경우, 앱 설정으로 이동하여 권한 허가 유도
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            noiseParent.setVisibility(View.VISIBLE);
            cameraAllowView.setVisibility(View.VISIBLE);
            searchParentView.setVisibility(View.GONE);
            autoGuideText.setVisibility(View.GONE);
            if (findFirstDeniedIndex() == 0) {
                allowPermissionText.setText(getResources().getString(R.string.allow_camera_ment));
            } else if (findFirstDeniedIndex() == 1) {
                allowPermissionText.setText(getResources().getString(R.string.allow_storage_ment));
            } else if (findFirstDeniedIndex() == 2) {
                allowPermissionText.setText(getResources().getString(R.string.allow_audio_ment));
            }
        }
    }

    @Override
    public final void onUserLeaveHint() {
        // onUserLeaveHint comes before onPause when the user leaves through home or recents. It
        // marks that a countdown was running, and onPause then clears the mark again.
        if (captureState != 0) {
            pausedByLeave = true;
        }

        super.onUserLeaveHint();
    }

    //===================================== 카메라 분석 기능 =====================================================

    public final void startCapture() {

        // Ignored within one second of the last start. Enters capture mode: isCapturing lets the
        // analyzer forward frames, the count and progress restart at zero, and the side buttons
        // stay disabled and hidden until resetButtons.
        if (isRestarting) return;
        alphaView.setBackgroundResource(R.drawable.circle_search);
        checkAgain.setVisibility(View.GONE);
        isRestarting = true;
        handler.postDelayed(() -> isRestarting = false, 1000);
        captureCount = 0;
        isProcessing = false;
        pauseCardView.setVisibility(View.VISIBLE);
        pickCardView.setVisibility(View.GONE);
        //촬영 모드로 전환
        isCapturing = true;
        captureState = 0;

        //현재 진행상황 백분율 초기화
        progressView.setPercentage(0);
        // Any earlier countdown is cancelled before a new one is created at the end of this
        // method.
        if (captureCountdown != null) captureCountdown.cancel();
        autoGuideText.setVisibility(View.GONE);

        if (!isPaused && !suspended)
            captureController.setMode(2);

        alphaView.setVisibility(View.VISIBLE);

        circleInner.clearAnimation();
        circleOuter.clearAnimation();
        alphaView.clearAnimation();

        // The animation start is posted to animationThread under the activity lock.
        // Nothing is posted before onResume has created that handler.
        synchronized (this) {
            if (animationHandler != null) {
                animationHandler.post(this::startRotationAnimations);
            }
        }

        // These stay disabled and hidden until resetButtons runs after a save.
        checkAgain.setEnabled(false);
        flashButton.setEnabled(false);
        frontChangeButton.setEnabled(false);
        guideButton.setEnabled(false);

        checkAgain.setVisibility(View.INVISIBLE);
        flashButton.setVisibility(View.INVISIBLE);
        frontChangeButton.setVisibility(View.INVISIBLE);
        guideButton.setVisibility(View.INVISIBLE);

        captureCountdown = new ProgressCountdownTimer(this);
        captureCountdown.start();
    }

    public final void resetToSelection() {

        // Starts both eyes over. The captured flags are cleared but the saved files are kept, and
        // analysis stays off until updateUiState's post turns it on 1 s later.
        canAnalyze = false;

        rightCaptured = false;
        leftCaptured = false;

        pickCardView.setVisibility(View.VISIBLE);
        send.setVisibility(View.GONE);

        eyeRNow.setVisibility(View.VISIBLE);
        eyeLNow.setVisibility(View.INVISIBLE);

        rightEye.setImageResource(R.drawable.cat_eye_01);
        leftEye.setImageResource(R.drawable.cat_eyedefault_02);

        cameraAllowView.setVisibility(View.GONE);
        pickCompleteView.setVisibility(View.GONE);

        // 검색 창
        searchParentView.setVisibility(View.VISIBLE);

        updateUiState();
        searchParentView.setVisibility(View.VISIBLE);
    }

    public final void updateEyeSelectionUi() {

        //눈 선택 처리할 경우, 토치 끄기
        turnOffTorch();
        // The confirm button shows a label for both eyes, the right eye or the left eye with one
        // style, and a grey style with white text when nothing is selected, the case eyeSelectYes
        // ignores.
        if (rightEyeSelected && leftEyeSelected) {
            eyeSelectYes.setText(getResources().getString(R.string.pop_eye_5));
            eyeSelectYes.setBackgroundResource(R.drawable.round_radius_10_fee34c);
            eyeSelectYes.setTextColor(Color.parseColor("#191919"));
            selectRightEye.setBackgroundResource(R.drawable.common_check_eye_1_cat);
            selectLeftEye.setBackgroundResource(R.drawable.common_check_eye_2_cat);
        } else if (rightEyeSelected) {
            eyeSelectYes.setText(getResources().getString(R.string.pop_eye_6));
            eyeSelectYes.setBackgroundResource(R.drawable.round_radius_10_fee34c);
            eyeSelectYes.setTextColor(Color.parseColor("#191919"));
            selectRightEye.setBackgroundResource(R.drawable.common_check_eye_1_cat);
            selectLeftEye.setBackgroundResource(R.drawable.common_check_eye_2_no_cat);
        } else if (leftEyeSelected) {
            eyeSelectYes.setText(getResources().getString(R.string.pop_eye_7));
            eyeSelectYes.setBackgroundResource(R.drawable.round_radius_10_fee34c);
            eyeSelectYes.setTextColor(Color.parseColor("#191919"));
            selectRightEye.setBackgroundResource(R.drawable.common_check_eye_1_no_cat);
            selectLeftEye.setBackgroundResource(R.drawable.common_check_eye_2_cat);
        } else {
            eyeSelectYes.setText(getResources().getString(R.string.pop_skin_7));
            eyeSelectYes.setBackgroundResource(R.drawable.round_radius_10_d3d3d3);
            eyeSelectYes.setTextColor(Color.parseColor("#ffffff"));
            selectRightEye.setBackgroundResource(R.drawable.common_check_eye_1_no_cat);
            selectLeftEye.setBackgroundResource(R.drawable.common_check_eye_2_no_cat);
        }
    }

    //촬영 진행 상태에 따라 상단 눈 메뉴와 하단 버튼 UI 변경
    public final void updateUiState() {
        // Everything runs on the UI thread. The panels follow the applied configuration, and the
        // now marker goes to the first pending eye, right before left. For example, with both eyes
        // configured and only the right captured, the marker is on the left.
        runOnUiThread(() -> {

            if (hasRightEye()) {
                eyeRightPanel.setVisibility(View.VISIBLE);
            } else {
                eyeRightPanel.setVisibility(View.GONE);
            }

            if (hasLeftEye()) {
                eyeLeftPanel.setVisibility(View.VISIBLE);
            } else {
                eyeLeftPanel.setVisibility(View.GONE);
            }

            if (eyeRightPanel.getVisibility() == View.VISIBLE && !rightCaptured) {
                rightEye.setImageResource(R.drawable.cat_eye_01);
                if (!leftCaptured) {
                    leftEye.setImageResource(R.drawable.cat_eyedefault_02);
                }
                eyeRNow.setVisibility(View.VISIBLE);   //우안 지금 정보.
                eyeLNow.setVisibility(View.INVISIBLE);   //좌안 지금 정보.
            } else if (eyeLeftPanel.getVisibility() == View.VISIBLE && !leftCaptured) {
                leftEye.setImageResource(R.drawable.cat_eye_02);
                eyeRNow.setVisibility(View.INVISIBLE);
                eyeLNow.setVisibility(View.VISIBLE);
            } else {
                eyeRNow.setVisibility(View.INVISIBLE);
                eyeLNow.setVisibility(View.INVISIBLE);
            }

            // Analysis is enabled again 1 s after each update.
            handler.postDelayed(() -> canAnalyze = true, 1000);

            // rightEyeDone follows the right eye and leftEyeDone the left, and an eye that is
            // not configured counts as done. When both are done the images are ready to send.
            if (!hasRightEye()) {
                rightEyeDone = true;
            } else {
                rightEyeDone = rightCaptured;
            }

            if (!hasLeftEye()) {
                leftEyeDone = true;
            } else {
                leftEyeDone = leftCaptured;
            }

            if (rightEyeDone && leftEyeDone) {   // 이미지를 서버로 보낼 준비 완료
                eyeRNow.setVisibility(View.INVISIBLE);
                eyeLNow.setVisibility(View.INVISIBLE);

                pickCardView.setVisibility(View.GONE);
                send.setVisibility(View.VISIBLE);
                eyeRNow.setVisibility(View.INVISIBLE);
                eyeLNow.setVisibility(View.INVISIBLE);
                pickCompleteView.setVisibility(View.VISIBLE);
                searchParentView.setVisibility(View.GONE);
                autoGuideText.setVisibility(View.GONE);
            } else {
                autoGuideText.setVisibility(View.VISIBLE);
                pickCompleteView.setVisibility(View.GONE);
                searchParentView.setVisibility(View.VISIBLE);

                // Without permissions, the allow view replaces the search view and shows the text
                // for the first denied permission.
                if (hasAllPermissions()) {
                    cameraAllowView.setVisibility(View.GONE);
                    searchParentView.setVisibility(View.VISIBLE);
                } else {
                    cameraAllowView.setVisibility(View.VISIBLE);
                    searchParentView.setVisibility(View.GONE);
                    if (findFirstDeniedIndex() == 0) {
                        allowPermissionText.setText(getResources().getString(R.string.allow_camera_ment));
                    } else if (findFirstDeniedIndex() == 1) {
                        allowPermissionText.setText(getResources().getString(R.string.allow_storage_ment));
                    } else if (findFirstDeniedIndex() == 2) {
                        allowPermissionText.setText(getResources().getString(R.string.allow_audio_ment));
                    }
                }

                pickCardView.setVisibility(View.VISIBLE);
                send.setVisibility(View.GONE);
                updateGuideMessage();
            }
        });

        // Added on the caller's thread, outside the posted block. Each call while layoutStage is 0
        // adds another ViewSizeListener.
        if (layoutStage == 0) {
            searchParentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewSizeListener(this));
        }
    }

    public final void onDetectionDone() {
        // OK on the upload error dialog: restarts the camera and returns to eye selection with
        // both captures cleared.
        alphaView.setBackgroundResource(R.drawable.circle_search);
        startCamera();
        runOnUiThread(this::resetToSelection);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Analysis is enabled again 1 s after any result. 4011 finishes, 1024 hides the loading
        // view and returns to selection, 5003 is the photo preview and 5004 a video preview. Any
        // other code enables analysis at once.
        super.onActivityResult(requestCode, resultCode, data);
        handler.postDelayed(() -> canAnalyze = true, 1000);
        if (requestCode == 4011) {
            finish();
        } else if (requestCode == 1024) {
            loadingParentView.setVisibility(View.GONE);
            checkAgain.setVisibility(View.VISIBLE);
            handler.postDelayed(() -> canAnalyze = true, 1000);
            resetToSelection();
        } else if (requestCode == 5003 && data != null) {
            if (resultCode == RESULT_OK) {
                runOnUiThread(() -> {
                    handler.postDelayed(() -> canAnalyze = true, 1000);
                    pickCardView.setVisibility(View.VISIBLE);
                    send.setVisibility(View.GONE);
                    pickCompleteView.setVisibility(View.GONE);
                    searchParentView.setVisibility(View.VISIBLE);
                    // ImageCheck holds right then left, as sent by the eye buttons. A false entry
                    // means that image was removed in the preview, so its file is deleted and its
                    // captured flag cleared.
                    boolean[] array = data.getBooleanArrayExtra("ImageCheck");
                    if (hasRightEye() && !array[0]) { //우안 사진을 지운 경우
                        new File(this.getFilesDir(), "eyer.png").delete();
                        rightCaptured = false;
                    }
                    if (hasLeftEye() && !array[1]) { //좌안 사진을 지운 경우
                        new File(this.getFilesDir(), "eyel.png").delete();
                        leftCaptured = false;
                    }
                    // With both eyes configured, the marker goes to the first missing eye, and the
                    // screen stays in capture mode while one is missing.
                    if (hasRightEye() && hasLeftEye()) {  // 양안 진료인 경우
                        if (!rightCaptured) {
                            rightEye.setImageResource(R.drawable.cat_eye_01);
                            eyeRNow.setVisibility(View.VISIBLE);
                            eyeLNow.setVisibility(View.INVISIBLE);
                            if (!leftCaptured) {
                                leftEye.setImageResource(R.drawable.cat_eyedefault_02);
                            }
                        } else if (!leftCaptured) {
                            leftEye.setImageResource(R.drawable.cat_eye_02);
                            eyeLNow.setVisibility(View.VISIBLE);
                            eyeRNow.setVisibility(View.INVISIBLE);
                        }
                        if (!rightCaptured || !leftCaptured) {
                            return;
                        }
                    } else if (hasRightEye()) {  // 우안
                        if (!rightCaptured) {
                            rightEye.setImageResource(R.drawable.cat_eye_01);
                            eyeRNow.setVisibility(View.VISIBLE);
                            eyeLNow.setVisibility(View.INVISIBLE);
                            return;
                        }
                    } else {
                        if (!hasLeftEye()) {
                            return;
                        }
                        if (!leftCaptured) {  // 좌안
                            eyeRNow.setVisibility(View.INVISIBLE);
                            eyeLNow.setVisibility(View.VISIBLE);
                            leftEye.setImageResource(R.drawable.cat_eye_02);
                            return;
                        }
                    }
                    //촬영이 모두 완료된 상태
                    pickCardView.setVisibility(View.GONE);
                    send.setVisibility(View.VISIBLE);
                    eyeRNow.setVisibility(View.INVISIBLE);
                    eyeLNow.setVisibility(View.INVISIBLE);
                    pickCompleteView.setVisibility(View.VISIBLE);
                    autoGuideText.setVisibility(View.GONE);
                    searchParentView.setVisibility(View.GONE);
                });
            } else if (leftCaptured && rightCaptured) {
                handler.postDelayed(() -> canAnalyze = true, 1000);
            }
        } else if (requestCode == 5004) {
            // Video variant. Removed clips are deleted, and after 100 ms the marker returns to the
            // first configured eye.
            if (resultCode == RESULT_OK && data != null) {
                runOnUiThread(() -> handler.postDelayed(() -> {
                    pickCompleteView.setVisibility(View.GONE);
                    searchParentView.setVisibility(View.VISIBLE);

                    pickCardView.setVisibility(View.GONE);
                    send.setVisibility(View.GONE);
                    boolean[] array = data.getBooleanArrayExtra("ImageCheck");
                    if (hasRightEye() && !array[0]) {
                        new File(this.getFilesDir(), "eyer.mp4").delete();
                    }
                    if (hasLeftEye() && !array[1]) {
                        new File(this.getFilesDir(), "eyel.mp4").delete();
                    }

                    if (hasRightEye() && hasLeftEye()) {  // 양안 진료인 경우
                        pickCardView.setVisibility(View.GONE);
                        send.setVisibility(View.GONE);
                        rightEye.setImageResource(R.drawable.cat_eye_01);
                        eyeRNow.setVisibility(View.VISIBLE);
                        eyeLNow.setVisibility(View.INVISIBLE);
                        leftEye.setImageResource(R.drawable.cat_eyedefault_02);
                    } else if (hasRightEye()) {  // 우안
                        rightEye.setImageResource(R.drawable.cat_eye_01);
                        eyeRNow.setVisibility(View.VISIBLE);
                        eyeLNow.setVisibility(View.INVISIBLE);
                        pickCardView.setVisibility(View.GONE);
                        send.setVisibility(View.GONE);
                    } else if (hasLeftEye()) {  // 좌안 진료인 경우
                        eyeRNow.setVisibility(View.INVISIBLE);
                        eyeLNow.setVisibility(View.VISIBLE);
                        leftEye.setImageResource(R.drawable.cat_eye_02);
                        pickCardView.setVisibility(View.GONE);
                        send.setVisibility(View.GONE);
                    }

                    if (pickCompleteView.getVisibility() == View.GONE) {
                        updateGuideMessage();
                    }
                }, 100));
            }
        } else {
            canAnalyze = true;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onBackPressed() {

        // Works like the close button, except that back is also ignored while the eye-select popup
        // is open, and checkBusy is not consulted.
        if (isCapturing) {
            pause.performClick();
            return;
        }

        if (loadingParentView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (eyeSelectPopup.getVisibility() == View.VISIBLE) {
            return;
        }

        if (rightEyeSelected && leftEyeSelected) {
            if (rightCaptured || leftCaptured) {
                DialogHelper.showConfirmDialog(this, this.getString(R.string.camera_process_title_ment), this.getString(R.string.camera_process_ment), this.getString(R.string.camera_exit), this.getString(R.string.common_cancel), exitPopupListener);
            } else {
                if (canShowGuide) {
                    popGuideLayout.setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
            }
        } else if (rightEyeSelected) {
            if (rightCaptured) {
                DialogHelper.showConfirmDialog(this, this.getString(R.string.camera_process_title_ment), this.getString(R.string.camera_process_ment), this.getString(R.string.camera_exit), this.getString(R.string.common_cancel), exitPopupListener);
            } else {
                if (canShowGuide) {
                    popGuideLayout.setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
            }
        } else if (leftEyeSelected) {
            if (leftCaptured) {
                DialogHelper.showConfirmDialog(this, this.getString(R.string.camera_process_title_ment), this.getString(R.string.camera_process_ment), this.getString(R.string.camera_exit), this.getString(R.string.common_cancel), exitPopupListener);
            } else {
                if (canShowGuide) {
                    popGuideLayout.setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
            }
        } else {
            finish();
        }
    }

    public final void turnOffTorch() {
        // Posted to the UI thread. Nothing happens before a camera is bound, when the torch state
        // is null, or when the torch is already off.
        runOnUiThread(() -> {
            // 토치가 켜져 있으면 끄기
            if (camera != null && camera.getCameraInfo().getTorchState().getValue() != null && camera.getCameraInfo().getTorchState().getValue() != TorchState.OFF) {
                camera.getCameraControl().enableTorch(false);
                flash.setBackgroundResource(R.drawable.common_2_icon_flash_off);
            }
        });
    }

    // 촬영된 이미지를 저장하고 다음 단계로 진행
    public final void saveAndUpload(Bitmap bitmap) {

        // Runs on saveThread. Leaving capture mode first stops the analyzer from
        // forwarding more frames. The image goes to eyer.png or eyel.png, right eye first, and the
        // matching captured flag is set before finishCapture reads it.
        isProcessing = true;

        // The bitmap passed in is the unpadded frame from analyzeFrame, stride columns included. A
        // file that cannot be opened is only logged, and the eye is still marked captured.
        isCapturing = false;
        if (!rightCaptured && hasRightEye()) {
            File file = new File(this.getFilesDir(), "eyer.png");
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                try {
                    fileOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            rightCaptured = true;
            // Recycled here after the right-eye save. The UI post below recycles it again when not
            // paused, which has no further effect on a recycled bitmap.
            bitmap.recycle();
            finishCapture();
        } else if (!leftCaptured && hasLeftEye()) {
            File file = new File(this.getFilesDir(), "eyel.png");
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                try {
                    fileOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            leftCaptured = true;
            finishCapture();
        } else {
            // Neither eye is pending, but finishCapture still runs, so isProcessing is cleared.
            finishCapture();
        }

        // The countdown is stopped and the hidden buttons are restored on the UI thread.
        if (captureCountdown != null) {
            captureCountdown.cancel();
            runOnUiThread(() -> resetButtons());
        }

        // Unless paused, the screen is captured, setMode(3) is sent and the circle animations are
        // reset.
        runOnUiThread(() -> {
            if (!isPaused) {
                takeScreenshot(screenShotLayout);
                captureController.setMode(3);
                resetAnimations(circleLayout, alphaView, circleInner, circleOuter);
                bitmap.recycle();

                checkAgain.setVisibility(View.VISIBLE);
            }
        });
    }

    public final void finishCapture() {

        // Called from the save thread. The done flags are recomputed here in the same way as in
        // updateUiState, and an eye that is not configured counts as done.
        if (!hasRightEye()) {
            rightEyeDone = true;
        } else {
            rightEyeDone = rightCaptured;
        }

        if (!hasLeftEye()) {
            leftEyeDone = true;
        } else {
            leftEyeDone = leftCaptured;
        }

        runOnUiThread(() -> {

            // With every configured eye done, the upload starts automatically through the send
            // button.
            if (rightEyeDone && leftEyeDone) {   // 이미지를 서버로 보낼 준비 완료 -> 자동 전송
                autoGuideText.setVisibility(View.GONE);
                searchParentView.setVisibility(View.GONE);
                send.performClick();

            } else {
                if (leftCaptured && rightCaptured) {

                    pickCardView.setVisibility(View.GONE);
                    send.setVisibility(View.VISIBLE);
                    eyeRNow.setVisibility(View.INVISIBLE);
                    eyeLNow.setVisibility(View.INVISIBLE);
                    pickCompleteView.setVisibility(View.VISIBLE);
                    autoGuideText.setVisibility(View.GONE);
                    searchParentView.setVisibility(View.GONE);

                } else if (rightCaptured && hasRightEye() && !leftCaptured && hasLeftEye()) { //우안만 촬영된 경우
                    eyeLNow.setVisibility(View.VISIBLE);
                    eyeRNow.setVisibility(View.INVISIBLE);
                    leftEye.setImageResource(R.drawable.cat_eye_02);
                } else if (!rightCaptured && hasRightEye() && leftCaptured && hasLeftEye()) { //좌안만 촬영된 경우
                    eyeRNow.setVisibility(View.VISIBLE);
                    eyeLNow.setVisibility(View.INVISIBLE);
                    rightEye.setImageResource(R.drawable.cat_eye_01);
                }

                pickCardView.setVisibility(View.VISIBLE);
                pauseCardView.setVisibility(View.GONE);

                if (rightEyeDone && leftEyeDone) {
                    eyeRNow.setVisibility(View.INVISIBLE);
                    eyeLNow.setVisibility(View.INVISIBLE);

                    pickCardView.setVisibility(View.GONE);
                    send.setVisibility(View.VISIBLE);
                    eyeRNow.setVisibility(View.INVISIBLE);
                    eyeLNow.setVisibility(View.INVISIBLE);
                    pickCompleteView.setVisibility(View.VISIBLE);
                    autoGuideText.setVisibility(View.GONE);
                    searchParentView.setVisibility(View.GONE);

                    turnOffTorch();

                    alphaView.setVisibility(View.INVISIBLE);
                    autoGuideText.setVisibility(View.INVISIBLE);

                } else {  // 아직 추가로 찍어야하는 이미지가 있음
                    pickCardView.setVisibility(View.VISIBLE);
                    send.setVisibility(View.GONE);
                }

                if (pickCompleteView.getVisibility() != View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateGuideMessage();
                            alphaView.setVisibility(View.INVISIBLE);
                        }
                    });

                } else {
                    autoGuideText.setVisibility(View.INVISIBLE);
                }
            }
            // Cleared last on the UI thread, after the screen has been updated, which lets the
            // analyzer forward frames again.
            isProcessing = false;
        });
    }

    //촬영 카운트다운이 진행 중이면 중지하고 true 반환
    public final Boolean checkBusy() {
        // Returns true while the loading view is up and false when results are shown. Otherwise it
        // stops a running countdown, leaves capture mode and restores the capture card, and
        // returns true only in that case, so the caller drops the tap that stopped it.
        if (loadingParentView.getVisibility() == View.VISIBLE) {
            return Boolean.TRUE;
        }
        if (pickCompleteView.getVisibility() == View.VISIBLE) {
            return Boolean.FALSE;
        }
        boolean busy = false;
        if (captureState != 0) {
            busy = true;
            captureState = 0;
            isCapturing = false;
            runOnUiThread(() -> {
                progressView.setPercentage(0);
                pauseCardView.setVisibility(View.GONE);
                pickCardView.setVisibility(View.VISIBLE);
                resetAnimations(circleLayout, alphaView, circleInner, circleOuter);
                alphaView.setVisibility(View.INVISIBLE);
                if (pickCompleteView.getVisibility() != View.VISIBLE) {
                    updateGuideMessage();
                }
            });
        }
        return busy;
    }

    // ===================관련 메소드==========================
    public final void setMessage(String message) {

        // Ignored once the pause button has locked messages. The text is read as HTML.
        if (isMessageLocked) return;

        autoGuideText.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
    }

    /**
     * 카메라 하단 가이드 텍스트 처리
     */
    public final void updateGuideMessage() {
        // Two-eye checks use the numbered texts and single-eye checks the variants ending in _1.
        // When every configured eye is captured, the text stays as it is but is still shown.
        if (hasRightEye() && hasLeftEye()) {
            if (!rightCaptured && hasRightEye()) {
                setMessage(this.getString(R.string.auto_camera1_1));
            } else if (!leftCaptured && hasLeftEye()) {
                setMessage(getResources().getString(R.string.auto_camera1_2));
            }
        } else {
            // 우안만 진료
            if (!rightCaptured && hasRightEye()) {
                setMessage(getResources().getString(R.string.auto_camera1_1_1));
            }
            // 좌안만 진료
            else if (!leftCaptured && hasLeftEye()) {
                setMessage(getResources().getString(R.string.auto_camera1_2_1));
            }
        }
        autoGuideText.setVisibility(View.VISIBLE);
    }

    /** The push id stored by the host app becomes the device token that uploads send. */
    public final void refreshPushToken() {
        prefs().edit().putString("FCMToken", prefs().getString("PushId", "")).apply();
    }

    /** Forgets the codes of rejected frames and which eyes the last answer failed. */
    public final void resetDiagnosis() {
        accumulatedMessages = "";
        rightEyeFailed = false;
        leftEyeFailed = false;
    }

    public final void clearSession() {
        // Clears the token kept by SessionStore. The error confirm calls this in the branches
        // where the right eye failed.
        new SessionStore(this).clearToken();
    }

    /** Deletes the files of earlier attempts kept in the cache folder. */
    public final void clearCache() {
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    //모든 카메라 컨트롤 버튼 초기화.
    public final void resetButtons() {

        // Undoes the disabling and hiding of the side buttons that startCapture did.
        checkAgain.setEnabled(true);
        flashButton.setEnabled(true);
        frontChangeButton.setEnabled(true);
        guideButton.setEnabled(true);

        checkAgain.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.VISIBLE);
        frontChangeButton.setVisibility(View.VISIBLE);
        guideButton.setVisibility(View.VISIBLE);
    }

    // 메시지를 쉼표로 구분해 누적시키는 메소드
    public final void appendMessage(String message) {
        // An empty list or a lone comma takes the message as it is. Later messages are appended
        // after a comma unless they are empty. For example, b, then an empty code, then g gives
        // b,g.
        if (accumulatedMessages.equals("") || accumulatedMessages.equals(",")) {
            accumulatedMessages = message; // 첫 번째 메시지일 경우 바로 누적
        } else {
            if (!message.equals("")) {
                accumulatedMessages += "," + message;
            }
        }
    }

    //검정색 패딩으로 덮어주기(정사각형 사이즈 유지를 위해.)
    public final Bitmap padBitmap(Bitmap bitmap, int width, int height, int paddingHorizontal, int paddingVertical) {
        // 기존 비트맵 크기에 패딩을 추가한 새 비트맵 생성
        Bitmap paddedBitmap = Bitmap.createBitmap(width + paddingHorizontal, height + paddingVertical, bitmap.getConfig());
        Canvas canvas = new Canvas(paddedBitmap);

        // 전체 비트맵을 검정색으로 채움
        canvas.drawColor(Color.parseColor("#000000"));

        // 원본 비트맵을 새 비트맵의 좌측 상단에 그림
        canvas.drawBitmap(bitmap, 0, 0, null);

        return paddedBitmap;
    }

    /**
     * Runs on the inference thread, posted by the download callback or by onResume. Old
     * interpreters are closed first. A key or cipher error leaves blurClassifier null while the
     * other two models load, and an IOException stops at the model that failed.
     */
    public final void loadModels() {

        //눈 검출 모델 해제
        if (objectDetector != null) {
            if (objectDetector.detector != null) {
                objectDetector.detector.close();
            }
            objectDetector = null;
        }

        //동물 종류 구분 모델 해제
        if (petClassifier != null) {
            if (petClassifier.classifier != null) {
                petClassifier.classifier.close();
            }
            petClassifier = null;
        }

        //BLUR 구분 모델 해제
        if (blurClassifier != null) {
            if (blurClassifier.classifier != null) {
                blurClassifier.classifier.close();
            }
            blurClassifier = null;
        }

        try {
            objectDetector = new ObjectDetectionHelper(this);
            petClassifier = new SimpleClassifier(this);
            try {
                if (petType.equals("DOG")) {
                    //강아지인 경우에 사용하는 blur 모델
                    blurClassifier = new BlurClassifier(this, "encrypted_blur_dog_vet.tflite");
                } else {
                    //그외 고양이로 한다.
                    blurClassifier = new BlurClassifier(this, "encrypted_blur_cat_vet.tflite");
                }
            } catch (InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //촬영된 눈 이미지를 진단 서버로 업로드
    @SuppressLint("SetTextI18n")
    public final void uploadImages() throws UnsupportedEncodingException {
        // Shows the loading view and posts the chosen images. isUploading keeps the analyzer from
        // forwarding frames until the error confirm clears it.
        loadingTitleText.setText(String.format(getResources().getString(R.string.loading_ment_eye_title), petNameView.getText().toString()));
        loadingProgress.setProgress(0);
        loadingPercentText.setText("0");
        isUploading = true;
        handler.post(() -> {
            loadingParentView.setVisibility(View.VISIBLE);
            pickCompleteView.setVisibility(View.GONE);
            searchParentView.setVisibility(View.GONE);
            loadingMentText.setText(getResources().getString(R.string.loading_ment_eye_depth1));
            loadingProgress.setProgress(0);
            loadingPercentText.setText(String.valueOf(0));
            pickCardView.setVisibility(View.GONE);
            pauseCardView.setVisibility(View.GONE);
        });

        //업로드 진행률은 전체 진행률의 절반으로 표시
        ProgressRequestBody.ProgressListener progressListener = (bytesWritten, contentLength) -> {
            // The upload fills the first half of the bar, and at full length the scan timer starts
            // the second half. For example, 1 byte of 3000 rounds up to 1 percent, giving progress
            // 50 and the text 0; 60 percent gives 3000 and 30.
            if (bytesWritten >= contentLength) {
                runOnUiThread(this::startScanTimer);
            } else if (contentLength > 0L) {
                int percent = (int) Math.ceil(bytesWritten * 100.0 / contentLength);
                if (percent <= 100) {
                    runOnUiThread(() -> {
                        loadingProgress.setProgress(percent * 100 / 2);
                        loadingPercentText.setText(String.valueOf(percent / 2));
                    });
                }
            }
        };

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        MediaType type = MediaType.parse("image/png");
        // Fixed form values, then one PNG part for each eye that is both captured and selected,
        // left before right.
        builder.addFormDataPart("petId", "petId");
        builder.addFormDataPart("vendorId", "vendorId");
        builder.addFormDataPart("fileType", "IMAGE");
        if (leftCaptured && leftEyeSelected) {
            builder.addFormDataPart("files", "eyel.png",
                    RequestBody.create(new File(getFilesDir(), "eyel.png"), type));
        }
        if (rightCaptured && rightEyeSelected) {
            builder.addFormDataPart("files", "eyer.png",
                    RequestBody.create(new File(getFilesDir(), "eyer.png"), type));
        }
        MultipartBody body = builder.build();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor())
                .addNetworkInterceptor(chain -> {
                    Request request = chain.request();
                    if (request.body() == null) {
                        return chain.proceed(request);
                    }
                    return chain.proceed(request.newBuilder().method(request.method(), new ProgressRequestBody(request.body(), progressListener)).build());
                })
                .connectTimeout(4, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .build();

        String uploadUrl;
        // Dogs post to the dog-eye path, every other type to the cat-eye path.
        if (petType.equals("DOG")) {
            uploadUrl = new SessionStore(this).url("https://dev-sdk.vetscan.example" + "/sdk/v1/diagnosis/dog-eye");
        } else {
            uploadUrl = new SessionStore(this).url("https://dev-sdk.vetscan.example" + "/sdk/v1/diagnosis/cat-eye");
        }
        client.newCall(new Request.Builder()
                        .addHeader("Content-Type", "multipart/form-data")
                        .url(uploadUrl)
                        .post(body)
                        .build())
                .enqueue(new MibeVanCallback(this));
    }

    //서버 전송 후 에러 케이스: 다시 찍어야 하는 눈 목록을 보여주고, 확인 시 해당 눈 촬영 내역을 초기화
    public final void showDiagnosisError(String response) throws JSONException {
        // Expects the body to hold a data array of arrays, and only entries whose first element is
        // EYER or EYEL count. For example, one entry for each eye gives count 2, sets both failed
        // flags and shows the page indicator; a single entry hides the indicator.
        searchParentView.setVisibility(View.VISIBLE);
        pickCompleteView.setVisibility(View.GONE);
        loadingParentView.setVisibility(View.GONE);
        dataList = new ArrayList<>();
        JSONArray data = new JSONObject(response).getJSONArray("data");
        rightEyeFailed = false;
        leftEyeFailed = false;
        int count = 0;
        for (int i = 0; i < data.length(); i++) {
            JSONArray item = data.getJSONArray(i);
            if (item.getString(0).equals("EYER")) {
                count++;
                dataList.add(item);
                rightEyeFailed = true;
            } else if (item.getString(0).equals("EYEL")) {
                count++;
                dataList.add(item);
                leftEyeFailed = true;
            }
        }
        // Both arrays get one slot for each listed entry, whichever eye it names.
        leftImageViews = new ImageView[count];
        rightImageViews = new ImageView[count];
        LayoutInflater inflater = LayoutInflater.from(this);
        viewPager.setAdapter(new DiagnosisPagerAdapter(this, count, inflater));
        // Listeners of an earlier result, the old indicator's among them, are dropped first.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new PageChangeListener(this));
        dotsIndicatorParent.removeAllViews();
        View indicatorView;
        if (isLargeScreen()) {
            indicatorView = inflater.inflate(R.layout.dot_indicatorview, null);
        } else {
            indicatorView = inflater.inflate(R.layout.dot_indicatorview_s, null);
        }
        WormDotsIndicator indicator = indicatorView.findViewById(R.id.dots_indicator);
        dotsIndicatorParent.addView(indicatorView);
        if (count <= 1) {
            indicator.setVisibility(View.GONE);
            indicator.invalidate();
        } else {
            indicator.setVisibility(View.VISIBLE);
            indicator.setViewPager(viewPager);
            indicator.invalidate();
            indicator.refreshDrawableState();
        }
        // The sheet is held open: it cannot be dragged closed, and only the confirm button
        // collapses it.
        runOnUiThread(() -> {
            bottomSheet.setDraggable(false);
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        // The confirm collapses the sheet at once. 200 ms later it returns to capture mode, with
        // send enabled and uploads allowed again.
        errorDiagConfirm.setOnClickListener(view -> {
            handler.postDelayed(() -> {
                resetAnimations(circleLayout, alphaView, circleInner, circleOuter);
                alphaView.setVisibility(View.INVISIBLE);
                if (pickCompleteView.getVisibility() != View.VISIBLE) {
                    updateGuideMessage();
                }
                send.setEnabled(true);
                isUploading = false;
                handler.postDelayed(() -> canAnalyze = true, 2000);
                handler.postDelayed(() -> canAnalyze = true, 1000);
                pickCardView.setVisibility(View.VISIBLE);
                send.setVisibility(View.GONE);
                pickCompleteView.setVisibility(View.GONE);
                searchParentView.setVisibility(View.VISIBLE);
                cameraAllowView.setVisibility(View.GONE);
                searchParentView.setVisibility(View.VISIBLE);
                // With both eyes captured: if both failed, everything is cleared; if only the
                // right failed, eyer.png is deleted and the left kept; if only the left failed,
                // eyel.png is deleted. Only the branches where the right eye failed clear the
                // session and the cache.
                if (leftCaptured && rightCaptured) {
                    if (rightEyeFailed && leftEyeFailed) {
                        canAnalyze = true;
                        handler.post(() -> {
                            canAnalyze = true;
                            handler.postDelayed(() -> canAnalyze = true, 1000);
                            resetDiagnosis();
                            clearSession();
                            clearCache();
                            leftCaptured = false;
                            rightCaptured = false;
                            pickCardView.setVisibility(View.VISIBLE);
                            rightEye.setImageResource(R.drawable.cat_eye_01);
                            leftEye.setImageResource(R.drawable.cat_eyedefault_02);
                            send.setVisibility(View.GONE);
                            eyeRNow.setVisibility(View.VISIBLE);
                            eyeLNow.setVisibility(View.INVISIBLE);
                            checkAgain.setVisibility(View.VISIBLE);
                        });
                    } else if (rightEyeFailed) {
                        canAnalyze = true;
                        resetDiagnosis();
                        clearSession();
                        clearCache();
                        handler.post(() -> {
                            handler.postDelayed(() -> canAnalyze = true, 1000);
                            // The right eye is marked uncaptured only if its file was actually
                            // deleted.
                            if (new File(getFilesDir(), "eyer.png").delete()) {
                                rightCaptured = false;
                                rightEye.setImageResource(R.drawable.cat_eye_01);
                                eyeRNow.setVisibility(View.VISIBLE);
                                eyeLNow.setVisibility(View.INVISIBLE);
                            }
                        });
                    } else if (leftEyeFailed) {
                        handler.postDelayed(() -> canAnalyze = true, 1000);
                        handler.post(() -> {
                            handler.postDelayed(() -> canAnalyze = true, 1000);
                            new File(getFilesDir(), "eyel.png").delete();
                            leftCaptured = false;
                            eyeRNow.setVisibility(View.INVISIBLE);
                            eyeLNow.setVisibility(View.VISIBLE);
                            leftEye.setImageResource(R.drawable.cat_eye_02);
                        });
                    }
                } else if (rightEyeFailed) {
                    handler.postDelayed(() -> canAnalyze = true, 1000);
                    resetDiagnosis();
                    clearSession();
                    clearCache();
                    checkAgain.setVisibility(View.VISIBLE);
                    handler.post(() -> {
                        if (new File(getFilesDir(), "eyer.png").delete()) {
                            rightCaptured = false;
                            rightEye.setImageResource(R.drawable.cat_eye_01);
                            eyeRNow.setVisibility(View.VISIBLE);
                            eyeLNow.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if (leftEyeFailed) {
                    handler.postDelayed(() -> canAnalyze = true, 1000);
                    handler.post(() -> {
                        if (new File(getFilesDir(), "eyel.png").delete()) {
                            leftCaptured = false;
                        }
                        eyeRNow.setVisibility(View.INVISIBLE);
                        eyeLNow.setVisibility(View.VISIBLE);
                        leftEye.setImageResource(R.drawable.cat_eye_02);
                        checkAgain.setVisibility(View.VISIBLE);
                    });
                }
                // The guide text is refreshed 1 s later, after the posts of the branches above
                // have run.
                handler.postDelayed(this::updateGuideMessage, 1000);
            }, 200);
            handler.post(() -> bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
        });
    }

    // 모델 파일 다운로드 작업
    public final class DownloadModelTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Takes the URL and the file name as its two parameters. doInBackground runs on a pool
         * thread, and onPostExecute reports the result to the callback on the main thread.
         */
        public Context context;
        public DownloadCallback callback;
        public String fileName;

        public DownloadModelTask(Context context, DownloadCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String fileUrl = params[0];     // 다운로드할 파일의 URL
            fileName = params[1];           // 저장할 파일 이름

            // A plain client without HeaderInterceptor; the only header it adds is TT-Service.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .addHeader("TT-Service", "HOSPITAL_US")
                    .url(fileUrl)
                    .build();

            // A non-success status or an IOException returns false, which ends the download chain.
            // An IOException once writing has begun also closes the stream and removes the
            // partial file, so the next start downloads it again.
            OutputStream outputStream = null;
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    // 파일 저장을 위한 내부 저장소
                    File file = new File(context.getFilesDir(), fileName);
                    InputStream inputStream = Objects.requireNonNull(response.body()).byteStream();
                    outputStream = new FileOutputStream(file);

                    long totalSize = Objects.requireNonNull(response.body()).contentLength();
                    long downloadedSize = 0;
                    byte[] buffer = new byte[4096];
                    int bytesRead;

                    // 파일별 프로그레스 바 시작 위치 (4개 파일, 25% 씩)
                    int startProgress;
                    if (fileName.equals("encrypted_detect_vet.tflite")) {
                        startProgress = 0;
                    } else if (fileName.equals("encrypted_blur_cat_vet.tflite")) {
                        startProgress = 25;
                    } else if (fileName.equals("encrypted_blur_dog_vet.tflite")) {
                        startProgress = 50;
                    } else {
                        startProgress = 75;
                    }

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        downloadedSize += bytesRead;
                        outputStream.write(buffer, 0, bytesRead);

                        // progress is this file's own percentage. For 500000 of 2000000 bytes it
                        // is 25, posted with the file's start offset to DownloadProgressRunnable
                        // on the main handler.
                        int progress = (int) ((downloadedSize * 100) / totalSize);
                        handler.post(
                                new DownloadProgressRunnable(this, startProgress, progress)
                        );
                    }

                    // The input stream is closed here, and the response itself is closed by the
                    // try-with-resources block.
                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                    return true; // 다운로드 성공
                } else {
                    Log.e("DownloadFileTask", "Failed to download file: " + response);
                    return false;
                }
            } catch (IOException e) {
                Log.e("DownloadFileTask", "Error while downloading and saving file: ", e);
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                    new File(context.getFilesDir(), fileName).delete();
                }
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (callback != null) {
                callback.onDownloadFinished(success, fileName);
            }
        }
    }

    /**
     * Writes a numbered copy of an accepted frame for the eye still pending, named eyer or eyel
     * followed by the count. It sets no captured flag. With no eye pending it returns null without
     * recycling the bitmap.
     */
    @SuppressLint("StaticFieldLeak")
    public final class SaveImageTask extends AsyncTask<Bitmap, Void, File> {

        @Override
        protected File doInBackground(Bitmap... params) {
            Bitmap bitmap = params[0];

            // Read when the task runs. analyzeFrame increments captureCount just before starting
            // the task, so the number in the PNG's name is normally one above the number in the
            // text file written just before.
            int captureNumber = captureCount;
            File file;

            isProcessing = true;
            if (!rightCaptured && hasRightEye()) {
                file = new File(getFilesDir(), "eyer" + captureNumber + ".png");
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (!leftCaptured && hasLeftEye()) {
                file = new File(getFilesDir(), "eyel" + captureNumber + ".png");
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    try {
                        fileOutputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                return null;
            }
            bitmap.recycle();
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            isProcessing = false;
        }
    }

    public final class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // zoomRatio follows the gesture product within 0.1 to 5.0, while the camera is set to
            // its current zoom times this step's factor. For example, a current zoom of 2.0 and a
            // factor of 1.1 request 2.2.
            zoomRatio *= detector.getScaleFactor();
            zoomRatio = Math.max(0.1f, Math.min(zoomRatio, 5.0f));

            float currentZoom = 0;
            if (camera.getCameraInfo().getZoomState().getValue() != null) {
                currentZoom = camera.getCameraInfo().getZoomState().getValue().getZoomRatio();
            }
            camera.getCameraControl().setZoomRatio(currentZoom * detector.getScaleFactor());

            return true;
        }
    }
}
