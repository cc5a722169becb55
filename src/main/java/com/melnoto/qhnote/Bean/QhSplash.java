/*
 * Plain holder of a public expiry Date and a File string.
 */
package com.melnoto.qhnote.Bean;

import java.util.Date;

public class QhSplash extends QhObject {
	public Date Expired;
	public String File;
}
