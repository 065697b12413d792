package util;

import android.app.Application;
import android.content.Context;

/** Holds the application for code that has no context of its own. */
public final class AppUtils {

    private static Application app;

    public static void init(Context context) {
        if (context instanceof Application) {
            app = (Application) context;
        }
    }

    public static Application getApp() {
        return app;
    }
}
