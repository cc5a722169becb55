/*
 * Tutor file that also tracks its page count, which starts at one.
 */
package com.talrara.microclasslive.controls;

public final class HqWhiteboard extends HqTutorFile {
	public final int getPageCount() {
		return PageCount;
	}

	public final void setPageCount(int value) {
		PageCount = value;
	}

	public int PageCount;

	public HqWhiteboard() {
		PageCount = 1;
	}
}
