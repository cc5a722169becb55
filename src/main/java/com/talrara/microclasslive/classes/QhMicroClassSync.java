/*
 * Keeps a channel and a time per instance, while the data counter is static and so shared by every
 * instance.
 */
package com.talrara.microclasslive.classes;

import java.util.Date;

class QhMicroClassSync {
    //通道
    private int channel;

    //时间
    private Date time;

    //数据
    public static int data;

    public void generateData() {
        // Changes the one shared counter, so every instance sees the increment.
        data++;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        // Writing the static field replaces the value that all instances return from getData.
        QhMicroClassSync.data = data;
    }
}
