/*
 * Uploads one local file to an HTTP endpoint as a multipart/form-data POST on AsyncTask's
 * background thread, then hands the parsed reply back through an AsyncResult. doInBackground takes
 * the URL and the file path and streams the file in 1024-byte pieces, publishing the running byte
 * count as it goes. It then reads the whole response and turns a JSON reply with Result true into
 * an UploadMediaResult. AsyncTask moves progress and the final result to the UI thread, where
 * onProgressUpdate and onPostExecute pass them to the delegate; any failure ends as a null result.
 */
package com.talrara.heqia.msgcenter.qhtalk.service;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.talrara.heqia.msgcenter.qhtalk.bean.UploadMediaResult;
import com.melnoto.fileutils.QhFileUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadService extends AsyncTask<String, Integer, UploadMediaResult> {

    /**
     * Receives progress and the final result; it may be null, in which case both are dropped.
     */
    private AsyncResult delegate = null;
    public FileUploadService(AsyncResult delegate){
        this.delegate = delegate;
    }

    /**
     * Multipart separator; it must not occur in the file bytes, because the server splits the body
     * at each occurrence of it.
     */
    private static final String BOUNDARY = "TommHttpDownloaderBoundary";

    /**
     * params[0] is the upload URL and params[1] the local file path; with fewer than two params
     * the method throws inside the try and returns null.
     */
    @Override
    protected UploadMediaResult doInBackground(String... params) {
        try {
            int totalProgress = 0;
            URL url = new URL(params[0]);

            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            try {
            httpURLConnection.setRequestMethod("POST");
            // Android's connection takes a POST body without it, the JVM's (under Robolectric) does not
            httpURLConnection.setDoOutput(true);
            // Chunked mode sends the body without knowing its total length up front, so the file
            // is not buffered in memory before it is sent.
            httpURLConnection.setChunkedStreamingMode(1024);
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            httpURLConnection.setRequestProperty("Charsert", "UTF-8");

            String FilePath=params[1];
            String storeName = QhFileUtils.getFileName(FilePath);
            File uploadFile = new File(FilePath);

            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            DataOutputStream outputStream = new DataOutputStream(
                    httpURLConnection.getOutputStream());
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(BOUNDARY);
            sb.append("\r\n");
            // Both the form field name and the filename are the percent-encoded file name; for
            // example, "my pic.jpg" goes out as my%20pic.jpg.
            sb.append(String.format("Content-Disposition: form-data; name=\"%s\";filename=\"%s\"%s",
                    Uri.encode(storeName), Uri.encode(storeName), "\r\n"));
            // The empty line ends the part headers, and the file bytes follow directly.
            sb.append("\r\n");

            outputStream.writeBytes(sb.toString());
            byte[] buffer = new byte[1024];
            int length = 0;
            InputStream inputStream = new FileInputStream(FilePath);
            try {
            // read returns -1 at end of file, which ends the loop. totalProgress is cumulative, so
            // a 2500-byte file read in full buffers reports 1024, 2048, then 2500.
            while ((length = inputStream.read(buffer, 0, buffer.length)) > 0) {
                outputStream.write(buffer, 0, length);
                totalProgress += length;
                outputStream.flush();
                // 上传进度
                publishProgress(totalProgress);
            }
            } finally {
                inputStream.close();
            }
            // A CRLF ends the file data, then the boundary with a trailing -- closes the whole
            // multipart body.
            outputStream.writeBytes("\r\n");
            outputStream.writeBytes("--" + BOUNDARY + "--" + "\r\n");

            outputStream.flush();

            // Reading the response completes the request; getInputStream throws on an HTTP error
            // status, and the outer catch turns that into null.
            InputStream is = httpURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            StringBuffer readBuffer = new StringBuffer();
            String lineBuffer = null;
            try {
            // Lines are joined without separators, which the JSON parser does not need.
            while ((lineBuffer = bufferedReader.readLine()) != null) {
                readBuffer.append(lineBuffer);
            }
            } finally {
                bufferedReader.close();
            }

            httpURLConnection.disconnect();

            try{
                JSONObject wholeJsonObject=new JSONObject(readBuffer.toString());
                // getBoolean throws if Result is missing or not a boolean, which lands in the
                // JSONException catch and ends in a null return.
                boolean Result=wholeJsonObject.getBoolean("Result");
                if(Result) {
                    JSONObject jsonObject=wholeJsonObject.getJSONObject("RetObject");
                    UploadMediaResult rt=new UploadMediaResult();
                    //Should be store address
                    rt.setFileAddress(jsonObject.getString("FileAddress"));
                    // Size is optional: a missing key throws, the error is only logged, and the
                    // result is still returned with the file address alone.
                    try{
                        if(jsonObject.getString("Size")!=null)
                            rt.setSize(jsonObject.getString("Size"));
                    }
                    catch(Exception duet){
                        Log.e("Error", duet.getMessage());
                    }
                    Log.d("Msg","Ok");
                    return rt;
                }
                else
                    return null;
               }
               catch (JSONException e){
                   e.getMessage();
                }
            return null;
            } finally {
                httpURLConnection.disconnect();
            }
        }
        catch (Exception e){
            e.getMessage();
            return null;
        }

    }

    // 执行完成以后（doInBackground->onPostExecute）
    @Override
    protected void onPostExecute(UploadMediaResult result) {
        super.onPostExecute(result);

        // 将结果通过接口传回去，结果处理交给别人。
        if(delegate != null){
            // result is null after any failure, so delegates must handle null.
            delegate.processFinish(result);
        }
    }

    // 执行过程中，触发执行（ doInBackground(后台线程执行)->onProgressUpdate（UI线程执行））
    // 用户控制进度条，ANRProgressBar等。
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // 将结果通过接口传回去，结果处理交给别人。
        if(delegate != null){
            // publishProgress is called with a single value, so values[0] is the cumulative byte
            // count.
            delegate.onProgressUpdate(values[0]);
        }
    }
}
