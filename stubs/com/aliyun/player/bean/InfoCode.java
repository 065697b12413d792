// Stand-in for the Aliyun video player SDK (no JVM build): kinds of player info.
package com.aliyun.player.bean;

public enum InfoCode {
    CurrentPosition,
    SwitchToSoftwareVideoDecoder
}
