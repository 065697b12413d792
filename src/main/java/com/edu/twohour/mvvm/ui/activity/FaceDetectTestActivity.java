/*
 * Runs an on-screen face test: once permissions are granted, CameraX binds preview, photo capture
 * and frame analysis, and an ML Kit detector keeps faceDetected current for each analysed frame. A
 * prompt sequence driven by stepIndex shows text, plays a sound and schedules a short countdown
 * that ends in capturePhotos. capturePhotos waits for a face, saves JPEGs to the cache directory
 * and passes every three to the view model. The view model's LiveData results come back to
 * handlers that advance stepIndex, poll, submit a video record or finish, and all of them share
 * failCount. Meanwhile refreshHandler holds the screen at full brightness and swaps the background
 * colour every 200 ms until onDestroy clears it.
 */
package com.edu.twohour.mvvm.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.Image;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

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
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.FaceDetect;
import com.edu.twohour.model.entity.MyAudio;
import com.edu.twohour.model.entity.VideoInfo;
import com.edu.twohour.mvvm.ui.widget.MaskView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ui.dialog.ThemedAlertDialogBuilder;
import log.Logger;
import res.AppAudios;
import res.AppColors;
import res.AppIds;
import res.AppLayouts;
import res.AppMenus;
import res.AppStrings;
import socket.FaceSocketClient;
import app.config.UiUtils;
import app.viewmodel2.FaceDetectViewModel;

/**
 * Keeps the whole test's state in fields: camera objects set by cameraInit and bindCameraUseCases,
 * counters changed by the result handlers, and the photo list that the capture callback fills and
 * onUploadResult empties.
 */
@Route(path = "/2h/faceDetectTest")
public class FaceDetectTestActivity extends AppCompatActivity {
    /**
     * Created in onCreate before initView runs, because initView subscribes to its LiveData at
     * once.
     */
    private FaceDetectViewModel viewModel;
    private TextView tipView, countdownView;
    private View backgroundView;
    private MaskView maskView;
    /**
     * Null until the first loading change builds it in getLoadingDialog; onDestroy dismisses it
     * and sets it back to null.
     */
    private AlertDialog loadingDialog;
    /**
     * The 200 ms brightness and background loop and the capture retries are both posted here, so
     * the single removeCallbacksAndMessages(null) in onDestroy stops both.
     */
    private Handler refreshHandler;
    private FaceSocketClient socketClient;
    private PreviewView previewView;
    /**
     * Built in onCreate, used from the analysis thread for every frame, and closed in onDestroy.
     */
    private FaceDetector faceDetector;
    private Camera camera;
    /**
     * Only a starting value: cameraInit replaces it with the lens that exists, the menu toggle
     * flips it, and bindCameraUseCases reads it on each bind.
     */
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;

    // 选择前置或者后置摄像头
    private boolean canToggleCamera;
    /**
     * Null until the provider future completes; while null, both camera checks return false and
     * bindCameraUseCases throws.
     */
    private ProcessCameraProvider cameraProvider;
    private Preview preview;         // 预览用例
    private ImageCapture imageCapture; // 拍照用例
    /**
     * Single thread that receives takePicture callbacks, so onImageSaved runs off the main thread;
     * that is why the upload step hops back with runOnUiThread.
     */
    private ExecutorService executor;
    /**
     * Created on the first bind and kept, so rebinding after a camera toggle reuses this one
     * analysis thread.
     */
    private ExecutorService analysisExecutor;

