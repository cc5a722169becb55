/*
 * Keeps one downloaded splash image on local storage in step with a splash descriptor's file
 * reference and expiry time. TryToDownloadSplashFile either deletes the local copy once the expiry
 * has passed or starts a download when the copy is missing, and the download callback records the
 * local path under the "splash_file" key of the default shared preferences. getCurrentSplashFile
 * reads that key back, so the preferences are the state shared by the download and its readers.
 */
package com.talrara.heqia.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talrara.heqia.base.HqProduct;
import com.talrara.heqia.core.HqEEApplication;
import com.talrara.webapi.HqWebApiBase;
import com.melnoto.fileutils.QhFileUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class HqSplashManager {
    /**
     * Only setCurrentSplashFile writes this field; getCurrentSplashFile reads the preference key
     * instead.
     */
    public static String CurrentSplashFile = "";
    public static final HqSplashManager.Companion Companion = new HqSplashManager.Companion(null);
    public static void TryToDownloadSplashFile(HqProduct.HqSplash splash) { Companion.TryToDownloadSplashFile(splash); }
    public static String getCurrentSplashFile() { return Companion.getCurrentSplashFile(); }
    /**
     * Created during class initialization from the application instance, so that instance must
     * exist before this class is first used.
     */
    private static final SharedPreferences FPreferences = PreferenceManager.getDefaultSharedPreferences((Context) HqEEApplication.Companion.getInstance());

    public static final class Companion {
        final SharedPreferences getFPreferences() {
            return HqSplashManager.FPreferences;
        }

        // Deletes an expired splash file, otherwise downloads it if missing and remembers its path.
        public final void TryToDownloadSplashFile(final HqProduct.HqSplash splash) {
            Intrinsics.checkParameterIsNotNull(splash, "splash");

            boolean isExpired = false;
            try {
                // The expiry must match "yyyy-MM-dd HH:mm:ss" in the default time zone; an
                // unparsable value ends the method before any file or preference is touched.
                Date expiredTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(splash.getExpired());
                final long expiredMillis = expiredTime.getTime();
                isExpired = (System.currentTimeMillis()) > expiredMillis;
            } catch (Exception ex) {
                return;
            }

            // The local file takes the name QhFileUtils.getFileName derives from the remote
            // reference, so splashes with the same name share one local path.
            String path = "" + HqEEApplication.Companion.getInstance().GetAppStoragePath() + "/" + QhFileUtils.getFileName(splash.getFile());
            final File file = new File(path);


            if (isExpired) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
                // The stored path is cleared only when it names this file, so a different splash
                // stays recorded.
                if (getCurrentSplashFile().equals(file.getAbsolutePath())) {
                    HqSplashManager.Companion.getFPreferences().edit().remove("splash_file").commit();
                }
            } else {
                if (!file.exists()) {
                    HqWebApiBase.Companion.HttpGetFile(splash.getFile(), file.getAbsolutePath(), null, new Function1<File, Unit>() {
                        public Unit invoke(File result) {
                            // The path recorded is the one computed above, not the callback's File
                            // argument.
                            HqSplashManager.Companion.getFPreferences().edit().putString("splash_file", file.getAbsolutePath()).commit();
                            return Unit.INSTANCE;
                        }
                    });
                }
            }
        }

        public final String getCurrentSplashFile() {
            // Empty when nothing has been recorded or after an expired splash was cleared.
            String splashFile = HqSplashManager.Companion.getFPreferences().getString("splash_file", "");
            Intrinsics.checkExpressionValueIsNotNull(splashFile, "FPreferences.getString(\"splash_file\", \"\")");
            return splashFile;
        }

        public final void setCurrentSplashFile(String value) {
            Intrinsics.checkParameterIsNotNull(value, "<set-?>");
            HqSplashManager.CurrentSplashFile = value;
            HqSplashManager.Companion.getFPreferences().edit().putString("splash_file", value).commit();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }


}
