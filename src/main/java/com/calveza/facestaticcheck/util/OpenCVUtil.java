/*
 * Image checks built on OpenCV. detect measures sharpness as the standard deviation of the
 * Laplacian of the gray image and flags values below a fixed threshold of 1.0. compareFace scores
 * two bitmaps by correlating histograms of their first channel. Both begin by copying the Android
 * bitmap into a Mat.
 */
package com.calveza.facestaticcheck.util;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;

public class OpenCVUtil {
    private static float threshold = 1.0f;

    /**
     * Holds the threshold used, the measured deviation, and whether the deviation fell below that
     * threshold.
     */
    public static class Result {
        private final boolean hasError;
        private final float result;
        private final float threshold;

        Result(float threshold, float result, boolean hasError) {
            this.threshold = threshold;
            this.result = result;
            this.hasError = hasError;
        }

        public float getResult() {
            return this.result;
        }

        public float getThreshold() {
            return this.threshold;
        }

        public boolean isHasError() {
            return this.hasError;
        }
    }

    public static Result detect(Bitmap source) {
        Mat mat = new Mat();
        Utils.bitmapToMat(source, mat);
        return doDetect(mat);
    }

    private static Result doDetect(Mat mat) {
        Mat gray = new Mat();
        Imgproc.cvtColor(mat, gray, 6);
        Mat out = new Mat();
        // A flat image gives a Laplacian near zero everywhere, so a small standard deviation means
        // few sharp edges.
        Imgproc.Laplacian(gray, out, 6);
        MatOfDouble matOfDoubleME = new MatOfDouble();
        MatOfDouble matOfDoubleDEV = new MatOfDouble();
        Core.meanStdDev(out, matOfDoubleME, matOfDoubleDEV);
        List<Double> listME = matOfDoubleME.toList();
        List<Double> listDEV = matOfDoubleDEV.toList();
        listME.get(0).doubleValue();
        double dev = ((Double) listDEV.get(0)).doubleValue();
        // For example, a deviation of 0.6 gives hasError true, and 1.4 gives false.
        return new Result(threshold, (float) dev, dev < threshold);
    }

    public static double compareFace(Bitmap source_1, Bitmap source_2) {
        Mat mat1 = new Mat();
        Mat mat2 = new Mat();
        Utils.bitmapToMat(source_1, mat1);
        Utils.bitmapToMat(source_2, mat2);
        Mat hist1 = new Mat();
        Mat hist2 = new Mat();
        MatOfFloat ranges = new MatOfFloat(0.0f, 256.0f);
        Imgproc.calcHist(Arrays.asList(new Mat[]{mat1}), new MatOfInt(new int[]{0}), new Mat(), hist1, new MatOfInt(new int[]{10000000}), ranges);
        Imgproc.calcHist(Arrays.asList(new Mat[]{mat2}), new MatOfInt(new int[]{0}), new Mat(), hist2, new MatOfInt(new int[]{10000000}), ranges);
        // Method 0 is correlation, so higher values mean more alike histograms, with 1 for
        // identical ones.
        return Imgproc.compareHist(hist1, hist2, 0);
    }
}
