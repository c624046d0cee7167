/*
 * Home menu that starts the app update check on creation and opens one of two search screens. The
 * title bar's return button and the hardware back key show the same confirmation dialog.
 * Confirming releases the application's Bluetooth manager and then finishes the activity.
 */
package com.yd.anface.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.yd.anface.R;
import com.yd.anface.application.MyApplication;
import com.yd.anface.util.AppUpdateUtil;
import com.yd.anface.util.AppUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

/**
 * 主页面
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUpdateUtil.startAppUpdate(this);//开启app升级检查
        setTitle("选择采集对象");
        // The title bar's return button is turned into an exit prompt instead of plain navigation.
        setReturnBtnOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.showUserDialog(MainActivity.this, "提示", "确认退出应用吗？", true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MyApplication) getApplication()).disBluetoothManager();
                        finish();
                    }
                });
            }
        });
    }

    @Event(R.id.itemLl1)
    private void itemLl1OnClick(View view) {
        // Opens the point-person search screen.
        animStartActivity(new Intent(this, SearchPointPerActivity.class));
    }

    @Event(R.id.itemLl2)
    private void itemLl2OnClick(View view) {
        // Opens the function-person search screen.
        animStartActivity(new Intent(this, SearchFunctionPerActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppUtil.showUserDialog(MainActivity.this, "提示", "确认退出应用吗？", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyApplication) getApplication()).disBluetoothManager();
                    finish();
                }
            });
            // Returning true consumes the back key, so the activity only closes through the
            // dialog's confirm action.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
