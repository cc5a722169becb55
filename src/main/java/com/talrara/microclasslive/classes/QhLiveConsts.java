/*
 * Holds shared live-class settings: the two roles, a request size limit and an audio switch.
 */
package com.talrara.microclasslive.classes;

public class QhLiveConsts {

    public enum MicroClass {
        Teacher, Student
    }

    public static int MaxRequestSize = 10 * 1024 * 2;

    public static boolean AllowAudio = true;//发送端是否可开启麦克风功能
}
