// Stand-in for the Aliyun video player SDK (no JVM build): error codes.
package com.aliyun.player.bean;

public enum ErrorCode {
    ERROR_LOADING_TIMEOUT(0x20030001),
    ERROR_SERVER_NO_RESPONSE(0x20030003),
    ERROR_DATASOURCE_EMPTYURL(0x20010002);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
