/*
 * Tinker application-like that receives the real Application's lifecycle calls and forwards them
 * to a HostAppDelegate, which is created only in the main process, detected by comparing the /proc
 * process name with the package name. onBaseContextAttached installs MultiDex and calls
 * AppInitializer.attach in every process, then hands the context to the delegate if one exists.
 * onCreate and onTerminate pass the wrapped Application from getApplication() to that delegate.
 * registerActivityLifecycleCallback lets callers register on that same Application.
 */
package com.brilaza.host.app;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import delegate.AppDelegate;
import delegate.HostAppDelegate;
import initializer.AppInitializer;

import com.tencent.tinker.entry.DefaultApplicationLike;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

//Application代理类
public class ExamApplicationLike extends DefaultApplicationLike {

    private static final String TAG = "ExamApplicationLike";

    //代理AppDelegate
    private AppDelegate mAppDelegate;

    /**
     * All arguments go unchanged to DefaultApplicationLike, which keeps the Application and the
     * Tinker load state; this class stores nothing of its own here.
     */
    public ExamApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    /**
     * 获取进程号对应的进程名
     *
     * @param pid 进程号
     * @return 进程名
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            // cmdline ends in NUL bytes; trim strips them, since it removes every character up to
            // U+0020, so the name can match the package name exactly.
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
        // Only reached when opening or reading threw; null makes isMainProcess return false.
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
        // Example: in a process named "pkg:push" this compares "pkg" with "pkg:push" and returns
        // false, so no delegate is created there.
        return packageName.equals(processName);
    }

    /**
     * 绑定基础上下文时被调用
     *
     * @param base 上下文
     */
    @TargetApi(14)
    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);

        // 初始化AppDelegate
        if (mAppDelegate == null && isMainProcess(base)) {
            // The null check keeps an existing delegate from being replaced if this is called
            // again.
            mAppDelegate = new HostAppDelegate(base);
        }

        // 多dex分包
        MultiDex.install(base);
        AppInitializer.attach(this);

        // Only the main process reaches the delegate; by this point MultiDex and
        // AppInitializer.attach have already run in the current process, so the delegate's
        // attachBaseContext can rely on both.
        if (mAppDelegate != null) {
            mAppDelegate.attachBaseContext(base);
        }
    }

    /**
     * 应用启动时被调用（进程）
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // 代理初始化
        if (mAppDelegate != null) {
            // The delegate receives the Application held by DefaultApplicationLike, not this
            // wrapper object.
            mAppDelegate.onCreate(getApplication());
        }
    }

    /**
     * 应用终止时被调用（进程）
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        if (mAppDelegate != null) {
            mAppDelegate.onTerminate(getApplication());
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
        // Alternative lookup through ActivityManager: scans this app's running processes for the
        // pid and returns null when the list is null or nothing matches.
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

    /**
     * 注册Activity生命周期回调
     * @param callback 生命周期回调
     */
    @TargetApi(14)
    public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callback) {
        // Registers on the wrapped Application, so the callback sees each Activity of this
        // process; registerActivityLifecycleCallbacks first appeared in API 14, hence the
        // @TargetApi(14).
        getApplication().registerActivityLifecycleCallbacks(callback);
    }
}
