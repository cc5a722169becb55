/*
 * Starts activities outside this app from any Context. OpenLink hands a URL to whatever handles
 * ACTION_VIEW, and RunApp launches a package's launcher entry. Both add FLAG_ACTIVITY_NEW_TASK so
 * that a non-Activity context can start them.
 */
package com.melnoto.netutils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class QhWebUtils {
    /**
     * 打开网页
     */
    public static void OpenLink(Context context, String url) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            try {
                //打开浏览器
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //跳转到浏览器
                context.startActivity(intent);
            } catch (Exception ex) {
                // Reached when startActivity throws, for example when no installed app handles the
                // URI.
                Toast.makeText(context, "请检查是否安装了安装浏览器!",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 运行一个App
     */
    public static void RunApp(Context context, String packageName) {
        try {
            // Returns null for a package with no launch intent. The next line then throws, and the
            // empty catch swallows it.
            Intent launchApp = context.getPackageManager().getLaunchIntentForPackage(packageName);
            launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchApp);
        } catch (Exception ex) {

        }
    }
}
