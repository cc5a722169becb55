/*
 * Keeps live-class settings in static fields reached through one instance built in the static
 * initializer, so a setter call changes the value for every caller; audio starts disabled and the
 * request size limit at 20480.
 */
package com.talrara.microclasslive.consts;

public final class HqLiveConsts {
    public static final HqLiveConsts INSTANCE;
    private static boolean AllowAudio;
    private static int MaxRequestSize;

    public final boolean getAllowAudio() {
        return AllowAudio;
    }

    public final int getMaxRequestSize() {
        return MaxRequestSize;
    }

    public final void setAllowAudio(boolean value) {
        AllowAudio = value;
    }

    public final void setMaxRequestSize(int value) {
        MaxRequestSize = value;
    }

    private HqLiveConsts() {
    }

    static {
        HqLiveConsts hqliveconsts = new HqLiveConsts();
        INSTANCE = hqliveconsts;
        MaxRequestSize = 20480;
    }

    public static enum MicroClass {
        Teacher,

        Student;
    }
}
