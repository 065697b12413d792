/*
 * Runs a timed face check: a front-camera preview is shown, the app photographs the user once a
 * countdown ends, and the app verifies the photo before returning to its caller. In the activity's
 * setup, initView posts the camera start, which goes through the permission check and the camera
 * provider into bindUseCases. In parallel, restartCountdown arms CountdownTask. An ML Kit analyzer
 * keeps the faceDetected flag current. takePhoto reads that flag, then runs the photo through the
 * configured comparison and liveness checks. The FaceDetectViewModel results come back through
 * LiveData observers, which either finish with RESULT_OK, poll again, or re-arm the countdown;
 * failCount is shared across all of these paths.
 */
package com.edu.twohour.mvvm.ui.activity;

import timber.log.Timber;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.common.util.concurrent.ListenableFuture;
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

import com.brilaza.twohour.R;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ViewPort;
import androidx.camera.core.CameraSelector;

public class FaceDetectActivity extends AppCompatActivity {
    int theme = R.style.defaultTheme;
    /**
     * Both launchers are registered in field initializers because registerForActivityResult must
     * be called before the activity is started.
     */
    private ActivityResultLauncher<String[]> multiPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    this::onMultiPermissionResult
            );
    private ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            FaceDetectActivity::handleSettingsResult
    );
    /**
     * Counts failed attempts from every failure path, save, detect status, upload and server
     * errors alike, and is never reset, so the exit limit applies for the activity's whole
     * lifetime.
     */
    private int failCount;
    private PreviewView previewView;
    private Preview preview;
    private ImageCapture imageCapture;
    private androidx.camera.core.Camera camera;
    private androidx.camera.lifecycle.ProcessCameraProvider cameraProvider;
    /**
     * Starts as the front lens; onCameraProviderReady switches to the back lens only when the
     * device has no front camera.
     */
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;
    private boolean hasBothCameras;
    /**
     * Receives the ImageCapture save callbacks. It is created in initView, which is why onDestroy
     * can shut it down only after onCreate has run.
     */
    private ExecutorService executor;
    /**
     * Separate single thread for frame analysis, so face detection never queues behind photo
     * saving.
     */
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created on the main thread, so CountdownTask runs there and may touch countdownText
     * directly.
     */
    private Handler handler = new Handler();
    private CountdownTask countdownTask = new CountdownTask();
    private String courseWareId;
    private FaceDetectViewModel viewModel;
    private AlertDialog loadingDialog;
    private android.app.AlertDialog dialog;
    private View previewContainer;
    private TextView countdownText;
    private MaskView maskView;
    /**
     * Holds the payload of the last successful upload, so onRetryClick can resubmit the same video
     * record after a failed submission.
     */
    private String detectResult;
    private VideoInfo videoInfo;
    private FaceDetector faceDetector;
    /**
     * Written by the analysis callback for every processed frame and read when a photo is saved;
     * it reflects only the most recently analysed frame.
     */
    private boolean faceDetected = false;


    /**
     * After a grant, onCameraPermissionResult calls checkCameraPermission again, which then sees
     * the permission and starts the camera.
     */
    private ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onCameraPermissionResult
    );


    Random random = new Random();

    /**
     * Handles the result of saveResource. On success it asks the server for the detection verdict.
     * On failure the counter rises first and is compared after: with failCount at 3, this failure
     * makes it 4, 4 > 3, and the dialog's button closes the activity instead of re-arming the
     * countdown.
     */
    private void handleCheckResult(BaseResp resp) {
        if (resp.success) {
            viewModel.fetchFaceDetect(courseWareId);
        } else {
            failCount++;
            boolean isFail = failCount > 3;
            Timber.i("fail->%d\tisFail->%s", failCount, isFail);
            String message = isFail ? "您已经连续三次未通过人脸在线检测，点击退出" : resp.message;
            showTip(message, (dialog, which) -> onAttemptDialogClick(isFail, dialog, which));
        }
    }

    /**
     * One handler serves every retry dialog: isFail is captured when the dialog is built, so the
     * button either ends the activity or schedules a new capture.
     */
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

    /**
     * Handles the server's verdict for courseWareId. Status 0 means not decided yet, 1 means pass,
     * and 2 means rejected; any other status does nothing. A failed request always ends in closing
     * the activity, whatever the count.
     */
    private void onDetectResult(Resp resp) {
        if (resp.success) {
            int status = ((FaceDetect) resp.data).status;
            switch (status) {
                case 0:
                    // Pending verdict: the view model is asked again with a delay, and the answer
                    // returns to this method, so this works as a polling loop until status
                    // changes.
                    viewModel.fetchFaceDetectDelayed(courseWareId);
                    break;
                case 1:
                    if (null != videoInfo) {
                        // When the activity was opened for a video, a pass first records the
                        // video; onMatchResult then finishes the activity. A null detect result is
                        // sent because this path had no upload payload.
                        viewModel.submitVideoRecord(videoInfo, null);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                case 2:
                    // Pre-increment, so the same limit as handleCheckResult applies: the fourth
                    // counted failure closes the activity.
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

    /**
     * The loop stops at the first denied permission, and an empty result map counts as all
     * granted. The loading dialog is dismissed either way.
     */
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

    private static void handleSettingsResult(ActivityResult result) {
        result.getResultCode();
    }

    /**
     * The camera starts only when every requested permission was granted. A denial shows a toast,
     * and the preview stays empty until the user grants the permission some other way.
     */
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


    /**
     * Sets up the face detector, the view model and the course id, then starts both the camera
     * chain (through initView) and the first countdown. The countdown can fire before the camera
     * is bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detect);

        FaceDetectorOptions options =
                new FaceDetectorOptions.Builder()
                        .setContourMode(2)
                        .setClassificationMode(2)
                        .build();
        faceDetector = FaceDetection.getClient(options);

        viewModel = new ViewModelProvider(this).get(FaceDetectViewModel.class);
        // The optional "info" extra decides the whole ending: with it, results are recorded
        // against the video; without it, a pass just returns RESULT_OK.
        videoInfo = getIntent().getParcelableExtra("info");
        if (null != videoInfo) {
            courseWareId = videoInfo.courseWareId;
        } else {
            // Without a video, the current time in milliseconds, turned into a string, serves as
            // the id sent to saveResource and fetchFaceDetect.
            courseWareId = "" + System.currentTimeMillis();
        }
        initView();
        restartCountdown();
    }

    /**
     * Removing the pending countdown keeps takePhoto from running after destruction. The detector
     * is closed last so that analysis work still queued can finish against it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        handler.removeCallbacks(countdownTask);
        executor.shutdown();
        analysisExecutor.shutdown();
        faceDetector.close();
    }

    /**
     * Shows nothing once the activity is finishing, so a late callback cannot attach a dialog to a
     * closing window. The dialog cannot be cancelled, so the listener always decides what comes
     * next.
     */
    private void showTip(String message, DialogInterface.OnClickListener listener) {
        if (!isFinishing()) {
            new MaterialAlertDialogBuilder(this).setTitle("温馨提示")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("确定", listener)
                    .create().show();
        }

    }

    /**
     * Every retry path goes through here: the counter is zeroed and the task runs one second
     * later.
     */
    private void restartCountdown() {
        countdownTask.reset();
        handler.postDelayed(countdownTask, 1000);
    }

    /**
     * The menu is invalidated so it can be rebuilt with the new camera availability.
     */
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
        // The dialog is built lazily and kept, so onLoadingChanged shows and hides one instance
        // instead of creating new ones.
        if (null == loadingDialog) {
            loadingDialog = new MaterialAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT)).setCancelable(false).create();
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
            // The dialog is half the display width; on a 1080-pixel-wide display, lp.width becomes
            // 540.
            lp.width = (int) (display.getWidth() * 0.5);
            Timber.i("width->%d", lp.width);
            loadingDialog.getWindow().setAttributes(lp);
        }
        return loadingDialog;
    }

    private void initView() {
        previewContainer = findViewById(R.id.previewContainer);
        maskView = findViewById(R.id.maskView);
        countdownText = findViewById(R.id.countdownText);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        previewView = findViewById(R.id.previewView);
        executor = Executors.newSingleThreadExecutor();
        // The camera start is posted to the preview view's queue, so the permission check and
        // binding run after the view has been attached and laid out.
        previewView.post(this::onPreviewReady);
        // Each observer handles one stage of the pipeline: loading state, the save result, the
        // server verdict, the video record result and the upload result.
        viewModel.getLoading().observe(this, this::onLoadingChanged);
        viewModel.getSaveResult().observe(this, this::handleCheckResult);
        viewModel.getFaceDetectResult().observe(this, this::onDetectResult);
        viewModel.getVideoResult().observe(this, this::onMatchResult);
        viewModel.getDetectResult().observe(this, this::onUploadResult);
    }

    /**
     * Rebuilds the preview, analysis and capture use cases and binds them together to this
     * activity's lifecycle. It is called only after cameraProvider has been assigned, so the null
     * check throws only when it is called too early.
     */
    private void bindUseCases() {
        int aspectRatio = 0;
        Timber.d("Preview aspect ratio: %d", aspectRatio);

        if (null == cameraProvider) {
            throw new IllegalStateException("Camera initialization failed.");
        }

        CameraSelector cameraSelector =
                new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        preview = new Preview.Builder().build();

        imageCapture =
                new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .build();
        // Unbinding first clears earlier use cases from the provider before the new group is
        // bound.
        cameraProvider.unbindAll();
        try {
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(1000, 1400))
                    .build();
            // The frame is closed only in the completion listener, after detection has finished.
            // CameraX delivers the next frame only once the current ImageProxy is closed, so
            // closing it early would free the buffer the detector is still reading.
            imageAnalysis.setAnalyzer(analysisExecutor, new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(ImageProxy imageProxy) {
                    InputImage image = null;
                    Image mediaImage = imageProxy.getImage();
                    if (mediaImage != null) {
                        image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
                    }
                    if (image != null) {
                        // The flag follows the last processed frame: any face count above zero
                        // sets it, zero clears it. A failed detection leaves it unchanged.
                        faceDetector.process(image).addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                            @Override
                            public void onSuccess(List<Face> faces) {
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
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                            }
                        }).addOnCompleteListener(new OnCompleteListener<List<Face>>() {
                            @Override
                            public void onComplete(Task<List<Face>> task) {
                                imageProxy.close();
                            }
                        });
                    }
                }
            });

            // Preview, analysis and capture share one 1000:1400 viewport, so all three crop the
            // same region the user sees. The value 0 is passed as the viewport's rotation.
            ViewPort viewPort = new ViewPort.Builder(new Rational(1000, 1400), aspectRatio).build();
            UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                    .addUseCase(preview)
                    .addUseCase(imageAnalysis)
                    .addUseCase(imageCapture)
                    .setViewPort(viewPort)
                    .build();

            camera = cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup);

            // The surface provider is attached after binding, so the preview shows frames from the
            // newly bound camera.
            if (null != preview) {
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
            }
        } catch (Exception e) {
            Timber.e(e, "Use case binding failed");
            showTip("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出", (dialog, which) -> onBindFailedClick(dialog, which));
        }
    }

    /**
     * Called from onPreviewReady and again after a grant. Without permission, an explanation
     * dialog appears first, and only its button launches the system request.
     */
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
                            permissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
                        }
                    })
                    .show();
        } else {
            // 如果已经有权限，则启动相机
            startCamera();
        }
    }

    /**
     * Does nothing while imageCapture is null, for example when the countdown fires before the
     * camera is bound; in that case no new countdown is posted.
     */
    public void takePhoto() {

        if (imageCapture != null) {
            // Each shot goes to a new UUID-named file in the cache directory, so shots never
            // overwrite each other. The file is deleted on both branches of onImageSaved.
            File file = new File(
                    getCacheDir(), UUID.randomUUID().toString() + ".jpg");

            ImageCapture.Metadata metadata = new ImageCapture.Metadata();
            ImageCapture.OutputFileOptions.Builder outputFileOptionsBuilder = new ImageCapture.OutputFileOptions.Builder(file)
                    .setMetadata(metadata);
            ImageCapture.OutputFileOptions outputFileOptions = outputFileOptionsBuilder.build();
            // The callback runs on executor, not the main thread, so all UI work below goes
            // through runOnUiThread.
            imageCapture.takePicture(outputFileOptions, executor, new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                    // The shot is used only if the analyzer saw a face in its latest frame;
                    // otherwise it is discarded and the countdown is re-armed for another try.
                    if (faceDetected == true) {//检测到人脸
                        // Compression happens on the executor thread before the file is deleted,
                        // and the network checks then move to their own thread.
                        String base64 = new ImageCompressor(file, false).compressToBase64();
                        file.delete();
                        // The checks run in a fixed order. An "arcSoft" comparison, when
                        // configured, decides alone. Otherwise an optional liveness check runs,
                        // then an optional "baidu" comparison; when neither comparison applies,
                        // the photo is saved through saveResource.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    boolean isSussess = true;
                                    // each report sends the shot it reports as base64Data
                                    SpUtils.getDefault().putString("curDetectBase64", base64);
                                    // This check applies only when the stored faceType is
                                    // "arcSoft" and a reference face is stored. A null comparison
                                    // result falls through to the checks below instead of
                                    // returning.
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
                                            // Returning here means the liveness and "baidu" checks
                                            // never run once an "arcSoft" comparison has produced
                                            // a result.
                                            return;
                                        }
                                    }

                                    // The liveness check runs only when the stored "isVivo" value
                                    // is 1.
                                    if (1 == SpUtils.getDefault().getInt("isVivo")) {
                                        String livenessScore = LivenessClient.checkLiveness(base64);
                                        // The score passes when it is at least the stored
                                        // threshold, 0.90 by default. For example, "0.95" passes,
                                        // while "0.85" or a null score fails. A failing report
                                        // includes the photo; a passing one sends null in its
                                        // place.
                                        isSussess = !(livenessScore == null || Float.parseFloat(livenessScore) < SpUtils.getDefault().getFloat("baiduVivoValue", 0.90f));
                                        if (!isSussess) {
                                            viewModel.reportFaceCheck("baidu", livenessScore, "0", "vivo", base64);
                                            runOnUiThread(() -> showFailure());
                                            return;
                                        } else {
                                            viewModel.reportFaceCheck("baidu", livenessScore, "1", "vivo", null);
                                        }
                                    }

                                    // Here the reference face is compared by similarity score,
                                    // again only when a reference is stored.
                                    if ("baidu".equals(SpUtils.getDefault().getString("faceType")) && SpUtils.getDefault().getString("faceBase64", "").length() > 0) {
                                        String score = FaceScoreClient.compareScore(SpUtils.getDefault().getString("faceBase64", ""), base64);
                                        // The default similarity threshold is 80, so a score of
                                        // "85" passes and goes on to detectFace, while "75.5"
                                        // shows the mismatch tip and re-arms the countdown.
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
                                        // When no "baidu" comparison applies, the photo goes
                                        // straight to saveResource, and handleCheckResult then
                                        // takes over.
                                        runOnUiThread(() -> saveCapture(base64));
                                    }
                                } catch (Exception e) {
                                    // Any exception in the checks, including a score string that
                                    // parseFloat cannot read, falls back to saving the photo. The
                                    // run then continues through the same server path as a normal
                                    // save.
                                    runOnUiThread(() -> saveCaptureOnError(base64));
                                }
                            }

                            private void detectFace() {
                                viewModel.detectFace();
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
                                viewModel.detectFace();
                            }

                            private void saveCapture(String base64) {
                                viewModel.saveResource(courseWareId, base64);
                            }

                            private void saveCaptureOnError(String base64) {
                                viewModel.saveResource(courseWareId, base64);
                            }
                        }).start();
                    } else {
                        file.delete();
                        restartCountdown();
                    }
                }

                @Override
                public void onError(ImageCaptureException exception) {
                    Timber.i("Photo capture failed: %s", exception.getMessage());
                    // The activity is checked before the dialog is posted, because the callback
                    // can arrive after the user has left. Confirming only closes the dialog
                    // without re-arming the countdown; "退出" closes the activity.
                    if (isActivityAlive(FaceDetectActivity.this)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 对话框需在主线程创建
                                AlertDialog dialog = new MaterialAlertDialogBuilder(FaceDetectActivity.this)
                                        .setTitle("温馨提示")
                                        .setMessage(String.format(
                                                Locale.CHINA,
                                                "抓拍异常，错误描述：%s，错误码：%d",
                                                exception.getMessage(), exception.getImageCaptureError()))
                                        .setCancelable(false)
                                        .setPositiveButton("确定", null)
                                        .setNegativeButton("退出", (dlg, which) -> exitActivity(dlg, which))
                                        .create();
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


    /**
     * Handles the video record submission. Success shows a tip whose button returns RESULT_OK.
     * Failure offers exit, or a retry that resubmits with the stored detectResult.
     */
    private void onMatchResult(Resp resp) {
        if (resp.success) {
            showTip("人脸对比成功，继续播放", (dialog, which) -> onMatchSuccessClick(dialog, which));
        } else {
            if (!isFinishing()) {
                new MaterialAlertDialogBuilder(this).setTitle("温馨提示").setMessage(resp.message)
                        .setCancelable(false)
                        .setNegativeButton("退出", (dialog, which) -> onExitClick(dialog, which))
                        .setPositiveButton("重试", (dialog, which) -> onRetryClick(dialog, which))
                        .create().show();
            }
        }
    }

    /**
     * Handles the upload result after detectFace. Its string payload becomes detectResult, which
     * is sent with the video record and kept for retries.
     */
    private void onUploadResult(Resp resp) {
        if (resp.success) {
            if (null != videoInfo) {
                // The cast assumes a successful upload response always carries a String in data.
                detectResult = (String) resp.data;
                viewModel.submitVideoRecord(videoInfo, detectResult);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            failCount++;
            showTip(resp.message, (dialog, which) -> restartCountdown());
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

    /**
     * The provider future completes asynchronously; its listener runs on the main executor, so
     * binding and dialogs happen on the UI thread.
     */
    private void startCamera() {
        ListenableFuture cameraProviderFuture = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> onCameraProviderReady(cameraProviderFuture),
                androidx.core.content.ContextCompat.getMainExecutor(this));
    }

    /**
     * get() does not block here, because this listener runs only after the future has completed. A
     * failure shows a tip that closes the activity and skips binding.
     */
    private void onCameraProviderReady(ListenableFuture cameraProviderFuture) {
        try {
            // Camera provider is now guaranteed to be available
            cameraProvider = (androidx.camera.lifecycle.ProcessCameraProvider) cameraProviderFuture.get();

            // Choose the camera by requiring a lens facing
            if (hasFrontCamera()) {
                lensFacing = CameraSelector.LENS_FACING_FRONT;
            } else if (hasBackCamera()) {
                lensFacing = CameraSelector.LENS_FACING_BACK;
            }
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e);
            showTip("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出", (dialog, which) -> onCameraErrorClick(dialog, which));
            return;
        }
        // Camera availability is refreshed before binding, because hasFrontCamera and
        // hasBackCamera return false while cameraProvider is null.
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

        /**
         * Counts down from its reset value. Because reset sets it to 0, the first run lowers it to
         * -1 and takes the photo at once, so each capture happens one second after
         * restartCountdown.
         */
        private int countdown = 0;

        public CountdownTask() {
        }

        public void reset() {
            countdown = 0;
        }

        @Override
        public void run() {
            // If the view has not been found yet, the run does nothing and nothing is posted
            // again.
            if (null != countdownText) {
                // With a value of n set before a run, the countdown would post itself n more
                // times, one second apart, before the capture.
                countdown--;
                if (countdown >= 0) {
                    countdownText.setText(String.format(Locale.CHINA, "%d秒后开始抓拍", countdown));
                    countdownText
                            .setVisibility(View.VISIBLE);
                    countdownText
                            .setVisibility(View.GONE);
                    handler.postDelayed(countdownTask, 1000);
                } else {
                    // No further run is posted after the photo; the next countdown comes only from
                    // restartCountdown on a later path.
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
        // Returns false until the camera provider has been obtained, so the lens choice and
        // hasBothCameras both depend on being called after provider setup.
        if (null == cameraProvider) {
            return false;
        }
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    /**
     * Check if this device has a front camera
     */
    private boolean hasFrontCamera() {
        if (null == cameraProvider) {
            return false;
        }
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
    }

    /**
     * Covers both a finishing and an already destroyed activity, so background callbacks do not
     * build dialogs on a dead window.
     */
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
