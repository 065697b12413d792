// Stand-in for CameraX (no JVM build is served): the analysis use case. While bound, the camera
// hands each analyzer a new frame of what it sees once the analyzer closed the one before.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private volatile boolean frameOpen;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Called by the camera on each frame: hands it on unless the last one is still open. */
    public void onCameraFrame(byte[] nv21, int width, int height) {
        Analyzer current = analyzer;
        if (current == null || frameOpen || boundTo == null) {
            return;
        }
        frameOpen = true;
        FeedFrame frame = new FeedFrame(nv21, width, height, () -> frameOpen = false);
        try {
            executor.execute(() -> current.analyze(frame));
        } catch (RuntimeException rejected) {
            frameOpen = false;
        }
    }

    public static final class Builder {
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
