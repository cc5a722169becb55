/*
 * Holds the request codes and broadcast action names shared by net-disk screens, readable only
 * through getters on the static Companion. The eight request codes are distinct positive ints, so
 * a result handler can tell which launched screen answered, and being non-negative they do make
 * startActivityForResult deliver results. The fields are private and nothing in the class writes
 * them, so each getter always returns the initial value.
 */
package com.talrara.heqia.netdisk.consts;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class HqNetDiskConsts {
    public static final Companion Companion = new Companion(null);
    /**
     * Values 1 to 8 are each used once; a new code needs an unused value, since a duplicate would
     * make two screens' results indistinguishable.
     */
    private static int Request_SelectFolder = 1;
    private static int Request_ShowMoveToConfirmDialog = 2;
    private static int Request_ShowNewFolderDialog = 3;
    private static int Request_ShowRenameNodeDialog = 4;
    private static int Request_ShowDeleteConfirmDialog = 5;
    private static int Request_SelectNodeTypeDialog = 6;
    private static int Request_SelectFile = 7;
    private static int Request_SelectSaveFolder = 8;
    /**
     * Senders and receivers must fetch these action names from the getters below so both sides use
     * the same string.
     */
    private static String BroadcastAction_UploadSuccess = "BroadcastAction_UploadSuccess";
    private static String BroadcastAction_DownloadSuccess = "BroadcastAction_DownloadSucess";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getBroadcastAction_DownloadSuccess() {
            return HqNetDiskConsts.BroadcastAction_DownloadSuccess;
        }

        public final String getBroadcastAction_UploadSuccess() {
            return HqNetDiskConsts.BroadcastAction_UploadSuccess;
        }

        public final int getRequest_SelectFile() {
            return HqNetDiskConsts.Request_SelectFile;
        }

        public final int getRequest_SelectFolder() {
            return HqNetDiskConsts.Request_SelectFolder;
        }

        public final int getRequest_SelectNodeTypeDialog() {
            return HqNetDiskConsts.Request_SelectNodeTypeDialog;
        }

        public final int getRequest_SelectSaveFolder() {
            return HqNetDiskConsts.Request_SelectSaveFolder;
        }

        public final int getRequest_ShowDeleteConfirmDialog() {
            return HqNetDiskConsts.Request_ShowDeleteConfirmDialog;
        }

        public final int getRequest_ShowMoveToConfirmDialog() {
            return HqNetDiskConsts.Request_ShowMoveToConfirmDialog;
        }

        public final int getRequest_ShowNewFolderDialog() {
            return HqNetDiskConsts.Request_ShowNewFolderDialog;
        }

        public final int getRequest_ShowRenameNodeDialog() {
            return HqNetDiskConsts.Request_ShowRenameNodeDialog;
        }
    }
}
