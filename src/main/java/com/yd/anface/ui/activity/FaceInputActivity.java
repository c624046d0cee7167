/*
 * Captures a face photo for the value of the IDCard extra and uploads it. The surface callback
 * opens the camera once the preview surface exists and releases it when the surface is destroyed;
 * the tools view switches between camera ids 0 and 1 by releasing the camera and reopening.
 * Tapping start disables the button and takes a JPEG, which is written to a file, decoded,
 * rotated, saved again, compressed with Luban and posted as multipart with the user token. Every
 * failure goes through setTextError, which re-enables the button and restarts the preview, and a
 * success reply shows a dialog that closes the screen.
 */
package com.yd.anface.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.yd.anface.R;
import com.yd.anface.application.MyApplication;
import com.yd.anface.util.AppUtil;
import com.yd.anface.util.FileUtil;
import com.yd.anface.util.SimpleCommonCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 类 {@code @FaceInputActivity} 名称：人脸采集
 *
 */
@ContentView(R.layout.activity_face_input)
public class FaceInputActivity extends BaseActivity {

    /**
     * Bound by the xUtils injection in BaseActivity.onCreate, so these views are usable only after
     * super.onCreate.
     */
    @ViewInject(R.id.surfaceview)
    private SurfaceView surfaceview;
    @ViewInject(R.id.startTv)
    private TextView startTv;
    @ViewInject(R.id.neiIv)
    private ImageView neiIv;
    @ViewInject(R.id.waiIv)
    private ImageView waiIv;

    private Animation neiAnim; //内圈动画
    private Animation waiAnim; //外圈动画

    private SurfaceHolder holder;
    private String IDCard;
    private Camera camera;
    private MyCallback myCallback;
    private FileUtil fileUtil;

    /**
     * Used as the camera id for Camera.open, and it picks the rotation in MyPictureCallback.
     */
    private int cameraType = 0; // 0后置  1 前置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here and sent as CardID in submitFile.
        IDCard = getIntent().getExtras().getString("IDCard");

        // The result is OK from the start, so a caller that used REQUEST_CODE_REFRESH_DATA reloads
        // its data however this screen closes.
        setResult(Activity.RESULT_OK);
        setTitle("人脸采集");
        setToolsTvEnabled(true);
        setToolsTvRightDrawable(R.drawable.changer_camear);
        setToolsTvOnClick(new View.OnClickListener() { //切换摄像头
            @Override
            public void onClick(View v) {
                // Flips between 1 and 0.
                cameraType = (cameraType==1)?0:1;

                // A camera can be held by one client only, so the old one is released before
                // initCamera opens the other id. camera is null when the last one failed to open.
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                initCamera();
            }
        });

        fileUtil=new FileUtil(this);
        holder = surfaceview.getHolder();
        // The surface buffer is fixed at 176 by 144 pixels whatever the view's size; the picture
        // size is chosen separately in initCamera.
        holder.setFixedSize(176, 144);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        //设置SurfaceView不自己管理的缓冲区
        surfaceview.setKeepScreenOn(true);
        myCallback = new MyCallback();
        // The callback delays initCamera until the surface exists, because setPreviewDisplay needs
        // a created surface.
        holder.addCallback(myCallback);

