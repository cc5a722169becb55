/*
 * Describes one courseware item: text fields, size and time numbers, a local save path, an owner
 * number and an author. Every String field starts as an empty string and its setter rejects null,
 * while the author may be null. Assigning an author fires the optional OnAuthorChanged callback,
 * letting a listener react to the change.
 */
package com.talrara.heqia.courseware.classes;

import com.talrara.heqia.base.HqObject;
import com.talrara.heqia.base.HqUserBase;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public class HqCourseWare extends HqObject {
    /**
     * The empty defaults mean a freshly built object never returns null from the String getters.
     */
    private String Name = "";
    private String Icon = "";
    private String Subject = "";
    private String Grade = "";
    private String Desc = "";
    private long Size;
    private long Time;
    private String SaveFilePath = "";
    private HqUserBase Author;
    private int Owner;
    /**
     * Marked transient, so Java serialization leaves the callback out and a restored object starts
     * with no listener.
     */
    private transient Function0<Unit> OnAuthorChanged;

    public final String getName() {
        return this.Name;
    }

    public final void setName(String name) {
        Intrinsics.checkParameterIsNotNull(name, "<set-?>");
        this.Name = name;
    }

    public final String getIcon() {
        return this.Icon;
    }

    public final void setIcon(String icon) {
        Intrinsics.checkParameterIsNotNull(icon, "<set-?>");
        this.Icon = icon;
    }

    public final String getSubject() {
        return this.Subject;
    }

    public final void setSubject(String subject) {
        Intrinsics.checkParameterIsNotNull(subject, "<set-?>");
        this.Subject = subject;
    }

    public final String getGrade() {
        return this.Grade;
    }

    public final void setGrade(String grade) {
        Intrinsics.checkParameterIsNotNull(grade, "<set-?>");
        this.Grade = grade;
    }

    public final String getDesc() {
        return this.Desc;
    }

    public final void setDesc(String desc) {
        Intrinsics.checkParameterIsNotNull(desc, "<set-?>");
        this.Desc = desc;
    }

    public final long getSize() {
        return this.Size;
    }

    public final void setSize(long size) {
        this.Size = size;
    }

    public final long getTime() {
        return this.Time;
    }

    public final void setTime(long time) {
        this.Time = time;
    }

    public final String getSaveFilePath() {
        return this.SaveFilePath;
    }

    public final void setSaveFilePath(String saveFilePath) {
        Intrinsics.checkParameterIsNotNull(saveFilePath, "<set-?>");
        this.SaveFilePath = saveFilePath;
    }

    public final HqUserBase getAuthor() {
        return this.Author;
    }

    public final void setAuthor(HqUserBase author) {
        // The author is stored before the callback runs, so a listener reading getAuthor sees the
        // new value; the callback fires on every call, even when the same author is set again.
        this.Author = author;
        Function0<Unit> onAuthorChanged = this.OnAuthorChanged;
        if (onAuthorChanged != null) {
            onAuthorChanged.invoke();
        }

    }

    public final int getOwner() {
        return this.Owner;
    }

    public final void setOwner(int owner) {
        this.Owner = owner;
    }

    public final Function0<Unit> getOnAuthorChanged() {
        return this.OnAuthorChanged;
    }

    public final void setOnAuthorChanged(Function0<Unit> onAuthorChanged) {
        this.OnAuthorChanged = onAuthorChanged;
    }
}
