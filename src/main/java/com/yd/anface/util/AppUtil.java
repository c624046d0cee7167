/*
 * Small UI and device helpers. The three showUserDialog overloads narrow down to the last one,
 * which builds a non-cancelable alert, shows it, then replaces each button's click handling with
 * one that dismisses the dialog before calling the caller's listener. The remaining methods
 * compute an MD5 hex string, read the IMEI, model and version code with logged fallbacks, and
 * configure image loading, pull-to-refresh and list expansion.
 */
package com.yd.anface.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.yd.anface.R;

import java.security.MessageDigest;

import org.xutils.common.util.LogUtil;
import org.xutils.image.ImageOptions;

public class AppUtil {

    /**
     * 提示对话框，只有一个确定按钮；listener 为 null 时只关闭对话框
     */
    public static void showUserDialog(Context context, String title, String message, View.OnClickListener listener) {
        showUserDialog(context, title, message, false, listener);
    }

    /**
     * 提示对话框，isShowCancel 为 true 时多一个取消按钮
     */
    public static void showUserDialog(Context context, String title, String message, boolean isShowCancel, View.OnClickListener listener) {
        // Without a cancel button the left text is null, so only the positive button, labelled 确定,
        // appears.
        showUserDialog(context, title, message, isShowCancel ? "取消" : null, "确定", null, listener);
    }

    /**
     * 两个按钮的对话框；leftText 为 null 时只有右边的按钮。点击任一按钮先关闭对话框，再调用其 listener
     */
    public static void showUserDialog(Context context, String title, String message, String leftText, String rightText,
                                      final View.OnClickListener leftListener, final View.OnClickListener rightListener) {
        // The positive button gets no listener here, and setCancelable(false) stops back or
        // outside taps from closing the dialog; the real handlers are bound after show.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(rightText, null);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (leftText != null) {
            builder.setNegativeButton(leftText, null);
        }
        // Binding must follow show, because an AlertDialog's buttons exist only once it has been
        // shown.
        final AlertDialog dialog = builder.show();
        bindButton(dialog, DialogInterface.BUTTON_POSITIVE, rightListener);
        if (leftText != null) {
            bindButton(dialog, DialogInterface.BUTTON_NEGATIVE, leftListener);
        }
    }

    private static void bindButton(final AlertDialog dialog, int which, final View.OnClickListener listener) {
        // Replacing the button's own listener also removes its automatic dismiss, which is why the
        // handler calls dismiss itself, and a null listener just closes the dialog.
        dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * 32位小写MD5
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 and printing two lowercase hex digits per byte gives 32
                // characters for the 16-byte digest; a byte of 0x0A becomes "0a".
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e("MD5", e);
            return "";
        }
    }

    /**
     * 手机IMEI，读不到时为 null
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // This can also return null without throwing, when the device has no such id.
            return tm.getDeviceId();
        } catch (Exception e) {
            LogUtil.e("getIMEI", e);
            return null;
        }
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static int getVersionCode(Context context) {
        try {
            // Returns 0, after logging, if the package info can't be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogUtil.e("getVersionCode", e);
            return 0;
        }
    }

    /**
     * 头像的加载设置，加载中和失败时显示默认头像
     */
    public static ImageOptions.Builder getImageOptions() {
        return new ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.drawable.touxiang)
                .setFailureDrawableId(R.drawable.touxiang);
    }

    /**
     * 只下拉刷新，不上拉加载
     */
    public static void initSmartRefreshLayoutNoLoadMore(SmartRefreshLayout srl) {
        srl.setEnableRefresh(true);
        srl.setEnableLoadMore(false);
    }

    /**
     * 展开所有分组
     */
    public static void expandTheElv(ExpandableListView elv) {
        // The adapter must already be set; the group count is read again on each pass.
        for (int i = 0; i < elv.getExpandableListAdapter().getGroupCount(); i++) {
            elv.expandGroup(i);
        }
    }
}
