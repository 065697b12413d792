/*
 * Screens camera frames for a usable face and, once one passes, captures a sharpness-checked
 * still. onLiveFaceCheck runs the detector on each NV21 frame and tests, in order, that a face is
 * found with its centre inside a box sized by setWidthAndHeight, that it covers between 5% and 50%
 * of the frame, and that detector confidence reaches 0.915. Each frame's outcome becomes an
 * integer tag posted through handler to the OnFaceCheckResult listener. A passing frame is copied
 * to a worker thread that converts it to a Bitmap and checks sharpness, reporting back through
 * getBitmapHandler. onStartCheck and onStopCheck bracket a session, and isStart blocks tags and
 * new captures while a capture runs.
 */
package com.calveza.facestaticcheck.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calveza.facestaticcheck.core.DetectionResult;
import com.calveza.facestaticcheck.core.EngineWrapper;
import com.calveza.facestaticcheck.util.NV21ToBitmap;
import com.calveza.facestaticcheck.util.OpenCVUtil;

public class FaceCheckEngine {

    /**
     * Shared instance built by getInstance and cleared by destory, so the next getInstance builds
     * a fresh engine.
     */
    private static FaceCheckEngine faceCheckEngine;
    private EngineWrapper engineWrapper;
    public NV21ToBitmap nv21ToBitmap;
    private byte[] mNV21Bytes;
    private int width, height;

    private Bitmap bitmap;


    /**
     * Sharpness score from the last capture, sent in every message as arg1 in hundredths,
     * truncated: 1.237 becomes 123.
     */
    private float faceDefinition = 0;

    /**
     * Start of the current run of low-confidence frames, or 0 when no run is being timed.
     */
    private long startTime = 0;
    /**
     * Time of the first frame since the last onStopCheck that had no face in the box.
     */
    private long waitTime = 0;
    public boolean hasStop = false;

    private OnFaceCheckResult onFaceCheckResult;

    private Thread thread;


    /**
     * Passed unchanged to every detect call.
     */
    private int orientation = 7;


    /**
     * Delivers tags to the listener on this handler's thread. Tags are dropped while no listener
     * is set or after onStopCheck; arg1 carries faceDefinition in hundredths.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int tag = msg.what;
            if (onFaceCheckResult != null && !hasStop) {
                Bitmap bitmap = null;
                if (msg.obj != null) {
                    bitmap = (Bitmap) msg.obj;
                }

                onFaceCheckResult.onAction(tag, bitmap, msg.arg1);
            }

        }

        ;
    };


    /**
     * The first call builds the NV21 converter and the detector from the app's assets, initialises
     * the detector and loads the OpenCV native library; later calls return that instance, ignoring
     * context.
     */
    public static FaceCheckEngine getInstance(Context context) {

        if (faceCheckEngine == null) {

            synchronized (FaceCheckEngine.class) {
                faceCheckEngine = new FaceCheckEngine();
                faceCheckEngine.nv21ToBitmap = new NV21ToBitmap(context);
                faceCheckEngine.engineWrapper = new EngineWrapper(context.getAssets());
                faceCheckEngine.engineWrapper.init();

                System.loadLibrary("opencv_java4");
            }
        }

        return faceCheckEngine;
    }


    /**
     * Gates sendAction and new captures: cleared when a capture starts and by destory, restored by
     * the worker unless destroyed.
     */
    private boolean isStart = true;
    private volatile boolean isDestroyed = false;


    /**
     * isDestroyed stops the capture worker from turning isStart back on, so nothing more reaches
     * the listener.
     */
    public void destory() {

        isDestroyed = true;
        isStart = false;
        faceCheckEngine = null;
        if (engineWrapper != null) {
            engineWrapper.destroy();
        }
    }


    public OnFaceCheckResult getOnFaceCheckResult() {
        return onFaceCheckResult;
    }


    public OnLogListener getOnLogListener() {
        return onLogListener;
    }


    /**
     * type is the tag: 0 no face in box, 5 no face for over 10 s, 7 too far, 6 too close, 1
     * confidence of 1 or more, 4 low confidence, 3 low confidence for over 10 s, 8 blurred
     * capture, 2 success; bitmap is set only with tag 2, and bluing is the sharpness in
     * hundredths.
     */
    public interface OnFaceCheckResult {
        void onAction(int type, Bitmap bitmap, int bluing);
    }

    /**
     * Types: 0 position, 1 face share, 2 confidence, 3 low-confidence time, 4 no-face time, 5
     * sharpness.
     */
    public interface OnLogListener {
        void onLog(int type, String content);
    }

    private OnLogListener onLogListener;


