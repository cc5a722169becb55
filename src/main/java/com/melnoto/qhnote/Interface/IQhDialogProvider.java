/*
 * Contract for launching named actions and web pages with an argument map, fire-and-forget from a
 * Context or for a result from an Activity or Fragment.
 */
package com.melnoto.qhnote.Interface;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.HashMap;

public interface IQhDialogProvider
{
    void RunAction(Context context, String actionName, HashMap<String, Object> args);

    void ShowDialog(Activity context,String actionName, int requestCode, HashMap<String, Object> args);

    void ShowDialog(Fragment fragment,String actionName, int requestCode, HashMap<String, Object> args);

    void RunWebPage(Context context,String Url, HashMap<String, Object> args);
}
