/*
 * Measures elapsed recording time in milliseconds across pauses, and GetRecordTime includes any
 * open span. For example, 3000 ms recorded, a pause, then 2000 ms gives 5000. Calling BeginRecord
 * again without pausing discards the open span.
 */
package com.talrara.heqia.weclass.mp3;

public final class HqWeClassTimeRecorder {
    private long FBeginTime;
    private int FTotalTime;

    public final void BeginRecord() {
        this.FBeginTime = System.currentTimeMillis();
    }

    public final void PauseRecord() {
        if (this.FBeginTime > 0) {
            this.FTotalTime += (int) (System.currentTimeMillis() - this.FBeginTime);
            this.FBeginTime = 0;
        }
    }

    public final int GetRecordTime() {
        if (this.FBeginTime > 0) {
            return (int) (((long) this.FTotalTime) + (System.currentTimeMillis() - this.FBeginTime));
        }
        return this.FTotalTime;
    }
}
