/*
 * Reads the decode server choice from a private preferences file, defaulting to automatic servers
 * and port 0; init must run before any getter, because each getter reads the field init sets.
 */
package com.yd.anface.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读卡解码服务器设置: automatic by default, or a server of one's own (address and port).
 */
public class GlobalPref {

    public static final String FILE_NAME = "GLOBAL_PREF";
    public static final String USE_AUTO = "USE_AUTO";
    public static final String ADDRESS = "ADDRESS";
    public static final String PORT = "PORT";

    private static SharedPreferences share;

    public static void init(Context context) {
        // Uses the application context, so the preferences object doesn't hold on to an activity.
        share = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getUseAuto() {
        return share.getBoolean(USE_AUTO, true);
    }

    public static String getAddress() {
        return share.getString(ADDRESS, "");
    }

    public static int getPort() {
        return share.getInt(PORT, 0);
    }
}
