/*
 * Lifecycle callbacks that log every activity event and keep the shared ActivityTracker in step:
 * started activities are added, the resumed one becomes current, a stopped current one is cleared,
 * and destroyed ones are removed. Each start also runs setupToolbar, which sets up the layout's
 * toolbar once per intent. It makes that toolbar the action bar, hides the default title, and
 * copies the activity title into a separate title view.
 */
package app.boot;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brilaza.twohour.R;

import app.interceptor.ActivityTracker;
import logging.Logger;

public class ToolbarLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private ActivityTracker tracker;

    public ToolbarLifecycleCallbacks(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    private void setupToolbar(Activity activity) {
        // The intent extra marks the toolbar as already set up for this activity
        if (!activity.getIntent().getBooleanExtra("isInitToolbar", false)) {
            // The flag is set before any view lookup, so later onStart calls skip setup even when
            // the layout has no toolbar.
            activity.getIntent().putExtra("isInitToolbar", true);

            if (activity.findViewById(R.id.toolbar) != null) {
                // AppCompat activities need the support Toolbar and support action bar. Other
                // activities get the framework Toolbar, cast from the same view id.
                if (activity instanceof AppCompatActivity) {
                    Toolbar toolbar = activity.findViewById(R.id.toolbar);
                    ((AppCompatActivity) activity).setSupportActionBar(toolbar);
                    ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
                    // The navigation icon behaves like the system back button.
                    toolbar.setNavigationOnClickListener((v) -> navigateBackCompat(activity, v));
                } else {
                    android.widget.Toolbar toolbar = (android.widget.Toolbar) activity.findViewById(R.id.toolbar);
                    activity.setActionBar(toolbar);
                    activity.getActionBar().setDisplayShowTitleEnabled(false);
                    toolbar.setNavigationOnClickListener((v) -> navigateBackFramework(activity, v));
                }
            }

            // The toolbar title view is filled independently of whether a toolbar view exists.
            if (activity.findViewById(R.id.toolbar_title) != null) {
                ((TextView) activity.findViewById(R.id.toolbar_title)).setText(activity.getTitle());
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.e("%s - onActivityCreated", activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.e("%s - onActivityStarted", activity);

        tracker.addActivity(activity);

        setupToolbar(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.e("%s - onActivityResumed", activity);

        tracker.setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.e("%s - onActivityPaused", activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.e("%s - onActivityStopped", activity);

        // When one activity opens another, the new one resumes before the old one stops. Clearing
        // only when the stopped activity is still current keeps the new current activity in place.
        if (tracker.getCurrentActivity() == activity) {
            tracker.setCurrentActivity(null);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Logger.e("%s - onActivitySaveInstanceState", activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.e("%s - onActivityDestroyed", activity);

        // The flag is cleared so that a new instance given this same intent runs toolbar setup
        // again.
        activity.getIntent().removeExtra("isInitToolbar");
        tracker.removeActivity(activity);
    }

    private static void navigateBackFramework(Activity activity, View v) {
        activity.onBackPressed();
    }

    private static void navigateBackCompat(Activity activity, View v) {
        activity.onBackPressed();
    }
}
