/*
 * Runs an on-device face check on front-camera frames inside a round preview, then verifies the
 * captured face through remote comparison and liveness clients and the view model, ending with
 * RESULT_OK or a video-record submission. After the first layout, the preview is squared, camera
 * permission is checked and initCamera opens the camera. Each accepted preview frame goes through
 * processImage onto the inference HandlerThread, which exists only between onResume and onPause.
 * Engine callbacks arrive in onFaceCheckResult, and a capture starts the onSuccess chain; LiveData
 * observers then move it through upload, polling and submission. Every failure path shares
 * failCount, and a fourth failure leads to an exit dialog.
 */
package com.edu.twohour.mvvm.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import app.market.FaceCompareClient;
import app.market.FaceScoreClient;
import app.market.LivenessClient;
import logging.Logger;
import com.brilaza.twohour.R;
import app.config.SpUtils;
import app.config.UiUtils;
import app.viewmodel2.FaceDetectViewModel;

import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.FaceDetect;
import com.edu.twohour.model.entity.VideoInfo;
import com.edu.twohour.mvvm.ui.widget.MaskView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.calveza.facestaticcheck.camera.CameraCallback;
import com.calveza.facestaticcheck.camera.CameraManager;
import com.calveza.facestaticcheck.engine.FaceCheckEngine;
import com.calveza.facestaticcheck.util.DisplayUtil;
import com.calveza.facestaticcheck.view.RoundFrameLayout;
import com.calveza.facestaticcheck.view.RoundTextureView;

