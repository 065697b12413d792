/*
 * Runs a front-camera face capture screen whose results go back to the caller through setResult.
 * Once the preview view is first laid out it is squared, camera permission is checked, and the
 * camera starts inside a round frame. Each preview frame is kept and passed to a shared
 * FaceCheckEngine on a background "inference" HandlerThread, and frames that arrive while one is
 * still in progress are dropped. When the engine reports a passing face, its bitmap is stored as
 * Base64 and a LivenessViewModel recognition request starts. LiveData observers then poll, retry
 * after a countdown, show error dialogs or finish, using failCount (shared across handlers) to
 * decide when to stop retrying.
 */
package com.edu.twohour.mvvm.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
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
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.FaceDetect;
import com.edu.twohour.model.entity.RecognizeResultBean;
import com.edu.twohour.mvvm.ui.widget.MaskView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.calveza.facestaticcheck.Const;
import com.calveza.facestaticcheck.camera.CameraCallback;
import com.calveza.facestaticcheck.camera.CameraManager;
import com.calveza.facestaticcheck.engine.FaceCheckEngine;
import com.calveza.facestaticcheck.util.DisplayUtil;
import com.calveza.facestaticcheck.view.RoundFrameLayout;
import com.calveza.facestaticcheck.view.RoundTextureView;

import util.AppConfig;
import util.ToastUtil;

import res.R_attr;
import res.R_id;
import res.R_layout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import timber.log.Timber;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import viewmodel.LivenessViewModel;

import face.FaceFeatureExtractor;

/**
 * ARouter resolves this route path to the activity.
 */
@Route(path = "/2h/faceDetectSave")
@Deprecated
public class FaceDetectSaveLiveActivity extends AppCompatActivity {
    /**
     * Stays null until camera permission is granted and initCamera runs, which is why onResume,
     * onPause and the focus call all check it first.
     */
    private CameraManager cameraManager;
    private RoundTextureView previewView;
    private AlertDialog loadingDialog;
    private LivenessViewModel viewModel;
    private String taskId;
    private ExecutorService executor;
    /**
     * Set from the camera preview size on the first frame and passed to the engine with
     * previewBytes; the frame is NV21, so its length is width*height*3/2.
     */
    public int previewWidth = 0;
    public int previewHeight = 0;
    /**
     * Null until the first frame arrives, and that null state is what triggers reading the preview
     * size; afterwards it points at the most recently stored frame array.
     */
    protected byte[] previewBytes;
    /**
     * Set on the camera callback and cleared on the inference thread in returnBuffer, hence
     * volatile; while it is true, incoming frames are ignored.
     */
    private volatile boolean processing = false;
    // 当前Camera 预览时尺寸
    private Camera.Size previewSize;
    private MaskView maskView;
    private TextView tipView, countdownView;
    /**
     * Created in onResume and torn down in onPause; while the handler is null, runInBackground
     * silently drops work.
     */
    private HandlerThread inferenceThread;
    private Handler inferenceHandler;
    /**
     * Rebuilt for every accepted frame so each one captures that frame's array and camera.
     */
    private Runnable cameraBytesTask;
    private Runnable readyCallback;
    // 统计失败次数
    private int failCount;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so countdown ticks can touch views.
     */
    private Handler uiHandler = new Handler();
    private CountdownTask countdownTask = new CountdownTask();
    /**
     * Filled asynchronously in onCreate from the stored face image, if detection finds a face.
     */
    private List<PointF> faceLandmarks;
    private FaceDetector faceDetector;

    int defaultStyle = R_attr.default_style;
    Random random = new Random();

    /**
     * Singleton obtained in initFaceCheck; its callbacks arrive in onFaceCheckResult.
     */
    private FaceCheckEngine faceCheckEngine;
    private View previewContainer;

