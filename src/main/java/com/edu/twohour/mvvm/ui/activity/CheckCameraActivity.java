/*
 * Shows a camera preview, runs face detection on each analysis frame, and lets the capture button
 * take a photo only while the latest finished detection found at least one face. After the preview
 * view is laid out, the camera provider is fetched asynchronously. Its callback picks a lens,
 * refreshes the switch menu item and binds preview, analysis and capture together through
 * bindUseCases, which the lens-switch menu item also calls. A saved photo goes from the camera
 * executor to the view model for upload. The view model's loading and result streams drive a
 * loading dialog and finish the activity with the returned path. The CAMERA permission prompt runs
 * alongside this and rebinds once granted.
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
import android.os.Bundle;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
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

import com.alibaba.android.arouter.facade.annotation.Route;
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
 * Registered under a router path so other screens can open it by that string. Callers get
 * RESULT_OK with a "path" extra when the upload succeeds.
 */
@Route(path = "/2h/CheckCamera")
public class CheckCameraActivity extends AppCompatActivity {


    private PreviewView previewView;
    private ImageCapture imageCapture;
    /**
     * Starts as front. onCameraProviderReady may change it to back, and the switch menu item
     * toggles it before each rebind.
     */
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;
    /**
     * Written by the detector's success listener after each analysed frame and read by takePhoto.
     * A failed detection leaves the previous value in place.
     */
    private boolean faceDetected = false; // 人脸检测结果
    /**
     * Set by updateSwitchState and read whenever the options menu is rebuilt.
     */
    private boolean switchCameraEnabled;
    private View captureButton;
    /**
     * A single thread that runs both the frame analyzer and the capture-saved callbacks. It is
     * shut down in onDestroy.
     */
    private ExecutorService cameraExecutor;
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private FaceDetector faceDetector;
    private MediaActionSound shutterSound;
    /**
     * Handle returned by the latest bindToLifecycle call, replaced on every rebind.
     */
    private androidx.camera.core.Camera camera;

    private FeedbackPhotoViewModel viewModel;
    private AlertDialog loadingDialog;


