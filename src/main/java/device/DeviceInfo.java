package device;

import java.util.UUID;

import app.config.SpUtils;

/**
 * This install's device id, sent with every old-API call: made once and kept in preferences.
 */
public final class DeviceInfo {

    private static final String KEY = "deviceId";

    public static synchronized String getDeviceId() {
        String id = SpUtils.getDefault().getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            SpUtils.getDefault().putString(KEY, id);
        }
        return id;
    }
}
