/*
 * Runs a camera-based liveness check. Modes from the view model choose a spoken and written prompt
 * and the capture timing. CameraX shows a preview, feeds analysis frames to an ML Kit face
 * detector and takes still shots, and a countdown starts the shots only once a face has been seen.
 * The shots are sent as Base64 strings to register, then recognize. Recognize results advance to
 * the next mode, reload the modes, or finish with RESULT_OK once enough checks pass. Camera start
 * and the first countdown happen only after the permission checks pass, and the handler and
 * single-thread executor carry the timed and background work that shares these fields.
 */
package com.edu.twohour.mvvm.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.Image;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.R;
import com.edu.twohour.model.entity.LivenessModeBean;
import com.edu.twohour.model.entity.MyAudio;
import com.edu.twohour.model.entity.RecognizeResultBean;
import com.edu.twohour.model.entity.VideoInfo;
import com.edu.twohour.mvvm.ui.widget.MaskView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import util.BitmapToBase64;
import util.ToastUtil;

import log.Logger;

import viewmodel.LivenessViewModel;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Startup runs onCreate, then initView, then a post on the preview view, then
 * checkPermissionsAndStart, which starts the camera and the first countdown together; the loaded
 * liveness modes restart the prompt and countdown later.
 */
@Deprecated
@Route(path = "/2h/faceDetectTest")
public class FaceDetectTest2Activity extends AppCompatActivity {

    /**
     * Observed in initView; it supplies the liveness modes and the register, recognize and loading
     * results as LiveData.
     */
    private LivenessViewModel viewModel;

    /**
     * Starts as front, but startCamera prefers front and falls back to back, and the menu toggles
     * it before rebinding.
     */
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;

    private PreviewView previewView;
    /**
     * Single thread that runs both the analysis frames and the in-memory capture callbacks; it is
     * shut down in onDestroy.
     */
    private ExecutorService executor;
    /**
     * Created during field initialisation on the thread building the activity; it runs countdown
     * ticks and capture retries, and onDestroy clears it.
     */
    private Handler handler = new Handler();
    private FaceDetector faceDetector;

    /**
     * Stays null until bindUseCases runs and is replaced on every rebind; while it is null,
     * captureAndRecognize does nothing.
     */
    private ImageCapture imageCapture;
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private Camera camera;

    /**
     * Values 1 and 2 pick a stageAudios entry, 3 picks a tipAudios entry, and 0 or 4 and above
     * hide the tip.
     */
    private int stage = 0;
    /**
     * 给出的微动作引起说明语音index
     */
    private int audioIndex = -1;

    private ArrayList<Integer> captureDelays = new ArrayList<>();


    private TextView tipText;
    private View contentView;
    private MaskView maskView;
    private TextView countdownText;


    /**
     * Indexed by stage minus one in showStage, so only stages 1 and 2 read it.
     */
    private MyAudio[] stageAudios = {
            new MyAudio(R.raw.stage1_tip, R.string.stage1_tip),
            new MyAudio(R.raw.stage2_tip, R.string.stage2_tip)
    };

    /**
     * 微动作下需要给出的说明
     */
    private MyAudio[] tipAudios = {
            new MyAudio(R.raw.action1_tip, R.string.action1_tip),
            new MyAudio(R.raw.action2_tip, R.string.action2_tip)
            , new MyAudio(R.raw.action3_tip, R.string.action3_tip)
    };


    private TextView logView;

    private AlertDialog loadingDialog;

    /**
     * One pool shared by every prompt; each showStage call loads a clip into it and replaces its
     * load listener, and onDestroy releases it.
     */
    private SoundPool soundPool = new SoundPool.Builder().setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
            .setMaxStreams(20)
            .build();

    /**
     * Ticks every 100 ms. For a first interval of 3000 ms, the reset gives 3100, and the first
     * tick 1000 ms after scheduling shows 3. Ticks keep counting down to 0, and the tick after
     * that, about 4100 ms after scheduling, hides the text and starts a capture.
     */
    private class CountdownTask implements Runnable {

        /**
         * Before any reset, the first tick drops this below zero and captures at once.
         */
        private int countdownMs = 1;

