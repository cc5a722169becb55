package com.melnoto.drawingutils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.melnoto.fileutils.QhFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class QhBitmapUtils {
    /**
     * Writes the bitmap to file and returns its path, or null when writing fails. A ".png" name is
     * written as PNG, any other as JPEG.
     */
    public static String saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return null;
        }
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            boolean png = file.getName().toLowerCase().endsWith(".png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 90, out);
                out.flush();
            } finally {
                out.close();
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String saveBitmap(Bitmap bitmap, String path) {
        return saveBitmap(bitmap, new File(path));
    }

    /**
     * Saves the bitmap as dirName/fileName under the external storage root and asks the media
     * scanner to add it to the gallery. authority is the app's FileProvider authority.
     */
    public static boolean saveImageToGallery(Context context, String authority, Bitmap bitmap, String dirName, String fileName) {
        File file = new File(new File(Environment.getExternalStorageDirectory(), dirName), fileName);
        if (saveBitmap(bitmap, file) == null) {
            return false;
        }
        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.setData(Uri.fromFile(file));
        scan.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.sendBroadcast(scan);
        return true;
    }

    /**
     * Scales a photo down for upload by the picture-quality option: "1" (high) keeps the original
     * and returns null, "2" (medium) fits it within 1280 px and "3" (low) within 800 px. Null also
     * means the bitmap is already that small.
     */
    public static Bitmap CompressImagByCustomQuality(String quality, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int maxSide;
        if ("2".equals(quality)) {
            maxSide = 1280;
        } else if ("3".equals(quality)) {
            maxSide = 800;
        } else {
            return null;
        }
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide <= maxSide) {
            return null;
        }
        float scale = (float) maxSide / longSide;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Returns an upright JPEG copy of the image in the temp folder, lowering the JPEG quality until
     * it fits in maxSizeMB. An unreadable image gives an empty file.
     */
    public static File compressImageFile(File file, int maxSizeMB) {
        File out = new File(System.getProperty("java.io.tmpdir"), "c_" + QhFileUtils.getFileNameNoEx(file.getName()) + ".jpg");
        Bitmap bitmap = rotate(getBitmap(file), getExifOrientation(file.getPath()));
        try {
            byte[] data = new byte[0];
            if (bitmap != null) {
                int quality = 90;
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                do {
                    buf.reset();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buf);
                    quality -= 10;
                } while (buf.size() > maxSizeMB * 1024 * 1024 && quality > 10);
                data = buf.toByteArray();
            }
            FileOutputStream fos = new FileOutputStream(out);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Returns the path of the image turned upright by its EXIF orientation: the path itself when
     * it needs no turn, else a JPEG copy in the temp folder.
     */
    public static String ResetOrientatioPath(String path) {
        int degree = getExifOrientation(path);
        if (degree == 0) {
            return path;
        }
        Bitmap bitmap = rotate(getBitmap(new File(path)), degree);
        String saved = saveBitmap(bitmap, new File(System.getProperty("java.io.tmpdir"), "r_" + QhFileUtils.getFileNameNoEx(path) + ".jpg"));
        return saved != null ? saved : path;
    }

    public static Bitmap getBitmap(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * The clockwise turn in degrees (0, 90, 180 or 270) that the EXIF orientation asks for.
     */
    public static int getExifOrientation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A filled circle of the color, used as a color swatch.
     */
    public static Bitmap getRoundBitmapByColor(int color) {
        int size = 48;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return bitmap;
    }

    /**
     * An avatar showing the first character of text in white on a color picked from the text, as
     * a circle when round is true, else a square.
     */
    public static Bitmap getBitmapByText(String text, boolean round) {
        final int[] colors = {0xFF5C9DF2, 0xFF4CC286, 0xFFF2A65C, 0xFFE0665C, 0xFF9A7BE0, 0xFF46B8C8};
        String letter = text == null || text.length() == 0 ? "" : text.substring(0, text.offsetByCodePoints(0, 1)).toUpperCase();
        int size = 128;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colors[Math.abs(letter.hashCode()) % colors.length]);
        if (round) {
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        } else {
            canvas.drawRect(0, 0, size, size, paint);
        }
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(letter, 0, letter.length(), bounds);
        canvas.drawText(letter, size / 2f, size / 2f + bounds.height() / 2f, paint);
        return bitmap;
    }

    private static Bitmap rotate(Bitmap bitmap, int degree) {
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
