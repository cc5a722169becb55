/*
 * Holds a named action entry with a title and an integer icon resource id, and does nothing beyond
 * getting and setting these three values.
 */
package com.talrara.heqia.base;

public final class HqAction extends HqObject {
    private int IconRes;
    private String Name;
    private String Title;

    /**
     * Name and Title start empty rather than null, while IconRes keeps the int default of 0 until
     * setIconRes is called.
     */
    public HqAction() {
        this.Name = "";
        this.Title = "";
    }

    public final int getIconRes() {
        return this.IconRes;
    }

    public final String getName() {
        return this.Name;
    }

    public final String getTitle() {
        return this.Title;
    }

    public final void setIconRes(int i) {
        this.IconRes = i;
    }

    public final void setName(String str) {
        this.Name = str;
    }

    public final void setTitle(String str) {
        this.Title = str;
    }
}
