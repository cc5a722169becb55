/*
 * Holds a shared, reassignable string key for app install and uninstall broadcasts, readable
 * directly or through the single Companion instance, whose getter returns whatever value the field
 * holds at call time.
 */
package com.talrara.heqia.core.utils;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class HqEEConstBase {

    public static String BROADCAST_APP_INSTALLED_UNINSTALLED = "broadcast_app_installed";

    public static final HqEEConstBase.Companion Companion = new HqEEConstBase.Companion(null);


    public static final class Companion {
        public final String getBROADCAST_APP_INSTALLED_UNINSTALLED() {
            return HqEEConstBase.BROADCAST_APP_INSTALLED_UNINSTALLED;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }
}
