/*
 * Runs a camera-based face liveness check and closes with RESULT_OK when it passes. After the
 * camera permission chain, CameraX binds a preview, an analysis stream and a still-capture use
 * case to a 358:441 viewport, and each analysed frame goes through ML Kit face detection. If a
 * stored reference face exists and LivenessViewModel reports a verification within 30 minutes,
 * frames are only scored for landmark similarity. Otherwise, actions returned by
 * requestLivenessModes set a prompt step, and frames that satisfy checkFrameForStep are saved as
 * base64 JPEGs. These are sent through register, then recognize, and the response observers pick
 * the next action, retry, or finish.
 */
package com.edu.twohour.mvvm.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.Image;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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
import com.edu.twohour.model.entity.LivenessModeBean;
import com.edu.twohour.model.entity.MyAudio;
import com.edu.twohour.model.entity.RecognizeResultBean;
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
import com.calveza.facestaticcheck.util.DisplayUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

import dialog.DialogBuilder;
import feature.FaceFeatureExtractor;
import feature.FaceFeatureMatcher;
import log.Logger;
import res.R;
import util.AppConfig;
import util.BitmapToBase64;
import util.ToastUtil;
import viewmodel.LivenessViewModel;

/**
 * ARouter route; the activity is reached through this path string, which differs from the class
 * name.
 */
@Route(path = "/2h/faceDetectTest2")
public class FaceDetectTest3Activity extends AppCompatActivity {
    private PreviewView previewView;
    private TextView resultText;
    /**
     * Identifier passed to register, recognize and queryResult; set from the intent or a timestamp
     * in onCreate, then replaced by the id returned from a successful register.
     */
    private String courseWareId;
    private LivenessViewModel viewModel;
    private FaceDetector faceDetector;
    /**
     * Single thread that receives analysis frames; created in initView and shut down in onDestroy.
     */
    private ExecutorService executor;
    private AlertDialog loadingDialog;
    private ProcessCameraProvider cameraProvider;//相机提供者
    /**
     * Despite its name this is the Preview use case; the analyzer and photoCapture are bound
     * alongside it in one UseCaseGroup.
     */
    private Preview imageCapture;   //用于预览
    private ImageCapture photoCapture;//拍照
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;
    private Camera camera;
    /**
     * Counts register responses (and failed recognize responses); reaching 3 ends the flow with an
     * error dialog instead of another action.
     */
    private int captureRound = 0;
    private EditText inputEdit;
    private VideoInfo videoInfo;
    private ImageView imageView1, imageView2, imageView3, imageView4, imageView5, imageView6, imageView7, imageView8, imageView9, imageView10;
    private Handler uiHandler = new Handler();
    /**
     * Prompt step driving checkFrameForStep: 1 and 2 are head turns, 3 uses currentSubStep, and 0
     * means nothing is being collected, which blocks further frame capture.
     */
    private int currentStep = 0; // 当前步骤
    /**
     * Index into turnAudios and the action tested under step 3; only showStep with step 3 changes
     * it, and a submission resets it to -1.
     */
    private int currentSubStep = -1; // 当前子步骤
    private ArrayList<Integer> stepHistory = new ArrayList<>();
    private TextView titleText;
    /**
     * Indexed by currentStep - 1 for steps 1 and 2.
     */
    private MyAudio[] stepAudios = {
            new MyAudio(R.raw.voice_head_positive, R.string.tip_head_positive),
            new MyAudio(R.raw.voice_head_negative, R.string.tip_head_negative),
    };
    /**
     * Indexed by currentSubStep for step 3, so valid substeps are 0 to 2.
     */
    private MyAudio[] turnAudios = {
            new MyAudio(R.raw.voice_close_eyes, R.string.tip_close_eyes),
            new MyAudio(R.raw.voice_open_mouth, R.string.tip_open_mouth),
            new MyAudio(R.raw.voice_narrow_gap, R.string.tip_narrow_gap),
    };
    /**
     * Shared by every prompt; each showStep loads another sample into it, and all of them are
     * freed only by release in onDestroy.
     */
    private SoundPool soundPool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setMaxStreams(20).build();

