/*
 * Gives the shape of a login reply: the session token and timing values, the signed-in user in
 * both new and old forms, and a list of devices. NewUser's constructor reads the token and the
 * nested _NewUser from it. The nested classes carry @Keep, so their field names survive shrinking.
 */
package com.edu.common.model.entity;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class Login {

    public String token;
    public Boolean prolong;
    /**
     * Primitive int, so an absent value reads as 0, while the boxed expire and heartbeat stay
     * null.
     */
    public int expirePriod;
    public Long expire;
    public Long heartbeat;
    public String loginTime;
    public _NewUser user;
    public OldUser oldUser;
    public Object authorities;
    public List<Device> devices;

    @Keep
    public static class _NewUser {

        public String id;
        public Boolean root;
        public Object userRealName;
        public String loginAccount;
        public Object orgId;
        public Object roleId;
        public Object roleType;
        public Object authLevel;
        public int userType;
        public int bizId;
        public String linkPhone; // 手机号
        public String loginPasswordExpire;
        public Boolean loginPasswordExpired;
        public String loginAccountExpire;
        public Boolean loginAccountExpired;

        @Override
        public String toString() {
            return "\"NewUser\":{" +
                    "id='" + id + '\'' +
                    ", linkPhone='" + linkPhone + '\'' +
                    ", \"bizId\":" + bizId +
                    '}';
        }
    }

    @Keep
    public static class Device {
        public String ip;
        public Object deviceId;
        public Object mac;
        public int terminalType;
    }
}
