/*
 * Checks camera and storage access before running an action.
 */
package com.calveza.facestaticcheck.util;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    private static String[] permissionList = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
    public static final int PERMISSIONS_REQUEST = 1;

    /**
     * Collects only the permissions not yet granted. If none are missing, it runs the action at
     * once on this thread and returns true. Otherwise it requests the missing ones with code 1,
     * which matches PERMISSIONS_REQUEST, and returns false without running the action, so the
     * answer arrives through the activity's permission result callback.
     */
    public static boolean checkPermission(Activity context, Runnable runnable) {
        List<String> permissionNeedRequest = new ArrayList<>();
        int x = 0;
        while (x < permissionList.length) {
            if (context.checkSelfPermission(permissionList[x]) != 0) {
                permissionNeedRequest.add(permissionList[x]);
            }
            x++;
        }
        if (permissionNeedRequest.isEmpty()) {
            runnable.run();
            return true;
        }
        ActivityCompat.requestPermissions(context, (String[]) permissionNeedRequest.toArray(new String[permissionNeedRequest.size()]), 1);
        return false;
    }
}
