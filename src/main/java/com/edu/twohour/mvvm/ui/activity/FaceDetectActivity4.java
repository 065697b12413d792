/*
 * Runs a face capture screen that shows a round camera preview and, after a short countdown,
 * starts a face-check engine on the preview frames. When the engine reports a usable face, the
 * photo can go through optional comparison and liveness services before it is handed to a view
 * model for upload and server-side verification. Preview frames from camera 1 pass through a busy
 * flag on the camera thread. They are then pushed to the engine and returned to the camera, in
 * that order, on an inference thread that exists only between onResume and onPause. Engine results
 * update a tip line, and server results arriving through observed LiveData drive polling, retry
 * dialogs, resubmission or finishing with RESULT_OK.
 */
package com.edu.twohour.mvvm.ui.activity;

import android.Manifest;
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

import com.alibaba.android.arouter.facade.annotation.Route;
import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.FaceDetect;
import com.edu.twohour.model.entity.VideoInfo;
import com.edu.twohour.mvvm.ui.widget.MaskView;
import com.calveza.facestaticcheck.camera.CameraCallback;
import com.calveza.facestaticcheck.camera.CameraManager;
import com.calveza.facestaticcheck.engine.FaceCheckEngine;
import com.calveza.facestaticcheck.util.DisplayUtil;
import com.calveza.facestaticcheck.view.RoundFrameLayout;
import com.calveza.facestaticcheck.view.RoundTextureView;

import app.config.SpUtils;
import app.config.UiUtils;
import app.market.FaceCompareClient;
import app.market.FaceScoreClient;
import app.market.LivenessClient;
import app.viewmodel2.FaceDetectViewModel;
import ui.dialog.ThemedAlertDialogBuilder;
import logging.Logger;

import com.brilaza.twohour.R;

import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 人脸识别
 */
@Route(path = "/2h/faceDetect")
public class FaceDetectActivity4 extends AppCompatActivity {

    private FaceDetectViewModel viewModel;
    /**
     * Incremented on each failed face-status response and each failed upload response.
     */
    private int failCount;
    /**
     * Key for the server face requests and uploads; it comes from the VideoInfo extra, or from the
     * launch time in milliseconds when there is none.
     */
    private String courseWareId;
    /**
     * Non-null when launched with an "info" extra; it decides whether a passed check submits a
     * video record or just finishes with RESULT_OK.
     */
    private VideoInfo videoInfo;
    /**
     * Data string of the last successful upload response, sent again when the user retries a
     * failed video submission.
     */
    private String resultToken;

    /**
     * Built lazily by getLoadingDialog and reused, hidden between loads and dismissed only in
     * onDestroy.
     */
    private AlertDialog loadingDialog;
    private TextView tipView;
    private View contentView;
    private MaskView maskView;
    private RoundTextureView textureView;
    private RoundFrameLayout roundLayout;
    private TextView countdownView;
    private FaceCheckEngine faceEngine;
    private int pendingRetries = 0;

    int cameraId = R.integer.cameraId;//此处固定值
    Random random = new Random();
    /**
     * Preview dimensions read from the first preview frame and passed with every frame to the
     * engine.
     */
    public int previewWidth =  0;
    public int previewHeight  = 0;
    /**
     * Set on the camera thread when a frame is accepted and cleared on the inference thread once
     * that frame's buffer is back with the camera, so frames arriving in between are dropped;
     * volatile because both threads read and write it.
     */
    private volatile boolean frameBusy = false;

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main Looper
     * and CountdownTask runs on the UI thread.
     */
    private Handler countdownHandler = new Handler();
    private CountdownTask countdownTask = new CountdownTask();

    /**
     * Self-rescheduling one-second tick that starts the engine's check when the count goes below
     * zero.
     */
    private class CountdownTask implements Runnable {
        private int remainingSeconds = 1;

        public void reset() {
            remainingSeconds = 1;
        }

