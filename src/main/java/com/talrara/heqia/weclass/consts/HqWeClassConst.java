package com.talrara.heqia.weclass.consts;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class HqWeClassConst {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Read through getPageTranslateAPiUrl. With no setter, it is fixed for the life of the
     * process; the system property "heqia.inkrec.url" points it at another server.
     */
    private static String PageTranslateAPiUrl = "https://hw.service.example/inkRec.ashx";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getPageTranslateAPiUrl() {
            return System.getProperty("heqia.inkrec.url", HqWeClassConst.PageTranslateAPiUrl);
        }
    }
}
