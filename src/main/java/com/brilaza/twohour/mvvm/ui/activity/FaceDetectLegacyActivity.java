/*
 * Shows a prompt dialog for one randomly chosen finger, counts down, then takes one photo with
 * CameraX and returns it to the caller. onCreate builds the views, waits until the preview is
 * attached before setting up the camera, and opens the dialog. A main-thread Handler drives two
 * one-second tickers: the first closes the dialog, and the second counts down to the capture.
 * Camera setup gets the ProcessCameraProvider asynchronously, picks a lens, and binds a preview
 * plus an ImageCapture to this activity's lifecycle, binding again whenever the lens is switched.
 * The activity sets its result and finishes after a saved photo, after a capture error, or after
 * the camera-error dialog is confirmed.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.brilaza.twohour.R;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ui.dialog.ThemedAlertDialogBuilder;
import logging.Logger;

/**
 * 手指采集-只拍照，不考虑人脸检测和活体判断
 */
public class FaceDetectLegacyActivity extends AppCompatActivity {

    static {
        // Lets AppCompat inflate vector drawable resources on older platform versions; it runs
        // once, when the class is loaded.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private PreviewView previewView;
    private Camera camera;
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private ImageCapture imageCapture;

    private ExecutorService cameraExecutor;
    private boolean cameraReady;
    /**
     * Starts on the front lens; onCameraProviderReady switches to the back lens only when no front
     * camera exists, and the menu item toggles it.
     */
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;

    private int fingerIndex = 0;
    /**
     * Indexed by fingerIndex, from 0 to 4, and the position plus one is the finger number returned
     * to the caller: index 2 shows the middle-finger icon and returns "3".
     */
    private final int[] fingerImages = {R.drawable.ic_thumb, R.drawable.ic_index_finger, R.drawable.ic_middle_finger,
            R.drawable.ic_ring_finger, R.drawable.ic_little_finger};

    /**
     * Each counter is decremented before it is shown. The dialog therefore shows 9 down to 0 and
     * closes on the tick that reaches -1, about 11 seconds after it opens. The capture text shows
     * 6 down to 0 and the photo is taken on the eighth tick. Neither counter is reset anywhere.
     */
    private int closeCountdown = 10, captureCountdown = 7;
    private TextView dialogCountdownText, captureCountdownText;

    // 缓存目录
    private File cacheDir;

    /**
     * Volatile because it is assigned on the camera executor thread in onImageSaved and read on
     * the main thread in onDestroy.
     */
    private volatile MediaActionSound shutterSound;

    private Handler handler = new Handler();
    /**
     * Does nothing once the dialog is gone or no longer showing, so a queued tick after a manual
     * dismiss is harmless. On the tick that passes zero it dismisses the dialog, clears the field
     * and hands over to the capture countdown.
     */
    private Runnable dialogCloseTicker = new Runnable() {
        @Override
        public void run() {
            if (dialog != null && dialog.isShowing() && dialogCountdownText != null) {
                if (--closeCountdown >= 0) {
                    dialogCountdownText.setText(String.format(Locale.CHINA, "%d秒后关闭", closeCountdown));
                    handler.postDelayed(dialogCloseTicker, 1000);
                }
                else{
                    dialog.dismiss();
                    dialog = null;
                    startCaptureCountdown(); // 弹窗关闭后开始抓拍倒计时
                }
            }
        }
    };
    /**
     * Posts itself again every second until the counter drops below zero, then calls takePhoto
     * once and hides the countdown label instead of posting again.
     */
    private Runnable captureTicker = new Runnable() {
        @Override
        public void run() {
            if (captureCountdownText != null) {
                if (--captureCountdown >= 0) {
                    captureCountdownText.setText(String.format(Locale.CHINA, "%d秒后开始抓拍", captureCountdown));
                    captureCountdownText.setVisibility(View.VISIBLE);
                    handler.postDelayed(captureTicker, 1000);
                } else {
                    takePhoto();
                    captureCountdownText.setVisibility(View.GONE);
                }
            }
        }
    };

    // dialog
    private Dialog dialog;

    private void initView(){
        captureCountdownText = findViewById(R.id.countdownTimer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        previewView = findViewById(R.id.cameraPreView);

        cameraExecutor = Executors.newSingleThreadExecutor();
        cacheDir = getCacheDir();

        // post defers camera setup until the preview is attached, so previewView.getDisplay() in
        // bindCameraUseCases returns a display rather than null.
        previewView.post(() -> onPreviewLaidOut());

        // 初始化当前手指
        Random random = new Random();
        // nextInt(5) yields 0 to 4, one value for each entry of fingerImages.
        fingerIndex = random.nextInt(5);
    }

    /**
     * Builds a new Preview and ImageCapture for the current lensFacing and binds them to this
     * activity's lifecycle. It is called once the provider is available and again on each lens
     * switch. The screen metrics are only logged: both use cases are fixed at 4:3, so the preview
     * and the photo share one framing.
     */
    private void bindCameraUseCases() {
        DisplayMetrics metrics = new DisplayMetrics();
        previewView.getDisplay().getRealMetrics(metrics);
        Logger.debug("Screen metrics: %d x %d", metrics.widthPixels, metrics.heightPixels);

        int screenAspectRatio = AspectRatio.RATIO_4_3;
        Logger.debug("Preview aspect ratio: %d", screenAspectRatio);

        // A null provider means onCameraProviderReady has not succeeded yet. The menu path cannot
        // reach this, because the switch item stays disabled until cameraReady, which needs a
        // non-null provider.
        if (cameraProvider == null){
           throw new IllegalStateException("Camera initialization failed.");
        }

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        // Preview
        preview = new Preview.Builder()
                .setTargetAspectRatio(screenAspectRatio)
                .build();
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(screenAspectRatio)
                .build();
        // Unbinds the use cases bound for the previous lens, so the new pair replaces them instead
        // of being added alongside.
        cameraProvider.unbindAll();

        try {
            // A binding failure is only logged; in that case no surface provider is connected and
            // the preview stays blank.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
            if (preview != null)
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
        } catch (Exception ex) {
            Logger.logThrowableWithMessage(ex, "Use case binding failed");
        }
    }

    private void initCameraProvider() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so onCameraProviderReady can touch views,
        // dialogs and the menu directly.
        cameraProviderFuture.addListener(() -> onCameraProviderReady(cameraProviderFuture),
                ContextCompat.getMainExecutor(this));
    }

    private void onPreviewLaidOut() {
        initCameraProvider();
    }

    private boolean hasBackCamera() {
        return cameraProvider == null ? false : cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    private boolean hasFrontCamera() {
        return cameraProvider == null ? false : cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
    }

    private void updateCameraState() {
        // Enables the switch item only when both a back and a front camera exist;
        // invalidateOptionsMenu makes onCreateOptionsMenu run again to apply the new state.
        cameraReady = hasBackCamera() && hasFrontCamera();
        invalidateOptionsMenu();
    }

    /**
     * Gets the provider and prefers the front lens, falling back to the back lens; with neither,
     * lensFacing keeps its front default. On failure it shows a non-cancelable dialog whose only
     * button finishes the activity, and it returns before any binding.
     */
    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            cameraProvider = cameraProviderFuture.get();

            if (hasFrontCamera()) {
                lensFacing = CameraSelector.LENS_FACING_FRONT;
            } else if (hasBackCamera()) {
                lensFacing = CameraSelector.LENS_FACING_BACK;
            }
        } catch (InterruptedException | ExecutionException ex) {
            Logger.logThrowable(ex);
            new ThemedAlertDialogBuilder(FaceDetectLegacyActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出")
                    .setCancelable(false)
                    .setPositiveButton("确定", (dialogInterface, i) -> onExitConfirmed(dialogInterface, i))
                    .create()
                    .show();
            return;
        }

        updateCameraState();
        bindCameraUseCases();
    }

    private void onExitConfirmed(DialogInterface dialogInterface, int i) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // 禁止用户退出
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detect);

