/*
 * Checks a server for a newer app version and, through the update_app library, downloads it with
 * xUtils HTTP. startAppUpdate builds an UpdateAppManager around UpdateAppHttpUtil and parses the
 * server's JSON into an UpdateAppBean, marking an update only when the reported version number is
 * above the installed one. UpdateAppHttpUtil implements the library's HttpManager: requests add
 * the app type as a body parameter, and downloads save into a public external folder while posting
 * progress to a notification.
 */
package com.yd.anface.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.vector.update_app.HttpManager;
import com.vector.update_app.UpdateAppBean;
import com.vector.update_app.UpdateAppManager;
import com.vector.update_app.UpdateCallback;
import com.yd.anface.BuildConfig;
import com.yd.anface.R;
import com.yd.anface.application.AppUpdateInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AppUpdateUtil {

    public static void startAppUpdate(final Activity activity){
        // The parameter map stays empty; the only parameter sent is the one added inside
        // UpdateAppHttpUtil.
        Map<String, String> params = new HashMap<>();
        // Requests are POSTed to the update URL, and the download target is a folder named after
        // the app's display name.
        UpdateAppManager mUpdateAppManager = new UpdateAppManager
                .Builder()
                .setActivity(activity)
                .setHttpManager(new UpdateAppHttpUtil())
                .setUpdateUrl("https://update.example/pages/appedition_view.aspx?")
                .setPost(true)
                .setParams(params)
                .dismissNotificationProgress()
                .setThemeColor(ContextCompat.getColor(activity,R.color.bg_blue_2))
                .setTopPic(R.drawable.gengxin)
                .setTargetPath(activity.getResources().getString(R.string.app_name)+"/download/apk")
                .build();
        mUpdateAppManager.checkNewApp(new UpdateCallback() {
            /**
             * 解析json,自定义协议
             *
             * @param json 服务器返回的json
             * @return UpdateAppBean
             */
            @Override
            protected UpdateAppBean parseJson(String json) {
                UpdateAppBean updateAppBean = new UpdateAppBean();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Starts from a no-update result, so any parse failure or negative answer
                    // leaves the library showing nothing.
                    updateAppBean
                            //（必须）是否更新Yes,No
                            .setUpdate("No")
                            //（必须）新版本号，
                            .setNewVersion("0")
                            //（必须）下载地址
                            .setApkFileUrl("")
                            //（必须）更新内容
                            .setUpdateLog("")
                            .setHideDialog(false);
                    // Only a success value of "1" is treated as a valid answer; missing or other
                    // values keep the no-update defaults.
                    if("1".equals(jsonObject.optString("success",""))){
                        // getString throws when data is absent, which the catch below turns into
                        // the no-update result.
                        if(!TextUtils.isEmpty(jsonObject.getString("data"))){
                            // The data field holds JSON text that Gson maps onto AppUpdateInfo.
                            AppUpdateInfo updateInfo = new Gson().fromJson(jsonObject.getString("data"), AppUpdateInfo.class);
                            // data may be JSON null, when there is no version record
                            if(updateInfo != null && AppUtil.getVersionCode(activity) < updateInfo.getNum()){
                                updateAppBean
                                        //（必须）是否更新Yes,No
                                        .setUpdate("Yes")
                                        //（必须）新版本号，
                                        .setNewVersion(updateInfo.getIntro())
                                        //（必须）下载地址
                                        .setApkFileUrl(updateInfo.getUrl())
                                        //（必须）更新内容
                                        .setUpdateLog(updateInfo.getContent());
                                // A force_update of "1" marks the update as constrained in the
                                // library.
                                if("1".equals(updateInfo.getForce_update())){
                                    updateAppBean.setConstraint(true);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error is only printed; the bean returned still holds the no-update
                    // values.
                    e.printStackTrace();
                }

                return updateAppBean;
            }

            @Override
            public void onBefore() {

            }

            @Override
            public void onAfter() {

            }
        });
    }

    /**
     * Adapter that lets the update library send its requests and downloads through xUtils.
     */
    public static class UpdateAppHttpUtil implements HttpManager {

        /**
         * 异步get
         *
         * @param url
         * @param params
         * @param callBack
         */
        @Override
        public void asyncGet(@NonNull String url, @NonNull Map<String, String> params, @NonNull final Callback callBack) {
            RequestParams requestParams = new RequestParams(url);
            // The caller's params map is not copied into the request; only app_type from the build
            // config is sent.
            requestParams.addBodyParameter("app_type", BuildConfig.APP_TYPE);
            x.http().get(requestParams, new SimpleCommonCallback<String>() {
                @Override
                public void onSuccess(String obj) {
                    super.onSuccess(obj);
                    // The raw response text is handed back to the library, which then calls
                    // parseJson.
                    callBack.onResponse(obj);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                    // Errors reach the library as the exception's string form.
                    callBack.onError(ex.toString());
                }
            });
        }

        /**
         * 异步post
         *
         * @param url
         * @param params
         * @param callBack
         */
        @Override
        public void asyncPost(@NonNull String url, @NonNull Map<String, String> params, @NonNull final Callback callBack) {
            RequestParams requestParams = new RequestParams(url);
            requestParams.addBodyParameter("app_type", BuildConfig.APP_TYPE);
            x.http().post(requestParams, new SimpleCommonCallback<String>() {
                @Override
                public void onSuccess(String obj) {
                    super.onSuccess(obj);
                    callBack.onResponse(obj);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                    callBack.onError(ex.toString());
                }
            });
        }

        /**
         * 下载
         *
         * @param path     本地保存路径
         * @param url
         * @param fileName 文件名  文件后缀需要添加 例如 ".apk"
         * @param callback
         */
        @Override
        public void download(@NonNull String url, @NonNull String path, @NonNull String fileName, @NonNull final FileCallback callback) {

            // The path is resolved under the public external storage root, and missing folders are
            // created.
            final File dir = Environment.getExternalStoragePublicDirectory(path);
            if(!dir.exists() || !dir.isDirectory()){
                dir.mkdirs();
            }

            //若存在则删除
            File file = new File(dir,fileName);
            // An older file with the same name is deleted first so the download starts from an
            // empty file.
            if(file.exists()){
                file.delete();
            }
            RequestParams requestParams = new RequestParams(url);
            // xUtils writes the response straight to this file and passes it to onSuccess.
            requestParams.setSaveFilePath(file.toString());
            x.http().get(requestParams, new org.xutils.common.Callback.ProgressCallback<File>() {

                private NotificationManager mNotifyManager;
                private NotificationCompat.Builder mBuilder;

                @Override
                public void onStarted() {
                    callback.onBefore();
                    // The notification manager and builder are created here, so later callbacks
                    // assume onStarted has run.
                    mNotifyManager = (NotificationManager) x.app().getSystemService(Context.NOTIFICATION_SERVICE);
                    mBuilder = new NotificationCompat.Builder(x.app());
                    mBuilder.setContentTitle("版本更新")
                            .setContentText("正在下载...")
                            .setContentInfo("0%")
                            .setSmallIcon(R.mipmap.ic_launcher);
                }

                @Override
                public void onWaiting() {

                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    // Progress is a fraction: with 512 of 2048 bytes loaded it is 0.25, shown as
                    // 25 percent in the notification.
                    float progress = (float) current / total;
                    // The library receives the fraction together with a total of 100.
                    callback.onProgress(progress,100);
                    mBuilder.setProgress(100,(int)(progress * 100),false);
                    mBuilder.setContentInfo((int)(progress * 100)+"%");
                    // The same notification id 1 is reused, so each update replaces the last one.
                    mNotifyManager.notify(1, mBuilder.build());
                }

                @Override
                public void onSuccess(File file) {
                    callback.onResponse(file);
                    // The progress bar is cleared and the notification then cancelled, removing it
                    // once the file is saved.
                    mBuilder.setContentText("正在下载...").setProgress(0,0,false);
                    mNotifyManager.notify(1, mBuilder.build());
                    mNotifyManager.cancel(1);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // On failure the notification is left as it last was and only the callback is
                    // told.
                    callback.onError(ex.toString());
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });

        }
    }

}
