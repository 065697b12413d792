package com.edu.twohour.mvvm.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.ViewModelProvider;

import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.FaceDetect;
import com.edu.twohour.model.entity.VideoInfo;
import com.edu.twohour.mvvm.ui.widget.MaskView;

import app.config.ImageCompressor;
import app.config.SpUtils;
import app.config.UiUtils;

import app.market.FaceCompareClient;
import app.market.FaceScoreClient;
import app.market.LivenessClient;

import app.viewmodel2.FaceDetectViewModel;

import res.AppIds;
import res.AppLayouts;
import res.AppThemes;

import h7.f_2;
import h7.g_2;
import h7.k_2;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import y.h1_2;
import y.i0_2;
import y.m1_2;
import y.m_2;

public class FaceDetectActivity extends AppCompatActivity {
    int theme = AppThemes.defaultTheme;
    private d.c_2<String[]> multiPermissionLauncher =
            registerForActivityResult(
                    new e.b_2(),
                    this::onMultiPermissionResult
            );
    private d.c_2<Intent> settingsLauncher = registerForActivityResult(
            new e.c_2(),
            FaceDetectActivity::handleSettingsResult
    );
    private int failCount;
    private PreviewView previewView;
    private Preview preview;
    private ImageCapture imageCapture;
    private y.e_2 camera;
    private androidx.camera.lifecycle.ProcessCameraProvider cameraProvider;
    private int lensFacing = 0;
    private boolean hasBothCameras;
    private ExecutorService executor;
    private Handler handler = new Handler();
    private CountdownTask countdownTask = new CountdownTask();
    private String courseWareId;
    private FaceDetectViewModel viewModel;
    private AlertDialog loadingDialog;
    private android.app.AlertDialog dialog;
    private View previewContainer;
    private TextView countdownText;
    private MaskView maskView;
    private String detectResult;
    private VideoInfo videoInfo;
    private j9.d_2 faceDetector;
    private boolean faceDetected = false;


    private d.c_2<String[]> permissionLauncher = registerForActivityResult(
            new e.b_2(),
            this::onCameraPermissionResult
    );


    Random random = new Random();

    private void handleCheckResult(BaseResp resp) {
        if (resp.success) {
            viewModel.fetchFaceDetect(courseWareId);
        } else {
            failCount++;
            boolean isFail = failCount > 3;
            qe.a_2.b("fail->%d\tisFail->%s", failCount, isFail);
            String message = isFail ? "您已经连续三次未通过人脸在线检测，点击退出" : resp.message;
            showTip(message, (dialog, which) -> onAttemptDialogClick(isFail, dialog, which));
        }
    }

    private void onAttemptDialogClick(boolean isFail, DialogInterface dialog, int which) {
        if (isFail) {
            finish();
        } else {
            restartCountdown();
        }
    }

    private void onFinishClick(DialogInterface dialog, int which) {
        finish();
    }

