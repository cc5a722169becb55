/*
 * Serializes a user into one byte array: a caller-given guid, then the id, the name and any extra
 * bytes a subclass supplies. InitByStream reads the id and name back in that same order.
 */
package com.talrara.microclasslive.classes;

import g.a.a.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public abstract class QhLiveClassUserBase {

    //用户帐号
    public String Id = "";

    //用户姓名
    public String Name = "";


    protected abstract byte[] GetDataBytes();


    /**
     * Reads only the id and name, so the stream must already sit past the guid.
     */
    protected void InitByStream(ByteArrayInputStream stream)
            throws Exception {
        this.Id = StreamHelper.readString(stream);
        this.Name = StreamHelper.readString(stream);
    }

    public byte[] ToBytes(String guid) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        StreamHelper.writeString(output, guid);
        StreamHelper.writeString(output, Id);
        StreamHelper.writeString(output, Name);
        byte[] data = this.GetDataBytes();
        // A null from GetDataBytes adds no data section at all.
        if (data != null) {
            StreamHelper.writeBytes(output, data);
        }
        return output.toByteArray();
    }
}
