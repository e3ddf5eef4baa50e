/*
 * Starts the X5 web environment with the application context. When the view init callback fires,
 * it calls activity.LoginSdk; runOnUiThread hands that call to the UI thread whatever thread the
 * callback runs on. isX5 only chooses the log text.
 */
package com.tencent.tmgp.pkbroswer;

import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

/**
 * X5内核初始化，完成后加载游戏页
 */
public class QbSdkApi {

    public static void Init(final PKWebviewActivity activity) {
        QbSdk.initX5Environment(activity.getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                Log.i("QbSdkApi", isX5 ? "x5 core" : "sys core");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.LoginSdk();
                    }
                });
            }
        });
    }
}
