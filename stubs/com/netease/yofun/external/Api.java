/*
 * Stand-in for the NetEase Yofun game SDK, not the SDK. It shows no UI and reaches no server:
 * sign-in takes this device's local player, pay always answers unpaid unless a test calls
 * setAnswerPaid, quit is confirmed, and game events go to the log under the tag "YofunStandIn".
 * Every answer reaches the registered listeners on the main thread.
 */
package com.netease.yofun.external;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Api {

    private static final String TAG = "YofunStandIn";
    private static final int PAY_UNPAID = -1;
    private static Api instance;

    private final List<HubAction> actions = new CopyOnWriteArrayList<HubAction>();
    private boolean answerPaid = false;

    public static synchronized Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        return instance;
    }

    /** For tests only: make pay answer paid. */
    public void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public void register(HubAction action) {
        if (!actions.contains(action)) {
            actions.add(action);
        }
    }

    public void unregister(HubAction action) {
        actions.remove(action);
    }

    public void login(Activity activity) {
        SharedPreferences sh = activity.getSharedPreferences("yofun_standin", Context.MODE_PRIVATE);
        String uid = sh.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            sh.edit().putString("uid", uid).commit();
        }
        final UserInfo user = new UserInfo(uid, UUID.randomUUID().toString());
        post(new Runnable() {
            @Override
            public void run() {
                for (HubAction action : actions) {
                    action.onIsShowingSdkUi(true);
                    action.onLogin(0, "", user);
                    action.onIsShowingSdkUi(false);
                }
            }
        });
    }

    public void logout(Activity activity) {
        post(new Runnable() {
            @Override
            public void run() {
                for (HubAction action : actions) {
                    action.onLogout(0);
                }
            }
        });
    }

    public void pay(Activity activity, final PayInfo info) {
        final boolean paid = answerPaid;
        post(new Runnable() {
            @Override
            public void run() {
                for (HubAction action : actions) {
                    action.onPay(paid ? 0 : PAY_UNPAID, paid ? "" : "unpaid", info);
                }
            }
        });
    }

    public void quit(Activity activity) {
        post(new Runnable() {
            @Override
            public void run() {
                for (HubAction action : actions) {
                    action.onQuit(true);
                }
            }
        });
    }

    public void uploadGameEventInfo(Activity activity, GameEventInfo info) {
        Log.i(TAG, "game event " + info.eventType);
    }

    private void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
