/*
 * Sends a netdisk request as a single POST to the task's URL on the shared pool, carrying the task
 * headers but no body, and passes the whole response text to the success event. start fires the
 * start event and queues the worker. stop cancels the worker and pulls it from the queue if it has
 * not begun. A cancel set before the response is read means no success event fires. Any exception
 * during the request fires the error event instead.
 */
package com.melnoto.qhnote.download;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class QhUploadNetDiskFileTask extends QhBaseTask {
    /**
     * Null after stop or destroy; start then builds a fresh worker.
     */
    protected QhUploadNetDiskFileThread uploadNetDiskFileThread=null;


    public QhUploadNetDiskFileTask(Context context, QhTaskInfo taskInfo, ThreadPoolExecutor pool) {
        super(context, taskInfo, pool);
        uploadNetDiskFileThread=new QhUploadNetDiskFileThread();
    }

    @Override
    public void destroy() {
        if(uploadNetDiskFileThread!=null)
        {
            // Cancels the worker and drops the reference; unlike stop, it does not take the worker
            // out of the pool queue.
            uploadNetDiskFileThread.stopUpload();
            uploadNetDiskFileThread=null;
        }
    }

    @Override
    public void start() {
        FireStartEvent();
        if(uploadNetDiskFileThread==null)
        {
            uploadNetDiskFileThread=new QhUploadNetDiskFileThread();
        }
        // Clears any earlier cancel; the pool runs this Thread object as a plain Runnable, so its
        // own start is never called.
        uploadNetDiskFileThread.FIsCanceled=false;
        FThreadPool.execute(uploadNetDiskFileThread);
    }

    @Override
    public void stop() {
        if(uploadNetDiskFileThread!=null)
        {
            uploadNetDiskFileThread.stopUpload();
            // remove only takes the worker out while it still waits in the queue; one already
            // running goes on until its cancel check.
            FThreadPool.remove(uploadNetDiskFileThread);
            uploadNetDiskFileThread=null;
        }
    }
    class QhUploadNetDiskFileThread extends Thread {
        /**
         * volatile because stopUpload writes it on the caller's thread while run reads it on a
         * pool thread.
         */
        private volatile boolean FIsCanceled=false;
        public QhUploadNetDiskFileThread()
        {}
        @Override
        public void run(){

            HttpURLConnection conn = null;
            try
            {
                URL url = new URL(FTaskInfo.getUrl());
                conn = (HttpURLConnection)url.openConnection();

                //添加请求头
                conn.setRequestMethod("POST");
                if(FTaskInfo.getHeaders()!=null){
                    for (Map.Entry<String, String>  entry : FTaskInfo.getHeaders().entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                conn.setRequestProperty("Charsert", "UTF-8");
                // getInputStream is what connects and sends the request, so a cancel set before
                // this point means nothing is sent.
                if(!FIsCanceled) {
                    InputStream is = conn.getInputStream();
                    BufferedReader reader=new BufferedReader(new InputStreamReader(is));
                    StringBuffer sb=new StringBuffer();
                    String temp="";
                    // readLine drops line ends, so a response of the two lines "a" and "b" reaches
                    // the success event as "ab".
                    while((temp=reader.readLine())!=null)
                    {
                        sb.append(temp);
                    }
                    reader.close();
                    FireSuccessEvent(sb.toString());
                }
                conn.disconnect();
            } catch (Exception e) {
                FireErrorEvent();
                e.getMessage();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

        }
        public void stopUpload() {
            FIsCanceled=true;
            // Fires the stop event right away; run fires none of its own.
            FireStopEvent();
        }
    }
}
