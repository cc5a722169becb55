package com.talrara.microclasslive.classes;

import g.a.a.b_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public abstract class QhLiveClassUserBase {

    //用户帐号
    public String Id = "";

    //用户姓名
    public String Name = "";


    protected abstract byte[] GetDataBytes();


    protected void InitByStream(ByteArrayInputStream stream)
            throws Exception {
        this.Id = b_2.a(stream);
        this.Name = b_2.a(stream);
    }

    /**
     * Layout is guid, Id, Name, then subclass data. The data block is left out when GetDataBytes
     * returns null.
     */
    public byte[] ToBytes(String guid) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        b_2.a(output, guid);
        b_2.a(output, Id);
        b_2.a(output, Name);
        byte[] data = this.GetDataBytes();
        if (data != null) {
            b_2.a(output, data);
        }
        return output.toByteArray();
    }
}
