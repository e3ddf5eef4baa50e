/*
 * Launch screen that asks for READ_PHONE_STATE, records in the static PerMissonType whether it was
 * granted, then opens PKWebviewActivity and finishes itself. When the permission is already held,
 * onCreate skips the request. Otherwise the answer arrives in onRequestPermissionsResult. Both
 * paths end in startGame, so the flag is set before the game activity is created and can read it.
 */
package com.tencent.tmgp.pkbroswer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 启动页：申请读取手机状态权限（获取IMEI用），记录结果后进入游戏页
 */
public class PermissionActivity extends Activity {

    private static final int PERMISSIONS_REQUEST_CODE = 1001;

    // 1 已授权，0 被拒绝；游戏地址中的 missonType
    public static int PerMissonType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            PerMissonType = 1;
            startGame();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An empty grantResults, as when the request is cancelled, counts as refused and gives
            // 0.
            PerMissonType = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ? 1 : 0;
            startGame();
        }
    }

    private void startGame() {
        startActivity(new Intent(this, PKWebviewActivity.class));
        // finish removes the launcher from the back stack, so leaving the game does not return
        // here.
        finish();
    }
}
