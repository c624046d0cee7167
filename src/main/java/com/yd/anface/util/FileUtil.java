/*
 * Builds two fixed image file paths under a folder named after the app in the external storage
 * root. The folders are created in the constructor if missing; the image files themselves are
 * never created here.
 */
package com.yd.anface.util;

import android.content.Context;
import android.os.Environment;

import com.yd.anface.R;

import java.io.File;

public class FileUtil {
    private File faceImgPath;
    private File faceImgNewPath;

    public FileUtil(Context context) {
        faceImgPath = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + "/FaceInputImage");
        faceImgNewPath = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + "/FaceInputImage1");
        if (!faceImgPath.exists()) faceImgPath.mkdirs();
        if (!faceImgNewPath.exists()) faceImgNewPath.mkdirs();
        // After the folders exist, each field changes from its directory to the file inside it.
        // The two files differ in folder and in extension, .jpeg against .jpg.
        faceImgPath = new File(faceImgPath, "face_input_img.jpeg");
        faceImgNewPath = new File(faceImgNewPath, "face_input_img.jpg");
    }

    public File getFaceImgFile() {
        return faceImgPath;
    }

    public File getFaceImgNewPath() {
        return faceImgNewPath;
    }
}
