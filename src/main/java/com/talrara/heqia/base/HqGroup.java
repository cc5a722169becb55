/*
 * Records one group with its id, name, creation time text and the int id of an associated user.
 */
package com.talrara.heqia.base;

public final class HqGroup extends HqObject {
    private String CreateTime;
    public int ID;
    private String Name;
    private int UserId;

    public final String getCreateTime() {
        return this.CreateTime;
    }

    public final int getID() {
        return this.ID;
    }

    public final String getName() {
        return this.Name;
    }

    public final int getUserId() {
        return this.UserId;
    }

    public final void setCreateTime(String str) {
        this.CreateTime = str;
    }

    public final void setID(int i) {
        this.ID = i;
    }

    public final void setName(String str) {
        this.Name = str;
    }

    public final void setUserId(int i) {
        this.UserId = i;
    }

    /**
     * Only Name and CreateTime get empty defaults here. ID and UserId stay 0 until they are set.
     */
    public HqGroup() {
        this.Name = "";
        this.CreateTime = "";
    }
}
