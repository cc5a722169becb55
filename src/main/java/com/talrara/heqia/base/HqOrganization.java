/*
 * Models a node in an organization tree. Each node has an id, a ParentID that points at its
 * parent, a level, and optional lists of child organizations and users. The tree can be walked
 * downward through SubOrgs or rebuilt from the ParentID links.
 */
package com.talrara.heqia.base;

import java.util.List;

public final class HqOrganization extends HqObject {
    private String Desc;
    public int ID;
    private int Level;
    private String Name;
    private int ParentID;
    /**
     * SubOrgs and Users stay null until they are set, because neither constructor creates them.
     */
    private List<HqOrganization> SubOrgs;
    private List<? extends HqUserBase> Users;

    public final String getDesc() {
        return this.Desc;
    }

    public final int getID() {
        return this.ID;
    }

    public final int getLevel() {
        return this.Level;
    }

    public final String getName() {
        return this.Name;
    }

    public final int getParentID() {
        return this.ParentID;
    }

    public final List<HqOrganization> getSubOrgs() {
        return this.SubOrgs;
    }

    public final List<HqUserBase> getUsers() {
        // This is an unchecked cast of the stored wildcard list. It returns the same list object
        // that was passed to setUsers, typed as HqUserBase.
        return (List<HqUserBase>) this.Users;
    }

    public final void setDesc(String str) {
        this.Desc = str;
    }

    public final void setID(int i) {
        this.ID = i;
    }

    public final void setLevel(int i) {
        this.Level = i;
    }

    public final void setName(String str) {
        this.Name = str;
    }

    public final void setParentID(int i) {
        this.ParentID = i;
    }

    public final void setSubOrgs(List<HqOrganization> list) {
        this.SubOrgs = list;
    }

    public final void setUsers(List<? extends HqUserBase> list) {
        this.Users = list;
    }

    public HqOrganization(int iD, int parentId, String name) {
        this.Desc = "";
        this.Name = "";
        this.ID = iD;
        this.ParentID = parentId;
        this.Name = name;
    }

    public HqOrganization() {
        this.Desc = "";
        this.Name = "";
    }
}
