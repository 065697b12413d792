/*
 * Runs app.config.ImageCompressor's compressToBytes on a new thread for each compress() call and
 * posts the bytes back through a Handler on the context's main looper.
 */
package common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Compresses an image file off the main thread and hands the bytes back on it.
 */
public class ImageCompressor {

    public interface Callback {
        void onCompressed(byte[] data);
    }

    private final Context context;
    private final File file;
    private Callback callback;

    public ImageCompressor(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void compress() {
        Handler main = new Handler(context.getMainLooper());
        new Thread(() -> {
            byte[] data = new app.config.ImageCompressor(file, false).compressToBytes();
            main.post(() -> {
                // callback is read when the post runs, so one set after compress() but before
                // delivery still receives the bytes; with none set, the bytes are dropped.
                if (callback != null) {
                    callback.onCompressed(data);
                }
            });
        }).start();
    }
}
