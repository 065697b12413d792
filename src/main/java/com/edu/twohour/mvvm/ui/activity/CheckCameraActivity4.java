/*
 * Runs a front-camera ID-photo check. CameraX shows a preview, feeds frames to an ML Kit face
 * detector, and takes a still only while a face is in view. The still is saved in the cache
 * directory, compressed with Luban, Base64-encoded behind an "idphoto#" prefix, and sent over a
 * WebSocket whose address comes from SpUtils. The server's reply becomes either a feedback
 * submission through FeedbackPhotoViewModel or a toast naming the problems. The view model's
 * upload result then ends the activity and returns a path. One shared loading dialog spans capture
 * to reply, and camera and storage permissions are requested in turn on creation.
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
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.edu.common.model.entity.Resp;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.brilaza.twohour.R;
import app.config.SpUtils;
import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import app.config.UiUtils;
import app.viewmodel2.FeedbackPhotoViewModel;

import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ViewPort;
import androidx.camera.core.CameraSelector;

public class CheckCameraActivity4 extends AppCompatActivity {

    /**
     * 推流图片
     */
    private File photoFile;
    private FeedbackPhotoViewModel viewModel;
    private PreviewView previewView;
    private View captureButton;
    private ImageCapture imageCapture;
    private Preview preview;
    private androidx.camera.core.Camera camera;
    /**
     * Set by updateCameraState to true only when both a front and a back lens exist;
     * invalidateOptionsMenu is called after each update.
     */
    private boolean cameraReady;
    private ProcessCameraProvider cameraProvider;
    /**
     * Starts at the front lens. onCameraProviderReady keeps the front lens when hasFrontCamera is
     * true, else takes the back lens when hasBackCamera is true, and leaves it if neither is.
     */
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;
    /**
     * Single background thread shared by the frame analyzer and the takePicture callbacks, so
     * analysis and save work run one at a time off the main thread; shut down in onDestroy.
     */
    private ExecutorService cameraExecutor;
    /**
     * Created lazily by getLoadingDialog and reused, so every show and dismiss across capture,
     * compression, sending and server reply acts on the same dialog.
     */
    private AlertDialog loadingDialog;
    /**
     * Assigned in connectWebSocket and set back to null in onClose and onDestroy;
     * sendImageToSocket opens a new connection when it finds null.
     */
    private WebSocketClient webSocketClient;
    /**
     * Receives each socket event (handshake, message text, close reason) posted from the client's
     * thread and only logs it.
     */
    private Handler messageHandler;

    private FaceDetector faceDetector;
    private MediaActionSound shutterSound;
    boolean initialized = true;
    boolean resultPending = false;
    /**
     * Written by the detector's success callback for each analyzed frame and read by capturePhoto,
     * which refuses a shot when the latest result had no face.
     */
    private boolean faceDetected = false;

    private String face64;

    /**
     * Launchers are registered as field initializers because the activity result API requires
     * registration before the activity is started.
     */
    private ActivityResultLauncher<String[]> storagePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), CheckCameraActivity4::onStoragePermissionResult);

    /**
     * 从所有文件访问权限设置页返回后重新检查权限
     */
    private ActivityResultLauncher<Intent> manageStorageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onManageStorageResult);

    /**
     * 权限申请
     */
    private ActivityResultLauncher<String[]> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onCameraPermissionResult);

    /**
     * Builds preview, frame analysis and still capture for the chosen lens and binds them as one
     * group to this activity's lifecycle. It must run after onCameraProviderReady has tried to set
     * cameraProvider; if that is still null it toasts and finishes the activity.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private void bindCamera() {
        // The 358:441 ratio feeds both the shared ViewPort and the analysis target size, so
        // preview, analysis and capture crop to the same field of view.
        Rational aspectRatio = new Rational(358, 441);
        int screenAspectRatio = 0;
        Timber.d("Preview aspect ratio: %d", screenAspectRatio);
        if (cameraProvider == null) {
            Toast.makeText(getApplicationContext(),"摄像头无法初始化",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();
        Preview.Builder previewBuilder = new Preview.Builder();
        previewBuilder.setTargetAspectRatio(screenAspectRatio);
        preview = previewBuilder.build();
        ImageCapture.Builder builder = new ImageCapture.Builder();
        builder.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
        builder.setTargetAspectRatio(screenAspectRatio);
        imageCapture = builder
                .build();
        // Clears earlier bindings so a repeated call doesn't try to bind a second set of use cases
        // to the same camera.
        cameraProvider.unbindAll();
        try {
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(358, 441))
                    .build();
            // Each frame goes to ML Kit together with its rotation, so detection sees the upright
            // image whatever the sensor orientation.
            imageAnalysis.setAnalyzer(cameraExecutor, new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(ImageProxy imageProxy) {
                    ImageProxy imgProxy = imageProxy;

                    Image mediaImage = imgProxy.getImage();
                    InputImage image = null;
                    if (mediaImage != null) {
                        image = InputImage.fromMediaImage(mediaImage, imgProxy.getImageInfo().getRotationDegrees());
                    }

                    if (image != null) {
                        faceDetector.process(image)
                                .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                                    @Override
                                    public void onSuccess(List<Face> result) {
                                        // Any face count above zero counts as detected; the flag
                                        // is only written when it changes.
                                        if (result.size() != 0) {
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
                                    public void onFailure(Exception e) {

                                    }
                                })
                                .addOnCompleteListener(new OnCompleteListener<List<Face>>() {
                                    // Closing in the completion callback, which follows either
                                    // success or failure, releases the frame only after detection
                                    // is done; ImageAnalysis delivers no further frames while the
                                    // current one stays open.
                                    @Override
                                    public void onComplete(Task<List<Face>> task) {
                                        // 关闭图像
                                        imgProxy.close();
                                    }
                                });
                    }
                }
            });

            ViewPort viewPort = new ViewPort.Builder(aspectRatio, 0).build();
            UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                    .addUseCase(preview)
                    .addUseCase(imageAnalysis)
                    .addUseCase(imageCapture)
                    .setViewPort(viewPort)
                    .build();

            // Binding to the activity lifecycle makes CameraX start and stop the camera with it;
            // the surface provider is attached afterward so the preview view receives frames.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup);
            if (preview != null) {
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
            }
        } catch (Exception e) {
            // A binding failure is only logged, which leaves camera unset and the preview blank.
            Timber.e(e, "Use case binding failed");
        }
    }

    /**
     * Compresses the captured file into the cache directory and, on success, sends the result to
     * the socket. Under Luban's ignoreBy(100), files of 100 KB or less are passed through without
     * compression, and the filter skips empty paths and GIFs.
     */
    private void compressPhoto(File photoFile) {
        String path = getCacheDir().getAbsolutePath();
        System.out.println("_Path->" + path);
        try {
            Luban.with(this).load(photoFile).ignoreBy(100).setTargetDir(path).filter(new CompressionPredicate() {
                        @Override
                        public boolean apply(String path) {
                            return !(TextUtils.isEmpty(path)) && !(path.toLowerCase().endsWith(".gif"));
                        }
                    })
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            // The compressed file, not the original capture, is what gets uploaded
                            // and remembered in photoFile.
                            sendImageToSocket("idphoto#", file);
                            System.out.println("压缩后图片大小->" + file.length() / 1024 + "k");
                            System.out.println("getAbsolutePath->" + file.getAbsolutePath());
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            // A compression error ends the flow here, so the loading dialog opened
                            // in onImageSaved is dismissed on the UI thread.
                            runOnUiThread(() -> {
                                getLoadingDialog().dismiss();
                                Toast.makeText(getApplicationContext(), "图片压缩失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }).launch();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the dialog once: it is non-cancelable, has a transparent background, and is half the
     * display wide, so a 1080-pixel-wide display gives 540.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new MaterialAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT))
                    .setCancelable(false)
                    .create();
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = loadingDialog.getWindow().getAttributes();
            params.width = (int) (display.getWidth() * 0.5);
            Timber.i("width->%d", params.width);
            loadingDialog.getWindow().setAttributes(params);
        }
        return loadingDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stp_activity_camera_x_demo_4);
        face64 = getIntent().getStringExtra("face64");
        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread; socket callbacks run on the client's own thread and post their events here.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.i("WebSocketWssDemo", msg.toString());
            }
        };
        // The socket's callbacks post to messageHandler, so it connects once the handler exists.
        connectWebSocket();
        // 创建人脸检测器
        faceDetector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                .setContourMode(2)
                .setClassificationMode(2)
                .build());
        // Played when a capture is saved and released in onDestroy.
        shutterSound = new MediaActionSound();

        // Starts the permission chain with the camera; each granted step calls checkPermissions
        // again to reach the next.
        checkPermissions(this);
        viewModel = new ViewModelProvider(this).get(FeedbackPhotoViewModel.class);
        // 初始化视图和控件
        previewView = findViewById(R.id.camera_preview);
        captureButton = findViewById(R.id.capture_button);
        captureButton.setVisibility(View.VISIBLE);
        // Must exist before the camera is bound, because bindCamera passes it to the analyzer and
        // capturePhoto passes it to takePicture.
        cameraExecutor = Executors.newSingleThreadExecutor();
        // 延迟执行初始化操作
        previewView.post(this::setupCameraAndListeners);
        // 订阅各类UI数据变化
        viewModel.getLoading().observe(this, this::toggleLoading);
        // The upload result finishes the activity on success, while the head-photo result only
        // toasts failures.
        viewModel.getUploadResult().observe(this, this::handleFaceResult);
        viewModel.getHeadPhoto().observe(this, this::handleUploadError);
        // 请求数据驱动加载
        viewModel.loadHeadPhoto();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases each resource created in onCreate; clearing the socket reference keeps
        // sendImageToSocket from reusing a closed client.
        cameraExecutor.shutdown();
        faceDetector.close();
        shutterSound.release();
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }
    }

    /**
     * Creates the client from the SpUtils key photoCheckUrl, falling back to a default address,
     * and starts connecting. Its callbacks run off the main thread, so UI work goes through
     * runOnUiThread.
     */
    private void connectWebSocket() {
        try {
            Log.i("WebSocketWssDemo", "init");
            //创建WebSocket
            URI uri = URI.create(SpUtils.getDefault().getString("photoCheckUrl", "wss://photo-check.example:8662"));
            Draft_6455 draft = new Draft_6455();
            webSocketClient = new WebSocketClient(uri, draft) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.i("WebSocketWssDemo", "onOpen\n" + handshakedata);
                    messageHandler.obtainMessage(0, handshakedata).sendToTarget();
                    // Sends whichever file the last sendImageToSocket call remembered. On the
                    // first connect this is null and nothing is sent; after a reconnect it is the
                    // photo that found no socket.
                    sendImageToSocket("idphoto#", photoFile);
                }

                @Override
                public void onMessage(String message) {
                    Log.i("WebSocketWssDemo", "onMessage\n" + message);
                    messageHandler.obtainMessage(0, message).sendToTarget();
                    runOnUiThread(() -> handleServerMessage(message));
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.i("WebSocketWssDemo", "onClose\n" + reason);
                    messageHandler.obtainMessage(0, reason).sendToTarget();
                    // Dropping the client makes the next sendImageToSocket call open a new
                    // connection; the dialog is dismissed because no reply will come on this
                    // socket.
                    if (webSocketClient != null) {
                        webSocketClient.close();
                        webSocketClient = null;
                    }
                    runOnUiThread(() -> getLoadingDialog().dismiss());
                }

                @Override
                public void onError(Exception ex) {
                    Log.i("WebSocketWssDemo", "onError\n" + ex);
                }

                // Runs on the UI thread. The "0#" test comes first, so any message containing "0#"
                // counts as a pass, and the text after the first "0#" goes to submitFeedback; for
                // example, "0#abc" splits into "" and "abc".
                private void handleServerMessage(String message) {
                    if (message != null && message.contains("0#")) {
                        String feedback = message.split("0#", -1)[1];
                        viewModel.submitFeedback(feedback);
                    } else if (message != null && message.contains("1#")) {
                        // For a rejection, each #-separated token maps to a hint, and hints are
                        // joined with "、"; for example, "1#ear#eye" gives 请露出耳朵、请睁大眼睛.
                        String[] errors = message.split("#");
                        StringBuffer buffer = new StringBuffer();
                        for (String error : errors) {
                            if (buffer.length() > 0) {
                                buffer.append("、");
                            }
                            switch (error) {
                                case "ear":
                                    buffer.append("请露出耳朵");
                                    break;
                                case "eye":
                                    buffer.append("请睁大眼睛");
                                    break;
                                case "angle":
                                    buffer.append("请摆正头部");
                                    break;
                                case "color":
                                    buffer.append("请着深色衣服");
                                    break;
                                default:
                                    // An unknown token, such as the leading "1", removes the
                                    // separator just appended, so it adds nothing; while the
                                    // buffer is empty there is nothing to remove.
                                    if (buffer.length() > 0) {
                                        buffer.setLength(buffer.length() - 1);
                                    }
                                    break;
                            }
                        }
                        Toast.makeText(getApplicationContext(), buffer.toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        // A message with neither marker gets a generic failure toast.
                        Toast.makeText(getApplicationContext(), "证件照不合格", Toast.LENGTH_SHORT).show();
                    }
                    // Every reply path ends the loading dialog that sendImageToSocket showed.
                    getLoadingDialog().dismiss();
                }
            };
            webSocketClient.addHeader("Upgrade", "websocket");
            webSocketClient.addHeader("Connection", "Upgrade");
            // connect() returns at once; onOpen fires later on the client's thread.
            webSocketClient.connect();
        } catch (Exception e) {
            // If URI creation or client setup throws, the error is only printed and
            // webSocketClient keeps its previous value.
            e.printStackTrace();
        }
    }

    /**
     * Stores the file first so onOpen can resend it, then sends only when the socket is open. With
     * no client it reconnects; with a client that exists but is not yet open, nothing is sent now.
     */
    public void sendImageToSocket(String prefix, File photoFile) {
        this.photoFile = photoFile;
        if (photoFile == null) {
            return;
        }
        // Reading the field once keeps a concurrent onClose from nulling it between the open check
        // and the send.
        WebSocketClient client = webSocketClient;
        if (client != null && client.isOpen()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoadingDialog().show();
                }
            });
            Path originPhotoPath = Paths.get(photoFile.getAbsolutePath());
            byte[] originPhotoBytes = new byte[0];
            try {
                originPhotoBytes = Files.readAllBytes(originPhotoPath);
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> getLoadingDialog().dismiss());
                return;
            }
            // The payload is the prefix followed by the Base64 of the whole file, sent as one text
            // frame.
            String face64 = prefix + Base64.getEncoder().encodeToString(originPhotoBytes);
            client.send(face64);
            Log.i("WebSocketWssDemo", "发送消息" + "\n" + face64);
        } else if (client == null) {
            connectWebSocket();
        }
    }

    /**
     * Returns after showing at most one dialog, and the result callbacks call it again. The order
     * is camera first, then storage: all-files access through system settings on Android 11 and
     * above, or runtime read and write permissions below that.
     */
    public void checkPermissions(Context context) {
        if (ContextCompat.checkSelfPermission(CheckCameraActivity4.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //用AlertDialog创建一个对话框
            android.app.AlertDialog.Builder dialog4Permission = new android.app.AlertDialog.Builder(CheckCameraActivity4.this);
            dialog4Permission.setTitle("请允许App使用相机权限");
            dialog4Permission.setMessage("用于获取拍照场景");
            dialog4Permission.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cameraPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
                        }
                    });
            dialog4Permission.show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                android.app.AlertDialog.Builder dialog4Permission = new android.app.AlertDialog.Builder(CheckCameraActivity4.this);
                dialog4Permission.setMessage("本程序需要您同意允许访问所有文件权限");
                dialog4Permission.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                Uri uri = Uri.parse("package:" + getPackageName());
                                intent.setData(uri);
                                manageStorageLauncher.launch(intent);
                            }
                        });
                dialog4Permission.show();
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(CheckCameraActivity4.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(CheckCameraActivity4.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                android.app.AlertDialog.Builder dialog4Permission = new android.app.AlertDialog.Builder(CheckCameraActivity4.this);
                dialog4Permission.setTitle("请允许App使用存储权限");
                dialog4Permission.setMessage("用于获取相册图片等场景");
                dialog4Permission.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                storagePermissionLauncher.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            }
                        });
                dialog4Permission.show();
            }
        }
    }

    /**
     * ANDs every returned grant, so an empty map counts as granted; this handler only warns on
     * denial and does not call checkPermissions again.
     */
    private static void onStoragePermissionResult(Map map) {
        Boolean result = true;
        for (Object o : map.values()) {
            result &= (Boolean) o;
        }
        if (!result) {
            UiUtils.showToast("请打开相机、以及文件读写权限");
        }
    }

    private void onManageStorageResult(ActivityResult r) {
        // The settings screen reports no useful result code, so the grant itself is checked.
        // Without it the permission flow stops here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            checkPermissions(this);
        }
    }

    /**
     * Unlike the storage result, a full grant here calls checkPermissions again to continue with
     * storage.
     */
    private void onCameraPermissionResult(Map map) {
        Boolean result = true;
        for (Object o : map.values()) {
            result &= (Boolean) o;
        }
        if (result) {
            checkPermissions(this);
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }

    /**
     * Runs from the post in onCreate; the capture listener is set before the provider is
     * requested.
     */
    private void setupCameraAndListeners() {
        // 绑定拍照按钮的点击事件
        bindCaptureButton();

        // 初始化摄像头提供器
        initCameraProvider();
    }

    private void toggleLoading(Boolean show) {
        if (show) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().dismiss();
        }
    }

    /**
     * Success returns the path from data.data to the caller with RESULT_OK and closes the
     * activity; failure shows the message in a dialog and keeps the camera open for another try.
     */
    private void handleFaceResult(Resp data) {
        if (data.success) {
            Intent intent = new Intent();
            intent.putExtra("path", (String) data.data);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            new MaterialAlertDialogBuilder(CheckCameraActivity4.this)
                    .setTitle(R.string.dialog_title)
                    .setMessage(data.message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
    }

    private void handleUploadError(Resp data) {
        if (!data.success) {
            Toast.makeText(CheckCameraActivity4.this, data.message, Toast.LENGTH_SHORT).show();
        }
    }

    private void exitOnCameraError(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Runs on the main executor when the provider future completes, preferring the front lens. If
     * get() fails, cameraProvider stays null and the exit dialog is shown, after which bindCamera
     * toasts and finishes anyway.
     */
    private void onCameraProviderReady(ListenableFuture future) {
        try {
            cameraProvider = (ProcessCameraProvider) future.get();
            // 按可用摄像头选择镜头方向
            if (hasFrontCamera()) {
                lensFacing = CameraSelector.LENS_FACING_FRONT;
            } else if (hasBackCamera()) {
                lensFacing = CameraSelector.LENS_FACING_BACK;
            }
        } catch (InterruptedException | ExecutionException e) {
            // 处理摄像头初始化异常
            Timber.e(e);
            new MaterialAlertDialogBuilder(CheckCameraActivity4.this)
                    .setTitle("温馨提示")
                    .setMessage("相机状态异常，请检查拍照权限和摄像头状态后重试，点击'确定'退出")
                    .setCancelable(false)
                    .setPositiveButton("确定", (dialog, which) -> exitOnCameraError(dialog, which))
                    .create().show();
        }
        updateCameraState();
        bindCamera();
    }

    /**
     * Refused while the latest analyzed frame had no face; each shot gets a random file name in
     * the cache directory so earlier captures are not overwritten.
     */
    private void capturePhoto(View view) {
        if (!faceDetected) {
            Toast.makeText(getApplicationContext(), "未检测到人脸", Toast.LENGTH_SHORT).show();
            return;
        }
        if (imageCapture != null) {
            File outputFile = new File(getCacheDir(),
                    UUID.randomUUID().toString() + ".jpg");
            ImageCapture.Metadata metadata = new ImageCapture.Metadata();
            ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(outputFile).setMetadata(metadata).build();

            // Callbacks run on cameraExecutor, so the loading dialog is shown through
            // runOnUiThread before compression starts.
            imageCapture.takePicture(outputFileOptions, cameraExecutor, new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(ImageCapture.OutputFileResults outputResults) {
                    shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getLoadingDialog().show();
                        }
                    });
                    compressPhoto(outputFile);
                }

                @Override
                public void onError(ImageCaptureException exception) {
                    // A failed capture is only logged; no loading dialog has been shown at this
                    // point, so there is nothing to dismiss.
                    Timber.i("Photo capture failed: %s", exception.getMessage());
                }
            });
        }
    }

    private void initCameraProvider() {
        // The provider arrives asynchronously, and the listener runs on the main executor because
        // CameraX binding has to happen on the main thread.
        ListenableFuture f = ProcessCameraProvider.getInstance(this);
        f.addListener(() -> onCameraProviderReady(f), ContextCompat.getMainExecutor(this));
    }

    private void updateCameraState() {
        cameraReady = hasFrontCamera() && hasBackCamera();
        invalidateOptionsMenu();
    }

    /**
     * Both lens checks return false until cameraProvider is set.
     */
    private boolean hasFrontCamera() {
        return cameraProvider == null ? false : cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
    }

    private boolean hasBackCamera() {
        return cameraProvider == null ? false : cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    private void bindCaptureButton() {
        captureButton.setOnClickListener(view -> capturePhoto(view));
    }

}
