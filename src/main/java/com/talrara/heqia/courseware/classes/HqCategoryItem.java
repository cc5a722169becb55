/*
 * Pairs a category label with an integer count; the name starts empty and both the constructor and
 * setName reject null.
 */
package com.talrara.heqia.courseware.classes;

import kotlin.jvm.internal.Intrinsics;

public final class HqCategoryItem {
    private String Name = "";
    private int Count;

    public final String getName() {
        return this.Name;
    }

    public final void setName(String name) {
        Intrinsics.checkParameterIsNotNull(name, "<set-?>");
        this.Name = name;
    }

    public final int getCount() {
        return this.Count;
    }

    public final void setCount(int count) {
        this.Count = count;
    }

    /**
     * Name and count are stored as given, with no range check on count, so a negative count is
     * accepted.
     */
    public HqCategoryItem(String name, int count) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.Name = name;
        this.Count = count;
    }
}