    /**
     * 人脸识别
     *
     * @param nv21 视频流21
     * @param w    宽
     * @param h    高
     */
    public void onLiveFaceCheck(byte[] nv21, int w, int h, boolean isRotation) {
        //视频流为空则返回
        if (nv21 == null) {
            return;
        }


        // Detection runs even after onStopCheck; the result is then dropped by the hasStop check
        // below.
        DetectionResult detectionResult = engineWrapper.detect(nv21, w, h, orientation);
        detectionResult.setWidth(w);
        detectionResult.setHeight(h);


        if (hasStop) {
            return;
        }

        int halfWidth = detectionResult.getWidth() / 2;
        int halfHeight = detectionResult.getHeight() / 2;


        // headWidth is the box's vertical extent and headHeight its horizontal one.
        int headWidth = detectionResult.getBottom() - detectionResult.getTop();
        int headHeight = detectionResult.getRight() - detectionResult.getLeft();

        /*判断人脸位置*/

        int centerPointX = detectionResult.getRight() - headHeight / 2;

        // Box centre, e.g. left 100, right 300, top 50, bottom 250 gives (200, 150).
        int centerPointY = detectionResult.getBottom() - headWidth / 2;


        //人脸是否进入框内
        boolean isHasIn = false;
        // X is tested against the frame height and Y against the frame width, with strict bounds:
        // w=640, h=480, width=200, height=300 accept X in (140, 340) and Y in (170, 470). If
        // setWidthAndHeight was never called both ranges are empty, so every frame fails here.
        if (centerPointX > (halfHeight - width / 2) && centerPointX < (halfHeight + width / 2)) {
            if (centerPointY > (halfWidth - height / 2) && centerPointY < (halfWidth + height / 2)) {
                isHasIn = true;
            }
        }

        if (onLogListener != null) {
            String log = "halfWidth=" + halfHeight + ",halfHeight=" + halfWidth + "\n";
            log += "headWidth=" + headWidth + ",headHeight=" + headHeight + "\n";
            log += "centerPointX=" + centerPointY + ",centerPointY=" + centerPointX + "\n";
            log += "width=" + this.width + ",height=" + this.height + "\n";
            log += "人脸是否进入取景框：" + isHasIn + "\n";
            log += "人脸中心位置:[" + centerPointX + "," + centerPointY + "]\n";

            // The same bounds the box test uses, logged for tuning.
            int leftX = halfHeight - this.width / 2;
            int rightX = halfHeight + this.width / 2;
            int topY = halfWidth - this.height / 2;
            int downY = halfWidth + this.height / 2;

            log += "取景框中心位置识别区:X[" + leftX + "," + rightX + "]" + ",Y[" + topY + "," + downY + "]";

            onLogListener.onLog(0, log);
        }
        /*判断人脸是否在框内*/
        if (!isHasIn || !detectionResult.getHasFace()) {
            // waitTime is reset only by onStopCheck, so the 10 s limit counts from the first
            // failing frame since the last stop, even if the face was in the box in between.
            if (waitTime == 0) {
                waitTime = System.currentTimeMillis();
            }

            // After the limit every failing frame sends tag 5 in place of tag 0, skipping the type
            // 4 log.
            if (System.currentTimeMillis() - waitTime > 10000) {
                sendAction(5);
                return;
            }

            // A face leaving the box restarts the low-confidence timer.
            startTime = 0;
            int tag = 0;
            sendAction(tag);


            if (onLogListener != null) {
                onLogListener.onLog(4, "等待检测超时时间：" + (System.currentTimeMillis() - waitTime) + "ms");
            }

            return;
        }


            /*计算人脸占比*/
        float result = detectionResult.getWidth() * detectionResult.getHeight(); //摄像头图像面积
        // Integer product converted to float: a 200x200 face in a 640x480 frame gives 40000 /
        // 307200, about 13.0%, which passes both limits.
        float rect = headWidth * headHeight;   //人脸图像面积
        float value = (rect / result);   //人脸占比
        float per = value * 100;


        //人脸距离镜头处于远近
        if (onLogListener != null) {
            onLogListener.onLog(1, "与镜头的距离：" + per + ",距离范围:[" + 5.0F + " - " + 50.0F + "]");
        }


            /*人脸占比过小*/
        if (per <= 5.0F) {
            startTime = 0;
            sendAction(7);

            return;
        }

            /*人脸占比过大*/
        if (per >= 50.0F) {
            startTime = 0;
            sendAction(6);
            return;
        }

            /*活体验证*/
        //获取活体验证结果
        if (onLogListener != null) {
            onLogListener.onLog(2, "活体可信度：" + detectionResult.getConfidence() + ",可信度阀值:" + 0.915F);
        }


        // The array clone gives the worker its own copy of this frame; later passing frames
        // overwrite mNV21Bytes but the worker keeps its local reference.
        if (detectionResult.getConfidence() >= 0.915F) {
            //合格就不需要再检测

            mNV21Bytes = nv21.clone();

            toGetImage(detectionResult);

        } else {
            //活体验证不合格

                /*可信度整数部分大于0时直接返回*/
            String c = new java.math.BigDecimal(detectionResult.getConfidence()).toPlainString();

            // Takes the digits before the dot of the exact decimal form: 1.2 gives 1 and sends tag
            // 1, -0.5 gives "-0" which parses to 0. A whole value such as 2.0 prints as "2" with
            // no dot and falls through to the timer.
            if (c.contains(".")) {
                int indexOf = c.indexOf(".");
                String intStr = c.substring(0, indexOf);
                int cc = Integer.parseInt(intStr);
                if (cc > 0) {
                    if (onLogListener != null) {
                        onLogListener.onLog(2, "活体可信度：-" + cc + ",可信度阀值:" + 0.915F);
                    }

                    sendAction(1);

                    return;
                }
            }

            /*开始计时*/
            if (startTime == 0) {
                // Reset by box or distance failures and by onStopCheck, not by a passing frame.
                startTime = System.currentTimeMillis();
            }


            // Once past 10 s every further low-confidence frame sends tag 3, since startTime stays
            // set.
            if (System.currentTimeMillis() - startTime > 10000) {
                //超时
                sendAction(3);
            } else {

                int tag = 4;
                sendAction(tag);

                if (onLogListener != null) {
                    onLogListener.onLog(3, "识别超时时间：" + (System.currentTimeMillis() - startTime) + "ms");
                }
            }
        }
    }


