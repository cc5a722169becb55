/*
 * Homework entry that adds a name, due date, target org and user lists, teacher name, work status
 * and sign flag to the shared homework base. Setting the teacher name runs an optional callback,
 * so a listener can react once the name has been filled in.
 */
package com.talrara.apps.homework.classes;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public class HqHomeWork extends HqHomeworkBase {
	public int    Count;
	/**
	 * Strings and lists start as empty values rather than null, but their public fields and
	 * setters can still replace them with null.
	 */
	public String Name = "";
	public String EndDate = "";
	public ArrayList<String> Orgs = new ArrayList();
	public ArrayList<String> Users = new ArrayList();
	private String  TeacherName = "";
	/**
	 * -1 until set. HqHomeworkAdapter shows its status panel only when this is 1.
	 */
	public int     WorkStatus = -1;
	public boolean NeedSign;
	/**
	 * Callback run by setTeacherName after each assignment. It is not run when the field is
	 * changed in any other way.
	 */
	private Function0<Unit> OnTeacherNameReady;

	public final int getCount() {
		return this.Count;
	}

	public final void setCount(int count) {
		this.Count = count;
	}

	public final String getName() {
		return this.Name;
	}

	public final void setName(String name) {
		this.Name = name;
	}

	public final String getEndDate() {
		return this.EndDate;
	}

	public final void setEndDate(String endDate) {
		this.EndDate = endDate;
	}

	public final ArrayList<String> getOrgs() {
		return this.Orgs;
	}

	public final void setOrgs(ArrayList<String> orgs) {
		this.Orgs = orgs;
	}

	public final ArrayList<String> getUsers() {
		return this.Users;
	}

	public final void setUsers(ArrayList<String> users) {
		this.Users = users;
	}

	public final String getTeacherName() {
		return this.TeacherName;
	}

	public final void setTeacherName(String value) {
		// A null value throws here, before the field or the callback is touched.
		Intrinsics.checkParameterIsNotNull(value, "value");
		this.TeacherName = value;
		// The callback runs synchronously on the caller's thread, after the new name is stored, so
		// it can read it back through getTeacherName.
		if (this.OnTeacherNameReady != null) {
			OnTeacherNameReady.invoke();
		}
	}

	public final int getWorkStatus() {
		return this.WorkStatus;
	}

	public final void setWorkStatus(int workStatus) {
		this.WorkStatus = workStatus;
	}

	public final boolean getNeedSign() {
		return this.NeedSign;
	}

	public final void setNeedSign(boolean needSign) {
		this.NeedSign = needSign;
	}

	public final Function0<Unit> getOnTeacherNameReady() {
		return this.OnTeacherNameReady;
	}

	public final void setOnTeacherNameReady(Function0<Unit> onTeacherNameReady) {
		// Passing null turns the notification off.
		this.OnTeacherNameReady = onTeacherNameReady;
	}
}