import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceDetectActivity3 extends AppCompatActivity {
    // 创建主线程Handler
    private Handler mainHandler = new Handler();

    /**
     * Record id taken from a successful detect result; onRetryClick resubmits the video record
     * with it.
     */
    private String resultId = null;
    private FaceDetectViewModel viewModel;
    private TextView tipView;
    private TextView countdownView;
    private View contentView;
    private com.edu.twohour.mvvm.ui.widget.MaskView maskView;
    private RoundTextureView previewView;
    private AlertDialog loadingDialog;
    private CameraManager cameraManager;
    /**
     * Read from the "info" intent extra. When it is null, a successful check finishes with
     * RESULT_OK instead of submitting a video record.
     */
    private VideoInfo videoInfo;
    private String courseWareId;
    /**
     * Shared by every failure path. Dialogs offer a retry while the incremented value stays at or
     * below 3, so the fourth failure (3 -> 4) shows the exit message.
     */
    private int failCount;
    /**
     * Created in initView and shut down in onDestroy.
     */
    private ExecutorService executor;
    /**
     * A single instance that is reposted on mainHandler; restartCountdown resets it before each
     * new countdown.
     */
    private CountdownTask countdownTask = new CountdownTask();
    
    /**
     * Singleton from FaceCheckEngine.getInstance; initFaceCheck routes its results to
     * onFaceCheckResult.
     */
    private FaceCheckEngine faceEngine;

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity is started. This one re-runs the camera check once every
     * requested permission is granted.
     */
    private ActivityResultLauncher<String[]> storagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onMultiplePermissionsResult);

    /**
     * Rechecks the camera permission only when the settings screen returns RESULT_OK.
     */
    private ActivityResultLauncher<Intent> cameraSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onCameraSettingsResult);

    /**
     * Launched from the explanation dialog in checkCameraPermission. Its callback loops back into
     * checkCameraPermission, which then reaches initCamera.
     */
    private ActivityResultLauncher<String[]> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onCameraPermissionResult);

    
    /**
     * The view's width and height are 0 until it has been laid out, so sizing waits for this
     * callback and removes it after the first run. Example: a 1080x1600 view becomes 810x810 (3/4
     * of the shorter side). The permission check is started here so the camera opens only after
     * the preview has its size.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // 获取到宽高之后可以取消监听
            previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ViewGroup.LayoutParams params = previewView.getLayoutParams();
            params.width = Math.min(previewView.getWidth(), previewView.getHeight()) * 3 / 4;
            params.height = params.width;
            previewView.setLayoutParams(params);
            previewView.turnRound();

            checkCameraPermission();
        }
    };

    private final String tag = getClass().getSimpleName();

    /**
     * Filled from the camera parameters on the first preview frame. They size frameData and are
     * passed to the engine with every frame.
     */
    public int previewWidth = 0;
    public int previewHeight = 0;

    /**
     * Written on the camera callback thread in onCameraOpened and read in the UI-thread layout
     * code it posts.
     */
    private Camera.Size previewSize;
    
    /**
     * Set when onPreview accepts a frame and cleared by recycleBuffer once that buffer is handed
     * back. Frames that arrive in between are dropped.
     */
    private boolean frameBusy = false;

    /**
     * First allocated at NV21 size by faceinit. After that, cameraBytesTask replaces it with the
     * camera's own buffer for each frame.
     */
    protected byte[] frameData;
    int initialState = R.integer.initialState;
    Random random = new Random();
    int firstValue = -1;
    int secondValue = -1;
    /**
     * Created in onResume and quit in onPause. While it is null, runInBackground drops the work it
     * is given.
     */
    private HandlerThread inferenceThread;
    private Handler inferenceHandler;
    
    /**
     * Rebuilt for every accepted frame. It captures that frame's buffer so getCameraBytes can
     * publish it into frameData.
     */
    private Runnable cameraBytesTask;
    
    /**
     * Rebuilt per frame. It returns the captured buffer to the camera and clears frameBusy.
     */
    private Runnable nextImageCallback;
    
    /**
     * Succeeds only if no entry is false, so an empty map also counts as granted and leads to a
     * recheck.
     */
    private void onMultiplePermissionsResult(Map<String, Boolean> result) {
        Boolean res = true;
        for (Boolean value : result.values()) {
            if (!value) {
                res = false;
            }
        }

        if (res) {
            checkCameraPermission();
        } else {
            UiUtils.showToast("请打开相机、以及文件读写权限");
        }
    }

    private void onCameraSettingsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            checkCameraPermission();
        }
    }

    /**
     * Same all-granted rule as onMultiplePermissionsResult: any denial shows a toast and stops
     * there.
     */
    private void onCameraPermissionResult(Map<String, Boolean> permissionsResult) {
        Boolean res = true;
        for (Boolean value : permissionsResult.values()) {
            if (!value) {
                res = false;
            }
        }
        if (res) {
            checkCameraPermission();
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }

    /**
     * Without the permission, the user must confirm a dialog before the system request is
     * launched. The grant then returns here through cameraPermissionLauncher and reaches
     * initCamera.
     */
    public void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new android.app.AlertDialog.Builder(this).setTitle("请允许App使用相机权限").setMessage("用于获取拍照场景")
                    .setPositiveButton(
                            "确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cameraPermissionLauncher.launch(
                                            new String[]{Manifest.permission.CAMERA});
                                }
                            })
                    .show();
        } else {
            initCamera();
        }
    }

    /**
     * If there is no engine, a new countdown is scheduled instead, which calls this method again
     * when it runs out.
     */
    public void startFaceCheck() {
        if (faceEngine != null) {
            faceEngine.onStartCheck();
        } else {
            restartCountdown();
        }
    }

    /**
     * NV21 holds a full-size Y plane plus interleaved V/U at a quarter size each, which is 1.5
     * bytes per pixel. Example: 640x480 gives 307200 * 3 / 2 = 460800 bytes.
     */
    public void faceinit() {
        frameData = new byte[previewWidth * previewHeight * 3 / 2];
    }

    protected void getCameraBytes() {
        if (cameraBytesTask != null) cameraBytesTask.run();
    }

    /**
     * Without video info, the current time in milliseconds stands in as courseWareId for the
     * upload and the polling calls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.face_detect_activity);
        viewModel = new ViewModelProvider(this).get(FaceDetectViewModel.class);
        videoInfo = getIntent().getParcelableExtra("info");
        if (videoInfo != null) {
            courseWareId = videoInfo.courseWareId;
        } else {
            courseWareId = System.currentTimeMillis() + "";
        }
        initView();
    }

    /**
     * Removes any pending countdown so it cannot start the engine or touch views after destroy,
     * then releases the engine.
     */
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        
        // 移除主线程的Handler回调
        mainHandler.removeCallbacks(countdownTask);
        
        executor.shutdown(); // 确保线程池正常关闭
        if (faceEngine != null) {
            faceEngine.destory();
        }
    }

    /**
     * quitSafely lets already-posted detection and recycle runnables finish, and join waits for
     * them before the camera stops. Clearing the handler makes runInBackground drop later posts.
     * If the join is interrupted, both fields keep their old values.
     */
    @Override
    public synchronized void onPause() {
        inferenceThread.quitSafely();
        try {
            inferenceThread.join();
            inferenceThread = null;
            inferenceHandler = null;
        } catch (final InterruptedException e) {
        }

        if (cameraManager != null) {
            cameraManager.stop();
        }
        super.onPause();
    }

    /**
     * Runs one processImage pass right away. Before any frame has arrived, cameraBytesTask is
     * null, so detection uses whatever frameData holds at that moment.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        if (cameraManager != null) {
            cameraManager.start();
        }
        inferenceThread = new HandlerThread("inference");
        inferenceThread.start();
        inferenceHandler = new Handler(inferenceThread.getLooper());
        processImage();
    }

    /**
     * getCameraBytes runs synchronously on the caller's thread, so frameData points at the new
     * buffer before anything is posted. Detection and recycling then run in posting order on the
     * single inference looper, so the buffer goes back to the camera only after the engine has
     * read it.
     */
    protected void processImage() {
        getCameraBytes();
        runInBackground(this::detectLiveFace);
        runInBackground(this::onImageReady);
    }

    private void detectLiveFace() {
        if (faceEngine != null) {
            faceEngine.onLiveFaceCheck(frameData, previewWidth, previewHeight, true);
        }
    }

    /**
     * Invoked after detection. Until a frame has arrived it does nothing, because
     * nextImageCallback is still null.
     */
    protected void readyForNextImage() {
        if (nextImageCallback != null) {
            nextImageCallback.run();
        }
    }

    private void onImageReady() {
        readyForNextImage();
    }

    /**
     * Builds a front-camera manager that previews on previewView, unmirrored, rotated to the
     * current display rotation, and starts it at once.
     */
    private void initCamera() {
        cameraManager = new CameraManager.Builder()
                .cameraListener(new CameraCallback() {
                    
                    
                    @Override
                    public void onCameraOpened(Camera camera, int cameraId, int displayOrientation,
                            boolean isMirror) {

                        // This callback is not on the UI thread, so the layout work below is
                        // posted with runOnUiThread.
                        previewSize = camera.getParameters().getPreviewSize();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewView
                                        .getLayoutParams();
                                // Keeps the preview aspect ratio for the display orientation.
                                // Example: width 810, preview 640x480, orientation 90 gives height
                                // = 810 * 640 / 480 = 1080.
                                int width = layoutParams.width;
                                int height = 0;
                                if (displayOrientation % 180 == 0) {
                                    height = (width * previewSize.height) / previewSize.width;
                                } else {
                                    height = (width * previewSize.width) / previewSize.height;
                                }

                                // Wraps previewView in a centered min x min round frame, so only
                                // that square of the larger preview stays visible.
                                final RoundFrameLayout roundFrameLayout = new RoundFrameLayout(FaceDetectActivity3.this);
                                int min = Math.min(width, height);
                                FrameLayout.LayoutParams rflp = new FrameLayout.LayoutParams(min,
                                        min);
                                rflp.gravity = Gravity.CENTER;
                                roundFrameLayout.setLayoutParams(rflp);

                                FrameLayout pp = (FrameLayout) previewView.getParent();
                                pp.removeView(previewView);
                                pp.addView(roundFrameLayout);

                                roundFrameLayout.addView(previewView);

                                FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(
                                        width, height);
                                // Offsets the oversize preview inside the frame. With orientation
                                // 90 and 810x1080, topMargin = -(270 / 2) = -135. With orientation
                                // 0, width 810 and preview 640x480, height is 607 and leftMargin =
                                // (607 - 810) / 2 = -101.
                                if (displayOrientation % 180 == 0) {
                                    p1.leftMargin = (height - width) / 2;
                                } else {
                                    p1.topMargin = -(height - width) / 2;
                                }
                                previewView.setLayoutParams(p1);
                                // The round frame shows the middle min x min of the preview: in frame pixels
                                int box = min * (displayOrientation % 180 == 0 ? previewSize.width : previewSize.height) / width;
                                // faceEngine was created in initView before the camera could open,
                                // so it is set here. Example: min 810, preview height 480, width
                                // 810 gives box = 480.
                                faceEngine.setWidthAndHeight(box, box);

                                // The 100 ms delay lets the frame be laid out so getWidth and
                                // getHeight return real sizes. The radius is half the shorter
                                // side; for example, 607 gives 60700 / 2 / 100 = 303.
                                roundFrameLayout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        int minLayout = Math.min(roundFrameLayout.getWidth(),
                                                roundFrameLayout.getHeight());
                                        int radius = minLayout * 100 / 2 / 100;
                                        roundFrameLayout.setRadius(radius);
                                        roundFrameLayout.turnRound();
                                    }
                                }, 100);
                            }
                        });

                    }

                    @Override
                    public void onCameraClosed() {
                    }

                    @Override
                    public void onCameraError(Exception e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onCameraConfigurationChanged(int cameraID, int displayOrientation) {
                    }

                    // Drops frames while a previous one is still in flight. The first accepted
                    // frame fills in the preview size and allocates frameData. If that fails, the
                    // busy flag is cleared so a later frame can try again.
                    @Override
                    public void onPreview(byte[] nv21, Camera camera) {

                        if (frameBusy) return;

                        frameBusy = true;
                        try {
                            if (frameData == null) {

                                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                                previewHeight = previewSize.height;
                                previewWidth = previewSize.width;
                                faceinit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(tag, "onPreviewFrame: " + e);
                            frameBusy = false;

                            return;
                        }

                        // Both lambdas capture this frame's nv21 array, so the buffer that is
                        // analysed is the same one later handed back with addCallbackBuffer.
                        cameraBytesTask = () -> setFrameData(nv21);
                        nextImageCallback = () -> recycleBuffer(camera, nv21);

                        // This runs on the camera callback thread. Only detection and recycling
                        // move to the inference thread.
                        processImage();
                    }

                    private void setFrameData(byte[] data){
                        frameData = data;
                    }

                    // Returns the array to the camera's callback-buffer queue for reuse. Clearing
                    // frameBusy afterwards is what lets the next frame through.
                    private void recycleBuffer(Camera camera, byte[] data){
                        camera.addCallbackBuffer(data);

                        frameBusy = false;
                    }
                })
                // 预览显示的view
                .previewOn(previewView)
                // 是否镜像显示
                .isMirror(false)
                // 设置使用前置摄像头
                .specificCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)
                // 设置Camera显示方向
                .rotation(getWindowManager().getDefaultDisplay().getRotation())
                .build();
        cameraManager.start();
    }

    /**
     * Must run before the camera opens, because onCameraOpened calls faceEngine.setWidthAndHeight
     * without a null check.
     */
    private void initFaceCheck() {
        faceEngine = FaceCheckEngine.getInstance(this);
        faceEngine.setOnFaceCheckResult((type, bitmap, errorCode) -> onFaceCheckResult(type, bitmap, errorCode));
    }

    /**
     * Registering the layout listener is what later starts the permission check and camera setup.
     * The observers chain the server steps: save, then face-detect polling, then the detect
     * result, then the video submission.
     */
    private void initView() {
        initFaceCheck();
        tipView = findViewById(R.id.tipText);
        contentView = findViewById(R.id.contentLayout);
        maskView = (com.edu.twohour.mvvm.ui.widget.MaskView) findViewById(R.id.maskView);
        countdownView = findViewById(R.id.countdownText);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        previewView = findViewById(R.id.previewView); // 预览窗口
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        executor = Executors.newSingleThreadExecutor();

        viewModel.getLoading().observe(this, this::onLoadingChanged);
        viewModel.getSaveResult().observe(this, this::onUploadResult);
        viewModel.getFaceDetectResult().observe(this, this::handleFaceResult);
        viewModel.getVideoResult().observe(this, this::onFaceCompareResult);
        viewModel.getDetectResult().observe(this, this::onVideoResultChanged);
    }

    private void onFailureDismiss(DialogInterface dialog, int which) {
        finish();
    }

    private void onErrorDismiss(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Posts to the UI thread because onSuccess calls it from a worker thread, and it does nothing
     * once the activity is finishing. The dialog cannot be cancelled, so only the button closes
     * it; with a null listener it just dismisses.
     */
    private void showDialog(final String message, final DialogInterface.OnClickListener listener) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new MaterialAlertDialogBuilder(FaceDetectActivity3.this).setTitle("温馨提示").setMessage(message)
                            .setCancelable(false).setPositiveButton("确定", listener).create().show();
                }
            });

        }
    }

    /**
     * Type 2 stops engine checking and starts the upload with the captured bitmap. Types 6, 7, 0
     * and 8 only update the tip, and type 8 also triggers autofocus. Any other type is ignored.
     */
    private void onFaceCheckResult(int type, Bitmap bitmap, int errorCode) {
        switch (type) {
            case 2:
                faceEngine.onStopCheck();
                onSuccess(bitmap);
                tipView.setText("识别中");

                break;
            case 6:
                tipView.setText("请离镜头远一点");
                break;
            case 7:
                tipView.setText("请离镜头近一点");
                break;
            case 0:
                tipView.setText("保持面部在取景框内");
                break;
            case 8:
                // 清晰度
                if (cameraManager != null) {
                    cameraManager.autoFocus();
                }
                // For integer codes, the division by 1.0f leaves the value unchanged, so 42 is
                // shown as "42%".
                tipView.setText(String.format("请正对镜头,调整角度,提高清晰度。\n当前清晰度：%d%%", (int) (errorCode / 1.0f)));
                break;
        }
    }

    /**
     * The bitmap is encoded to base64 on the calling thread, and all network clients run on a new
     * thread. The branches run in order: face comparison, liveness, score comparison, then plain
     * upload. Any exception, such as a non-numeric score reaching parseFloat, also falls back to
     * saveResource.
     */
    private void onSuccess(final Bitmap bitmapImage) {
        Log.e("faceConfidence", "开始上传");
        final String base64String = DisplayUtil.bitmapToBase64(bitmapImage);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // each report sends the shot it reports as base64Data
                    SpUtils.getDefault().putString("curDetectBase64", base64String);
                    // Taken only when faceType matches this literal and a reference face is
                    // stored. A null comparison result falls through to the checks below.
                    if ("arcSoft".equals(SpUtils.getDefault().getString("faceType"))
                            && SpUtils.getDefault().getString("faceBase64", "").length() > 0) {
                        // 对照
                        FaceCompareClient.FaceCompareResult faceCompareResult = FaceCompareClient.faceCompare(SpUtils.getDefault().getString("faceBase64", ""), base64String);
                        if (faceCompareResult != null) {
                            viewModel.reportFaceCheck("arcSoft", faceCompareResult.similarity, faceCompareResult.code, "face", base64String);
                            // A code of "1" counts as a match and moves on to the server-side
                            // detectFace. Any other code is a failure, and the dialog text gets
                            // the similarity appended when it is present.
                            if ("1".equals(faceCompareResult.code)) {
                                SpUtils.getDefault().putString("curDetectBase64", base64String);
                                runOnUiThread(() -> {
                                    viewModel.detectFace();
                                });
                            } else {
                                if (faceCompareResult.similarity != null) {
                                    String message = faceCompareResult.message + "," + faceCompareResult.similarity;
                                    runOnUiThread(() -> {
                                        // With failCount at 3 before the increment, it becomes 4,
                                        // and the exit dialog replaces the retry.
                                        if (++failCount <= 3) {
                                            showDialog("识别不通过" + message, (dialog, which) -> restartCountdown());
                                        } else {
                                            showDialog("您已经连续三次未通过人脸在线检测，点击退出", (dialog, which) -> finish());
                                        }
                                    });
                                } else {
                                    String message = faceCompareResult.message;
                                    runOnUiThread(() -> {
                                        if (++failCount <= 3) {
                                            showDialog("识别不通过" + message, (dialog, which) -> restartCountdown());
                                        } else {
                                            showDialog("您已经连续三次未通过人脸在线检测，点击退出", (dialog, which) -> finish());
                                        }
                                    });
                                }
                            }
                            return;
                        }
                    }
                    // The liveness check runs only when this stored int flag equals 1. On a pass
                    // it reports success and continues to the comparison below.
                    if (1 == SpUtils.getDefault().getInt("isVivo")) {
                        String liveResult = LivenessClient.checkLiveness(base64String);
                        // A null result or a score under the stored threshold fails; the threshold
                        // defaults to 0.90 when unset.
                        if (liveResult == null || Float.parseFloat(liveResult) < SpUtils.getDefault().getFloat("baiduVivoValue", 0.90f)) {
                            // 报错
                            viewModel.reportFaceCheck("baidu", liveResult, "0", "vivo", base64String);
                            runOnUiThread(() -> {
                                if (++failCount <= 3) {
                                    showDialog("识别不通过" + liveResult, (dialog, which) -> restartCountdown());
                                } else {
                                    showDialog("您已经连续三次未通过人脸在线检测，点击退出", (dialog, which) -> finish());
                                }
                            });
                            return;
                        }
                        viewModel.reportFaceCheck("baidu", liveResult, "1", "vivo", null);
                    }
                    if ("baidu".equals(SpUtils.getDefault().getString("faceType"))
                            && SpUtils.getDefault().getString("faceBase64", "").length() > 0) {
                        String score = FaceScoreClient.compareScore(SpUtils.getDefault().getString("faceBase64", ""),
                                base64String);
                        // Fails when the score is null or below the stored similarity threshold,
                        // which defaults to 80.
                        if (score == null
                                || Float.parseFloat(score) < SpUtils.getDefault().getFloat("baiduSimilarity", 80f)) {
                            // 报错
                            viewModel.reportFaceCheck("baidu", score, "0", "face", base64String);
                            runOnUiThread(() -> {
                                if (++failCount <= 3) {
                                    showDialog("识别不通过" + score, (dialog, which) -> restartCountdown());
                                } else {
                                    showDialog("您已经连续三次未通过人脸在线检测，点击退出", (dialog, which) -> finish());
                                }
                            });
                        } else {
                            viewModel.reportFaceCheck("baidu", score, "1", "face", null);
                            SpUtils.getDefault().putString("curDetectBase64", base64String);
                            runOnUiThread(() -> {
                                viewModel.detectFace();
                            });
                        }
                    } else {
                        // Reached when faceType matches neither comparison branch or no reference
                        // face is stored; the image is uploaded directly.
                        runOnUiThread(() -> {
                            viewModel.saveResource(courseWareId, base64String);
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        viewModel.saveResource(courseWareId, base64String);
                    });
                }
            }
        }).start();
    }

    /**
     * The first tick runs 1 s after this call. With remaining reset to 1, the engine starts on the
     * second tick, about 2 s later.
     */
    private void restartCountdown() {
        countdownTask.reset();
        mainHandler.postDelayed(countdownTask, 1000);
    }

    /**
     * hide keeps the lazily built dialog for reuse. Nothing is shown while the activity is
     * finishing.
     */
    private void onLoadingChanged(Boolean show) {
        if (!isFinishing()) {
            if (show) {
                getLoadingDialog().show();
            } else {
                getLoadingDialog().hide();
            }
        }
    }

    /**
     * A successful save starts polling for the detection result. A failure uses the same over-3
     * rule as the other failure paths.
     */
    private void onUploadResult(BaseResp saveResp) {
        if (saveResp.success) {
            viewModel.fetchFaceDetect(courseWareId);
        } else {
            boolean isFail = ++failCount > 3;
            Logger.log("fail->%d\tisFail->%s", failCount, isFail);
            final String message = isFail ? "您已经连续三次未通过人脸在线检测，点击退出" : saveResp.message;
            showDialog(message, (dialog, which) -> {
                if (isFail) {
                    finish();
                } else {
                    restartCountdown();
                }
            });
        }
    }

    /**
     * Status 0 polls again after a delay, and status 1 is a pass. With video info, a pass reports
     * success and submits the record without a record id. Status 2 counts a failure. A failed
     * response shows its message, and the activity finishes when the dialog closes.
     */
    private void handleFaceResult(Resp result) {
        if (result.success) {
            switch (((FaceDetect) result.data).status) {
                case 0: // 继续检测

                    viewModel.fetchFaceDetectDelayed(courseWareId);
                    break;
                case 1: // 识别成功
                    if (this.videoInfo != null) {
                        viewModel.reportFaceCheck("aobo", null, "1", "face", null);
                        viewModel.submitVideoRecord(videoInfo, null);
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    break;
                case 2: // 识别失败
                    viewModel.reportFaceCheck("aobo", null, "0", "face", null);
                    boolean isFail = ++failCount > 3;
                    if (isFail) {
                        showDialog("您已经连续三次未通过人脸在线检测，点击退出", this::onFailureDismiss);
                    } else {
                        tipView.setText("识别不通过,请重新识别");
                        restartCountdown();
                    }
                    break;
            }
        } else {
            failCount++;
            showDialog(result.message, this::onErrorDismiss);
        }
    }

    /**
     * Observes the video-submit result. Success confirms and finishes with RESULT_OK; failure
     * offers exit or a resubmission.
     */
    private void onFaceCompareResult(Resp result) {
        if (result.success) {
            showDialog("人脸对比成功，继续播放", this::onConfirmResult);
        } else {
            if (!isFinishing()) {
                new MaterialAlertDialogBuilder(this).setTitle("温馨提示").setMessage(result.message).setCancelable(false)
                        .setNegativeButton("退出", this::onExitClick).setPositiveButton("重试", this::onRetryClick)
                        .create()
                        .show();
            }
        }
    }

    private void onExitClick(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Resubmits with the last stored resultId, which is still null if no detect result has set it.
     */
    private void onRetryClick(DialogInterface dialog, int which) {
        viewModel.submitVideoRecord(videoInfo, resultId);
    }

    /**
     * On success, stores the returned id and submits the video record with it. Without video info,
     * it finishes with RESULT_OK instead.
     */
    private void onVideoResultChanged(Resp result) {
        if (result.success) {
            if (videoInfo != null) {
                resultId = (String) result.data;
                viewModel.submitVideoRecord(videoInfo, resultId);
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            failCount++;
            // A null listener means the dialog only closes, and no retry or countdown is
            // scheduled.
            showDialog(result.message, null);
        }
    }

    private void onConfirmResult(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Built once and reused. The transparent background shows only the loading layout, and the
     * window width is set to half the display width.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new MaterialAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT))
                    .setCancelable(false)
                    .create();

            Display defaultDisplay = getWindowManager().getDefaultDisplay();

            WindowManager.LayoutParams layoutParams = loadingDialog.getWindow().getAttributes();
            layoutParams.width = (int) (defaultDisplay.getWidth() * 0.5);

            Logger.log("width->%d", layoutParams.width);
            loadingDialog.getWindow().setAttributes(layoutParams);
        }
        return loadingDialog;
    }

    // 倒计时结束后开始人脸检测
    private class CountdownTask implements Runnable {
        /**
         * Starting at 1, the first run decrements to 0 and reposts itself. The second run
         * decrements to -1 and calls startFaceCheck.
         */
        private int remaining = 1;

        public void reset() {
            remaining = 1;
        }

        @Override
        public void run() {
            if (countdownView != null) {
                if (--remaining >= 0) {
                    countdownView.setText(String.format(Locale.CHINA, "%d秒后开始抓拍", remaining));
                    countdownView.setVisibility(View.VISIBLE);

                    // 隐藏倒数显示
                    countdownView.setVisibility(View.GONE);
                    // Reposts the same task, so only one countdown chain is pending unless
                    // restartCountdown adds another.
                    mainHandler.postDelayed(countdownTask, 1000);
                } else {
                    // Runs once the countdown is exhausted. If there is no engine, startFaceCheck
                    // schedules a fresh countdown.
                    startFaceCheck();
                    countdownView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Synchronized on the activity like onPause and onResume, so a post cannot overlap the handler
     * being replaced. Work is dropped while paused.
     */
    protected synchronized void runInBackground(final Runnable r) {
        if (inferenceHandler != null) {
            inferenceHandler.post(r);
        }
    }

}
