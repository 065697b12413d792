// Stand-in for CameraX (no JVM build is served): the process's camera provider. The device has a
// front and a back camera, both showing camera.CameraFeed; while use cases are bound to a living
// lifecycle it sends a frame to each analyzer about every 100 ms.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import camera.CameraFeed;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new CopyOnWriteArrayList<>();
    private Thread sensor;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /**
     * Always true, and the selector is ignored, so front and back give one feed; CameraX answers
     * from the cameras it found.
     */
    public boolean hasCamera(CameraSelector cameraSelector) {
        return true;
    }

    public void unbindAll() {
        for (UseCase useCase : bound) {
            useCase.setBoundTo(null);
        }
        bound.clear();
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector cameraSelector, UseCaseGroup group) {
        return bindToLifecycle(owner, cameraSelector, group.getUseCases().toArray(new UseCase[0]));
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector cameraSelector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case for destroyed lifecycle");
        }
        Camera camera = new Camera() {
        };
        for (UseCase useCase : useCases) {
            useCase.setBoundTo(camera);
            bound.add(useCase);
        }
        // Frames flow whenever use cases are bound, even while the owner is stopped; CameraX runs
        // the camera only while the owner is started, and likewise unbinds on destroy.
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                for (UseCase useCase : useCases) {
                    useCase.setBoundTo(null);
                    bound.remove(useCase);
                }
            }
        });
        if (sensor == null) {
            sensor = new Thread(this::sense, "camera-sensor");
            sensor.setDaemon(true);
            sensor.start();
        }
        return camera;
    }

    private void sense() {
        while (true) {
            try {
                Thread.sleep(100);
                byte[] nv21 = null;
                int[] size = null;
                for (UseCase useCase : bound) {
                    if (useCase instanceof ImageAnalysis) {
                        if (nv21 == null) {
                            size = CameraFeed.size();
                            nv21 = CameraFeed.nv21(size[0], size[1]);
                        }
                        ((ImageAnalysis) useCase).onCameraFrame(nv21, size[0], size[1]);
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // a frame that could not be read is skipped, as a dropped frame
            }
        }
    }
}
