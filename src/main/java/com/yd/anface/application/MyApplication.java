/*
 * Loads the saved user and initialises the xUtils library at startup. It also creates one shared
 * BluetoothManager on first request; disBluetoothManager destroys and clears it, so the next get
 * builds a fresh one.
 */
package com.yd.anface.application;

import android.app.Application;

import com.yd.anface.bean.User;
import com.yd.anface.util.AppConFileUtil;
import com.yd.anface.util.BluetoothManager;

import org.xutils.x;

public class MyApplication extends Application {

    public BluetoothManager bm;  //蓝牙管理对象
    public User user;

    @Override
    public void onCreate() {
        super.onCreate();
        user = new AppConFileUtil(this).getUserInfo();
        // 初始化xutils框架
        x.Ext.init(this);
        x.Ext.setDebug(true);
    }


    public BluetoothManager getBluetoothManager(){
        if(bm == null)
        bm = new BluetoothManager(this);
        return bm;
    }

    public void disBluetoothManager(){
        if(bm != null)
        bm.destroy();
        bm = null;
    }

}
