/*
 * Question entry built on the homework base, holding the question text, an answer path and time,
 * the asking user's ID and name, and a status. Setting the user name runs an optional callback.
 */
package com.talrara.apps.homework.classes;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class HqQuestion extends HqHomeworkBase {

    public String Content = "";
    private String AnswerTime = "";
    public String AnswerPath = "";
    private String User = "", UserName = "";
    /**
     * Marked transient, so default Java serialization leaves it out.
     */
    private transient Function0<Unit> OnStudentChanged;
    /**
     * 0 until set. HqQuestionAdapter hides its status panel only for 0.
     */
    public int Status = 0;


    public final String getContent() {
        return this.Content;
    }

    public final void setContent(String content) {
        // Each setter here throws on null before assigning, so these fields never become null
        // through setters. The public fields can still be assigned null directly.
        Intrinsics.checkParameterIsNotNull(content, "<set-?>");
        this.Content = content;
    }

    public final String getAnswerTime() {
        return this.AnswerTime;
    }

    public final void setAnswerTime(String answerTime) {
        Intrinsics.checkParameterIsNotNull(answerTime, "<set-?>");
        this.AnswerTime = answerTime;
    }

    public final String getAnswerPath() {
        return this.AnswerPath;
    }

    public final void setAnswerPath(String answerPath) {
        Intrinsics.checkParameterIsNotNull(answerPath, "<set-?>");
        this.AnswerPath = answerPath;
    }

    public final String getUser() {
        return this.User;
    }

    public final void setUser(String user) {
        Intrinsics.checkParameterIsNotNull(user, "<set-?>");
        this.User = user;
    }

    public final String getUserName() {
        return this.UserName;
    }

    public final void setUserName(String value) {
        // Only setUserName runs the callback. setUser changes the ID without notifying it.
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.UserName = value;
        // The callback runs synchronously after the new name is stored.
        if (this.OnStudentChanged != null) {
            OnStudentChanged.invoke();
        }
    }

    public final Function0<Unit> getOnStudentChanged() {
        return this.OnStudentChanged;
    }

    public final void setOnStudentChanged(Function0<Unit> onStudentChanged) {
        this.OnStudentChanged = onStudentChanged;
    }

    public final int getStatus() {
        return this.Status;
    }

    public final void setStatus(int status) {
        this.Status = status;
    }


}
