/*
 * Exercises each bridge call and each web view hook of the game activity through the shared Shell
 * helpers. Most tests call a bridge method, then read the last URL the web view loaded, because
 * every answer to the page is a javascript: URL. The SDK's answers reach the activity through the
 * Api singleton's main-looper posts, so idle or toast must run before a result is read. The login
 * record test also installs a JVM-wide URL handler and a local HTTP server.
 */
package com.tencent.tmgp.pkbroswer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.netease.yofun.external.Api;
import com.netease.yofun.external.data.PayInfo;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tmgp.pkbroswer.Utils.HubActionAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One test for each thing the app does (the launch is in LaunchTest), then the rules they rest on. */
public class PKWebviewActivityTest extends Shell {

    /**
     * Port of the local record server. While it is 0, the URL handler factory is not installed
     * yet; setURLStreamHandlerFactory throws on a second call in one JVM. It is volatile because
     * openConnection reads it off the test thread.
     */
    private static volatile int recordPort;
    /**
     * Set inside openConnection to whether that call ran on the main looper thread; volatile
     * because a worker thread writes it.
     */
    private static volatile boolean recordOnMainThread;

    /**
     * A full pay order as the page sends it; the same order without msg.notifyUrl is shown below
     * to end in fail.
     */
    private static final String ORDER = "{\"amt\":600,\"itemId\":\"gem60\",\"des\":\"60 gems\",\"centerOrderNo\":\"NO1\","
            + "\"msg\":{\"notifyUrl\":\"https://pay.studio.example/notify\"}}";

    @Test
    public void launcherKeepsTheRefusalAndTheDeviceDataFollowsIt() throws Exception {
        PKWebviewActivity refused = launch(false);
        assertEquals(0, PermissionActivity.PerMissonType);
        assertEquals(GAME + "0&userYhxy=", gameUrl);
        // After the refusal, the IMEI field of the own-login device data is an empty string, not
        // missing.
        refused.ykLogin("my");
        assertEquals("", argument(refused, "myExtraDara").getString("phoneIMEI"));

        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        // With the permission now held, a new launcher requests nothing, sets the flag to 1 and
        // goes straight to the game activity.
        PermissionActivity launcher = Robolectric.setupActivity(PermissionActivity.class);
        assertNull(shadowOf(launcher).getLastRequestedPermission());
        assertEquals(1, PermissionActivity.PerMissonType);
        assertEquals(PKWebviewActivity.class.getName(), nextIntent(launcher).getComponent().getClassName());
        // The same refused activity now reports the IMEI, so ykLogin reads device data on each
        // call rather than once at launch.
        refused.ykLogin("my");
        assertEquals("860000000000001", argument(refused, "myExtraDara").getString("phoneIMEI"));
    }

