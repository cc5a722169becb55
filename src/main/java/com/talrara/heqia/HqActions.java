/*
 * Keeps action name strings as static fields and reads them out through a Kotlin-style Companion
 * singleton with one getter per name. The getters read the fields at each call, and most fields
 * are public and non-final, so a reassignment anywhere changes what every later getter call
 * returns. The bluetooth name is private and can be reached only through its getter, while the
 * broadcast permission is a compile-time constant with no getter at all.
 */
package com.talrara.heqia;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Action strings for platform services, activities and broadcasts, read through the Companion
 * getters, and the permission that guards the app's own broadcasts.
 */
public final class HqActions {
    /**
     * Created once when the class initializes, through the marker constructor, since the
     * no-argument one is private.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    public static String HEQIA_BACKGROUND_TASK_SERVICE = "heqia.core.hqbackgroundtaskservice";
    /**
     * Private, unlike the other names, so getHEQIA_BLUETOOTH_SERVICE is the only way to read it.
     */
    private static String HEQIA_BLUETOOTH_SERVICE = "heqia.common.bleservice";
    public static String HEQIA_EEOPTIONS_SERVICE = "heqia.core.hqeeoptionsservice";
    public static String HEQIA_NETDISK_SELECT_FILES = "heqia.apps.netdisk.selectfiles";
    public static String HEQIA_NETDISK_SERVICE = "heqia.apps.netdisk_service";
    public static String HEQIA_PLATFORM_APP_EVENTLIST_ACTIVITY = "heqia.core.appevents";
    public static String HEQIA_PLATFORM_SELECT_DESIGNATED_USERS = "heqia.core.selectdesignateduser";
    public static String HEQIA_PLATFORM_SELECT_USERS = "heqia.core.selectcontact";
    public static String HEQIA_PLATFORM_SERVICE = "heqia.core.hqplatformservice";
    public static String HEQIA_PLATFORM_USERINFO_ACTIVITY = "heqia.core.userinfo";
    public static String BROADCAST_RECEIVED_APP_EVENT = "broadcast_received_app_event";
    public static String HEQIA_USER_ACTION_PERFORMED = "heqia.useraction.performed";
    /**
     * Signature permission the app declares and holds; its receivers of its own broadcasts require
     * it of the sender.
     */
    public static final String BROADCAST_PERMISSION = "com.talrara.heqia.permission.BROADCAST";

    public static final class Companion {
        private Companion() {
        }

        /**
         * Public entry that only delegates to the private constructor; the marker argument is
         * ignored, so null is accepted.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Each getter returns the current static field value rather than a copy taken at startup.
         */
        public final String getBROADCAST_RECEIVED_APP_EVENT() {
            return HqActions.BROADCAST_RECEIVED_APP_EVENT;
        }

        public final String getHEQIA_BACKGROUND_TASK_SERVICE() {
            return HqActions.HEQIA_BACKGROUND_TASK_SERVICE;
        }

        public final String getHEQIA_BLUETOOTH_SERVICE() {
            return HqActions.HEQIA_BLUETOOTH_SERVICE;
        }

        public final String getHEQIA_EEOPTIONS_SERVICE() {
            return HqActions.HEQIA_EEOPTIONS_SERVICE;
        }

        public final String getHEQIA_NETDISK_SELECT_FILES() {
            return HqActions.HEQIA_NETDISK_SELECT_FILES;
        }

        public final String getHEQIA_NETDISK_SERVICE() {
            return HqActions.HEQIA_NETDISK_SERVICE;
        }

        public final String getHEQIA_PLATFORM_APP_EVENTLIST_ACTIVITY() {
            return HqActions.HEQIA_PLATFORM_APP_EVENTLIST_ACTIVITY;
        }

        public final String getHEQIA_PLATFORM_SELECT_DESIGNATED_USERS() {
            return HqActions.HEQIA_PLATFORM_SELECT_DESIGNATED_USERS;
        }

        public final String getHEQIA_PLATFORM_SELECT_USERS() {
            return HqActions.HEQIA_PLATFORM_SELECT_USERS;
        }

        public final String getHEQIA_PLATFORM_SERVICE() {
            return HqActions.HEQIA_PLATFORM_SERVICE;
        }

        public final String getHEQIA_PLATFORM_USERINFO_ACTIVITY() {
            return HqActions.HEQIA_PLATFORM_USERINFO_ACTIVITY;
        }

        public final String getHEQIA_USER_ACTION_PERFORMED() {
            return HqActions.HEQIA_USER_ACTION_PERFORMED;
        }
    }
}
