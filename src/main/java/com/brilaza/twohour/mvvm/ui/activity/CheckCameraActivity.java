package com.brilaza.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import app.config.UiUtils;
import app.viewmodel.PhotoUploadViewModel;

import com.brilaza.twohour.mvvm.model.entity.Resp;


import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCaptureException;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.util.concurrent.ListenableFuture;
import timber.log.Timber;

/**
 * Shows a camera preview, takes a photo with the capture button and uploads it.
 * On success the saved file's path is returned to the caller as the "path" extra.
 *
 * <p>The menu item switches between the two lens facings; it is enabled only
 * when both a front and a back camera are present.
 */
public class CheckCameraActivity extends AppCompatActivity {
    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    private File outputDir;
    private ExecutorService executor;
    private ImageButton captureButton;
    private Camera camera;
    private Preview preview;
    private PreviewView previewView;
    private PhotoUploadViewModel viewModel;
    private AlertDialog loadingDialog;
    private final MediaActionSound shutterSound = new MediaActionSound();

    // Lens facing value passed to the camera selector
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;
    private boolean cameraReady;

    /**
     * Rebuilds the preview and capture use cases for the current lensFacing and binds them to this
     * activity. cameraProvider must already be set, or this throws IllegalStateException. Runs
     * again on every lens switch.
     */
    private void bindCameraUseCases() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getDisplay() only returns a display once previewView is attached, which is why
        // initCamera is posted from onCreate.
        previewView.getDisplay().getRealMetrics(metrics);
        Timber.d("Screen metrics: %d x %d", metrics.widthPixels, metrics.heightPixels);
        // The metrics are only logged. Both builders always get 0 here, whatever the screen size.
        int screenAspectRatio = 0;
        Timber.d("Preview aspect ratio: %d", screenAspectRatio);
        if (cameraProvider == null) {
            throw new IllegalStateException("Camera initialization failed.");
        }
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();
        preview = new Preview.Builder()
                .setTargetAspectRatio(screenAspectRatio)
                .build();
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(1)
                .setTargetAspectRatio(screenAspectRatio)
                .build();

