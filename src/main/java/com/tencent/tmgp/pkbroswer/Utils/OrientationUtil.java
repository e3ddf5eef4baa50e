/*
 * Puts an activity into landscape through setRequestedOrientation; the game page ends up landscape
 * through this call.
 */
package com.tencent.tmgp.pkbroswer.Utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * 游戏页固定横屏
 */
public class OrientationUtil {

    public static void applyOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
