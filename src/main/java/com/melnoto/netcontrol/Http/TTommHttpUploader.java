/*
 * Each call to UploadFileByFormAsync starts its own thread. That thread reads the local file fully
 * into memory and passes the bytes to the inherited PostData, along with the file's name, the
 * proxy, the headers and the inherited cookie manager. It then fires exactly one completion event,
 * whether reading or posting succeeded or threw.
 */
package com.melnoto.netcontrol.Http;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

/**
 * Uploads a file as one multipart form part named "File". Listeners receive
 * TOnUploadFileComplete on the worker thread, with this uploader as sender.
 */
public class TTommHttpUploader extends TTommHttpDownloader
{
  public void UploadFileByFormAsync(final String url, final String localFile, final TTommProxy proxy, final Map<String, String> headers)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        String _result = null;
        Exception error = null;
        try
        {
          File file = new File(localFile);
          // The buffer size is file.length() cast to int, so the whole file must fit in one array.
          byte[] data = new byte[(int) file.length()];
          FileInputStream fis = new FileInputStream(file);
          try
          {
            int read = 0;
            while (read < data.length)
            {
              // read can return fewer bytes than asked for, so the loop continues until the buffer
              // is full. An early end of file (-1) stops the loop and leaves the rest of the
              // buffer zero.
              int c = fis.read(data, read, data.length - read);
              if (c < 0)
                break;
              read += c;
            }
          }
          finally
          {
            fis.close();
          }
          _result = TTommHttpDownloader.PostData(url, data, "File", file.getName(), proxy, headers, getCookieManager());
        }
        catch (Exception e)
        {
          error = e;
        }
        // Success means only that a result came back. After any exception, error is set and
        // _result stays null, so isSuccess is false.
        FireEvent(new TOnUploadFileComplete(TTommHttpUploader.this, _result, error, _result != null));
      }
    }).start();
  }

  public class TOnUploadFileComplete extends TTommHttpDownloader.TOnDownloadStringComplete
  {
    public TOnUploadFileComplete(Object sender, String result, Exception error, boolean isSuccess)
    {
      super(sender, result, error, isSuccess);
    }
  }
}
