package com.melnoto.qhnote.Base;

import com.melnoto.qhnote.Bean.QhObject;

import java.io.Serializable;

/**
 * 可序列化的类
 */
public abstract class QhSeriableObject extends QhObject implements Serializable {

    /**
     * 转换为字节数组
     *
     * @return 字节数组
     */
    public abstract byte[] ToBytes();
}
