/*
 * Names the kinds of note resources with stable integer codes 0 to 3, converted by value() and
 * valueOf(int).
 */
package com.melnoto.qhnote.Base;

public enum  QhNoteResType {

    /**
     * 图像
     */
    Image(0),

    /**
     * 音频
     */
    Audio(1),

    /**
     * 其他
     */
    Other(2),

    /**
     * 网络图像
     */
    NetImage(3);

    private int value = 0;
    private QhNoteResType(int value) {
        this.value = value;
    }

    /**
     * 获取枚举类型的值
     * @return 枚举值
     */
    public int value() {
        return this.value;
    }

    /**
     * 根据值获取枚举
     * @param value
     * @return 枚举类型
     */
    public static QhNoteResType valueOf(int value) {    //    手写的从int到enum的转换函数
        // Unknown codes, for example -1 or 4, map to Image instead of failing.
        switch (value) {
            case 0:
                return Image;
            case 1:
                return Audio;
            case 2:
                return Other;
            case 3:
                return NetImage;
            default:
                return Image;
        }
    }
}
