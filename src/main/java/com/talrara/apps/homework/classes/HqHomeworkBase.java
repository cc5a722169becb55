/*
 * Base record shared by homework and question entries: ID, company and teacher IDs, creation time,
 * attached files and a thumbnail path.
 */
package com.talrara.apps.homework.classes;

import com.talrara.heqia.base.HqObject;

import java.util.ArrayList;
import java.util.List;

public class HqHomeworkBase extends HqObject {
	public int    ID;
	/**
	 * Company and Teacher stay at -1 until they are set.
	 */
	private int    Company = -1;
	private int    Teacher = -1;
	private String AddTime = "";
	/**
	 * Files starts as an empty list, so it can be iterated before any are set.
	 */
	public List<HqAttachment> Files = (List) (new ArrayList());
	/**
	 * An empty Thumb makes HqHomeworkAdapter show its default image.
	 */
	public String Thumb = "";

	public final int getID() {
		return this.ID;
	}

	public final void setID(int id) {
		this.ID = id;
	}

	public final int getCompany() {
		return this.Company;
	}

	public final void setCompany(int company) {
		this.Company = company;
	}

	public final int getTeacher() {
		return this.Teacher;
	}

	public final void setTeacher(int teacher) {
		this.Teacher = teacher;
	}

	public final String getAddTime() {
		return this.AddTime;
	}

	public final void setAddTime(String addTime) {
		this.AddTime = addTime;
	}

	public final List<HqAttachment> getFiles() {
		return this.Files;
	}

	public final void setFiles(List<HqAttachment> files) {
		// The list reference is replaced, not copied, so later changes to the caller's list show
		// up here.
		this.Files = files;
	}

	public final String getThumb() {
		return this.Thumb;
	}

	public final void setThumb(String thumb) {
		this.Thumb = thumb;
	}
}