        @Override
        public void run() {
            // Guards against a tick that runs before initView has bound the views.
            if (countdownView == null)
                return;

            remainingSeconds--;
            // Trace from reset (1): the first tick makes it 0, sets "0秒后开始抓拍" and reschedules, and
            // the second tick makes it -1 and starts the face check, so checking begins about two
            // seconds after startCountdown.
            if (remainingSeconds >= 0) {
                countdownView.setText(String.format(Locale.CHINA, "%d秒后开始抓拍", remainingSeconds));
                countdownView.setVisibility(View.VISIBLE);
                countdownView.setVisibility(View.GONE);
                // Posts itself again; onDestroy removes any pending tick.
                countdownHandler.postDelayed(countdownTask, 1000);
            } else {
                // 触发人脸识别
                startFaceCheck();
                countdownView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detect2);
        viewModel = new ViewModelProvider(this).get(FaceDetectViewModel.class);
        videoInfo = getIntent().getParcelableExtra("info");
        if (videoInfo != null) {
            courseWareId = videoInfo.courseWareId;
        } else {
            // Without a VideoInfo extra, the current time in milliseconds becomes the courseware
            // key, and a passed check later just finishes with RESULT_OK.
            courseWareId = "" + System.currentTimeMillis();
        }
        initView();
        // Views and the engine listener are bound first, because CountdownTask reads countdownView
        // and its last tick calls faceEngine.
        startCountdown();
    }


