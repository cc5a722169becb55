/*
 * Builds an object of a given class from an org.json JSONObject by reflection, matching each
 * public instance field by name to a JSON key. Handled field types are String, int, boolean, Date,
 * double, float and long, arrays of these or of QhObject subclasses, and nested QhObject
 * subclasses. Nested objects and QhObject array elements are built by recursive calls to FromJson
 * with their own class. Date strings are read through one static formatter shared by every call.
 */
package com.melnoto.qhnote.Utils;

import com.melnoto.qhnote.Bean.QhObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class QhJsonUtils {
    /**
     * Used for both single Date fields and Date array elements; a string in any other layout makes
     * parse throw.
     */
    private static SimpleDateFormat FDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @SuppressWarnings("unchecked")
    public static <T> T FromJson(Class<T> cls, JSONObject pJsonObject)
    {
        Object  RObject = null;
        try
        {
            // newInstance needs an accessible no-arg constructor; if it fails, the outer catch
            // prints the trace and null is returned.
            RObject = cls.newInstance();
            // getFields returns only public fields, inherited ones included, so non-public fields
            // are never filled.
            Field[] Fields = RObject.getClass().getFields();
            for (Field field : Fields)
            {
                if(Modifier.isStatic(field.getModifiers()))
                    continue;
                try
                {
                    String Name = field.getName();
                    Class<?> FieldClazz = field.getType();
                    // Fields with these three Parcelable-style names are left untouched even when
                    // they are not static.
                    if((!Name.equals("CONTENTS_FILE_DESCRIPTOR")) && (!Name.equals("CREATOR")) && (!Name.equals("PARCELABLE_WRITE_RETURN_VALUE")))
                    {
                        // isNull is true both for a missing key and for a JSON null, and both
                        // cases take the default branch below.
                        if(!pJsonObject.isNull(Name)) {
                            if(FieldClazz == String.class)
                            {
                                String txt = pJsonObject.getString(Name);
                                // The literal text null is stored as an empty string, the same
                                // value a missing String field gets.
                                if(txt.equals("null"))
                                    field.set(RObject,"");
                                else
                                    field.set(RObject,txt);
                            }
                            else if(FieldClazz == int.class)
                                field.set(RObject,pJsonObject.getInt(Name));
                            else if(FieldClazz == boolean.class)
                                field.set(RObject, pJsonObject.getBoolean(Name));
                            else if(FieldClazz == java.util.Date.class)
                            {
                                String TimeString = pJsonObject.getString(Name);
                                try {
                                    // An unparsable date is swallowed here, leaving the field at
                                    // whatever value the constructor set.
                                    field.set(RObject,FDateFormat.parse(TimeString));
                                } catch (Exception e) {
                                }
                            }
                            else if(FieldClazz == double.class)
                                field.set(RObject,pJsonObject.getDouble(Name));
                            else if(FieldClazz == float.class)
                                field.set(RObject,(float)pJsonObject.getDouble(Name));
                            else if(FieldClazz == long.class)
                                field.set(RObject,pJsonObject.getLong(Name));
                            else if(FieldClazz.isArray())
                            {
                                JSONArray rArray = pJsonObject.getJSONArray(Name);
                                Class<?> ArryaCls = FieldClazz.getComponentType();
                                Object rtnArray = Array.newInstance(ArryaCls,rArray.length());
                                for(int i = 0;i<rArray.length();i++)
                                {
                                    // A cast such as (String) or (Integer) on a mismatched element
                                    // throws, which abandons the whole array and leaves the field
                                    // unset through the per-field catch.
                                    Object ele = rArray.get(i);
                                    if(ArryaCls == String.class)
                                        Array.set(rtnArray,i,(String)ele);
                                    else if(ArryaCls == int.class)
                                        Array.set(rtnArray,i,(Integer)ele);
                                    else if(ArryaCls == boolean.class)
                                        Array.set(rtnArray, i, (Boolean) ele);
                                    else if(ArryaCls == java.util.Date.class)
                                    {
                                        String TimeString = (String)ele;
                                        Array.set(rtnArray, i, FDateFormat.parse(TimeString));
                                    }
                                    // JSON numbers arrive as Integer, Long or Double, so convert through Number
                                    else if(ArryaCls == double.class)
                                        Array.set(rtnArray,i,((Number)ele).doubleValue());
                                    else if(ArryaCls == float.class)
                                        Array.set(rtnArray,i,((Number)ele).floatValue());
                                    else if(ArryaCls == long.class)
                                        Array.set(rtnArray,i,((Number)ele).longValue());
                                    else if(QhObject.class.isAssignableFrom(ArryaCls))
                                        Array.set(rtnArray,i,FromJson(ArryaCls,(JSONObject)ele));
                                    else
                                        Array.set(rtnArray,i,null);

                                }
                                // The array is assigned only after every element has converted, so
                                // the field never holds a half-filled array.
                                field.set(RObject, rtnArray);
                            }
                            else if(QhObject.class.isAssignableFrom(FieldClazz))
                                field.set(RObject,FromJson(FieldClazz,pJsonObject.getJSONObject(Name)));
                        }
                        else
                        {
                            // Field.set widens the boxed Integer 0 for the double, long and float
                            // fields; other types get false, an empty String or null.
                            if((FieldClazz == int.class) || (FieldClazz == double.class) || (FieldClazz == long.class)|| (FieldClazz == float.class))
                                field.set(RObject,0);
                            else if(FieldClazz == boolean.class)
                                field.set(RObject,false);
                            else if(FieldClazz == String.class)
                                field.set(RObject,"");
                            else
                                field.set(RObject,null);
                        }
                    }
                }catch (Exception e) {
                    // A failure in one field is printed and skipped, so the remaining fields are
                    // still filled.
                    e.printStackTrace();
                }
            }
            return (T)RObject;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when construction failed; otherwise the instance, possibly with some fields
        // left unset.
        return (T)RObject;
    }
}
