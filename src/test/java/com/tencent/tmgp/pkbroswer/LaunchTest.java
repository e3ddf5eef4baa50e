/*
 * Checks one granted launch end to end: the recorded flag, the exact game URL, landscape
 * orientation, the fullscreen window flag, the appPay bridge object, and the logo that shows until
 * a page starts loading.
 */
package com.tencent.tmgp.pkbroswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;

/** The launch in a JVM of its own (surefire forks one a class), so the start is the process's first. */
public class LaunchTest extends Shell {

    @Test
    public void launchOpensTheGameFullScreenInLandscape() throws Exception {
        PKWebviewActivity activity = start();

        assertEquals(1, PermissionActivity.PerMissonType);
        // The URL ends in missonType 1 because the grant was given, and in an empty userYhxy
        // because no agreement flag has been stored in this run.
        assertEquals(GAME + "1&userYhxy=", gameUrl);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        android.webkit.WebView view = (android.webkit.WebView) activity.GetWebView().getView();
        assertEquals(activity, shadowOf(view).getJavascriptInterface("appPay"));
        ImageView logo = activity.findViewById(R.id.logo);
        assertEquals(View.VISIBLE, logo.getVisibility());

        // Calling onPageStarted directly plays the part of a page beginning to load; idle lets
        // main looper work run before the logo is read.
        activity.GetWebView().getWebViewClient().onPageStarted(activity.GetWebView(), gameUrl, null);
        idle();
        assertEquals(View.INVISIBLE, logo.getVisibility());
    }
}
