/*
 * Downloads one URL to a local file on a shared thread pool, with resume support. start() fires
 * the start event and queues a QhDownloadThread. The thread writes the response into
 * "<fileName>_tmp" in 100 KB chunks, adding each chunk to the done size and firing progress. When
 * the done size reaches the file size, it renames the temp file to the final name and fires
 * success; if the rename fails, it deletes the temp file and fires error. stop() and destroy() set
 * the thread's cancel flag and fire the stop event. FDownloadThread is cleared by the thread and
 * by the task alike, and start() rebuilds it when it is null.
 */
package com.melnoto.qhnote.download;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class QhDownloadTask extends QhBaseTask {

    private static int FMaxDownloadTimes=4;

    class QhDownloadThread extends Thread {
        private RandomAccessFile FLocalFile=null;
        private HttpURLConnection FConnection=null;
        private InputStream FInputStream=null;
        /**
         * Volatile so that a flag set by stop() on another thread is seen by the read loop.
         */
        private volatile boolean FIsCanceled=false;

        public QhDownloadThread() {
        }

        @Override
        public void run() {
            // A thread cancelled before the pool runs it reports an error, in addition to the stop
            // event that stopDownload already fired.
            if (FIsCanceled) {
                FireErrorEvent();
                return;
            }

            try {
                // A record that is already complete, e.g. done 2048 of 2048, succeeds without
                // connecting; the size check keeps a fresh task (0 of 0) from counting as done.
                if (FTaskInfo.getDoneSize()==FTaskInfo.getFileSize() && FTaskInfo.getFileSize()>0) {
                    FireSuccessEvent();
                    FDownloadThread=null;
                    return;
                }
                // "rwd" mode writes each update of the file content straight to storage.
                FLocalFile=new RandomAccessFile(FTaskInfo.getFileName()+"_tmp","rwd");
                URL url=new URL(FTaskInfo.getUrl());
                FConnection =(HttpURLConnection)url.openConnection();
                // Connect within 5 s and wait at most 10 s per read; a timeout throws and ends in
                // the error path.
                FConnection.setConnectTimeout(5000);
                FConnection.setReadTimeout(10000);
                if (FTaskInfo.getHeaders() != null) {
                    for (Map.Entry<String, String> entry: FTaskInfo.getHeaders().entrySet()) {
                        FConnection.setRequestProperty(entry.getKey(),entry.getValue());
                    }
                }
                File file=new File(FTaskInfo.getFileName()+"_tmp");
                if (file.exists()) {
                    // Writing continues at the saved position and the server is asked only for the
                    // rest, e.g. done size 4096 sends "Range: bytes=4096-".
                    FLocalFile.seek(FTaskInfo.getDoneSize());
                    FConnection.setRequestProperty("Range","bytes=" + FTaskInfo.getDoneSize() + "-");
                }
                if (FTaskInfo.getFileSize()==0) {
                    // getContentLength gives -1 when the size is unknown, so nothing is set then,
                    // and the size is fixed after the stream ends.
                    long fileSize=FConnection.getContentLength();
                    if (fileSize>0) {
                        // Pre-sizes the temp file to the full length.
                        FLocalFile.setLength(fileSize);
                        FTaskInfo.setFileSize(fileSize);
                    }
                }
                FInputStream =FConnection.getInputStream();
                byte[] buf=new byte[100*1024];
                int len=0;
                // The read happens before the flag check, so a chunk read after a cancel is never
                // written.
                while((len= FInputStream.read(buf))!=-1 && !FIsCanceled){
                    FLocalFile.write(buf, 0, len);
                    FTaskInfo.setDoneSize(FTaskInfo.getDoneSize()+len);
                    FireProgressEvent();
                }
                // A cancelled run returns quietly because stopDownload has already fired the stop
                // event.
                if (FIsCanceled) {
                    return;
                }
                // An unknown size is taken from the bytes read once the stream ends. Only a byte
                // count equal to fileSize finishes the task. Otherwise the thread ends without a
                // success or error event.
                if (FTaskInfo.getFileSize()==0) {
                    FTaskInfo.setFileSize(FTaskInfo.getDoneSize());
                }
                if (FTaskInfo.getFileSize()==FTaskInfo.getDoneSize()) {
                    if (RenameFile()) {
                        FireSuccessEvent();
                    }
                    else {
                        File tmpFile=new File(FTaskInfo.getFileName()+"_tmp");
                        tmpFile.delete();
                        FireErrorEvent();
                    }
                    FDownloadThread=null;
                }
            }
            catch(Exception e){
                // Any failure, such as a bad URL, a timeout or a failed rename path, drops the
                // thread from the pool, clears the handle so the next start() builds a new thread,
                // and fires error.
                FThreadPool.remove(FDownloadThread);
                FDownloadThread=null;
                FireErrorEvent();
                e.printStackTrace();
            }
            finally{
                // Each resource is closed in its own try, so one failing close does not skip the
                // others.
                try {
                    if(FConnection!=null){
                        FConnection.disconnect();
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                try {
                    if(FInputStream !=null){
                        FInputStream.close();
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                try {
                    if(FLocalFile!=null){
                        FLocalFile.close();
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        public void stopDownload() {
            // The flag is set before the stop event fires, so the loop exits after its current
            // read.
            FIsCanceled=true;
            FireStopEvent();
        }
    }

    /**
     * Handle shared by the task and the thread; success, error, stop and destroy set it to null.
     */
    private QhDownloadThread FDownloadThread=null;

    public QhDownloadTask(Context context,QhTaskInfo taskInfo,ThreadPoolExecutor threadPool) {
        super(context,taskInfo,threadPool);
        FDownloadThread=new QhDownloadThread();
    }

    /**
     * Creates the parent directory, taken from the path before the last "/", and deletes any
     * existing final file, then renames the temp file. A name with no "/" makes substring throw,
     * which run() turns into an error event.
     */
    public boolean RenameFile(){
        String filePath=FTaskInfo.getFileName();
        filePath=filePath.substring(0,filePath.lastIndexOf("/"));
        File file=new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        file=new File(FTaskInfo.getFileName()+"_tmp");
        File newFile=new File(FTaskInfo.getFileName());
        if (newFile.exists()) {
            newFile.delete();
        }
        return file.renameTo(newFile);
    }

    @Override
    public void destroy() {
        // Unlike stop(), this leaves the thread in the pool, so a queued thread still runs, sees
        // the flag, and fires an error.
        if (FDownloadThread!=null) {
            FDownloadThread.stopDownload();
            FDownloadThread=null;
        }
    }

    @Override
    public void start() {
        // The start event is posted before the thread is queued, so onStart precedes any progress.
        this.FireStartEvent();
        if (FDownloadThread == null) {
            FDownloadThread=new QhDownloadThread();
        }
        FThreadPool.execute(FDownloadThread);
    }

    @Override
    public void stop() {
        if (FDownloadThread != null) {
            FDownloadThread.stopDownload();
            // Removing the thread drops it if it is still queued; a running thread ends through
            // the cancel flag instead.
            FThreadPool.remove(FDownloadThread);
            FDownloadThread=null;
        }
    }
}