    private View contentView;
    private MaskView maskView;
    private ArrayList<File> tempFiles = new ArrayList<>();
    /**
     * True while the latest analysed frame contained a face; captureStepPhoto polls it before
     * taking a picture.
     */
    private boolean hasFace2 = false;
    private TextView tipText;
    private TextView countdownText;
    private String capturedBase64;
    private long lastTime = 0;
    /**
     * Number of successful recognitions still required; -1 marks it as not yet taken from the
     * server, so only the first liveness-mode response sets it.
     */
    private int checkMode = -1;
    /**
     * Queue of pending liveness actions; startLivenessMode always takes the head with remove(0).
     */
    private List<LivenessModeBean.LivenessModeVosDTO> livenessModeDetails = new ArrayList<>();
    /**
     * Base64 JPEG frames collected for the current action; cleared when a new action starts and
     * submitted once it holds totalImages entries.
     */
    private List<String> capturedImages2 = new ArrayList<>();
    private List<Integer> testTypes2 = new ArrayList<>();
    /**
     * Frames needed per action; progress uses 360 / totalImages per frame, so 3 gives 120 per
     * frame.
     */
    private int totalImages = 3;
    /**
     * Action code of the current liveness mode, sent with register so the server knows which
     * action the frames show.
     */
    private int status = -1;//当前活体动作编码
    private float similarity = 0;
    private float similarity2 = 0;
    private boolean isCapturingPhoto = false;
    private CountdownRunnable countdownRunnable = new CountdownRunnable();
    private boolean cameraReady;
    /**
     * Launchers must be registered before the activity is started, which holding them in field
     * initialisers ensures.
     */
    private ActivityResultLauncher<String[]> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onCameraPermissionResult);
    /**
     * Static, so the JPEG quality reached by imageToBase64 carries over to later frames and later
     * instances of this activity; it only ever decreases.
     */
    private static int jpegQuality = 100;
    private ArrayList<String> capturedImages = new ArrayList<>();
    /**
     * Landmark points of the stored reference face; stays null until the asynchronous detection
     * started in onCreate succeeds.
     */
    private List<PointF> referenceFacePoints;

    /**
     * ImageCapture's in-memory callback delivers JPEG data in plane 0, so the whole buffer is
     * decoded as an encoded image and re-encoded as base64.
     */
    private String imageProxyToBase64(ImageProxy image) {
        ImageProxy.PlaneProxy planeProxy = image.getPlanes()[0];
        ByteBuffer buffer = planeProxy.getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return new BitmapToBase64(bitmap, false).toBase64();
    }

    /**
     * All values must be true; a single denied storage permission shows the toast and stops the
     * chain, while full consent re-enters checkCameraPermission to test the next requirement.
     */
    private void onCameraStoragePermissionResult(Map<String, Boolean> map) {
        boolean allGranted = true;
        for (Boolean value : map.values()) {
            allGranted &= value;
        }
        if (allGranted) {
            checkCameraPermission();
        } else {
            ToastUtil.show("请打开相机、以及文件读写权限");
        }
    }

    private static void onSettingsResult(ActivityResult result) {
        result.getResultCode();
    }

    /**
     * Same aggregation for the camera request; granting resumes checkCameraPermission, which then
     * moves on to storage or to opening the camera.
     */
    private void onCameraPermissionResult(Map<String, Boolean> permissions) {
        boolean allGranted = true;
        for (Boolean value : permissions.values()) {
            allGranted &= value;
        }
        if (allGranted) {
            checkCameraPermission();
        } else {
            ToastUtil.show("请打开相机权限");
        }
    }

    private ActivityResultLauncher<String[]> permissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onCameraStoragePermissionResult);


    private void exitOnPermissionDenied(DialogInterface dialog, int which) {
        finish();
    }

    private ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            FaceDetectTest3Activity::onSettingsResult
    );

    /**
     * Checks permissions one stage at a time: camera first, then on releases before Android 11
     * (API 30) both storage permissions, and only when everything needed is granted does it
     * request the camera provider. Each stage shows an explanation dialog whose button launches
     * the request, and the result callback calls this method again.
     */
    public void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("请允许App使用相机权限")
                    .setMessage("用于获取拍照场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cameraPermissionLauncher.launch(new String[]{
                                    android.Manifest.permission.CAMERA,
                            });
                        }
                    }).show();

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("请允许App使用存储权限")
                    .setMessage("用于获取相册图片等场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionsLauncher.launch(new String[]{
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        }
                    }).show();

        } else {
            requestCameraProvider();
        }
    }

    private void startCameraCheck() {
        checkCameraPermission();//权限判断和申请
    }

    private void exitOnCameraError(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Runs on the main executor once ProcessCameraProvider is available. Front lens wins over
     * back; if neither is reported, lensFacing keeps its initial front value. A failed future
     * shows a non-cancellable dialog whose button finishes the activity, and binding is skipped.
     */
    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> future) {

        try {
            cameraProvider = future.get();
            if (hasFrontCamera()) {      //相机支持前置相机
                lensFacing = CameraSelector.LENS_FACING_FRONT;
            } else if (hasBackCamera()) {      //相机支持后置相机
                lensFacing = CameraSelector.LENS_FACING_BACK;
            }
        } catch (InterruptedException | ExecutionException e) {
            // Handle any errors (including cancellation) here.
            Logger.error(e);
            showErrorDialog2("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出", this::exitOnInitError);
            return;
        }

        updateCameraState();
        bindCameraUseCases();
    }

    private void exitOnInitError(DialogInterface dialog, int which) {
        finish();
    }

    private void requestCameraProvider() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> onCameraProviderReady(future), ContextCompat.getMainExecutor(this));
    }

    private boolean hasFrontCamera() {
        if (cameraProvider == null) return false;
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
    }

    private boolean hasBackCamera() {
        if (cameraProvider == null) return false;
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    private void updateCameraState() {
        // Only true when both lenses exist; the options menu is invalidated so it can rebuild from
        // this flag.
        cameraReady = hasBackCamera() && hasFrontCamera();
        invalidateOptionsMenu();
    }

    /**
     * Rebuilds every use case and must run after cameraProvider is set, otherwise it throws. The
     * analyzer requests 358x441 frames and the viewport uses the same 358:441 ratio, so preview,
     * analysis and stills share one crop. Any binding failure shows the exit dialog.
     */
    private void bindCameraUseCases() {
        Logger.verbose("Preview aspect ratio: %d", 0);


        if (cameraProvider == null) {
            throw new IllegalStateException("Camera initialization failed.");
        }

        CameraSelector cameraSelector =
                new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        imageCapture = new Preview.Builder().build();

        photoCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();

        // bindToLifecycle fails if a use case is already bound elsewhere, so everything is
        // released first.
        cameraProvider.unbindAll(); // Unbind the use-cases before rebinding them


        try {

            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(358, 441))//设置分辨率
                    .build();

            // Analysis runs on the single thread of the executor field, separate from the main
            // thread.
            imageAnalysis.setAnalyzer(executor, new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(ImageProxy image) {
                    android.media.Image mediaImage = image.getImage();
                    InputImage inputImage = null;
                    if (mediaImage != null) {
                        // The frame's rotation is passed along so ML Kit sees the face upright
                        // whatever the sensor orientation.
                        inputImage = InputImage.fromMediaImage(mediaImage, image.getImageInfo().getRotationDegrees());
                    }
                    if (inputImage != null) {
                        faceDetector.process(inputImage)
                                .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                                    long lastTime2 = 0;

                                    private void showAlignHint() {
                                        tipText.setVisibility(View.VISIBLE);
                                        tipText.setText("请正对屏幕，并调整角度");
                                    }

                                    @Override
                                    public void onSuccess(List<Face> faces) {
                                        if (!faces.isEmpty()) {
                                            if (!hasFace2) {
                                                hasFace2 = true;
                                            }
                                            // 30分钟内已验证过时，直接与本地人脸比对相似度
                                            if (referenceFacePoints != null && LivenessViewModel.recentlyVerified && LivenessViewModel.verifiedTime > System.currentTimeMillis() - 1800000) {
                                                try {
                                                    List<PointF> testFacePoints = FaceFeatureExtractor.extract(faces.get(0));
                                                    similarity = FaceFeatureMatcher.match(referenceFacePoints, testFacePoints);
                                                    // Progress is scaled so the 0.92 pass threshold maps
                                                    // to 360, e.g. similarity 0.46 gives 180.
                                                    maskView.setProgress2((int) (similarity / 0.92 * 360));

                                                    // A match above 0.92 ends the activity with
                                                    // RESULT_OK; later frames still reach this code
                                                    // until the activity is gone.
                                                    if (similarity > 0.92) {
                                                        setResult(RESULT_OK);
                                                        finish();
                                                        Log.e("FaceDetectTest3Activity", "相似度：" + similarity + ";最大相似度2：" + similarity2);
                                                    }
                                                    if (tipText.getVisibility() != View.VISIBLE) {
                                                        runOnUiThread(() -> {
                                                            showAlignHint();

                                                        });
                                                    }
                                                } catch (IllegalArgumentException e) {
                                                    // 忽略无法提取特征的帧
                                                }
                                                return;
                                            }

                                            // Frames are ignored once more than totalImages were
                                            // collected or when the face does not perform the
                                            // current action.
                                            if (capturedImages2.size() > totalImages || !checkFrameForStep(faces.get(0))) {
                                                return;
                                            }

                                            // While fewer than totalImages frames are stored, the
                                            // frame's YUV data is rotated and JPEG-encoded; only
                                            // the frame that brings the count to totalImages goes
                                            // on to submission.
                                            if (totalImages > 0 && capturedImages2.size() != totalImages) {
                                                // 在yuv数据上旋转并转jpg
                                                capturedBase64 = imageToBase64(mediaImage);
                                                capturedImages2.add(capturedBase64);

                                                // 120 per frame assumes totalImages is 3, so three
                                                // frames give 360.
                                                maskView.setProgress(capturedImages2.size() * 120);

                                                if (capturedImages2.size() < totalImages) {
                                                    return;
                                                }
                                            }

                                            // Submission path: after the third passing frame,
                                            // throttleRecapture registers the images and resets
                                            // the step to 0, which makes checkFrameForStep reject
                                            // later frames until a new action is started.
                                            runOnUiThread(this::throttleRecapture);


                                        } else if (hasFace2) {
                                            hasFace2 = false;
                                        }
                                    }

                                    // Submits at most once per second from this listener, and only
                                    // when a step is active and frames exist; resetting
                                    // currentStep to 0 before register prevents a second
                                    // submission for the same batch.
                                    private void throttleRecapture() {
                                        //设置延时
                                        if (System.currentTimeMillis() - lastTime2 > 1000) {
                                            lastTime2 = System.currentTimeMillis();

                                            if (currentStep != 0 && !capturedImages2.isEmpty()) {
                                                currentStep = 0;
                                                currentSubStep = -1;
                                                viewModel.register(courseWareId, capturedImages2, status);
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
                                        // Closing in onComplete releases the frame whether
                                        // detection succeeded or failed, which lets CameraX
                                        // deliver the next frame to the analyzer.
                                        image.close();
                                    }
                                });
                    }
                }
            });

            // Rotation 0 and the 358:441 ratio define the shared crop applied to all three use
            // cases in the group.
            ViewPort viewPortConfig = new ViewPort.Builder(new Rational(358, 441), 0).build();
            UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                    .addUseCase(imageCapture)//预览图
                    .addUseCase(imageAnalysis)//数据分析处理
                    .addUseCase(photoCapture)//输出单帧图片
                    .setViewPort(viewPortConfig)
                    .build();
            // Binding to this activity lets CameraX start and stop the camera with the activity
            // lifecycle.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup);
            if (imageCapture != null) {
                // The surface is attached after binding, so the preview starts drawing once
                // PreviewView supplies its surface.
                imageCapture.setSurfaceProvider(previewView.getSurfaceProvider());// 将预览视图连接到上面我们预览的Preview用例上
            }
        } catch (Exception e) {
            Logger.errorWithMessage(e, "Use case binding failed");
            showErrorDialog2("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出", this::exitOnCameraError);
        }

    }

    /**
     * Non-cancellable, so the user can only leave through the OK handler supplied by the caller.
     */
    private void showErrorDialog2(String message, DialogInterface.OnClickListener onClickOkListener) {

        new DialogBuilder(FaceDetectTest3Activity.this)
                .setTitle("温馨提示")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", onClickOkListener)
                .create()
                .show();
    }

    /**
     * Appends the elapsed milliseconds since lastTime to the on-screen log, then counts the
     * attempt. Success stores the returned id and asks for recognition. Failure ends with a dialog
     * after the third attempt; otherwise it starts the next queued action or asks the server for
     * new ones.
     */
    private void onRegisterResult(Resp<String> resp) {
        resultText.setText(resultText.getText().toString() + "注册：" + (System.currentTimeMillis() - lastTime) + "\n");

        lastTime = System.currentTimeMillis();
        // Pre-increment, so the third response (captureRound going from 2 to 3) counts as the last
        // try.
        boolean isTryTimeout = ++captureRound >= 3;

        if (resp.success) {
            courseWareId = resp.data;
            viewModel.recognize(courseWareId);
        } else {
            if (isTryTimeout) {
                showErrorDialog2("验证失败，请重试", this::exitOnPermissionDenied);
                return;
            }

            if (resp.message != null && resp.message.contains("非本人")) {
                Toast.makeText(this, resp.message, Toast.LENGTH_SHORT).show();
            }

            if (!livenessModeDetails.isEmpty()) {
                startLivenessMode(livenessModeDetails.remove(0));
            } else {
                viewModel.requestLivenessModes();//再来分配活检动作
            }
        }
    }

    private void exitOnResultFail(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void exitOnRecognizeFail(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Dispatches on the recognition result code: 0 queries again with the same id, 1 counts a
     * success against checkMode, and 2 retries with another action unless three rounds were used.
     * A failed response counts a round and shows the server message with an exit button.
     */
    private void onRecognizeResult(Resp<RecognizeResultBean> resp) {
        resultText.setText(resultText.getText().toString() + "查结果：" + (System.currentTimeMillis() - lastTime) + "\n");

        if (!resp.success) {
            captureRound++;

            showErrorDialog2(resp.message, this::exitOnResultFail);
            return;
        }


        switch (resp.data.result) {
            case 0:
                viewModel.queryResult(courseWareId);


                break;
            case 1:
                tipText.setText("识别成功");

                // E.g. checkMode 2: the first success leaves 1 and starts another action, and the
                // second leaves 0 and completes.
                checkMode--;

                if (checkMode > 0) {
                    if (livenessModeDetails.size() > 0)
                        startLivenessMode(livenessModeDetails.remove(0));
                    else viewModel.requestLivenessModes();//再来分配活检动作

                } else {
                    //校验完成
                    viewModel.complete();
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case 2:
                // Unlike onRegisterResult this does not increment captureRound, so only earlier
                // register attempts and failed responses count here.
                boolean isTryTimeout = captureRound >= 3;
                if (isTryTimeout) {
                    showErrorDialog2("验证失败，请重试", this::exitOnRecognizeFail);
                    return;
                }
                if (livenessModeDetails.size() > 0)
                    startLivenessMode(livenessModeDetails.remove(0));
                else viewModel.requestLivenessModes();//再来分配活检动作
                break;

        }
    }

    private void onLoadingChanged(Boolean isLoading) {
        if (isLoading) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().hide();
        }
    }

    /**
     * Rebuilds the action queue from the response, keeping at most the first three actions in
     * server order, and starts the first one.
     */
    private void onLivenessModesLoaded(Resp<LivenessModeBean> resp) {
        if (resp.success) {
            livenessModeDetails.clear();
            List<LivenessModeBean.LivenessModeVosDTO> data2 = resp.data.livenessModeVos;
            // 按原顺序取最多前三个动作
            switch (data2.size()) {
                case 0:
                    break;
                default:
                    livenessModeDetails.add(data2.get(2));
                case 2:
                    livenessModeDetails.add(0, data2.get(1));
                case 1:
                    livenessModeDetails.add(0, data2.get(0));
                    break;
            }


            //只在第一次赋值
            if (checkMode == -1) {
                checkMode = resp.data.checkMode;
            }

            if (!livenessModeDetails.isEmpty()) {
                startLivenessMode(livenessModeDetails.remove(0));
            }
        }
    }

    /**
     * Clears the previous action's frames and then switches the prompt, so frames captured for the
     * old action are never sent with the new status.
     */
    private void startLivenessMode(LivenessModeBean.LivenessModeVosDTO item) {


        try {
            capturedImages2.clear();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            onStepChanged(item.code);
        }
    }

    /**
     * The click handlers below switch the prompt directly, using the same step and substep pairs
     * that onStepChanged chooses for server action codes.
     */
    private void onCaptureFrontClick(View view) {
        showStep(1, -1);
    }

    private void onCaptureUpClick(View view) {
        showStep(2, -1);
    }

    private void onCaptureTurnLeftClick(View view) {
        showStep(3, 0);
    }

    private void onCaptureTurnRightClick(View view) {
        showStep(3, 1);
    }

    private void onCaptureTurnDownClick(View view) {
        showStep(3, 2);
    }

    /**
     * Binds views and starts the flow. The camera check is posted to previewView so it runs after
     * the view is attached. The observers are registered before requestLivenessModes, whose answer
     * starts the first action. viewModel must already exist, which is why onCreate calls this
     * last.
     */
    private void initView() {
        titleText = findViewById(R.id.tv_title);
        imageView10 = findViewById(R.id.img2_1);
        imageView1 = findViewById(R.id.img2_2);
        imageView2 = findViewById(R.id.img2_3);
        imageView3 = findViewById(R.id.img2_4);
        imageView4 = findViewById(R.id.img2_5);
        imageView5 = findViewById(R.id.img2_6);
        imageView6 = findViewById(R.id.img2_7);
        imageView7 = findViewById(R.id.img2_8);
        imageView8 = findViewById(R.id.img2_9);
        imageView9 = findViewById(R.id.img2_10);
        resultText = findViewById(R.id.tv_result);
        inputEdit = findViewById(R.id.edit_input);

        findViewById(R.id.imageTest).setOnClickListener(this::onCaptureFrontClick);
        findViewById(R.id.imageTest3).setOnClickListener(this::onCaptureUpClick);
        findViewById(R.id.imageTest4).setOnClickListener(this::onCaptureTurnLeftClick);
        findViewById(R.id.imageTest5).setOnClickListener(this::onCaptureTurnRightClick);
        findViewById(R.id.imageTest6).setOnClickListener(this::onCaptureTurnDownClick);
        contentView = findViewById(R.id.content_view);
        maskView = findViewById(R.id.mask_view);
        tipText = findViewById(R.id.tv_tip);
        countdownText = findViewById(R.id.tv_countdown);

        // 设置ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        previewView = findViewById(R.id.imageTest2);
        // 创建单线程执行器
        executor = Executors.newSingleThreadExecutor();

        previewView.post(this::startCameraCheck);

        //监听注册结果
        viewModel.getRegisterResult().observe(this, this::onRegisterResult);
        //监听识别验证结果
        viewModel.getRecognizeResult().observe(this, this::onRecognizeResult);
        //监听加载状态
        viewModel.getLoading().observe(this, this::onLoadingChanged);//关闭还是打开加载框
        //监听检测方式
        viewModel.getLivenessModes().observe(this, this::onLivenessModesLoaded);//初始化活体检测


        viewModel.requestLivenessModes();//请求活检动作
    }

    /**
     * Maps a server action code to a prompt: 1 is step 3 substep 1, 2 is step 1, 3 is step 2, 4 is
     * step 3 substep 0, and 5 is step 3 substep 2. Any other code only updates status and leaves
     * the prompt as it was.
     */
    private void onStepChanged(int code) {
        status = code;
        switch (code) {
            case 1:
                showStep(3, 1);
                break;
            case 2:
                showStep(1, -1);
                break;
            case 3:
                showStep(2, -1);
                break;
            case 4:
                showStep(3, 0);
                break;

            case 5:

                showStep(3, 2);
                break;

        }
    }

    /**
     * Step 0 or 4 and above hides the tip; steps 1 and 2 use stepAudios, and step 3 uses
     * turnAudios, so step 3 needs a substep from 0 to 2. Steps 1 and 2 leave currentSubStep
     * unchanged.
     */
    private void showStep(int currentStep1, int currentSubStep2) {
        currentStep = currentStep1;

        if (currentStep == 0 || currentStep >= 4) {
            tipText.setVisibility(View.GONE);
        } else {
            tipText.setVisibility(View.VISIBLE);
            if (currentStep < 3) {
                tipText.setText(stepAudios[currentStep - 1].descId);
                // 播放步骤语音
                int soundId = soundPool.load(this, stepAudios[currentStep - 1].audioId, 1);
                // SoundPool keeps a single load listener, so each call replaces the previous one,
                // and matching soundId makes only the most recently requested sample play; status
                // 0 means the load succeeded.
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        if (sampleId == soundId && status == 0) {
                            soundPool.play(sampleId, 1, 1, 0, 0, 1);
                        }
                    }
                });
            } else {
                tipText.setText(turnAudios[currentSubStep2].descId);
                // 播放子步骤语音
                currentSubStep = currentSubStep2;
                int soundId = soundPool.load(this, turnAudios[currentSubStep].audioId, 1);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        if (sampleId == soundId && status == 0) {
                            soundPool.play(sampleId, 1, 1, 0, 0, 1);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true when the face performs the current action. The first ten frames with landmarks
     * only calibrate the baseline eye gap and always return false. Steps 1 and 2 need a head Euler
     * Y angle above 20 or below -20 degrees. Step 3 tests substep 0 (both eye-open probabilities
     * below 0.3), substep 1 (mouth ratio above 0.3) or substep 2 (gap at least 15% below
     * baseline).
     */
    private boolean checkFrameForStep(Face face) {
        // 校准正常距离
        if (baselineDistance == -1 && !face.getAllLandmarks().isEmpty()) {
            double currentDist = getEyeGap(face);
            distanceSamples.add(currentDist);

            // E.g. ten samples averaging 20 px set the baseline to 20; the frame that completes
            // calibration still returns false.
            if (distanceSamples.size() >= 10) { // 采集10帧计算平均
                baselineDistance = distanceSamples.stream()
                        .mapToDouble(Double::doubleValue)
                        .average().orElse(currentDist);
                Log.d("FaceDetection", "Calibrated normal distance: " + baselineDistance);
            }
            return false; // 校准阶段暂不触发动作检测
        }

        // 根据不同步骤检测动作
        if (currentStep == 1) {
            if (face.getHeadEulerAngleY() > 20) return true;
        } else if (currentStep == 2) {
            if (face.getHeadEulerAngleY() < -20) return true;
        } else {
            switch (currentSubStep) {
                case 0: //闭眼
                    // Probabilities are null unless classification produced them, so both are
                    // checked before unboxing.
                    if (face.getLeftEyeOpenProbability() != null && face.getRightEyeOpenProbability() != null) {
                        float leftEyeOpenProb = face.getLeftEyeOpenProbability();
                        float rightEyeOpenProb = face.getRightEyeOpenProbability();
                        if (leftEyeOpenProb < 0.3f && rightEyeOpenProb < 0.3f) {
                            return true; // 双眼闭合动作有效
                        }
                    }
                    break;
                case 1: //张嘴
                    if (!face.getAllLandmarks().isEmpty()) {
                        PointF pointMouthLeft = face.getLandmark(5).getPosition();
                        PointF pointMouthRight = face.getLandmark(11).getPosition();
                        PointF pointNose = face.getLandmark(0).getPosition();
                        PointF pointMouthCenter = new PointF();
                        pointMouthCenter.x = (pointMouthLeft.x + pointMouthRight.x) / 2;
                        pointMouthCenter.y = (pointMouthLeft.y + pointMouthRight.y) / 2;
                        // Distance from the midpoint of landmarks 5 and 11 to landmark 0, divided
                        // by the distance between 5 and 11; e.g. a midpoint 24 px away with a 60
                        // px span gives 0.4, which passes.
                        double ratio = pointRatio(pointMouthCenter, pointNose, pointMouthLeft, pointMouthRight);

                        if (ratio > 0.3) {
                            return true; // 张嘴动作有效
                        }
                    }
                    break;
                case 2:
                    if (!face.getAllLandmarks().isEmpty()) {
                        double currentDist = getEyeGap(face);
                        // 当前距离小于基线15%触发
                        if (currentDist < baselineDistance - baselineDistance * 0.15) {
                            return true; // 动作有效
                        }
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Calibration samples; once baselineDistance is set, no more are added.
     */
    private final List<Double> distanceSamples = new ArrayList<>();
    private double baselineDistance = -1;

    /**
     * Absolute vertical difference between the positions of landmarks 4 and 5, in image pixels.
     */
    private double getEyeGap(Face face) {
        PointF leftEye = face.getLandmark(4).getPosition();
        PointF rightEye = face.getLandmark(5).getPosition();
        return Math.abs(leftEye.y - rightEye.y);
    }

    /**
     * Waits for a face by re-posting itself every 100 ms while hasFace2 is false. Each captured
     * still adds one base64 image until totalImages are held. The call that completes the set
     * hides the tip, resets the step and registers the images.
     */
    public void captureStepPhoto() {
        if (photoCapture == null) return;
        if (!hasFace2) {
            tipText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    captureStepPhoto();
                }
            }, 100);
            return;
        }

        File photoFile = new File(getCacheDir(), UUID.randomUUID().toString() + ".jpg");
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();

        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).setMetadata(metadata).build();

        photoCapture.takePicture(Executors.newSingleThreadExecutor(), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                super.onCaptureSuccess(image);

                if (totalImages > 0 && capturedImages2.size() < totalImages) {
                    capturedBase64 = imageProxyToBase64(image);
                    image.close();

                    capturedImages2.add(capturedBase64);
                    // Integer division first: with totalImages 3 each image adds 120, so three
                    // images reach 360.
                    maskView.setProgress(360 / totalImages * capturedImages2.size());

                    if (capturedImages2.size() < totalImages) {
                        isCapturingPhoto = false;
                        return;
                    }
                }
                image.close();

                // 隐藏提示并记录时间
                runOnUiThread(() -> {
                    tipText.setVisibility(View.INVISIBLE);
                    lastTime = System.currentTimeMillis();
                });

                // 恢复初始步骤
                if (currentStep != 0) {
                    currentStep = 0;
                    currentSubStep = -1;
                    isCapturingPhoto = false;
                    // 提交数据进行识别
                    viewModel.register(courseWareId, capturedImages2, status);
                }

            }
        });
    }

    /**
     * Ratio of the p1-p2 distance to the p3-p4 distance; a zero p3-p4 span yields infinity or NaN
     * rather than an exception.
     */
    private double pointRatio(PointF p1, PointF p2, PointF p3, PointF p4) {

        return pointDistance(p1, p2) / pointDistance(p3, p4);
    }

    private double pointDistance(PointF p1, PointF p2) {

        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Ticks every 100 ms, subtracting 100 ms each time, and calls captureStepPhoto once the value
     * goes negative. Starting from 1, the first run already goes negative, so the capture starts
     * on the first call.
     */
    private class CountdownRunnable implements Runnable {
        private int countdown = 1;

        @Override
        public void run() {
            if (countdownText != null) {
                countdown -= 100;
                if (countdown >= 0) {
                    countdownText.setText(String.format(Locale.CHINA, "%d秒后开始抓拍", countdown / 1000));
                    countdownText.setVisibility(View.GONE);
                    uiHandler.postDelayed(this, 100);
                } else {
                    // 隐藏倒计时并开始拍照
                    countdownText.setVisibility(View.GONE);
                    // 倒计时结束后才允许拍照
                    captureStepPhoto();
                }
            }
        }
    }

    /**
     * Builds the dialog once and reuses it; width is half the display width, e.g. 540 px on a 1080
     * px screen.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new DialogBuilder(FaceDetectTest3Activity.this)
                    .setView(R.layout.dialog_loading)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT))
                    .setCancelable(false)
                    .create();

            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
            lp.width = (int) (display.getWidth() * 0.5);
            Logger.debug("width->%d",lp.width);
            loadingDialog.getWindow().setAttributes(lp);

        }
        return loadingDialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        uiHandler.removeCallbacks(countdownRunnable);
        executor.shutdown();
        faceDetector.close();
        soundPool.release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detect3);

        // 初始化ML Kit人脸检测器
        FaceDetectorOptions detector = new FaceDetectorOptions.Builder()
                .setContourMode(2)
                .setClassificationMode(2)
                .setLandmarkMode(2)
                .setPerformanceMode(1)
                .build();


        faceDetector = FaceDetection.getClient(detector);

        // 提取本地保存的人脸特征点，用于相似度比对
        if (!AppConfig.getInstance().getString("faceBase64").isEmpty()) {
            // Rotation 0 is passed because the stored bitmap is expected upright; a failed
            // extraction leaves referenceFacePoints null, which sends every frame to the liveness
            // path.
            faceDetector.process(DisplayUtil.base64ToBitmap(AppConfig.getInstance().getString("faceBase64")), 0).addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                @Override
                public void onSuccess(List<Face> faces) {
                    if (!faces.isEmpty()) {
                        try {
                            referenceFacePoints = FaceFeatureExtractor.extract(faces.get(0));
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }

        // Step 1 is active before any server action is loaded, so frames that pass the step-1
        // check can be captured right away.
        currentStep = 1;

        viewModel = new ViewModelProvider(this).get(LivenessViewModel.class);
        videoInfo = getIntent().getParcelableExtra("info");
        if (videoInfo != null) {
            courseWareId = videoInfo.courseWareId;
        } else {
            // Without an intent extra a timestamp string serves as the identifier until a register
            // response supplies one.
            courseWareId = System.currentTimeMillis() + "";
        }


        initView();
    }

    /**
     * Encodes the rotated frame as JPEG, lowering quality from the last used value in steps of 10
     * until the output is 100 KB or less or quality would drop to 10. For example, 100 gives 150
     * KB, 90 gives 110 KB and 80 gives 90 KB, so the loop stops and jpegQuality stays at 80 for
     * the next frame.
     */
    public String imageToBase64(Image image) {
        YuvImage yuvImage = imageToYuv(image);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // 从上次的质量开始，每次降低10，直到小于100KB
        for (int quality = jpegQuality; quality > 10 && (stream.size() == 0 || stream.size() / 1024F > 100); quality -= 10) {
            stream.reset();
            yuvImage.compressToJpeg(
                    new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()),
                    quality,
                    stream
            );
            Logger.debug("width->%d,height->%d\tcompressed size->%f KB",
                    yuvImage.getWidth(), yuvImage.getHeight(), stream.size() / 1024F);
            jpegQuality = quality;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));

        String base64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);

        return base64;
    }

    /**
     * Rotates and mirrors an NV21 buffer in one pass. The output is height pixels wide and width
     * pixels tall, and pixel (r, c) comes from input (x = width - 1 - r, y = height - 1 - c).
     * Chroma is moved in V/U pairs with the same reversed scan on the half-height chroma rows.
     */
    private byte[] rotateNv21(byte[] nv21, int width, int height) {
        // 逆时针旋转90度并水平镜像
        int ySize = width * height;
        byte[] rotatedNv21 = new byte[ySize * 3 / 2];

        int k = 0;
        for (int i = width - 1; i >= 0; i--) {
            // y
            for (int j = height - 1; j >= 0; j--) {
                rotatedNv21[k++] = nv21[i + j * width];
            }
        }

        for (int i = width - 1; i > 0; i -= 2) {
            // u,v
            for (int j = height / 2 - 1; j >= 0; j--) {
                // Each interleaved pair keeps its V-then-U order, so the result remains valid
                // NV21.
                rotatedNv21[k++] = nv21[ySize + i - 1 + j * width];
                rotatedNv21[k++] = nv21[ySize + i + j * width];
            }
        }

        return rotatedNv21;
    }

    /**
     * Packs the three YUV_420_888 planes of the crop area into an NV21 array: the full Y plane
     * first, then chroma with V at even and U at odd offsets. The size comes from the format's
     * bits per pixel; e.g. a 640x480 crop at 12 bits per pixel needs 460800 bytes.
     */
    private static byte[] yuvPlanesToNv21(Image image) {

        Rect cropRect = image.getCropRect();
        int imageFormat = image.getFormat();
        int width = cropRect.width();
        int height = cropRect.height();

        android.media.Image.Plane[] planes = image.getPlanes();
        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(imageFormat) / 8];
        // Row stride is the total number of bytes occupied in memory by a row of an image.
        // Because of padding, this can be different from the width of the image.
        byte[] rowBuffer = new byte[planes[0].getRowStride()];//一行数据

        int channelOffset = 0;
        int outputStride = 1;  // 每个像素占一个字节

        for (int planeIndex = 0; planeIndex < planes.length; planeIndex++) {
            switch (planeIndex) {
                case 0://y
                    channelOffset = 0;
                    outputStride = 1;
                    break;
                case 1://u
                    // Offsets one byte apart with an output stride of 2 interleave the planes: V
                    // bytes land at width*height + 2k and U bytes at width*height + 2k + 1.
                    channelOffset = width * height + 1;
                    outputStride = 2;
                    break;
                case 2://v
                    channelOffset = width * height;
                    outputStride = 2;
                    break;
            }

            ByteBuffer buffer = planes[planeIndex].getBuffer();
            int rowStride = planes[planeIndex].getRowStride();
            int pixelStride = planes[planeIndex].getPixelStride();

            // We have to divide by 2 because the widths and heights of the U and V planes
            // are each 1/2 size of the y plane.
            int shift = (planeIndex == 0) ? 0 : 1;
            int lineWidth = width >> shift;
            int lineHeight = height >> shift;

            // cropRect
            int cropOffset = cropRect.top / (1 << shift) * rowStride + cropRect.left / (1 << shift) * pixelStride;

            buffer.position(cropOffset);
            int pos;

            int rowBytes;//一行数据的字节数

            for (int line = 0; line < lineHeight; line++) {
                // Tightly packed Y rows are copied in bulk; every other case reads one row and
                // picks every pixelStride-th byte.
                if (pixelStride == 1 && outputStride == 1) {
                    buffer.get(data, channelOffset, lineWidth);
                    channelOffset += lineWidth;
                    rowBytes = lineWidth;
                } else {
                    // Reads only up to the last needed sample, e.g. 320 chroma pixels with stride
                    // 2 read 639 bytes, because a plane's final row may end without trailing
                    // padding.
                    rowBytes = (lineWidth - 1) * pixelStride + 1;
                    buffer.get(rowBuffer, 0, rowBytes);

                    for (int chunkBytes = 0; chunkBytes < lineWidth; chunkBytes++) {
                        data[channelOffset] = rowBuffer[chunkBytes * pixelStride];
                        channelOffset += outputStride;
                    }
                }
                // 最后一行之后不再移动读取位置，避免越界
                if (line < lineHeight - 1) {
                    // 读取的位置下移到下一行开头
                    pos = buffer.position() + rowStride - rowBytes;
                    buffer.position(pos);
                }
            }
        }

        return data;
    }


    /**
     * Width and height are swapped for the YuvImage because rotateNv21 has transposed the frame.
     */
    private YuvImage imageToYuv(Image image) {
        byte[] nv21 = rotateNv21(yuvPlanesToNv21(image), image.getWidth(), image.getHeight());

        YuvImage result = new YuvImage(nv21, ImageFormat.NV21, image.getHeight(), image.getWidth(), null);
        return result;
    }
}
