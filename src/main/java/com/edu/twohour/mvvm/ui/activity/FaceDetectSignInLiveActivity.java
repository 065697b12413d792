/*
 * Runs a face-capture sign-in screen: after the preview view is first laid out it checks camera
 * permission, opens camera id 1, and accepts one preview frame at a time into a small pipeline
 * (store the frame, run the live face check on a background HandlerThread, then hand the buffer
 * back to the camera). When the check engine reports a good face, the bitmap is Base64-encoded
 * and, depending on stored settings, compared with a saved face, scored for liveness, or uploaded
 * directly. View-model LiveData results then drive polling, retry dialogs, or finishing with a
 * "signResourceUrl" extra. The processing flag, frameBuffer and the store/release runnables are
 * shared between the camera callback and the inference thread, and onResume must create the
 * inference handler before any frame can be analyzed.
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

import com.alibaba.android.arouter.facade.annotation.Route;
import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.FaceDetect;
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
import logging.Logger;
import com.brilaza.twohour.R;
import ui.dialog.ThemedAlertDialogBuilder;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered with the router under this path, so other modules open the screen by path rather than
 * by class.
 */
@Route(path = "/2h/signInFaceDetect3")
public class FaceDetectSignInLiveActivity extends AppCompatActivity {

    /**
     * Proceeds to the camera permission check only when every requested permission came back
     * granted; otherwise it shows a toast.
     */
    private ActivityResultLauncher<String[]> storagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onStoragePermissionsResult);

    /**
     * Re-checks camera permission only when the launched screen returns RESULT_OK.
     */
    private ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onSettingsResult);

    /**
     * Result callback re-enters checkCameraPermission, which opens the camera once permission is
     * granted.
     */
    private ActivityResultLauncher<String[]> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onCameraPermissionsResult);

    /**
     * Sizes the preview once, after the first layout pass, and only then starts the camera,
     * because onCameraOpened reads the width set here.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed first, because setLayoutParams below triggers another layout pass that would
            // otherwise call this listener again.
            FaceDetectSignInLiveActivity.this.textureView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            ViewGroup.LayoutParams params = FaceDetectSignInLiveActivity.this.textureView.getLayoutParams();
            // Makes the view square at three quarters of its smaller side; for example, 1080x1600
            // gives 810x810.
            params.width = params.height = Math.min(FaceDetectSignInLiveActivity.this.textureView.getWidth(), FaceDetectSignInLiveActivity.this.textureView.getHeight()) * 3 / 4;
            FaceDetectSignInLiveActivity.this.textureView.setLayoutParams(params);
            FaceDetectSignInLiveActivity.this.textureView.turnRound();
            FaceDetectSignInLiveActivity.this.checkCameraPermission();
        }
    };

    private TextView statusText;
    private TextView countdownView;
    private View previewContainer;
    private RoundTextureView textureView;
    private FaceCheckEngine faceEngine;
    private MaskView maskView;

    private FaceDetectViewModel viewModel;
    private ExecutorService executor;
    private Handler mainHandler = new Handler();
    private CountdownRunnable countdownTask = new CountdownRunnable();
    private int failCount;
    private AlertDialog loadingDialog;
    private Camera.Size previewSize;
    /**
     * Id sent with the captured image and used to poll the detection status; taken from the "id"
     * extra, or from the current time in milliseconds when absent.
     */
    private String recordId;

    /**
     * Stays null until the first frame arrives. After that, storeFrame replaces it with the
     * camera's own preview array, so it points at that array until releaseFrame returns it.
     */
    protected byte[] frameBuffer;
    /**
     * Built per frame in onPreview; returns that frame's array to the camera and reopens the gate
     * for the next frame.
     */
    private Runnable releaseFrameTask;
    private CameraManager cameraManager;

    /**
     * Skipped while the activity is finishing, so no dialog is attached to a closing window. The
     * dialog cannot be cancelled, so only the button dismisses it and runs the listener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        if (!isFinishing()) {
            new ThemedAlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("确定", listener)
                    .create()
                    .show();
        }
    }

    /**
     * With the counter reset to 1, the first run after 1 s drops it to 0 and posts again; the
     * second run drops it to -1 and starts the check, about 2 s after this call.
     */
    private void scheduleCountdown() {
        countdownTask.resetCountdown();
        mainHandler.postDelayed(countdownTask, 1000);
    }

    /**
     * Built lazily and reused by showLoading, which hides it rather than dismissing it.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ThemedAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT))
                    .setCancelable(false)
                    .create();
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams layoutParams;
            layoutParams = loadingDialog.getWindow().getAttributes();
            // The width is assigned inside the log argument, so the half-display width (for
            // example, 540 on a 1080-wide display) is set only through this call.
            Logger.debug("width->%d", layoutParams.width = (int) (display.getWidth() * 0.5));
            loadingDialog.getWindow().setAttributes(layoutParams);
        }
        return loadingDialog;
    }

    private void initCamera() {
        CameraCallback callback = new CameraCallback() {

            @Override
            public void onPreview(final byte[] data, Camera camera) {
                // Frames that arrive while an earlier frame is still being checked are ignored.
                // The flag is cleared only by releaseFrame or by the error path below.
                if (processing) {
                    return;
                }
                processing = true;
                try {
                    // The first frame reads the real preview size and allocates the buffer before
                    // anything is checked.
                    if (frameBuffer == null) {
                        Camera.Size preview = camera.getParameters().getPreviewSize();
                        previewHeight = preview.height;
                        previewWidth = preview.width;
                        faceinit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(className, "onPreviewFrame: " + e);
                    // Clears the gate so that the next frame retries the setup.
                    processing = false;
                    return;
                }
                // Captures this frame's array and camera; processImage and readyForNextImage run
                // these tasks later.
                storeFrameTask = () -> storeFrame(data);
                releaseFrameTask = () -> releaseFrame(camera, data);
                processImage();
            }

            @Override
            public void onCameraOpened(final Camera camera, int displayOrientation, int previewOrientation,
                                       boolean isMirror) {
                // The view changes below run on the UI thread, because camera callbacks are not
                // guaranteed to arrive on it.
                previewSize = camera.getParameters().getPreviewSize();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int textureWidth = ((FrameLayout.LayoutParams) textureView.getLayoutParams()).width;
                        int textureHeight;
                        // Scales the texture so it keeps the frame's aspect ratio at the square's
                        // width. For a 1280x720 preview at orientation 90 with width 810, the
                        // height is 1280*810/720 = 1440.
                        if (previewOrientation % 180 == 0) {
                            textureHeight = previewSize.height * textureWidth / previewSize.width;
                        } else {
                            textureHeight = previewSize.width * textureWidth / previewSize.height;
                        }
                        RoundFrameLayout roundLayout = new RoundFrameLayout(FaceDetectSignInLiveActivity.this);
                        int side = Math.min(textureWidth, textureHeight);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(side, side);
                        params.gravity = Gravity.CENTER;
                        roundLayout.setLayoutParams(params);
                        FrameLayout parent = (FrameLayout) textureView.getParent();
                        // Moves the texture into a centered side x side round frame that clips
                        // whatever overflows.
                        parent.removeView(textureView);
                        parent.addView(roundLayout);
                        roundLayout.addView(textureView);

                        params = new FrameLayout.LayoutParams(textureWidth, textureHeight);
                        // Centers the oversized texture inside the round frame. In the 810x1440
                        // example, topMargin = -(1440-810)/2 = -315, so the middle 810 rows show.
                        if (previewOrientation % 180 == 0) {
                            params.leftMargin = (textureHeight - textureWidth) / 2;
                        } else {
                            params.topMargin = -(textureHeight - textureWidth) / 2;
                        }
                        textureView.setLayoutParams(params);
                        // The round frame shows the middle side x side of the preview: in frame pixels
                        int box = side * (previewOrientation % 180 == 0 ? previewSize.width : previewSize.height) / textureWidth;
                        // The engine checks only the visible square. In the 90-degree example, box
                        // = 810*720/810 = 720 frame pixels.
                        faceEngine.setWidthAndHeight(box, box);

                        // Delayed so the new layout has been measured before the radius is read;
                        // the radius is half the smaller side, which makes a circle.
                        roundLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                roundLayout.setRadius(100 * Math.min(roundLayout.getWidth(), roundLayout.getHeight()) / 2 / 100);
                                roundLayout.turnRound();
                            }
                        }, 100);
                    }
                });
            }

            @Override
            public void onCameraClosed() {

            }

            @Override
            public void onCameraConfigurationChanged(int cameraID, int displayOrientation) {

            }

            @Override
            public void onCameraError(Exception e) {
                e.printStackTrace();
            }
        };

        // Camera id 1 and the current display rotation are fixed here. start opens the camera,
        // which leads to onCameraOpened and then the preview callbacks.
        this.cameraManager = new CameraManager.Builder()
                .cameraListener(callback)
                .specificCameraId(1)
                .previewOn(textureView)
                .rotation(getWindowManager().getDefaultDisplay().getRotation())
                .isMirror(false)
                .build();
        this.cameraManager.start();
    }

    private void initFaceCheck() {
        //获取sdk 实例
        faceEngine = FaceCheckEngine.getInstance(this);

        //设置检测监听
        faceEngine.setOnFaceCheckResult((resultCode, bitmap, clearValue) -> {
            // Codes not listed here leave the status text unchanged.
            switch (resultCode) {
                case 0: // 脸不在取景框中
                    statusText.setText("保持面部在取景框内");
                    break;
                case 6: //人脸过近
                    statusText.setText("请离镜头远一点");
                    break;
                case 7: //人脸过远
                    statusText.setText("请离镜头近一点");
                    break;
                case 8: //清晰度调整
                    if (cameraManager != null) {
                        cameraManager.autoFocus();
                    }
                    // Truncates toward zero; for example, 57.8 shows as 57%.
                    int clear = (int) (clearValue / 1.0F);
                    statusText.setText(String.format("请正对镜头,调整角度,提高清晰度。\n当前清晰度：%d%%", clear));
                    break;
                case 2: //识别成功
                    // Stopped before onSuccess so that no further successes fire while the image
                    // is checked. A retry countdown restarts the check.
                    faceEngine.onStopCheck();
                    onSuccess(bitmap);
                    statusText.setText("识别中");
                    break;
            }
        });
    }

    /**
     * initFaceCheck runs first so the engine exists before any frame arrives. The observers are
     * bound to this activity's lifecycle, so they require viewModel to be set beforehand.
     */
    private void initView() {
        initFaceCheck();
        statusText = (TextView) findViewById(R.id.tv_status);
        previewContainer = findViewById(R.id.preview_container);
        maskView = (MaskView) findViewById(R.id.mask_view);
        countdownView = (TextView) findViewById(R.id.tv_countdown);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        textureView = findViewById(R.id.texture_preview);
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        executor = Executors.newSingleThreadExecutor();
        viewModel.getLoading().observe(this, this::showLoading);
        viewModel.getSaveResult().observe(this, this::onSignResult);
        viewModel.getFaceDetectResult().observe(this, this::handleFaceDetectResult);
        viewModel.getDetectResult().observe(this, this::handleUploadResult);
    }

    private void showLoading(Boolean isLoading) {
        if (!isFinishing()) {
            if (isLoading) {
                getLoadingDialog().show();
            } else {
                getLoadingDialog().hide();
            }
        }
    }

    /**
     * The compare, liveness and score clients are called synchronously here, so the work runs on a
     * new thread and every UI or LiveData step goes back through runOnUiThread.
     */
    private void onSuccess(Bitmap bitmap) {
        Log.e("faceConfidence", "开始上传");

        String base64 = DisplayUtil.bitmapToBase64(bitmap);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs the first comparison path only when faceType selects it and a reference
                    // face is stored. A null result falls through to the liveness and score checks
                    // below.
                    if("arcSoft".equals(SpUtils.getDefault().getString("faceType")) && SpUtils.getDefault().getString("faceBase64","").length() > 0) {
                        FaceCompareClient.FaceCompareResult result = FaceCompareClient.faceCompare(SpUtils.getDefault().getString("faceBase64",""), base64);

                        if(result != null){

                            viewModel.reportFaceCheck("arcSoft", result.similarity,result.code, "face",base64);

                            // Code "1" means the faces matched. The image is kept as
                            // curDetectBase64 and detectFace runs; any other code shows the
                            // message, plus the similarity when present, and offers a retry.
                            if("1".equals(result.code)){
                                SpUtils.getDefault().putString("curDetectBase64",base64);
                                //1.脸验证通过
                                runOnUiThread(() -> viewModel.detectFace());
                            }else{
                                String message = result.message;
                                if(result.similarity != null){
                                    message += "," + result.similarity;
                                }
                                String finalMessage = message;
                                runOnUiThread(() -> {
                                    //2.脸验证不通过
                                    showMessageDialog("识别不通过"+ finalMessage, (dialog, which) -> {
                                        scheduleCountdown();
                                    });
                                });
                                return;
                            }

                            // Also returns after a match, so the liveness and score checks are
                            // skipped on this path.
                            return;
                        }
                    }

                    // Liveness check runs only when isVivo is 1. A null score or a score below
                    // baiduVivoValue (default 0.9) fails; for example, "0.85" fails. The image is
                    // attached to the report only on failure.
                    if(1 == SpUtils.getDefault().getInt("isVivo")) {
                        String value = LivenessClient.checkLiveness(base64);

                        // A score that is not a number makes parseFloat throw, which the catch
                        // below turns into a plain upload.
                        if(value == null || Float.parseFloat(value) < SpUtils.getDefault().getFloat("baiduVivoValue", 0.9f)){

                            //上报服务端
                            viewModel.reportFaceCheck("baidu",value,"0","vivo",base64);

                            runOnUiThread(() -> {
                                //3.活体检测不通过
                                showMessageDialog("识别不通过", (dialog, which) -> {
                                    scheduleCountdown();
                                });
                            });
                            return;
                        }else{
                            //活体检测通过上报
                            viewModel.reportFaceCheck("baidu",value,"1","vivo",null);
                        }
                    }

                    // Score comparison against the stored face with threshold baiduSimilarity
                    // (default 80); a score of "75.2" fails and offers a retry.
                    if("baidu".equals(SpUtils.getDefault().getString("faceType")) && SpUtils.getDefault().getString("faceBase64","").length() > 0){
                        String value = FaceScoreClient.compareScore(SpUtils.getDefault().getString("faceBase64",""), base64);

                        if(value == null || Float.parseFloat(value) < SpUtils.getDefault().getFloat("baiduSimilarity", 80F)){

                            //上报服务端
                            viewModel.reportFaceCheck("baidu",value,"0","face",base64);

                            runOnUiThread(() -> {
                                //人脸比对不通过
                                showMessageDialog("识别不通过", (dialog, which) -> {
                                    scheduleCountdown();
                                });
                            });
                            return;
                        }else{
                            //人脸比对通过上报
                            viewModel.reportFaceCheck("baidu",value,"1","face",null);

                            //1.脸验证通过
                            SpUtils.getDefault().putString("curDetectBase64",base64);

                            runOnUiThread(() -> viewModel.detectFace());
                        }
                    }else{
                        runOnUiThread(() -> {
                            //上传抓拍图片
                            viewModel.saveResource(recordId, base64);
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        viewModel.saveResource(recordId, base64);
                    });
                }
            }
        }).start();
    }

    /**
     * Restarts the countdown, which restarts the check that was stopped on success.
     */
    private void onRetryClick(DialogInterface dialoginterface, int i) {
        scheduleCountdown();
    }

    /**
     * A successful save starts polling the detection status for this record; a failed save offers
     * a retry.
     */
    private void onSignResult(BaseResp baseResp) {
        if (baseResp.success) {
            viewModel.fetchFaceDetect(recordId);
        } else {
            showMessageDialog(baseResp.message, (dialoginterface, i) -> {
                onRetryClick(dialoginterface, i);
            });
        }
    }

    private void finishOnFailure(DialogInterface dialoginterface, int i) {
        finish();
    }

    private void finishOnError(DialogInterface dialoginterface, int i) {
        finish();
    }

    /**
     * Status 0 polls again after a delay, 2 ends the screen after a dialog, and 1 returns the
     * resource URL. Any other status does nothing, and a failed response shows the message and
     * then finishes.
     */
    private void handleFaceDetectResult(Resp<FaceDetect> serverResult) {
        if (serverResult.success) {
            FaceDetect faceDetect = serverResult.data;
            switch (faceDetect.status) {
                case 0: // 重新查询
                    viewModel.fetchFaceDetectDelayed(recordId);
                    break;
                case 2: // 失败
                    showMessageDialog("识别不通过", (dialoginterface, i) -> {
                        finishOnFailure(dialoginterface, i);
                    });
                    break;
                case 1: // 成功
                    Intent intent = new Intent();
                    intent.putExtra("signResourceUrl", faceDetect.resourceUrl);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }

        } else {
            failCount++;
            showMessageDialog(serverResult.message, (dialoginterface, i) -> {
                finishOnError(dialoginterface, i);
            });
        }
    }

    /**
     * A successful response's data is returned as the resource URL; a failure offers a retry
     * countdown.
     */
    private void handleUploadResult(Resp<String> serverResult) {
        if (serverResult.success) {
            Intent intent = new Intent();
            intent.putExtra("signResourceUrl", serverResult.data);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            failCount++;
            showMessageDialog(serverResult.message, (dialoginterface, i) -> {
                onRetryClick(dialoginterface, i);
            });
        }
    }

    /**
     * An empty result map counts as granted, because pass starts true.
     */
    private void onStoragePermissionsResult(Map<String, Boolean> result) {
        boolean pass = true;
        for (Boolean val : result.values()) {
            if (!val) {
                pass = false;
            }
        }

        if (pass) {
            checkCameraPermission();
        } else {
            UiUtils.showToast("请打开相机、以及文件读写权限");
        }
    }

    private void onSettingsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            checkCameraPermission();
        }
    }

    /**
     * Any denied entry fails the whole request; a grant goes back through checkCameraPermission,
     * which then opens the camera.
     */
    private void onCameraPermissionsResult(Map<String, Boolean> result) {
        boolean pass = true;
        for (Boolean val : result.values()) {
            if (!val) {
                pass = false;
            }
        }

        if (pass) {
            checkCameraPermission();
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }

    /**
     * Runs on the inference thread, using the shared buffer and the dimensions set by the first
     * frame.
     */
    private void checkLiveFace() {
        if (faceEngine != null) {
            faceEngine.onLiveFaceCheck(frameBuffer, previewWidth, previewHeight,true);
        }
    }


    /**
     * Counts down from secondsLeft on the main handler, one tick per second, then starts the
     * check.
     */
    private class CountdownRunnable implements Runnable {

        private int secondsLeft = 1;

        public void resetCountdown() {
            secondsLeft = 1;
        }

        @Override
        public void run() {
            // Does nothing until the view exists, and then also posts no further tick.
            if (countdownView != null) {
                --secondsLeft;
                if (secondsLeft >= 0) {
                    countdownView.setText(String.format(Locale.CHINA, "%d秒后开始抓拍", secondsLeft));
                    countdownView.setVisibility(View.VISIBLE);
                    countdownView.setVisibility(View.GONE);
                    mainHandler.postDelayed(countdownTask, 1000);
                } else {
                    // The check starts once the counter goes below zero.
                    startFaceCheck();
                    countdownView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Queued after checkLiveFace on the same single inference thread, so the buffer is returned to
     * the camera only after the check has read it.
     */
    private void requestNextImage() {
        readyForNextImage();
    }

    /**
     * Set from the camera's preview size on the first frame and read by faceinit and
     * checkLiveFace.
     */
    public int previewWidth = 0;
    public int previewHeight = 0;
    private final String className = getClass().getSimpleName();
    /**
     * Gate shared by the camera callback and releaseFrame, which keeps one frame in flight at a
     * time.
     */
    private boolean processing = false;

    /**
     * Keeps a reference to the camera's array rather than copying it.
     */
    private void storeFrame(byte[] data) {
        frameBuffer = data;
    }

    /**
     * addCallbackBuffer puts the array back in the camera's queue for reuse; only then is the next
     * frame accepted.
     */
    private void releaseFrame(Camera camera, byte[] data) {
        camera.addCallbackBuffer(data);
        processing = false;
    }

    int defaultId = R.mipmap.ic_default_portrait;

    /**
     * When permission is missing, an explanatory dialog comes before the system request, whose
     * result calls this method again.
     */
    public void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new android.app.AlertDialog.Builder(FaceDetectSignInLiveActivity.this)
                    .setTitle("请允许App使用相机权限")
                    .setMessage("用于获取拍照场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cameraPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
                        }
                    }).show();
        } else {
            //相机权限已授权，打开相机
            initCamera();
        }
    }

    /**
     * With no engine, the countdown is rescheduled instead of the check being started.
     */
    public void startFaceCheck() {
        if (faceEngine != null) {
            faceEngine.onStartCheck();
        } else {
            scheduleCountdown();
        }
    }

    Random random = new Random();


    public void faceinit() {
        // Sized as width*height*3/2 bytes; for example, 640x480 gives 460800. Mainly it marks that
        // setup has run, because storeFrame replaces the array.
        frameBuffer = new byte[previewWidth * previewHeight * 3 / 2];

    }

    /**
     * Publishes the current frame to frameBuffer on the calling thread, before the background
     * check reads it.
     */
    protected void getCameraBytes() {
        if (storeFrameTask != null) {
            storeFrameTask.run();
        }
    }


    private Runnable storeFrameTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detect_live);

        recordId = getIntent().getStringExtra("id");

        // The view model has to exist before initView registers its observers.
        viewModel = new ViewModelProvider(this).get(FaceDetectViewModel.class);

        //判断是否含有参数
        if (recordId == null) {
            recordId = System.currentTimeMillis() + "";
        }

        initView();
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        mainHandler.removeCallbacks(countdownTask);
        executor.shutdown();

        if (faceEngine != null) {
            faceEngine.destory();
        }
    }


    private HandlerThread inferenceThread;
    private Handler inferenceHandler;

    @Override
    public synchronized void onPause() {
        // quitSafely lets the queued check and release tasks finish before join returns. Nulling
        // the handler makes runInBackground ignore later posts until onResume.
        inferenceThread.quitSafely();
        try {
            inferenceThread.join();
            inferenceThread = null;
            inferenceHandler = null;
        } catch (final InterruptedException e) {
        }

        if (this.cameraManager != null) {
            cameraManager.stop();
        }
        super.onPause();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        // cameraManager is still null on the first resume, because it is created only after layout
        // and permission. Later resumes restart the camera here.
        if (this.cameraManager != null) {
            this.cameraManager.start();
        }

        // A fresh inference thread is created on each resume, because onPause quits the previous
        // one.
        inferenceThread = new HandlerThread("inference");
        inferenceThread.start();
        inferenceHandler = new Handler(inferenceThread.getLooper());
        // Re-runs the last frame's tasks. Before the first frame, the store and release tasks are
        // null and are skipped.
        processImage();
    }

    /**
     * Storing runs on the calling thread; the check and the release are then queued in that order
     * on the single inference thread.
     */
    protected void processImage() {
        getCameraBytes();
        runInBackground(() -> checkLiveFace());
        runInBackground(() -> requestNextImage());
    }

    protected void readyForNextImage() {
        if (releaseFrameTask != null) {
            releaseFrameTask.run();
        }
    }


    /**
     * Synchronized with onPause and onResume, which replace the handler. A task posted while no
     * handler exists is dropped.
     */
    protected synchronized void runInBackground(final Runnable r) {
        if (inferenceHandler != null) {
            inferenceHandler.post(r);
        }
    }
}
