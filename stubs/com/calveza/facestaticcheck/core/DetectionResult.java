// Stand-in for the native liveness engine's result (no JVM build): the face box in the upright
// (rotated and mirrored) frame, the liveness confidence and whether a face was found.
package com.calveza.facestaticcheck.core;

public class DetectionResult {
    private int left;
    private int top;
    private int right;
    private int bottom;
    private float confidence;
    private boolean hasFace;
    private int width;
    private int height;

    public DetectionResult(int left, int top, int right, int bottom, float confidence, boolean hasFace) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.confidence = confidence;
        this.hasFace = hasFace;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public float getConfidence() {
        return confidence;
    }

    public boolean getHasFace() {
        return hasFace;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
