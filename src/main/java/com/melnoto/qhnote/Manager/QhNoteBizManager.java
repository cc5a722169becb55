/*
 * Prepares note image files and caches slide animations. getProcessedResPath loads an image and
 * turns it upright when its EXIF orientation is 90, 180 or 270 degrees. It then saves a copy under
 * a random name in the Temp folder that getFileFromFileName resolves. getAnimation builds one
 * animation per direction on first use and keeps it in a process-wide singleton.
 */
package com.melnoto.qhnote.Manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.animation.Animation;

import com.melnoto.drawingutils.QhAnimationUtils;
import com.melnoto.drawingutils.QhBitmapUtils;

import java.io.File;
import java.util.UUID;

public class QhNoteBizManager {
    private static QhNoteBizManager instance;
    private Context FContext;
    private Animation animationFromL = null;
    private Animation animationFromR = null;

    private QhNoteBizManager(Context c) {
        FContext = c;
    }

    public static String getProcessedResPath(Context context, String noteHome, String fileName) {

        Bitmap bmp = QhBitmapUtils.getBitmap(new File(fileName));

        int degree = QhBitmapUtils.getExifOrientation(fileName);

        // Other values leave the bitmap as loaded; degree 90 turns a 400x300 image into 300x400.
        if (degree == 90 || degree == 180 || degree == 270) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                    bmp.getHeight(), matrix, true);
        }

        // A fresh UUID name per call means repeated processing of one source does not overwrite an
        // earlier temp copy.
        File f = getFileFromFileName(context, noteHome, "Temp", UUID.randomUUID().toString() + ".jpg");

        return QhBitmapUtils.saveBitmap(bmp, f);
    }

    public static File getFileFromFileName(Context context, String noteHome, String folder, String fileName) {
        File dirFile = null;
        try {
            // 实例化对象
            String dirName = noteHome + "/" + folder;
            dirFile = new File(dirName);
            if (!dirFile.exists()) {

                dirFile.mkdirs();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new File(dirFile.getPath() + File.separator
                + fileName);
    }

    /**
     * true selects animationFromR and false selects animationFromL; each is built on its first
     * request and reused afterwards.
     */
    public Animation getAnimation(boolean flag) {
        Animation an;
        if (flag) {
            if (animationFromR == null) {
                animationFromR = QhAnimationUtils.initAnimation(flag);
            }
            an = animationFromR;
        } else {
            if (animationFromL == null) {
                animationFromL = QhAnimationUtils.initAnimation(flag);
            }
            an = animationFromL;
        }
        return an;
    }

    /**
     * Only the first caller's Context is stored; later calls return that same instance whatever
     * context they pass.
     */
    public static QhNoteBizManager getInstance(Context c) {
        if (instance == null) {
            instance = new QhNoteBizManager(c);
        }
        return instance;
    }
}
