/*
 * A single static check the chat code makes before network work; QhNetUtils gives the answer.
 */
package com.talrara.heqia.msgcenter.qhtalk.utils;

import android.content.Context;

import com.melnoto.netutils.QhNetUtils;

/**
 * The chat service's name for QhNetUtils.IsNetworkConnected.
 */
public class NetworkUtils {
    public static boolean isAvailable(Context context) {
        return QhNetUtils.IsNetworkConnected(context);
    }
}
