/*
 * Hosts a full-screen WebView that loads a remote H5 game page and bridges it to a native SDK
 * reached through Api.getInstance(). onCreate builds the WebView, registers a HubActionAdapter
 * whose login, pay, logout and quit callbacks report back to the page by injecting javascript:
 * calls, and then either runs first-run setup or calls LoginSdk, which builds the page URL and
 * loads it once. The page calls native code through the @JavascriptInterface methods, exposed
 * under the name appPay, to start login, payment, event reports and preference storage. The pieces
 * share a few things: the login flag and token, cached strings that posted runnables read later,
 * and the "myapk" preferences file.
 */
package com.tencent.tmgp.pkbroswer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.Toast;

import com.netease.yofun.external.Api;
import com.netease.yofun.external.GameEventInfo;
import com.netease.yofun.external.GameEventType;
import com.netease.yofun.external.HubAction;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.tmgp.pkbroswer.Utils.HubActionAdapter;
import com.tencent.tmgp.pkbroswer.Utils.OrientationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PKWebviewActivity extends Activity {

    /**
     * onRequestPermissionsResult only examines results that carry this request code.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1002;
    /**
     * Static, so it survives recreation of the activity inside the same process: the first
     * onCreate in a process takes the init branch, and later ones call LoginSdk directly.
     */
    private static boolean bInitQbSdk = false;
    /**
     * Sent as agentId both in the sendLoginRecord form body and in the page query string.
     */
    private static int AGENTID = 20800001;
    private static int CHANNELID = 45;
    /**
     * Extras of the Intent built in StartIntent; shouldOverrideUrlLoading reads its "url" entry to
     * compare hosts, so it must be set before the page navigates.
     */
    private Bundle bundle;
    /**
     * Filled by a successful onLogin; SetExtraData sends token and uid to the page, and LoginYSDK
     * treats a non-empty token plus mIsLogin as an existing session.
     */
    private String token = "";
    private String uid = "";
    /**
     * Set by StartIntent so the page URL is built and loaded at most once per activity instance.
     */
    private Boolean hasIntent = false;
    /**
     * Loaded from "myapk" in onCreate and appended to the page URL; setUseryhxy writes the stored
     * value, so a value set by the page only takes effect on the next onCreate.
     */
    private String userYhxy = "";

    public static int appVersion = 1216;
    public static boolean isTest = false;
    /**
     * These defaults are overwritten in onCreate with the real display size before StartIntent
     * reads them.
     */
    public static int SCREEN_WIDTH = 1136;
    public static int SCREEN_HEIGHT = 640;
    public static Hashtable<String, String> m_dic = new Hashtable<String, String>();

    private static int PLATID = 2080;

    /**
     * Set by onLogin and cleared by onLogout; mumuPay, quiApp and LoginYSDK all branch on it.
     */
    private boolean mIsLogin = false;

    /**
     * Created together with the activity on the main thread, so SDK callbacks and WebView clients
     * can post UI work here by message code.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 90000:
                    log("无信息");
                    break;
                case 70000:
                    log("正在登录");
                    break;
                case 80000:
                    log("已登录");
                    break;
                case 40000:
                    log("登录失败");
                    break;
                // Sent by onLogin on success, so the token and uid are pushed to the page from
                // this thread.
                case 30000:
                    SetExtraData();
                    break;
                // Sent by onPageStarted, so the logo image disappears as soon as a page begins
                // loading.
                case 1:
                    logo.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    logo.setVisibility(View.INVISIBLE);
                    break;
                // Sent by onJsAlert with the alert text in msg.obj, which turns page alerts into
                // native dialogs.
                case 3:
                    new AlertDialog.Builder(PKWebviewActivity.this)
                            .setTitle("提示")
                            .setMessage((String) msg.obj)
                            .setPositiveButton("确定", null)
                            .create().show();
                    break;
                default:
                    break;
            }
        }
    };

    private void println(String tag, Object obj) {
        log(tag + " => " + obj.toString());
    }

    private boolean mHasChangeScreen = false;

    /**
     * Packs the five page parameters as string extras; HandleIntent reads them back under the same
     * keys, so the keys must stay in step.
     */
    private static Intent GetIntent(String url, String title, String orientation, String width, String height) {
        Intent obj = new Intent();
        obj.putExtra("url", url);
        obj.putExtra("title", title);
        obj.putExtra("orientation", orientation);
        obj.putExtra("width", width);
        obj.putExtra("height", height);
        System.out.printf("@obj=" + obj);
        return obj;
    }

    private HubAction mAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        OrientationUtil.applyOrientation(this);

        log("start:" + System.currentTimeMillis());
        super.onCreate(savedInstanceState);
        // initWebView sets the content view and assigns webView and logo, so it must run before
        // anything that touches them, including the handler messages and the hide runnable that it
        // schedules.
        initWebView();
        // This thread policy only logs disk and network access on the calling thread; penaltyLog
        // does not block the call.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites().detectNetwork()
                .penaltyLog().build());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 获取Display对象
        Display display = ((WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // 获取屏幕宽高
        Point pt = new Point();

        display.getSize(pt);

        // Measured after the fullscreen flag is set; StartIntent later passes these as strings,
        // for example a 2340x1080 display gives width "2340" and height "1080".
        SCREEN_WIDTH = pt.x;
        SCREEN_HEIGHT = pt.y;

        // An empty stored value leaves userYhxy at "", so the userYhxy query parameter is sent
        // empty.
        SharedPreferences sh = getSharedPreferences("myapk", Activity.MODE_PRIVATE);  // 前者为指定资源文件，后者为指定操作模式
        String useryhxy = sh.getString("useryhxy", "");
        if (!useryhxy.equals("")) {
            userYhxy = useryhxy;
        }

        RTools.Ini(this);

        // SDK result callbacks; each one turns an SDK outcome into page calls, toasts or process
        // exit.
        mAction = new HubActionAdapter() {
            @Override
            public void onLogin(int errCode, String errMsg, UserInfo userInfo) {
                // On success uid and token are stored and message 30000 pushes them to the page;
                // in the else branch errCode is never 0, so the toast always shows the failure
                // text.
                mIsLogin = (errCode == 0);
                if (mIsLogin) {
                    uid = userInfo.getUid();
                    token = userInfo.getToken();
                    handler.sendEmptyMessage(30000);
                } else {
                    Toast.makeText(PKWebviewActivity.this, errCode == 0 ? "登录成功" : "登录失败", Toast.LENGTH_SHORT)
                            .show();
                    println("onLogin", errCode == 0 ? userInfo.toString() : ("fail:" + errCode + errMsg));
                }
            }

            @Override
            public void onPay(int errCode, String errMsg, PayInfo payInfo) {
                Toast.makeText(PKWebviewActivity.this, errCode == 0 ? "支付成功" : "支付失败", Toast.LENGTH_SHORT)
                        .show();
                println("onPay", errCode == 0 ? payInfo.toString() : ("fail:" + errCode + errMsg));
                if (errCode == 0) {
                    aliPayResult("success");
                }
            }

            @Override
            public void onLogout(int errCode) {
                mIsLogin = false;
                println("onLogout", "called");
                logout();
            }

            @Override
            public void onQuit(boolean success) {
                println("onQuit", success);
                if (success) {
                    if (webView != null) {
                        try {
                            webView.destroy();
                            webView = null;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        System.out.println("webview destroy");
                    }
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid()); // 获取PID
                }
            }

            @Override
            public void onIsShowingSdkUi(boolean success) {
                if (success) {
                    println("onIsShowingSdkUi", "sdk UI 正在展示");
                } else {
                    println("onIsShowingSdkUi", "sdk UI 已经隐藏");
                }
            }
        };
        // onDestroy unregisters this same instance, so mAction must not be replaced after this
        // point.
        Api.getInstance().register(mAction);

        // First-run branch: init QbSdkApi, then after one second start a background thread for
        // sendLoginRecord so the network call stays off the main thread. This branch does not call
        // LoginSdk.
        if (!bInitQbSdk) {
            QbSdkApi.Init(this);
            bInitQbSdk = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendLoginRecord();
                        }
                    }).start();
                }
            }, 1000);
        } else {
            LoginSdk();
        }
    }

    /**
     * One-time install report. The flag lives in "mypk", a file separate from "myapk"; a value of
     * 1 means it was already sent. The flag is written only on HTTP 200, so any other status or a
     * swallowed exception leaves it at 0, and the report runs again the next time the first-run
     * branch does.
     */
    private void sendLoginRecord() {
        HttpURLConnection connection = null;
        SharedPreferences sh = getSharedPreferences("mypk", Activity.MODE_PRIVATE);
        int sendStart = sh.getInt("sendStart", 0);
        if (sendStart == 1) {
            return;
        }
        try {
            URL url = new URL("https://record.studio.example/data/doApkLoginRecord.do");
            // 设置参数
            String params = "agentId=" + AGENTID + "&platId=" + PLATID;
            //创建连接
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("contentType", "application/x-www-form-urlencoded");
            // Length is taken from default-charset bytes, while the body is UTF-8; the body holds
            // only ASCII, so both counts match. For example "agentId=20800001&platId=2080" is 28
            // bytes.
            connection.setRequestProperty("Content-Length", String.valueOf(params.getBytes().length));
            // 设置是否输出
            connection.setDoOutput(true);
            //发送请求
            connection.getOutputStream().write(params.getBytes("UTF-8"));
            // getResponseCode sends the request and blocks until the status line arrives.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                sh = getSharedPreferences("mypk", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sh.edit();  // 获取编辑器
                editor.putInt("sendStart", 1);
                editor.commit();
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The only path in this class to StartIntent and so to loading the page.
     */
    public void LoginSdk() {
        StartIntent();
    }

    /**
     * Builds the session JSON and hands it to setExtraData for injection. channelId here is the
     * literal 167, not CHANNELID.
     */
    public void SetExtraData() {
        try {
            JSONObject pObject = new JSONObject();
            pObject.put("token", token);
            pObject.put("uid", uid);
            pObject.put("channelId", 167);
            pObject.put("phoneModel", SystemUtil.getSystemModel());
            pObject.put("language", SystemUtil.getSystemLanguage());
            pObject.put("pixelRatio", SystemUtil.getPixelRatio(PKWebviewActivity.this));
            pObject.put("brand", SystemUtil.getDeviceBrand());
            pObject.put("phoneSdkVersion", SystemUtil.getSystemVersion());
            pObject.put("phoneIMEI", SystemUtil.getIMEI(PKWebviewActivity.this));
            setExtraData(pObject.toString());
        } catch (JSONException e) {
            Log.i("YSDK_Log", "Error");
        }
    }

    /**
     * Builds the page URL and the Intent extras, keeps the extras in bundle, and passes the Intent
     * to HandleIntent.
     */
    public void StartIntent() {
        if (hasIntent) {
            return;
        }

        // isTest chooses between the two base URLs.
        String pkuri = isTest ? "https://test.platform.example/bkby/platform/" : "https://game.platform.example/bkby/platform/";

        // With the defaults and an empty userYhxy the result is base +
        // "2080/index.html?agentId=20800001&appVersion=1216&channelId=45&missonType=" +
        // PermissionActivity.PerMissonType + "&userYhxy="; no value is URL-encoded.
        final String url = pkuri + PLATID + "/index.html" +
                "?agentId=" + AGENTID +
                "&appVersion=" + appVersion +
                "&channelId=" + CHANNELID +
                "&missonType=" + PermissionActivity.PerMissonType +
                "&userYhxy=" + userYhxy;
        hasIntent = true;
        final String title = "H5";
        // "1" tells HandleIntent to keep the current orientation, so this path never sets
        // mHasChangeScreen.
        final String orientation = "1";
        final String width = "" + SCREEN_WIDTH;
        final String height = "" + SCREEN_HEIGHT;
        Intent intent = GetIntent(url, title, orientation, width, height);
        this.bundle = intent.getExtras();
        HandleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * If HandleIntent switched to portrait, landscape is requested first and the quit is deferred
     * by one message so that the request is issued before the SDK quit starts; otherwise it quits
     * at once. Both paths end in Api quit, whose outcome arrives in onQuit.
     */
    public void OnWebviewClose() {
        log("WebviewClose" + System.currentTimeMillis());

        if (!mHasChangeScreen) {
            QuitWebViewAndActivity();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 1222) {
                        QuitWebViewAndActivity();
                    }
                }
            };
            handler.sendEmptyMessage(1222);
        }
    }

    /**
     * Pushes the string saved by setUserInfo to the page; if nothing is stored, the page receives
     * nothing.
     */
    public void getUserInfo() {
        SharedPreferences sh = getSharedPreferences("myapk", Activity.MODE_PRIVATE);
        String userinfo = sh.getString("userinfo", "");
        if (!userinfo.equals("")) {
            getUserInfoInit(userinfo);
        }
    }


    /**
     * commit writes synchronously and replaces any earlier value.
     */
    public void setUserInfo(String userInfoParam) {
        SharedPreferences sh = getSharedPreferences("myapk", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sh.edit();  // 获取编辑器
        editor.putString("userinfo", userInfoParam);
        editor.commit();
    }

    /**
     * If any extra is missing, orientation is null, so equalsIgnoreCase throws; the catch logs the
     * error and finishes the activity.
     */
    private void HandleIntent(Intent intent) {
        try {
            final String url = intent
                    .getStringExtra("url");
            final String title = intent.getStringExtra("title");
            final String orientation = intent.getStringExtra("orientation");
            final String width = intent.getStringExtra("width");
            final String height = intent.getStringExtra("height");

            // Any value other than "1", compared without case, forces portrait and records this so
            // OnWebviewClose can restore landscape.
            if (!orientation.equalsIgnoreCase("1")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mHasChangeScreen = true;
            }

            // The load is deferred through a message, so it runs after the current call returns,
            // on the thread that created this handler.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 1211) {
                        ShowWebView(url, title, orientation, width, height);
                    }
                }

            };
            handler.sendEmptyMessage(1211);
        } catch (Exception ex) {
            ex.printStackTrace();
            log(ex.toString());
            finish();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(requestCode == PERMISSIONS_REQUEST_CODE)
        {
            if(grantResults.length == 0)
            {
                return;
            }

            for(int result : grantResults)
            {
                if(result == PackageManager.PERMISSION_DENIED)
                {
                    return;
                }
            }
        }
    }

    /**
     * Only url is loaded; the other values are just logged.
     */
    private void ShowWebView(String url, String title, String orientation, String width, String height) {
        log("WebviewShow" + System.currentTimeMillis());
        webView.loadUrl(url);
        log("HandleIntent:,"
                + url + "," + title + "," + orientation + "," + width + ","
                + height);
    }

    /**
     * The result comes back through onQuit, which does the teardown.
     */
    private void QuitWebViewAndActivity() {
        Api.getInstance().quit(this);
    }

    private static void log(String str) {
        System.out.println("PKWebviewActivity log " + str);
    }

    /**
     * Sends device fields without token or uid to the page's myExtraDara function; it is only
     * reached from ykLogin("my").
     */
    public void myLogin() {
        try {
            JSONObject pObject = new JSONObject();
            pObject.put("phoneModel", SystemUtil.getSystemModel());
            pObject.put("language", SystemUtil.getSystemLanguage());
            pObject.put("pixelRatio", SystemUtil.getPixelRatio(PKWebviewActivity.this));
            pObject.put("brand", SystemUtil.getDeviceBrand());
            pObject.put("phoneSdkVersion", SystemUtil.getSystemVersion());
            pObject.put("phoneIMEI", SystemUtil.getIMEI(PKWebviewActivity.this));
            setMyExtraData(pObject.toString());
        } catch (JSONException e) {
            Log.i("YSDK_Log", "Error");
        }
    }

    /**
     * Three cases: logged in with a token, the data is re-sent; logged in without a token, only a
     * toast; not logged in, the SDK login starts and its result arrives in onLogin.
     */
    public void LoginYSDK() {
        if (!"".equals(token) && mIsLogin) {
            SetExtraData();
            return;
        }

        if (mIsLogin) {
            Toast.makeText(PKWebviewActivity.this, "已经登录(already login)", Toast.LENGTH_SHORT)
                    .show();
        } else {
            Api.getInstance().login(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page gets "onactive" here and "deactive" in onPause, both through setActiveSound.
        setActiveSound("onactive");
    }

    @Override
    protected void onPause() {
        super.onPause();
        setActiveSound("deactive");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the hide loop; without this the runnable keeps re-posting itself through the
        // handler after destroy.
        handler.removeCallbacks(mHidePart2Runnable);
        if (mAction != null) {
            Api.getInstance().unregister(mAction);
        }
    }

    /**
     * 蜜币支付流程开始 mumu币支付支付
     */
    public void mumuPay(JSONObject pObject) {
        // Without a login the page gets no payResult at all, only the toast.
        if (!mIsLogin) {
            Toast.makeText(PKWebviewActivity.this, "请先登录(require login)", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        try {
            //商品金额
            int amt = pObject.getInt("amt");
            //商品唯一标识
            String itemId = pObject.getString("itemId");
            //商品描述
            String des = pObject.getString("des");
            //订单号
            String centerOrderNo = pObject.getString("centerOrderNo");
            //回调地址
            String notifyUrl = pObject.getJSONObject("msg").getString("notifyUrl");

            // The same amt fills goods price, order price and actual price with a count of 1; for
            // example amt 600 gives 600 for all three.
            PayInfo info = new PayInfo();
            info.setGameOrderId(centerOrderNo);     //订单号
            info.setGoodsId(itemId);
            info.setGoodsName(des);
            info.setGoodsCount(1);
            info.setGoodsPrice(amt);    //道具价格
            info.setOrderPrice(amt);    //交易金额
            info.setActualPrice(amt);   // 实际支付金额
            info.setCurrency("CNY");   //币种

            // 支付回调地址
            info.setNotifyUrl(notifyUrl);

            // 透传字段
            try {
                // A fixed set of pass-through pairs; if building it fails, reserved stays unset
                // and the payment still goes ahead.
                JSONObject j = new JSONObject();
                j.put("key1", "value1");
                j.put("key2", "value2");
                j.put("key3", "value3");
                info.setReserved(j.toString());
            } catch (Exception e) {
            }

            // The outcome arrives in onPay; the log line only records what was sent.
            Api.getInstance().pay(this, info);
            println("pay", info);
        } catch (JSONException e) {
            // A missing amt, itemId, des, centerOrderNo or msg.notifyUrl skips the SDK call and
            // reports "fail" to the page.
            aliPayResult("fail");
        }
        return;
    }


    /**
     * Returns null for a null context, a missing Wi-Fi service, a thrown or null connection info,
     * or a missing address; otherwise it returns the address in upper case.
     */
    private static String getMacDefault(Context context) {
        String mac = null;
        if (context == null) {
            return mac;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return mac;
        }
        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
        }
        if (info == null) {
            return null;
        }
        mac = info.getMacAddress();
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.toUpperCase(Locale.ENGLISH);
        }
        return mac;
    }


    /**
     * Returns the first line of the interface's sysfs address file, or null on IOException or an
     * empty file.
     */
    private static String getMacAddress() {
        String macSerial;
        try (BufferedReader reader = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")))) {
            macSerial = reader.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
            macSerial = null;
        }
        return macSerial;
    }

    /**
     * Scans the network interfaces for wlan0 and formats its hardware address; it returns null if
     * no such interface exists, it has no address, or enumeration throws.
     */
    private static String getMacFromHardware() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return null;
                    }
                    Log.d("Utils", "macBytes:" + macBytes.length + "," + nif.getName());
                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        // Negative bytes still print as two digits because the formatter adds 256,
                        // so (byte) 0xF0 prints "F0".
                        mac.append(String.format("%02X:", b));
                    }
                    // Drops the trailing colon, so "0A:1B:" becomes "0A:1B"; an empty address
                    // array gives "".
                    if (mac.length() > 0) {
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    return mac.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取mac地址
     */
    public static String getMacFromHardware(Context context) {
        // Picks a strategy by API level: below M the Wi-Fi service, from M up to but not including
        // N the sysfs file, and N or later the interface list; each branch turns the fixed
        // all-but-one-zero value into null.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            String mac = getMacDefault(context);
            if (mac != null) {
                Log.d("Utils", "android 5.0以前的方式获取mac" + mac);
                if (mac.equalsIgnoreCase("02:00:00:00:00:00")) {
                    mac = null;
                }
            }
            return mac;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            String mac = getMacAddress();
            if (mac != null) {
                Log.d("Utils", "android 6~7 的方式获取的mac" + mac);
                if (mac.equalsIgnoreCase("02:00:00:00:00:00")) {
                    mac = null;
                }
            }
            return mac;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            String mac = getMacFromHardware();
            if (mac != null) {
                Log.d("Utils", "android 7以后 的方式获取的mac" + mac);
                if (mac.equalsIgnoreCase("02:00:00:00:00:00")) {
                    mac = null;
                }
            }
            return mac;
        }
        return null;
    }

    /**
     * Assigned in initWebView and set to null by onQuit after destroy, which is why every posting
     * helper checks it first.
     */
    private WebView webView;
    public boolean bPageIsLoaded = false;
    /**
     * Referer header map, sent only when shouldOverrideUrlLoading loads the payment host URL.
     */
    public HashMap extraHeaders = new HashMap();
    /**
     * Shown by the layout and hidden by handler messages 1 and 2.
     */
    public ImageView logo = null;

    public void startFunction() {

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // The layout must supply both the logo and xfivewebview ids, or the findViewById results
        // below are null.
        setContentView(R.layout.xfivewebview);

        logo = findViewById(R.id.logo);

        webView = findViewById(R.id.xfivewebview);
        // JavaScript must be on for the appPay bridge and for the javascript: URLs that the helper
        // methods inject.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.requestFocus();
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        //AppCache 缓存文件路径
        webView.getSettings().setAppCachePath(this.getDir("appcache", Activity.MODE_PRIVATE).getPath());
        //数据库路径
        webView.getSettings().setDatabasePath(this.getDir("databases", Activity.MODE_PRIVATE).getPath());
        // Each store lives in its own app-private directory, created on demand by getDir.
        webView.getSettings().setGeolocationDatabasePath(this.getDir("geolocation", Activity.MODE_PRIVATE).getPath());
        //启用地理定位
        webView.getSettings().setGeolocationEnabled(true);
        //AppCache 最大大小
        webView.getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
        //缓存模式
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Exposes this activity to page scripts as appPay; only methods marked
        // @JavascriptInterface can be called.
        webView.addJavascriptInterface(this, "appPay");
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();

        // The first hide runs 300 ms after setup; after that the runnable re-posts itself.
        handler.postDelayed(mHidePart2Runnable, 300);

        extraHeaders.put("Referer", "https://portal.studio.example");

        if (webView.getX5WebViewExtension() != null) {
            log("x5 core");
        } else {
            log("sys core");
        }

        webView.setWebViewClient(new WebViewClient() {

            // Routes every navigation: external-app schemes go to the system, the payment host
            // loads with the Referer header, another host opens outside, and the same host loads
            // in place.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Exceptions, such as having no app for the scheme, are caught so the page keeps
                // running.
                if (url.contains("alipays://platformapi")) {
                    try {
                        Uri alipayUrl = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, alipayUrl);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                if (url.contains("weixin://wap/")) {
                    try {
                        Uri wxUrl = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, wxUrl);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (url.contains("wx.tenpay.com")) {
                    view.loadUrl(url, extraHeaders);
                } else if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(bundle.getString("url")).getHost())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    view.loadUrl(url);
                }

                // Always true, so the WebView never navigates by itself; each load above is
                // explicit.
                return true;
            }

            // Resets the loaded flag and hides the logo at each page start.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                bPageIsLoaded = false;
                handler.sendEmptyMessage(1);

                super.onPageFinished(view, url);
            }

            public void onPageFinished(WebView view, String url) {

            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = message;
                handler.sendMessage(msg);
                // The alert is confirmed at once, so page script does not wait for the native
                // dialog to close.
                result.confirm();
                return true;
            }
        });
        // Every download URL is handed to the system viewer instead of being fetched here.
        webView.setDownloadListener(new MyWebViewDownLoadListener());
    }

    /**
     * 退出游戏时通知Api
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the activity directly; it asks the SDK to quit, and onQuit handles the
        // exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Api.getInstance().quit(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Page entry for event reporting; the work is done in sdkReport.
     */
    @JavascriptInterface
    public void reunionSdkReport(String eventName, String metaData) {
        sdkReport(eventName, metaData);
    }

    /**
     * Only "Register", "Login" and "LevelUp" are reported and other names are ignored; a null name
     * throws inside the try and is only logged.
     */
    public void sdkReport(String eventName, String metaData) {
        log("sdkReport-> " + eventName);
        try {
            if (eventName.equals("Register")) {
                reportEventRegister();
            } else if (eventName.equals("Login")) {
                reportEventLogin();
            } else if (eventName.equals("LevelUp")) {
                reportEventLevelUp();
            }
        } catch (Exception e) {
            log("埋点报错" + e.getMessage());
        }
    }

    /**
     * Each report method builds an event holding only its type and uploads it through the SDK.
     */
    void reportEventLevelUp() throws JSONException {
        GameEventInfo gameEventInfo = new GameEventInfo.GameEventInfoBuilder()
                .eventType(GameEventType.ROLE_UPGRADE)
                .build();
        Api.getInstance().uploadGameEventInfo(PKWebviewActivity.this, gameEventInfo);
    }

    void reportEventLogin() throws JSONException {
        log("网易SDK上报登陆");
        // 角色登陆事件
        GameEventInfo gameEventInfo = new GameEventInfo.GameEventInfoBuilder()
                .eventType(GameEventType.LOGIN_SUCCESS)
                .build();
        Api.getInstance().uploadGameEventInfo(PKWebviewActivity.this, gameEventInfo);
    }

    void reportEventRegister() throws JSONException {

        // 角色创建事件
        GameEventInfo gameEventInfo = new GameEventInfo.GameEventInfoBuilder()
                .eventType(GameEventType.ROLE_CREATE_SUCCESS)
                .build();
        Api.getInstance().uploadGameEventInfo(PKWebviewActivity.this, gameEventInfo);
    }


    /**
     * Passes any URL from the page to the system viewer with ACTION_VIEW.
     */
    @JavascriptInterface
    public void openWebPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @JavascriptInterface
    public void wechatPay(String param) {
    }

    /**
     * Malformed JSON reports "fail" to the page without calling mumuPay.
     */
    @JavascriptInterface
    public void sdkPay(String param) {
        try {
            JSONObject pObject = new JSONObject(param);
            mumuPay(pObject);
        } catch (JSONException e) {
            aliPayResult("fail");
        }
    }

    @JavascriptInterface
    public void aliPay(String param) {
    }

    /**
     * Last payment result; the posted runnable reads it when it runs, not when it is posted.
     */
    private String payInfo = "";

    /**
     * Unlike the other helpers, the value is wrapped in single quotes without JSONObject.quote;
     * callers in this class pass only "success" or "fail".
     */
    public void aliPayResult(String params) {
        payInfo = params;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String js = "javascript:payResult('" + payInfo + "')";
                        webView.loadUrl(js);
                    } catch (Exception e) {
                    }
                }
            });
        }
        if (params == "success") {
            logHighUser(300);
        }
        return;
    }

    @JavascriptInterface
    public void logHighUser(int amount) {
    }

    /**
     * Answers the page's query by calling apkPayType(3) on the view's thread.
     */
    @JavascriptInterface
    public void payInit() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:apkPayType(3)");
            }
        });
    }

    /**
     * The overload without arguments reads the stored user info and sends it to the page; the
     * String overload stores it.
     */
    @JavascriptInterface
    public void userInfoInit() {
        getUserInfo();
    }

    @JavascriptInterface
    public void reportInfo(String eventId) {
    }

    @JavascriptInterface
    public void userInfoInit(String userinfo) {
        setUserInfo(userinfo);
    }

    private String myExtraInfo = "";

    /**
     * Same pattern as the other helpers: store the value in a field, then post a javascript: call
     * so loadUrl runs on the view's thread; two calls before the first runnable runs both inject
     * the latest value.
     */
    public void setMyExtraData(String params) {
        myExtraInfo = params;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // JSONObject.quote turns the JSON text into a JS string literal, so
                        // {"a":1} arrives as the string "{\"a\":1}".
                        String js = "javascript:myExtraDara(" + JSONObject.quote(myExtraInfo) + ")";
                        webView.loadUrl(js);
                    } catch (Exception e) {
                    }
                }
            });
        }
        return;
    }

    private String extraInfo = "";

    /**
     * Receives the session JSON from SetExtraData and calls the page's setExtraData with it as a
     * quoted string.
     */
    public void setExtraData(String params) {
        extraInfo = params;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String js = "javascript:setExtraData(" + JSONObject.quote(extraInfo) + ")";
                        webView.loadUrl(js);
                    } catch (Exception e) {
                    }
                }
            });
        }
        return;
    }

    /**
     * ysdkLogin and qdLogin both go to LoginYSDK; qdLogin ignores its argument.
     */
    @JavascriptInterface
    public void ysdkLogin() {
        LoginYSDK();
    }

    /**
     * Only the type "my" does anything; every other value is ignored.
     */
    @JavascriptInterface
    public void ykLogin(String type) {
        if ("my".equals(type)) {
            myLogin();
        }
    }

    @JavascriptInterface
    public void qdLogin(String type) {
        LoginYSDK();
    }

    private String loginInfo = "";

    /**
     * Injects ysdkLoginCallBack with the quoted string, following the same field-then-post
     * pattern.
     */
    public void ysdkLoginCallBack(String params) {
        loginInfo = params;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String js = "javascript:ysdkLoginCallBack(" + JSONObject.quote(loginInfo) + ")";
                        webView.loadUrl(js);
                    } catch (Exception e) {
                    }
                }
            });
        }
        return;
    }

    private String userInfo = "";

    /**
     * Delivers the stored user info to the page's getUserInfoInit as a quoted string.
     */
    public void getUserInfoInit(String params) {
        userInfo = params;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String js = "javascript:getUserInfoInit(" + JSONObject.quote(userInfo) + ")";
                        webView.loadUrl(js);
                    } catch (Exception e) {
                    }
                }
            });
        }
        return;
    }

    /**
     * Called from onLogout so the page can clear its own session.
     */
    public void logout() {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String js = "javascript:logout()";
                        webView.loadUrl(js);
                    } catch (Exception e) {
                    }
                }
            });
        }
        return;
    }

    /**
     * A logged-in user is logged out through the SDK, and the result arrives in onLogout; without
     * a login only a toast appears.
     */
    @JavascriptInterface
    public void quiApp() {
        if (!mIsLogin) {
            Toast.makeText(PKWebviewActivity.this, "尚未登录", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        Api.getInstance().logout(this);
    }

    /**
     * The process is killed as soon as OnWebviewClose returns, so in the landscape branch the
     * deferred quit message never gets to run.
     */
    public void OnClickClose() {
        OnWebviewClose();
        android.os.Process.killProcess(android.os.Process.myPid()); // 获取PID
    }

    private String soundinfo;

    /**
     * The catch runs on the view's thread through post, so the toast can be shown directly.
     */
    public void setActiveSound(String params) {
        soundinfo = params;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String js = "javascript:setActiveSound('" + soundinfo + "')";
                        webView.loadUrl(js);
                    } catch (Exception e) {
                        Toast.makeText(PKWebviewActivity.this, "音效设置失败", Toast.LENGTH_SHORT)
                                .show();

                    }
                }
            });
        }
        return;
    }

    /**
     * Saved for the next onCreate, which appends it to the page URL.
     */
    @JavascriptInterface
    public void setUseryhxy(String params) {
        SharedPreferences sh = getSharedPreferences("myapk", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sh.edit();  // 获取编辑器
        editor.putString("useryhxy", params);
        editor.commit();
    }

    /**
     * Used by the hide runnable; returns null after onQuit destroys the view.
     */
    public WebView GetWebView() {
        return webView;
    }

    // 每5秒重新隐藏系统栏，保持沉浸式全屏
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Once bQuitReqIsSend is true the runnable stops without re-posting, which ends the
            // loop.
            if (bQuitReqIsSend) {
                return;
            }
            // Hides the status and navigation bars; the sticky immersive flag lets a swipe show
            // them for a moment before they hide again.
            GetWebView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );

            // Re-posting itself is what keeps the loop going; onDestroy removes it through the
            // same handler.
            handler.postDelayed(this, 1000 * 5);
        }
    };

    private boolean bQuitReqIsSend = false;


    /**
     * Opens any download in an external viewer chosen by the system from the URL.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
}
