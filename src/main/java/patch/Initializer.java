package patch;

import android.app.Application;
import android.content.Context;

/** The Application's start glue, driven from its attach, create and terminate callbacks. */
public interface Initializer {
    void attach(Context base);

    void onCreate(Application app);

    void onTerminate(Application app);
}
