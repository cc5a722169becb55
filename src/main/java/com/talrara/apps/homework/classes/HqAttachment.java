/*
 * Attachment record holding an ID, a display name, a file path, a status and an image list.
 * Equality and hashing use only name, ID and file path, and the attachment adapter relies on this
 * to drop duplicate rows.
 */
package com.talrara.apps.homework.classes;

import com.talrara.heqia.base.HqObject;

import kotlin.jvm.internal.Intrinsics;

public final class HqAttachment extends HqObject {
	private String[] ImageList;
	public int    ID;
	public String Name;
	public String FilePath;
	/**
	 * Starts at 100 until set.
	 */
	private int Status = 100;

	public final String[] getImageList() {
		return this.ImageList;
	}

	public final void setImageList(String[] imageList) {
		this.ImageList = imageList;
	}

	public final int getID() {
		return this.ID;
	}

	public final void setID(int id) {
		this.ID = id;
	}

	public final String getName() {
		return this.Name;
	}

	public final void setName(String name) {
		this.Name = name;
	}

	public final String getFilePath() {
		return this.FilePath;
	}

	public final void setFilePath(String filePath) {
		this.FilePath = filePath;
	}

	public final int getStatus() {
		return this.Status;
	}

	public final void setStatus(int status) {
		this.Status = status;
	}

	@Override
	public int hashCode() {
		// A null Name or FilePath contributes 0. Each step multiplies by 31 and adds the next
		// field, so the hash agrees with equals over the same three fields.
		int result = this.Name != null ? this.Name.hashCode() : 0;
		result = 31 * result + Integer.valueOf(this.ID).hashCode();
		result = 31 * result + (this.FilePath != null ? this.FilePath.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Status and ImageList are ignored. A null FilePath matches only another null FilePath,
		// and names are compared null-aware through Intrinsics.areEqual.
		if (obj == null) {
			return false;
		} else if (!(obj instanceof HqAttachment)) {
			return false;
		} else if (this.FilePath == null) {
			return ((HqAttachment) obj)
					.FilePath == null && Intrinsics.areEqual(((HqAttachment) obj)
					.Name, this.Name) && ((HqAttachment) obj).ID == this.ID;

		} else {
			return Intrinsics
					.areEqual(((HqAttachment) obj).Name, this.Name) && ((HqAttachment) obj).ID == this.ID && Intrinsics
					.areEqual(this.FilePath, ((HqAttachment) obj).FilePath);

		}
	}
}
