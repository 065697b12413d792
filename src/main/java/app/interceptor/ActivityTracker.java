package app.interceptor;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import app.boot.ToolbarLifecycleCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stack of started activities and the one in front, and shows the app-wide toast. ToolbarLifecycleCallbacks feeds it once register has run.
 */
public class ActivityTracker {

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private final List<Activity> activities = new ArrayList<>();
    private Application app;
    private Activity currentActivity;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void register(Application app) {
        this.app = app;
        app.registerActivityLifecycleCallbacks(new ToolbarLifecycleCallbacks(this));
    }

    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The most recently started activity that is still alive, or null. */
    public Activity getLastActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public void finishAll() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    public void showToast(String message, boolean longDuration) {
        Toast.makeText(app, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** Nothing shows a loading dialog through the tracker (the screens keep their own), so there is none to close. */
    public void dismissLoading() {
    }

    public void cancelLoading() {
    }
}
