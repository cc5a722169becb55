/*
 * Feedback record for one homework submission: its ID, status, the homework it belongs to, the
 * submitting user, submission time, and paths and time for the submitted work and its audit.
 */
package com.talrara.apps.homework.classes;

import com.talrara.heqia.base.HqObject;

public final class HqHomeworkFeedBack extends HqObject {
    /**
     * ID and Status start at 0 until set.
     */
    private int ID;
    private int Status;
    /**
     * -1 until it is linked to a homework ID.
     */
    private int Workid = -1;
    /**
     * The string fields start empty, not null. Unlike HqQuestion's setters, these setters accept
     * null.
     */
    private String User = "";
    private String AddTime = "";
    /**
     * WorkPath and AuditPath are also public, so they can be written directly without the setters.
     */
    public String WorkPath = "";
    public String AuditPath = "";
    private String AuditTime = "";

    public final int getID() {
        return this.ID;
    }

    public final void setID(int id) {
        this.ID = id;
    }

    public final int getStatus() {
        return this.Status;
    }

    public final void setStatus(int status) {
        this.Status = status;
    }

    public final int getWorkid() {
        return this.Workid;
    }

    public final void setWorkid(int workid) {
        this.Workid = workid;
    }

    public final String getUser() {
        return this.User;
    }

    public final void setUser(String user) {
        this.User = user;
    }

    public final String getAddTime() {
        return this.AddTime;
    }

    public final void setAddTime(String addTime) {
        this.AddTime = addTime;
    }

    public final String getWorkPath() {
        return this.WorkPath;
    }

    public final void setWorkPath(String workPath) {
        this.WorkPath = workPath;
    }

    public final String getAuditPath() {
        return this.AuditPath;
    }

    public final void setAuditPath(String auditPath) {
        this.AuditPath = auditPath;
    }

    public final String getAuditTime() {
        return this.AuditTime;
    }

    public final void setAuditTime(String auditTime) {
        this.AuditTime = auditTime;
    }
}
