package com.calveza.facestaticcheck.camera;

import android.hardware.Camera;

/**
 * Camera callback
 */
public interface CameraCallback {

    /**
     * Camera open callback
     * @param width Preview width
     * @param height Preview height
     */
    void onCameraOpened(Camera camera, int width, int height, boolean mirror);

    /**
     * Callback for each preview frame
     * @param data The preview frame data
     * @param camera Video camera instance
     */
    void onPreview(byte[] data, Camera camera);

    /**
     * When the preview size is different from the previous one, the callback
     * @param newWidth The final preview image width
     * @param newHeight Final preview image height
     */
    void onCameraConfigurationChanged(int newWidth, int newHeight);

    /**
     * No camera or size is passed here, so keep nothing that needs the camera after this call.
     */
    void onCameraClosed();

    /**
     * Failures arrive as the exception object rather than as a numeric code.
     */
    void onCameraError(Exception e);
}