        cameraProvider.unbindAll();
        try {
            // If binding fails, the error is only logged. camera keeps its old value and the
            // preview gets no surface.
            camera = cameraProvider.bindToLifecycle(CheckCameraActivity.this,
                    cameraSelector, preview, imageCapture);
            if (preview != null) {
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
            }
        } catch (Exception ex) {
            Timber.e(ex, "Use case binding failed");
        }
    }

    /**
     * Returns false until the provider future has completed, so the result depends on when this is
     * called.
     */
    private boolean hasFrontCamera() {
        if (cameraProvider == null) {
            return false;
        }
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
    }

    private boolean hasBackCamera() {
        if (cameraProvider == null) {
            return false;
        }
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    private void initCamera() {
        setupListeners();
        requestCameraProvider();
    }

    /**
     * bLoading is unboxed, so a null value from the loading LiveData would throw
     * NullPointerException.
     */
    private void showLoading(Boolean bLoading) {
        if (bLoading) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().dismiss();
        }
    }

    /**
     * On success, resp.result must be the uploaded File or the cast throws. On failure only a
     * toast is shown, and the activity stays open for another shot.
     */
    private void handleResult(Resp resp) {
        if (resp.isSuccess()) {
            Intent intent = new Intent();
            intent.putExtra("path", ((File) resp.result).getAbsolutePath());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            UiUtils.showToast(resp.resMsg);
        }
    }
    /**
     * Runs once the provider future completes. LENS_FACING_FRONT is preferred when hasFrontCamera
     * is true, then LENS_FACING_BACK for hasBackCamera. If neither is present, the current value is
     * kept. If get() fails, a non-cancelable dialog is shown whose only button finishes the
     * activity, and the state update and binding below are skipped.
     */
    private void onCameraProviderReady(ListenableFuture cameraProviderFuture) {
        try {
            cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
            // Select lensFacing depending on the available cameras
            if (hasFrontCamera()) {
                lensFacing = CameraSelector.LENS_FACING_FRONT;
            } else if (hasBackCamera()) {
                lensFacing = CameraSelector.LENS_FACING_BACK;
            }
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e);
            new MaterialAlertDialogBuilder(CheckCameraActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出")
                    .setCancelable(false)
                    .setPositiveButton("确定",
                            (dialog, which) -> onCameraErrorConfirm(dialog, which))
                    .create()
                    .show();
            return;
        }
        // Build and bind the camera use cases
        updateCameraState();
        bindCameraUseCases();
    }

    private void onCameraErrorConfirm(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Does nothing until use cases are bound. Each shot gets a random UUID name in the cache dir,
     * so repeated captures don't overwrite each other. Both callbacks run on executor, not the
     * main thread. A failed save is only logged, and the user gets no feedback.
     */
    private void takePhoto(View view) {
        if (imageCapture != null) {
            // Create output file to hold the image
            File photoFile = new File(outputDir, UUID.randomUUID().toString() + ".jpg");

            // Empty metadata for the saved image
            ImageCapture.Metadata metadata = new ImageCapture.Metadata();

            // Create output file options object which has all of the necessary information for saving a photo
            ImageCapture.OutputFileOptions outputOptions
                    = new ImageCapture.OutputFileOptions.Builder(photoFile)
                    .setMetadata(metadata)
                    .build();

            // Set up image capture listener, which is triggered after photo has been taken
            imageCapture.takePicture(
                    outputOptions,
                    executor,
                    new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onError(ImageCaptureException exception) {
                            Timber.i("Photo capture failed: %s", exception.getMessage());
                        }

                        @Override
                        public void onImageSaved(ImageCapture.OutputFileResults output) {
                            // Play the shutter sound to indicate photo has been taken
                            shutterSound.play(MediaActionSound.SHUTTER_CLICK);

                            // The upload starts from the executor thread. Its results reach the UI
                            // through the observers registered in onCreate.
                            viewModel.uploadPhoto(photoFile);
                        }
                    });
        }

    }

    private void requestCameraProvider() {
        ListenableFuture cameraProviderFuture
                = ProcessCameraProvider.getInstance(CheckCameraActivity.this);

        cameraProviderFuture.addListener(() ->
                onCameraProviderReady(cameraProviderFuture),
                ContextCompat.getMainExecutor(CheckCameraActivity.this)
        );
    }

    private void updateCameraState() {
        // Switching lenses is allowed only when both cameras exist. invalidateOptionsMenu re-runs
        // onCreateOptionsMenu so the item picks up the new value.
        cameraReady = hasFrontCamera() && hasBackCamera();
        invalidateOptionsMenu();
    }

    private void setupListeners() {
        captureButton.setOnClickListener(view -> takePhoto(view));
    }

    private AlertDialog getLoadingDialog() {
        // Built once and reused. Its width is half the default display width, e.g. 1080 px gives
        // 540.
        if (loadingDialog == null) {
            loadingDialog = new MaterialAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT))
                    .setCancelable(false)
                    .create();

            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams attr = loadingDialog.getWindow().getAttributes();
            attr.width = (int) (defaultDisplay.getWidth() * 0.5);
            Timber.i("width->%d", attr.width);
            loadingDialog.getWindow().setAttributes(attr);

        }
        return loadingDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_camera);
        viewModel = new ViewModelProvider(this).get(PhotoUploadViewModel.class);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        previewView = findViewById(R.id.previewView);
        captureButton = findViewById(R.id.captureButton);
        // A single thread runs save callbacks one at a time. It is shut down in onDestroy.
        executor = Executors.newSingleThreadExecutor();
        outputDir = getCacheDir();
        // Wait for the views to be properly laid out
        previewView.post(() -> initCamera());
        // Both observers are tied to this activity's lifecycle, so updates stop once it is
        // destroyed.
        viewModel.getLoading().observe(this, (bLoading) -> showLoading(bLoading));
        viewModel.getUploadResult().observe(this, (photoResp) -> handleResult(photoResp));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to use in action bar
        getMenuInflater().inflate(R.menu.menu_face_detect, menu);
        // cameraReady is false until the provider is ready, so the switch item starts out
        // disabled.
        menu.findItem(R.id.switchCamera).setEnabled(cameraReady);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets an already queued save callback finish.
        executor.shutdown();
        shutterSound.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selected
        if (item.getItemId() == R.id.switchCamera) {
            // Toggles between the front and the back lens. Any other value becomes the front lens.
            lensFacing = (lensFacing == CameraSelector.LENS_FACING_FRONT)
                    ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;

            // Re-bind use cases to update selected camera
            bindCameraUseCases();
        } else {
            return false;
        }
        return true;
    }

}
