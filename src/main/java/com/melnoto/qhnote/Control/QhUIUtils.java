package com.melnoto.qhnote.Control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.melnoto.qhnote.R;

public class QhUIUtils {
    /**
     * Milliseconds; clicks closer together than this count as fast.
     */
    public final static int DELAY = 1000; // 防止快速点击的时间间隔
    private static long lastClickTime = 0;

    /**
     * Not cancelable, so the dialog closes only through OK, which forwards to callback. callback
     * must not be null.
     */
    public static void AlertDialog(Context context, int TitleResid, int MsgResid, final DialogInterface.OnClickListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(TitleResid).setMessage(MsgResid);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onClick(dialog, which);
            }
        }).show();
    }

    public static void AlertDialog(Context context, String strTitle, String strMessage, final DialogInterface.OnClickListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(strTitle).setMessage(strMessage);
        // This variant stays cancelable, so callback is not called when the dialog is dismissed
        // without OK.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onClick(dialog, which);
            }
        }).show();
    }

    public static void SetTitleBarColor(Window window, int color) {
        // From Lollipop the bar colors are set directly. On KitKat only translucent bars are
        // available, and color is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0及以上
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 4.4到5.0
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Every call restarts the interval, even a fast one. Calls 800 ms apart at 0, 800 and 1600
     * return false, true, true.
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        if ( time - lastClickTime > DELAY ) {
            lastClickTime = time;
            return false;
        }

        lastClickTime = time;

        return true;
    }
}
