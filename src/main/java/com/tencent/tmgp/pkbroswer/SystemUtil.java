/*
 * Static readers of device facts: model, brand, OS release, default locale language, display
 * density and IMEI. Each value is read from the platform on every call, with nothing cached.
 * getIMEI returns an empty string rather than null when the permission is missing, when there is
 * no telephony service, when getDeviceId gives null, or when a SecurityException is thrown.
 */
package com.tencent.tmgp.pkbroswer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * 设备信息
 */
public class SystemUtil {

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * density is the dp-to-pixel scale, for example 2.0 on a screen where 1dp is 2px.
     */
    public static float getPixelRatio(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 未授权或系统拒绝时返回空串
     */
    public static String getIMEI(Context context) {
        // Checked before the telephony call so that a missing permission returns at once instead
        // of relying on the exception below.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
