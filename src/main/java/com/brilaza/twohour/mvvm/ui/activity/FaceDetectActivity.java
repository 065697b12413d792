/*
 * Runs a face check for the user id and playback position taken from the intent. Each round opens
 * with a non-cancelable tip dialog showing a randomly chosen pose image. Confirming it starts a
 * countdown on the main handler, and when the countdown ends takePhoto saves a JPEG to the cache
 * dir on a single-thread executor and sends it, with the tip number, to viewModel.detectFace. A
 * passed face check calls viewModel.recognize, and that result ends the screen with RESULT_OK.
 * Failures start a new round, log out, or show an exit dialog. Back press is ignored, so the
 * screen only closes through these paths.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import android.content.DialogInterface;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import app.config.UiUtils;
import app.viewmodel.FaceDetectViewModel;

import com.brilaza.twohour.mvvm.model.entity.Resp;

import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Menus;

import java.io.File;
import java.util.Locale;
import java.util.Random;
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

@Deprecated
public class FaceDetectActivity extends AppCompatActivity {
    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    private File outputDir;
    private ExecutorService executor;
    private ImageButton captureButton;
    private Camera camera;
    private Preview preview;
    private PreviewView previewView;
    private FaceDetectViewModel viewModel;

    // Lens facing value passed to the camera selector
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;

    /**
     * Read from the "id" extra; passed to detectFace, recognize and saveVideoState.
     */
    private String userId;
    /**
     * Read from the "pos" extra, default 0. It is passed to the error dialogs, and a value of 0
     * means no video state is saved on exit.
     */
    private int position;
    /**
     * Set in showTipDialog to 0 to 4, the index into tipImages. onImageSaved reads it on the
     * executor thread and sends tipIndex + 1, so index 2 is sent as "3".
     */
    private int tipIndex = 0;

    // Tip images; the chosen index + 1 is sent along with the photo
    private final int[] tipImages = new int[]{
            Drawables.faceTip1,
            Drawables.faceTip2,
            Drawables.faceTip3,
            Drawables.faceTip4,
            Drawables.faceTip5,
    };

    /**
     * True only when the device has both a front and a back camera; it enables the switch menu
     * item.
     */
    private boolean cameraReady;
    private TextView countdownView;

    /**
     * startCountdown resets this to 7. The runnable decrements before showing the value, so it
     * shows 6 down to 0, one per second. The run after 0 takes the photo, about 8 seconds after
     * confirming: 1 s initial delay plus 7 reposts.
     */
    private int countdown = 7; // 7秒倒计时
    private Handler handler = new Handler();
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // If the countdown view is missing, the runnable stops without rescheduling, so no
            // photo is taken.
            if (countdownView != null) {
                countdown--;
                if (countdown >= 0) {
                    countdownView.setText(String.format(Locale.CHINA, "%d秒后开始抓拍", countdown));
                    countdownView.setVisibility(View.VISIBLE);
                    handler.postDelayed(this, 1000);
                } else {
                    // 倒计时结束，拍照
                    takePhoto();
                    countdownView.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Counts consecutive face-check failures that are not network or login errors; a successful
     * check resets it to 0.
     */
    private int failCount;

    private void bindCamera() {
        DisplayMetrics metrics = new DisplayMetrics();
        previewView.getDisplay().getRealMetrics(metrics);
        Timber.d("Screen metrics: %d x %d", metrics.widthPixels, metrics.heightPixels);
        int aspectRatio = 0;
        Timber.d("Preview aspect ratio: %d", aspectRatio);

        // Throws if the provider future has not completed yet. onCameraProviderReady assigns the
        // provider before its own call here; the menu switch calls this directly.
        if (cameraProvider == null) {
            throw new IllegalStateException("Camera initialization failed.");
        }
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        preview = new Preview.Builder()
                .setTargetAspectRatio(aspectRatio)
                .build();

        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(1)
                .setTargetAspectRatio(aspectRatio)
                .build();

        // Unbinding first lets a lens switch replace the previous preview and capture use cases
        // instead of adding to them.
        cameraProvider.unbindAll();

        try {
            camera = cameraProvider.bindToLifecycle(FaceDetectActivity.this,
                    cameraSelector, preview, imageCapture);
            if (preview != null) {
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
            }
        } catch (Exception ex) {
            // Binding errors, such as no camera for the selected lens facing, are only logged.
            // Since unbindAll already ran, no camera stays bound.
            Timber.e(ex, "Use case binding failed");
        }
    }

    /**
     * Both camera checks return false until the provider is set, so cameraReady stays false before
     * then.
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

    /**
     * Starts a new round through the tip dialog instead of capturing at once.
     */
    private void onCaptureClick(View view) {
        showTipDialog();
    }

    /**
     * Reached through previewView.post in initView. The view must be attached first, because
     * bindCamera reads previewView.getDisplay, which is null before attachment.
     */
    private void initCamera() {
        requestCameraProvider();
    }

    /**
     * A null resp is treated as a network failure. Only network errors pass the current position
     * to the error dialog. On other failures a toast is shown, and the tip dialog starts another
     * round; the exit dialog appears from the third one in a row.
     */
    private void onFaceCheckResult(Resp resp) {
        if (resp != null) {
            UiUtils.showToast(resp.resMsg);
            if (resp.isSuccess()) {
                failCount = 0;
                // Resets the failure streak; the recognize result arrives in onSaveResult.
                viewModel.recognize(userId);
            } else {
                if (resp.isNeedLogin()) {
                    viewModel.logout(true);
                } else if (resp.isNetError()) {
                    showErrorDialog(resp.resMsg + "," + "人脸对比失败。请网络连接正常时恢复当前学习，点击退出", position);
                } else {
                    // The pre-increment makes the third failure in a row the one that exits.
                    // Passing 0 as the position skips saveVideoState.
                    if (++failCount >= 3) {
                        showErrorDialog("您已经连续三次未通过人脸在线检测，点击退出", 0);
                    } else {
                        showTipDialog();
                    }
                }
            }
            return;
        }

        showErrorDialog("检测到网络故障，人脸对比失败。请网络连接正常时恢复当前学习，点击退出", position);
    }

    /**
     * Confirming the missing-photos notice starts a new capture round.
     */
    private void onPicNotEnoughConfirm(DialogInterface dialog, int which) {
        showTipDialog();
    }

    /**
     * Success clears the view model state and returns RESULT_OK. A null resp counts as a network
     * failure and keeps the position. Failures that are not login, network or missing-photo errors
     * only show a toast and start no new round.
     */
    private void onSaveResult(Resp resp) {
        if (resp != null) {
            if (resp.isSuccess()) {
                Timber.d("onResponse: %s", resp.resMsg);
                Toast.makeText(getApplication(), resp.resMsg, Toast.LENGTH_SHORT).show();
                viewModel.clearState();
                setResult(RESULT_OK);
                finish();
            } else {
                if (resp.isNeedLogin()) {
                    viewModel.logout(true);
                } else if (resp.isNetError()) {
                    showErrorDialog(resp.resMsg + "，" + "保存学时失败。请网络连接正常时恢复当前学习，点击退出", position);
                } else if (resp.isPicNotEnough()) {
                    new MaterialAlertDialogBuilder(FaceDetectActivity.this)
                            .setTitle("温馨提示")
                            .setMessage("检测到您的人脸对比照片不足，请补拍")
                            .setCancelable(false)
                            .setPositiveButton("确定",
                                    (dialog, which) -> onPicNotEnoughConfirm(dialog, which))
                            .create()
                            .show();
                } else {
                    UiUtils.showToast(resp.resMsg);
                }
            }
            return;
        }

        showErrorDialog("检测到网络故障，保存学时失败。请网络连接正常时恢复当前学习，点击退出", position);
    }

    /**
     * The camera cannot be used, so the only way out of the error dialog is closing the screen.
     */
    private void onCameraErrorConfirm(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Left empty so the back button cannot close the screen mid-check.
     */
    @Override
    public void onBackPressed() {
    }

    private void initView() {
        countdownView = findViewById(Ids.countdownText);

        Toolbar toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        captureButton = findViewById(Ids.captureButton);
        captureButton.setOnClickListener(view -> onCaptureClick(view));

        previewView = findViewById(Ids.previewView);

        executor = Executors.newSingleThreadExecutor();
        outputDir = getCacheDir();

        // Wait for the views to be properly laid out
        previewView.post(() -> initCamera());

        // Both observers use the activity as lifecycle owner, so results are delivered only while
        // it is started. initView must run after viewModel is assigned.
        viewModel.getFaceDetectResult().observe(this,
                (resp) -> onFaceCheckResult(resp));
        viewModel.getRecognizeResult().observe(this,
                (resp) -> onSaveResult(resp));
    }

    /**
     * Runs on the main executor once the provider future completes. The front lens is preferred,
     * then the back lens. On failure a non-cancelable dialog closes the screen, and camera setup
     * is skipped.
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
            new MaterialAlertDialogBuilder(FaceDetectActivity.this)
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
        bindCamera();
    }

    /**
     * Dismisses the tip first so the preview is visible during the countdown.
     */
    private void onTipConfirmClick(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
        startCountdown();
    }

    /**
     * The position parameter hides the field. A nonzero value saves the playback position for
     * userId before the screen closes with RESULT_OK.
     */
    private void onNetErrorConfirm(int position, DialogInterface dialog, int which) {
        if (position != 0) {
            viewModel.saveVideoState(userId, position);
        }
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: the view model must exist before initView observes it, and showTipDialog
        // needs captureButton from initView.
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityFaceDetect);
        viewModel = new ViewModelProvider(this).get(FaceDetectViewModel.class);
        userId = getIntent().getStringExtra("id");
        position = getIntent().getIntExtra("pos", 0);
        initView();
        showTipDialog();
    }

    private void requestCameraProvider() {
        ListenableFuture cameraProviderFuture
                = ProcessCameraProvider.getInstance(FaceDetectActivity.this);

        cameraProviderFuture.addListener(() ->
                onCameraProviderReady(cameraProviderFuture),
                ContextCompat.getMainExecutor(FaceDetectActivity.this)
        );
    }

    /**
     * The position is forwarded to onNetErrorConfirm when the only button is pressed; passing 0
     * closes without saving state.
     */
    private void showErrorDialog(String message, int position) {
        new MaterialAlertDialogBuilder(FaceDetectActivity.this)
                .setTitle("温馨提示")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定",
                        (dialog, which) -> onNetErrorConfirm(position, dialog, which))
                .create()
                .show();
    }

    /**
     * The first tick runs 1000 ms after confirming.
     */
    private void startCountdown() {
        countdown = 7;
        handler.postDelayed(countdownRunnable, 1000); // 1000ms后开始倒计时
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again and pick up the new cameraReady
     * value.
     */
    private void updateCameraState() {
        cameraReady = hasFrontCamera() && hasBackCamera();
        invalidateOptionsMenu();
    }

    /**
     * Hides the capture button for the round. nextInt(5) gives 0 to 4, matching the five entries
     * of tipImages. The dialog cannot be cancelled, so only its confirm button continues, by
     * starting the countdown.
     */
    public void showTipDialog() {
        captureButton.setVisibility(View.INVISIBLE);

        tipIndex = new Random().nextInt(5);
        View convertView = getLayoutInflater().inflate(Layouts.dialogFaceTip, null);
        ImageView tipImageView = convertView.findViewById(Ids.tipImage);
        Button confirmButton = convertView.findViewById(Ids.confirmButton);
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(this)
                .setView(convertView)
                .setCancelable(false)
                .create();
        tipImageView.setImageResource(tipImages[tipIndex]);
        confirmButton.setOnClickListener(view -> onTipConfirmClick(alertDialog, view));
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to use in action bar
        getMenuInflater().inflate(Menus.camera, menu);
        // The switch item is enabled only when both lenses exist, as computed in
        // updateCameraState.
        menu.findItem(Ids.switchCamera).setEnabled(cameraReady);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the countdown keeps takePhoto from firing after destruction. shutdown lets
        // queued executor tasks finish but accepts no new ones.
        handler.removeCallbacks(countdownRunnable);
        executor.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selected
        if (item.getItemId() == Ids.switchCamera) {
            // Toggles between front and back; any other value becomes front.
            lensFacing = (lensFacing == CameraSelector.LENS_FACING_FRONT)
                    ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;

            // Re-bind use cases to update selected camera
            bindCamera();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Does nothing if no camera has been bound yet, and no new round starts. Each shot gets a
     * unique UUID file name in the cache dir.
     */
    public void takePhoto() {
        if (imageCapture != null) {
            // Create output file to hold the image
            final File photoFile = new File(outputDir, UUID.randomUUID().toString() + ".jpg");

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
                            // Capture callbacks run on the executor thread, so the dialog for the
                            // retry round is posted to the UI thread.
                            runOnUiThread(() -> showTipDialog());
                        }

                        @Override
                        public void onImageSaved(ImageCapture.OutputFileResults output) {
                            // Play the shutter sound to indicate photo has been taken
                            new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);

                            // Runs on the executor thread and sends the 1-based tip number as a
                            // string with the saved file path; the face result comes back through
                            // getFaceDetectResult.
                            viewModel.detectFace(String.valueOf((tipIndex + 1)), userId,
                                    photoFile.getAbsolutePath());
                        }
                    });
        }
    }
}
