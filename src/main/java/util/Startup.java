package util;

import app.boot.AppInitializer;

/** Runs the start steps that wait for the user's consent to the privacy policy. */
public final class Startup {

    public static void prepare() {
        new AppInitializer().onInitDeferred(AppUtils.getApp());
    }
}
