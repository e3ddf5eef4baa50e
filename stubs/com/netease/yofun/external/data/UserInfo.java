/*
 * Stand-in for the NetEase Yofun game SDK, not the SDK: the signed-in player.
 */
package com.netease.yofun.external.data;

public class UserInfo {

    private final String uid;
    private final String token;

    public UserInfo(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "UserInfo{uid=" + uid + ", token=" + token + "}";
    }
}