        /**
         * Reads the head of captureIntervals without removing it. The input box path throws
         * NumberFormatException on empty or non-numeric text.
         */
        public void resetCountdown() {
            //优先取第一个抓拍间隔+100，否则取输入框中的延时
            if (captureIntervals == null || captureIntervals.isEmpty()) {
                countdownMs = Integer.parseInt(delayInput.getText().toString());
            } else {
                countdownMs = captureIntervals.get(0) + 100;
            }
        }

        @Override
        public void run() {
            if (countdownText != null) {
                countdownMs -= 100;
                if (countdownMs >= 0) {
                    // Integer division shows whole seconds, so 2900 ms displays as 2.
                    countdownText.setText(String.format(Locale.CHINA, "%d秒后开始抓拍", countdownMs / 1000));
                    countdownText.setVisibility(View.VISIBLE);
                    // Re-posts the single shared task, so scheduleCountdown can cancel it with one
                    // removeCallbacks.
                    handler.postDelayed(countdownTask, 100);
                } else {
                    countdownText.setVisibility(View.GONE);
                    // The capture itself still waits for a detected face before shooting.
                    captureAndRecognize();
                }
            }
        }
    }

    /**
     * Kept as one instance so removeCallbacks in scheduleCountdown cancels any tick still pending.
     */
    private CountdownTask countdownTask = new CountdownTask();

    private EditText delayInput;

    private ArrayList<File> capturedFiles = new ArrayList<>();
    /**
     * Set by the detector listener from the latest processed frame and read by captureAndRecognize
     * to decide whether to shoot.
     */
    private boolean faceDetected = false;
    /**
     * Reset just before register and again on its response, so each log line in logView shows the
     * milliseconds spent in one request.
     */
    private long startTime = 0;
    private String lastImageData;
    /**
     * -1 means not yet set. The first successful mode load copies checkMode here, and each
     * recognize result of 1 subtracts one.
     */
    private int remainingChecks = -1;
    private VideoInfo videoInfo;
    private int failCount;
    /**
     * Starts as the video's id or a millisecond timestamp string, then is replaced by register's
     * response data and passed to recognize.
     */
    private String courseWareId;
    //微动作信息
    private List<LivenessModeBean.LivenessModeVosDTO> livenessModes = new ArrayList<>();
    /**
     * Base64 shots for the current mode, cleared whenever a mode starts.
     */
    private List<String> capturedImages = new ArrayList<>();
    /**
     * Gaps in milliseconds between successive capture times; the head sets the countdown length,
     * and each capture removes one as the delay before the next shot.
     */
    private List<Integer> captureIntervals = new ArrayList<>();
    /**
     * Number of shots collected before register is called; a value of 0 or less registers after
     * every shot.
     */
    private int captureCount = 1;
    private boolean canSwitchCamera;
    /**
     * Code of the current mode, sent with register.
     */
    private int livenessCode = -1;

    private static void onIntentResult(ActivityResult result) {
        result.getResultCode();
    }

