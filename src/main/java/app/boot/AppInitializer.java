/*
 * Sets the app-wide default night mode once, when the class loads. onCreate initializes MMKV, then
 * component setup, then registers the activity tracker with the application; deferred
 * initialization starts the bootstrap.
 */
package app.boot;

import android.app.Application;
import android.content.Context;

import com.tencent.mmkv.MMKV;

import initializer.Initializer;

import com.tencent.mmkv.MMKVLogLevel;
import logging.Logger;
import v2.ComponentSetup;
import startup.Bootstrap;
import app.interceptor.ActivityTracker;

public class AppInitializer implements Initializer {

    static {
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(1);
    }

    @Override
    public void attachContext(Context context) {
    }

    @Override
    public void onCreate(Application app) {
        Logger.log("onCreate");

        // MMKV is set up before the later calls, with its own logging turned off.
        MMKV.initialize(app, MMKVLogLevel.LevelNone);
        ComponentSetup.init(app);

        ActivityTracker.getInstance().register(app);
    }

    @Override
    public void onInitDeferred(Application app) {
        Bootstrap.start();
    }
}
