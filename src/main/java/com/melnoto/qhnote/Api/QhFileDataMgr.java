/*
 * Instance wrapper that builds endpoint URLs from a caller-given base address plus the device id
 * and token stored at construction, and sends each request with the stored User-Agent header. The
 * two private helpers repeat QhApiCall's JSON decoding and raw-string delivery, using only that
 * header and no query parameter map. Each public method formats the query string, picks the result
 * class and passes the caller's callback through. GetFilePagesByFileId is the one method that
 * parses the raw body itself, taking the first file entry's image list.
 */
package com.melnoto.qhnote.Api;

import android.net.Uri;

import com.melnoto.netcontrol.Http.ITommEvent;
import com.melnoto.netcontrol.Http.TTommHttpDownloader;
import com.melnoto.qhnote.Bean.QhNetFilePage;
import com.melnoto.qhnote.Bean.QhObject;
import com.melnoto.qhnote.Utils.QhJsonUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QhFileDataMgr {
    /**
     * FIMEI and FToken are set once and inserted as-is into the i and t query parameters of every
     * URL, so they must already be valid in a query string.
     */
    private String FIMEI = null;
    private String FVersion = null;
    private String FToken = null;
    /**
     * Sent as the only header by both private helpers.
     */
    private String FUserAgent = "";


    public QhFileDataMgr(String imei, String version, String token, String userAgent) {
        this.FIMEI = imei;
        this.FVersion = version;
        this.FToken = token;
        this.FUserAgent = userAgent;
    }

    /**
     * Same result rules as QhApiCall.ExecuteApi: typed arrays for array RetObject, null for JSON
     * null or "{}", no callback for an empty body or "ReLogin"; no timeouts are set here.
     */
    private <T> void ExecuteApi(String apiUrl, final Class<?> clazz, final QhApiCall.IQhAPICallEvent callback) {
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
                                                try {
                                                    Object value = QhJsonUtils.FromJson(cls, arrays.getJSONObject(i));
                                                    listObject.add(value);
                                                } catch (Exception JE) {
                                                    // A failing element is printed and left out, so the
                                                    // delivered array can be shorter than the JSON
                                                    // array.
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
                            je.printStackTrace();
                            callback.OnGetError(je);
                        }
                    }
                }
            }
        });

        // The map is passed where QhApiCall.ExecuteApi passes params, carrying only the
        // User-Agent.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", FUserAgent);

        tTommHttpDownloader.DownloadStringAsync(apiUrl, null, headers);
    }

    /**
     * The callback is typed for String because the body is handed over unparsed; clazz only
     * becomes the tag.
     */
    private <T> void ExecuteApiData(String apiUrl, final Class<?> clazz, final QhApiCall.IQhAPICallEvent<String> callback) {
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
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", FUserAgent);

        tTommHttpDownloader.DownloadStringAsync(apiUrl, null, headers);
    }

    /**
     * Example: shortuid "a b" and id 7 give uid=a%20b and a={fileId:"7"}; only shortuid passes
     * through Uri.encode. Integer.class is not checked against QhObject, so a single RetObject
     * arrives as its raw JSON value.
     */
    public void ConvertFile(String apiBase, String shortuid, int qhRNFFileID, final QhApiCall.IQhAPICallEvent<Integer> event) {
        ExecuteApi(String.format("%s?uid=%s&i=%s&t=%s&m=QhPoweredMeetingMgr&f=ConvertFile&a=%s",
                apiBase+"/qhapi.ashx", Uri.encode(shortuid), FIMEI, FToken, String.format("{fileId:\"%s\"}", qhRNFFileID)),
                Integer.class, event);


    }

    public void GetFilePagesByFileId(String apiBase, String shortuid, String qhRNFFileID, final QhApiCall.IQhAPICallEvent<String[]> callback) {
        // Unlike the other methods, this calls GetFileInfos.ashx directly under apiBase with the
        // id list as ids, and decodes the body here rather than through the Result envelope.
        ExecuteApiData(String.format("%s/GetFileInfos.ashx?i=%s&t=%s&ids=%s&uid=%s", apiBase, FIMEI, FToken, qhRNFFileID, Uri.encode(shortuid)),
                String.class, new QhApiCall.IQhAPICallEvent<String>() {
                    @Override
                    public void OnGetError(Exception ex) {
                        // Download errors stop here; the outer callback is called only from
                        // OnGetResult below.
                        String s = ex.getMessage();
                    }

                    @Override
                    public void OnGetResult(String result) {

                        // The body must be a JSON array whose first element holds ImageList; an
                        // empty array makes getJSONObject(0) throw, which reaches
                        // callback.OnGetError.
                        try {
                            JSONArray array = new JSONArray(result);
                            try {
                                JSONObject qfi = array.getJSONObject(0);
                                List<String> imageList = new ArrayList<String>();
                                JSONArray jsonarry = qfi.getJSONArray("ImageList");

                                for (int ii = 0; ii < jsonarry.length(); ii++) {

                                    imageList.add(jsonarry.getString(ii));
                                }
                                // Example: ImageList ["p1","p2"] delivers a String[] of length 2,
                                // in the same order.
                                callback.OnGetResult(imageList.toArray(new String[0]));

                            } catch (Exception JE) {
                                callback.OnGetError(JE);
                            }


                        } catch (Exception e) {
                            callback.OnGetError(e);
                        }
                    }
                });
    }

    public void GetImagePages (String apiBase, String shortuid, int qhRNFFileID, final QhApiCall.IQhAPICallEvent<QhNetFilePage[]> event) {
        // QhNetFilePage.class makes an array RetObject arrive as QhNetFilePage[], its elements
        // rebuilt by FromJson when that class extends QhObject.
        ExecuteApi(String.format("%s?uid=%s&i=%s&t=%s&m=QhPoweredMeetingMgr&f=GetImageFiles&a=%s",
                apiBase+"/qhapi.ashx", Uri.encode(shortuid), FIMEI, FToken, String.format("{meetingFileId:\"%s\"}", qhRNFFileID)),
                QhNetFilePage.class, event);
    }
}
