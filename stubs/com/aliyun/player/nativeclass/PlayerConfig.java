// Stand-in for the Aliyun video player SDK (no JVM build): network settings of the player.
package com.aliyun.player.nativeclass;

public class PlayerConfig {
    /** ms the player waits for data before it reports a loading timeout */
    public int mNetworkTimeout = 15000;
    public int mNetworkRetryCount = 2;
}
