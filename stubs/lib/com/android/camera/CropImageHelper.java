// Stand-in for the app's pick/take-photo and crop helper (com.android.camera): plain intents; a take copies the file named by the system property "camera.photo" to the target, a crop copies the source image to the destination.
package com.android.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageHelper {
    /** Asks whether to pick an image or take a photo into takeFile, and starts that for a result. */
    public static void showPickOrTakeDialog(final Activity activity, int titleRes, final int requestPick,
                                            final int requestTake, final File takeFile) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setItems(new String[]{"从相册选择", "拍照"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            activity.startActivityForResult(intent, requestPick);
                        } else {
                            String photo = System.getProperty("camera.photo");
                            if (photo != null) {
                                try {
                                    copy(new FileInputStream(photo), new FileOutputStream(takeFile));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // a camera app gets the file as a content Uri: a file Uri may not leave the app (Android 7+)
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity,
                                    activity.getPackageName() + ".fileprovider", takeFile));
                            activity.startActivityForResult(intent, requestTake);
                        }
                    }
                })
                .show();
    }

    /** Starts the system crop of src into dst (width x height); the image is copied to dst first. */
    public static void startCrop(Activity activity, Uri src, Uri dst, int width, int height, int requestCode) {
        try {
            copy(activity.getContentResolver().openInputStream(src), activity.getContentResolver().openOutputStream(dst));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, dst);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
