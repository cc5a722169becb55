/*
 * Converts between files and Uris. GetUriForFileByFileProvider gives a shareable Uri for a file.
 * getFilePathFromUri tests a Uri in a fixed order: file Uri or no scheme, this app's FileProvider,
 * a documents-provider Uri, then any other content Uri. Most content cases end in queryData, which
 * reads the media _data column. Both directions assume the FileProvider authority is the package
 * name plus ".fileprovider".
 */
package com.melnoto.fileutils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

public class QhUriUtils {
    /**
     * A Uri other apps may be granted access to: from Android N a content Uri of the app's
     * FileProvider (authority "<packageName>.fileprovider"), before that a file Uri.
     */
    public static Uri GetUriForFileByFileProvider(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FileProvider.getUriForFile throws IllegalArgumentException when the file lies
            // outside every path the provider declares.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * The local file path behind a file, media or document Uri; null when it has none (e.g. http).
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            // A Uri without a scheme is treated as a bare path.
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }
        // this app's own FileProvider (res/xml/file_paths.xml): the first segment names the root
        if ((context.getPackageName() + ".fileprovider").equals(uri.getAuthority()) && uri.getPathSegments().size() > 1) {
            String name = uri.getPathSegments().get(0);
            // Any root name not listed here falls back to the internal cache directory.
            File root = "external".equals(name) ? Environment.getExternalStorageDirectory()
                    : "external_files".equals(name) ? context.getExternalFilesDir(null)
                    : "external_cache".equals(name) ? context.getExternalCacheDir()
                    : "files".equals(name) ? context.getFilesDir() : context.getCacheDir();
            // The path is "/" + name + "/" + rest, so skipping name.length() + 2 characters leaves
            // only the rest. For example, "/external/DCIM/a.jpg" gives "DCIM/a.jpg" under external
            // storage.
            return new File(root, uri.getPath().substring(name.length() + 2)).getPath();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids have the form "type:id". For example, "primary:Download/a.pdf" splits
            // into "primary" and "Download/a.pdf".
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority) && parts.length > 1 && "primary".equalsIgnoreCase(parts[0])) {
                // Only the primary volume is resolved. Ids for other volumes reach the null return
                // below.
                return Environment.getExternalStorageDirectory() + "/" + parts[1];
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                if (parts.length > 1 && "raw".equals(parts[0])) {
                    // A "raw:" download id already carries the full path after the colon.
                    return parts[1];
                }
                // Any other download id has a numeric row id as its last part. An id that is not
                // numeric makes Long.parseLong throw NumberFormatException to the caller.
                return queryData(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(parts[parts.length - 1])), null, null);
            } else if ("com.android.providers.media.documents".equals(authority) && parts.length > 1) {
                // Media types other than image, video and audio are looked up in the general files
                // table.
                Uri contentUri = MediaStore.Files.getContentUri("external");
                if ("image".equals(parts[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(parts[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(parts[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return queryData(context, contentUri, "_id=?", new String[]{parts[1]});
            }
            return null;
        }
        return queryData(context, uri, null, null);
    }

    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the _data column is requested. A query with no first row returns null below.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            // Providers without a _data column (e.g. a FileProvider) give no path.
        } finally {
            // The cursor is closed on every path, including the early return with a value.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
