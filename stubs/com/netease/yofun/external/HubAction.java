/*
 * Stand-in for the NetEase Yofun game SDK, not the SDK: the listener the app registers with Api.
 */
package com.netease.yofun.external;

import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

public interface HubAction {

    void onLogin(int errCode, String errMsg, UserInfo userInfo);

    void onPay(int errCode, String errMsg, PayInfo payInfo);

    void onLogout(int errCode);

    void onQuit(boolean success);

    void onIsShowingSdkUi(boolean success);
}
