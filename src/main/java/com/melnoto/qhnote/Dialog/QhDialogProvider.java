/*
 * Builds Intents from an action name and an argument map, then launches them fire-and-forget from
 * a Context or for a result from an Activity or Fragment. Every launch path copies the map's
 * values into extras through PutIntentData. The three action methods then add a "url" extra chosen
 * by the action name, while RunWebPage sends the fixed APP_RUNCONTEXT action with the caller's
 * URL. Nothing is started when the context or fragment is null.
 */
package com.melnoto.qhnote.Dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.melnoto.qhnote.Interface.IQhDialogProvider;

import java.util.HashMap;
import java.util.Map;

public final class QhDialogProvider implements IQhDialogProvider {

    @Override
    public void RunAction(Context context,String actionName, HashMap<String, Object> args)
    {
        Intent intent = new Intent(actionName);
        // Setting the package keeps the action resolved inside the calling app; with a null
        // context the package is cleared, but the intent is then never started.
        intent.setPackage(context != null ? context.getPackageName() : null);

        PutIntentData(intent, args);

        // Runs after PutIntentData, so any "url" key in args is overwritten by one of these two
        // values.
        if ("SELECT_NETDISK_FILE".equals(actionName))
            intent.putExtra("url", "netdiskurl");
        else
            intent.putExtra("url", "https://api.notes-service.example");

        if (context != null)
            context.startActivity(intent);
    }

    @Override
    public void ShowDialog(Activity context,String actionName, int requestCode, HashMap<String, Object> args)
    {
        Intent intent = new Intent(actionName);
        intent.setPackage(context != null ? context.getPackageName() : null);

        PutIntentData(intent, args);

        if ("SELECT_NETDISK_FILE".equals(actionName))
            intent.putExtra("url", "netdiskurl");
        else
            intent.putExtra("url", "https://api.notes-service.example");

        if (context != null)
            context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void ShowDialog(Fragment fragment,String actionName, int requestCode, HashMap<String, Object> args)
    {
        Intent intent = new Intent(actionName);
        // A fragment not attached to an activity leaves the intent with no package set.
        if (fragment != null && fragment.getActivity() != null)
            intent.setPackage(fragment.getActivity().getPackageName());

        PutIntentData(intent, args);

        if ("SELECT_NETDISK_FILE".equals(actionName))
            intent.putExtra("url", "netdiskurl");
        else
            intent.putExtra("url", "https://api.notes-service.example");

        if (fragment != null)
            fragment.startActivityForResult(intent, requestCode);

    }

    @Override
    public void RunWebPage(Context context,String Url, HashMap<String, Object> args)
    {
        Intent intent = new Intent("APP_RUNCONTEXT");
        intent.setPackage(context != null ? context.getPackageName() : null);
        intent.putExtra("url", Url);
        // Here "url" is set before PutIntentData, so a "url" entry in args replaces the Url
        // parameter; the whole map also travels as a serializable "args" extra.
        intent.putExtra("args", args);

        PutIntentData(intent, args);

        if (context != null)
            context.startActivity(intent);
    }

    /**
     * Matches exact runtime classes: for {"id":5, "name":"a", "w":2.0}, id and name become extras
     * and the Double w is skipped. Both args and each of its values must be non-null, since
     * keySet() and getClass() are called on them.
     */
    public final void PutIntentData(Intent intent, Map<String, ? extends Object> args)
    {
        for(String key : args.keySet())
        {
            Object dataValue = args.get(key);

            Class dataClass = dataValue.getClass();

            if (dataClass.equals(String.class))
            {
                intent.putExtra(key, (String)dataValue);
            }
            else if (dataClass.equals(Integer.class))
            {
                intent.putExtra(key, (Integer)dataValue);
            }
            else if (dataClass.equals(Boolean.class))
            {
                intent.putExtra(key, ((Boolean)dataValue).booleanValue());
            }
            else if (dataClass.equals(Long.class))
            {
                intent.putExtra(key, ((Long) dataValue).longValue());
            }
        }
    }

}
