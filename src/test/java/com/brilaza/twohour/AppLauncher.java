/*
 * Starts GuideActivity the way a home screen does: the package's launch intent becomes the base
 * intent of a task that ActivityManager reports as the app's only task.
 */
package com.brilaza.twohour;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.brilaza.host.mvvm.ui.activity.GuideActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;

import java.util.Collections;

/** Starts the launcher activity as Android does: in a new task whose base intent is ACTION_MAIN. */
public final class AppLauncher {

    public static ActivityController<GuideActivity> launch() {
        Context context = ApplicationProvider.getApplicationContext();
        // The manifest's launcher entry, so the intent carries the same action and category a home
        // screen sends.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return startTask(intent);
    }

    /** Starts GuideActivity in a task whose base intent is the given one. */
    public static ActivityController<GuideActivity> startTask(Intent intent) {
        Context context = ApplicationProvider.getApplicationContext();
        // The task is registered before the activity is built, so getAppTasks() already reports
        // this base intent during setup; the returned controller has been through create, start
        // and resume.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = intent;
        shadowOf(task).setTaskInfo(info);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setAppTasks(Collections.singletonList(task));
        return Robolectric.buildActivity(GuideActivity.class, intent).setup();
    }
}
