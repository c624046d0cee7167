/*
 * Bridges Java to two native libraries that decode ID-card photo data. init records the library
 * directory and runs the native wltInit on it. getBitmap runs wltGetBMP and then reads the zp.bmp
 * image from that directory. init must be called first, since getBitmap builds its file path from
 * wltLibDirPath.
 */
package com.mellemex.cloud.IDCReaderWrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class IDCReaderSDKWrapper {
    /**
     * 日志tag
     */
    private static final String tag = IDCReaderSDKWrapper.class.getSimpleName();
    /**
     * 解码库授权数据
     */
    public static final byte licdata[] = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00};
    /**
     * 库文件存放路径
     */
    public static String wltLibDirPath = "";
    /**
     * 上下文
     */
    private static Context context = null;

    /**
     * 加载动态库
     */
    static {
        // Both libraries load when the class is first initialised, so a missing library surfaces
        // as UnsatisfiedLinkError on first use of the class, such as Common.init's call to init.
        System.loadLibrary("wltdecode");
        System.loadLibrary("MelleMexIDCReaderSDKWrapper");
    }

    /**
     * 根据传入的licdata来解析身份资料中携带的照片，读取库目录下生成的zp.bmp图片文件
     *
     * @param photoSrcData 照片原始数据
     * @return 返回照片位图Bitmap对象，如果为空就是没有获取到
     */
    public static Bitmap getBitmap(byte[] photoSrcData) {
        try {
            if (wltGetBMP(photoSrcData, licdata) == 1) { //将wlt文件转换为照片， 1表示成功
                Log.e(tag, "Decode Photo Success!!!");
                // decodeFile gives null if the image can't be read, so a null return can come from
                // this branch, the else branch or the catch.
                return BitmapFactory.decodeFile(wltLibDirPath + "/zp.bmp");
            } else {
                Log.e(tag, "Decode Photo Fail!!!");
                return null;
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * @param context       上下文
     * @param wltLibDirPath 库文件存放路径
     * @return 初始化成功返回0反之其他
     */
    public static int init(Context context, String wltLibDirPath) {
        IDCReaderSDKWrapper.context = context;
        IDCReaderSDKWrapper.wltLibDirPath = wltLibDirPath;
        return wltInit(IDCReaderSDKWrapper.wltLibDirPath);
    }

    /**
     * 将身份证照片数据进行解码，生成图片数据
     *
     * @param photoSrcData 照片的原始数据
     * @param licdata      授权数据
     * @return 1表示成功
     */
    public static native int wltGetBMP(byte[] photoSrcData, byte[] licdata);

    /**
     * 初始化解码组件
     *
     * @param wltLibDirPath 库文件存放路径
     * @return 初始化成功返回0
     */
    public static native int wltInit(String wltLibDirPath);
}
