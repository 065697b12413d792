/*
 * Runs a camera-based face sign-in: once the camera is bound, a repeating countdown triggers a
 * still capture, and a live ML Kit analyzer keeps a flag saying whether a face is in view. A
 * capture taken with a face present is compressed to Base64 and checked on a background thread by
 * whichever comparison or liveness client the SharedPreferences settings select; otherwise it goes
 * to the view model's upload path. View model LiveData results come back through observers that
 * either return a resource URL with RESULT_OK, poll again, or show a dialog that restarts the
 * countdown or exits. Camera and storage permissions are checked in that order before the camera
 * provider is requested.
 */
package com.edu.twohour.mvvm.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Image;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.FaceDetect;
import com.edu.twohour.mvvm.ui.widget.MaskView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import app.config.ImageCompressor;
import app.config.SpUtils;
import app.config.UiUtils;
import app.market.FaceCompareClient;
import app.market.FaceScoreClient;
import app.market.LivenessClient;
import app.viewmodel2.FaceDetectViewModel;

import res.AppColors;
import res.AppIds;
import res.AppLayouts;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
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

import timber.log.Timber;

/**
 * 人脸检测签到Activity
 * 相机预览中检测人脸，倒计时后抓拍，并进行人脸比对/活体检测后上传
 */

@Route(path = "/2h/signInFaceDetect2")
public class FaceDetectSignInActivity extends AppCompatActivity {

    private MaskView maskView;
    private View maskLayout;
    /**
     * Built in onCreate and used by the analyzer for every frame; its results only toggle
     * faceDetected.
     */
    private FaceDetector faceDetector;
    private androidx.camera.view.PreviewView previewView;
    private Camera camera;
    /**
     * Despite its name, this holds the Preview use case that feeds previewView, not the
     * ImageAnalysis use case kept in mImageAnalysis.
     */
    private Preview imageAnalysis;
    private TextView countdownText;
    /**
     * Stays null until bindUseCases runs, which captureAndRecognize uses to tell that the camera
     * is not ready yet.
     */
    private ImageCapture imageCapture;
    /**
     * Created on the main thread in a field initializer, so the countdown runnable it posts runs
     * on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Written by the analyzer's success listener and read in onImageSaved, which decides whether a
     * capture is verified or discarded.
     */
    private boolean faceDetected = false;
    private CountdownRunnable countdownTask = new CountdownRunnable();
    /**
     * Shared by every failure handler; handleUploadResult and handleFaceDetectResult exit once it
     * exceeds 3, i.e. on the fourth counted failure.
     */
    private int failCount;
    private FaceDetectViewModel viewModel;
    /**
     * Sent with saveResource and the detect-result fetches, so it must be set before any capture
     * completes.
     */
    private String userId;
    private AlertDialog loadingDialog;
    int appColor = AppColors.app_color;
    Random random = new Random();

    // ================= 生命周期 =================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppLayouts.activity_face_detect_sign_in);
        // The detector options use library constants given as raw ints; the analyzer only checks
        // whether the returned face list is empty.
        faceDetector = FaceDetection.getClient(new FaceDetectorOptions.Builder().setContourMode(2).setClassificationMode(2).build());

