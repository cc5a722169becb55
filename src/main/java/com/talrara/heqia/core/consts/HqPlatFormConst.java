/*
 * Names three broadcast actions for group removal, group rename and user change, reachable both as
 * static fields and through Companion getters.
 */
package com.talrara.heqia.core.consts;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class HqPlatFormConst {
    /**
     * These fields are static but not final, so any code may reassign them. The getters then
     * return whatever value is current.
     */
    public static String BROADCAST_GROUP_REMOVE = "group_removed";
    public static String BROADCAST_GROUP_RENAME = "group_rename";
    public static String BROADCAST_USER_CHANGED = "user_changed";
    public static final HqPlatFormConst.Companion Companion = new HqPlatFormConst.Companion((DefaultConstructorMarker) null);

    /**
     * Each getter reads the outer static field on every call.
     */
    public static final class Companion {
        public final String getBROADCAST_GROUP_REMOVE() {
            return HqPlatFormConst.BROADCAST_GROUP_REMOVE;
        }

        public final String getBROADCAST_GROUP_RENAME() {
            return HqPlatFormConst.BROADCAST_GROUP_RENAME;
        }

        public final String getBROADCAST_USER_CHANGED() {
            return HqPlatFormConst.BROADCAST_USER_CHANGED;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
