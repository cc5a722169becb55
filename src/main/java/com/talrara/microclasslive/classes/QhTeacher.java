/*
 * Teacher user record decoded by InitByStream alone, with no group field read from the stream.
 * Group defaults to the [老师] label, and setGroup falls back to that same label when given null.
 */
package com.talrara.microclasslive.classes;

import java.io.ByteArrayInputStream;

public class QhTeacher extends QhLiveClassUserBase {
    private String Group = "[老师]";

    public static QhTeacher FromStream(ByteArrayInputStream inputStream) {
        QhTeacher result = new QhTeacher();
        try {
            result.InitByStream(inputStream);
        } catch (Exception ignored) {
            result = null;
        }
        return result;
    }

    /**
     * 获取一个数据包的字节
     *
     * @return
     */
    @Override
    protected byte[] GetDataBytes() {
        return null;
    }

    public String getGroup() {
        return Group;
    }

    public void setGroup(String group) {
        if (group == null) group = "[老师]";
        Group = group;
    }
}
