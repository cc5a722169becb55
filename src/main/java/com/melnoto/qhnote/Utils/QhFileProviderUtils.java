/*
 * Forwards the context and file unchanged to the shared utility and returns its Uri, adding no
 * checks of its own.
 */
package com.melnoto.qhnote.Utils;

import android.content.Context;
import android.net.Uri;

import com.melnoto.fileutils.QhUriUtils;

import java.io.File;

/**
 * The notes module's name for QhUriUtils.GetUriForFileByFileProvider.
 */
public class QhFileProviderUtils {
    public static Uri GetUriForFileByFileProvider(Context context, File file) {
        return QhUriUtils.GetUriForFileByFileProvider(context, file);
    }
}
