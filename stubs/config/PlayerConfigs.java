// Stand-in for the player widget's global settings (Aliyun demo player, no served build).
package config;

import android.content.Context;

import com.aliyun.player.IPlayer;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.PlayerConfig;

public final class PlayerConfigs {
    public static boolean enableHardwareDecoder = true;
    public static IPlayer.MirrorMode mirrorMode = IPlayer.MirrorMode.MIRROR_MODE_NONE;
    public static IPlayer.RotateMode rotateMode = IPlayer.RotateMode.ROTATE_0;
    public static int networkTimeout = 15000;
    public static int networkRetryCount = 2;

    public static void applyConfig(PlayerConfig config) {
        config.mNetworkTimeout = networkTimeout;
        config.mNetworkRetryCount = networkRetryCount;
    }

    public static CacheConfig createCacheConfig(Context context) {
        CacheConfig cacheConfig = new CacheConfig();
        cacheConfig.mEnable = false;
        cacheConfig.mDir = context.getCacheDir().getAbsolutePath() + "/video";
        cacheConfig.mMaxSizeMB = 200;
        return cacheConfig;
    }
}
