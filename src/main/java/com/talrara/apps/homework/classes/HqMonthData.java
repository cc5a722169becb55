/*
 * Holds a single date string, empty until set.
 */
package com.talrara.apps.homework.classes;

public final class HqMonthData {
	private String Date = "";

	public final String getDate() {
		return this.Date;
	}

	public final void setDate(String date) {
		this.Date = date;
	}
}
