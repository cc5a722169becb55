/*
 * Uploads one local file as a multipart/form-data POST on the shared pool and reports progress
 * while it streams the file in 1024-byte chunks. start fires the start event and queues a worker.
 * The worker writes the boundary, the part header, the file bytes and the closing boundary, then
 * reads the response and fires the success event with its text. stop and destroy set a cancel flag
 * that ends the copy loop and skips reading the response. Any exception, including a missing file,
 * fires the error event.
 */
package com.melnoto.qhnote.download;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.melnoto.fileutils.QhFileUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class QhUploadTask extends QhBaseTask {

	/**
	 * Null after stop or destroy; start then builds a new worker, whose cancel flag starts false.
	 */
	private QhUploadThread FUploadThread=null;
	

	public QhUploadTask(Context context, QhTaskInfo taskInfo, ThreadPoolExecutor pool) {
		super(context, taskInfo, pool);
		FUploadThread=new QhUploadThread();
		this.FContext=context;
		}

	@Override
	public QhTaskInfo GetTaskInfo() {
		// This is the object the worker updates with file and done sizes, so callers see live
		// progress through it.
		return FTaskInfo;
	}

	@Override
	public void destroy() {
		if(FUploadThread!=null)
		{
			FUploadThread.stopUpload();
			FUploadThread=null;
		}
	}

	@Override
	public void setTaskListener(QhTaskListener listener) {
		this.FListener=listener;
	}

	@Override
	public void start() {
		FireStartEvent();
		// A stopped task gets a new worker here, and since done size is reset to 0 below, a
		// restart sends the whole file again.
		if(FUploadThread==null)
		{
			FUploadThread=new QhUploadThread();
		}
		FThreadPool.execute(FUploadThread);
	}

	@Override
	public void stop() {
		if(FUploadThread!=null)
		{
			FUploadThread.stopUpload();
			// Takes the worker out only while it is still queued; a running one ends at its next
			// cancel check.
			FThreadPool.remove(FUploadThread);
			FUploadThread=null;
		}
	}
	class QhUploadThread extends Thread {
		private RandomAccessFile FLocalFile=null;
		private HttpURLConnection FConnection=null;
		private  InputStream FInputStream=null;
		/**
		 * volatile because stopUpload sets it from another thread while the copy loop reads it.
		 */
		private volatile boolean FIsCanceled=false;
		public QhUploadThread()
		{

		}
		@Override
		public void run(){

			// A worker cancelled while still queued returns here without connecting.
			if(FIsCanceled) {
				return;
			}
			HttpURLConnection conn = null;
			BufferedReader reader = null;
			try
			{
				URL url = new URL(FTaskInfo.getUrl());
				conn = (HttpURLConnection)url.openConnection();

				//添加请求头
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if(FTaskInfo.getHeaders()!=null){
					for (Map.Entry<String, String>  entry : FTaskInfo.getHeaders().entrySet()) {
						conn.setRequestProperty(entry.getKey(), entry.getValue());
					}
				}
				conn.setRequestProperty("Charsert", "UTF-8");
				DataOutputStream ds = null;
				
				String fileName=FTaskInfo.getFileName();
				// The name QhFileUtils derives goes in the part header, while fileName itself is
				// the local path that is read.
				String fileFullName=QhFileUtils.getFileName(fileName);
				File file=new File(fileName);
				// A missing file goes to the catch below, which fires the error event.
				if(file.exists()){
					String BOUNDARY = "ExampleHttpDownloaderBoundary"; //边界标识
					String PREFIX = "--", LINE_END = "\r\n";
					String CONTENT_TYPE = "multipart/form-data"; //内容类型
					conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
					// Uri.encode turns any non-ASCII character into ASCII escapes, which the
					// character-count length below relies on.
					String disposition = String.format("Content-Disposition: form-data; name=\"uploadfile\";filename=\"%s\"%s",
							Uri.encode(fileFullName),
							LINE_END);
					// The body is sent as it is written, not held in memory first, so progress follows
					// the sending; its length is the parts written below, one char a byte.
					conn.setFixedLengthStreamingMode((PREFIX + BOUNDARY + LINE_END + disposition + LINE_END).length() + file.length()
							+ (LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END).length());
					ds = new DataOutputStream(conn.getOutputStream());
					// These three writes make up the first term of the fixed length above, in the
					// same order.
					ds.writeBytes(PREFIX + BOUNDARY + LINE_END);
					ds.writeBytes(disposition);
					ds.writeBytes(LINE_END);
					byte[] buffer = new byte[1024];

					FileInputStream fis = new FileInputStream(fileName);
					try {
					//设置文件的总大小
					FTaskInfo.setFileSize(file.length());
					FTaskInfo.setDoneSize(0);
					while (!FIsCanceled) {
						int rcheckbuffer = fis.read(buffer,0,buffer.length);

						// read returns -1 at end of file, which ends the loop.
						if (rcheckbuffer <= 0) {
							break;
						}
						ds.write(buffer, 0, rcheckbuffer);
						FTaskInfo.setDoneSize(FTaskInfo.getDoneSize() + rcheckbuffer);
						Log.e("size",String.valueOf(rcheckbuffer));
						Log.e("donesize",String.valueOf(FTaskInfo.getDoneSize()));
						FireProgressEvent();
						//这里刷新一下，免得内容滞留
						try {
							ds.flush();
						}
						catch(Exception ex) {
							
						}
					}
					} finally {
						fis.close();
					}
					// With this boundary the closing writes total 37 characters (2 + 2 + 29 + 2 +
					// 2), matching the last term of the fixed length.
					ds.writeBytes(LINE_END);
					ds.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);
				}
				else {
					throw new FileNotFoundException(fileName);
				}
				try {
					ds.flush();
				}
				catch(Exception ex) {
					
				}
				// After a cancel the response is never read and no success event fires; stopUpload
				// has already fired the stop event.
				if(!FIsCanceled) {
					InputStream is = conn.getInputStream();
					reader=new BufferedReader(new InputStreamReader(is));
					StringBuffer sb=new StringBuffer();
					String temp="";
					while((temp=reader.readLine())!=null)
					{
						sb.append(temp);
					}
					reader.close();
					FireSuccessEvent(sb.toString());
				}
				conn.disconnect();
			} catch (Exception e) {
				// Closes what was opened before the failure; errors while closing are ignored, so
				// the error event still fires.
				if(reader!=null) {
					try {
						reader.close();
					}
					catch(Exception ex) {
					}
				}
				if(conn!=null) {
					conn.disconnect();
				}
				FireErrorEvent();
				e.getMessage();
			}

		}
		public void stopUpload() {
			// The copy loop sees this before its next chunk, since the field is volatile.
			FIsCanceled=true;
			
			FireStopEvent();
		}
	}

}
