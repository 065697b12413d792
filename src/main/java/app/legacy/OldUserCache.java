/*
 * Keeps the old module's signed-in user, its hardware check, the video state and the avatar change
 * time in the default SpUtils preferences under fixed keys. Objects are stored as Gson JSON and
 * times as longs. Every read parses the JSON again, so each get returns a new object.
 * getHardwareCheck reads the stored user to match a check to that user.
 */
package app.legacy;

import com.brilaza.twohour.mvvm.model.entity.HardwareCheck;
import com.brilaza.twohour.mvvm.model.entity.VideoState;
import com.edu.common.model.entity.OldUser;
import com.google.gson.Gson;

import java.util.Calendar;

import app.config.SpUtils;

/**
 * The signed-in old-style student, kept in preferences: the host login writes it and the old
 * module reads it.
 */
public class OldUserCache {

    private static final String KEY_USER = "oldUser";
    private static final String KEY_HARDWARE = "hardwareCheck";
    private static final String KEY_VIDEO_STATE = "videoState";
    private static final String KEY_AVATAR_TIME = "avatarTime";
    private static final OldUserCache INSTANCE = new OldUserCache();

    public static OldUserCache getInstance() {
        return INSTANCE;
    }

    public OldUser getOldUser() {
        String json = SpUtils.getDefault().getString(KEY_USER, null);
        // A missing key yields null without parsing.
        return json == null ? null : new Gson().fromJson(json, OldUser.class);
    }

    public void saveOldUser(OldUser user) {
        SpUtils.getDefault().putString(KEY_USER, new Gson().toJson(user));
    }

    public void clearOldUser() {
        SpUtils.getDefault().putString(KEY_USER, null);
    }

    /**
     * The signed-in user's camera and voice check. A check holds for the day it was made: from
     * the next day on the record comes back disabled.
     */
    public HardwareCheck getHardwareCheck() {
        String json = SpUtils.getDefault().getString(KEY_HARDWARE, null);
        HardwareCheck check = json == null ? null : new Gson().fromJson(json, HardwareCheck.class);
        OldUser user = getOldUser();
        // The user's id is turned into a string to compare with the check's userId. A check saved
        // for another user, or read while no user is stored, reads as none.
        if (check == null || user == null || !String.valueOf(user.userId).equals(check.userId)) {
            return null;
        }
        long today = startOfToday();
        // Example: a camera check dated yesterday at 18:00 is below today's 00:00, so enable
        // becomes false, while one dated today stays as stored. The changed flag is only returned,
        // never written back.
        if ((check.checkCamera && check.checkCameraDate < today) || (check.checkVoice && check.checkVoiceDate < today)) {
            check.enable = false;
        }
        return check;
    }

    public void saveHardwareCheck(HardwareCheck check) {
        SpUtils.getDefault().putString(KEY_HARDWARE, new Gson().toJson(check));
    }

    public void saveVideoState(VideoState state) {
        SpUtils.getDefault().putString(KEY_VIDEO_STATE, new Gson().toJson(state));
    }

    public void clearVideoState() {
        SpUtils.getDefault().putString(KEY_VIDEO_STATE, null);
    }

    /** Marks now as the time the avatar changed and returns it. */
    public long saveAvatarTime() {
        long now = System.currentTimeMillis();
        SpUtils.getDefault().putLong(KEY_AVATAR_TIME, now);
        return now;
    }

    public long getAvatarTime() {
        // 0 when no change time was ever stored.
        return SpUtils.getDefault().getLong(KEY_AVATAR_TIME, 0L);
    }

    /**
     * Gives midnight at the start of the current day in the device's default time zone.
     */
    private static long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
