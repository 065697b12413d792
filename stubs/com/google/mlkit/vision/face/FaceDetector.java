// Stand-in for ML Kit's face detector (no model or Play services on the JVM): finds the face in a
// frame as camera.CameraFeed does (a large run of skin tones), on a worker thread; the answer
// arrives as a gms Task, its listeners on the main thread.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import camera.CameraFeed;

public class FaceDetector implements AutoCloseable {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "face-detector");
        thread.setDaemon(true);
        return thread;
    });

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        return Tasks.call(WORKER, () -> {
            List<Face> faces = new ArrayList<>();
            if (CameraFeed.findFace(image.getNv21(), image.getWidth(), image.getHeight()) != null) {
                faces.add(new Face());
            }
            return faces;
        });
    }

    @Override
    public void close() {
    }
}