        userId = getIntent().getStringExtra("id");
        viewModel = new ViewModelProvider(this).get(FaceDetectViewModel.class);
        // Without an "id" extra the decimal current-millis string becomes the user id, so later
        // calls never receive null.
        if (userId == null) {
            userId = System.currentTimeMillis() + "";
        }
        // initView must run first because it creates the executor that the capture callbacks use
        // and registers the result observers.
        initView();
        // The countdown starts before the camera is bound; captureAndRecognize reschedules itself
        // every second while imageCapture is still null.
        scheduleCountdown();
    }

    /**
     * Called from previewView.post so the permission and camera setup start only after the preview
     * view is attached and laid out.
     */
    private void onPreviewReady() {
        checkPermissionsAndStart();
    }

    /**
     * Posted on handler; each run decrements the counter and either reposts itself for one second
     * later or starts the capture once the counter is exhausted.
     */
    private class CountdownRunnable implements Runnable {

        private int remainingSeconds = 0;

        @Override
        public void run() {
            if (countdownText == null) return;
            // With the counter reset to 0, the first run makes it -1, so the else branch fires and
            // the capture starts about one second after scheduling; a larger starting value would
            // add one text update per second.
            if (--remainingSeconds >= 0) {
                countdownText.setText(String.format(Locale.CHINA, "%d秒后开始抓拍", remainingSeconds));
                countdownText.setVisibility(View.VISIBLE);
                countdownText.setVisibility(View.GONE);
                // Reposting the same instance keeps a single chain of callbacks, which onDestroy
                // can stop with one removeCallbacks call.
                handler.postDelayed(countdownTask, 1000);
            } else {
                // Capture starts before the text is hidden; captureAndRecognize itself reschedules
                // the countdown on every path that does not finish the activity.
                captureAndRecognize();
                countdownText.setVisibility(View.GONE);
            }
        }

        public void resetCountdown() {
            remainingSeconds = 0;
        }
    }

    /**
     * Every retry path funnels here; the counter is reset so each attempt restarts the same delay.
     */
    private void scheduleCountdown() {
        countdownTask.resetCountdown();
        handler.postDelayed(countdownTask, 1000);
    }

    private void initView() {
        maskLayout = findViewById(AppIds.mask_layout);
        maskView = findViewById(AppIds.mask_view);
        countdownText = findViewById(AppIds.countdown_text);
        setSupportActionBar(findViewById(AppIds.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        previewView = findViewById(AppIds.preview_view);
        // A single thread serves both frame analysis and the takePicture callbacks, so they never
        // run at the same time on this executor.
        executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        previewView.post(() -> onPreviewReady());
        // Four observers connect the view model's async results to the handlers below; all run on
        // the main thread because they are bound to this lifecycle owner.
        viewModel.getLoading().observe(this, loading -> showLoading(loading));
        viewModel.getSaveResult().observe(this, resp -> handleUploadResult(resp));
        viewModel.getFaceDetectResult().observe(this, resp -> handleFaceDetectResult(resp));
        viewModel.getDetectResult().observe(this, resp -> handleSignResult(resp));
    }

    /**
     * hide rather than dismiss keeps the cached dialog for reuse; it is dismissed only in
     * onDestroy.
     */
    private void showLoading(Boolean loading) {
        if (loading) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().hide();
        }
    }

    /**
     * Handles the status poll after an upload: 0 polls again with a delay, 1 returns the resource
     * URL to the caller, 2 counts a failure; any other status leaves the screen waiting with no
     * action.
     */
    private void handleFaceDetectResult(Resp resp) {
        if (resp.success) {
            FaceDetect details = (FaceDetect) resp.data;
            switch (details.status) {
                case 0:
                    // Status 0 means no verdict yet, so the delayed fetch will post another result
                    // into this same handler, forming a polling loop.
                    viewModel.fetchFaceDetectDelayed(userId);
                    break;
                case 1://识别通过
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("signResourceUrl", details.resourceUrl);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                case 2://识别失败
                    // Example: with failCount at 3 this makes it 4, so isFail is true and the
                    // dialog's button finishes the activity instead of restarting the countdown.
                    failCount++;
                    boolean isFail = failCount > 3;
                    showErrorDialog(isFail ? "您已经连续三次未通过人脸在线检测，点击退出" : "识别不通过", (dialog, which) -> onRecognitionRetry(isFail, dialog, which));
                    break;
            }
        } else {
            // A failed request counts as a failure but, unlike status 2, always finishes the
            // activity when the dialog is confirmed.
            failCount++;
            showErrorDialog(resp.message, (dialog, which) -> {
                finish();
            });
        }
    }

    /**
     * Result of viewModel.detectFace, triggered after a local comparison passes; on success
     * resp.data is cast to String and returned as the resource URL.
     */
    private void handleSignResult(Resp resp) {
        if (resp.success) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("signResourceUrl", (String) resp.data);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            // This failure is counted but never checked against the limit here, so the user can
            // retry from this path without being forced to exit.
            failCount++;
            showErrorDialog(resp.message, (dialog, which) -> scheduleCountdown());
        }
    }

    /**
     * Dialog callback for status 2; the dialog and which parameters are ignored.
     */
    private void onRecognitionRetry(boolean isFail, DialogInterface dialog, int which) {
        if (isFail) {
            finish();
        } else {
            scheduleCountdown();//自动重试
        }
    }

    /**
     * Result of saveResource; a successful upload starts the status polling through
     * fetchFaceDetect, and a failure is counted against the same limit as status 2.
     */
    private void handleUploadResult(BaseResp resp) {
        if (resp.success) {
            viewModel.fetchFaceDetect(userId);
        } else {
            failCount++;
            // The limit check uses the count after this increment, so the first three upload
            // failures offer a retry and the fourth exits.
            boolean isFail = failCount > 3;
            Timber.i("fail->%d\tisFail->%s", failCount, isFail);

            String msg = isFail ? "您已经连续三次未通过人脸在线检测，点击退出" : resp.message;
            showErrorDialog(msg, (dialog, which) -> onRetryOrExit(isFail, dialog, which));
        }
    }

    private void onRetryOrExit(boolean isFail, DialogInterface dialog, int which) {
        if (isFail) {
            finish();
        } else {
            scheduleCountdown();//自动重试
        }
    }

    /**
     * Non-cancelable, so the positive button's listener is the only way out and always decides
     * between retrying and finishing.
     */
    private void showErrorDialog(String message, DialogInterface.OnClickListener onClickListener) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("温馨提示")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", onClickListener)
                .create()
                .show();
    }

    /**
     * Guards UI work started from background callbacks that can arrive after the activity is
     * finishing or destroyed.
     */
    private boolean isActivityAlive(FragmentActivity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Lazily builds one transparent loading dialog and reuses it across loading toggles.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new MaterialAlertDialogBuilder(this)
                    .setView(AppLayouts.dialog_loading)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT))
                    .setCancelable(false)
                    .create();
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = loadingDialog.getWindow().getAttributes();
            // The dialog window is sized to half the display width, e.g. a 1080-pixel-wide display
            // gives a 540-pixel dialog.
            params.width = (int) (display.getWidth() * 0.5);
            Timber.i("width->%d", params.width);
            loadingDialog.getWindow().setAttributes(params);
        }
        return loadingDialog;
    }

    /**
     * Relies on initView having created the executor; shutdown stops it accepting new analysis or
     * capture callbacks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Stops the countdown chain so no capture is started on a destroyed activity.
        handler.removeCallbacks(countdownTask);
        executor.shutdown();
    }

    // ================= 权限 =================
    private ActivityResultLauncher<String[]> storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> onStoragePermissionResult(map));
    /**
     * Launchers are registered in field initializers, which run before onCreate, as
     * registerForActivityResult requires; the settings screen result is only re-checked, and the
     * flow continues only if all-files access is now granted.
     */
    private ActivityResultLauncher<Intent> manageStorageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onManageStorageResult(result);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            checkPermissionsAndStart();
        }
    });
    /**
     * A grant here re-enters checkPermissionsAndStart so the storage check runs next.
     */
    private ActivityResultLauncher<String[]> cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> onCameraPermissionResult(map));

    /**
     * Proceeds to the camera only if every requested entry is true; an empty result map also
     * counts as all granted.
     */
    private void onStoragePermissionResult(Map map) {
        boolean isAll = true;
        Collection<Boolean> values = map.values();
        Iterator<Boolean> iterator = values.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next()) {
                isAll = false;
            }
        }
        if (!isAll) {
            UiUtils.showToast("请打开相机、以及文件读写权限");
        } else {
            requestCameraProvider();
        }
        // Dismisses the platform dialog held in the dialog field if one has been assigned.
        dismissLoading();
    }

    /**
     * Reads the result code without acting on it; the launcher callback does the re-check.
     */
    private static void onManageStorageResult(ActivityResult result) {
        result.getResultCode();
    }

    /**
     * Uses a foreach over the same all-granted rule as the storage handler.
     */
    private void onCameraPermissionResult(Map map) {
        Collection<Boolean> values = map.values();
        boolean isAll = true;
        for (Boolean bool : values) {
            if (!bool) isAll = false;
        }
        if (isAll) {
            checkPermissionsAndStart();
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }

    /**
     * Gatekeeper for starting the camera: camera permission first, then storage access (all-files
     * access on API 30 and up, read and write runtime permissions below), and only when both pass
     * is requestCameraProvider called.
     */
    public void checkPermissionsAndStart() {
        // 先检查相机权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The permission request is launched only after the user confirms this explanation
            // dialog.
            new android.app.AlertDialog.Builder(this).setTitle("请允许App使用相机权限").setMessage("用于获取拍照场景").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cameraPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
                }
            }).show();
        } else {
            int sdk = Build.VERSION.SDK_INT;
            // From API 30 (R) storage access is a special permission granted in system settings,
            // not a runtime dialog.
            if (sdk >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    AlertDialog.Builder permission = new AlertDialog.Builder(this).setMessage("本程序需要您同意允许访问所有文件权限").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the settings page for this package; manageStorageLauncher's
                            // callback continues the flow.
                            Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            manageStorageLauncher.launch(intent);
                        }
                    });
                    permission.show();
                } else {
                    requestCameraProvider();
                }
            } else if (sdk < Build.VERSION_CODES.R) {
                // Both read and write must be granted; either one missing triggers a request for
                // both.
                boolean hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (hasReadPermission && hasWritePermission) {
                    requestCameraProvider();
                } else {
                    new android.app.AlertDialog.Builder(this).setTitle("请允许App使用存储权限").setMessage("用于获取相册图片等场景").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            storagePermissionLauncher.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        }
                    }).show();
                }
            }
        }
    }

    /**
     * Overwritten in requestCameraProvider with the front or back lens facing; if neither camera
     * exists it keeps this initial value.
     */
    private int lensFacing = 0;
    private android.app.AlertDialog dialog;
    /**
     * Created in initView and shut down in onDestroy.
     */
    private ExecutorService executor;
    private ProcessCameraProvider cameraProvider;
    private UseCaseGroup useCaseGroup;
    private ViewPort mViewPort;
    private ImageAnalysis mImageAnalysis;
    /**
     * True only when both front and back cameras exist.
     */
    private boolean cameraReady;

    /**
     * 请求相机usecase
     */
    private void requestCameraProvider() {
        // The provider future completes asynchronously; the listener runs on the main executor,
        // where binding use cases is allowed.
        ListenableFuture cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
                    // The front camera is preferred for face sign-in; the back camera is used only
                    // when no front camera exists.
                    if (hasFrontCamera()) {
                        lensFacing = CameraSelector.LENS_FACING_FRONT;
                    } else if (hasBackCamera()) {
                        lensFacing = CameraSelector.LENS_FACING_BACK;
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // On provider failure the dialog offers only exit, and binding is skipped by
                    // the return.
                    Timber.e(e);
                    showErrorDialog("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出", (dialog, which) -> finish());
                    return;
                }
                // Reached only after a successful get, so cameraProvider is non-null when
                // bindUseCases checks it.
                updateCaptureState();
                bindUseCases();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Sets cameraReady from the two camera checks and asks the system to rebuild the options menu.
     */
    private void updateCaptureState() {
        cameraReady = hasFrontCamera() && hasBackCamera();

        invalidateOptionsMenu();
    }

    /**
     * Binds preview, analysis and still capture together on the selected lens so all three share
     * one field of view.
     */
    private void bindUseCases() {
        Timber.d("Preview aspect ratio: %d", 0);
        // 确保相机提供者已初始化
        if (cameraProvider == null) {
            throw new IllegalStateException("Camera initialization failed.");
        }

        // 选择相机
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        // Preview stored in the field named imageAnalysis; its surface provider is attached after
        // binding.
        imageAnalysis = new Preview.Builder().build();
        imageCapture = new ImageCapture.Builder().setCaptureMode(1).build();


        // Clearing earlier bindings lets this method run again, e.g. when the permission flow
        // re-enters, without binding duplicate use cases.
        cameraProvider.unbindAll();
        try {
            // Requests a 1000x1400 analysis resolution, matching the viewport ratio set below.
            mImageAnalysis = new ImageAnalysis.Builder().setTargetResolution(new Size(1000, 1400)).build();
            // The analyzer runs on the shared single-thread executor; the detector's listeners
            // report back asynchronously.
            mImageAnalysis.setAnalyzer(executor, new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(ImageProxy imageProxy) {

                    // The proxy's media image may be null; in that case nothing is submitted to
                    // the detector.
                    Image mediaImage = imageProxy.getImage();
                    InputImage image = null;

                    if (mediaImage != null) {
                        image =
                                InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
                    }

                    // Rotation from the frame info is passed so the detector sees the face upright
                    // regardless of sensor orientation.
                    if (image != null) {
                        // Pass image to an ML Kit Vision API
                        faceDetector
                                .process(image)
                                .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                                    @Override
                                    public void onSuccess(List<Face> faces) {

                                        // Task completed successfully
                                        if (faces.size() == 0) {
                                            if (faceDetected) {
                                                faceDetected = false;
                                            }
                                        } else {

                                            // Any detected face, even a partial or distant one,
                                            // sets the flag; no position or size is checked.
                                            if (!faceDetected) {
                                                faceDetected = true;
                                            }
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // Task failed with an exception
                                    }
                                })
                                .addOnCompleteListener(new OnCompleteListener<List<Face>>() {
                                    @Override
                                    public void onComplete(Task<List<Face>> task) {
                                        // Closing the proxy only after detection completes, on
                                        // success or failure, releases the frame so CameraX can
                                        // deliver the next one.
                                        imageProxy.close();
                                    }
                                })
                        ;
                    }

                }
            });

            // A 1000:1400 (5:7) viewport applied through the group makes preview, analysis and
            // capture crop to the same region.
            mViewPort = new ViewPort.Builder(new Rational(1000, 1400), 0).build();

            useCaseGroup = new UseCaseGroup.Builder()
                    .addUseCase(imageAnalysis)
                    .addUseCase(mImageAnalysis)
                    .addUseCase(imageCapture)
                    .setViewPort(mViewPort)
                    .build();

            // 绑定生命周期
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup);

            // The surface provider is set after binding so the preview stream starts on the
            // previewView surface.
            if (imageAnalysis != null) {
                imageAnalysis.setSurfaceProvider(previewView.getSurfaceProvider());
            }
        } catch (Exception exc) {
            // Any binding exception, such as an unsupported use-case combination, ends in an
            // exit-only dialog.
            Timber.e(exc, "Use case binding failed");
            showErrorDialog("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出", (dialog, which) -> finish());
        }
    }

    /**
     * 查看是否存在前置相机
     */
    private boolean hasFrontCamera() {
        // Returns false until the provider future has completed.
        if (cameraProvider == null) {
            return false;
        } else {
            return cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
        }
    }

    /**
     * 查看是否存在后置相机
     */
    private boolean hasBackCamera() {
        if (cameraProvider == null) {
            return false;
        } else {
            return cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
        }
    }

    /**
     * 抓拍识别
     */
    public void captureAndRecognize() {
        // Before the camera is bound there is nothing to capture, so the countdown simply runs
        // again.
        if (imageCapture == null) {
            scheduleCountdown();
            return;
        }

        // A unique file in the cache directory per capture; it is deleted on both branches of
        // onImageSaved once read.
        File photoFile = new File(getCacheDir(), UUID.randomUUID().toString() + ".jpg");
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).setMetadata(metadata).build();
        // Callbacks run on the shared executor, not the main thread, so UI and view model calls
        // are sent through runOnUiThread.
        imageCapture.takePicture(outputOptions, executor, new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                // The face flag is read at save time, not shutter time; with no face the photo is
                // discarded and the countdown restarts.
                if (!faceDetected) {
                    photoFile.delete();
                    scheduleCountdown();
                } else {
                    // The compressed Base64 string is the only thing kept; network checks run on a
                    // separate thread so the camera executor is not blocked.
                    ImageCompressor imageCompressor = new ImageCompressor(photoFile, false);
                    String base64 = imageCompressor.compressToBase64();
                    photoFile.delete();
                    //后台比对识别
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Checks run in order: the FaceCompareClient comparison, then the
                            // optional liveness gate, then the FaceScoreClient comparison; each
                            // comparison branch returns after reporting, and anything not decided
                            // falls through to saveResource.
                            try {
                                // This branch needs both the matching faceType and a non-empty
                                // stored reference image; a null result falls through to the later
                                // checks.
                                if ("arcSoft".equals(SpUtils.getDefault().getString("faceType"))) {
                                    if (SpUtils.getDefault().getString("faceBase64", "").length() > 0) {
                                        FaceCompareClient.FaceCompareResult result = FaceCompareClient.faceCompare(SpUtils.getDefault().getString("faceBase64", ""), base64);
                                        if (result != null) {
                                            viewModel.reportFaceCheck("arcSoft", result.similarity, result.code, "face", base64);
                                            // Code "1" means a match: the capture is stored under
                                            // curDetectBase64 and detectFace continues to
                                            // handleSignResult.
                                            if ("1".equals(result.code)) {
                                                SpUtils.getDefault().putString("curDetectBase64", base64);
                                                runOnUiThread(() -> viewModel.detectFace());
                                            } else {
                                                // The failure text appends the similarity only when
                                                // it is present, e.g. message "low" with similarity
                                                // "0.4" gives "low,0.4".
                                                String reason = result.similarity != null ? result.message + "," + result.similarity : result.message;
                                                runOnUiThread(() -> showErrorDialog("识别不通过" + reason, (dialog, which) -> scheduleCountdown()));
                                            }
                                            return;
                                        }
                                    }
                                }

                                // Liveness gate enabled when isVivo equals 1; a pass is reported
                                // without the image and processing continues to the comparison
                                // step.
                                if (1 == SpUtils.getDefault().getInt("isVivo")) {
                                    String livenessScore = LivenessClient.checkLiveness(base64);
                                    // Fails on a null score or one below baiduVivoValue, default
                                    // 0.9; e.g. "0.85" fails, "0.93" passes.
                                    if (livenessScore == null || Float.parseFloat(livenessScore) < SpUtils.getDefault().getFloat("baiduVivoValue", 0.9f)) {
                                        viewModel.reportFaceCheck("baidu", livenessScore, "0", "vivo", base64);
                                        runOnUiThread(() -> showErrorDialog("识别不通过", (dialog, which) -> scheduleCountdown()));
                                        return;
                                    }
                                    viewModel.reportFaceCheck("baidu", livenessScore, "1", "vivo", null);
                                }

                                // Second comparison branch, used only for its faceType value and a
                                // stored reference image.
                                if ("baidu".equals(SpUtils.getDefault().getString("faceType"))) {
                                    if (SpUtils.getDefault().getString("faceBase64", "").length() > 0) {
                                        String similarity = FaceScoreClient.compareScore(SpUtils.getDefault().getString("faceBase64", ""), base64);
                                        // Scores are compared with baiduSimilarity, default 80;
                                        // e.g. "78.5" fails and "80" passes.
                                        if (similarity == null || Float.parseFloat(similarity) < SpUtils.getDefault().getFloat("baiduSimilarity", 80f)) {
                                            viewModel.reportFaceCheck("baidu", similarity, "0", "face", base64);
                                            runOnUiThread(() -> showErrorDialog("识别不通过", (dialog, which) -> scheduleCountdown()));
                                        } else {
                                            viewModel.reportFaceCheck("baidu", similarity, "1", "face", null);
                                            SpUtils.getDefault().putString("curDetectBase64", base64);
                                            runOnUiThread(() -> viewModel.detectFace());
                                        }
                                        return;
                                    }
                                }

                                // With no local comparison configured, the image is uploaded and
                                // the server verdict is polled through handleUploadResult.
                                runOnUiThread(() -> viewModel.saveResource(userId, base64));
                            } catch (Exception e) {
                                // Any exception, including a non-numeric score string in
                                // parseFloat, falls back to the upload path instead of failing the
                                // attempt.
                                runOnUiThread(() -> viewModel.saveResource(userId, base64));
                            }
                        }


                    }).start();

                }

            }

            @Override
            public void onError(ImageCaptureException exception) {
                // Runs on the executor thread; the dialog is shown only while the activity is
                // still alive.
                Timber.i("Photo capture failed: %s", exception.getMessage());
                // Confirming only closes this dialog without rescheduling the countdown; the exit
                // button finishes the activity.
                if (isActivityAlive(FaceDetectSignInActivity.this)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The message includes both the exception text and the ImageCapture
                            // error code.
                            AlertDialog dialog = new MaterialAlertDialogBuilder(FaceDetectSignInActivity.this)
                                    .setTitle("温馨提示")
                                    .setMessage(String.format(Locale.CHINA, "抓拍异常，错误描述：%s，错误码：%d", exception.getMessage(), exception.getImageCaptureError()))
                                    .setCancelable(false)
                                    .setPositiveButton("确定", null)
                                    .setNegativeButton("退出", (dialog1, which) -> onCaptureExit(dialog1, which))
                                    .create();
                            dialog.show();
                        }
                    });
                }
            }

            // Exit button handler for the capture error dialog; its arguments are ignored.
            private void onCaptureExit(DialogInterface dialog1, int which) {
                finish();
            }
        });

    }

    /**
     * Null-guarded, so calling it when no dialog has been assigned does nothing.
     */
    public void dismissLoading() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
