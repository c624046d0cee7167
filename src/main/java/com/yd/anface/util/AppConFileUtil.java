/*
 * Stores and reads app settings in private SharedPreferences files. The user record is copied
 * field by field through reflection: each declared field of User is written as a string under its
 * own name, and reading rebuilds a User only from String fields, treating missing data or an empty
 * token as no logged-in user. Static helpers read and write single string, boolean and long values
 * in any named file.
 */
package com.yd.anface.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.yd.anface.bean.User;

import java.lang.reflect.Field;

import org.xutils.common.util.LogUtil;

public class AppConFileUtil {

    /**
     * Name of the file for general values; VILE_TIME is a key used in it.
     */
    public static final String FILE_NAME_OTHER = "FILE_NAME_OTHER";
    public static final String VILE_TIME = "VILE_TIME";

    /**
     * Name of the file that holds the user record, and the keys for account, password, type and a
     * password flag.
     */
    public static final String FILE_NAME_USER = "FILE_NAME_USER";
    public static final String IS_USER_PWD = "IS_USER_PWD";
    public static final String USER_ACC = "USER_ACC";
    public static final String USER_PWD = "USER_PWD";
    public static final String USER_TYPE = "USER_TYPE";

    private Context context;

    public AppConFileUtil(Context context) {
        this.context = context;
    }

    public void setUserInfo(User user) {
        SharedPreferences share = context.getSharedPreferences(FILE_NAME_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        // Each declared field is written, including static or non-string ones, using toString() as
        // the stored value.
        Field[] all = User.class.getDeclaredFields();
        try {
            for (Field field : all) {
                field.setAccessible(true);
                Object obj = field.get(user);
                if (obj != null) {
                    // Keys are the Java field names, so renaming a User field orphans its stored
                    // value.
                    edit.putString(field.getName(), obj.toString());
                } else {
                    // Null fields are stored as empty strings, which getUserInfo later treats as
                    // missing.
                    edit.putString(field.getName(), "");
                }
            }
        } catch (Exception e) {
            LogUtil.e("保存用户基本信息失败！", e);
        }
        // commit writes synchronously; fields put before an exception are still saved.
        edit.commit();
    }

    public User getUserInfo() {
        SharedPreferences share = context.getSharedPreferences(FILE_NAME_USER, Context.MODE_PRIVATE);
        User user = new User();
        Field[] all = User.class.getDeclaredFields();
        try {
            for (Field field : all) {
                field.setAccessible(true);
                Class<?> type = field.getType();
                // Only String fields are restored, and the field named CREATOR is skipped since it
                // is not user data.
                if (String.class == type && !"CREATOR".equals(field.getName())) {
                    String value = share.getString(field.getName(), "");
                    // Any empty String field except OriginPlace makes the whole record count as
                    // absent, so a user with an empty required field reads back as null.
                    if (TextUtils.isEmpty(value) && !"OriginPlace".equals(field.getName())) {
                        return null;
                    }
                    field.set(user, value);
                }
            }
        } catch (Exception e) {
            LogUtil.e("获取用户基本信息失败！", e);
            return null;
        }
        // Even with all fields present, an empty token means no logged-in user.
        if(TextUtils.isEmpty(user.getToken())){
            return null;
        }else{
            return user;
        }

    }

    public String getUserValue(String key) {
        SharedPreferences share = context.getSharedPreferences(FILE_NAME_USER, Context.MODE_PRIVATE);
        // Returns an empty string when the key was never saved.
        return share.getString(key, "");
    }

    public static void clearUserInfo(Context context) {
        SharedPreferences share = context.getSharedPreferences(FILE_NAME_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        // Removes every key in the user file, which makes getUserInfo return null afterwards.
        edit.clear();
        edit.commit();
    }


    /**
     * Each overload opens the named file and returns the supplied default when the key is missing.
     */
    public static String getValue(Context context, String fileName, String key,
                                  String strDefault) {
        SharedPreferences share = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return share.getString(key, strDefault);
    }
    public static boolean getValue(Context context, String fileName, String key,
                                   boolean isDefault) {
        SharedPreferences share = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return share.getBoolean(key, isDefault);
    }

    public static long getValue(Context context, String fileName, String key,
                                long defaultValue) {
        SharedPreferences share = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return share.getLong(key, defaultValue);
    }

    /**
     * Each setter commits at once, blocking until the value is written.
     */
    public static void setValue(Context context, String fileName, String key,
                                String val) {
        SharedPreferences share = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString(key, val);
        edit.commit();
    }

    public static void setValue(Context context, String fileName, String key,
                                boolean isDefault) {
        SharedPreferences share = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean(key, isDefault);
        edit.commit();
    }

    public static void setValue(Context context, String fileName, String key,
                                long defaultValue) {
        SharedPreferences share = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putLong(key, defaultValue);
        edit.commit();
    }
}