    // 修改权限申请返回值监听
    private ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(), map -> onCameraPermissionsResult(map));
    // 修改系统设置参数返回值监听
    private ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), result -> onSettingsResult(result));

    // 相机权限申请用
    private ActivityResultLauncher<String[]> cameraPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(), map -> onCameraPermissionResult(map));

    /**
     * Runs once after the first layout. It shrinks the preview to a square three quarters of its
     * smaller side (a 1080x1920 view becomes 810x810), then checks permission, so the camera only
     * opens after the preview has a known size.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed first because setLayoutParams below triggers another layout pass, which
            // would otherwise run this again.
            previewView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            ViewGroup.LayoutParams layoutParams = previewView.getLayoutParams();
            layoutParams.width = layoutParams.height = Math.min(previewView.getWidth(), previewView.getHeight()) * 3 / 4;
            previewView.setLayoutParams(layoutParams);
            previewView.turnRound();
            checkCameraPermission();
        }
    };
    /**
     * Used as the log tag in onPreview.
     */
    private final String className = getClass().getSimpleName();

    /**
     * Posted after checkLiveFace on the same single-thread looper, so the frame buffer goes back
     * to the camera only once the check on it has finished.
     */
    private void requestNextImage() {
        readyForNextImage();
    }

    /**
     * The dialog cannot be cancelled, so the user must press the button; a null listener just
     * closes it and leaves the activity open. Nothing is shown once the activity is finishing.
     */
    private void showErrorDialog(String msg, DialogInterface.OnClickListener listener) {
        if (isFinishing()) {
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle("温馨提示")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", listener)
                .create()
                .show();
    }

    /**
     * With one second per tick and remainingSeconds reset to 1, the first tick shows "0秒后开始抓拍" and
     * reposts itself, and the second tick starts the check, about two seconds after scheduling.
     */
    private void scheduleCountdown() {
        countdownTask.reset();
        uiHandler.postDelayed(countdownTask, 1000);
    }

    /**
     * Self-reposting countdown on uiHandler; onDestroy removes it so it cannot fire after
     * teardown.
     */
    private class CountdownTask implements Runnable {
        private int remainingSeconds = 1;

        public void reset() {
            remainingSeconds = 1;
        }

        @Override
        public void run() {
            // Does nothing if the views are not bound yet.
            if (countdownView == null) return;
            // Pre-decrement: from 1 it reaches 0, which still shows text; the next run reaches -1
            // and goes to the else branch.
            if (--remainingSeconds >= 0) {
                countdownView.setText(String.format(
                        Locale.CHINA, "%d秒后开始抓拍", remainingSeconds));
                countdownView.setVisibility(View.VISIBLE);
                uiHandler.postDelayed(this, 1000);
            } else {
                startCheck();
                countdownView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 创建loading
     */
    private AlertDialog getLoadingDialog() {
        // Built lazily once and reused by showLoading. Its window width is half the display width,
        // so 1080 pixels gives 540.
        if (loadingDialog == null) {
            // 创建提示框对象
            loadingDialog = new MaterialAlertDialogBuilder(this)
                    .setView(R_layout.dialog_loading)//设置视图布局
                    .setBackground(new ColorDrawable(Color.TRANSPARENT))//设置背景
                    .setCancelable(false)
                    .create();

            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams dialogWindowAttr = loadingDialog.getWindow().getAttributes();
            dialogWindowAttr.width = (int) (display.getWidth() * 0.5);//设置宽度
            Timber.i("width->%d", dialogWindowAttr.width);

            //将Window属性更改应用于窗口。
            loadingDialog.getWindow().setAttributes(dialogWindowAttr);
        }
        return loadingDialog;
    }

    /**
     * 相机初始化
     */
    private void initCamera() {
        // Front camera, preview on previewView, rotation taken from the current display, no
        // mirroring; the camera starts immediately after the manager is built.
        cameraManager = new CameraManager.Builder()
                .cameraListener(new CameraCallback() {

                    @Override
                    public void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror) {
                        // The preview size is kept in the field because the layout work below runs
                        // later, through runOnUiThread.
                        previewSize = camera.getParameters().getPreviewSize();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // previewW is the square width set by layoutListener. The height
                                // keeps the camera aspect ratio for the display orientation: 810
                                // wide with a 1280x720 preview gives 1280*810/720 = 1440 at 90
                                // degrees, or 720*810/1280 = 455 at 0 degrees.
                                int previewW = ((FrameLayout.LayoutParams) previewView.getLayoutParams()).width;
                                int previewH;
                                if (displayOrientation % 180 == 0) {
                                    previewH = previewSize.height * previewW / previewSize.width;
                                } else {
                                    previewH = previewSize.width * previewW / previewSize.height;
                                }
                                RoundFrameLayout roundFrameLayout = new RoundFrameLayout(FaceDetectSaveLiveActivity.this);
                                // The round frame is a centred square of the shorter side, so the
                                // longer side of the preview is clipped.
                                int m = Math.min(previewW, previewH);
                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(m, m);
                                layoutParams.gravity = Gravity.CENTER;
                                roundFrameLayout.setLayoutParams(layoutParams);

                                // Moves the preview into the round frame; this assumes its current
                                // parent is a FrameLayout.
                                FrameLayout parent = (FrameLayout) previewView.getParent();
                                parent.removeView(previewView);
                                parent.addView(roundFrameLayout);
                                roundFrameLayout.addView(previewView);

                                FrameLayout.LayoutParams layoutParamsP = new FrameLayout.LayoutParams(previewW, previewH);
                                // Centres the overflow. At 0 degrees the left margin is
                                // (455-810)/2 = -177; at 90 degrees the top margin is
                                // -(1440-810)/2 = -315.
                                if (displayOrientation % 180 == 0) {
                                    layoutParamsP.leftMargin = (previewH - previewW) / 2;
                                } else {
                                    layoutParamsP.topMargin = -(previewH - previewW) / 2;
                                }

                                previewView.setLayoutParams(layoutParamsP);
                                // The engine is told the displayed preview size, not the camera
                                // frame size.
                                faceCheckEngine.setWidthAndHeight(layoutParamsP.width, layoutParamsP.height);
                                // The 100 ms delay lets the round frame be laid out so getWidth
                                // and getHeight are non-zero. The radius works out to half the
                                // shorter side, e.g. 810*100/2/100 = 405.
                                roundFrameLayout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        roundFrameLayout.setRadius(Math.min(roundFrameLayout.getWidth(), roundFrameLayout.getHeight()) * 100 / 2 / 100);
                                        maskView.setRadius(Math.min(roundFrameLayout.getWidth(), roundFrameLayout.getHeight()) * 100 / 2 / 100);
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
                    public void onCameraConfigurationChanged(int cameraOrientation, int displayOrientation) {

                    }

                    @Override
                    public void onPreview(byte[] nv21, Camera camera) {
                        // Drops the frame while the previous one is still being checked.
                        if (processing) {
                            return;
                        }
                        processing = true;
                        try {
                            //第一次会获取相关的尺寸
                            if (previewBytes == null) {
                                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                                previewHeight = previewSize.height;
                                previewWidth = previewSize.width;
                                faceinit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(className, "onPreviewFrame: " + e);
                            processing = false;
                            return;
                        }
                        // Per-frame lambdas: processImage stores this array right away, then
                        // queues the check and the buffer return on the inference thread.
                        cameraBytesTask = () -> storePreviewBytes(nv21);
                        readyCallback = () -> returnBuffer(camera, nv21);
                        processImage();
                    }

                    private void storePreviewBytes(byte[] nv21) {
                        previewBytes = nv21;
                    }

                    // Gives the array back to the camera's callback buffer queue and only then
                    // clears processing, so the next frame can be accepted.
                    private void returnBuffer(Camera camera, byte[] nv21) {
                        camera.addCallbackBuffer(nv21);
                        processing = false;
                    }
                })
                .specificCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)
                .previewOn(previewView)
                .rotation(getWindowManager().getDefaultDisplay().getRotation())
                .isMirror(false)
                .build();
        cameraManager.start();
    }

    /**
     * 初始化人脸检测
     */
    private void initFaceCheck() {
        // Writes the pass threshold into a static in Const, read from config with 0.915 as the
        // default, so it applies to every user of that field.
        Const.FACE_CONFIDENCE = AppConfig.getInstance().getFloat("androidPassFaceScore", 0.915f);
        faceCheckEngine = FaceCheckEngine.getInstance(this);
        faceCheckEngine.setOnFaceCheckResult(this::onFaceCheckResult);
    }

    /**
     * 初始化
     */
    private void initView() {
        // Runs first so faceCheckEngine exists before the camera opens and calls
        // setWidthAndHeight.
        initFaceCheck();

        tipView = findViewById(R_id.tip_view);
        previewContainer = findViewById(R_id.preview_container);
        maskView = findViewById(R_id.mask_view);
        countdownView = findViewById(R_id.countdown_view);
        setSupportActionBar(findViewById(R_id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        previewView = findViewById(R_id.preview_view);
        // Starts the chain of layout, then permission, then camera.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        executor = Executors.newSingleThreadExecutor();

        // Observers are bound to this activity's lifecycle, so they only deliver while it is
        // active.
        viewModel.getLoading().observe(
                this, loading -> showLoading(loading)
        );
        viewModel.getSubmitResult().observe(
                this, resp -> handleSubmitResult(resp)
        );
        viewModel.getCheckResult().observe(
                this, resp -> handleCheckResult(resp)
        );
        viewModel.getRecognizeResult().observe(
                this, resp -> handleRecognizeResult(resp)
        );
        viewModel.getFaceDetectResult().observe(this, resp -> handleFaceDetectResult(resp));
        viewModel.getSaveResult().observe(this, resp -> handleSaveResult(resp));
    }

    /**
     * 人脸检测结果回调
     */
    private void onFaceCheckResult(int type, Bitmap bitmap, int fuzzy, int progress) {
        // Converts a percentage into an arc angle for the mask: 50 becomes 180.
        maskView.setProgress(360 * progress / 100);
        switch (type) {
            case 0:
                tipView.setText("保持面部在取景框内");
                break;
            // Stops the engine before starting recognition, so no further results arrive while the
            // request is pending.
            case 2:
                faceCheckEngine.onStopCheck();
                onSuccess(bitmap);
                tipView.setText("识别中");
                break;
            case 6://距离过近
                tipView.setText("请离镜头远一点");
                break;
            case 7://距离过远
                tipView.setText("请离镜头近一点");
                break;
            case 8://清晰度不足
                // Asks the camera to refocus and shows fuzzy multiplied by 100 as a percentage.
                if (cameraManager != null) {
                    cameraManager.autoFocus();
                }
                tipView.setText(String.format("请正对镜头,调整角度,提高清晰度。\n当前清晰度：%d%%", (int) (fuzzy * 100 / 1.0f)));
                break;
        }
    }

    /**
     * Closes without calling setResult, so the caller gets the default cancelled result.
     */
    private void finishOnStatusFail(DialogInterface dialog, int witch) {
        finish();
    }

    private void finishOnResponseFail(DialogInterface dialog, int witch) {
        finish();
    }

    /**
     * 调用接口
     */
    private void handleFaceDetectResult(Resp<FaceDetect> resp) {
        // Status 0 queries again at once, with no delay; status 1 returns the resource URL under
        // "signResourceUrl"; status 2 shows a dialog and then exits.
        if (resp.success) {
            FaceDetect faceDetect = resp.data;
            switch (faceDetect.status) {
                case 0:
                    //重试
                    viewModel.queryFaceDetect(taskId);
                    break;
                case 1:
                    //成功
                    setResult(Activity.RESULT_OK, new Intent().putExtra("signResourceUrl", faceDetect.resourceUrl));
                    finish();
                    break;
                case 2:
                    //失败
                    showErrorDialog(
                            "识别不通过",
                            (dialog, witch) -> finishOnStatusFail(dialog,  witch)
                    );
                    break;
            }
        } else {
            // A failed response counts as a failure and closes the activity once the dialog is
            // confirmed.
            failCount++;
            showErrorDialog(resp.message, (dialog, witch) -> finishOnResponseFail(dialog,  witch));
        }
    }

    /**
     * 保存图片
     */
    private void handleSaveResult(Resp<String> resp) {
        // On success the saved path goes back under "path"; on failure the dialog leaves the user
        // on this screen.
        if (resp.success) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("path", resp.data));
            finish();
        } else {
            failCount++;
            showErrorDialog(resp.message, null);
        }
    }

    /**
     * 调用接口
     */
    private void handleRecognizeResult(Resp<RecognizeResultBean> resp) {
        // Result 0 polls again and 1 returns RESULT_OK with no extras. Result 2 reports the
        // failure and raises failCount: at 1 the countdown restarts, and above 1 an exit dialog
        // appears. Failures counted by other handlers also count toward this limit.
        if (resp.success) {
            switch (resp.data.result) {
                case 0:
                    viewModel.queryRecognizeResult(taskId);
                    break;
                case 1:
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case 2:
                    viewModel.report("aobo", null, "0", "face", null);
                    // The pre-increment means the limit is checked against the count that includes
                    // this failure.
                    if (++failCount > 1) {
                        showErrorDialog(
                                "您已经连续三次未通过人脸在线检测，点击退出",
                                (dialog, witch) -> finishOnRetryExceeded(dialog,  witch)
                        );
                    } else {
                        tipView.setText("识别不通过,请重新识别");
                        scheduleCountdown();
                    }
                    break;
            }
        } else {
            failCount++;
            showErrorDialog(resp.message, (dialog, witch) -> finishOnError(dialog,  witch));
        }
    }

    /**
     * 保存检测到的人脸图片并提交识别
     */
    private void onSuccess(Bitmap bitmap) {
        // The Base64 string is built on the UI thread and written to AppConfig on a new thread.
        // The recognition request is posted back to the UI thread only after that write returns.
        String base64 = DisplayUtil.bitmapToBase64(bitmap);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppConfig.getInstance().putString("curDetectBase64", base64);
                runOnUiThread(() -> viewModel.recognizeCurrentFace());
            }
        }).start();
    }

    /**
     * 显示或隐藏loading
     */
    private void showLoading(Boolean loading) {
        // Uses hide rather than dismiss so the same dialog can be shown again; onDestroy dismisses
        // it.
        if (!isFinishing()) {
            if (loading) {
                getLoadingDialog().show();
            } else {
                getLoadingDialog().hide();
            }
        }
    }

    /**
     * 显示需要重新计数
     */
    private void retryCountdown(DialogInterface dialog, int which) {
        // Dialog click handler that restarts the capture countdown.
        scheduleCountdown();
    }

    /**
     * 人脸登记Resp
     */
    private void handleSubmitResult(BaseResp resp) {
        // A successful submit asks for face detection with the same taskId. A failure shows the
        // message and then restarts the countdown, without changing failCount.
        if (resp.success) {
            viewModel.requestFaceDetect(taskId);
        } else {
            showErrorDialog(
                    resp.message,
                    (dialog, witch) -> retryCountdown(dialog,  witch)
            );
        }
    }

    /**
     * Every value in the map must be true. An empty map leaves isGrant true, so the permission
     * check runs again.
     */
    private void onCameraPermissionsResult(Map<String, Boolean> isGrantMap) {
        boolean isGrant = true;
        //这里循环检查权限
        Collection<Boolean> grants = isGrantMap.values();
        for (Boolean b : grants) {
            if (!b) {
                isGrant = false;
            }
        }
        if (isGrant) {
            checkCameraPermission();
        } else {
            ToastUtil.show("请打开相机、以及文件读写权限");
        }
    }

    /**
     * 从系统设置返回后重新检查相机权限
     */
    private void onSettingsResult(ActivityResult result) {
        // Re-checks only if the settings screen returned RESULT_OK.
        if (result.getResultCode() == RESULT_OK) {
            checkCameraPermission();
        }
    }

    /**
     * 失败次数过多时退出，否则重新倒计时
     */
    private void onRetryDecision(boolean isFail, DialogInterface dialog, int which) {
        // isFail is captured when the dialog is built, so the choice between exiting and retrying
        // is fixed at that moment.
        if (isFail) {
            finish();
        } else {
            scheduleCountdown();
        }
    }

    /**
     * 获取任务id后提交人脸
     */
    private void handleCheckResult(Resp<String> resp) {
        // Success replaces taskId with the returned value and submits the face. On failure the
        // first one (count 1) shows the server message and retries, while the second (count 2)
        // shows the exit message.
        if (resp.success) {
            taskId = resp.data;
            viewModel.submitFace(taskId);
        } else {
            failCount++;
            boolean isFail = failCount > 1;
            Timber.i("fail->%d\tisFail->%s", failCount, isFail);
            showErrorDialog(isFail ? "您已经连续三次未通过人脸在线检测，点击退出" : resp.message, (dialog, witch) -> onRetryDecision(isFail, dialog,  witch));
        }
    }

    private void finishOnRetryExceeded(DialogInterface dialog, int witch) {
        finish();
    }

    private void finishOnError(DialogInterface dialog, int witch) {
        finish();
    }

    /**
     * 检测相机权限
     */
    public void checkCameraPermission() {
        // Checks only CAMERA. If it is missing, an explanation dialog launches the request, whose
        // callback comes back here, so the camera starts only once the permission is held.
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("请允许App使用相机权限")
                    .setMessage("用于获取拍照场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cameraPermissionLauncher.launch(new String[]{
                                    Manifest.permission.CAMERA
                            });
                        }
                    })
                    .show();
        } else {
            initCamera();
        }
    }

    // 相机权限结果回调监听
    private void onCameraPermissionResult(Map<String, Boolean> isGrantMap) {
        // Same all-true rule as onCameraPermissionsResult; only a full grant loops back to
        // checkCameraPermission.
        boolean isGrant = true;
        //这里循环检查权限
        Collection<Boolean> grants = isGrantMap.values();
        for (Boolean b : grants) {
            if (!b) {
                isGrant = false;
            }
        }
        if (isGrant) {
            checkCameraPermission();
        } else {
            ToastUtil.show("请打开相机权限");
        }
    }

    /**
     * Without an engine the countdown is scheduled again instead of starting a check.
     */
    public void startCheck() {
        if (faceCheckEngine != null) {
            faceCheckEngine.onStartCheck();
        } else {
            scheduleCountdown();
        }
    }

    /**
     * Runs on the inference thread and passes the latest frame with the size read on the first
     * frame.
     */
    private void checkLiveFace() {
        if (faceCheckEngine != null) {
            faceCheckEngine.onLiveFaceCheck(previewBytes, previewWidth, previewHeight, true);
        }
    }

    /**
     * NV21 size is width*height*3/2, so 1280x720 gives 1,382,400 bytes. Making the array non-null
     * also stops the first-frame branch from running again.
     */
    public void faceinit() {
        previewBytes = new byte[previewWidth * previewHeight * 3 / 2];
    }

    /**
     * Runs synchronously on the calling thread, so the frame reference is stored before the check
     * is queued.
     */
    protected void getCameraBytes() {
        if (cameraBytesTask != null) {
            cameraBytesTask.run();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R_layout.activity_face_detect_save_live);
        // ML Kit client used only to get landmarks from the stored reference face.
        faceDetector = FaceDetection.getClient(new FaceDetectorOptions
                .Builder()
                .setContourMode(2)
                .setClassificationMode(2)
                .setLandmarkMode(2)
                .setPerformanceMode(1)
                .build()
        );

        // Detection runs only when a stored "faceBase64" is present, with rotation 0. Landmarks
        // come from the first face, and extraction errors are ignored, leaving faceLandmarks
        // unchanged.
        if (!AppConfig.getInstance().getString("faceBase64").isEmpty()) {
            faceDetector.process(DisplayUtil.base64ToBitmap(AppConfig.getInstance().getString("faceBase64")), 0).addOnSuccessListener(
                    new OnSuccessListener<List<Face>>() {
                        @Override
                        public void onSuccess(List<Face> faces) {
                            if (!faces.isEmpty()) {
                                try {
                                    faceLandmarks = FaceFeatureExtractor.extractLandmarks(faces.get(0));
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
            );
        }
        // The task id comes from the "id" extra, or else from the current time in milliseconds.
        taskId = getIntent().getStringExtra("id");
        viewModel = new ViewModelProvider(this).get(LivenessViewModel.class);
        if (taskId == null) {
            taskId = System.currentTimeMillis() + "";
        }
        // Must come after the viewModel is assigned, since initView registers observers on it.
        initView();
    }

    @Override
    public synchronized void onDestroy() {
        // Removes the pending countdown so startCheck cannot run after destroy, then stops the
        // executor and releases the engine.
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        uiHandler.removeCallbacks(countdownTask);
        executor.shutdown();
        if (faceCheckEngine != null) {
            faceCheckEngine.destory();
        }
    }

    @Override
    public synchronized void onPause() {
        // quitSafely lets tasks already queued run, and join waits for them. Nulling the handler
        // afterwards makes runInBackground drop new work; an interrupt is ignored.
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

    @Override
    public synchronized void onResume() {
        // On the first resume cameraManager is still null, because initCamera waits for layout and
        // permission. A new inference thread is created each time, and processImage re-runs the
        // most recent frame's lambdas, if any.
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
     * Stores the frame now, then queues the check and the buffer return in that order on the same
     * looper, so the return always follows the check.
     */
    protected void processImage() {
        getCameraBytes();
        runInBackground(() -> checkLiveFace());
        runInBackground(
                () -> requestNextImage()
        );
    }

    protected void readyForNextImage() {
        if (readyCallback != null) {
            readyCallback.run();
        }
    }

    /**
     * Synchronized on the activity like onPause and onResume, so the handler is not swapped while
     * a task is being posted.
     */
    protected synchronized void runInBackground(final Runnable r) {
        if (inferenceHandler != null) {
            inferenceHandler.post(r);
        }
    }
}
