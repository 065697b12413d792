/*
 * Holds shared settings for the face check: debug and camera flags, a default preview size,
 * numeric thresholds, nine distinct result codes and two timeout values.
 */
package com.calveza.facestaticcheck;

/**
 * Global definition
 */
public class Const {
    public static final boolean DEBUG = true;
    // Whether it is front-facing camera
    public static final boolean IS_FRONT_CAMERA = true;
    // Whether the output image is displayed as a mirror image
    public static final boolean IS_MIRROR_DISPLAY = false;

    /**
     * Unlike the other values these are not final, so other code can overwrite the default 480 by
     * 640 size at runtime.
     */
    public static int CAMERA_WIDTH = 480;
    public static int CAMERA_HEIGHT = 640;

    public static final float FACE_MIN_CLOSE = 50f;
    public static final float FACE_MAX_FAR = 5f;
    public static final float FACE_IMAGE_DEFINITION = 1f;
    public static final float FACE_CONFIDENCE = 0.915f;
    public static final double COMPARE_CONFIDENCE = 0.8;

    /**
     * The codes run 0 through 8 with no repeats, so any new code needs an unused value.
     */
    public static final int ACTION_TYPE_NO_FACE = 0;
    public static final int ACTION_TYPE_NOT_LIVE_FACE = 1;
    public static final int ACTION_TYPE_LIVE_FACE = 2;
    public static final int ACTION_TYPE_TIME_OUT = 3;
    public static final int ACTION_TYPE_CHECKING = 4;
    public static final int ACTION_TYPE_WAIT_TIME_OUT = 5;
    public static final int ACTION_TYPE_CAMERA_TOO_CLOSE = 6;
    public static final int ACTION_TYPE_CAMERA_TOO_FAR = 7;
    public static final int ACTION_TYPE_IMAGE_TOO_BLURRED = 8;

    //Face comparison timeout
    public static final int CHECK_TIME_OUT = 10;
    /**
     * Has the same value as CHECK_TIME_OUT but is a separate constant, so either can change alone.
     */
    public static final int CHECK_WAIT_TIME_OUT = 10;

}
