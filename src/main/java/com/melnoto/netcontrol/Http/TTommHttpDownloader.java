/*
 * Performs blocking HTTP GET downloads to a file or string and HTTP POST uploads through
 * HttpURLConnection, optionally via an HTTP proxy, with custom headers, timeouts and cookies. The
 * static methods do the work and return their outcome directly. Each async method wraps the same
 * call in an inner Runnable started on a new Thread. When that thread finishes, it builds a
 * completion event object and passes it to the inherited FireEvent, so registered listeners run on
 * the background thread. The instance's cookie manager and timeout fields are read when the
 * runners execute, not when the async call is made.
 */
package com.melnoto.netcontrol.Http;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TTommHttpDownloader extends TTommEventObject
{
  /**
   * Values the caller can attach and read back through GetTag and GetTag2; nothing else in this
   * class reads them.
   */
  private Object FTag = null;
  private Object FTag2 = null;
  /**
   * Used by the async string and post runners; when null, no Cookie header is sent and Set-Cookie
   * replies are not stored.
   */
  private CookieManager FCookieManager = null;
  /**
   * Timeouts in milliseconds for the async file and string runners; 0 is passed through as "not
   * set", leaving the connection's own default.
   */
  private int FConnectionTimeout = 0;
  private int FReadTimeout = 0;

  public static void DownloadFile(String url, String saveFile)
  {
    // Shorthand for a download with no proxy or headers; the success flag is discarded.
    DownloadFile(url, saveFile, null, null);
  }

  public static boolean DownloadFile(String url, String saveFile, TTommProxy proxy, Map<String, String> headers)
  {
    return DownloadFile(url, saveFile, proxy, headers,0,0);
  }

  /**
   * Streams the GET response body into saveFile and returns true, or returns false on any
   * exception, including a bad URL, refused connection, timeout or error status.
   */
  public static boolean DownloadFile(String url, String saveFile, TTommProxy proxy, Map<String, String> headers,int connectTimeOut,int readTimeOut)
  {
    try
    {
      URL targetURL = new URL(url);
      HttpURLConnection conn;
      if (proxy != null)
      {
        // The TTommProxy supplies host and port for a plain HTTP proxy; without one,
        // openConnection uses the default routing.
        Proxy proxy2 = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.GetServer(), proxy.GetPort()));

        conn = (HttpURLConnection)targetURL.openConnection(proxy2);
      }
      else
      {
        conn = (HttpURLConnection)targetURL.openConnection();
      }

      // Only positive values are applied, so passing 0 keeps whatever timeout the connection
      // already has.
      if (connectTimeOut > 0)
        conn.setConnectTimeout(connectTimeOut);

      if (readTimeOut > 0)
        conn.setReadTimeout(readTimeOut);

      if (headers != null)
      {
        Iterator hds = headers.entrySet().iterator();

        while (hds.hasNext())
        {
          Map.Entry entry = (Map.Entry)hds.next();
          // setRequestProperty replaces an earlier value for the same key, so each header name
          // ends up with one value.
          conn.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
        }
      }
      File f2 = new File(saveFile);

      // Removing the old file and creating an empty one keeps earlier content from mixing with the
      // new download.
      if (f2.exists()) {
        f2.delete();
      }
      // A path with no parent directory makes getParentFile return null, and the resulting
      // exception reaches the outer catch as a false result.
      f2.getParentFile().mkdirs();
      f2.createNewFile();

      // Append mode writes from the start, because the file was just recreated empty.
      FileOutputStream fos = new FileOutputStream(saveFile, true);
      InputStream is = null;
      try
      {
      is = conn.getInputStream();
      byte[] buffer = new byte[10240];

      while (true)
      {
        // Copies in 10240-byte chunks; read returns -1 at end of stream, which the check below
        // treats as the stop signal.
        int c = is.read(buffer);
        if (c <= 0) {
          break;
        }
        fos.write(buffer, 0, c);
      }
      }
      finally
      {
        // Runs whether or not the copy finished, so the file handle and connection are released
        // before any exception reaches the outer catch.
        fos.close();
        if (is != null)
          is.close();
        conn.disconnect();
      }

      return true;
    }
    catch (Exception e)
    {
    }
    // Reached only after an exception, whose details are dropped.
    return false;
  }

  public static String DownloadString(String url)
  {
    return DownloadString(url, null, null, null);
  }

  public static String DownloadString(String url, TTommProxy proxy, Map<String, String> headers, CookieManager cookieManager)
  {
    return DownloadString(url, proxy, headers, cookieManager, 0, 0);
  }

  /**
   * Returns the GET response body as text. On a connection or read failure it returns a JSON error
   * string, not null, so callers cannot tell failure from success by null alone.
   */
  public static String DownloadString(String url, TTommProxy proxy, Map<String, String> headers,
                                      CookieManager cookieManager,
                                      int connectTimeOut, int readTimeOut)
  {
    try
    {
      URL targetURL = new URL(url);
      HttpURLConnection conn;
      if (proxy != null)
      {
        Proxy proxy2 = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.GetServer(), proxy.GetPort()));

        conn = (HttpURLConnection)targetURL.openConnection(proxy2);
      }
      else
      {
        conn = (HttpURLConnection)targetURL.openConnection();
      }

      if (connectTimeOut > 0)
        conn.setConnectTimeout(connectTimeOut);

      if (readTimeOut > 0) {
        conn.setReadTimeout(readTimeOut);
      }
      if (headers != null)
      {
        Iterator hds = headers.entrySet().iterator();

        while (hds.hasNext())
        {
          Map.Entry entry = (Map.Entry)hds.next();
          conn.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
        }
      }
      // Sends stored cookies as name=value pairs joined by ";", e.g. cookies a=1 and b=2 give
      // "a=1;b=2".
      if ((cookieManager != null) && (cookieManager.getCookieStore().getCookies().size() > 0))
      {
        List sl = new ArrayList<String>();

        for(  HttpCookie cookie : cookieManager.getCookieStore().getCookies())
          sl.add(cookie.getName() + "=" + cookie.getValue());

        conn.setRequestProperty("Cookie", TextUtils.join(";", sl));
      }
      if (cookieManager != null)
      {
        String key = "Set-Cookie";
        // Reading header fields sends the request, so the Cookie header and all other request
        // properties must be set before this line.
        Map headerFields = conn.getHeaderFields();
        List hv = (List)headerFields.get(key);

        if (hv != null)
        {
          Iterator cookies2 = hv.iterator();

          while (cookies2.hasNext())
          {
            String cv = (String)cookies2.next();

            // Only the first cookie parsed from each Set-Cookie value is kept, and it is stored
            // with a null URI, so it is not tied to this host.
            cookieManager.getCookieStore().add(null,HttpCookie.parse(cv).get(0));
          }
        }
      }

      BufferedReader in = null;
      try
      {
      InputStream is = conn.getInputStream();
      in = new BufferedReader(new InputStreamReader(is));
      StringBuffer buffer = new StringBuffer();
      String line = "";
      while ((line = in.readLine()) != null)
      {
        // Each line gets a CRLF, so "a\nb" comes back as "a\r\nb\r\n" and non-empty text always
        // ends with CRLF.
        buffer.append(line + "\r\n");
      }

      return buffer.toString();
      }
      finally
      {
        if (in != null)
          in.close();
        conn.disconnect();
      }
    }
    catch (Exception e)
    {
      try
      {
        // The error object has Result false, a null RetObject and an ErrorMsg that ends with the
        // exception message.
        JSONObject json = new JSONObject();
        json.put("Result", false);
        json.put("RetObject", null);
        json.put("ErrorMsg", "客户端自定义错误：连接失败或超时：" + e.getMessage());

        return json.toString();
      }
      catch (Exception e2)
      {
      }
    }
    // Null is returned only if building the JSON error itself throws.
    return null;
  }

  public static String PostData(String url, byte[] DataBuffer, String name, String fileName, TTommProxy proxy, Map<String, String> headers, CookieManager cookieManager)
  {
    return PostData(url, DataBuffer, name, fileName, proxy, headers, cookieManager,0,0);
  }

  /**
   * Sends a POST and returns the response body. If name is non-empty, the data goes as one
   * multipart file part; otherwise it is sent raw. Returns null on any exception.
   */
  public static String PostData(String url, byte[] DataBuffer, String name, String fileName, TTommProxy proxy, Map<String, String> headers, CookieManager cookieManager,
                                int connectTimeOut,int readTimeOut)
  {
    try
    {
      URL targetURL = new URL(url);
      HttpURLConnection conn;
      if (proxy != null)
      {
        Proxy proxy2 = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.GetServer(), proxy.GetPort()));

        conn = (HttpURLConnection)targetURL.openConnection(proxy2);
      }
      else
      {
        conn = (HttpURLConnection)targetURL.openConnection();
      }

      if(connectTimeOut > 0)
        conn.setConnectTimeout(connectTimeOut);

      if(readTimeOut > 0)
        conn.setReadTimeout(readTimeOut);

      // The method and output flag must be set before the output stream is opened below.
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);

      if (headers != null)
      {
        Iterator hds = headers.entrySet().iterator();

        while (hds.hasNext())
        {
          Map.Entry entry = (Map.Entry)hds.next();
          conn.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
        }
      }
      if ((cookieManager != null) && (cookieManager.getCookieStore().getCookies().size() > 0))
        conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));

      String BOUNDARY = "TommHttpDownloaderBoundary";
      DataOutputStream writer = null;
      BufferedReader in = null;
      try
      {
      if ((name != null) && (name.length() > 0))
      {
        // The fixed boundary string must not appear inside DataBuffer, or the server will split
        // the part early.
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

        writer = new DataOutputStream(conn.getOutputStream());

        writer.writeBytes("--" + BOUNDARY + "\r\n");

        // For name "file" and fileName "a.png", the part header is Content-Disposition: form-data;
        // name="file";filename="a.png", followed by a blank line, the bytes and a closing
        // --boundary-- line.
        String contentBody = String.format("Content-Disposition: form-data; name=\"%s\";filename=\"%s\"%s", name, fileName, "\r\n");
        writer.writeBytes(contentBody);
        writer.writeBytes("\r\n");
        writer.write(DataBuffer, 0, DataBuffer.length);
        writer.writeBytes("\r\n");
        writer.writeBytes("--" + BOUNDARY + "--" + "\r\n");
      }
      else
      {
        writer = new DataOutputStream(conn.getOutputStream());
        // With no part name, the bytes form the whole body, under whatever Content-Type the
        // caller's headers set.
        writer.write(DataBuffer);
      }

      writer.flush();

      // Both branches read the body the same way; for an error status, getInputStream throws, and
      // the outer catch turns that into null.
      if (conn.getResponseCode() == 200)
      {
        InputStream is = conn.getInputStream();
        in = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line = "";

        while ((line = in.readLine()) != null)
        {
          // Lines are joined with no separator, so "a\nb" comes back as "ab".
          buffer.append(line);
        }

        in.close();
        conn.disconnect();

        return buffer.toString();
      }

      InputStream is = conn.getInputStream();
      in = new BufferedReader(new InputStreamReader(is));
      StringBuffer buffer = new StringBuffer();
      String line = "";

      while ((line = in.readLine()) != null)
      {
        buffer.append(line);
      }

      in.close();
      conn.disconnect();

      return buffer.toString();
      }
      finally
      {
        // Releases the streams and connection on every path, including after the early returns
        // above.
        if (writer != null)
          writer.close();
        if (in != null)
          in.close();
        conn.disconnect();
      }
    }
    catch (Exception e)
    {
      e.getMessage();
    }
    return null;
  }

  public void DownloadFileAsync(String url, String saveFile, TTommProxy proxy, Map<String, String> headers)
  {
    // Each async call starts its own thread; the result arrives only as a TOnDownloadFileComplete
    // event.
    TThreadFileDownloader tfd = new TThreadFileDownloader(url, saveFile, proxy, headers);
    new Thread(tfd).start();
  }

  public void DownloadStringAsync(String url, TTommProxy proxy, Map<String, String> headers)
  {
    TThreadStringDownloader tfd = new TThreadStringDownloader(url, proxy, headers);
    new Thread(tfd).start();
  }

  public Object GetTag()
  {
    return this.FTag;
  }

  public Object GetTag2()
  {
    return this.FTag2;
  }

  public void PostDataAsync(String url, byte[] postData, TTommProxy proxy, Map<String, String> headers)
  {
    // Sends postData as the raw body; completion is reported as a TOnPostDataComplete event.
    TThreadDataPoster tfd = new TThreadDataPoster(url, postData, proxy, headers);
    new Thread(tfd).start();
  }

  public void PostDataAsync(String url, byte[] DataBuffer, String name, String fileName, TTommProxy proxy, Map<String, String> headers)
  {
    TThreadDataPoster tfd = new TThreadDataPoster(url, DataBuffer, name, fileName, proxy, headers);
    // Sends DataBuffer as a multipart part named name, with the given fileName.
    new Thread(tfd).start();
  }

  public void SetConnectionTimeOut(int timeout) {
    this.FConnectionTimeout = timeout;
  }

  public void SetReadTimeOut(int timeout) {
    this.FReadTimeout = timeout;
  }

  public void SetTag(Object tag) {
    this.FTag = tag;
  }

  public void SetTag2(Object tag2) {
    this.FTag2 = tag2;
  }

  public CookieManager getCookieManager() {
    return this.FCookieManager;
  }

  public void setCookieManager(CookieManager FCookieManager) {
    this.FCookieManager = FCookieManager;
  }

  /**
   * Event for finished file downloads; its sender is the downloader instance and IsSucess carries
   * DownloadFile's result.
   */
  public class TOnDownloadFileComplete extends TTommEventArg
  {
    private Exception FError = null;
    private boolean FIsSuccess = false;

    public TOnDownloadFileComplete(Object sender, Exception error, boolean isSuccess)
    {
      super(sender);

      this.FError = error;
      this.FIsSuccess = isSuccess;
    }

    public Exception GetError()
    {
      return this.FError;
    }

    public boolean IsSucess()
    {
      return this.FIsSuccess;
    }
  }

  /**
   * Event for finished string downloads, carrying the text, an error slot and a success flag.
   */
  public class TOnDownloadStringComplete extends TTommEventArg
  {
    private String FResult = null;
    private Exception FError = null;
    private boolean FIsSuccess = false;

    public TOnDownloadStringComplete(Object sender, String result, Exception error, boolean isSuccess)
    {
      super(sender);

      this.FResult = result;
      this.FError = error;
      this.FIsSuccess = isSuccess;
    }

    public Exception GetError()
    {
      return this.FError;
    }

    public String GetResult()
    {
      return this.FResult;
    }

    public boolean IsSuccess()
    {
      return this.FIsSuccess;
    }
  }

  /**
   * Its simple class name differs from its parent's, so a listener registered for
   * TOnDownloadStringComplete does not receive post results.
   */
  public class TOnPostDataComplete extends TTommHttpDownloader.TOnDownloadStringComplete
  {
    public TOnPostDataComplete(Object sender, String result, Exception error, boolean isSuccess)
    {
      super(sender, result, error, isSuccess);
    }
  }

  /**
   * Holds request settings for a background job; each constructor fills only the fields its job
   * uses, leaving FSaveFile empty or FPostData null otherwise.
   */
  public abstract class TThreadDownloader
          implements Runnable
  {
    protected String FUrl = "";
    protected String FSaveFile = "";
    protected Exception FError = null;
    protected TTommProxy FProxy = null;
    protected byte[] FPostData = null;
    protected Map<String, String> FHeaders = null;

    public TThreadDownloader(String url, String saveFile, TTommProxy proxy, Map<String, String> headers)
    {
      this.FUrl = url;
      this.FSaveFile = saveFile;
      this.FProxy = proxy;
      this.FHeaders = headers;
    }

    public TThreadDownloader(String url, byte[] postData, TTommProxy proxy, Map<String, String> headers)
    {
      this.FUrl = url;
      this.FProxy = proxy;
      this.FHeaders = headers;
      this.FPostData = postData;
    }

    public TThreadDownloader(String url, TTommProxy proxy, Map<String, String> headers)
    {
      this.FUrl = url;
      this.FProxy = proxy;
      this.FHeaders = headers;
    }

    public Exception GetError()
    {
      return this.FError;
    }

    public void run()
    {
      // Subclasses replace this and do not call it, so FError keeps its initial null unless
      // something else assigns it.
      this.FError = null;
    }
  }

  public class TThreadFileDownloader extends TTommHttpDownloader.TThreadDownloader
  {
    public TThreadFileDownloader(String url, String saveFile, TTommProxy proxy, Map<String, String> headers)
    {
      super(url, saveFile, proxy, headers);
    }

    public void run()
    {
      // The outer instance's timeout fields are read here, on the worker thread, at the moment the
      // download starts.
      boolean isSuccess = TTommHttpDownloader.DownloadFile(this.FUrl, this.FSaveFile, this.FProxy, this.FHeaders,FConnectionTimeout,FReadTimeout);

      TTommHttpDownloader.TOnDownloadFileComplete odsc = new TTommHttpDownloader.TOnDownloadFileComplete(TTommHttpDownloader.this, this.FError, isSuccess);

      // Listeners run on this worker thread, not on the thread that called DownloadFileAsync.
      TTommHttpDownloader.this.FireEvent(odsc);
    }
  }

  public class TThreadDataPoster extends TTommHttpDownloader.TThreadDownloader
  {
    private String FName = null;
    private String FFileName = null;

    public TThreadDataPoster(String url, byte[] postData, TTommProxy proxy, Map<String, String> headers)
    {
      super(url, postData, proxy, headers);
    }

    public TThreadDataPoster(String url, byte[] DataBuffer, String name, String fileName, TTommProxy proxy, Map<String, String> headers)
    {
      super(url, DataBuffer, proxy, headers);

      this.FName = name;
      this.FFileName = fileName;
    }

    public void run()
    {
      // This calls the overload without timeouts, so the instance's timeout settings do not reach
      // this request.
      String _result = TTommHttpDownloader.PostData(this.FUrl, this.FPostData, this.FName, this.FFileName, this.FProxy, this.FHeaders, FCookieManager);

      // Success means non-null text, and PostData returns null on any exception, so a failed post
      // reports false.
      TTommHttpDownloader.TOnPostDataComplete odsc = new TTommHttpDownloader.TOnPostDataComplete(this, _result, this.FError, _result != null);

      TTommHttpDownloader.this.FireEvent(odsc);
    }
  }

  public class TThreadStringDownloader extends TTommHttpDownloader.TThreadDownloader
  {
    public TThreadStringDownloader(String url, TTommProxy proxy, Map<String, String> headers)
    {
      super(url, proxy, headers);
    }

    public void run()
    {
      // Because DownloadString returns JSON text on a connection failure, the success flag below
      // is false only when even that JSON could not be built.
      String _result = TTommHttpDownloader.DownloadString(this.FUrl, this.FProxy, this.FHeaders, FCookieManager,FConnectionTimeout,FReadTimeout);

      TTommHttpDownloader.TOnDownloadStringComplete odsc = new TTommHttpDownloader.TOnDownloadStringComplete(TTommHttpDownloader.this, _result, this.FError, _result != null);

      // Fired from the worker thread with the outer downloader as sender.
      TTommHttpDownloader.this.FireEvent(odsc);
    }
  }
}
