/*
 * Shows a camera preview, runs face detection on each analysis frame, and lets the capture button
 * save a photo only while the latest finished detection found a face, then hands the file to the
 * view model for upload. Permissions are requested as a chain that starts in onCreate. CAMERA
 * comes first, then all-files access through system settings on Android 11 and later, or read and
 * write storage on older versions, and each granted step calls requestPermissions again to reach
 * the next. After the preview view is posted, the camera provider is fetched, and its callback
 * picks a lens and binds preview, analysis and capture through startCamera. View model streams
 * drive a loading dialog, the upload result that finishes the activity, and an error toast for the
 * head-photo load.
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
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Image;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.edu.common.model.entity.Resp;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.brilaza.twohour.R;
import app.config.UiUtils;
import app.viewmodel2.FeedbackPhotoViewModel;

import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ViewPort;
import androidx.camera.core.CameraSelector;

/**
 * Not registered under a route. Callers get RESULT_OK with a "path" extra after a successful
 * upload.
 */
public class CheckCameraActivity3 extends AppCompatActivity {


    private PreviewView previewView;
    private ImageCapture imageCapture;
    /**
     * Starts as front. onCameraProviderReady switches it to back only when no front lens exists.
     */
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;
    /**
     * Updated after every completed detection and read on the main thread by takePhoto; a failed
     * detection keeps the previous value.
     */
    private boolean faceDetected = false; // 人脸检测结果
    private boolean switchCameraEnabled;
    private View captureButton;
    /**
     * One thread serves both the frame analyzer and the capture-saved callback. It is shut down in
     * onDestroy.
     */
    private ExecutorService cameraExecutor;
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private FaceDetector faceDetector;
    private MediaActionSound shutterSound;
    /**
     * Replaced on every startCamera call by the handle bindToLifecycle returns.
     */
    private androidx.camera.core.Camera camera;

    private FeedbackPhotoViewModel viewModel;
    private AlertDialog loadingDialog;


