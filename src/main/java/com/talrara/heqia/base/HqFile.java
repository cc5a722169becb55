/*
 * Describes a file or folder entry with an id, name, icon, size, creation time text and an int
 * type, where type 0 marks a folder.
 */
package com.talrara.heqia.base;

public class HqFile extends HqObject {
    private String CreateTime;
    /**
     * ID, Icon, Name and Type are public fields as well as having accessors, so direct writes to
     * them bypass the setters.
     */
    public int ID;
    public String Icon;
    public String Name;
    private long Size;
    public int Type;

    public final String getCreateTime() {
        return this.CreateTime;
    }

    public final int getID() {
        return this.ID;
    }

    public final String getIcon() {
        return this.Icon;
    }

    /**
     * Type defaults to 0, so a new HqFile reports true here until setType gives it another value.
     * For example, setType(1) makes this return false.
     */
    public final boolean getIsFolder() {
        return this.Type == 0;
    }

    public final String getName() {
        return this.Name;
    }

    public final long getSize() {
        return this.Size;
    }

    public final int getType() {
        return this.Type;
    }

    public final void setCreateTime(String str) {
        this.CreateTime = str;
    }

    public final void setID(int i) {
        this.ID = i;
    }

    public final void setIcon(String str) {
        this.Icon = str;
    }

    public final void setName(String str) {
        this.Name = str;
    }

    public final void setSize(long j) {
        this.Size = j;
    }

    public final void setType(int i) {
        this.Type = i;
    }

    public HqFile(int iD) {
        this.CreateTime = "";
        this.Name = "";
        this.Icon = "";
        this.ID = iD;
    }

    public HqFile() {
        this.CreateTime = "";
        this.Name = "";
        this.Icon = "";
    }
}
