/*
 * Groups two lists of category items, one for grades and one for subjects. Both start null until
 * set, and the getters hand back the stored lists themselves, so changes through them affect this
 * object.
 */
package com.talrara.heqia.courseware.classes;

import java.util.ArrayList;

public final class HqCourseCategory {
    private ArrayList<HqCategoryItem> Grades;
    private ArrayList<HqCategoryItem> Subjects;

    public final ArrayList<HqCategoryItem> getGrades() {
        return this.Grades;
    }

    public final void setGrades(ArrayList<HqCategoryItem> grades) {
        this.Grades = grades;
    }

    public final ArrayList<HqCategoryItem> getSubjects() {
        return this.Subjects;
    }

    public final void setSubjects(ArrayList<HqCategoryItem> subjects) {
        this.Subjects = subjects;
    }
}
