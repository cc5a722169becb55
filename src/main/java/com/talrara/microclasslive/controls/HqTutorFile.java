/*
 * Data holder for a tutoring document: id, name, status, current page and a list of image strings,
 * each kept in a public field that its getter and setter also read and write.
 */
package com.talrara.microclasslive.controls;

import java.util.ArrayList;

public class HqTutorFile {
	public final int getCurrPage() {
		return CurrPage;
	}

	public final int getID() {
		return ID;
	}

	public final ArrayList<String> getImageList() {
		return ImageList;
	}

	public final String getName() {
		return Name;
	}

	public final int getStatus() {
		return Status;
	}

	public final void setCurrPage(int value) {
		CurrPage = value;
	}

	public final void setID(int value) {
		ID = value;
	}

	public final void setImageList(ArrayList<String> value) {
		ImageList = value;
	}

	public final void setName(String value) {
		Name = value;
	}

	public final void setStatus(int value) {
		Status = value;
	}

	public int CurrPage;

	public int ID;

	public ArrayList<String> ImageList;

	public String Name;

	public int Status;

	public HqTutorFile() {
		// Name starts empty, not null; ImageList stays null until set.
		Name = "";
	}
}