        //启动动画
        neiAnim = AnimationUtils.loadAnimation(this,R.anim.face_set_1);
        waiAnim = AnimationUtils.loadAnimation(this,R.anim.face_set_2);
        // Both ring animations start in onCreate.
        neiIv.startAnimation(neiAnim);
        waiIv.startAnimation(waiAnim);
    }

    @Event(R.id.startTv)
    private void startTvOnClick(View view){
        //禁用点击事件，防止多次点击
        startTv.setEnabled(false);
        // No camera opened, so the capture fails at once.
        if (camera == null) {
            setTextError();
            return;
        }
        // takePicture stops the preview, which setTextError restarts on failure; only the JPEG
        // callback is given, and the shutter and raw callbacks are null.
        camera.takePicture(null, null, new MyPictureCallback());
    }

    /**
     * 申请人脸识别失败处理
     */
    private void setTextError(){
        // Shared failure path: re-enables capture and restarts the preview stopped by takePicture,
        // when a camera is open.
        toast("面部信息采集失败，请重新采集！");
        startTv.setEnabled(true);
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Any exception is only printed, which can leave camera null when open fails; startTvOnClick
     * checks for that.
     */
    private void initCamera() {
        try {
            camera = Camera.open(cameraType);
            // Turns only the preview to portrait; captured JPEG bytes are not affected, which is
            // why MyPictureCallback rotates them.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            Log.i("i",parameters.flatten());
            List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
            if (sizeList.size() > 0) {
                // Uses the first listed size when it is wider than 240 pixels, otherwise the
                // middle entry: for example, a list of 5 sizes whose first is 176 wide picks index
                // 2.
                if (sizeList.get(0).width > 240) {
                    parameters.setPictureSize(sizeList.get(0).width, sizeList.get(0).height);
                } else {
                    Camera.Size size = sizeList.get(sizeList.size() / 2);
                    parameters.setPictureSize(size.width, size.height);
                }

                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void compressPic(String imgPath){
        // ignoreBy(100) leaves images under 100 KB uncompressed; onSuccess still receives a file
        // either way.
        Luban.with(this)
                .load(imgPath)
                .ignoreBy(100)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        // Null listener and null cancelable select BaseActivity's default cancel,
                        // so back during the upload leaves through appCommonReturn.
                        showProgressDialog("正在采集信息...",null,null);
                    }

                    @Override
                    public void onSuccess(File file) {
                        LogUtil.i("大小："+file.length()+"；压缩后的照片路径："+file.toString());
                        // A name not ending in jpg is renamed to its text before the first dot
                        // plus .jpg, so abc.jpeg becomes abc.jpg in the same folder.
                        if(!file.getName().endsWith("jpg")){
                            String[] arr =file.getName().split("\\.");
                            // split drops trailing empty strings, so a name made only of dots
                            // gives an empty array.
                            if(arr.length<1){
                                dismissProgressDialog();
                                setTextError();
                                return;
                            }
                            File newFile  = new File(file.getParent(),arr[0]+".jpg");
                            //重命名
                            if(file.renameTo(newFile)){
                                file= newFile;
                            }else{
                                dismissProgressDialog();
                                setTextError();
                                return; //重命名失败
                            }
                        }
                        submitFile(file);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        LogUtil.i("处理图片失败！",e);
                        setTextError();
                    }
                }).launch();
    }

    public void submitFile(File file){
        RequestParams params = new RequestParams("https://face.app.example/API_2/UploadFile.aspx?");
        // The token comes from the user object held by MyApplication.
        params.addBodyParameter("token",((MyApplication)this.getApplication()).user.getToken());
        JSONObject jsonObject  = new JSONObject();
        try {
            jsonObject.put("CardID",IDCard);
            jsonObject.put("EquipType","1");
        } catch (JSONException e) {
            toast("无效的面部数据，请重新采集！");
            return;
        }
        params.addBodyParameter("data",jsonObject.toString());
        params.addBodyParameter("img",file);
        params.setMultipart(true);

        x.http().post(params, new SimpleCommonCallback<String>(){
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing field defaults to an empty string and counts as failure; only the
                    // string "1" means success.
                    String success = jsonObject.optString("success","");
                    if("1".equals(success)){
                        //申请人脸识别成功！关闭当前页面。
                        AppUtil.showUserDialog(FaceInputActivity.this,
                                "","面部信息采集成功！",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        animFinish();
                                    }
                                });
                    }else{
                        //申请人脸识别失败！
                        setTextError();
                    }
                } catch (JSONException e) {
                    LogUtil.e("onSuccess",e);
                    setTextError();
                }
                // Runs after either branch, including after a parse error.
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                setTextError();
                dismissProgressDialog();
                LogUtil.e("onError",ex);
            }
        });
    }



    /**
     * 旋转图片，旋转成功时回收原图
     * @param bm 存放图片
     * @param orientationDegree 旋转角度
     * @return 旋转后的图片
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bm, int orientationDegree) {
        // On OutOfMemoryError the original is returned unrotated. createBitmap may return the
        // source itself, such as for a 0 degree matrix, so bm is recycled only when a new bitmap
        // was made.
        Matrix m = new Matrix();
        m.postRotate(orientationDegree);
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }catch (OutOfMemoryError e){
        }

        if(bitmap==null){
            bitmap = bm; //不能转动空间不够时，只能选择原图
        }

        if (bm != bitmap) {
            bm.recycle();
        }
        return bitmap;
    }


    /**
     * 保存图片
     * @param bitmap Bitmap对象
     * @param file 保存路径
     * @return 是否保存成功
     */
    public boolean saveBitmap(Bitmap bitmap, File file){
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // JPEG at quality 100. Any exception yields false, and the stream is closed either way.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            return true;
        } catch (Exception e) {
            LogUtil.e("保存图片失败！",e);
            return false;
        }

    }

    /**
     * 设置照片的方向
     * @param imgPath 图片路径
     * @param orientation 要设置的图片方向角度，如 ExifInterface.ORIENTATION_NORMAL
     * @return 是否设置成功
     */
    public boolean setPictureDegreeZero(String imgPath ,int orientation){
        try {

            // saveAttributes rewrites the tag in the file at imgPath; an IOException from the
            // constructor or the save returns false.
            ExifInterface ei = new ExifInterface(imgPath);

            ei.setAttribute(ExifInterface.TAG_ORIENTATION,String.valueOf(orientation));
            ei.saveAttributes();
        } catch (IOException e) {
            LogUtil.e("旋转图片失败！",e);
            return false;
        }
        return true;
    }

    /**
     * Runs after takePicture: the bytes are saved, rotated and handed on to compressPic, or the
     * flow ends in setTextError.
     */
    private class MyPictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {

            try {
                //保存照片，出错时也关闭文件
                try (FileOutputStream fileOutputStream = new FileOutputStream(fileUtil.getFaceImgFile())) {
                    fileOutputStream.write(bytes);
                }

                //修改照片角度

                Bitmap bitmap = BitmapFactory.decodeFile(fileUtil.
                        getFaceImgFile().getPath());//选择图片

                // Camera id 1 is rotated 270 degrees and id 0 by 90.
                bitmap = rotateBitmapByDegree(bitmap,(cameraType==1)?270:90);//选择要旋转的角度

                //保存旋转后的bitmap为图片
                if(saveBitmap(bitmap,fileUtil.getFaceImgNewPath())){
                    //继续压缩图片。
                    compressPic(fileUtil.getFaceImgNewPath().getPath());
                }else{
                    setTextError();
                }
            } catch (Exception e) {
                // Any exception from writing, decoding or rotating ends in the shared failure
                // path.
                LogUtil.e("保存照片失败！",e);
                setTextError();
            }
        }
    }

    /**
     * Ties the camera's lifetime to the preview surface, sharing the camera field with the capture
     * code.
     */
    private class MyCallback implements SurfaceHolder.Callback{

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Opening here, not in onCreate, ensures setPreviewDisplay in initCamera gets a
            // surface that exists.
            initCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // 如果camera不为null  释放摄像头
            if (camera != null) {
                // Releasing here frees the camera whenever the surface is destroyed, for example
                // when the screen is left; surfaceCreated opens it again on return.
                camera.release();
                camera = null;
            }
        }

    }
}
