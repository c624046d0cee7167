/*
 * Prepares the ID-card decoding environment at app start. init sets up the HTTP helper, relaxes
 * the thread's StrictMode policy, makes sure the bundled wltlib assets exist under the app's files
 * directory, and only then starts the native decoder on that directory. initAssetsFile compares
 * the top-level asset names with the target directory. If any is absent, it hands the whole tree
 * to copyFilesFassets, which recurses through subdirectories and streams each file out.
 */
package com;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.mellemex.cloud.IDCReaderWrapper.IDCReaderSDKWrapper;
import com.mellemex.cloud.common.util.NFCHttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Common {
    public static final String tag = "Common";

    /**
     * 使用设备前首先要初始化环境，必须在应用启动的时候调用以下方法
     *
     * @param context 上下文
     * @return 完成返回true反之返回false
     */
    public static boolean init(Context context) {
        NFCHttpUtil.init(context);
        //在Android SDK大于9的时候需要放开网络权限,这样可以直接在主线程中访问网络而不会出现异常
        if (Build.VERSION.SDK_INT > 9) {
            // permitAll lifts every StrictMode thread check, so later network calls made on the
            // calling thread do not raise NetworkOnMainThreadException.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        //初始化解码组件
        initAssetsFile(context, "wltlib");//在初始化解码库之前,需要将解码库拷贝出APK
        // The copy must finish first because the native init is handed the same filesDir/wltlib
        // path; only a return of 0 counts as success.
        if (IDCReaderSDKWrapper.init(context, context.getFilesDir() + "/wltlib") == 0) {
            Log.e(tag, "wltInit success");
            return true;
        } else {
            Log.e(tag, "wltInit failed");
            return false;
        }
    }

    /**
     * 拷贝资源库
     *
     * @param context 上下文
     * @param path    assets文件夹下的目录
     */
    private static void initAssetsFile(Context context, String path) {
        Log.e(tag, "initAssetsFile");
        String targetDir = context.getFilesDir().toString() + "/" + path;
        //通过调用Assets.list()方法遍历资源文件的路径，判断目标目录中是否缺少文件
        boolean fileMissing = false;
        try {
            String file[] = context.getAssets().list(path);
            // Only top-level entries are checked, and only by name. The first absent one triggers
            // a full recopy, while an IOException from list leaves fileMissing false and skips
            // copying.
            if (file != null)
                for (int i = 0; i < file.length; i++) {
                    if (!(new File(targetDir + "/" + file[i]).exists())) {
                        fileMissing = true;
                        Log.e(tag, ">>>>>>>>>>>>>" + targetDir + "/" + file[i]);
                        break;
                    }
                }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fileMissing) {
            //目标目录缺少文件时重新拷贝
            copyFilesFassets(context, path, targetDir);
        }
    }

    private static void copyFilesFassets(Context context, String oldPath, String newPath) {
        Log.e("copyFilesFassets", oldPath + " -> " + newPath);
        try {
            String fileNames[] = context.getAssets().list(oldPath);//获取assets目录下的所有文件及目录名
            // AssetManager.list returns an empty array for a plain file, so a non-empty listing is
            // treated as a directory and recursed into.
            if (fileNames.length > 0) {//如果是目录
                File file = new File(newPath);
                file.mkdirs();//如果文件夹不存在，则递归创建
                for (String fileName : fileNames) {
                    copyFilesFassets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {//如果是文件
                try (InputStream is = context.getAssets().open(oldPath);
                     FileOutputStream fos = new FileOutputStream(new File(newPath))) {//出错时也关闭两个流
                    byte[] buffer = new byte[1024];
                    int byteCount = 0;
                    while ((byteCount = is.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                        fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                    }
                    fos.flush();//刷新缓冲区
                } catch (Exception e) {
                    new File(newPath).delete();//删除拷贝了一半的文件，下次启动时重新拷贝
                    throw e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
