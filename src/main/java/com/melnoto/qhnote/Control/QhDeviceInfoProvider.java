/*
 * Supplies identifiers for the device: a cached or generated device id, the subscriber id, and a
 * manufacturer, model and serial string. GetDeviceId returns the id stored under the "imei"
 * preference when one exists, otherwise builds one according to the package name.
 */
package com.melnoto.qhnote.Control;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class QhDeviceInfoProvider {
    //getDeviceId，需要READ_PHONE_STATE权限
    public static String GetDeviceId(Context context) {
        String imei = PreferenceManager.getDefaultSharedPreferences(context).getString("imei", "");
        if (imei.equals(""))
        {
            //没有保存的值，重新获取。
            if (context.getPackageName().startsWith("com.melnoto.platform")) {
                // Only packages under com.melnoto.platform use telephony ids. All others get an
                // "A-" UUID.
                imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

                // Ids that are null, shorter than 8 characters or contain 123456789 fall back to
                // ANDROID_ID; a failure there leaves the empty string.
                if (imei == null || imei.length() < 8 || imei.indexOf("123456789") >= 0)
                {
                    imei = "";
                    try {
                        imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                    catch (Exception e) {}
                }
                // Telephony and ANDROID_ID values are returned without being saved, so they are
                // read again on every call; only the generated $ id is stored.
                if (imei == null || imei.equals("")) {
                    //再次读取保存的imei值。
                    imei = PreferenceManager.getDefaultSharedPreferences(context).getString("imei", "");
                    if (imei.equals("")) {
                        //$开头的UUID
                        imei = "$" + UUID.randomUUID().toString();
                        // commit writes synchronously, so the next call finds the value and
                        // returns the same id.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("imei", imei).commit();
                    }
                }
            }
            else {
                //A-开头的UUID
                imei = "A-" + UUID.randomUUID().toString();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("imei", imei).commit();
            }
        }
        return imei;
    }

    //getSubscriberId, 需要READ_PHONE_STATE权限
    public static String GetSubscriberId(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }

    public static String GetDeviceModel() {
        // Fields are joined by | in manufacturer, model, serial order.
        return String.format("%s|%s|%s", android.os.Build.MANUFACTURER, android.os.Build.MODEL, Build.SERIAL);
    }
}
