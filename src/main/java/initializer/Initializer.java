package initializer;

import android.app.Application;
import android.content.Context;

/** One step of the app's start: at attach, at create, and after the user's consent. */
public interface Initializer {
    void attachContext(Context context);

    void onCreate(Application app);

    void onInitDeferred(Application app);
}
