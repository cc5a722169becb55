/*
 * Gives the data classes a Serializable base and a reflective way to turn chosen fields into a
 * JSONObject that is tagged under "$Type" with the simple class name.
 */
package com.talrara.heqia.base;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HqObject implements Serializable {
    // Serializes the named fields via reflection; fields that cannot be read are skipped.
    public final JSONObject ToJsonObject(List<String> list) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("$Type", getClass().getSimpleName());
        for (String str : list) {
            try {
                // getDeclaredField finds only fields declared on the runtime class itself.
                // Inherited fields, such as HqAppBase's fields on a subclass instance, throw
                // NoSuchFieldException, and the catch below skips them.
                Field declaredField = getClass().getDeclaredField(str);
                if (declaredField != null) {
                    declaredField.setAccessible(true);
                    jSONObject.put(str, declaredField.get(this));
                }
            } catch (Exception e) {
            }
        }
        return jSONObject;
    }
}
