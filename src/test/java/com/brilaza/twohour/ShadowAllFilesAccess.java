package com.brilaza.twohour;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Process;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** The all-files access answer a device gives: the app op that the settings page grants. */
@Implements(Environment.class)
public class ShadowAllFilesAccess extends ShadowEnvironment {

    @Implementation
    protected static boolean isExternalStorageManager() {
        Context context = ApplicationProvider.getApplicationContext();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }
}