    /**
     * Returning from the all-files settings screen with access granted re-runs the permission
     * chain.
     */
    private ActivityResultLauncher<Intent> allFilesSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onAllFilesSettingsResult);

    /**
     * Launched for the two storage permissions below Android 11. The answer only produces a toast
     * through the static onCameraPermissionResult.
     */
    private ActivityResultLauncher<String[]> storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            CheckCameraActivity3::onCameraPermissionResult);

    /**
     * Launched for CAMERA; a full grant re-runs requestPermissions to move on to the storage step.
     */
    private ActivityResultLauncher<String[]> cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            this::onPermissionsResult);


    @SuppressLint("UnsafeOptInUsageError")
    private void startCamera() {
        int screenAspectRatio = 0;
        Timber.d("Preview aspect ratio: %d", screenAspectRatio);
        // If the provider future failed, cameraProvider is still null. The activity then shows a
        // toast and finishes instead of binding.
        if (this.cameraProvider == null) {
            Toast.makeText(this.getApplicationContext(), "摄像头无法初始化",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Built from the current lensFacing, so the selector follows whichever lens
        // onCameraProviderReady chose.
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        Size resolution = new Size(1000, 1400);

        // Preview and capture request 4:3. The shared view port set on the group below crops all
        // three use cases alike.
        this.preview =
                new Preview.Builder()
                        .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                        .build();

        this.imageCapture =
                new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                        .build();

        // Must unbind the use-cases before rebinding them
        this.cameraProvider.unbindAll();

        try {
            // Analysis targets 1000x1400. Under CameraX's default keep-only-latest strategy, the
            // next frame waits until this one is closed.
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setTargetResolution(resolution)
                    .build();

            // Runs on cameraExecutor. Each frame is handed to the detector with its rotation in
            // degrees so faces are found in upright orientation.
            imageAnalysis.setAnalyzer(this.cameraExecutor, new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(ImageProxy image) {

                    Image mediaImage = image.getImage();
                    InputImage img = null;
                    if (mediaImage != null) {
                        img = InputImage.fromMediaImage(mediaImage, image.getImageInfo().getRotationDegrees());
                    }
                    if (img != null) {
                        faceDetector.process(img).addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                            @Override
                            public void onSuccess(List<Face> faces) {

                                // The flag tracks only the latest success: one or more faces sets
                                // it, and an empty list clears it.
                                if (faces.size() != 0) {
                                    if (!faceDetected) {
                                        faceDetected = true;
                                    }
                                } else {
                                    if (faceDetected) {
                                        faceDetected = false;
                                    }
                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // detection failures are ignored
                            }
                        }).addOnCompleteListener(new OnCompleteListener<List<Face>>() {
                            @Override
                            public void onComplete(Task<List<Face>> task) {
                                // Closing in the completion listener covers both success and
                                // failure, and keeps the frame open while the detector still reads
                                // it.
                                image.close();
                            }
                        });
                    }
                }
            });

            // 1000/1400 reduces to 5:7 with rotation 0. Every use case in the group is cropped to
            // this shape, so what the preview shows matches the saved photo.
            ViewPort resolutionSelector =
                    new ViewPort.Builder(new Rational(1000, 1400), 0)
                            .build();

            UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                    .addUseCase(this.preview)
                    .addUseCase(imageAnalysis)
                    .addUseCase(imageCapture)
                    .setViewPort(resolutionSelector) // 期望width and height
                    .build();

            // unbindAll above runs first so a repeated call replaces the bound group. The camera
            // then opens and closes with the activity lifecycle.
            this.camera = cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup);

            if (this.preview != null) {
                this.preview.setSurfaceProvider(this.previewView.getSurfaceProvider());
            }
        } catch (Exception e) {
            // Binding errors, for example when no camera matches the selector, are logged and
            // leave the screen without a live camera.
            Timber.e(e, "Use case binding failed");
        }
    }

    /**
     * Returns false while the provider is still null, which also keeps updateSwitchState false
     * until then.
     */
    private boolean hasFrontCamera() {
        return cameraProvider != null && cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
    }

    private boolean hasBackCamera() {
        return cameraProvider != null && cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    /**
     * Static, so it can only show a toast. An empty map counts as granted, and no further request
     * follows since storage is the last step in the chain.
     */
    private static void onCameraPermissionResult(Map<String, Boolean> result) {
        Boolean res = true;
        for (Boolean r : result.values()) {
            if (!r) {
                res = false;
            }
        }
        if (!res) {
            UiUtils.showToast("请打开相机、以及文件读写权限");
        }
    }

    /**
     * The result code is ignored and the actual all-files state is checked. On access granted, the
     * chain restarts; below Android 11, nothing happens.
     */
    private void onAllFilesSettingsResult(ActivityResult result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            requestPermissions(this);
        }
    }

    /**
     * A single false value such as {CAMERA=false} shows the toast and ends the chain. A full grant
     * calls requestPermissions, which now finds CAMERA granted and moves to the storage check.
     */
    private void onPermissionsResult(Map<String, Boolean> result) {
        Boolean res = true;
        for (Boolean r : result.values()) {
            if (!r) {
                res = false;
            }
        }
        if (res) {
            requestPermissions(this);
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }

    /**
     * Runs from previewView.post, after the view is attached: the click listener is set first,
     * then the provider fetch begins.
     */
    private void setupViews() {
        bindClickListener();
        // 初始化相机
        initCameraProvider();
    }

    /**
     * Fed by the view model's loading stream, it shows or dismisses one cached dialog.
     */
    private void showLoading(Boolean o) {
        if (o) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().dismiss();
        }
    }

    /**
     * Created on first use and kept afterwards. Its window width is half the display width, so a
     * 1440 px wide display gives 720.
     */
    private androidx.appcompat.app.AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new MaterialAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading).setBackground(new ColorDrawable(Color.TRANSPARENT))
                    .setCancelable(false).create();
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
            lp.width = (int) (display.getWidth() * 0.5); //设置宽度
            Timber.i("width->%d", lp.width);
            loadingDialog.getWindow().setAttributes(lp);
        }

        return loadingDialog;

    }

    /**
     * On success, the caller gets r.data as the "path" extra with RESULT_OK and the activity
     * closes. On failure, a non-cancelable dialog shows r.message and capture can be retried.
     */
    private void onPhotoSaved(Resp<String> r) {
        if (r.success) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("path", r.data);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.dialog_title).setMessage(r.message).setCancelable(false).setPositiveButton(android.R.string.ok, null).create().show();
        }
    }

    /**
     * Only failures are shown, as a short toast; a successful head-photo result is not displayed
     * here.
     */
    private void showErrorMessage(Resp r) {
        if (!r.success) {
            Toast.makeText(this, r.message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The provider-failure dialog's button routes here to close the activity.
     */
    private void onCancelDialog(DialogInterface dialogInterface, int which) {
        finish();
    }

    /**
     * Prefers the front lens and falls back to the back lens. If neither exists, lensFacing keeps
     * its value.
     */
    private void onCameraProviderReady(ListenableFuture cameraProviderFuture) {
        try {
            // The listener only fires after the future completes, so get() returns at once or
            // throws ExecutionException carrying the cause.
            cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();

            if (hasFrontCamera()) {
                this.lensFacing = CameraSelector.LENS_FACING_FRONT;
            } else if (hasBackCamera()) {
                this.lensFacing = CameraSelector.LENS_FACING_BACK;
            }
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e);
            new MaterialAlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出")
                    .setCancelable(false)
                    .setPositiveButton("确定", (x, y) -> onCancelDialog(x, y)).create().show();
        }
        // update toolbar swap camera item enable state
        updateSwitchState();

        // Called on the failure path too, where the null provider makes startCamera toast and
        // finish.
        startCamera();
    }

    /**
     * Capture is refused with a toast until a face has been detected. The photo is written to a
     * new UUID-named JPEG in the cache directory.
     */
    private void takePhoto(View v) {
        if (!faceDetected) {
            Toast.makeText(this.getApplicationContext(), "未检测到人脸",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ImageCapture imageCapture = this.imageCapture;

        // imageCapture is null until startCamera has built it.
        if (imageCapture == null) {
            return;
        }

        // Create a named file for saving the captured image
        final File photoFile = new File(this.getCacheDir(),
                UUID.randomUUID().toString() + ".jpg");

        // Create output options object which contains file
        ImageCapture.OutputFileOptions outputFileOptions =
                new ImageCapture.OutputFileOptions.Builder(photoFile)
                        .setMetadata(new ImageCapture.Metadata())
                        .build();

        // Take picture using camera and listen for the result
        imageCapture.takePicture(outputFileOptions, this.cameraExecutor,
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        // Runs on cameraExecutor. The shutter sound plays once the file is
                        // written, then runOnUiThread moves the upload onto the main thread before
                        // the view model is called.
                        shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                        runOnUiThread(() -> onFileReady(photoFile));
                    }

                    // A private helper of the anonymous callback. Its parameter shadows the
                    // captured photoFile, but the call passes that same file.
                    private void onFileReady(File photoFile) {
                        viewModel.uploadPhoto(photoFile);
                    }

                    @Override
                    public void onError(ImageCaptureException exception) {
                        // Capture errors are logged only; no upload starts and the user sees
                        // nothing.
                        Timber.i("Photo capture failed: %s",
                                exception.getMessage());
                    }
                });

    }

    /**
     * The main-thread executor lets onCameraProviderReady show dialogs and bind use cases on the
     * UI thread.
     */
    private void initCameraProvider() {
        ListenableFuture cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(() -> onCameraProviderReady(cameraProviderFuture),
                ContextCompat.getMainExecutor(this));
    }


    /**
     * True only when both a front and a back lens exist. invalidateOptionsMenu asks the activity
     * to rebuild its menu.
     */
    private void updateSwitchState() {
        switchCameraEnabled = hasFrontCamera() && hasBackCamera();
        invalidateOptionsMenu();
    }

    /**
     * Capture starts only from this button, after setupViews has run.
     */
    private void bindClickListener() {
        captureButton.setOnClickListener(this::takePhoto);
    }

    /**
     * Each call shows a dialog for the first missing permission only, and each grant callback
     * calls it again. Successive calls therefore walk from CAMERA to storage, and when everything
     * is granted nothing is shown.
     */
    public void requestPermissions(Context context) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("请允许App使用相机权限")
                    .setMessage("用于获取拍照场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cameraPermissionLauncher.launch(
                                    new String[]{android.Manifest.permission.CAMERA});
                        }
                    })
                    .show();
        } else {
            // Android 11 and later check all-files access instead of the two storage permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    new android.app.AlertDialog.Builder(this)
                            .setMessage("本程序需要您同意允许访问所有文件权限")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the system page for this package through its package:
                                    // URI, and returning from it lands in
                                    // onAllFilesSettingsResult.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    allFilesSettingsLauncher.launch(intent);
                                }
                            }).show();
                }
            } else {
                // If either permission is missing, both are requested together.
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    new android.app.AlertDialog.Builder(this)
                            .setTitle("请允许App使用存储权限")
                            .setMessage("用于获取相册图片等场景")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    storagePermissionLauncher.launch(
                                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
                                }
                            }).show();

                }
            }

        }
    }


    /**
     * The detector, shutter sound and executor must exist before setupViews is posted, since the
     * analyzer and capture callbacks use them. The permission chain starts without waiting, so the
     * provider can arrive before or after the answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_camera2);

        FaceDetectorOptions realTimeOpts =
                new FaceDetectorOptions.Builder()
                        .setContourMode(2)
                        .setClassificationMode(2)
                        .build();

        // The detector client is built from options set with numeric mode constants and is shared
        // by every analysed frame.
        faceDetector = FaceDetection.getClient(realTimeOpts);
        shutterSound = new MediaActionSound();


        // Starts the permission chain. Camera setup does not wait for it and runs from the posted
        // setupViews.
        requestPermissions(this);

        this.viewModel = new ViewModelProvider(this).get(FeedbackPhotoViewModel.class);

        previewView = findViewById(R.id.preview_view);
        captureButton = findViewById(R.id.capture_button);
        captureButton.setVisibility(View.VISIBLE);
        cameraExecutor = Executors.newSingleThreadExecutor();

        // Posting defers the click listener and provider fetch until the preview view is attached.
        previewView.post(this::setupViews);

        viewModel.getLoading().observe(this, this::showLoading);
        viewModel.getUploadResult().observe(this, v -> onPhotoSaved(v));
        viewModel.getHeadPhoto().observe(this, r -> showErrorMessage(r));
        // The load starts after all three observers are registered, and LiveData delivers its
        // result while the activity is started.
        viewModel.loadHeadPhoto();
    }

    /**
     * After the superclass teardown, the analysis and capture thread stops, the detector closes
     * and the sound player is released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraExecutor.shutdown();
        faceDetector.close();
        shutterSound.release();
    }

    boolean faceCheckEnabled = true;
    boolean photoInProgress = false;


}