    @Test
    public void loginRecordIsKeptAfterItsFirstSuccessAndNotSentAgain() throws Exception {
        // the record host resolves to a server of this test on this machine
        if (recordPort == 0) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    recordOnMainThread = Looper.getMainLooper().isCurrentThread();
                    if (!"record.studio.example".equals(u.getHost())) {
                        throw new UnknownHostException(u.getHost());
                    }
                    return new URL("http", "127.0.0.1", recordPort, u.getFile()).openConnection();
                }
            });
        }
        // Port 0 lets the system choose a free port, which is read back into recordPort below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> bodies = new CopyOnWriteArrayList<>();
        // One-element array so the handler lambda sees later changes; it starts at 500, so the
        // first record is refused by the server.
        int[] status = {500};
        server.createContext("/data/doApkLoginRecord.do", exchange -> {
            bodies.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        recordPort = server.getAddress().getPort();
        try {
            // each run is a process's first start
            Field firstStartDone = PKWebviewActivity.class.getDeclaredField("bInitQbSdk");
            firstStartDone.setAccessible(true);
            // In the preferences file mypk, sendStart becomes nonzero only after the server
            // accepted a record.
            SharedPreferences kept = RuntimeEnvironment.getApplication().getSharedPreferences("mypk", 0);
            for (int run = 0; run < 3; run++) {
                firstStartDone.setBoolean(null, false);
                started.add(Robolectric.buildActivity(PKWebviewActivity.class).setup());
                // idleFor moves the main looper clock forward one second, so delayed posts from
                // create and resume also run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // the record goes from a worker thread, so a slow network leaves the UI alone
                boolean first = run == 0;
                // Waits at most 200 × 25 ms = 5 s. The first run waits for a request body; later
                // runs wait for sendStart to be set.
                for (int i = 0; i < 200 && (first ? bodies.isEmpty() : kept.getInt("sendStart", 0) == 0); i++) {
                    Thread.sleep(25);
                }
                if (first) {
                    assertFalse(recordOnMainThread);
                    assertEquals(1, bodies.size());
                    assertEquals(0, kept.getInt("sendStart", 0));
                    // From here on the server answers 200, so the second run's record is accepted.
                    status[0] = 200;
                }
            }
            // The extra 300 ms gives any further record time to reach the server before the exact
            // list is checked.
            Thread.sleep(300);
            // Exactly two POSTs: run 0 answered 500 and was not kept, run 1 answered 200 and set
            // sendStart to 1, and run 2 sent nothing.
            assertEquals(List.of("POST agentId=20800001&platId=2080", "POST agentId=20800001&platId=2080"), bodies);
            assertEquals(1, kept.getInt("sendStart", 0));
        } finally {
            // stop(0) closes the server without waiting, in the finally block so a failed
            // assertion does not leave the port open.
            server.stop(0);
        }
    }

    @Test
    public void sdkLoginSendsTheExtraDataAndSendsItAgainWithoutANewLogin() throws Exception {
        PKWebviewActivity activity = start();
        activity.ysdkLogin();
        JSONObject data = argument(activity, "setExtraData");
        // 167 is the channel id the activity puts in the SDK login data, distinct from the
        // channelId 45 in the game URL.
        assertEquals(167, data.getInt("channelId"));
        assertFalse(data.getString("uid").isEmpty());
        assertFalse(data.getString("token").isEmpty());
        for (String key : new String[]{"phoneModel", "language", "pixelRatio", "brand", "phoneSdkVersion", "phoneIMEI"}) {
            assertTrue(key, data.has(key));
        }

        // Loading about:blank clears what the page last saw, so the next setExtraData can only
        // come from qdLogin.
        activity.GetWebView().loadUrl("about:blank");
        // qdLogin triggers no new SDK login, yet it resends the stored uid and token unchanged.
        activity.qdLogin("any");
        JSONObject again = argument(activity, "setExtraData");
        assertEquals(data.getString("token"), again.getString("token"));
        assertEquals(data.getString("uid"), again.getString("uid"));
    }

    @Test
    public void ownLoginSendsTheDeviceDataForTypeMyOnly() throws Exception {
        PKWebviewActivity activity = start();
        activity.ykLogin("other");
        // A type other than my leaves the page as it was after resume, showing only the sound
        // call.
        assertEquals("javascript:setActiveSound('onactive')", page(activity));

        activity.ykLogin("my");
        JSONObject data = argument(activity, "myExtraDara");
        // Exactly six keys: model, language, pixel ratio, brand, OS release and IMEI.
        assertEquals(6, data.length());
        assertEquals(android.os.Build.VERSION.RELEASE, data.getString("phoneSdkVersion"));
    }

    @Test
    public void payGoesToTheSdkAndEndsUnpaidUnlessTheSdkSaysPaid() throws Exception {
        PKWebviewActivity activity = signedIn();
        List<PayInfo> orders = new ArrayList<>();
        HubActionAdapter sdkSide = new HubActionAdapter() {
            @Override
            public void onPay(int errCode, String errMsg, PayInfo payInfo) {
                orders.add(payInfo);
            }
        };
        // Registering on the Api singleton lets this listener see the PayInfo the activity built;
        // the finally block removes it so later tests are unaffected.
        Api.getInstance().register(sdkSide);
        try {
            String before = page(activity);
            activity.sdkPay(ORDER);
            // With the default unpaid answer the result is a failure toast, and the page is not
            // told anything.
            assertEquals("支付失败", toast());
            assertEquals(before, page(activity));
            String order = orders.get(0).toString();
            // Field mapping from the order: centerOrderNo to gameOrderId, itemId to goodsId, des
            // to goodsName, amt to both goodsPrice and actualPrice, msg.notifyUrl to notifyUrl.
            for (String part : new String[]{"gameOrderId=NO1", "goodsId=gem60", "goodsName=60 gems", "goodsPrice=600",
                    "actualPrice=600", "notifyUrl=https://pay.studio.example/notify"}) {
                assertTrue(order, order.contains(part));
            }

            // Only a paid answer from the SDK gives the success toast and payResult('success').
            Api.getInstance().setAnswerPaid(true);
            activity.sdkPay(ORDER);
            assertEquals("支付成功", toast());
            assertEquals("javascript:payResult('success')", page(activity));
        } finally {
            Api.getInstance().unregister(sdkSide);
        }
    }

    @Test
    public void payNeedsASignInAndWholeJson() throws Exception {
        PKWebviewActivity activity = start();
        Api.getInstance().setAnswerPaid(true);
        activity.sdkPay(ORDER);
        // Even with a paid answer set, paying before sign-in gives a toast and leaves the page
        // unchanged.
        assertTrue(toast().startsWith("请先登录"));
        assertEquals("javascript:setActiveSound('onactive')", page(activity));

        // Input that is not JSON reaches the page as payResult('fail').
        activity.sdkPay("{not json");
        assertEquals("javascript:payResult('fail')", page(activity));

        activity.ysdkLogin();
        idle();
        activity.GetWebView().loadUrl("about:blank");
        // Once signed in, an order without msg.notifyUrl still ends in fail.
        activity.sdkPay("{\"amt\":600,\"itemId\":\"gem60\",\"des\":\"60 gems\",\"centerOrderNo\":\"NO1\"}");
        assertEquals("javascript:payResult('fail')", page(activity));
    }

    @Test
    public void payInitTellsThePayType() throws Exception {
        PKWebviewActivity activity = start();
        // the page calls on the bridge thread; the web view is touched on the UI thread only
        String[] onBridge = new String[1];
        // payInit runs on another thread, as a bridge call does. At that moment the web view still
        // shows the resume call, so the page answer must be posted to the UI thread and appears
        // only after idle.
        Thread bridge = new Thread(() -> {
            activity.payInit();
            onBridge[0] = shadowOf((android.webkit.WebView) activity.GetWebView().getView()).getLastLoadedUrl();
        });
        bridge.start();
        bridge.join();
        assertEquals("javascript:setActiveSound('onactive')", onBridge[0]);
        assertEquals("javascript:apkPayType(3)", page(activity));
    }

    @Test
    public void userInfoIsKeptAndSentBackOnlyOnceKept() throws Exception {
        PKWebviewActivity activity = start();
        // With nothing stored under userinfo in myapk, the call leaves the page unchanged.
        activity.userInfoInit();
        assertEquals("javascript:setActiveSound('onactive')", page(activity));

        String info = "{\"name\":\"o'neil\"}";
        activity.userInfoInit(info);
        assertEquals(info, activity.getSharedPreferences("myapk", 0).getString("userinfo", null));
        activity.userInfoInit();
        // The stored text is sent back as a JSON-quoted string literal, so the apostrophe in
        // o'neil stays inside double quotes.
        assertEquals("javascript:getUserInfoInit(" + JSONObject.quote(info) + ")", page(activity));
    }

    @Test
    public void agreementFlagGoesIntoTheNextGameUrl() throws Exception {
        // The flag set on one activity shows up in the next launch's URL, so it is kept across
        // activities.
        start().setUseryhxy("1");
        start();
        assertEquals(GAME + "1&userYhxy=1", gameUrl);
    }

    @Test
    public void knownEventsReachTheSdkAndOthersDoNot() throws Exception {
        PKWebviewActivity activity = start();
        // Clearing the log keeps only events from the four calls below.
        ShadowLog.clear();
        for (String name : new String[]{"Register", "Login", "LevelUp", "Pay"}) {
            activity.reunionSdkReport(name, "{}");
        }
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YofunStandIn")) {
            events.add(item.msg);
        }
        // Register, Login and LevelUp map to three event types; Pay reaches the SDK as no event.
        assertEquals(List.of("game event ROLE_CREATE_SUCCESS", "game event LOGIN_SUCCESS", "game event ROLE_UPGRADE"),
                events);
    }

    @Test
    public void logoutNeedsASignInAndTellsThePage() throws Exception {
        PKWebviewActivity activity = start();
        activity.quiApp();
        // Before sign-in, logout is refused with a toast.
        assertEquals("尚未登录", toast());

        activity.ysdkLogin();
        idle();
        ShadowToast.reset();
        activity.quiApp();
        assertEquals("javascript:logout()", page(activity));
        // String.valueOf gives "null" because no toast was shown after the reset: a signed-in
        // logout only tells the page.
        assertEquals("null", toast());
        activity.quiApp();
        // After logging out, the signed-in state is cleared, so a second logout is refused again.
        assertEquals("尚未登录", toast());
    }

    @Test
    public void openWebPageStartsAView() throws Exception {
        PKWebviewActivity activity = start();
        activity.openWebPage("https://news.studio.example/a");
        Intent intent = nextIntent(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://news.studio.example/a", intent.getDataString());
    }

    @Test
    public void linksFollowTheirRules() throws Exception {
        PKWebviewActivity activity = start();
        com.tencent.smtt.sdk.WebView web = activity.GetWebView();
        android.webkit.WebView view = (android.webkit.WebView) web.getView();
        for (String app : new String[]{"alipays://platformapi/startapp?x=1", "weixin://wap/pay?prepayid=1"}) {
            // Payment app schemes are taken over (true) and opened as ACTION_VIEW with the same
            // URL; the web view keeps its page.
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, app));
            Intent intent = nextIntent(activity);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(app, intent.getDataString());
        }
        assertEquals("javascript:setActiveSound('onactive')", page(activity));

        web.getWebViewClient().shouldOverrideUrlLoading(web, "https://wx.tenpay.com/cgi-bin/pay?x=1");
        assertEquals("https://wx.tenpay.com/cgi-bin/pay?x=1", shadowOf(view).getLastLoadedUrl());
        // A payment page loads inside the web view with a Referer header added.
        assertEquals("https://portal.studio.example", shadowOf(view).getLastAdditionalHttpHeaders().get("Referer"));

        web.getWebViewClient().shouldOverrideUrlLoading(web, "https://game.platform.example/next.html");
        // A page on the game host loads in place and starts no activity.
        assertEquals("https://game.platform.example/next.html", shadowOf(view).getLastLoadedUrl());
        assertNull(nextIntent(activity));

        // a foreign page never gets the bridge: it opens outside
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/page"));
        assertEquals("https://elsewhere.example/page", nextIntent(activity).getDataString());
        // The foreign page opens as an intent, and the web view stays on the previous game page.
        assertEquals("https://game.platform.example/next.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void pageAlertShowsANativeDialog() throws Exception {
        PKWebviewActivity activity = start();
        activity.GetWebView().getWebChromeClient().onJsAlert(activity.GetWebView(), gameUrl, "余额不足",
                new com.tencent.smtt.export.external.interfaces.JsResult() {
                    public void cancel() {
                    }

                    public void confirm() {
                    }
                });
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("余额不足", shadowOf(dialog).getMessage().toString());
        // The page alert becomes a native dialog with a title, the page's message and one positive
        // button.
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void downloadStartsAView() throws Exception {
        PKWebviewActivity activity = start();
        android.webkit.WebView view = (android.webkit.WebView) activity.GetWebView().getView();
        // A download from the page is handed to the system as an ACTION_VIEW intent for the file
        // URL.
        shadowOf(view).getDownloadListener().onDownloadStart("https://cdn.studio.example/game.apk", "ua", "", "", 1L);
        Intent intent = nextIntent(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://cdn.studio.example/game.apk", intent.getDataString());
    }

    @Test
    public void backKeyAndCloseQuitThroughTheSdk() throws Exception {
        // Clearing killed processes makes wasKilled reflect only the step that follows.
        ShadowProcess.clearKilledProcesses();
        PKWebviewActivity activity = start();
        // Keys other than back are not consumed, so onKeyDown returns false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        // After the quit confirmation arrives on the main looper, the web view reference is gone,
        // the activity is finishing and the process was killed.
        assertNull(activity.GetWebView());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The first activity is destroyed before the second start, so the close button is checked
        // with one live game activity.
        started.get(0).destroy();

        ShadowProcess.clearKilledProcesses();
        PKWebviewActivity closed = start();
        closed.OnClickClose();
        idle();
        assertNull(closed.GetWebView());
        assertTrue(closed.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void soundFollowsPauseAndResume() throws Exception {
        PKWebviewActivity activity = start();
        started.get(0).pause();
        // Pausing tells the page deactive and resuming tells it onactive.
        assertEquals("javascript:setActiveSound('deactive')", page(activity));
        started.get(0).resume();
        assertEquals("javascript:setActiveSound('onactive')", page(activity));
    }

    @Test
    public void systemBarsStayHidden() throws Exception {
        PKWebviewActivity activity = start();
        // The three flags that together hide status and navigation bars and bring them back only
        // briefly on a swipe.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After 300 ms of looper time the bars are hidden, so hiding is posted with a delay rather
        // than done at resume.
        assertEquals(hidden, activity.GetWebView().getSystemUiVisibility() & hidden);

        activity.GetWebView().setSystemUiVisibility(0);
        // After the flags are cleared, the activity sets them again within 5 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(hidden, activity.GetWebView().getSystemUiVisibility() & hidden);
    }

    @Test
    public void sdkUiIsLoggedAndTheListenerLeavesOnDestroy() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush with UTF-8 keeps the Chinese log text intact in the captured bytes.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            PKWebviewActivity activity = signedIn();
            String log = printed.toString("UTF-8");
            assertTrue(log, log.contains("onIsShowingSdkUi => sdk UI 正在展示"));
            assertTrue(log, log.contains("onIsShowingSdkUi => sdk UI 已经隐藏"));

            // After the full destroy, a new SDK login prints nothing from this activity, showing
            // its listener was unregistered.
            started.get(0).pause().stop().destroy();
            printed.reset();
            Api.getInstance().login(activity);
            idle();
            assertFalse(printed.toString("UTF-8").contains("onIsShowingSdkUi"));
        } finally {
            // stdout is restored in finally so a failure does not swallow the output of later
            // tests.
            System.setOut(out);
        }
    }

    @Test
    public void macIsTheWlanAddressOrNull() throws Exception {
        String mac = PKWebviewActivity.getMacFromHardware(RuntimeEnvironment.getApplication());
        NetworkInterface wlan = NetworkInterface.getByName("wlan0");
        // The expected result follows the JVM's own wlan0: null when it is missing or has no
        // address, otherwise six uppercase hex pairs joined by colons, such as 02:1A:2B:3C:4D:5E.
        if (wlan == null || wlan.getHardwareAddress() == null) {
            assertNull(mac);
        } else {
            assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        }
    }
}
