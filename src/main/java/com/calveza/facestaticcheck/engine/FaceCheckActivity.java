/*
 * Runs a face check screen: once PermissionUtils.checkPermission calls back, it opens camera id 1
 * into a round preview, sends each preview frame to FaceCheckEngine on a background handler
 * thread, and turns the engine's result codes into prompts or a result panel. The intent's "type"
 * picks the flow: 1012 returns the captured face as Base64, and 1013 compares the captured face
 * with the "face64" image passed in and returns the similarity. onResume creates the handler
 * thread that processImage posts to, and onPause quits it, so frames reach the engine only while
 * resumed. isProcessingFrame lets one frame through at a time, and that frame's buffer goes back
 * to the camera only after the engine call has returned.
 */
package com.calveza.facestaticcheck.engine;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calveza.facestaticcheck.camera.CameraCallback;
import com.calveza.facestaticcheck.camera.CameraManager;
import com.calveza.facestaticcheck.task.Task;
import com.calveza.facestaticcheck.task.TaskManager;
import com.calveza.facestaticcheck.util.DisplayUtil;
import com.calveza.facestaticcheck.util.OpenCVUtil;
import com.calveza.facestaticcheck.util.PermissionUtils;
import com.calveza.facestaticcheck.view.CircleImageView;
import com.calveza.facestaticcheck.view.RoundFrameLayout;
import com.calveza.facestaticcheck.view.RoundTextureView;

import ui.dialog.ThemedAlertDialogBuilder;

