/*
 * Installs and uninstalls store apps by passing the app's ID to the platform core singleton and
 * handling its (Boolean, String) result callback. The static entry points forward to the
 * Companion. Its callbacks update the app's installed flag, and on success broadcast an intent
 * with the app identity and direction and post a localized event under the shared store-app ID.
 * They then hand the success flag to the caller. The store-app ID is process-wide static state
 * read and written through the Companion. It starts empty, so events sent before it is set carry
 * an empty ID.
 */
package com.talrara.heqia.ui.appstore;

import android.content.Intent;

import com.talrara.heqia.R;
import com.talrara.heqia.base.HqStoreApp;
import com.talrara.heqia.core.utils.HqEEConstBase;
import com.talrara.heqia.os.HqPlatformCore;
import com.talrara.heqia.os.events.HqAppEventCenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.xutils.x;

public final class HqAppInstaller {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    public static void InstallApp(HqStoreApp app, Function1<? super Boolean, Unit> callback) { Companion.InstallApp(app, callback); }
    public static void UnInstallApp(HqStoreApp app, Function1<? super Boolean, Unit> callback) { Companion.UnInstallApp(app, callback); }

    /**
     * Shared by every install and uninstall event. setFStoreAppId rejects null, so this always
     * holds a string.
     */
    private static String FStoreAppId = "";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Broadcasts first, then posts a localized success message naming the app. Both branches
         * use the same event ID and empty trailing fields.
         */
        final void SendAppInstallMessage(HqStoreApp app, boolean isInstall) {
            Intent intent = new Intent(HqEEConstBase.Companion.getBROADCAST_APP_INSTALLED_UNINSTALLED());
            intent.putExtra("appid", app.getIdentify());
            intent.putExtra("isinstall", isInstall);
            x.app().sendBroadcast(intent);
            if (isInstall) {
                HqAppEventCenter.Companion.SendAppEvent(getFStoreAppId(), x.app().getString(R.string.install_app_sucess, new Object[]{app.getName()}), "", "");
                return;
            }
            HqAppEventCenter.Companion.SendAppEvent(getFStoreAppId(), x.app().getString(R.string.uninstall_app_sucess, new Object[]{app.getName()}), "", "");
        }

        public final String getFStoreAppId() {
            return HqAppInstaller.FStoreAppId;
        }

        public final void setFStoreAppId(String value) {
            Intrinsics.checkParameterIsNotNull(value, "value");
            HqAppInstaller.FStoreAppId = value;
        }

        /**
         * Throws NullPointerException before any request if the platform core instance is missing.
         * Both app and callback must be non-null.
         */
        public final void InstallApp(final HqStoreApp app, final Function1<? super Boolean, Unit> callback) {
            Intrinsics.checkParameterIsNotNull(app, "app");
            Intrinsics.checkParameterIsNotNull(callback, "callback");
            HqPlatformCore instance = HqPlatformCore.Companion.getInstance();
            if (instance == null) {
                Intrinsics.throwNpe();
            }
            instance.InstallApp(app.getID(), new Function2<Boolean, String, Unit>() {
                @Override
                public Unit invoke(Boolean result, String message) {
                    // A null result counts as failure, so the installed flag is cleared and no
                    // broadcast or event is sent. The message argument is not used.
                    boolean success = result != null && result;
                    if (app == null) {
                        Intrinsics.throwNpe();
                    }
                    app.setIsInstalled(success);
                    if (success) {
                        HqAppInstaller.Companion.SendAppInstallMessage(app, true);
                    }
                    // Runs for failure as well as success, always after the flag update and any
                    // broadcast.
                    if (callback != null) {
                        callback.invoke(success);
                    }
                    return Unit.INSTANCE;
                }
            });
        }

        /**
         * Mirrors InstallApp, except that it sends the uninstall message and inverts the installed
         * flag.
         */
        public final void UnInstallApp(final HqStoreApp app, final Function1<? super Boolean, Unit> callback) {
            Intrinsics.checkParameterIsNotNull(app, "app");
            Intrinsics.checkParameterIsNotNull(callback, "callback");
            HqPlatformCore instance = HqPlatformCore.Companion.getInstance();
            if (instance == null) {
                Intrinsics.throwNpe();
            }
            instance.UnInstallApp(app.getID(), new Function2<Boolean, String, Unit>() {
                @Override
                public Unit invoke(Boolean result, String message) {
                    boolean success = result != null && result;
                    if (app == null) {
                        Intrinsics.throwNpe();
                    }
                    // a successful uninstall leaves the app not installed
                    app.setIsInstalled(!success);
                    // A failed uninstall leaves the app marked installed and only informs the
                    // callback through the false flag.
                    if (success) {
                        HqAppInstaller.Companion.SendAppInstallMessage(app, false);
                    }
                    if (callback != null) {
                        callback.invoke(success);
                    }
                    return Unit.INSTANCE;
                }
            });
        }
    }
}
