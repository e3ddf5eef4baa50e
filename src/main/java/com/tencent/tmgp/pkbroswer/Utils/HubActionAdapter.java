/*
 * No-op body for every HubAction callback, so a listener overrides only the callbacks it needs, as
 * a listener that cares only about onPay does.
 */
package com.tencent.tmgp.pkbroswer.Utils;

import com.netease.yofun.external.HubAction;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

/**
 * HubAction 的空实现，按需覆写
 */
public class HubActionAdapter implements HubAction {

    @Override
    public void onLogin(int errCode, String errMsg, UserInfo userInfo) {
    }

    @Override
    public void onPay(int errCode, String errMsg, PayInfo payInfo) {
    }

    @Override
    public void onLogout(int errCode) {
    }

    @Override
    public void onQuit(boolean success) {
    }

    @Override
    public void onIsShowingSdkUi(boolean success) {
    }
}