    /**
     * Counts as granted only if every requested entry is true, then reruns the whole check, which
     * verifies the camera permission again.
     */
    private void onStoragePermissionResult(Map<String, Boolean> result) {
        boolean granted = true;
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (!entry.getValue()) granted = false;
        }
        if (granted) {
            checkPermissionsAndStart();
        } else {
            ToastUtil.show("请打开相机、以及文件读写权限");
        }
    }

    /**
     * Same all-entries rule as the storage result, with a camera-specific toast on denial.
     */
    private void onCameraPermissionResult(Map<String, Boolean> o) {
        boolean granted = true;
        for (Map.Entry<String, Boolean> entry : o.entrySet()) {
            if (!entry.getValue()) granted = false;
        }
        if (granted) {
            checkPermissionsAndStart();
        } else {
            ToastUtil.show("请打开相机权限");
        }
    }

    /**
     * Launchers are registered as field initialisers because the Activity Result API requires
     * registration before the activity is started.
     */
    private ActivityResultLauncher<String[]> storagePermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(), this::onStoragePermissionResult);

    private ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), FaceDetectTest2Activity::onIntentResult);

    private ActivityResultLauncher<String[]> cameraPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(), this::onCameraPermissionResult);

    private ArrayList<String> imagePaths = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sample_camerax_face);
        // The detector is built before initView so it exists before any analysis frame can arrive.
        FaceDetectorOptions options =
                new FaceDetectorOptions.Builder()
                        .setContourMode(2)
                        .setClassificationMode(2)
                        .setLandmarkMode(2)
                        .setPerformanceMode(1)
                        .build();

        faceDetector = FaceDetection.getClient(options);

        stage = 1;
        viewModel = new ViewModelProvider(this).get(LivenessViewModel.class);
        // Without the "info" extra, a timestamp serves as the id until register returns one.
        videoInfo = getIntent().getParcelableExtra("info");
        if (videoInfo != null) {
            courseWareId = videoInfo.courseWareId;
        } else {
            courseWareId = System.currentTimeMillis() + "";
        }
        // Runs after the view model exists because initView observes its LiveData and starts the
        // first mode load.
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera, menu);
        MenuItem item = menu.findItem(R.id.menu_camera_switch);
        item.setEnabled(canSwitchCamera);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_camera_switch) {
            if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                lensFacing = CameraSelector.LENS_FACING_BACK;
            } else {
                lensFacing = CameraSelector.LENS_FACING_FRONT;
            }
            bindUseCases();
            return true;
        }
        return false;
    }

    /**
     * Built once and reused: transparent, not cancelable, and half the display width, for example
     * 540 px on a 1080 px wide display.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new MaterialAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading)
                    .setBackground(new ColorDrawable(0x00000000))
                    .setCancelable(false)
                    .create();
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = loadingDialog.getWindow().getAttributes();
            params.width = (int) (display.getWidth() * 0.5);
            Logger.info("width->%d", params.width);
            loadingDialog.getWindow().setAttributes(params);
        }
        return loadingDialog;
    }

    private void initView() {
        // The views are looked up before any observer or camera callback can touch them.
        logView = (TextView) findViewById(R.id.timingLogView);
        delayInput = (EditText) findViewById(R.id.delayInput);
        findViewById(R.id.stage1Btn).setOnClickListener(this::onStage1Click);
        findViewById(R.id.stage2Btn).setOnClickListener(this::onStage2Click);
        findViewById(R.id.stage3Btn).setOnClickListener(this::onStage3Click);
        findViewById(R.id.stage3Btn1).setOnClickListener(this::onStage3AltClick);
        findViewById(R.id.stage3Btn2).setOnClickListener(this::onStage3ThirdClick);
        contentView = findViewById(R.id.content);
        maskView = (MaskView) findViewById(R.id.maskView);
        tipText = (TextView) findViewById(R.id.tipText);
        countdownText = (TextView) findViewById(R.id.countdown);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        previewView = (PreviewView) findViewById(R.id.activity_camerax_previewView);
        executor = Executors.newSingleThreadExecutor();
        // Posting waits until the preview view is attached, so permission checks and camera
        // binding start with a usable surface provider.
        previewView.post(this::onPreviewReady);

        // Observers are attached before loadLivenessModes so its response is delivered here.
        viewModel.getRegisterResult().observe(this, this::handleRegisterResponse);
        viewModel.getRecognizeResult().observe(this, this::handleRecognizeResponse);
        viewModel.getLoading().observe(this, this::showLoading);
        viewModel.getLivenessModes().observe(this, this::handleLivenessModes);

        viewModel.loadLivenessModes();
    }

    /**
     * Only successful responses are handled; a failure leaves the current state unchanged. An
     * empty mode list makes remove(0) throw IndexOutOfBoundsException.
     */
    private void handleLivenessModes(Resp<LivenessModeBean> response) {
        if (response.success) {
            livenessModes.clear();
            livenessModes.addAll(response.data.livenessModeVos);
            //这个次数只在第一次启动代表了要成功几次，后面不需要再次更新了
            if (remainingChecks == -1) remainingChecks = response.data.checkMode;
            startLivenessMode(livenessModes.remove(0));
        }
    }

    /**
     * hide keeps the dialog for reuse; it is dismissed only in onDestroy.
     */
    private void showLoading(Boolean show) {
        if (show) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().hide();
        }
    }

    /**
     * Result 0 polls recognize again with no delay. Result 1 counts a pass and finishes when none
     * remain. Otherwise it falls through into case 2, which starts the next queued mode or reloads
     * the list. A failed response shows a dialog whose button closes the activity.
     */
    private void handleRecognizeResponse(Resp<RecognizeResultBean> response) {
        logView.setText(logView.getText().toString() + "查结果：" + (System.currentTimeMillis() - startTime) + "\n");

        if (response.success) {
            switch (response.data.result) {
                case 0:
                    viewModel.queryRecognizeResult(courseWareId);
                    break;
                case 1:
                    tipText.setText("识别成功");
                    remainingChecks -= 1;
                    if (remainingChecks <= 0) {
                        viewModel.completeCheck();
                        setResult(RESULT_OK);
                        finish();
                        // This break sits inside the if, so a pass with checks still remaining
                        // continues into case 2.
                        break;
                    }
                case 2:
                    if (livenessModes.size() > 0) {
                        startLivenessMode(livenessModes.remove(0));
                    } else {
                        viewModel.loadLivenessModes();
                    }
                    break;
            }
        } else {
            // Incremented only on failed recognize responses.
            failCount++;
            showErrorDialog(response.message, this::onRecognizeErrorClick);
        }
    }

    private void onRecognizeErrorClick(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * captureTime holds cumulative seconds separated by commas. For "1,2.5,4", the times in ms are
     * 1000, 2500 and 4000, which become gaps of 1000, 1500 and 1500, and captureCount becomes 3.
     * With a null or empty string, the previous gaps and count stay.
     */
    private void startLivenessMode(LivenessModeBean.LivenessModeVosDTO modeBean) {
        try {
            capturedImages.clear();
            String time = modeBean.captureTime;
            if (time != null && !time.isEmpty()) {
                captureIntervals.clear();
                String[] captureTimes = time.split(",");
                int last = 0;
                for (String captureTime : captureTimes) {
                    // Fractional seconds are truncated to whole milliseconds by the int cast.
                    int milliseconds = (int) (1000 * Double.parseDouble(captureTime));
                    captureIntervals.add(milliseconds - last);
                    last = milliseconds;
                }
                captureCount = captureIntervals.size();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // In finally, so the prompt and countdown start even when captureTime cannot be
            // parsed.
            applyLivenessCode(modeBean.code);
        }
    }

    /**
     * Codes 2 and 3 map to stages 1 and 2. Codes 4, 1 and 5 map to stage 3 with tip 0, 1 and 2.
     * Any other code only records itself and schedules no countdown.
     */
    private void applyLivenessCode(int code) {
        livenessCode = code;
        switch (code) {
            case 4:
                showStage(3, 0);
                break;
            case 2:
                showStage(1, -1);
                break;
            case 3:
                showStage(2, -1);
                break;
            case 1:
                showStage(3, 1);
                break;
            case 5:
                showStage(3, 2);
                break;
        }
    }

    /**
     * A successful response's data becomes the id passed to recognize. A failure shows no dialog
     * and moves on to the next mode or reloads the list.
     */
    private void handleRegisterResponse(Resp<String> response) {
        logView.setText(logView.getText().toString() + "注册：" + (System.currentTimeMillis() - startTime) + "\n");
        startTime = System.currentTimeMillis();
        if (response.success) {
            courseWareId = response.data;
            viewModel.recognize(courseWareId);
        } else {
            if (!livenessModes.isEmpty()) {
                startLivenessMode(livenessModes.remove(0));
            } else {
                viewModel.loadLivenessModes();
            }
        }
    }

    /**
     * The stage buttons call showStage directly and change neither livenessCode nor the capture
     * gaps.
     */
    private void onStage1Click(View view) {
        showStage(1, -1);
    }

    private void onStage2Click(View view) {
        showStage(2, -1);
    }

    private void onStage3Click(View view) {
        showStage(3, 0);
    }

    private void onStage3AltClick(View view) {
        showStage(3, 1);
    }

    private void onStage3ThirdClick(View view) {
        showStage(3, 2);
    }

    private void onPreviewReady() {
        checkPermissionsAndStart();
    }

    /**
     * The camera permission is checked first, and storage only below Android 11. Each missing
     * permission shows an explanation whose button launches the request, and the result handlers
     * call back here until everything is granted.
     */
    public void checkPermissionsAndStart() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("请允许App使用相机权限")
                    .setMessage("用于获取拍照场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cameraPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
                        }
                    })
                    .show();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle("请允许App使用存储权限")
                        .setMessage("用于获取相册图片等场景")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                storagePermissionLauncher.launch(new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            }
                        })
                        .show();
                return;
            }
        }

        // startCamera binds asynchronously while the countdown starts at once; if imageCapture is
        // still null when the countdown ends, nothing is captured and no retry is scheduled.
        startCamera();
        scheduleCountdown();

    }


    /**
     * Stages 1 and 2 read stageAudios, stage 3 reads tipAudios at audioIdx and records it in
     * audioIndex. Every branch restarts the countdown.
     */
    private void showStage(int step, int audioIdx) {
        stage = step;
        if (stage == 0 || stage >= 4) {
            tipText.setVisibility(View.GONE);
            scheduleCountdown();
        } else {
            tipText.setVisibility(View.VISIBLE);
            if (stage < 3) {
                tipText.setText(stageAudios[stage - 1].descId);

                // load returns the sample id that the listener compares, so only the clip loaded
                // by this call plays.
                int loadId = soundPool.load(FaceDetectTest2Activity.this, stageAudios[stage - 1].audioId, 1);

                // Setting a new listener replaces the one from any earlier call, so a clip from an
                // older call that finishes loading later is not played.
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // A status of 0 means the load succeeded; the clip then plays once at full
                        // volume on both channels.
                        if (sampleId == loadId && status == 0) {
                            soundPool.play(sampleId, 1, 1, 0, 0, 1);
                        }
                    }
                });
            } else {
                //微动作的语音与说明
                tipText.setText(tipAudios[audioIndex = audioIdx].descId);

                int loadId = soundPool.load(FaceDetectTest2Activity.this, tipAudios[audioIndex].audioId, 1);

                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        if (sampleId == loadId && status == 0) {
                            soundPool.play(sampleId, 1, 1, 0, 0, 1);
                        }
                    }
                });
            }

            scheduleCountdown();
        }
    }

    /**
     * Cancels any pending tick, recomputes the length, and starts ticking after one second.
     */
    private void scheduleCountdown() {
        handler.removeCallbacks(countdownTask);
        countdownTask.resetCountdown();
        handler.postDelayed(countdownTask, 1000);
    }

    /**
     * The listener runs on the main executor, so field updates and the error dialog happen on the
     * UI thread. If neither lens is found, lensFacing keeps its value.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                if (hasFrontCamera()) {
                    lensFacing = CameraSelector.LENS_FACING_FRONT;
                } else if (hasBackCamera()) {
                    lensFacing = CameraSelector.LENS_FACING_BACK;
                }
            } catch (InterruptedException | ExecutionException e) {
                Logger.error(e);
                showErrorDialog("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出", this::finishOnDialogClick);
                return;
            }
            // The menu state is refreshed before binding so the switch item matches the cameras
            // found.
            updateCameraState();
            bindUseCases();
        }, ContextCompat.getMainExecutor(this));
    }

    private void finishOnDialogClick(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void updateCameraState() {
        canSwitchCamera = hasBackCamera() && hasFrontCamera();
        invalidateOptionsMenu();
    }

    /**
     * Builds fresh preview, analysis and capture use cases on every call, and unbindAll first lets
     * a lens switch replace the old set.
     */
    private void bindUseCases() {
        Logger.debug("Preview aspect ratio: %d", 0);
        if (cameraProvider == null) {
            throw new IllegalStateException("Camera initialization failed.");
        }

        CameraSelector cameraSelector =
                new CameraSelector.Builder().requireLensFacing(lensFacing).build();
        preview = new Preview.Builder().build();

        imageCapture = new ImageCapture.Builder().setCaptureMode(1)
                .build();
        cameraProvider.unbindAll();
        try {

            ImageAnalysis an = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(358, 441))
                    .build();


            // Each frame is closed in the completion listener, which runs after success or
            // failure, because CameraX delivers no new analysis frame until the previous one is
            // closed.
            an.setAnalyzer(executor, new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(@NonNull ImageProxy image) {
                    Image mediaImage = image.getImage();
                    InputImage inputImage = null;
                    if (mediaImage != null) {
                        inputImage = InputImage.fromMediaImage(mediaImage, image.getImageInfo().getRotationDegrees());
                    }
                    if (inputImage != null) {
                        faceDetector.process(inputImage)
                                .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                                    @Override
                                    public void onSuccess(List<Face> faces) {
                                        // After this listener runs, faceDetected is true if the
                                        // processed frame had at least one face.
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
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                    }
                                })
                                .addOnCompleteListener(new OnCompleteListener<List<Face>>() {
                                    @Override
                                    public void onComplete(@NonNull Task<List<Face>> task) {
                                        image.close();
                                    }
                                });
                    }
                }
            });
            // The 358:441 ratio matches the analysis target size, and the group shares this
            // viewport so preview, analysis and capture use the same crop.
            ViewPort vp = new ViewPort.Builder(new Rational(358, 441), 0).build();
            UseCaseGroup s = new UseCaseGroup.Builder()
                    .addUseCase(preview)
                    .addUseCase(an)
                    .addUseCase(imageCapture)
                    .setViewPort(vp)
                    .build();

            // Bound to this activity's lifecycle, so CameraX opens and closes the camera with it.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, s);

            if (preview != null) {
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
            }

        } catch (Exception exc) {
            Logger.error(exc, "Use case binding failed");
            showErrorDialog("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出", this::onBindErrorClick);
        }
    }

    /**
     * Not cancelable, so the dialog closes only through its button; every caller passes a listener
     * that finishes the activity.
     */
    private void showErrorDialog(String s, DialogInterface.OnClickListener ok) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("温馨提示")
                .setMessage(s)
                .setCancelable(false)
                .setPositiveButton("确定", ok)
                .create()
                .show();
    }

    private void onBindErrorClick(DialogInterface dialogInterface, int i) {
        finish();
    }

    public void captureAndRecognize() {
        if (imageCapture != null) {
            //无人脸时每100毫秒重试，直到检测到人脸
            if (!faceDetected) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        captureAndRecognize();
                    }
                }, 100);
                return;
            }
            File photoFile = new File(getCacheDir(), UUID.randomUUID().toString() + ".jpg");
            ImageCapture.Metadata metadata = new ImageCapture.Metadata();
            ImageCapture.OutputFileOptions options =
                    new ImageCapture.OutputFileOptions.Builder(photoFile)
                            .setMetadata(metadata)
                            .build();


            // The in-memory callback delivers the shot on the executor without writing to disk.
            imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {

                @Override
                public void onCaptureSuccess(@NonNull ImageProxy image) {
                    super.onCaptureSuccess(image);
                    // The bytes are read before close because the buffer belongs to the proxy.
                    String imageData = imageToFeature(image);
                    image.close();

                    // This runs on the capture executor, so the shot is added on the main thread,
                    // and the upload starts there once the expected number of shots is collected.
                    // A captureCount of 0 or less sends after every shot.
                    runOnUiThread(() -> {
                        lastImageData = imageData;
                        capturedImages.add(lastImageData);
                        if (captureCount <= 0 || capturedImages.size() == captureCount) {
                            tipText.setVisibility(View.INVISIBLE);
                            startTime = System.currentTimeMillis();
                            viewModel.register(courseWareId, capturedImages, livenessCode);
                        }
                    });
                }
            });

            // The next shot is scheduled as soon as this one is requested, without waiting for its
            // callback. Each call removes one gap, so the chain stops when the list is empty.
            if (captureIntervals != null && !captureIntervals.isEmpty()) {
                handler.postDelayed(this::captureAndRecognize, captureIntervals.remove(0));
            }
        }
    }

    /**
     * Plane 0 of an in-memory capture holds the encoded JPEG bytes, which are decoded to a Bitmap
     * and converted to Base64. decodeByteArray returns null if the bytes cannot be decoded.
     */
    private String imageToFeature(@NonNull ImageProxy image) {
        ImageProxy.PlaneProxy planeProxy = image.getPlanes()[0];
        ByteBuffer buffer = planeProxy.getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        Bitmap bitmapImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        String imageData = new BitmapToBase64(bitmapImage, false).convert();
        return imageData;
    }

    /**
     * Returns false until the camera provider has been obtained in startCamera.
     */
    private boolean hasBackCamera() {
        if (cameraProvider == null) return false;
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    /**
     * Returns false until the camera provider has been obtained in startCamera.
     */
    private boolean hasFrontCamera() {
        if (cameraProvider == null) return false;
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading dialog is dismissed so its window is not left attached to a destroyed
        // activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Stops a pending countdown or capture retry so it cannot start a capture after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        // shutdown lets queued work finish but accepts no new tasks; the sound pool and detector
        // are released after it.
        executor.shutdown();
        soundPool.release();
        faceDetector.close();
    }
}
