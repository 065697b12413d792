package patch;

import android.app.Application;
import android.content.Context;

import app.boot.AppInitializer;

/**
 * Start glue of the main process: hands the Application's callbacks to app.boot.AppInitializer
 * (MMKV, ARouter, the activity tracker and its toolbar callbacks).
 */
public class PatchInstaller implements Initializer {

    private final initializer.Initializer appInitializer = new AppInitializer();

    public PatchInstaller(Context base) {
    }

    @Override
    public void attach(Context base) {
        appInitializer.attachContext(base);
    }

    @Override
    public void onCreate(Application app) {
        appInitializer.onCreate(app);
    }

    @Override
    public void onTerminate(Application app) {
    }
}
