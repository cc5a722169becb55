/*
 * Static helpers that open a netdisk file-selection dialog through a new QhDialogProvider, from
 * either an Activity or a support Fragment, and build non-cancelable AlertDialog wait dialogs. The
 * selection overloads without a type filter forward to the full overloads with a fixed list of
 * document extensions. The full overloads pack mode, uid, title and types into a map under those
 * string keys and hand it, with the request code, to ShowDialog under the key SELECT_NETDISK_FILE.
 */
package com.melnoto.qhnote.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.melnoto.qhnote.Dialog.QhDialogProvider;
import com.melnoto.qhnote.Interface.IQhDialogProvider;
import com.melnoto.qhnote.R;

import java.util.HashMap;

public class QhDialogProviderUtils {
    public static void SelectFile(Activity A,String Title, String Uid, int Mode,int RequestCode)
    {
        SelectFile(A,Title,Uid,Mode,RequestCode,"*.doc;*.docx;*.ppt;*.pptx;*.xls;*.xlsx;*.pdf");
    }

    public static void SelectFile(Activity A,String Title, String Uid, int Mode,int RequestCode,String types)
    {
        IQhDialogProvider provider = new QhDialogProvider();
        HashMap<String,Object> params = new HashMap<>();
        params.put("mode",Mode);
        params.put("uid",Uid);
        params.put("title",Title);
        params.put("types", types);
        provider.ShowDialog(A,"SELECT_NETDISK_FILE",RequestCode,params);
    }

    public static void SelectFile(Fragment F,String Title, String Uid, int Mode,int RequestCode)
    {
        SelectFile(F,Title,Uid,Mode,RequestCode,"*.doc;*.docx;*.ppt;*.pptx;*.xls;*.xlsx;*.pdf");
    }

    public static void SelectFile(Fragment F,String Title, String Uid, int Mode,int RequestCode,String types)
    {
        IQhDialogProvider provider = new QhDialogProvider();
        HashMap<String,Object> params = new HashMap<>();
        params.put("mode", Mode);
        params.put("uid",Uid);
        params.put("title",Title);
        params.put("types", types);
        provider.ShowDialog(F,"SELECT_NETDISK_FILE",RequestCode,params);
    }

    public static Dialog createCancelableWaitDialog(Context context,String Title,int WaitViewLayoutId,DialogInterface.OnClickListener listener)
    {
        // inflate with a null parent ignores the layout root's layout params; the resulting View
        // then goes through the View overload.
        return createCancelableWaitDialog(context,Title,LayoutInflater.from(context).inflate(WaitViewLayoutId,null),listener);
    }

    public static Dialog createCancelableWaitDialog(Context context,String Title,View WaitView,DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Title);
        builder.setView(WaitView);
        // setCancelable(false) stops the back key from dismissing the dialog, so the negative
        // button wired to listener is how the user closes it.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, listener);
        return builder.create();
    }

    /**
     * This variant has no button and cannot be cancelled with the back key, so the caller must
     * keep the returned Dialog and dismiss it.
     */
    public static Dialog createNomalWaitDialog(Context context,String Title,int WaitViewLayoutId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Title);
        builder.setView(LayoutInflater.from(context).inflate(WaitViewLayoutId,null));
        builder.setCancelable(false);
        return builder.create();
    }
}
