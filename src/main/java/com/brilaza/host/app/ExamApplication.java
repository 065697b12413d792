/*
 * Forwards the Android application lifecycle to a HostAppDelegate, but only in the process whose
 * name equals the package name. attachBaseContext makes that check by reading the current process
 * name from /proc. Only when a delegate is created does it install MultiDex, call
 * AppInitializer.prepare and hand the context on. onCreate and onTerminate then forward to the
 * same delegate, so secondary processes run none of this setup.
 */
package com.brilaza.host.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import delegate.AppDelegate;
import delegate.HostAppDelegate;
import initializer.AppInitializer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class ExamApplication extends Application {

    private static final String TAG = "ExamApplication";

    public static boolean cdeInitSuccess = false;

    private AppDelegate mAppDelegate;

    /**
     * 获取进程号对应的进程名
     *
     * @param pid 进程号
     * @return 进程名
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // /proc/<pid>/cmdline holds the process name followed by NUL bytes, and trim removes
            // them because it strips every character up to U+0020; the result can then equal
            // getPackageName().
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached only when opening or reading the file threw; the caller gets null, and
        // isMainProcess then returns false because equals(null) is false.
        return null;
    }

    /**
     * 判断是否是主进程
     *
     * @param context 上下文
     * @return 是否是主进程
     */
    private boolean isMainProcess(Context context) {
        String packageName = context.getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        Log.d(TAG, "isMainProcess: packageName->" + packageName + "\t" + "processName->" + processName);
        // A secondary process named, for example, "pkg:remote" differs from "pkg", so the result
        // is false.
        return packageName.equals(processName);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // 初始化AppDelegate
        if (mAppDelegate == null && isMainProcess(base)) {
            mAppDelegate = new HostAppDelegate(base);
        }

        // In every process but the main one the delegate stays null, so MultiDex,
        // AppInitializer.prepare and the delegate calls below are all skipped there.
        if (mAppDelegate != null) {
            // 安装MultiDex
            MultiDex.install(base);
            // Runs after MultiDex.install, so classes in secondary dex files can be loaded by the
            // initializer and the delegate.
            AppInitializer.prepare();
            mAppDelegate.attachBaseContext(base);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mAppDelegate != null) {
            mAppDelegate.onCreate(this);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (mAppDelegate != null) {
            mAppDelegate.onTerminate(this);
        }
    }

    /**
     * 通过进程号获取进程名
     *
     * @param context 上下文
     * @param pID     进程号
     * @return 进程名，未找到时返回null
     */
    public static String getProcessName(Context context, int pID) {
        // Looks the pid up among this app's running processes via ActivityManager instead of
        // /proc; returns null when the list is null or no entry has that pid.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pID) {
                return procInfo.processName;
            }
        }
        return null;
    }
}
