package com.melnoto.fileutils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QhFileUtils {
    /**
     * The extension with its dot, e.g. "a/b.Doc" gives ".Doc"; "" when the name has none. An
     * extension passed in comes back unchanged.
     */
    public static String getExtensionName(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot < filename.lastIndexOf('/')) {
            return "";
        }
        return filename.substring(dot);
    }

    /**
     * The last part of a path or URL, e.g. "http://h/x/a.apk" gives "a.apk".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getFileNameNoEx(String filename) {
        String name = getFileName(filename);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * A byte count for display, e.g. 1536 gives "1.50KB".
     */
    public static String getFileSize(int size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / 1024.0 / 1024);
        }
        return String.format(Locale.US, "%.2fGB", size / 1024.0 / 1024 / 1024);
    }

    /**
     * The mipmap icon for a file extension (with or without its dot): word, ppt, xls, or a mipmap
     * named after the extension; image for anything else.
     */
    public static int getFileIconResId(Context context, String ext) {
        String name = ext == null ? "" : ext.toLowerCase(Locale.US);
        if (name.startsWith(".")) {
            name = name.substring(1);
        }
        if (name.equals("doc") || name.equals("docx")) {
            name = "word";
        } else if (name.equals("ppt") || name.equals("pptx")) {
            name = "ppt";
        } else if (name.equals("xls") || name.equals("xlsx")) {
            name = "xls";
        }
        int id = name.length() == 0 ? 0 : context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier("image", "mipmap", context.getPackageName());
        }
        return id;
    }

    static String getMimeType(File file) {
        String ext = getExtensionName(file.getName());
        String mime = ext.length() > 1 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase(Locale.US)) : null;
        return mime != null ? mime : "*/*";
    }

    /**
     * Opens the file in an app that views its type.
     */
    public static void openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(QhUriUtils.GetUriForFileByFileProvider(context, file), getMimeType(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The chooser starts in a new task, so callers may pass the application context.
     */
    public static void shareImage(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, QhUriUtils.GetUriForFileByFileProvider(context, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "分享图片").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void shareMultiFiles(Context context, List<File> files, String title) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(QhUriUtils.GetUriForFileByFileProvider(context, file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