    /**
     * Launchers are registered in field initializers so they exist before the activity starts,
     * which the Activity Result API requires.
     */
    private ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            CheckCameraActivity::checkPermissionsGranted);


    private ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onSettingsResult);

    /**
     * requestCameraPermission launches this one with CAMERA, and the answer goes to
     * onPermissionsResult.
     */
    private ActivityResultLauncher<String[]> storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            this::onPermissionsResult);

    @SuppressLint("UnsafeOptInUsageError")
    private void bindUseCases() {
        int screenAspectRatio = 0;
        Timber.d("Preview aspect ratio: %d", screenAspectRatio);
        // A null provider means the future failed or has not completed yet. Showing a toast and
        // closing avoids binding against null, and a failed onCameraProviderReady also ends up
        // here.
        if (this.cameraProvider == null) {
            Toast.makeText(this.getApplicationContext(), "摄像头无法初始化",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Built from the current lensFacing, so changing that field and calling this method again
        // switches lenses.
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        Size resolution = new Size(1000, 1400);

        // Preview and capture both ask for 4:3, and the view port below then crops every use case
        // to one shared field of view.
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
            // Analysis frames target 1000x1400. With the default keep-only-latest strategy,
            // CameraX delivers no next frame until the current ImageProxy is closed.
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setTargetResolution(resolution)
                    .build();

            // Frames arrive on cameraExecutor. Each one is wrapped with its rotation so the
            // detector sees it upright, then closed only when the detection task completes,
            // whether it succeeded or failed.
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

                                // The flag mirrors the latest result: any face count above zero
                                // sets it, and zero clears it.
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
                                // Closing here rather than right after process() keeps the buffer
                                // alive while the detector reads it, then frees the slot for the
                                // next frame.
                                image.close();
                            }
                        });
                    }
                }
            });

            // Rational 1000/1400 is a 5:7 width-to-height crop with rotation 0. Sharing it through
            // the group makes preview, analysis and capture cover the same region.
            ViewPort resolutionSelector =
                    new ViewPort.Builder(new Rational(1000, 1400), 0)
                            .build();

            UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                    .addUseCase(this.preview)
                    .addUseCase(imageAnalysis)
                    .addUseCase(imageCapture)
                    .setViewPort(resolutionSelector) // 期望width and height
                    .build();

            // Binding to the activity lifecycle lets CameraX open and close the camera as the
            // activity starts and stops. The earlier unbindAll means a lens switch replaces the
            // use cases rather than adding to them.
            this.camera = cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup);

            // The surface provider is attached after binding. preview is always non-null here
            // because it was just built above.
            if (this.preview != null) {
                this.preview.setSurfaceProvider(this.previewView.getSurfaceProvider());
            }
        } catch (Exception e) {
            // Any binding failure, such as no camera matching the selector, is only logged, and
            // the screen is left without a live camera.
            Timber.e(e, "Use case binding failed");
        }
    }

    /**
     * Both lens checks return false until the provider exists, so calling them earlier reports no
     * lenses.
     */
    private boolean hasFrontCamera() {
        return cameraProvider != null && cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
    }

    private boolean hasBackCamera() {
        return cameraProvider != null && cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    /**
     * Static, so it can only show a toast. An empty result map counts as granted because the loop
     * never clears the flag.
     */
    private static void checkPermissionsGranted(Map<String, Boolean> map) {
        Boolean result = true;
        for (Boolean r : map.values()) {
            if (!r) {
                result = false;
            }
        }

        if (!result) {
            UiUtils.showToast("请打开相机权限");
        }
    }

    /**
     * Only RESULT_OK re-enters the permission check; any other result code is ignored.
     */
    private void onSettingsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            requestCameraPermission(this);
        }
    }

    /**
     * Every value must be true, so a single denial such as {CAMERA=false} shows the toast. On a
     * full grant, requestCameraPermission finds CAMERA granted and shows nothing. The use cases
     * are bound now if the provider has already arrived; otherwise onCameraProviderReady binds
     * them later.
     */
    private void onPermissionsResult(Map<String, Boolean> result) {
        Boolean res = true;
        for (Boolean r : result.values()) {
            if (!r) {
                res = false;
            }
        }
        if (res) {
            requestCameraPermission(this);
            if (this.cameraProvider != null) {
                bindUseCases();
            }
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }

    /**
     * Runs from previewView.post, so the view is attached before the click listener is set and the
     * provider fetch begins.
     */
    private void setupViews() {
        bindClickListener();
        // 初始化相机
        initCameraProvider();
    }

    /**
     * Driven by the view model's loading stream; the same lazily built dialog is shown and
     * dismissed each time.
     */
    private void showLoading(Boolean o) {
        if (o) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().dismiss();
        }
    }

    /**
     * On success, the value in r.data is returned to the caller under the "path" extra and the
     * activity closes. On failure, a non-cancelable dialog shows r.message and the camera stays
     * open for another try.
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
     * Used by the provider-failure dialog, whose only button closes the activity.
     */
    private void onCancelDialog(DialogInterface dialogInterface, int which) {
        finish();
    }

    /**
     * Runs on the main executor once the provider future completes. It prefers the front lens and
     * falls back to the back lens. If neither exists, lensFacing keeps its value.
     */
    private void onCameraProviderReady(ListenableFuture cameraProviderFuture) {
        try {
            // get() does not block here because the listener fires only after the future
            // completes. A failure surfaces as ExecutionException.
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

        // This also runs after a failure. cameraProvider is then still null, so bindUseCases shows
        // its toast and calls finish.
        bindUseCases();
    }

    /**
     * Built once and cached, with its window width set to half the display width (for example, a
     * 1080 px display gives 540). It is non-cancelable, so only showLoading(false) dismisses it.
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
     * Gated on faceDetected: with no face it shows a toast and returns without capturing. Each
     * photo goes to a fresh UUID-named JPEG in the app cache directory, so repeated captures get
     * distinct names.
     */
    private void takePhoto(View v) {
        if (!faceDetected) {
            Toast.makeText(this.getApplicationContext(), "未检测到人脸",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ImageCapture imageCapture = this.imageCapture;

        // Null only before the first bindUseCases call has built a capture use case.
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
                        // Runs on cameraExecutor, not the main thread. The shutter sound plays
                        // only after the file is written, and the upload is handed to the view
                        // model from that same thread.
                        shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                        viewModel.uploadAvatar(photoFile);
                    }

                    @Override
                    public void onError(ImageCaptureException exception) {
                        // A failed capture is only logged; no message reaches the user and no
                        // upload starts.
                        Timber.i("Photo capture failed: %s",
                                exception.getMessage());
                    }
                });

    }


    /**
     * The listener runs on the main executor so onCameraProviderReady can show dialogs and bind to
     * the lifecycle on the UI thread.
     */
    private void initCameraProvider() {
        ListenableFuture cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(() -> onCameraProviderReady(cameraProviderFuture),
                ContextCompat.getMainExecutor(this));

    }


    /**
     * Enabled only when both lenses exist. invalidateOptionsMenu makes onCreateOptionsMenu run
     * again and read the new value.
     */
    private void updateSwitchState() {
        switchCameraEnabled = hasFrontCamera() && hasBackCamera();
        invalidateOptionsMenu();
    }

    private void bindClickListener() {
        captureButton.setOnClickListener(this::takePhoto);
    }

    /**
     * Shows an explanation dialog only when CAMERA is not yet granted, and the system request
     * starts when its button is pressed. When CAMERA is already granted, it does nothing.
     */
    public void requestCameraPermission(Context context) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("请允许App使用相机权限")
                    .setMessage("用于获取拍照场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            storagePermissionLauncher.launch(
                                    new String[]{android.Manifest.permission.CAMERA});
                        }
                    })
                    .show();
        }

    }


    /**
     * The detector, shutter sound and executor are created before setupViews is posted because the
     * analyzer and capture callbacks use them. The permission prompt is shown without waiting, so
     * the provider and the permission answer can arrive in either order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_camera2);

        // Built from numeric mode constants and shared by every analysed frame.
        FaceDetectorOptions realTimeOpts =
                new FaceDetectorOptions.Builder()
                        .setContourMode(2)
                        .setClassificationMode(2)
                        .build();

        faceDetector = FaceDetection.getClient(realTimeOpts);
        shutterSound = new MediaActionSound();


        requestCameraPermission(this);

        this.viewModel = new ViewModelProvider(this).get(FeedbackPhotoViewModel.class);

        previewView = findViewById(R.id.preview_view);
        captureButton = findViewById(R.id.capture_button);
        captureButton.setVisibility(View.VISIBLE);
        cameraExecutor = Executors.newSingleThreadExecutor();

        // Posting delays camera setup until the preview view is attached.
        previewView.post(this::setupViews);

        // Both observers follow this activity's lifecycle, so values set while it is stopped are
        // delivered when it starts again.
        viewModel.getLoading().observe(this, this::showLoading);
        viewModel.getUploadResult().observe(this, v -> onPhotoSaved(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_camera, menu);
        MenuItem item = menu.findItem(R.id.switch_camera);
        // Stays disabled until updateSwitchState has run with a ready provider.
        item.setEnabled(this.switchCameraEnabled);
        return true;
    }

    /**
     * The executor, detector and sound player are released after the superclass teardown, which
     * also ends the lifecycle the camera was bound to.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraExecutor.shutdown();
        faceDetector.close();
        shutterSound.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.switch_camera) {
            // Flips between the two lenses and rebinds; the rebind unbinds the old group first.
            if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                lensFacing = CameraSelector.LENS_FACING_BACK;
            } else {
                lensFacing = CameraSelector.LENS_FACING_FRONT;
            }
            this.bindUseCases();
            return true;
        }
        // Other items fall through to default handling.
        return false;
    }


}
