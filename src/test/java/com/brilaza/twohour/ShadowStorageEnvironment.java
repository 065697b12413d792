package com.brilaza.twohour;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Process;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * All-files access as a device answers it (Robolectric has no storage volumes to ask): granted
 * when the app op MANAGE_EXTERNAL_STORAGE is allowed for the app, which it is not until set.
 */
@Implements(Environment.class)
public class ShadowStorageEnvironment extends ShadowEnvironment {

    @Implementation
    protected static boolean isExternalStorageManager() {
        Context app = ApplicationProvider.getApplicationContext();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }
}
