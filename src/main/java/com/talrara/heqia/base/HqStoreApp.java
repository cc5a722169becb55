package com.talrara.heqia.base;

/**
 * An app of the app market (Application/GetUserStoreApplications), with the user's install state.
 */
public class HqStoreApp extends HqAppBase {
    private String Author;
    private int InstallTimes;
    private boolean IsInstalled;
    /**
     * Base apps are always installed: they can be neither installed nor uninstalled.
     */
    private boolean IsBase;

    public HqStoreApp() {
        this.Author = "";
    }

    public final String getAuthor() {
        return this.Author;
    }

    public final int getInstallTimes() {
        return this.InstallTimes;
    }

    public final boolean isInstalled() {
        return this.IsInstalled;
    }

    public final void setIsInstalled(boolean z) {
        this.IsInstalled = z;
    }

    public final boolean isBase() {
        return this.IsBase;
    }
}
