/*
 * Starts FaceCheckActivity to register or compare a face and turns its result into an OnCallback
 * call. startRegister and startCompare store the callback and launch the activity for a result,
 * using the request code as both the code and the "type" extra. The host activity must forward its
 * onActivityResult to this singleton, which reads the base64 face or the confidence from the
 * returned intent and calls the matching callback.
 */
package com.calveza.facestaticcheck.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * @desc 人脸识别帮助类
 */
public class FaceCheckManager {

    /**
     * Request codes, also sent to FaceCheckActivity as the "type" extra.
     */
    public static final int FACE_REGISTER = 1012;
    public static final int FACE_COMPARE = 1013;
    /**
     * Keys of the extras read from the returned intent.
     */
    public static final String FACE_CONFIDENCE = "FACE_CONFIDENCE";
    public static final String FACE_BASE64 = "FACE_BASE64";


    private static FaceCheckManager faceCheckManager;
    private OnCallback registerCallback;
    private OnCallback compareCallback;

    /**
     * Callbacks live on this instance, so the same instance must start the activity and receive
     * its result.
     */
    public static FaceCheckManager getInstance() {

        if (faceCheckManager == null) {
            synchronized (FaceCheckManager.class) {
                if (faceCheckManager == null) {
                    faceCheckManager = new FaceCheckManager();
                }
            }
        }

        return faceCheckManager;
    }


    /**
     * @desc 关闭人脸页面
     */
    public void closeFaceCheck(Context context) {

        // Sends FaceCheckActivity an intent carrying close=true.
        Intent intent = new Intent(context, FaceCheckActivity.class);
        intent.putExtra("close", true);
        context.startActivity(intent);
    }


    /**
     * @desc 页面返回值
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK call no callback; when OK, data must be non-null.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case FACE_REGISTER:
                    //注册

                    String base64 = data.getStringExtra(FACE_BASE64);

                    if (registerCallback != null) {
                        if (base64 != null) {
                            registerCallback.onResult(true, base64);
                        } else {
                            registerCallback.onResult(false, "获取人脸数据失败");
                        }
                    }

                    break;
                case FACE_COMPARE:
                    //比对

                    double confidence = data.getDoubleExtra(FACE_CONFIDENCE, 0);

                    Log.e("compareCallback", "人脸识别度:" + confidence);

                    if (compareCallback != null) {

                        if (confidence >= 0.915F) {

                            compareCallback.onResult(true, "识别成功!");
                        } else {
                            compareCallback.onResult(false, "识别失败!");

                        }
                    }

                    break;
            }
        }
    }

    /**
     * @desc 开始比对
     */
    public void startCompare(Activity activity, String face64, OnCallback callback) {

        // Each call replaces the previous callback, so only the latest caller hears the result.
        this.compareCallback = callback;

        Intent compareIntent = new Intent(activity, FaceCheckActivity.class);
        compareIntent.putExtra("type", FACE_COMPARE);
        compareIntent.putExtra("face64", face64);

        activity.startActivityForResult(compareIntent, FACE_COMPARE);
    }


    /**
     * @desc 开始注册人脸
     */
    public void startRegister(Activity activity, OnCallback callback) {

        this.registerCallback = callback;

        Intent registerIntent = new Intent(activity, FaceCheckActivity.class);
        registerIntent.putExtra("type", FACE_REGISTER);

        activity.startActivityForResult(registerIntent, FACE_REGISTER);
    }


    /**
     * resultData is the base64 face on registration success and a message otherwise.
     */
    public interface OnCallback {

        void onResult(boolean isSuccess, String resultData);
    }


}