    /**
     * Builds and starts the camera; called from checkCameraPermission only after the texture view
     * has been laid out and the permission is granted.
     */
    private void initCamera() {
        cameraManager = new CameraManager.Builder()
                .cameraListener(new CameraCallback() {
                    @Override
                    public void onCameraOpened(Camera camera, int cameraId, final int rotation, boolean isMirror) {
                        // Stored in the activity field so the UI-thread runnable below and the
                        // margin maths can read it.
                        previewSize = camera.getParameters().getPreviewSize();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This width is the square side that layoutListener gave the
                                // texture view.
                                int width = ((FrameLayout.LayoutParams) textureView.getLayoutParams()).width;
                                int height;
                                //横屏模式做处理
                                if (rotation % 180 == 0) {
                                    height = width * previewSize.height / previewSize.width;
                                } else {
                                    height = width * previewSize.width / previewSize.height;
                                }
                                if (roundLayout == null) {
                                    roundLayout = new RoundFrameLayout(FaceDetectActivity4.this);
                                }
                                // 这里做成正方形
                                int realSize = Math.min(width, height);
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(realSize, realSize);
                                params.gravity = Gravity.CENTER;
                                roundLayout.setLayoutParams(params);
                                // Re-parents the texture view into the round frame only the first
                                // time, so a later camera reopen does not add the frame twice.
                                if (textureView.getParent() != roundLayout) {
                                    FrameLayout parent = (FrameLayout) textureView.getParent();
                                    parent.removeView(textureView);
                                    parent.addView(roundLayout);
                                    roundLayout.addView(textureView);
                                }
                                FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(width, height);
                                //横屏模式做处理
                                if (rotation % 180 == 0) {
                                    // Negative margins centre the oversized preview in the square,
                                    // e.g. rotation 90 with width 600 and height 800 gives
                                    // topMargin -(800-600)/2 = -100.
                                    layoutParams1.leftMargin = (height - width) / 2;
                                } else {
                                    layoutParams1.topMargin = -(height - width) / 2;
                                }
                                textureView.setLayoutParams(layoutParams1);
                                // The round frame shows the middle realSize x realSize of the preview: in frame pixels
                                int box = realSize * (rotation % 180 == 0 ? previewSize.width : previewSize.height) / width;
                                // Example: width 600, preview 640x480 and rotation 0 give height
                                // 450, realSize 450 and box 450*640/600 = 480 frame pixels for the
                                // engine's check area.
                                FaceCheckEngine.getInstance(FaceDetectActivity4.this).setWidthAndHeight(box, box);
                                roundLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Integer arithmetic makes the radius half the smaller
                                        // side, rounded down, e.g. 451 gives 45100/2/100 = 225; it
                                        // is posted so it runs after the new layout params are
                                        // applied.
                                        roundLayout.setRadius(Math.min(roundLayout.getWidth(), roundLayout.getHeight()) * 100 / 2 / 100);
                                        roundLayout.turnRound();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onPreview(byte[] nv21, Camera camera) {
                        // Drops this frame while an earlier one is still in the pipeline.
                        if (frameBusy){
                            return;
                        }
                        else {
                            frameBusy = true;
                        }
                        try {
                            // The first frame only records the preview size and allocates
                            // frameBuffer; an exception here logs and skips the frame.
                            if (frameBuffer == null) {
                                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                                previewHeight = previewSize.height;
                                previewWidth = previewSize.width;
                                faceinit();
                            }

                        }catch (Exception e){
                            Log.e("CameraActicity", "onPreviewFrame: "+e );
                            return;
                        }
                        // These callbacks capture this frame and camera. processImage runs the
                        // store step here on the camera thread and queues the engine push before
                        // the recycle on the single inference thread, so the buffer goes back to
                        // the camera only after the engine has been called with it.
                        frameCallback =() -> storeFrame(nv21);   // 帧处理回调
                        nextImageCallback =() -> recycleBuffer(camera, nv21);      // 缓存回收回调

                        processImage();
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

                    // 存储帧数据
                    private void storeFrame(byte[] nv21) {
                        frameBuffer = nv21;
                    }

                    // 回收缓存
                    private void recycleBuffer(Camera camera, byte[] nv21) {
                        // 将 nv21 放回原始缓存
                        camera.addCallbackBuffer(nv21);
                        // Cleared last, so the next frame is accepted only once this buffer is
                        // back in the camera's buffer queue.
                        frameBusy = false;
                    }
                })
                .specificCameraId(1)
                .previewOn(textureView)
                .rotation(getWindowManager().getDefaultDisplay().getRotation())
                .isMirror(false)
                .build();
        // onResume restarts this manager and onPause stops it from here on.
        cameraManager.start();
    }

    public void faceinit(){
        // Allocates width*height bytes only so frameBuffer is non-null; storeFrame then replaces
        // the reference with the camera's own array for every processed frame.
        frameBuffer = new byte[previewHeight * previewWidth];
    }

    private void initFaceCheck() {
        faceEngine = FaceCheckEngine.getInstance(this);
        // Engine results are routed to onFaceCheckResult, which turns result codes into tips or
        // starts the upload path.
        faceEngine.setOnFaceCheckResult((result, bitmap, value) -> onFaceCheckResult(result, bitmap, value));
    }

    private void initView() {
        tipView = findViewById(R.id.tipText);
        contentView = findViewById(R.id.content);
        maskView = findViewById(R.id.mask);
        countdownView = findViewById(R.id.countdownText);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        textureView = findViewById(R.id.textureView);
        // Waits for the first layout pass, since the square preview size depends on the measured
        // texture view.
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        executor = Executors.newSingleThreadExecutor();
        // Registers the engine listener before any countdown tick can call onStartCheck; the
        // LiveData observers below are tied to this activity's lifecycle and receive values only
        // while it is at least started.
        initFaceCheck();

        // 监听页面加载状态
        viewModel.getLoading().observe(this, (Boolean v) -> onLoadingChanged(v));
        // 监听非业务结果数据
        viewModel.getBaseResult().observe(this, (BaseResp result) -> handleBaseResp(result));
        // 监听服务器人脸识别状态
        viewModel.getFaceDetectResult().observe(this, (Resp<FaceDetect> result) -> handleFaceResult(result));
        // 监听人脸对比结果
        viewModel.getVideoResult().observe(this, (Resp result) -> handleCompareResult(result));
        // 监听上传结果
        viewModel.getDetectResult().observe(this, (Resp<String> result) -> handleUploadResult(result));
    }

    /**
     * Per-frame callbacks replaced by each accepted preview frame and run by processImage; both
     * are null until the first frame arrives.
     */
    private Runnable frameCallback;
    private Runnable nextImageCallback;
    /**
     * Handles the server's face-status reply; a status outside 0–2 does nothing.
     */
    private void handleFaceResult(Resp<FaceDetect> result) {
        if (result.success) {
            switch (result.data.status) {
                // Status 0 means pending, so the status is requested again after a delay, which
                // polls until it changes.
                case 0:
                    viewModel.fetchFaceDetectDelayed(courseWareId);
                    break;
                // Passed: with a video it reports success and submits the record without a token,
                // and the outcome arrives in handleCompareResult; otherwise the caller gets
                // RESULT_OK at once.
                case 1:
                    if (videoInfo != null) {
                        viewModel.reportFaceCheck("aobo", null, "1", "face", null);
                        viewModel.submitVideoRecord(videoInfo, null);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                // Rejected: it reports failure and closes the screen after the user confirms.
                case 2:
                    viewModel.reportFaceCheck("aobo", null, "0", "face", null);
                    showTipDialog("识别不通过", (dialog, which) -> exitOnDismiss(dialog, which));
                    break;
            }
        } else {
            // A failed request also closes the screen after the dialog is confirmed.
            failCount++;
            showTipDialog(result.message, (dialog, which) -> exitOnClick(dialog, which));
        }
    }

    private void exitOnClick(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Restarts the count from 1 with the first tick one second later; all retry dialogs come back
     * through here.
     */
    private void startCountdown() {
        countdownTask.reset();
        countdownHandler.postDelayed(countdownTask, 1000);
    }

    /**
     * Outcome of a video record submission: success finishes with RESULT_OK after confirmation,
     * and failure offers exit or a retry with the saved token.
     */
    private void handleCompareResult(Resp result) {
        if (result.success) {
            showTipDialog("人脸对比成功", (dialog, which) -> finishWithSuccess(dialog, which));
        } else {
            // No dialog is shown while the activity is finishing, because a dialog on a finishing
            // window cannot be shown reliably.
            if (!isFinishing()) {
                // 人脸验证失败
                new ThemedAlertDialogBuilder(this).
                        setMessage("温馨提示").
                        setTitle(result.message).
                        setCancelable(false).
                        setNegativeButton("退出", (dialog, which) -> exitOnRetryDialog(dialog, which)).
                        setPositiveButton("重试", (dialog, which) -> retryUpload(dialog, which)).
                        create().
                        show();
            }
        }
    }

    private void finishWithSuccess(DialogInterface dialog, int which) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Resubmits with the token of the last successful upload, which is null if the record was
     * submitted straight from status 1.
     */
    private void retryUpload(DialogInterface dialog, int which) {
        viewModel.submitVideoRecord(videoInfo, resultToken);
    }

    private void exitOnRetryDialog(DialogInterface dialog, int which) {
        finish(); // 用户主动退出
    }

    /**
     * Upload reply: with a video, its data becomes the token for the record submission; without
     * one, the caller gets RESULT_OK; a failure lets the user start a new capture.
     */
    private void handleUploadResult(Resp<String> result) {
        if (result.success) {
            if (videoInfo != null) {
                // 提交比对
                resultToken = result.data;
                viewModel.submitVideoRecord(videoInfo, resultToken);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            failCount++;
            showTipDialog(result.message, (dialog, which) -> restartCountdown(dialog, which));
        }
    }

    /**
     * A successful base reply starts the server face-status request for this courseware; a failure
     * offers a new capture.
     */
    private void handleBaseResp(BaseResp result) {
        if (result.success) {
            viewModel.fetchFaceDetect(courseWareId);
        } else {
            showTipDialog(result.message, (dialog, which) -> restartCountdown(dialog, which));
        }
    }

    private void exitOnDismiss(DialogInterface dialog, int which) {
        finish();
    }

    private void restartCountdown(DialogInterface dialog, int which) {
        // 用户点击后重新开始倒计时
        startCountdown();
    }

    /**
     * The dialog is sized once at creation, e.g. a 1080-pixel-wide display gives a 540-pixel
     * dialog.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ThemedAlertDialogBuilder(this).
                    setView(R.layout.dialog_loading).
                    setBackground(new ColorDrawable(Color.TRANSPARENT)).
                    setCancelable(false).
                    create();
            // 需要设置一下宽度
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
            lp.width = (int) (display.getWidth() * 0.5);
            Logger.d("width->%d", lp.width);
            loadingDialog.getWindow().setAttributes(lp);
        }
        return loadingDialog;
    }

    /**
     * hide keeps the dialog for the next load, and the isFinishing check stops it from being shown
     * on a closing screen.
     */
    private void onLoadingChanged(Boolean show) {
        if (!this.isFinishing()) {
            if (show) {
                getLoadingDialog().show();
            } else {
                getLoadingDialog().hide();
            }
        }
    }

    /**
     * Posts to the UI thread so it can be called from onSuccess's worker thread; the dialog is not
     * cancelable, so only its button closes it and runs okListener.
     */
    private void showTipDialog(final String tip, final DialogInterface.OnClickListener okListener) {
        if (!this.isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 提示
                    new ThemedAlertDialogBuilder(FaceDetectActivity4.this).
                            setMessage("温馨提示").
                            setTitle(tip).
                            setCancelable(false).
                            setPositiveButton("确定", okListener).
                            create().
                            show();
                }
            });
        }
    }

    /**
     * Runs once: it removes itself first so its own resize does not trigger it again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            textureView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            ViewGroup.LayoutParams lp = textureView.getLayoutParams();
            // Square side is three quarters of the smaller measured side, e.g. 1080x1500 gives
            // 810.
            lp.height = lp.width = Math.min(textureView.getWidth(), textureView.getHeight()) * 3 / 4;
            textureView.setLayoutParams(lp);
            textureView.turnRound();
            // Camera setup starts only now, so onCameraOpened reads the square size set above.
            checkCameraPermission();
        }
    };

    /**
     * Runs the optional checks off the UI thread because the clients make blocking calls; every
     * result returns to the UI thread for the view model or a dialog.
     */
    private void onSuccess(Bitmap bitmap) {
        // 在后台线程进行人脸比对和活体检测，根据结果上报、提示或直接上传照片
        Log.e("faceConfidence","开始上传");
        String base64 = DisplayUtil.bitmapToBase64(bitmap);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Local comparison runs only when the face type is "arcSoft" and a reference
                    // image is stored.
                    if ("arcSoft".equals(SpUtils.getDefault().getString("faceType")) && SpUtils.getDefault().getString("faceBase64", "").length() > 0) {
                        FaceCompareClient.FaceCompareResult faceCompareResult = FaceCompareClient.faceCompare(SpUtils.getDefault().getString("faceBase64", ""), base64);
                        if (faceCompareResult != null) {
                            // 上报人脸对比结果
                            viewModel.reportFaceCheck("arcSoft", faceCompareResult.similarity, faceCompareResult.code, "face", base64);
                            if ("1".equals(faceCompareResult.code)) {    // 对比通过
                                SpUtils.getDefault().putString("curDetectBase64", base64);
                                runOnUiThread(
                                        () -> viewModel.detectFace()
                                );
                            } else {
                                String message = faceCompareResult.message;
                                if (faceCompareResult.similarity != null) {
                                    message = faceCompareResult.message + "," + faceCompareResult.similarity;
                                }
                                final String finalMessage = message;
                                runOnUiThread(
                                        () -> showTipDialog("识别不通过" + finalMessage, (dialog, which) -> onFaceRetry(dialog, which))
                                );
                            }
                            // A non-null comparison result ends the path here; a null result falls
                            // through to the liveness and Baidu steps, and with face type
                            // "arcSoft" that ends in a direct upload.
                            return;
                        }
                    }
                    // Liveness runs only when "isVivo" is 1; it must pass before any Baidu
                    // comparison.
                    if (1 == SpUtils.getDefault().getInt("isVivo")) {   //活体检测
                        String livenessScore = LivenessClient.checkLiveness(base64);
                        // The stored threshold defaults to 0.9, so a score of "0.85" fails; a
                        // score that is not a number throws, and the catch below uploads the photo
                        // instead.
                        if (livenessScore == null || Float.parseFloat(livenessScore) < SpUtils.getDefault().getFloat("baiduVivoValue", 0.9f)) {
                            // 上报活体检测结果
                            viewModel.reportFaceCheck("baidu", livenessScore, "0", "vivo", base64);
                            runOnUiThread(
                                    () -> showTipDialog("识别不通过" + livenessScore, (dialog, which) -> onVivoRetry(dialog, which))
                            );
                            return;
                        } else {
                            // 上报活体检测结果
                            viewModel.reportFaceCheck("baidu", livenessScore, "1", "vivo", null);
                        }
                    }
                    // Baidu comparison runs only for face type "baidu" with a stored reference
                    // image; otherwise the photo is uploaded without comparison.
                    if ("baidu".equals(SpUtils.getDefault().getString("faceType")) && SpUtils.getDefault().getString("faceBase64", "").length() > 0) {
                        String similarity = FaceScoreClient.compareScore(SpUtils.getDefault().getString("faceBase64", ""), base64);
                        // The threshold defaults to 80, so a similarity of "75.5" fails and offers
                        // a new capture.
                        if (similarity == null || Float.parseFloat(similarity) < SpUtils.getDefault().getFloat("baiduSimilarity", 80)) {
                            // 上报人脸对比结果
                            viewModel.reportFaceCheck("baidu", similarity, "0", "face", base64);
                            runOnUiThread(
                                    () -> showTipDialog("识别不通过" + similarity, (dialog, which) -> onBaiduRetry(dialog, which))
                            );
                        } else {
                            // 上报人脸对比结果
                            viewModel.reportFaceCheck("baidu", similarity, "1", "face", null);
                            SpUtils.getDefault().putString("curDetectBase64", base64);
                            runOnUiThread(() -> viewModel.detectFace());
                        }
                    } else {
                        // 无需对比，直接上传文件
                        runOnUiThread(() -> viewModel.saveResource(courseWareId, base64));
                    }
                } catch (Exception e) {
                    // Any failure in the checks above falls back to a plain upload.
                    runOnUiThread(() -> viewModel.saveResource(courseWareId, base64));
                }
            }
        }).start();
    }

    private void onVivoRetry(DialogInterface dialog, int which) {
        // 用户点击重试
        startCountdown();
    }

    private void onBaiduRetry(DialogInterface dialog, int which) {
        // 用户点击重试
        startCountdown();
    }

    private void onFaceRetry(DialogInterface dialog, int which) {
        // 用户点击重试
        startCountdown();
    }

    /**
     * Codes not listed leave the tip unchanged.
     */
    private void onFaceCheckResult(int result, Bitmap bitmap, int value) {
        switch (result) {
            case 2:
                // Checking stops before the upload path starts, so one capture produces only one
                // success.
                faceEngine.onStopCheck();   //停止检测
                onSuccess(bitmap);
                tipView.setText("识别中");
                break;
            case 7:
                tipView.setText("请离镜头近一点");
                break;
            case 0:
                tipView.setText("保持面部在取景框内");
                break;
            case 6:
                tipView.setText("请离镜头远一点");
                break;
            case 8:
                if (cameraManager != null) {
                    cameraManager.autoFocus();
                }
                // Refocuses and shows the engine's value as the current clarity percentage.
                tipView.setText(String.format("请正对镜头,调整角度,提高清晰度。\n当前清晰度：%d%%", (int) (value / 1f)));
                break;
            default:
                break;
        }
    }

    /**
     * 相机权限检测
     */
    public void checkCameraPermission() {
        // Without permission it explains first, and the request's result re-enters this method,
        // which then opens the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new android.app.AlertDialog.Builder(this).setTitle("请允许App使用相机权限").setMessage("用于获取拍照场景").setPositiveButton("确定",new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    permissionLauncher.launch(new String[] {Manifest.permission.CAMERA});
                }
            }).show();
        } else {
            // With permission granted the camera opens straight away.
            initCamera();//相机打开
        }
    }

    // 人脸识别
    public void startFaceCheck() {
        // Called only by the countdown's last tick; results arrive through the listener set in
        // initFaceCheck.
        faceEngine.onStartCheck();
    }

    private Handler inferenceHandler;
    protected byte[] frameBuffer;


    private HandlerThread inferenceThread;
    private Camera.Size previewSize;
    private ExecutorService executor;

    private CameraManager cameraManager;

    /**
     * Runs the store step for the latest frame on the calling thread, so frameBuffer is updated
     * before the engine push is queued.
     */
    protected void getCameraBytes(){
        if (frameCallback != null){
            frameCallback.run();
        }
    }

    /**
     * Synchronized with onPause and onResume, so it never posts to a handler that is being
     * replaced; while paused the handler is null and the work is dropped.
     */
    protected synchronized void runInBackground(final Runnable r) {
        if (inferenceHandler != null) {
            inferenceHandler.post(r);
        }
    }

    private void pushFrameToEngine() {
        if (faceEngine != null) {
            // Sends the whole preview frame with its full size; the check area was limited earlier
            // through setWidthAndHeight.
            faceEngine.onLiveFaceCheck(frameBuffer, previewWidth, previewHeight, true);
        }
    }

    private void onReadyForNextImage() {
        readyForNextImage();
    }

    @Override
    public synchronized void onDestroy() {
        // Dismisses the reused loading dialog and cancels a pending countdown tick so neither
        // touches the destroyed activity.
        super.onDestroy();

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        countdownHandler.removeCallbacks(countdownTask);
        executor.shutdown();
        if (faceEngine != null) {
            faceEngine.destory();
        }
    }

    @Override
    public synchronized void onPause() {
        // quitSafely lets messages already due run, and join waits for them, so a queued push and
        // recycle finish before the camera stops.
        inferenceThread.quitSafely();
        try {
            inferenceThread.join();
            inferenceThread = null;
            inferenceHandler = null;
        } catch (final InterruptedException e) {
        }
        if (cameraManager!=null){
            cameraManager.stop();
        }
        super.onPause();
    }

    @Override
    public synchronized void onResume() {
        // On the first resume the camera does not exist yet; it is created after layout and
        // permission.
        super.onResume();
        if (cameraManager!=null){
            cameraManager.start();
        }
        inferenceThread = new HandlerThread("inference");
        inferenceThread.start();
        inferenceHandler = new Handler(inferenceThread.getLooper());
        // Re-runs the last frame's callbacks on the new thread; if a frame was left waiting while
        // the handler was null, its recycle clears frameBusy and preview frames flow again.
        processImage();
    }

    /**
     * Fixed order: store the frame, push it to the engine, then return its buffer, with the last
     * two on the single inference thread.
     */
    protected void processImage(){
        getCameraBytes();
        runInBackground(() -> pushFrameToEngine());
        runInBackground(() -> onReadyForNextImage());
    }

    protected void readyForNextImage() {
        if (nextImageCallback != null) {

            nextImageCallback.run();

        }
    }

    /**
     * 相机、文件读写权限请求
     */
    private ActivityResultLauncher<String[]> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            map -> onMultiPermissionsResult(map)
    );

    /**
     * 打开权限回调
     */
    private ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            res -> onCameraSettingsResult(res)

    );

    /**
     * 相机权限请求
     */
    private ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            map -> onCameraPermissionResult(map)
    );

    /**
     * Grants everything only if no entry is false; an empty map counts as granted.
     */
    private void onMultiPermissionsResult(Map<String, Boolean> result) {

        Boolean allGranted = true;
        for (Boolean ok : result.values()) {
            if (!ok) {
                allGranted = false;
            }
        }
        if (allGranted) {
            checkCameraPermission();
        } else {
            //没开权限
            UiUtils.showToast("请打开相机、以及文件读写权限");
        }
    }
    /**
     * Only a RESULT_OK return checks the permission again.
     */
    private void onCameraSettingsResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            checkCameraPermission();
        }
    }

    /**
     * On success it re-enters checkCameraPermission, which now opens the camera; otherwise a toast
     * asks for the camera permission and the preview stays closed.
     */
    private void onCameraPermissionResult(Map<String, Boolean> result) {
        Boolean allGranted = true;
        for (Boolean ok : result.values()) {
            if (!ok) {
                allGranted = false;
            }
        }
        if (allGranted) {
            checkCameraPermission();
        } else {
            //没开权限
            UiUtils.showToast("请打开相机权限");
        }
    }
}
