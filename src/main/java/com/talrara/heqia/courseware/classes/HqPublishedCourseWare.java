/*
 * Adds publication data to a courseware item: the time it was added as a string, a numeric ID and
 * a download count, all starting empty or zero.
 */
package com.talrara.heqia.courseware.classes;

import kotlin.jvm.internal.Intrinsics;

public final class HqPublishedCourseWare extends HqCourseWare {
    private String AddTime = "";
    /**
     * Public, so code can change it directly as well as through setID.
     */
    public int ID;
    private int DownloadTimes;

    public final String getAddTime() {
        return this.AddTime;
    }

    public final void setAddTime(String addTime) {
        Intrinsics.checkParameterIsNotNull(addTime, "<set-?>");
        this.AddTime = addTime;
    }

    public final int getID() {
        return this.ID;
    }

    public final void setID(int id) {
        this.ID = id;
    }

    public final int getDownloadTimes() {
        return this.DownloadTimes;
    }

    public final void setDownloadTimes(int downloadTimes) {
        this.DownloadTimes = downloadTimes;
    }
}
