/*
 * Holds the broadcast action string sent when course ware is published. Java callers can read the
 * static field directly, and Kotlin-style callers reach it through the Companion getter. The field
 * is a non-final static, so it can be reassigned.
 */
package com.talrara.heqia.courseware.utils;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class HqCourseWareConsts {

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
	this();
}

		public final String getBROADCAST_ACTION_COURSEWARE_PUBLISHED() {
	return BROADCAST_ACTION_COURSEWARE_PUBLISHED;
}
	}

	public static final Companion Companion;
	public static String BROADCAST_ACTION_COURSEWARE_PUBLISHED = "broadcast_action_courseware_published";

	static {
		Companion = new Companion(null);
}
}
