/*
 * Keeps the application context, not the context passed in, in a static field set by Ini.
 */
package com.tencent.tmgp.pkbroswer;

import android.content.Context;

/**
 * 保存应用Context，供资源查找使用
 */
public class RTools {

    private static Context mContext;

    public static void Ini(Context context) {
        mContext = context.getApplicationContext();
    }
}