        // 初始化
        initView();

        // The dialog opens straight away, without waiting for the camera; binding goes on in
        // parallel through the posted preview callback.
        showCaptureDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_face_detect, menu);
        MenuItem item = menu.findItem(R.id.switchCamera);
        // Reads cameraReady from the last updateCameraState call; it stays false until the
        // provider is available, keeping the switch item disabled.
        item.setEnabled(cameraReady);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both tickers stops queued callbacks from touching the dialog or views after
        // destruction.
        handler.removeCallbacks(captureTicker);
        handler.removeCallbacks(dialogCloseTicker);
        // shutdown accepts no new tasks but lets an image save already queued run to completion.
        cameraExecutor.shutdown();
        if (shutterSound != null) {
            shutterSound.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.switchCamera) {
            // Toggles between the two lenses; bindCameraUseCases then rebuilds and binds the use
            // cases for the new lens.
            if (lensFacing == CameraSelector.LENS_FACING_FRONT)
                lensFacing = CameraSelector.LENS_FACING_BACK;
            else
                lensFacing = CameraSelector.LENS_FACING_FRONT;
            bindCameraUseCases();

            return true;
        }
        return false;
    }

    private void startDialogCountdown(){
        handler.postDelayed(dialogCloseTicker, 1000);
    }

    private void startCaptureCountdown(){
        handler.postDelayed(captureTicker, 1000);
    }

    /**
     * 显示指纹提示信息
     */
    public void showCaptureDialog(){
        View dialogView = getLayoutInflater()
                .inflate(R.layout.legacy_camera_dialog2, null);
        dialogCountdownText = dialogView.findViewById(R.id.dialogCountdownTimer);
        ImageView fingerImg = dialogView.findViewById(R.id.iv_finger);
        Button btn_cancel = dialogView.findViewById(R.id.btn_cancel);

        // initView sets fingerIndex before onCreate calls this method, so the icon shown matches
        // the finger number returned later.
        fingerImg.setImageResource(fingerImages[fingerIndex]);
        dialogCountdownText.setText("10秒后关闭");

        // 添加点击关闭和自动关闭图标
        btn_cancel.setOnClickListener((view) -> onRetryClicked(view));
        dialog = new ThemedAlertDialogBuilder(FaceDetectLegacyActivity.this)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        dialog.show();

        // 开始10秒倒计时关闭
        startDialogCountdown();
    }

    /**
     * Skips the rest of the dialog countdown: it dismisses the dialog if it is still showing,
     * cancels the pending close tick and starts the capture countdown at once. The dialog field is
     * left set, but dialogCloseTicker stops anyway because isShowing is false.
     */
    private void onRetryClicked(View view){
        Dialog currentDialog = dialog;
        if(currentDialog != null && currentDialog.isShowing()){
            currentDialog.dismiss();
        }
        handler.removeCallbacks(dialogCloseTicker);

        // 开始拍照的倒计时
        startCaptureCountdown(); // 7s后自动抓拍
    }

    /**
     * 拍照
     */
    public void takePhoto(){
        // Does nothing when the use cases were never built. Each capture writes to a new
        // UUID-named JPEG in the app cache directory, and both callbacks run on cameraExecutor,
        // not the main thread.
        if (imageCapture != null) {
            // 每次都重新创建文件，避免重复获取同一路径文件（无论是删除还是文件内容覆盖，均不用在对图片做处理）
            File file = new File(cacheDir, UUID.randomUUID() + ".jpg");
            ImageCapture.Metadata metadata = new ImageCapture.Metadata();
            ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).setMetadata(metadata).build();

            imageCapture.takePicture(outputFileOptions, cameraExecutor, new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                    // 拍照结束,播放音效
                    shutterSound = new MediaActionSound();
                    shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                    // 返回照片路径给Activity
                    Intent intent = new Intent();
                    // fingerIndex + 1 gives a 1-based finger number as a string, from "1" for the
                    // thumb icon to "5" for the little finger icon.
                    intent.putExtra("currentFingers", String.valueOf(fingerIndex + 1));
                    intent.putExtra("imgPath", file.getAbsolutePath());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                @Override
                public void onError(@NonNull ImageCaptureException exception) {
                    Logger.error("Photo capture failed: %s", exception.getMessage());
                    // A capture error returns RESULT_CANCELED with no extras, so the caller gets
                    // neither a path nor a finger number.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }
}