    // 摄像头初始化
    private void cameraInit() {
        // The listener runs on the main executor, so provider setup, the alert and the binding all
        // happen on the UI thread.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                // get() returns at once here, because the listener only runs after the future has
                // completed.
                cameraProvider = future.get();
                // 初始化摄像头选项变量
                if (hasFrontCamera()) {
                    lensFacing = CameraSelector.LENS_FACING_FRONT;
                } else if (hasBackCamera()) {
                    lensFacing = CameraSelector.LENS_FACING_BACK;
                }
            } catch (InterruptedException | ExecutionException e) {
                Logger.exception(e);
                // The dialog's button finishes the activity; the return skips binding, which would
                // otherwise throw on the missing provider.
                showAlert("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出", (dialog, which) -> finish());
                return;
            }
            // Must run after cameraProvider is assigned, since both checks return false while it
            // is null and would leave the switch item disabled.
            updateCameraState();
            //拍照参数绑定
            bindCameraUseCases();
        }, ContextCompat.getMainExecutor(this));
    }

    private void updateCameraState() {
        //用于判断是否存在前置以及后置摄像头，摄像头切换标志
        boolean toggle = hasBackCamera() && hasFrontCamera();
        canToggleCamera = toggle;
        // Makes the framework call onCreateOptionsMenu again, which reads canToggleCamera to
        // enable or disable the switch item.
        invalidateOptionsMenu();
    }

    // 检查是否存在后置摄像头
    private boolean hasBackCamera() {
        // Lets callers ask before the provider exists and get false instead of a null dereference.
        if (cameraProvider == null) {
            return false;
        }
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    // 检查是否存在前置摄像头
    private boolean hasFrontCamera() {
        // Same null guard as hasBackCamera, for the same reason.
        if (cameraProvider == null) {
            return false;
        }
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
    }

    //绑定拍照参数
    private void bindCameraUseCases() {
        Logger.info("Preview aspect ratio: %d", 0);
        // This throw sits before the try below, so it reaches the caller instead of becoming the
        // alert dialog.
        if (cameraProvider == null) {
            throw new IllegalStateException("Camera initialization failed.");
        }
        // 摄像头选择
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        // 预览
        preview = new Preview.Builder()
                .build();

        // 拍照
        imageCapture = new ImageCapture.Builder().setCaptureMode(1).build();

        // 必须unbind生成绑定产生的错误
        cameraProvider.unbindAll();

        // Everything from analysis setup to binding is in one try, so any failure logs and shows
        // the exit alert; the analysis size is 358x441 and the view port below uses the same
        // 358:441 ratio.
        try {
            //图片检测
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(358, 441))
                    .build();
            // Made only once, so repeated binds do not start a new analysis thread each time.
            if (analysisExecutor == null) {
                analysisExecutor = Executors.newSingleThreadExecutor();
            }
            imageAnalysis.setAnalyzer(analysisExecutor, new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(@NonNull ImageProxy imageProxy) {
                    InputImage inputImage = null;
                    @SuppressLint("UnsafeOptInUsageError") Image mediaImage = imageProxy.getImage();
                    if (mediaImage != null) {
                        // Passing the frame's rotation lets the detector see the image upright
                        // whatever the sensor orientation.
                        inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
                    }
                    if (inputImage != null) {
                        // process() is asynchronous, so the frame must stay open until the task
                        // completes; that is why close is in the complete listener and not after
                        // this call.
                        faceDetector.process(inputImage)
                                .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                                    @Override
                                    public void onSuccess(List<Face> faces) {
                                        // Net effect: faceDetected becomes true when this frame
                                        // has at least one face and false when it has none;
                                        // capturePhotos polls this flag.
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
                                    // A failed detection leaves faceDetected at whatever the
                                    // previous frame set.
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                    }
                                })
                                .addOnCompleteListener(new OnCompleteListener<List<Face>>() {
                                    @Override
                                    public void onComplete(@NonNull Task<List<Face>> task) {
                                        // Runs after both success and failure, so each processed
                                        // frame is released and analysis can deliver the next one.
                                        imageProxy.close();
                                    }
                                });
                    }
                }
            });

            //定义一个组将图片预览、图片检测等CameraView绑定
            ViewPort viewPort = new ViewPort.Builder(new Rational(358, 441), 0).build();
            // Binds preview, analysis and capture as one group sharing the 358:441 view port, with
            // rotation 0.
            UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                    .addUseCase(preview)
                    .addUseCase(imageAnalysis)   // 图片检测
                    .addUseCase(imageCapture)    // 拍照参数
                    .setViewPort(viewPort)        // 视窗宽高比
                    .build();

            // Bind use cases to camera
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup);

            // The surface is attached after binding, using the Preview just built above.
            if (preview != null) {
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
            }
        } catch (Exception exc) {
            // The alert's button finishes the activity, so a failed bind ends the test.
            Logger.error(exc, "Use case binding failed");
            showAlert("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出", (dialog, which) -> finish());
        }
    }

    /**
     * Starts false, so capture waits until the analyzer has seen a face at least once.
     */
    private boolean faceDetected = false;
    /**
     * Holds a colour resource id, not a colour value; randomizeBackground replaces it every 200
     * ms.
     */
    int backgroundColor = AppColors.face_background_base;
    Random random = new Random();
    /**
     * Filled by onImageSaved, handed to the view model at three files, then deleted from disk and
     * cleared in onUploadResult.
     */
    private ArrayList<File> capturedFiles = new ArrayList<>();
    private ArrayList<String> targets = new ArrayList<>();

    // 倒计时结束后开始抓拍
    private class CountdownTask implements Runnable {
        /**
         * Trace after reset: the first run, 1 s after scheduling, drops it to 0 and reposts; the
         * second run drops it to -1 and captures, so capture starts about 2 s after
         * scheduleCountdown.
         */
        private int secondsLeft = 1;

        /**
         * Must be called before every new post; a task left at -1 would otherwise capture on its
         * very first run.
         */
        public void reset() {
            secondsLeft = 1;
        }

        @Override
        public void run() {
            // While countdownView is null the task neither reposts nor captures, so the chain
            // stops.
            if (countdownView != null) {
                if (--secondsLeft >= 0) {
                    // Reposts the same field instance, so removeCallbacks(countdownTask) in
                    // onDestroy cancels whichever step is pending.
                    countdownHandler.postDelayed(countdownTask, 1000);
                } else {
                    countdownView.setVisibility(View.GONE);
                    capturePhotos();
                }
            }
        }

    }

    /**
     * A no-argument Handler uses the Looper of the thread creating the activity, so countdown
     * steps run on the main thread.
     */
    private Handler countdownHandler = new Handler();
    private CountdownTask countdownTask = new CountdownTask();

    /**
     * 0 means no prompt yet, 1 and 2 pick fixed prompts, 3 picks a random action, and 4 or more
     * means detection has started; only onStepResult advances it.
     */
    private int stepIndex = 0;
    /**
     * Stays -1 until step 3 picks an index from 0 to 2.
     */
    private int randomPromptIndex = -1;
    /**
     * Indexed by stepIndex - 1, so step 1 uses the first entry and step 2 the second.
     */
    private MyAudio[] promptAudios = new MyAudio[]{
            new MyAudio(AppAudios.step_prompt_first, AppStrings.step_prompt_first),
            new MyAudio(AppAudios.step_prompt_second, AppStrings.step_prompt_second)
    };
    private MyAudio[] randomAudios = new MyAudio[]{
            new MyAudio(AppAudios.action_prompt_first, AppStrings.action_prompt_first),
            new MyAudio(AppAudios.action_prompt_second, AppStrings.action_prompt_second),
            new MyAudio(AppAudios.action_prompt_third, AppStrings.action_prompt_third)
    };

    /**
     * One pool serves every prompt sound for the activity's lifetime and is released in onDestroy.
     */
    private SoundPool soundPool = new SoundPool.Builder()
            .setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setMaxStreams(20)
            .build();

    // 再次提示
    private void scheduleCountdown() {
        // Resetting before posting gives the two-run, roughly 2 s countdown traced on secondsLeft.
        countdownTask.reset();
        countdownHandler.postDelayed(countdownTask, 1 * 1000);
    }


    // 开始播放下一步提示
    private void playNextPrompt() {
        // Step 0 and steps past 3 play nothing: the tip is hidden and the countdown starts
        // straight away.
        if (stepIndex == 0 || stepIndex >= 4) {
            tipView.setVisibility(View.GONE);
            scheduleCountdown();
            return;
        }
        tipView.setVisibility(View.VISIBLE);
        if (stepIndex < 3) {
            tipView.setText(promptAudios[stepIndex - 1].descId);
            // load returns a sample id right away, but the sound can only play once loading
            // finishes, so playback waits for the load-complete callback.
            int loadId = soundPool.load(this, promptAudios[stepIndex - 1].audioId, 1);
            // Setting a listener replaces the previous one, so a sample still loading from an
            // earlier call no longer matches loadId and is not played.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int i, int i1) {
                    // i is the sample id and i1 the load status, where 0 means success; anything
                    // else skips playback.
                    if (i == loadId && i1 == 0) {
                        // Full volume on both channels, priority 0, loop 0 so it plays once, at
                        // normal rate 1.
                        soundPool.play(loadId, 1, 1, 0, 0, 1);
                    }
                }
            });
        } else {
            // nextInt(3) returns 0, 1 or 2, which matches the three entries of randomAudios.
            randomPromptIndex = new Random().nextInt(3);
            tipView.setText(randomAudios[randomPromptIndex].descId);
            int loadId = soundPool.load(this, randomAudios[randomPromptIndex].audioId, 1);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int i, int i1) {
                    if (i == loadId && i1 == 0) {
                        soundPool.play(loadId, 1, 1, 0, 0, 1);
                    }
                }
            });
        }
        // Steps 1 to 3 also start the countdown, so the prompt plays while the capture is being
        // scheduled.
        scheduleCountdown();
    }

    /**
     * Returns without a photo if the capture use case is not bound. While no face is seen, it
     * retries every 100 ms on refreshHandler, whose posts onDestroy drops.
     */
    public void capturePhotos() {
        if (imageCapture == null) return;

        // Check if face is detected before capturing
        if (!faceDetected) {
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    capturePhotos();
                }
            }, 100);
            return;
        }

        // Create output file
        File photoFile = new File(getCacheDir(), UUID.randomUUID().toString() + ".jpg");

        // Create setting object for picture metadata
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();

        // Create output options object which contains file + metadata
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile)
                .setMetadata(metadata)
                .build();

        // Setup image capture listener
        imageCapture.takePicture(outputOptions, executor, new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                // Runs on the executor thread once the JPEG is written to the cache file.
                capturedFiles.add(photoFile);

                // 攒够三张照片后上传
                if (capturedFiles.size() >= 3) {
                    // Sizes 1 and 2 schedule another shot 100 ms later; at 3 the upload runs on
                    // the UI thread and no further shot is scheduled here, as onUploadResult
                    // restarts the loop.
                    runOnUiThread(() -> {
                        uploadCapturedFiles();
                    });
                } else
                    // Capture the next photo
                    refreshHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            capturePhotos();
                        }
                    }, 100);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                Logger.debug("Photo capture failed: %s", exception.getMessage());

                // On error no dialog is shown for a finishing or destroyed activity, and no retry
                // is posted in either case, so the capture loop stops here.
                if (!isActivityAlive(FaceDetectTestActivity.this)) return;

                // 对话框需在主线程创建
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The positive button only closes the dialog, without retrying; the
                        // negative button finishes the activity.
                        AlertDialog dialog = new ThemedAlertDialogBuilder(FaceDetectTestActivity.this)
                                .setTitle("温馨提示")
                                .setMessage(String.format(Locale.CHINA, "抓拍异常，错误描述：%s，错误码：%d", exception.getMessage(), exception.getImageCaptureError()))
                                .setCancelable(false)
                                .setPositiveButton("确定", null)
                                .setNegativeButton("退出", (dialog1, which) -> exitActivity(dialog1, which))
                                .create();
                        dialog.show();
                    }
                });
            }

            private void exitActivity(DialogInterface dialog1, int which) {
                FaceDetectTestActivity.this.finish();
            }

            // Passes the field's own list; onUploadResult later deletes those files and clears it.
            private void uploadCapturedFiles() {
                viewModel.uploadFaces(capturedFiles);
            }
        });
    }

    /**
     * Needs viewModel to be set already; posting to previewView defers the permission flow until
     * after onCreate has returned.
     */
    private void initView() {
        backgroundView = findViewById(AppIds.background_view);
        maskView = findViewById(AppIds.mask_view);
        tipView = findViewById(AppIds.tip_text);
        countdownView = findViewById(AppIds.countdown_text);
        setSupportActionBar((Toolbar) findViewById(AppIds.toolbar));
        // Not null here, because the toolbar was installed as the action bar on the line above.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        previewView = findViewById(AppIds.preview_view);
        // onDestroy shuts this executor down unconditionally, so initView must have run before the
        // activity is destroyed.
        executor = Executors.newSingleThreadExecutor();

        // 摄像头初始化
        previewView.post(() -> {
            requestPermissions();
        });

        // The activity is the lifecycle owner, so every result callback below runs on the main
        // thread and only while the activity is started.
        viewModel.getLoading().observe(this, this::onLoadingChanged);
        viewModel.getSaveResult().observe(this, this::onSaveResult);
        viewModel.getBaseResult().observe(this, this::onStepResult);
        viewModel.getDetectResult().observe(this, this::onDetectResult);
        viewModel.getUploadResult().observe(this, this::onUploadResult);
        viewModel.getFaceDetectResult().observe(this, this::onFaceDetectResult);
        viewModel.getVideoResult().observe(this, this::onVideoResult);

    }

    /**
     * courseId comes from the intent's VideoInfo or a timestamp; sessionToken is null until
     * onDetectResult stores it and is reused for every video-record submission.
     */
    private String courseId, sessionToken;
    private VideoInfo videoInfo;
    /**
     * Shared by every result handler and only ever increased in this class, so failures of
     * different kinds add up together.
     */
    private int failCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppLayouts.activity_face_detect_test);

        // Built before any frame can reach the analyzer, which starts only after permissions and
        // binding.
        faceDetector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                .setContourMode(2)
                .setClassificationMode(2)
                .build());

        stepIndex = 0;

        viewModel = new ViewModelProvider(this).get(FaceDetectViewModel.class);

        // Without an info extra, courseId falls back to the current time and a passed check ends
        // with RESULT_OK instead of a video-record submission.
        videoInfo = getIntent().getParcelableExtra("info");

        if (videoInfo != null) {
            courseId = videoInfo.courseWareId;
        } else {
            courseId = "" + System.currentTimeMillis();
        }

        // handleMessage only logs; Runnables posted to this handler run directly and never pass
        // through it.
        refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.i("WebSocketWssDemo", msg.toString());
            }
        };
        // Each run reposts itself, so the loop keeps going every 200 ms until onDestroy removes
        // all callbacks.
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setScreenBrightness(255);
                randomizeBackground();
                refreshHandler.postDelayed(this, 200);
            }
        }, 200);

        // Initialize
        initView();

        // stepIndex is 0 here, so this hides the tip and starts the countdown, making the first
        // capture attempt about 2 s after start.
        playNextPrompt();
    }

    private void randomizeBackground() {
        // 在连续的六个颜色资源中随机取一个
        backgroundColor = AppColors.face_background_base + random.nextInt(6);
        backgroundView.setBackgroundResource(backgroundColor);
        // The mask needs a resolved colour value, so the id is turned into a colour here, while
        // the background view takes the id itself.
        maskView.setBackgroundColor(getResources().getColor(backgroundColor));
    }

    public void setScreenBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Maps 0..255 onto the window's 0..1 brightness, so 255 gives 1.0 and 128 gives about
        // 0.502.
        layoutParams.screenBrightness = brightness / 255.0f; // 0到1之间的值表示亮度
        window.setAttributes(layoutParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(AppMenus.menu_camera, menu);
        MenuItem switchCamerasButton = menu.findItem(AppIds.switch_camera);
        // Disabled until updateCameraState finds both lenses and invalidates the menu.
        switchCamerasButton.setEnabled(canToggleCamera);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == AppIds.switch_camera) {
            // Toggle the lensFacing flag
            lensFacing = lensFacing == CameraSelector.LENS_FACING_FRONT ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;
            bindCameraUseCases();
            return true;
        }
        // Returning false lets other handlers process items this one ignores.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Removes a pending countdown step so capturePhotos cannot start after the activity is
        // gone.
        countdownHandler.removeCallbacks(countdownTask);
        executor.shutdown();
        if (socketClient != null) {
            socketClient.close();
        }
        // A null token removes every pending callback and message: the brightness loop and any
        // capture retry.
        refreshHandler.removeCallbacksAndMessages(null);
        if (analysisExecutor != null) {
            analysisExecutor.shutdown();
        }
        soundPool.release();
        faceDetector.close();
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    private ActivityResultLauncher<String[]> storagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), isGranted -> {
                // True only if every returned entry is true; with an empty result map the loop
                // never runs and it stays true.
                Boolean granted = true;
                for (Boolean isGrant : isGranted.values()) {
                    if (!isGrant) {
                        granted = false;
                    }
                }
                if (granted) {
                    // Goes back through requestPermissions, which re-checks both permissions and
                    // reaches cameraInit once all are held.
                    requestPermissions();
                } else {
                    UiUtils.showToast("请打开相机、以及文件读写权限");
                }
            });

    private ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> result.getResultCode());

    /**
     * Same pattern as the storage launcher, for the camera permission alone.
     */
    private ActivityResultLauncher<String[]> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), isGranted -> {
                Boolean granted = true;
                for (Boolean isGrant : isGranted.values()) {
                    if (!isGrant) {
                        granted = false;
                    }
                }
                if (granted) {
                    // 打开相机
                    requestPermissions();
                } else {
                    UiUtils.showToast("请打开相机权限");
                }
            });

    /**
     * Asks for the camera first, then for storage below Android 11, then initialises the camera;
     * each grant returns here, so the chain repeats until everything is granted, while a denial
     * only shows a toast and the camera never starts.
     */
    public void requestPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("请允许App使用相机权限")
                    .setMessage("用于获取拍照场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //权限申请
                            cameraPermissionLauncher.launch(new String[]{
                                    Manifest.permission.CAMERA
                            });
                        }
                    }).show();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("请允许App使用存储权限")
                    .setMessage("用于获取相册图片等场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //权限申请
                            storagePermissionLauncher.launch(new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            });
                        }
                    }).show();
        } else {
            // Reached only when the camera is granted and either the API level is at least R or
            // both storage permissions are held.
            cameraInit();
        }
    }

    /**
     * Status values other than 0, 1 and 2 do nothing; an unsuccessful response counts a failure
     * and finishes after the alert.
     */
    private void onFaceDetectResult(Resp result) {
        //检测状态：0：待检测，1：检测通过，2：识别不通过
        if (result.success) {
            switch (((FaceDetect) result.data).status) {
                case 0:
                    // Status 0 polls again with a delayed fetch, repeating until the status
                    // changes or a response fails.
                    viewModel.fetchFaceDetectDelayed(courseId);
                    break;
                case 1:
                    if (videoInfo != null) {
                        viewModel.submitVideoRecord(videoInfo, sessionToken);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                case 2:
                    // Pre-increment then > 3: failures 1, 2 and 3 replay the prompt for the
                    // current step, and the fourth ends the activity.
                    boolean isFail = ++failCount > 3;
                    showAlert(isFail ? "您已经连续三次未通过人脸在线检测，点击退出" : "识别不通过", (dialog, which) -> {
                        if (isFail) {
                            finish();
                        } else {
                            playNextPrompt();
                        }
                    });
                    break;
            }
        } else {
            failCount++;
            showAlert(result.message, (dialog, which) -> finish());
        }
    }

    /**
     * Not cancelable, so the user must press the button; with a null listener the button only
     * closes the dialog.
     */
    private void showAlert(String msg, DialogInterface.OnClickListener listener) {
        new ThemedAlertDialogBuilder(this).setTitle("温馨提示").setMessage(msg).setCancelable(false).setPositiveButton("确定", listener).create().show();
    }

    private void onSaveResult(BaseResp result) {
        if (result.success) {
            // A successful save starts the status polling handled in onFaceDetectResult.
            viewModel.fetchFaceDetect(courseId);
        } else {
            ++failCount;
            // Same rule as in onFaceDetectResult: the fourth counted failure, of any kind, ends
            // the test.
            boolean isFail = failCount > 3;
            Logger.debug("fail->%d\tisFail->%s", failCount, isFail);
            showAlert(isFail ? "您已经连续三次未通过人脸在线检测，点击退出" : result.message, (dialog, which) -> {
                if (isFail) {
                    finish();
                } else {
                    playNextPrompt();
                }
            });
        }
    }

    private void onLoadingChanged(Boolean loading) {
        // The Boolean is unboxed, so the LiveData must never deliver null; hide keeps the dialog
        // for reuse.
        if (loading) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().hide();
        }
    }

    /**
     * Built once; its width is half the display width, so 1080 px gives 540.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ThemedAlertDialogBuilder(this)
                    .setView(AppLayouts.dialog_loading)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT))
                    .setCancelable(false).create();
            Display dm = getWindowManager().getDefaultDisplay();

            WindowManager.LayoutParams layoutParams = loadingDialog.getWindow().getAttributes();
            layoutParams.width = (int) (dm.getWidth() * 0.5);
            Logger.debug("width->%d", layoutParams.width);

            loadingDialog.getWindow().setAttributes(layoutParams);
        }
        return loadingDialog;
    }

    private boolean isActivityAlive(FragmentActivity host) {
        // True only while the activity is neither finishing nor destroyed.
        return !host.isFinishing() && !host.isDestroyed();
    }

    private void onUploadResult(Resp result) {
        TextView uploadResult = findViewById(AppIds.upload_result);
        uploadResult.setVisibility(View.VISIBLE);
        // The newest result is put above the earlier text, so the view lists results newest first.
        uploadResult.setText((String) result.result + "\n" + uploadResult.getText().toString());
        // Files are deleted whatever the result says; a failed delete is ignored.
        for (File file : capturedFiles) {
            file.delete();
        }
        capturedFiles.clear();

        // Restarting capture here keeps the loop of three photos, upload, three more photos going.
        capturePhotos();
    }

    private void onVideoResult(Resp result) {
        if (result.success) {
            showAlert("人脸对比成功，继续播放", (dialog, which) -> {
                setResult(RESULT_OK);
                finish();
            });
        } else {
            // Retry resubmits the same videoInfo and sessionToken; Exit finishes the activity.
            new ThemedAlertDialogBuilder(this).setTitle("温馨提示").setMessage(result.message).setCancelable(false).setNegativeButton("退出", (dialog, which) -> finish()).setPositiveButton("重试", (dialog, which) -> viewModel.submitVideoRecord(videoInfo, sessionToken)).create().show();
        }
    }

    private void onStepResult(BaseResp result) {
        // Code 0 advances the step, code 1 is a failed check and code 2 only reruns the countdown;
        // any other code schedules nothing.
        targets.clear();
        if ("0".equals(result.stateCode)) {
            // For example stepIndex 3 becomes 4 and detection starts; smaller values play the next
            // prompt.
            if (++stepIndex >= 4) {
                runOnUiThread(this::startDetect);
            } else {
                playNextPrompt();
            }
        } else if ("1".equals(result.stateCode)) {//识别不通过
            if (stepIndex == 0) {
                // Failures count only at step 0; the fourth ends the activity right after the tip
                // text is set.
                boolean isFail = ++failCount > 3;
                tipView.setVisibility(View.VISIBLE);
                tipView.setText(isFail ? "您识别不通过，请核验本人证件照" : "识别不通过");
                if (isFail) {
                    finish();
                } else {
                    playNextPrompt();
                    // playNextPrompt hides the tip at step 0, so it is shown again to keep the
                    // failure text visible.
                    tipView.setVisibility(View.VISIBLE);
                }
            } else {
                // After step 0 a failure just reruns the countdown, with no new prompt and no
                // count.
                scheduleCountdown();
            }
        } else if ("2".equals(result.stateCode)) {
            scheduleCountdown();
        }
    }

    private void onDetectResult(Resp result) {
        if (result.success) {
            if (videoInfo != null) {
                // data is cast to String and kept so that retries in onVideoResult can resend it.
                sessionToken = (String) result.data;
                viewModel.submitVideoRecord(videoInfo, sessionToken);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            failCount++;
            // A null listener means the dialog only closes; nothing is retried from here.
            showAlert(result.message, null);
        }

    }

    private void startDetect() {
        // Called through runOnUiThread from onStepResult once stepIndex reaches 4.
        viewModel.detectFace();
    }

    public void sendMessageClick(View view) {
        // Does nothing while socketClient is null.
        if (socketClient != null) {
            InputStream stream = null;
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                stream = getAssets().open("test2.txt");
                byte[] buffer = new byte[1024];
                int read;
                // Reads in 1024-byte chunks until -1; a 2500-byte asset reads 1024, 1024, then 452
                // bytes.
                while ((read = stream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                // On an IOException the trace is printed and nothing is sent.
                socketClient.send(output.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in finally, so it is released whether the read succeeds or
                // fails.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
