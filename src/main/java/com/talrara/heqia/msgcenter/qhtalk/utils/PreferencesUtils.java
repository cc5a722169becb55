/*
 * Reads and writes strings, ints, booleans and string-to-string maps in the single private
 * SharedPreferences file named by QHTALK. Getters fall back to "", 0 or false for an absent key,
 * and maps are stored as one JSON object string that is parsed back on read. Every write commits
 * synchronously, and clearSharePre empties the whole file.
 */
package com.talrara.heqia.msgcenter.qhtalk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesUtils {

	/**
	 * Not final: reassigning it makes every method here use a different file.
	 */
	public static String QHTALK = "qhtalk";

	/**
	 * 获取保存的信息
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getSharePreStr(Context context,String key) {
		return context.getSharedPreferences(QHTALK, Activity.MODE_PRIVATE).getString(key,"");
	}
	/**

	 * 获取保存的信息
	 * @param context
	 * @param key
	 * @return
	 */
	public static Map<String,String> getSharePreMap(Context context,String key) {
		// An absent key yields "", which JSONObject rejects, so the method returns null. A stored
		// "{}" yields an empty map, and {"a":1} yields a -> "1" because getString converts the
		// number to text.
		String str=context.getSharedPreferences(QHTALK, Activity.MODE_PRIVATE).getString(key,"");
		Map<String,String> map = null;
		try {
			JSONObject json = new JSONObject(str);
			map = new HashMap<String, String>();
			JSONArray jsonArray = json.names();
			if(jsonArray!=null){
				for(int i=0;i<jsonArray.length();i++){
					String keys=jsonArray.getString(i);
					String values = json.getString(keys);
					map.put(keys, values);
				}
			}
		} catch (JSONException e) {
			// Callers must treat null (missing or malformed text) separately from an empty map.
			map = null;
		}
		return map;
	}
	/**
	 * 获取保存的信息
	 * @param context
	 * @param key
	 * @return
	 */
	public static int getSharePreInt(Context context,String key) {
		return context.getSharedPreferences(QHTALK, Activity.MODE_PRIVATE).getInt(key,0);
	}

	/**
	 * 获取保存的信息
	 * @param context
	 * @param key
	 * @return
	 */
	public static boolean getSharePreBoolean(Context context,String key) {
		return context.getSharedPreferences(QHTALK, Activity.MODE_PRIVATE).getBoolean(key,false);
	}

	public static void putSharePre(Context context,String key,String value) {
		context.getSharedPreferences(QHTALK, Activity.MODE_PRIVATE).edit().putString(key,value).commit();
	}

	public static void putSharePre(Context context,String key,Boolean value) {
		context.getSharedPreferences(QHTALK, Activity.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	public static void putSharePre(Context context,String key,int value) {
		context.getSharedPreferences(QHTALK, Activity.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static void putSharePreMap(Context context,String key, Map<String, String> map) {
		SharedPreferences prefs = context.getSharedPreferences(QHTALK, Activity.MODE_PRIVATE);
		Iterator<Entry<String, String>> i=map.entrySet().iterator();
		JSONObject json = new JSONObject();
		while(i.hasNext()){
			Entry<String, String> entry = i.next();
			try {
				// put with a null value removes the key instead of storing it, and a null key
				// throws JSONException; that exception is swallowed, so the entry is skipped.
				json.put(entry.getKey(),entry.getValue());
			} catch (JSONException e) {
			}
		}
		Editor editor = prefs.edit();
		// Replaces the whole stored string, so entries from an earlier map under this key are not
		// merged.
		editor.putString(key, json.toString());
		editor.commit();
	}

	public static void clearSharePre(Context context){
		try {
			context.getSharedPreferences(QHTALK, Activity.MODE_PRIVATE).edit().clear().commit();
		} catch (Exception e) {}
	}

}
