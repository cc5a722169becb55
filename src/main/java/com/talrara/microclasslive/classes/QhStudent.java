/*
 * Holds a student record and decodes it from the stream format used in student-info packets, where
 * InitByStream reads first and Group follows. Any decoding failure makes FromStream return null,
 * which RunStudentInfoResp uses as its stop signal. The state field starts as None and takes no
 * part in the stream or in equality.
 */
package com.talrara.microclasslive.classes;

import g.a.a.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 学生的信息
 */

public class QhStudent extends QhLiveClassUserBase {
    public String Group = "";

    /**
     * 获取一个数据包的字节
     *
     * @return
     */
    @Override
    protected byte[] GetDataBytes() {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        StreamHelper.writeString(bs, Group);
        return bs.toByteArray();
    }

    public static QhStudent FromStream(ByteArrayInputStream inputStream) {
        QhStudent result = new QhStudent();
        try {
            result.InitByStream(inputStream);
            result.Group = StreamHelper.readString(inputStream);
        } catch (Exception ignored) {
            result = null;
        }
        return result;
    }

    public State state = State.None;

    public enum State {
        None,
        Handup,     //已上台
        Speaking    //正在发言
    }

    @Override
    public boolean equals(Object obj) {
        QhStudent tmp = (QhStudent) obj;
        return Id.equals(tmp.Id) && Name.equals(tmp.Name) && Group.equals(tmp.Group);
    }
}