public class FaceCheckActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "CameraActicity";
    private TextView mLog;
    private RoundTextureView textureView;
    private FaceCheckEngine faceCheckEngine;
    public static float ScreenWidth, ScreenHeight;
    private TextView submitRegister;
    private TextView closeThis;
    private TextView preview_text;
    private ImageView btn_back;
    /**
     * Similarity from the last compareFace run in the 1013 flow; onClick returns it as
     * FACE_CONFIDENCE.
     */
    private double faceConfidence = 0f;
    public static int CameraId;
    private TextView pre_toast_text;

    /**
     * Read from the "type" extra with a default of 0; values other than 1012 and 1013 set no
     * title, and onSuccess ignores them.
     */
    private int type;

    /**
     * Starts as the "face64" extra; in the 1012 flow it is overwritten with the captured face's
     * Base64 before being returned.
     */
    private String faceBase64;

    private CircleImageView detect_reg_image_item;
    private TextView by_living_detection_btn;
    private CircleImageView quality_detect_reg_image_item;
    private Button quality_retest_detectBtn;

    private RelativeLayout pay_hintRl;


    private TextView no_detectTv;

    private TextView success_detectTv;
    /**
     * Reference face decoded from "face64"; it stays null when that extra is absent.
     */
    private Bitmap bitmap1;
    /**
     * Runs after the first layout pass, sizes the texture view, and then opens the camera so that
     * onCameraOpened reads the final square width.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed first so that the setLayoutParams call below, which triggers another layout,
            // does not run this listener again.
            textureView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
            // The preview becomes a square of three quarters of the smaller side; for example, a
            // 1080x1920 view becomes 810x810.
            int min = Math.min(textureView.getWidth(), textureView.getHeight()) * 3 / 4;
            layoutParams.width = layoutParams.height = min;
            textureView.setLayoutParams(layoutParams);
            textureView.turnRound();
            // Skips building a second CameraManager when init has already built one.
            if (cameraManager == null) {
                initCamera();
            }
        }
    };

    private AlertDialog dialog;

    private RoundFrameLayout insertFrameLayout;

    private CameraManager cameraManager;
    private Camera.Size previewSize;
    public int previewWidth = 0;
    public int previewHeight = 0;

    /**
     * Builds the non-cancelable loading dialog on the first call and returns the same instance on
     * later calls.
     */
    private AlertDialog getLoadingDialog() {
        if (dialog == null) {
            dialog = new ThemedAlertDialogBuilder(this)
                    .setView(res.AppLayouts.loading_dialog)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT))
                    .setCancelable(false)
                    .create();
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Half the display width; for example, a 1080 px display gives 540.
            layoutParams.width = (int) (display.getWidth() * 0.5);
            logging.Logger.debug("width->%d", layoutParams.width);
            dialog.getWindow().setAttributes(layoutParams);
        }

        return dialog;
    }

    /**
     * The camera is built before initFaceCheck assigns faceCheckEngine; frames that arrive earlier
     * are skipped by the null check in processImage.
     */
    private void init() {
        initCamera();
        initFaceCheck();
    }

    /**
     * Set in onPreview and cleared by postInferenceCallback, by the onPreview error path or by
     * onResume; frames that arrive while it is true are ignored.
     */
    private boolean isProcessingFrame = false;
    /**
     * Holds the frame handed to the engine; after the first frame it refers directly to the
     * camera's callback buffer.
     */
    protected byte[] mNV21Bytes;

    /**
     * Builds a CameraManager for camera id 1 that previews on textureView with the display's
     * rotation and no mirroring, then starts it.
     */
    private void initCamera() {

        cameraManager = new CameraManager.Builder()
                .cameraListener(new CameraCallback() {
                    @Override
                    public void onCameraOpened(Camera camera, int cameraId, final int displayOrientation, boolean isMirror) {

                        // Stored in the field because the UI runnable below reads it on another
                        // thread.
                        previewSize = camera.getParameters().getPreviewSize();


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This is the square size set by globalLayoutListener; the cast
                                // requires the texture view's parent to be a FrameLayout.
                                int width = ((FrameLayout.LayoutParams) textureView.getLayoutParams()).width;
                                int height;
                                // At 0 or 180 degrees the preview keeps its landscape aspect, and
                                // at 90 or 270 it is swapped; for example, width 810 with a
                                // 640x480 preview at 90 degrees gives height 810*640/480 = 1080.
                                if (displayOrientation % 180 == 0) {
                                    height = width * previewSize.height / previewSize.width;
                                } else {
                                    height = width * previewSize.width / previewSize.height;
                                }
                                // The texture view is moved from its parent into a new square
                                // RoundFrameLayout, centered, with a side equal to the smaller of
                                // width and height, so the round frame crops the longer side of
                                // the preview.
                                insertFrameLayout = new RoundFrameLayout(FaceCheckActivity.this);
                                int min1 = Math.min(width, height);
                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(min1, min1);
                                layoutParams.gravity = Gravity.CENTER;
                                insertFrameLayout.setLayoutParams(layoutParams);
                                FrameLayout frameLayout = (FrameLayout) textureView.getParent();
                                frameLayout.removeView(textureView);
                                frameLayout.addView(insertFrameLayout);
                                insertFrameLayout.addView(textureView);
                                // The texture view keeps the full preview aspect and is shifted to
                                // center it in the square; at 90 degrees with height 1080 and
                                // width 810, topMargin is -(270)/2 = -135.
                                layoutParams = new FrameLayout.LayoutParams(width, height);
                                if (displayOrientation % 180 == 0) {
                                    // Here height is the smaller side, so the margin is negative;
                                    // for example, width 810 with a 640x480 preview gives height
                                    // 607 and leftMargin (607-810)/2 = -101.
                                    layoutParams.leftMargin = (height - width) / 2;
                                } else {
                                    layoutParams.topMargin = -(height - width) / 2;
                                }
                                textureView.setLayoutParams(layoutParams);
                                // The engine is told the displayed preview size, which includes
                                // the part cropped by the round frame.
                                FaceCheckEngine.getInstance(FaceCheckActivity.this).setWidthAndHeight(layoutParams.width, layoutParams.height);
                                // Posted so that the frame has been laid out and reports its real
                                // size; the radius is half the smaller side, for example 405 for
                                // 810.
                                insertFrameLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        insertFrameLayout.setRadius(Math.min(insertFrameLayout.getWidth(), insertFrameLayout.getHeight()) * 100 / 2 / 100);
                                        insertFrameLayout.turnRound();
                                    }
                                });
                            }
                        });


                    }

                    @Override
                    public void onPreview(byte[] nv21, Camera camera) {
                        // Drops the frame while an earlier one is still queued on the background
                        // handler.
                        if (isProcessingFrame) {
                            return;
                        }
                        isProcessingFrame = true;
                        try {
                            // Runs only on the first frame: it records the preview size passed to
                            // the engine, and faceinit makes mNV21Bytes non-null so that this
                            // branch does not run again.
                            if (mNV21Bytes == null) {
                                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                                previewHeight = previewSize.height;
                                previewWidth = previewSize.width;

                                faceinit();
                            }
                        } catch (Exception e) {
                            // On failure the buffer is returned and the gate is cleared, so the
                            // next frame retries this setup.
                            Log.e(TAG, "onPreviewFrame: " + e);
                            camera.addCallbackBuffer(nv21);
                            isProcessingFrame = false;
                            return;
                        }

                        // Captures this frame's buffer; processImage runs it on the camera
                        // callback thread before posting the engine work.
                        imageConverter =
                                () -> {
                                    mNV21Bytes = nv21;
                                };

                        // hands the buffer back to the camera once the frame has been processed
                        postInferenceCallback =
                                () -> {
                                    camera.addCallbackBuffer(nv21);
                                    // Cleared only after the buffer is returned, so the next frame
                                    // is accepted only once this one is fully done.
                                    isProcessingFrame = false;
                                };
                        processImage();
                    }

                    @Override
                    public void onCameraConfigurationChanged(int cameraState, int orientation) {

                    }

                    @Override
                    public void onCameraClosed() {
                        // Any close reported by CameraManager shows the failure panel.
                        onFail("相机已关闭");
                    }

                    @Override
                    public void onCameraError(Exception e) {
                        e.printStackTrace();
                        onFail("打开相机出错:" + e.getMessage());
                    }

                })
                .specificCameraId(1)
                .previewOn(textureView)
                .rotation(getWindowManager().getDefaultDisplay().getRotation())
                .isMirror(false)
                .build();

        cameraManager.start();
    }

    private Runnable postInferenceCallback;
    private Runnable imageConverter;

    /**
     * Does nothing before the first frame has set imageConverter.
     */
    protected void getCameraBytes() {
        if (imageConverter != null)
            imageConverter.run();
    }

    /**
     * Allocates previewHeight*previewWidth bytes, for example 307200 for 640x480, which marks the
     * first-frame setup as done; imageConverter later replaces the array with the camera buffer.
     */
    public void faceinit() {
        mNV21Bytes = new byte[previewHeight * previewWidth];
    }

    private void initDebug() {
        mLog = findViewById(res.AppIds.log_text);
        // The engine writes its message into slot index, which must be 0 to 7, and each call
        // rewrites slots 6 and 7 with the preview size and the camera's supported sizes; this
        // needs cameraManager to be non-null, which init ensures by building the camera first.
        faceCheckEngine.setOnLogListener((index, msg) -> {
            logs[index] = msg;
            logs[6] = "适配的相机像素:width[" + previewWidth + " px],height[" + previewHeight + "px]";
            String size = "";
            for (Camera.Size size1 : cameraManager.getSupportedPreviewSizes()) {
                size += size1.width + " x " + size1.height + "\n";
            }
            logs[7] = "相机内置照片尺寸:\n" + size;
            // The text is rebuilt on the UI thread from the non-empty slots, one per line, in slot
            // order.
            runOnUiThread(() -> {
                String logText = "";
                for (String m : logs) {
                    if (!TextUtils.isEmpty(m)) {
                        logText += m+"\n";
                    }
                }
                mLog.setText(logText);
            });
        });
    }

    /**
     * Eight debug slots; unset (null) entries are skipped when the text is built.
     */
    private String[] logs = new String[8];

    private void initFaceCheck() {
        faceCheckEngine = FaceCheckEngine.getInstance(this);
        initDebug();
        // Codes 0, 4, 6, 7 and 8 only update the prompt while checking continues; 1, 3 and 5 stop
        // the engine and show the failure panel; 2 stops the engine and passes the captured bitmap
        // to onSuccess; any other code is ignored.
        faceCheckEngine.setOnFaceCheckResult((code, bitmap, confidence) -> {

            switch (code) {
                case 0:
                    pre_toast_text.setText("保持面部在取景框内");
                    break;
                case 6:
                    pre_toast_text.setText("请离镜头远一点");
                    break;
                case 7:
                    pre_toast_text.setText("请离镜头近一点");
                    break;
                case 3:
                    faceCheckEngine.onStopCheck();
                    onFail("识别超时");
                    break;
                case 5:
                    faceCheckEngine.onStopCheck();
                    onFail("等待检测超时");
                    break;
                case 1:
                    faceCheckEngine.onStopCheck();
                    onFail("未通过活体检测");
                    break;
                case 2:
                    faceCheckEngine.onStopCheck();
                    onSuccess(bitmap);
                    break;
                case 8:
                    pre_toast_text.setText("请正对镜头,调整角度,提高清晰度");
                    break;
                case 4:
                    pre_toast_text.setText("识别中");
                    break;
                default:
                    break;
            }
        });
    }

    double oldCompare = 0;
    double oldCompare2 = 0;

    /**
     * Binds the views and their click listeners; registering the layout listener at the end is
     * what later sizes the preview and opens the camera.
     */
    private void initView() {
        submitRegister = findViewById(res.AppIds.submit_register);
        submitRegister.setOnClickListener(this);
        closeThis = findViewById(res.AppIds.close_this);
        closeThis.setOnClickListener(this);
        preview_text = findViewById(res.AppIds.preview_text);
        btn_back = findViewById(res.AppIds.btn_back);

        pre_toast_text = findViewById(res.AppIds.pre_toast_text);

        detect_reg_image_item = findViewById(res.AppIds.detect_reg_image_item);
        by_living_detection_btn = findViewById(res.AppIds.by_living_detection_btn);

        quality_detect_reg_image_item = findViewById(res.AppIds.quality_detect_reg_image_item);
        quality_retest_detectBtn = findViewById(res.AppIds.quality_retest_detect_btn);

        pay_hintRl = findViewById(res.AppIds.pay_hint_rl);
        finance_quality_test_failed = findViewById(res.AppIds.finance_quality_test_failed);
        finance_by_living_detection = findViewById(res.AppIds.finance_by_living_detection);
        no_detectTv = findViewById(res.AppIds.no_detect_tv);
        success_detectTv = findViewById(res.AppIds.success_detect_tv);

        btn_back.setOnClickListener(this);
        by_living_detection_btn.setOnClickListener(this);
        quality_retest_detectBtn.setOnClickListener(this);
        textureView = findViewById(res.AppIds.texture_view);
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

    }

    private View finance_quality_test_failed;
    private View finance_by_living_detection;

    /**
     * Showing pay_hintRl also makes processImage pass checkStatic=false to the engine until a
     * button hides the panel again.
     */
    private void onFail(String msg) {
        pay_hintRl.setVisibility(View.VISIBLE);
        finance_by_living_detection.setVisibility(View.GONE);
        finance_quality_test_failed.setVisibility(View.VISIBLE);
        no_detectTv.setText(msg);
    }


    /**
     * Type 1012 returns the Base64 of the face as FACE_BASE64. Type 1013 compares it with bitmap1.
     * Any other type does nothing.
     */
    private void onSuccess(Bitmap bitmap) {
        switch (type) {
            case 1012:
                // Base64 encoding runs as a TaskManager task; the callback either returns the
                // string and finishes or shows the failure panel.
                TaskManager.getInstance().exec(new Task() {
                    @Override
                    public Task doTask() {
                        setResult(DisplayUtil.bitmapToBase64(bitmap));
                        return this;
                    }
                }, task -> {
                    if (task.success()) {
                        faceBase64 = (String) task.getResult();
                        setResult(RESULT_OK, new Intent().putExtra(FaceCheckManager.FACE_BASE64, faceBase64));
                        finish();
                    } else {
                        onFail("获取照片失败,请重试");
                    }
                });
                break;
            case 1013:

                // The compare flow needs the reference image from "face64"; without it, the check
                // fails at once.
                if (faceBase64 == null || faceBase64.length() == 0) {
                    onFail("未传入人脸数据!");
                    return;
                }
                TaskManager.getInstance().exec(new Task() {
                    @Override
                    public Task doTask() {
                        setResult(OpenCVUtil.compareFace(bitmap1, bitmap));
                        return this;
                    }
                }, task -> {
                    if (task.success()) {
                        double o = (double) task.getResult();
                        faceConfidence = o;
                        Log.e("faceConfidence", faceConfidence + "");
                        // A similarity of 0.8 or more passes, so 0.85 shows the success panel
                        // while 0.79 fails; on a pass the button text changes, and onClick then
                        // returns the value.
                        if (o >= 0.8) {
                            pay_hintRl.setVisibility(View.VISIBLE);
                            detect_reg_image_item.setImageBitmap(bitmap);
                            finance_by_living_detection.setVisibility(View.VISIBLE);
                            finance_quality_test_failed.setVisibility(View.GONE);
                            submitRegister.setVisibility(View.GONE);
                            success_detectTv.setText("已通过人脸识别相似度：" + faceConfidence);
                            by_living_detection_btn.setText("确定");
                        } else {
                            onFail("未通过人脸识别!相似度：" + faceConfidence);
                        }
                    } else {
                        onFail("识别失败,请重试!");
                    }
                });
                break;
        }
    }

    /**
     * Must run after initView because it sets preview_text; bitmap1 is decoded whenever "face64"
     * is present, whatever the type.
     */
    private void setConfig() {
        type = getIntent().getIntExtra("type", 0);
        faceBase64 = getIntent().getStringExtra("face64");
        switch (type) {
            case 1012:
                preview_text.setText("人脸注册");
                break;
            case 1013:
                preview_text.setText("人脸识别");
                break;
        }

        if (faceBase64 != null) {
            bitmap1 = DisplayUtil.base64ToBitmap(faceBase64);
        }
    }

    @Override
    public void onClick(View view) {
        // Close and back both return RESULT_OK with no data.
        int id = view.getId();
        if (id == res.AppIds.submit_register) {
            // the submit button has no action here
        } else if (id == res.AppIds.close_this) {
            setResult(RESULT_OK);
            finish();
        } else if (id == res.AppIds.btn_back) {
            setResult(RESULT_OK);
            finish();
        } else if (id == res.AppIds.by_living_detection_btn) {
            // In the compare flow this button returns the passed similarity as FACE_CONFIDENCE.
            if (type == 1013) {
                setResult(RESULT_OK, new Intent().putExtra(FaceCheckManager.FACE_CONFIDENCE, faceConfidence));
                finish();
                return;
            }
            // Outside the 1013 flow, this button hides the panels and restarts the engine, the
            // same as the retest button.
            pay_hintRl.setVisibility(View.GONE);
            finance_by_living_detection.setVisibility(View.GONE);
            finance_quality_test_failed.setVisibility(View.GONE);
            // pay_hintRl is hidden before restarting, so the frames that follow are checked with
            // checkStatic=true.
            if (faceCheckEngine != null)
                faceCheckEngine.onStartCheck();
        } else if (id == res.AppIds.quality_retest_detect_btn) {
            pay_hintRl.setVisibility(View.GONE);
            finance_by_living_detection.setVisibility(View.GONE);
            finance_quality_test_failed.setVisibility(View.GONE);
            if (faceCheckEngine != null)
                faceCheckEngine.onStartCheck();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout before the views, TaskManager.init before any task runs,
        // initView before setConfig, and the permission check last because its callback opens the
        // camera.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(res.AppLayouts.activity_face_check);
        TaskManager.getInstance().init();
        initView();
        setConfig();
        toCheckPermission();
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        if (faceCheckEngine != null) {
            faceCheckEngine.destory();
        }
        TaskManager.getInstance().doDestory();
    }

    /**
     * Calls init once PermissionUtils reports that the permissions are held.
     */
    private void toCheckPermission() {
        PermissionUtils.checkPermission(this, () -> {
            init();
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("close", false)) {
            finish();
        }
    }

    @Override
    public synchronized void onPause() {
        // quitSafely lets already queued frame tasks run, and join waits for them; setting handler
        // to null then makes runInBackground drop new posts. If join is interrupted, both fields
        // keep their old values.
        handlerThread.quitSafely();
        try {
            handlerThread.join();
            handlerThread = null;
            handler = null;
        } catch (final InterruptedException e) {
        }

        // Stops the camera after the handler thread is gone, so no engine task is still reading a
        // frame buffer.
        if (cameraManager != null) {
            cameraManager.stop();
        }
        super.onPause();
        // The result goes out when finish() is called, so this reaches no caller; the close and
        // back buttons set RESULT_OK, and a passed check sets its outcome, before they finish.
        if (isFinishing()) {
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both grantResults[0] and grantResults[1] are read, so request code 1 expects two
        // permissions; any denial triggers the check again.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                toCheckPermission();
            }
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Restarts a camera that onPause stopped; before init runs, cameraManager is null and
        // nothing starts here.
        if (cameraManager != null)
            cameraManager.start();
        // A new thread is needed because onPause ended the previous one.
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Lets frames in again. A frame in flight when paused had its readyForNextImage post
        // dropped while the handler was null, so isProcessingFrame would otherwise stay true.
        isProcessingFrame = false;
    }

    /**
     * Returns the current frame's buffer and lets the next frame in; it does nothing before the
     * first frame.
     */
    protected void readyForNextImage() {
        if (postInferenceCallback != null) {
            postInferenceCallback.run();
        }
    }

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Synchronized with onPause and onResume, so handler is not replaced while a post is being
     * made.
     */
    protected synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * Both tasks go to one single-threaded handler in order, so the buffer is returned to the
     * camera only after the engine has read it; checkStatic is read when the task runs, not when
     * the frame arrives.
     */
    protected void processImage() {
        getCameraBytes();
        runInBackground(() -> {
            boolean checkStatic = pay_hintRl.getVisibility() == View.GONE;
            if (faceCheckEngine != null) {
                faceCheckEngine.onLiveFaceCheck(mNV21Bytes, previewWidth, previewHeight, checkStatic);
            }
        });
        runInBackground(() -> readyForNextImage());
    }
}
