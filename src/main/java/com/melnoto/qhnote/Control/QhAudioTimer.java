/*
 * Accumulates recorded milliseconds across pauses: FTotalTime holds finished segments and a
 * nonzero FBeginTime marks the running segment's start in System.currentTimeMillis() time.
 */
package com.melnoto.qhnote.Control;

//录音时刻时间计时
//与Chronometer不同的是，停止时不需要“setBase”，resume时也不用
public class QhAudioTimer {
    public long FBeginTime = 0;  //正在录音的片段的开始时间。0表示当前没录音。
    public int FTotalTime = 0;  //已经录音的总时间ms, 不包含正在录音的时间。

    public void pauseRecord() {
        if (FBeginTime > 0) { //正在录音,暂停录音。
            //加上录音开始到现在的时长.
            FTotalTime += (int) (System.currentTimeMillis() - FBeginTime);
            FBeginTime = 0; //当开始时间为0，代表当前没有录音。
        }
    }

    public int getRecordTime() {
        if (FBeginTime > 0) //正在录音,加上当前片段的时长.
        {
            // Example: 5000 ms finished and a segment begun 2000 ms ago give 7000.
            return (int) (FTotalTime + (System.currentTimeMillis() - FBeginTime));
        } else //没有录音.
        {
            return FTotalTime;
        }
    }
}