    private void onDetectResult(Resp resp) {
        if (resp.success) {
            int status = ((FaceDetect) resp.data).status;
            switch (status) {
                case 0:
                    viewModel.fetchFaceDetectDelayed(courseWareId);
                    break;
                case 1:
                    if (null != videoInfo) {
                        viewModel.submitVideoRecord(videoInfo, null);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                case 2:
                    boolean isFail = ++failCount > 3;
                    String message = isFail ? "您已经连续三次未通过人脸在线检测，点击退出" : "识别不通过";
                    showTip(message, (dialog, which) -> onAttemptDialogClick(isFail, dialog, which));
                    break;
            }
        } else {
            failCount++;
            showTip(resp.message, (dialog, which) -> onFinishClick(dialog, which));
        }
    }

    private void onMultiPermissionResult(Map<String, Boolean> result) {
        boolean b = Boolean.TRUE;
        for (Boolean v : result.values()) {
            if (!v) {
                b = Boolean.FALSE;
                break;
            }
        }

        if (!b) {
            UiUtils.showToast("请打开相机、以及文件读写权限");
        }
        dismissLoading();
    }

    private static void handleSettingsResult(d.a_2 result) {
        result.b();
    }

    private void onCameraPermissionResult(Map<String, Boolean> result) {
        boolean b = Boolean.TRUE;
        for (Boolean v : result.values()) {
            if (!v) {
                b = Boolean.FALSE;
                break;
            }
        }
        if (b) {
            checkCameraPermission();
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppLayouts.activityFaceDetect);

        j9.e_2 options =
                new j9.e_2.a_2()
                        .c(2)
                        .b(2)
                        .a();
        faceDetector = j9.c_2.a(options);

        viewModel = new ViewModelProvider(this).get(FaceDetectViewModel.class);
        videoInfo = getIntent().getParcelableExtra("info");
        if (null != videoInfo) {
            courseWareId = videoInfo.courseWareId;
        } else {
            courseWareId = "" + System.currentTimeMillis();
        }
        initView();
        restartCountdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        handler.removeCallbacks(countdownTask);
        executor.shutdown();
    }

    private void showTip(String message, DialogInterface.OnClickListener listener) {
        if (!isFinishing()) {
            new t7.b_2(this).q("温馨提示")
                    .g(message)
                    .d(false)
                    .m("确定", listener)
                    .a().show();
        }

    }

    private void restartCountdown() {
        countdownTask.reset();
        handler.postDelayed(countdownTask, 1000);
    }

    private void updateCameraState() {
        hasBothCameras = hasBackCamera() && hasFrontCamera();
        invalidateOptionsMenu();
    }


    /**
     * Retrieve loading dialog.
     *
     * @return The dialog instance.
     */
    private AlertDialog getLoadingDialog() {
        if (null == loadingDialog) {
            loadingDialog = new t7.b_2(this)
                    .N(AppLayouts.dialogLoading)
                    .y(new ColorDrawable(Color.TRANSPARENT)).d(false).a();
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
            lp.width = (int) (display.getWidth() * 0.5);
            qe.a_2.b("width->%d", lp.width);
            loadingDialog.getWindow().setAttributes(lp);
        }
        return loadingDialog;
    }

    private void initView() {
        previewContainer = findViewById(AppIds.previewContainer);
        maskView = findViewById(AppIds.maskView);
        countdownText = findViewById(AppIds.countdownText);
        Toolbar toolbar = findViewById(AppIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().t(false);
        previewView = findViewById(AppIds.previewView);
        executor = Executors.newSingleThreadExecutor();
        previewView.post(this::onPreviewReady);
        viewModel.getLoading().i(this, this::onLoadingChanged);
        viewModel.getSaveResult().i(this, this::handleCheckResult);
        viewModel.getFaceDetectResult().i(this, this::onDetectResult);
        viewModel.getVideoResult().i(this, this::onMatchResult);
        viewModel.getDetectResult().i(this, this::onUploadResult);
    }

    private void bindUseCases() {
        int aspectRatio = 0;
        qe.a_2.a("Preview aspect ratio: %d", aspectRatio);

        if (null == cameraProvider) {
            throw new IllegalStateException("Camera initialization failed.");
        }

        m_2 cameraSelector =
                new m_2.a_2().d(lensFacing).b();

        preview = new Preview.Builder().c();

        imageCapture =
                new ImageCapture.Builder()
                        .f(1)
                        .c();
        cameraProvider.o();
        try {
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .k(new Size(1000, 1400))
                    .c();
            imageAnalysis.setAnalyzer(Executors.newSingleThreadExecutor(), new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(ImageProxy imageProxy) {
                    h9.a_2 image = null;
                    Image mediaImage = imageProxy.W();
                    if (mediaImage != null) {
                        image = h9.a_2.b(mediaImage, imageProxy.N().c());
                    }
                    if (image != null) {
                        faceDetector.O(image).f(new g_2<List<j9.a_2>>() {
                            @Override
                            public void a(List<j9.a_2> faces) {
                                if (faces.size() != 0) { //检测到人脸
                                    if (faceDetected == false) {
                                        faceDetected = true;
                                    }
                                } else {
                                    if (faceDetected == true) {
                                        faceDetected = false;
                                    }
                                }
                            }
                        }).d(new f_2() {
                            @Override
                            public void c(Exception e) {
                            }
                        }).b(new h7.e_2<List<j9.a_2>>() {
                            @Override
                            public void a(k_2<List<j9.a_2>> task) {
                                imageProxy.close();
                            }
                        });
                    }
                }
            });

            m1_2 viewPort = new m1_2.a_2(new Rational(1000, 1400), aspectRatio).a();
            h1_2 useCaseGroup = new h1_2.a_2()
                    .a(preview)
                    .a(imageAnalysis)
                    .a(imageCapture)
                    .c(viewPort)
                    .b();

            camera = cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup);

            if (null != preview) {
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
            }
        } catch (Exception e) {
            qe.a_2.d(e, "Use case binding failed");
            showTip("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出", (dialog, which) -> onBindFailedClick(dialog, which));
        }
    }

