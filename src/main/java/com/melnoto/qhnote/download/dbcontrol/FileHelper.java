package com.melnoto.qhnote.download.dbcontrol;

/**
 * Holds the user whose transfer tasks are loaded.
 */
public class FileHelper {
    private static String userID = "luffy";

    public static void setUserID(String id) {
        userID = id;
    }
}
