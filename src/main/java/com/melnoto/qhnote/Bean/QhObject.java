/*
 * Gives subclasses access to their public fields by reflection, by name or as a JSON object.
 */
package com.melnoto.qhnote.Bean;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.json.JSONObject;

public class QhObject implements Serializable {

	public Object GetValue(String name) {
		Class<?> c = this.getClass();
		
		try {
			Field f = c.getField(name);
			if (f != null)
				return f.get(this);
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	public JSONObject toJsonObject(String[] names) {
		JSONObject result = new JSONObject();
		// With no names given, only a public field called ID is tried; names with no matching
		// public field are skipped.
		if (names == null || names.length == 0)
			names = new String[] { "ID" };
		Class<?> cls = this.getClass();
		for (int i = 0; i < names.length; i++) {
			try {
				Field f = cls.getField(names[i]);
				if (f != null)
					result.put(names[i], f.get(this));
			} catch (Exception e) {
				continue;
			}
		}
		return result;
	}

}
