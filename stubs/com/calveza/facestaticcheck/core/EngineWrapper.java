// Stand-in for the native silent-liveness engine (a JNI library with no JVM build): finds the face
// in an NV21 frame as camera.CameraFeed does; orientation 7 (transverse, a front camera held
// upright) gives the box in the frame turned to portrait and mirrored, as NV21ToBitmap turns it.
// The confidence is the share of skin inside the ellipse of the face box.
package com.calveza.facestaticcheck.core;

import android.content.res.AssetManager;

import camera.CameraFeed;

public class EngineWrapper {

    private boolean ready;

    public EngineWrapper(AssetManager assetManager) {
    }

    public boolean init() {
        ready = true;
        return true;
    }

    public DetectionResult detect(byte[] nv21, int width, int height, int orientation) {
        if (!ready) {
            throw new IllegalStateException("engine not initialised");
        }
        int[] box = CameraFeed.findFace(nv21, width, height);
        if (box == null) {
            return new DetectionResult(0, 0, 0, 0, 0f, false);
        }
        float confidence = box[4] / 1000f;
        if (orientation == 7) {
            return new DetectionResult(height - box[3], width - box[2], height - box[1], width - box[0], confidence, true);
        }
        return new DetectionResult(box[0], box[1], box[2], box[3], confidence, true);
    }

    public void destroy() {
        ready = false;
    }
}
