/*
 * Holds the broadcast action that makes each QhAppActivityBase activity finish.
 */
package com.melnoto.qhnote.Common;

public class QhCommonConst {

    //系统消息，退出系统。
    public static String FEvent_LogOut = "QhLogOut";

}
