/*
 * Starts asynchronous HTTP transfers and reports each outcome through IQhAPICallEvent; every
 * method builds a fresh TTommHttpDownloader or TTommHttpUploader, registers one listener for a
 * single completion event type, then starts the transfer, so the listener runs later. The JSON
 * handlers expect an object with a boolean Result, a RetObject that is either an array or a single
 * value, and an ErrorMsg when Result is false. The requested class is stored on the transfer as
 * its tag, and the array branch reads it back to build a typed array. Elements of QhObject
 * subclasses are rebuilt through QhJsonUtils.FromJson. No state is shared between calls.
 */
package com.melnoto.qhnote.Api;

import com.melnoto.netcontrol.Http.ITommEvent;
import com.melnoto.netcontrol.Http.TTommHttpDownloader;
import com.melnoto.netcontrol.Http.TTommHttpUploader;
import com.melnoto.qhnote.Bean.QhObject;
import com.melnoto.qhnote.Utils.QhJsonUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QhApiCall {
    /**
     * Callback pair used by every method here; some response paths, such as a null or empty body,
     * end in neither call.
     */
    public interface IQhAPICallEvent<T> {
        void OnGetError(Exception ex);
        void OnGetResult(T result);
    }

    /**
     * OnGetResult receives Boolean true when the download succeeded, otherwise OnGetError receives
     * the event's error; callback is used without a null check, so it must be non-null.
     */
    public static void DownloadFile(String url, String localFilename, final IQhAPICallEvent callback) {
        TTommHttpDownloader tTommHttpDownloader = new TTommHttpDownloader();
        tTommHttpDownloader.AddTommEventListener(new ITommEvent() {
            @Override
            public String GetEventArgType() {
                // OnGetEvent casts the event to this type, so the name returned here must match
                // the class it casts to.
                return TTommHttpDownloader.TOnDownloadFileComplete.class.getSimpleName();
            }

            @Override
            public void OnGetEvent(Object sender, EventObject event) {
                TTommHttpDownloader.TOnDownloadFileComplete e = (TTommHttpDownloader.TOnDownloadFileComplete)event;
                Boolean result = e.IsSucess();
                if (result) {
                    callback.OnGetResult(result);
                } else {
                    callback.OnGetError(e.GetError());
                }
            }
        });
        // Headers are the http.agent system property and the default locale's toString, e.g.
        // "en_US" for Accept-Language.
        Map<String,String> FHeaderMap = new HashMap<String,String>();
        FHeaderMap.put("User-Agent",System.getProperty("http.agent"));
        FHeaderMap.put("Accept-Language", Locale.getDefault().toString());
        tTommHttpDownloader.DownloadFileAsync(url, localFilename,null, FHeaderMap);
    }

    /**
     * A null or empty body produces no callback; otherwise parse, conversion and callback
     * exceptions end in OnGetError, and a false Result becomes an Exception carrying ErrorMsg,
     * except "ReLogin", which is reported to neither callback method.
     */
    public static <T> void ExecuteApi(String apiUrl, final Class<?> clazz,  Map<String,String> params, final IQhAPICallEvent callback) {
        TTommHttpDownloader tTommHttpDownloader = new TTommHttpDownloader();
        // Only this method sets timeouts, at 5000 each; the other methods keep the downloader's
        // own values.
        tTommHttpDownloader.SetConnectionTimeOut(5000);
        tTommHttpDownloader.SetReadTimeOut(5000);
        // The listener recovers the class from the sender's tag in the array branch, and uses the
        // captured clazz in the single-value branch.
        tTommHttpDownloader.SetTag(clazz);
        tTommHttpDownloader.SetTag2(apiUrl);
        tTommHttpDownloader.AddTommEventListener(new ITommEvent() {
            @Override
            public String GetEventArgType() {
                return TTommHttpDownloader.TOnDownloadStringComplete.class.getSimpleName();
            }

            @Override
            public void OnGetEvent(Object sender, EventObject event) {
                TTommHttpDownloader.TOnDownloadStringComplete e = (TTommHttpDownloader.TOnDownloadStringComplete) event;
                String result = e.GetResult();

                TTommHttpDownloader d = (TTommHttpDownloader) sender;
                String s = d.GetTag2().toString();

                if (result != null) {
                    if (result.length() > 0) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            Boolean r = obj.getBoolean("Result");
                            if (r) {
                                // optJSONArray returns null when RetObject is missing or not an
                                // array; a missing RetObject then makes obj.get throw in the else
                                // branch, which ends in OnGetError.
                                if (obj.optJSONArray("RetObject") != null) {
                                    JSONArray arrays = obj.getJSONArray("RetObject");
                                    List<Object> listObject = new ArrayList<>();
                                    // With a null callback the array is skipped and nothing is
                                    // reported.
                                    if (callback != null) {
                                        Class cls = (Class)((TTommHttpDownloader) sender).GetTag();
                                        for(int i = 0; i < arrays.length(); i++) {
                                            // A QhObject element that fails FromJson is printed
                                            // and dropped, so the delivered array can be shorter
                                            // than the JSON one; other classes get raw JSON
                                            // values, and a mismatch such as String.class with
                                            // [1,2] makes toArray throw ArrayStoreException, which
                                            // reaches OnGetError.
                                            if (QhObject.class.isAssignableFrom(cls)){
                                                try {
                                                    Object value = QhJsonUtils.FromJson(cls, arrays.getJSONObject(i));
                                                    listObject.add(value);
                                                } catch (Exception JE) {
                                                    JE.printStackTrace();
                                                }
                                            } else {
                                                Object value = arrays.get(i);
                                                listObject.add(value);
                                            }
                                        }
                                        // The zero-length array fixes the component type for
                                        // toArray, e.g. three converted elements become a
                                        // cls-typed array of length 3; an empty list delivers this
                                        // zero-length array itself, never null.
                                        T[] results = (T[]) Array.newInstance(cls, 0);

                                        if (listObject.size() > 0) {
                                            callback.OnGetResult(listObject.toArray(results));
                                        } else {
                                            callback.OnGetResult(results);
                                        }
                                    }
                                } else {
                                    Object returnObject = obj.get("RetObject");
                                    // JSONObject.NULL prints as "null", so a JSON null and an
                                    // empty object "{}" both arrive as a null result.
                                    if (returnObject == null || returnObject.toString().equals("null") || returnObject.toString().equals("{}")) {
                                        returnObject = null;
                                    } else if (QhObject.class.isAssignableFrom(clazz)){
                                        returnObject = QhJsonUtils.FromJson(clazz, (JSONObject) returnObject);
                                    }
                                    callback.OnGetResult(returnObject);
                                }
                            } else {
                                String errorMessage = obj.getString("ErrorMsg");
                                if (!errorMessage.equals("ReLogin")) {
                                    callback.OnGetError(new Exception(errorMessage));
                                }
                            }
                        }
                        catch (Exception je) {
                            // This catch also receives exceptions thrown by callback.OnGetResult
                            // inside the try, so a throwing result handler can also see
                            // OnGetError.
                            je.printStackTrace();
                            callback.OnGetError(je);
                        }
                    }
                }
            }
        });

        tTommHttpDownloader.DownloadStringAsync(apiUrl, null, params);
    }

    /**
     * The body string goes to OnGetResult unparsed, possibly null or empty; this listener never
     * calls OnGetError, and clazz is only stored as the tag.
     */
    public static <T> void ExecuteApiData(String apiUrl, final Class<?> clazz, Map<String,String> params, final IQhAPICallEvent callback) {
        TTommHttpDownloader tTommHttpDownloader = new TTommHttpDownloader();
        tTommHttpDownloader.SetTag(clazz);
        tTommHttpDownloader.SetTag2(apiUrl);
        tTommHttpDownloader.AddTommEventListener(new ITommEvent() {
            @Override
            public String GetEventArgType() {
                return TTommHttpDownloader.TOnDownloadStringComplete.class.getSimpleName();
            }

            @Override
            public void OnGetEvent(Object sender, EventObject event) {
                TTommHttpDownloader.TOnDownloadStringComplete e = (TTommHttpDownloader.TOnDownloadStringComplete) event;
                String result = e.GetResult();

                TTommHttpDownloader d = (TTommHttpDownloader) sender;
                String s = d.GetTag2().toString();

                callback.OnGetResult(result);
            }
        });
        tTommHttpDownloader.DownloadStringAsync(apiUrl, null, params);
    }


    /**
     * Sends postbyte with the given headers and decodes the reply the same way as ExecuteApi,
     * without timeouts; the local cls inside the listener shadows this parameter but holds the
     * same class, since the tag is set from it.
     */
    public static <T> void ExecutePost(String apiUrl, byte[] postbyte, Map<String,String> headers, final Class<?> cls, final IQhAPICallEvent callback) {
        TTommHttpDownloader tTommHttpDownloader = new TTommHttpDownloader();
        tTommHttpDownloader.SetTag(cls);
        tTommHttpDownloader.SetTag2(apiUrl);
        tTommHttpDownloader.AddTommEventListener(new ITommEvent() {
            @Override
            public String GetEventArgType() {
                return TTommHttpDownloader.TOnPostDataComplete.class.getSimpleName();
            }

            @Override
            public void OnGetEvent(Object sender, EventObject event) {
                TTommHttpDownloader.TOnDownloadStringComplete e = (TTommHttpDownloader.TOnDownloadStringComplete) event;
                String result = e.GetResult();

                TTommHttpDownloader d = (TTommHttpDownloader) sender;
                String s = d.GetTag2().toString();

                if (result != null) {
                    if (result.length() > 0) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            Boolean r = obj.getBoolean("Result");
                            if (r) {
                                // Same split as in ExecuteApi: an array RetObject yields a typed
                                // array, anything else a single converted or raw value.
                                if (obj.optJSONArray("RetObject") != null) {
                                    JSONArray arrays = obj.getJSONArray("RetObject");
                                    List<Object> listObject = new ArrayList<>();
                                    if (callback != null) {
                                        Class cls = (Class)((TTommHttpDownloader) sender).GetTag();
                                        for(int i = 0; i < arrays.length(); i++) {
                                            if (QhObject.class.isAssignableFrom(cls)){
                                                try {
                                                    Object value = QhJsonUtils.FromJson(cls, arrays.getJSONObject(i));
                                                    listObject.add(value);
                                                } catch (Exception JE) {
                                                    JE.printStackTrace();
                                                }
                                            } else {
                                                Object value = arrays.get(i);
                                                listObject.add(value);
                                            }
                                        }
                                        T[] results = (T[]) Array.newInstance(cls, 0);

                                        if (listObject.size() > 0) {
                                            callback.OnGetResult(listObject.toArray(results));
                                        } else {
                                            callback.OnGetResult(results);
                                        }
                                    }
                                } else {
                                    Object returnObject = obj.get("RetObject");
                                    // Same null mapping as ExecuteApi: JSON null and "{}" both
                                    // become a null result.
                                    if (returnObject == null || returnObject.toString().equals("null") || returnObject.toString().equals("{}")) {
                                        returnObject = null;
                                    } else if (QhObject.class.isAssignableFrom(cls)){
                                        returnObject = QhJsonUtils.FromJson(cls, (JSONObject) returnObject);
                                    }
                                    callback.OnGetResult(returnObject);
                                }
                            } else {
                                // Unlike ExecuteApi, every false Result, "ReLogin" included,
                                // becomes OnGetError.
                                String errorMessage = obj.getString("ErrorMsg");
                                callback.OnGetError(new Exception(errorMessage));
                            }
                        }
                        catch (Exception je) {
                            je.printStackTrace();
                            callback.OnGetError(je);
                        }
                    }
                }
            }
        });

        tTommHttpDownloader.PostDataAsync(apiUrl, postbyte, null, headers);
    }

    /**
     * A thrown exception reaches OnGetError; Result false produces no callback.
     */
    public static <T> void ExecuteUploadApi(String apiUrl, String localFile, final Class<?> clazz, final IQhAPICallEvent callback) {
        // Uploads localFile as a form; compared with ExecuteApi, a failing element conversion
        // aborts the whole array through the outer catch instead of being dropped, and no stack
        // trace is printed.
        TTommHttpUploader tTommHttpUploader = new TTommHttpUploader();
        tTommHttpUploader.SetTag(clazz);
        tTommHttpUploader.AddTommEventListener(new ITommEvent() {
            @Override
            public String GetEventArgType() {
                return TTommHttpUploader.TOnUploadFileComplete.class.getSimpleName();
            }

            @Override
            public void OnGetEvent(Object sender, EventObject event) {
                TTommHttpUploader.TOnUploadFileComplete e = (TTommHttpUploader.TOnUploadFileComplete) event;
                String result = e.GetResult();
                if (result != null) {
                    if (result.length() > 0) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            Boolean r = obj.getBoolean("Result");
                            if (r) {
                                if (obj.optJSONArray("RetObject") != null) {
                                    JSONArray arrays = obj.getJSONArray("RetObject");
                                    List<Object> listObject = new ArrayList<>();
                                    if (callback != null) {
                                        Class cls = (Class)((TTommHttpDownloader) sender).GetTag();
                                        for(int i = 0; i < arrays.length(); i++) {
                                            if (QhObject.class.isAssignableFrom(cls)){
                                                Object value = QhJsonUtils.FromJson(cls, arrays.getJSONObject(i));
                                                listObject.add(value);
                                            } else {
                                                Object value = arrays.get(i);
                                                listObject.add(value);
                                            }
                                        }
                                        T[] results = (T[]) Array.newInstance(cls, 0);
                                        // An empty RetObject array still delivers a zero-length
                                        // array, because toArray returns results itself when the
                                        // list fits.
                                        callback.OnGetResult((T)listObject.toArray(results));
                                    }
                                } else {
                                    Object returnObject = obj.get("RetObject");
                                    // Only JSON null maps to null here; "{}" goes on to FromJson
                                    // for QhObject classes.
                                    if (returnObject == null || returnObject.toString().equals("null")) {
                                        returnObject = null;
                                    } else if (QhObject.class.isAssignableFrom(clazz)){
                                        returnObject = QhJsonUtils.FromJson(clazz, (JSONObject) returnObject);
                                    }
                                    callback.OnGetResult((T)returnObject);
                                }
                            }
                        }
                        catch (Exception je) {
                            callback.OnGetError(je);
                        }
                    }
                }
            }
        });

        // Same header pair as DownloadFile: the http.agent property and the default locale.
        Map<String,String> FHeaderMap = new HashMap<String,String>();
        FHeaderMap.put("User-Agent",System.getProperty("http.agent"));
        FHeaderMap.put("Accept-Language", Locale.getDefault().toString());
        tTommHttpUploader.UploadFileByFormAsync(apiUrl, localFile,null, FHeaderMap);
    }
}
