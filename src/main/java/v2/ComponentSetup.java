package v2;

import android.app.Application;

import com.alibaba.android.arouter.launcher.ARouter;

/** The app's entry to ARouter: init once from the Application, then build routes from it. */
public final class ComponentSetup {

    public static void init(Application app) {
        ARouter.init(app);
    }

    public static ARouter getRouter() {
        return ARouter.getInstance();
    }

    public static ARouter getInstance() {
        return ARouter.getInstance();
    }
}
