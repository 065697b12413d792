/*
 * Wraps one Camera1 device for a face-check preview. Builder collects the listener, the
 * TextureView, the mirror flag, a preferred camera id and the display rotation, and build() fixes
 * them. start() opens the camera, aims its preview at the view's texture, queues one preview
 * buffer and reports onCameraOpened or onCameraError. stop() detaches the callback, releases the
 * device and reports onCameraClosed. The three public methods lock on the instance and share the
 * camera field, so start() after stop() opens the device again, and a repeated start() or stop()
 * returns at once.
 */
package com.calveza.facestaticcheck.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Opens a Camera1 camera, shows its preview on a TextureView and hands each NV21 preview frame to
 * the listener, which gives the buffer back with addCallbackBuffer.
 */
public class CameraManager {

    private final CameraCallback listener;
    private final TextureView previewView;
    /**
     * Only handed on to onCameraOpened; the orientation math does not use it.
     */
    private final boolean mirror;
    private final int specificCameraId;
    private final int rotation;
    private Camera camera;
    /**
     * The id that start() actually opened, read by displayOrientation.
     */
    private int cameraId;

    private CameraManager(Builder builder) {
        listener = builder.listener;
        previewView = builder.previewView;
        mirror = builder.mirror;
        specificCameraId = builder.specificCameraId;
        rotation = builder.rotation;
    }

    public synchronized void start() {
        if (camera != null) {
            return;
        }
        try {
            // An id at or above the device's camera count falls back to 0: asking for 1 on a
            // one-camera phone opens camera 0.
            cameraId = Camera.getNumberOfCameras() > specificCameraId ? specificCameraId : 0;
            camera = Camera.open(cameraId);
            int displayOrientation = displayOrientation();
            camera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            // With no view, or before its texture exists, no preview target is set.
            SurfaceTexture texture = previewView == null ? null : previewView.getSurfaceTexture();
            if (texture != null) {
                camera.setPreviewTexture(texture);
            }
            // NV21 takes 12 bits per pixel, so 640x480 needs 640*480*3/2 = 460800 bytes; only this
            // one buffer is queued here.
            camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
            camera.setPreviewCallbackWithBuffer((data, cam) -> {
                if (listener != null && data != null) {
                    listener.onPreview(data, cam);
                }
            });
            camera.startPreview();
            if (listener != null) {
                listener.onCameraOpened(camera, cameraId, displayOrientation, mirror);
            }
        } catch (IOException | RuntimeException e) {
            // Releasing and nulling the half-opened camera lets a later start() try again instead
            // of returning early.
            if (camera != null) {
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
            }
            if (listener != null) {
                listener.onCameraError(e);
            }
        }
    }

    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        // Cleared first so no frame reaches the listener after release.
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        if (listener != null) {
            listener.onCameraClosed();
        }
    }

    public synchronized void autoFocus() {
        if (camera != null) {
            camera.autoFocus(null);
        }
    }

    private int displayOrientation() {
        // rotation is a Surface.ROTATION_ constant from 0 to 3, so ROTATION_90 gives 90 degrees.
        int degrees = rotation * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras mirror, so the sum is taken and inverted: sensor 270 with rotation 90
            // gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // A back camera with sensor 90 and rotation 0 gives 90.
        return (info.orientation - degrees + 360) % 360;
    }

    public static final class Builder {
        private CameraCallback listener;
        private TextureView previewView;
        private boolean mirror;
        private int specificCameraId;
        private int rotation = Surface.ROTATION_0;

        public Builder cameraListener(CameraCallback listener) {
            this.listener = listener;
            return this;
        }

        public Builder previewOn(TextureView previewView) {
            this.previewView = previewView;
            return this;
        }

        public Builder isMirror(boolean mirror) {
            this.mirror = mirror;
            return this;
        }

        public Builder specificCameraId(int specificCameraId) {
            this.specificCameraId = specificCameraId;
            return this;
        }

        public Builder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public CameraManager build() {
            return new CameraManager(this);
        }
    }
}
