/*
 * Stand-in for the NetEase Yofun game SDK, not the SDK: the game event types the app reports.
 */
package com.netease.yofun.external;

public enum GameEventType {
    ROLE_CREATE_SUCCESS,
    LOGIN_SUCCESS,
    ROLE_UPGRADE
}
