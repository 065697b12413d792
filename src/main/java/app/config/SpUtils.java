package app.config;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ApplySharedPref")
public final class SpUtils {
    /**
     * 用于获取 SharedPreferences 的应用上下文
     */
    private static Application app;

    /**
     * 维护实例 Map
     */
    private static final Map<String, SpUtils> instances = new HashMap<>();

    /**
     * Shared Preference
     */
    private SharedPreferences prefs;

    /**
     * @param fileName preferences 的名字
     * @param mode     preferences mode
     */
    private SpUtils(String fileName, int mode) {
        prefs = app.getSharedPreferences(fileName, mode);
    }

    /**
     * 获取默认单例对象。
     * spName 是 ""，mode 是 Context.MODE_PRIVATE。
     *
     * @return 默认单例
     */
    public static SpUtils getDefault() {
        return getInstance("", Context.MODE_PRIVATE);
    }

    /**
     * 获取一个特定的单个对象。
     *
     * @param spName 要使用的 Preferences 名
     * @param mode   preferences mode
     * @return 单例
     */
    public static SpUtils getInstance(String spName, int mode) {
        if (isBlank(spName)) {
            spName = "spUtils";
        }
        SpUtils su = instances.get(spName);
        if (su == null) {
            synchronized (SpUtils.class) {
                su = instances.get(spName);
                if (su == null) {
                    su = new SpUtils(spName, mode);
                    instances.put(spName, su);
                }
            }
        }
        return su;
    }

    /**
     * 在应用程序中初始化。
     *
     */
    public static void init(Application context) {
        SpUtils.app = context;
    }


    /**
     * 是否为空字符串
     */
    private static boolean isBlank(final String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    /**
     * 获取 Float 字段。
     *
     * @param key      字段名
     * @param defValue 默认 value
     * @return 此字段中的 value，或默认 value
     */
    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    /**
     * 获取 Int 字段。
     *
     * @param key 字段名
     * @return 此字段中的 value，或 -1
     */
    public int getInt(String key) {
        return getInt(key, -1);
    }

    /**
     * 获取 Int 字段。
     *
     * @param key      字段名
     * @param defValue 默认 value
     * @return 此字段中的 value，或默认 value
     */
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    /**
     * 获取 Long 字段。
     *
     * @param key 字段名
     * @return 此字段中的 value，或 -1L
     */
    public long getLong(String key) {
        return getLong(key, -1L);
    }

    /**
     * 获取 Long 字段。
     *
     * @param key      字段名
     * @param defValue 默认 value
     * @return 此字段中的 value，或 defValue
     */
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    /**
     * 获取 String 字段。
     *
     * @param key 字段名
     * @return 此字段中的 value，或 ""
     */
    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * 获取 String 字段。
     *
     * @param key      字段名
     * @param defValue 默认 value
     * @return 此字段中的 value，或 defValue
     */
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * 设置 Float 字段。
     * 如果您想立即保存此更改，请使用 putFloat(String, float, boolean)。
     *
     * @param key   字段名
     * @param value field value
     */
    public void putFloat(String key, float value) {
        putFloat(key, value, false);
    }

    /**
     * 设置浮点字段。
     *
     * @param key    字段名
     * @param value  field value
     * @param commit 立即将更改写入磁盘
     */
    public void putFloat(String key, float value, boolean commit) {
        if (commit)
            prefs.edit().putFloat(key, value).commit();
        else
            prefs.edit().putFloat(key, value).apply();

    }

    /**
     * 设置 Int 字段。
     * 如果您想立即保存此更改，请使用 putInt(String, int, boolean)。
     *
     * @param key   字段名
     * @param value field value
     */
    public void putInt(String key, int value) {
        putInt(key, value, false);
    }

    /**
     * 设置 Int 字段。
     *
     * @param key    字段名
     * @param value  field value
     * @param commit 立即将更改写入磁盘
     */
    public void putInt(String key, int value, boolean commit) {
        if (commit) {
            prefs.edit().putInt(key, value).commit();
        } else {
            prefs.edit().putInt(key, value).apply();
        }
    }

    /**
     * 设置 Long 字段。
     * 如果您想立即保存此更改，请使用 putLong(String, long, boolean)。
     *
     * @param key   字段名
     * @param value field value
     */
    public void putLong(String key, long value) {
        putLong(key, value, false);
    }

    /**
     * 设置 Long 字段。
     *
     * @param key    字段名
     * @param value  field value
     * @param commit 立即将更改写入磁盘
     */
    public void putLong(String key, long value, boolean commit) {
        if (commit) {
            prefs.edit().putLong(key, value).commit();
        } else {
            prefs.edit().putLong(key, value).apply();
        }
    }

    /**
     * 设置 String 字段。
     * 如果您想立即保存此更改，请使用 putString(String, String, boolean)。
     *
     * @param key   字段名
     * @param value field value
     */
    public void putString(String key, String value) {
        putString(key, value, false);
    }

    /**
     * 设置 String 字段。
     *
     * @param key    字段名
     * @param value  field value
     * @param commit 立即将更改写入磁盘
     */
    public void putString(String key, String value, boolean commit) {
        if (commit) {
            prefs.edit().putString(key, value).commit();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }
}
