/*
 * Student user record adding a work status that is required at construction and can be changed
 * later.
 */
package com.talrara.apps.homework.classes;

import com.talrara.heqia.base.HqUserBase;

public final class HqStudent extends HqUserBase {
	private int WorkStatus;

	public final int getWorkStatus() {
		return this.WorkStatus;
	}

	public final void setWorkStatus(int workStatus) {
		this.WorkStatus = workStatus;
	}

	public HqStudent(int WorkStatus) {
		this.WorkStatus = WorkStatus;
	}
}