    private void sendAction(int tag) {
        sendAction(tag, null);
    }

    /**
     * Tags are dropped while a capture runs or after destory; the handler further drops them when
     * stopped or without a listener.
     */
    private void sendAction(int tag, Bitmap bitmap) {
        //生命周期已解绑
        if (!isStart) {
            return;
        }


        Message msg = new Message();
        msg.what = tag;
        if (bitmap != null) {
            msg.obj = bitmap;
        }
        msg.arg1 = (int) (faceDefinition * 100);
        handler.sendMessage(msg);
    }


    /**
     * Skips when a capture already succeeded this session (bitmap set) or one is running (isStart
     * false); clearing isStart makes each later frame's tag drop until the worker ends.
     */
    private void toGetImage(DetectionResult detectionResult) {

        if (bitmap != null) {

            //已经有截取的人脸了

            return;
        }

        //生命周期包含判断
        if (!isStart) {
            return;
        }
        isStart = false;
        // Captured in a local so the worker keeps this frame if a later passing frame replaces
        // mNV21Bytes.
        byte[] nv21Bytes = mNV21Bytes;


        //开始截取人脸

        thread = new Thread(() -> {
            try {

                //nv21转换bitemap
                Bitmap bitmap1 = nv21ToBitmap.getNv21ToBitmap(nv21Bytes, detectionResult);


                //检测图像清晰度
                OpenCVUtil.Result openCVUtilResult = OpenCVUtil.detect(bitmap1);

                if (onLogListener != null) {
                    onLogListener.onLog(5, "图像清晰度：" + openCVUtilResult.getResult() + ",清晰度阀值:" + 1.0F);
                }


                // Stored before posting so the resulting tag 8 or 2 carries this score.
                faceDefinition = openCVUtilResult.getResult();


                Message msg = new Message();
                if (openCVUtilResult.isHasError()) {
                    //不合格

                    msg.what = 0;


                } else {

                    msg.what = 1;
                    msg.obj = bitmap1;
                    // Set on the worker so frames arriving before the handler runs cannot start
                    // another capture.
                    bitmap = bitmap1;
                    Log.e("faceConfidence", "开始上传图像清晰度:" + openCVUtilResult.getResult());

                }

                // Restored before posting so the handler's sendAction is not dropped; after
                // destory it stays false.
                isStart = !isDestroyed;
                getBitmapHandler.sendMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also runs after an exception, so a failed conversion or sharpness check re-enables
            // frames without posting any message.
            isStart = !isDestroyed;
        });

        thread.start();
    }


    /**
     * Runs the worker's outcome on the handler's thread: what 0 sends tag 8 and leaves bitmap null
     * so the next passing frame retries; what 1 sends tag 2 with the image.
     */
    private Handler getBitmapHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int what = msg.what;
            switch (what) {
                case 0:
                    //不合格

                    sendAction(8);


                    break;
                case 1:
                    //合格

                    //生命周期包含判断
                    if (!isStart) {
                        // Reached after destory; the image stays in bitmap but is not delivered.
                        return;
                    }
                    // The worker has already kept the bitmap, which stops later frames from
                    // starting another capture.
                    bitmap = (Bitmap) msg.obj;


                    sendAction(2, bitmap);

                    break;
            }
        }
    };


    /**
     * Clearing bitmap lets the next passing frame start a new capture.
     */
    public synchronized void onStartCheck() {
        synchronized (FaceCheckEngine.class) {
            hasStop = false;
            bitmap = null;
        }
    }

    /**
     * Zeroing both timers makes the next session count its 10 s limits afresh.
     */
    public synchronized void onStopCheck() {
        synchronized (FaceCheckEngine.class) {
            startTime = 0;
            waitTime = 0;
            hasStop = true;
        }
    }


    public void setOnFaceCheckResult(OnFaceCheckResult onFaceCheckResult) {
        this.onFaceCheckResult = onFaceCheckResult;
    }


    public void setOnLogListener(OnLogListener onLogListener) {
        this.onLogListener = onLogListener;
    }

    /**
     * Sets the box size for the position test, in frame pixels as the detector reports them.
     */
    public void setWidthAndHeight(int width, int height) {
        this.width = width;
        this.height = height;

        Log.e("setWidthAndHeight", width + "/" + height);
    }
}
