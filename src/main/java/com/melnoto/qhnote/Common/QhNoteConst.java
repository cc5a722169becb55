/*
 * Static constants: integer request codes 100, 11, 12, 13, 201 and 202, all distinct so results
 * matched on them cannot collide, plus an endpoint address string and a float pen size unit.
 */
package com.melnoto.qhnote.Common;

public class QhNoteConst
{
    //请求码
    public static final int REQUEST_CODE_SELECT_USER = 100;
    public static final int REQUEST_CODE_SELECT = 11;
    public static final int REQUEST_CODE_TAKEN = 12;
    public static final int REQUEST_CODE_BLUETOOTH = 13;
    public static final int REQUEST_CODE_NOTERECORDBACK = 201;
    public static final int REQUEST_CODE_AUDIONOTEPLAYBACK = 202;

    //笔记录制数据传送接口地址
    public static String NoteTransferAPiUrl = "https://hw.notes.example/inkRec.ashx";

    //笔压与粗细
    public static float PEN_SIZE_UNIT = 2f;
}
