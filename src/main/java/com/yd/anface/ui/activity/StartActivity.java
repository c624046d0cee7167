/*
 * Entry screen: when an intent carries the ACTION_EXIT_SYSTEM_TAG action, it finishes and kills
 * the process; otherwise it asks for storage, network and phone-state permissions through
 * HiPermission. When the permission flow finishes, it checks whether the app may install packages
 * and opens LoginActivity, or first shows a dialog offering the unknown-sources settings screen.
 * Closing the permission prompt finishes without logging in. Coming back from that settings screen
 * (request code 10086) always goes on to LoginActivity.
 */
package com.yd.anface.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;

import com.yd.anface.R;
import com.yd.anface.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_start_layout)
public class StartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The exit check comes before init, so an exit intent ends the process before any
        // permission prompt appears.
        exitSystem(getIntent());
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance only checks for the exit action; init is not run again.
        exitSystem(intent);
    }

    private void init() {
        List<PermissionItem> permissionItems = new ArrayList<>();
        permissionItems.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, "读写存储卡", R.drawable.permission_sdcade_bg));
        permissionItems.add(new PermissionItem(Manifest.permission.INTERNET, "连接网络", R.drawable.permission_ic_phone));
        permissionItems.add(new PermissionItem(Manifest.permission.READ_PHONE_STATE, "读取手机识别码", R.drawable.permission_ic_phone));
        HiPermission.create(this)
                .permissions(permissionItems)
                .filterColor(ResourcesCompat.getColor(getResources(),R.color.bg_blue_1,getTheme()))//权限栏背景颜色
                .style(R.style.PermissionBlueStyle)//权限栏样式
                .checkMutiPermission(new PermissionCallback() {

                    @Override
                    public void onClose() {
                        LogUtil.i("用户关闭权限申请");
                        finish();
                    }

                    @Override
                    public void onFinish() {
                        LogUtil.i("所有权限申请完成");
                        boolean canInstall;
                        // canRequestPackageInstalls exists only from Android O on; earlier
                        // versions are treated as allowed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            canInstall = getPackageManager().canRequestPackageInstalls();
                        } else {
                            canInstall = true;
                        }
                        //检测是否允许安装未知来源应用
                        if (canInstall) {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            animStartActivity(intent);
                            finish();
                        } else {
                            // The first button goes straight on to login; the second opens the
                            // unknown-sources setting for this package.
                            AppUtil.showUserDialog(StartActivity.this, "提示", "请在应用设置中打开安装未知来源应用权限，否则应用将无法自动安装更新！", "我知道了", "去设置", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    animStartActivity(intent);
                                    finish();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Uri packageURI = Uri.parse("package:" + getPackageName());
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                                    // 10086 must match the request code checked in
                                    // onActivityResult.
                                    startActivityForResult(intent, 10086);
                                }
                            });
                        }
                    }

                    @Override
                    public void onDeny(String permission, int position) {
                        LogUtil.i("onDeny");
                    }

                    @Override
                    public void onGuarantee(String permission, int position) {
                        LogUtil.i("onGuarantee");
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so login opens whether or not the install permission was
        // granted in settings.
        if (requestCode == 10086) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            animStartActivity(intent);
            finish();
        }
    }

    private void exitSystem(Intent intent) {
        if (null != intent && ACTION_EXIT_SYSTEM_TAG.equals(intent.getAction())) {
            // animFinish runs first; killProcess then ends the whole process, so nothing later in
            // the flow runs.
            animFinish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
