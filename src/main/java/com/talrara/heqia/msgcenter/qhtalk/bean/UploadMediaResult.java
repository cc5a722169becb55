/*
 * Plain holder for an uploaded file's name, address and size, all strings that stay null until
 * set.
 */
package com.talrara.heqia.msgcenter.qhtalk.bean;

public class UploadMediaResult {
	private String FileName;
	private String fileAddress;
	private String size;

	public String getFileAddress() {
		return fileAddress;
	}

	public String getFileName() {
		return FileName;
	}

	public String getSize() {
		return size;
	}

	public void setFileAddress(String fileAddress) {
		this.fileAddress = fileAddress;
	}

	public void setFileName(String fileName) {
		// Writes the capitalized field without this, which works because the parameter differs in
		// case.
		FileName = fileName;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
