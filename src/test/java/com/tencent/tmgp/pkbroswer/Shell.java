/*
 * Base class for the Robolectric tests: it runs the launcher and then the game activity as the
 * system would, and reads what the page was told. launch records every controller in started and
 * the first loaded URL in gameUrl. tearDown destroys the activities still alive and resets the pay
 * answer on the shared Api singleton. page, argument and toast idle the main looper first, because
 * the activity posts its answers there.
 */
package com.tencent.tmgp.pkbroswer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.netease.yofun.external.Api;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Starts the game shell as the launcher does and reads what the page is told; the page is the bridge object appPay. */
@RunWith(RobolectricTestRunner.class)
public abstract class Shell {

    /**
     * Game URL up to missonType=; tests append the flag and the userYhxy part themselves.
     */
    static final String GAME = "https://game.platform.example/bkby/platform/2080/index.html"
            + "?agentId=20800001&appVersion=1216&channelId=45&missonType=";
    /**
     * Every controller built here, so tearDown can destroy those the test did not destroy itself.
     */
    final List<ActivityController<PKWebviewActivity>> started = new ArrayList<>();
    /**
     * The first URL the page loaded in the most recent launch.
     */
    String gameUrl;

    @After
    public void tearDown() {
        for (ActivityController<PKWebviewActivity> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        // The pay answer lives on a singleton, so a paid answer set in one test would otherwise
        // carry into the next.
        Api.getInstance().setAnswerPaid(false);
    }

    /** The launcher, its permission answer, then the activity it opens, until the game page is loaded. */
    PKWebviewActivity launch(boolean grant) throws Exception {
        // setupActivity takes the launcher through create, start and resume. It requests the
        // permission only if the permission is not yet held.
        PermissionActivity launcher = Robolectric.setupActivity(PermissionActivity.class);
        if (grant) {
            // Granting before the answer keeps checkSelfPermission consistent with the result
            // passed below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        // null when the permission was already held, in which case the launcher opened the game
        // without asking.
        if (shadowOf(launcher).getLastRequestedPermission() != null) {
            launcher.onRequestPermissionsResult(shadowOf(launcher).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        Intent game = null;
        // Drains every started intent and keeps the last one with an explicit component, which is
        // the game activity.
        for (Intent next = nextIntent(launcher); next != null; next = nextIntent(launcher)) {
            if (next.getComponent() != null) {
                game = next;
            }
        }
        ActivityController<PKWebviewActivity> controller = Robolectric.buildActivity(PKWebviewActivity.class, game);
        started.add(controller);
        PKWebviewActivity activity = controller.create().get();
        // on a process's first start the X5 init answers from a worker thread
        for (int i = 0; i < 400 && !page(activity).startsWith("https"); i++) {
            Thread.sleep(25);
        }
        gameUrl = page(activity);
        // The rest of the lifecycle runs only after the game URL is captured, so gameUrl is the
        // first load and not a later javascript: call.
        controller.start().resume().visible();
        idle();
        return activity;
    }

    PKWebviewActivity start() throws Exception {
        return launch(true);
    }

    PKWebviewActivity signedIn() throws Exception {
        PKWebviewActivity activity = start();
        activity.ysdkLogin();
        idle();
        return activity;
    }

    static void idle() {
        // Runs the tasks that are due on the main looper; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the page was told last. */
    static String page(PKWebviewActivity activity) {
        idle();
        // String.valueOf turns "nothing loaded yet" into the text "null" instead of throwing.
        return String.valueOf(shadowOf((android.webkit.WebView) activity.GetWebView().getView()).getLastLoadedUrl());
    }

    /** The JSON string argument of a page call javascript:fn("..."). */
    static JSONObject argument(PKWebviewActivity activity, String fn) throws Exception {
        String js = page(activity);
        assertTrue(js, js.startsWith("javascript:" + fn + "("));
        // Strips the prefix and the closing parenthesis. For example, javascript:f("{\"a\":1}")
        // leaves the quoted literal; JSONTokener unquotes it into JSON text, which is then parsed
        // as an object.
        String quoted = js.substring(("javascript:" + fn + "(").length(), js.length() - 1);
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    static Intent nextIntent(Activity activity) {
        // Takes the next intent off the activity's queue and returns null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String toast() {
        idle();
        // Gives "null" when no toast was shown since the last reset.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
