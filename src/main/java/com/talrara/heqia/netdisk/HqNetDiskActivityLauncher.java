/*
 * Builds and fires intents that open the net-disk screens and dialogs, handing the caller's
 * arguments over as extras under fixed keys. Every entry point first rejects null reference
 * parameters through Intrinsics, which throws before any intent is built. Except for the file
 * chooser, each intent is pinned to the caller's own package with setPackage, so only an activity
 * in this app can answer its action. Methods using startActivityForResult return their outcome to
 * the calling activity's onActivityResult under the given request code; the others start a screen
 * without waiting for a result.
 */
package com.talrara.heqia.netdisk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talrara.heqia.HqActions;
import com.talrara.heqia.netdisk.core.HqCachedDiskNode;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

/**
 * Holds no state of its own; all behaviour lives in the static Companion instance, so callers go
 * through HqNetDiskActivityLauncher.Companion.
 */
public final class HqNetDiskActivityLauncher {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Public constructor with an unused marker, called only by the static field above with
         * null; it just delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Opens the delete confirmation screen; files travels as one string under "files", not as
         * a list.
         */
        public final void ShowDeleteConfirmDialog(Activity context, String files, int requestCode) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(files, "files");
            Intent intent = new Intent("heqia.apps.netdisk.deleteconfirm");
            intent.putExtra("files", files);
            intent.setPackage(context.getPackageName());
            context.startActivityForResult(intent, requestCode);
        }

        /**
         * Opens the node edit screen with the node's id and current name. ShowNewFolderDialog uses
         * the same action but sends "parent" in place of "id".
         */
        public final void ShowEditNodeDialog(Activity context, String title, int id, String nodeName,
                                             String hint, int requestCode) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(title, "title");
            Intrinsics.checkParameterIsNotNull(nodeName, "nodeName");
            Intrinsics.checkParameterIsNotNull(hint, "hint");
            Intent intent = new Intent("heqia.apps.netdisk.editnode");
            intent.putExtra("title", title);
            intent.putExtra("hint", hint);
            intent.putExtra("id", id);
            intent.putExtra("name", nodeName);
            intent.setPackage(context.getPackageName());
            context.startActivityForResult(intent, requestCode);
        }

        /**
         * Asks to confirm a move: ids carries the node ids to move and folderId goes out as
         * "targetid"; uid and the files string are passed through unchanged.
         */
        public final void ShowMoveToConfirmDialog(Activity context, String uid, String files, int folderId,
                                                  ArrayList<Integer> ids, int requestCode) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(uid, "uid");
            Intrinsics.checkParameterIsNotNull(files, "files");
            Intrinsics.checkParameterIsNotNull(ids, "ids");
            Intent intent = new Intent("heqia.apps.netdisk.movetoconfirm");
            intent.setPackage(context.getPackageName());
            intent.putExtra("uid", uid);
            intent.putExtra("files", files);
            intent.putExtra("targetid", folderId);
            intent.putIntegerArrayListExtra("ids", ids);
            context.startActivityForResult(intent, requestCode);
        }

        /**
         * Starts the main browser rooted at rootId and labelled nodeName, with showSearchBar sent
         * as "withsearchbox". No request code is given, so nothing comes back to the caller.
         */
        public final void ShowNetDiskMainActivity(Activity context, String uid, int rootId, String nodeName, boolean showSearchBar) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(uid, "uid");
            Intrinsics.checkParameterIsNotNull(nodeName, "nodeName");
            Intent intent = new Intent("QhNetDiskMain");
            intent.putExtra("uid", uid);
            intent.putExtra("rootid", rootId);
            intent.putExtra("rootname", nodeName);
            intent.putExtra("withsearchbox", showSearchBar);
            intent.setPackage(context.getPackageName());
            context.startActivity(intent);
        }

        /**
         * Reuses the edit-node action to create a folder; only the parent's ID is read, via
         * getID(), so the node object itself is not passed.
         */
        public final void ShowNewFolderDialog(Activity context, HqCachedDiskNode parent, String title, String name,
                                              String hint, int requestCode) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(parent, "parent");
            Intrinsics.checkParameterIsNotNull(title, "title");
            Intrinsics.checkParameterIsNotNull(name, "name");
            Intrinsics.checkParameterIsNotNull(hint, "hint");
            Intent intent = new Intent("heqia.apps.netdisk.editnode");
            intent.putExtra("title", title);
            intent.putExtra("name", name);
            intent.putExtra("hint", hint);
            intent.putExtra("parent", parent.getID());
            intent.setPackage(context.getPackageName());
            context.startActivityForResult(intent, requestCode);
        }

        /**
         * Opens search for the given app URL and user; started without a request code, so no
         * result is expected.
         */
        public final void ShowSearchDialog(Activity context, String appUrl, String uid) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(appUrl, "appUrl");
            Intrinsics.checkParameterIsNotNull(uid, "uid");
            Intent intent = new Intent("heqia.apps.netdisk.search");
            intent.putExtra("url", appUrl);
            intent.putExtra("uid", uid);
            intent.setPackage(context.getPackageName());
            context.startActivity(intent);
        }

        public final void ShowSelectFileDialog(Activity context, String filetype, int requestCode) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(filetype, "filetype");
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType(filetype);
            intent.addCategory("android.intent.category.OPENABLE");
            // Wrapping the intent in a chooser shows the app list under this title each time; the
            // picked content still arrives under requestCode.
            context.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), requestCode);
        }

        public final void ShowSelectFilesDialog(Activity context, String uid, int mode, String url, int requestCode) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(uid, "uid");
            Intrinsics.checkParameterIsNotNull(url, "url");
            // The action string is taken from HqActions rather than written as a literal, so it is
            // whatever that companion returns.
            Intent intent = new Intent(HqActions.Companion.getHEQIA_NETDISK_SELECT_FILES());
            intent.putExtra("uid", uid);
            // mode is sent as a plain int; this method gives it no meaning of its own.
            intent.putExtra("mode", mode);
            intent.putExtra("url", url);
            intent.setPackage(context.getPackageName());
            context.startActivityForResult(intent, requestCode);
        }

        /**
         * Opens the node type picker with no extras; the choice comes back only through the
         * result.
         */
        public final void ShowSelectNodeTypeDialog(Activity context, int requestCode) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intent intent = new Intent("heqia.apps.netdisk.selectmodetype");
            intent.setPackage(context.getPackageName());
            context.startActivityForResult(intent, requestCode);
        }

        /**
         * Takes a plain Context rather than an Activity, since it only calls startActivity and
         * needs no result.
         */
        public final void ShowTasksActivity(Context context, String appUrl, String uid) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(appUrl, "appUrl");
            Intrinsics.checkParameterIsNotNull(uid, "uid");
            Intent intent = new Intent("heqia.apps.netdisk.transfertask");
            intent.putExtra("url", appUrl);
            intent.putExtra("uid", uid);
            intent.setPackage(context.getPackageName());
            context.startActivity(intent);
        }
    }
}