    public void checkCameraPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 如果没有权限，则申请权限
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("请允许App使用相机权限")
                    .setMessage("用于获取拍照场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionLauncher.a(new String[]{Manifest.permission.CAMERA});
                        }
                    })
                    .show();
        } else {
            // 如果已经有权限，则启动相机
            startCamera();
        }
    }

    public void takePhoto() {

        if (imageCapture != null) {
            File file = new File(
                    getCacheDir(), UUID.randomUUID().toString() + ".jpg");

            ImageCapture.Metadata metadata = new ImageCapture.Metadata();
            ImageCapture.OutputFileOptions.Builder outputFileOptionsBuilder = new ImageCapture.OutputFileOptions.Builder(file)
                    .setMetadata(metadata);
            ImageCapture.OutputFileOptions outputFileOptions = outputFileOptionsBuilder.a();
            imageCapture.takePicture(outputFileOptions, executor, new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                    if (faceDetected == true) {//检测到人脸
                        String base64 = new ImageCompressor(file, false).compressToBase64();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    boolean isSussess = true;
                                    if ("arcSoft".equals(SpUtils.getDefault().getString("faceType")) && SpUtils.getDefault().getString("faceBase64", "").length() > 0) {
                                        FaceCompareClient.FaceCompareResult faceCompareResult = FaceCompareClient.faceCompare(SpUtils.getDefault().getString("faceBase64", ""), base64);
                                        if (faceCompareResult != null) {
                                            viewModel.reportFaceCheck("arcSoft", faceCompareResult.similarity, faceCompareResult.code, "face", base64);
                                            if ("1".equals(faceCompareResult.code)) {
                                                SpUtils.getDefault().putString("curDetectBase64", base64);
                                                runOnUiThread(() -> detectFace());
                                            } else {
                                                String reason = faceCompareResult.message;
                                                if (faceCompareResult.similarity != null) {
                                                    reason = faceCompareResult.message + "," + faceCompareResult.similarity;
                                                }
                                                String temp = reason;
                                                runOnUiThread(() -> showReasonFailure(temp));
                                            }
                                            return;
                                        }
                                    }

                                    if (1 == SpUtils.getDefault().getInt("isVivo")) {
                                        String livenessScore = LivenessClient.checkLiveness(base64);
                                        isSussess = !(livenessScore == null || Float.parseFloat(livenessScore) < SpUtils.getDefault().getFloat("baiduVivoValue", 0.90f));
                                        if (!isSussess) {
                                            viewModel.reportFaceCheck("baidu", livenessScore, "0", "vivo", base64);
                                            runOnUiThread(() -> showFailure());
                                            return;
                                        } else {
                                            viewModel.reportFaceCheck("baidu", livenessScore, "1", "vivo", null);
                                        }
                                    }

                                    if ("baidu".equals(SpUtils.getDefault().getString("faceType")) && SpUtils.getDefault().getString("faceBase64", "").length() > 0) {
                                        String score = FaceScoreClient.compareScore(SpUtils.getDefault().getString("faceBase64", ""), base64);
                                        isSussess = !(score == null || Float.parseFloat(score) < SpUtils.getDefault().getFloat("baiduSimilarity", 80));
                                        if (!isSussess) {
                                            viewModel.reportFaceCheck("baidu", score, "0", "face", base64);
                                            runOnUiThread(() -> showMismatch());
                                        } else {
                                            viewModel.reportFaceCheck("baidu", score, "1", "face", null);
                                            SpUtils.getDefault().putString("curDetectBase64", base64);
                                            runOnUiThread(() -> detectFaceAgain());
                                        }
                                    } else {
                                        runOnUiThread(() -> saveCapture(base64));
                                    }
                                } catch (Exception e) {
                                    runOnUiThread(() -> saveCaptureOnError(base64));
                                }
                            }

                            private void detectFace() {
                                viewModel.confirmFaceMatch();
                            }

                            private void showReasonFailure(String temp) {
                                showTip("识别不通过" + temp, (dialog, which) -> retakeAfterReason(dialog, which));
                            }

                            private void retakeAfterReason(DialogInterface dialog, int which) {
                                restartCountdown();
                            }

                            private void showFailure() {
                                showTip("识别不通过", (dialog, which) -> retakeAfterFailure(dialog, which));
                            }

                            private void retakeAfterFailure(DialogInterface dialog, int which) {
                                restartCountdown();
                            }

                            private void showMismatch() {
                                showTip("识别不通过", (dialog, which) -> retakeAfterMismatch(dialog, which));
                            }

                            private void retakeAfterMismatch(DialogInterface dialog, int which) {
                                restartCountdown();
                            }

                            private void detectFaceAgain() {
                                viewModel.confirmFaceMatch();
                            }

                            private void saveCapture(String base64) {
                                viewModel.uploadFace(courseWareId, base64);
                            }

                            private void saveCaptureOnError(String base64) {
                                viewModel.uploadFace(courseWareId, base64);
                            }
                        }).start();
                    } else {
                        restartCountdown();
                    }
                }

                @Override
                public void onError(i0_2 exception) {
                    qe.a_2.b("Photo capture failed: %s", exception.getMessage());
                    if (isActivityAlive(FaceDetectActivity.this)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 对话框需在主线程创建
                                AlertDialog dialog = new t7.b_2(FaceDetectActivity.this)
                                        .q("温馨提示")
                                        .g(String.format(
                                                Locale.CHINA,
                                                "抓拍异常，错误描述：%s，错误码：%d",
                                                exception.getMessage(), exception.a()))
                                        .d(false)
                                        .m("确定", null)
                                        .E("退出", (dlg, which) -> exitActivity(dlg, which))
                                        .a();
                                dialog.show();
                            }
                        });
                    }
                }

                private void exitActivity(DialogInterface dlg, int which) {
                    finish();
                }
            });
        }
    }


    private void onMatchResult(Resp resp) {
        if (resp.success) {
            showTip("人脸对比成功，继续播放", (dialog, which) -> onMatchSuccessClick(dialog, which));
        } else {
            if (!isFinishing()) {
                new t7.b_2(this).q("温馨提示").g(resp.message)
                        .d(false)
                        .E("退出", (dialog, which) -> onExitClick(dialog, which))
                        .m("重试", (dialog, which) -> onRetryClick(dialog, which))
                        .a().show();
            }
        }
    }

    private void onUploadResult(Resp resp) {
        if (resp.success) {
            if (null != videoInfo) {
                detectResult = (String) resp.data;
                viewModel.submitVideoRecord(videoInfo, detectResult);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            failCount++;
            showTip(resp.message, null);
        }
    }

    private void onPreviewReady() {
        checkCameraPermission();
    }

    private void onLoadingChanged(Boolean loading) {
        if (loading) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().hide();
        }
    }

    public void dismissLoading() {
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    private void startCamera() {
        l8.a_2 cameraProviderFuture = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.c(() -> onCameraProviderReady(cameraProviderFuture),
                androidx.core.content.ContextCompat.g(this));
    }

    private void onCameraProviderReady(l8.a_2 cameraProviderFuture) {
        try {
            // Camera provider is now guaranteed to be available
            cameraProvider = (androidx.camera.lifecycle.ProcessCameraProvider) cameraProviderFuture.get();

            // Choose the camera by requiring a lens facing
            if (hasFrontCamera()) {
                lensFacing = 0;
            } else if (hasBackCamera()) {
                lensFacing = 1;
            }
        } catch (InterruptedException | ExecutionException e) {
            qe.a_2.c(e);
            showTip("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出", (dialog, which) -> onCameraErrorClick(dialog, which));
        }
        updateCameraState();
        bindUseCases();
    }

    private void onCameraErrorClick(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Countdown runnable that starts the capture once the countdown has run out.
     */
    private class CountdownTask implements Runnable {

        private int countdown = 0;

        public CountdownTask() {
        }

        public void reset() {
            countdown = 0;
        }

        @Override
        public void run() {
            if (null != countdownText) {
                countdown--;
                if (countdown >= 0) {
                    countdownText.setText(String.format(Locale.CHINA, "%d秒后开始抓拍", countdown));
                    countdownText
                            .setVisibility(View.VISIBLE);
                    countdownText
                            .setVisibility(View.GONE);
                    handler.postDelayed(countdownTask, 1000);
                } else {
                    takePhoto();
                    countdownText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Check if this device has a back camera
     */
    private boolean hasBackCamera() {
        if (null == cameraProvider) {
            return false;
        }
        return cameraProvider.i(m_2.c);
    }

    /**
     * Check if this device has a front camera
     */
    private boolean hasFrontCamera() {
        if (null == cameraProvider) {
            return false;
        }
        return cameraProvider.i(m_2.b);
    }

    private boolean isActivityAlive(androidx.fragment.app.FragmentActivity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private void onBindFailedClick(DialogInterface dialog, int which) {
        finish();
    }

    private void onExitClick(DialogInterface dialog, int which) {
        finish();
    }

    private void onRetryClick(DialogInterface dialog, int which) {
        viewModel.submitVideoRecord(videoInfo, detectResult);
    }

    private void onMatchSuccessClick(DialogInterface dialog, int which) {
        setResult(RESULT_OK);
        finish();
    }
}
