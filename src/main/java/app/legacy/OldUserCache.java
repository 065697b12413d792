package app.legacy;

import com.edu.common.model.entity.OldUser;
import com.google.gson.Gson;

import app.config.SpUtils;

/**
 * The signed-in old-style student, kept in preferences: the host login writes it and the old
 * module reads it.
 */
public class OldUserCache {

    private static final String KEY_USER = "oldUser";
    private static final OldUserCache INSTANCE = new OldUserCache();

    public static OldUserCache getInstance() {
        return INSTANCE;
    }

    public OldUser getOldUser() {
        String json = SpUtils.getDefault().getString(KEY_USER, null);
        return json == null ? null : new Gson().fromJson(json, OldUser.class);
    }

    public void saveOldUser(OldUser user) {
        SpUtils.getDefault().putString(KEY_USER, new Gson().toJson(user));
    }

    public void clearOldUser() {
        SpUtils.getDefault().putString(KEY_USER, null);
    }
}
