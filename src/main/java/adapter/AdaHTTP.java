/*
 * Fetches a URL's whole response body into memory as a task queued with AdaTask, using a system
 * proxy when one is found. The static httpDownload and httpNotify queue one-off Downloaders for a
 * given callback or none, while an AdaHTTP instance owns one Downloader whose callbacks land in
 * its own volatile fields, for callers to poll through getState, getRSize, getCSize and
 * getContent. Each setRequest resets the state to State_Prepare and queues the same Downloader
 * again, which then reports progress and success or failure.
 */
package adapter;

import core.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.List;

public final class AdaHTTP implements HttpCallback {
    private volatile int rSize;
    private volatile int cSize;
    /**
     * Goes -3 on each setRequest, -2 while bytes arrive, then 0 with content set or -1 on any
     * failure.
     */
    private volatile int state = -3;
    private volatile byte[] content;
    private Downloader downloader;
    // Connect and read timeout of later requests, in seconds
    public static int timeout = 10;
    public static final int State_Success = 0;

    public static final int State_Fail = -1;
    public static final int State_Progress = -2;
    public static final int State_Prepare = -3;

    public static void httpDownload(String url, final HttpCallback callback) {
      AdaTask.appendTask(new Downloader(url, callback));
    }
    
    /**
     * Queues the request with a callback that ignores every result.
     */
    public static void httpNotify(String url){
      EmptyCallback cb = new EmptyCallback();
      AdaTask.appendTask(new Downloader(url, cb));
    }

    public AdaHTTP(String httpURL) {
      System.out.println("Create connect httpURL=" +httpURL);
      // The proxy is looked up once here and reused by every later request.
      downloader = new Downloader(httpURL, this);
    }

    public void setRequest(String args, boolean post) {
      System.out.println("args="+args+" post="+post);
      state = State_Prepare;
      downloader.setRequest(args, post);
      AdaTask.appendTask(downloader);
    }

    /**
     * A byte body always makes the request a POST, with args sent in the query string.
     */
    public void setRequest(String args, byte[] data) {
      state = State_Prepare;
      downloader.setRequest(args, data);
      AdaTask.appendTask(downloader);
    }

    public void close() {
      downloader.close();
    }

    @Override
    public void onProgress(int rSize, int cSize){
      state = State_Progress;
      this.rSize = rSize;
      this.cSize = cSize;
    }

    @Override
    public void onFail() {
      state = State_Fail;
    }

    @Override
    public void onSuccess(byte[] data) {
      content = data;
      state = State_Success;
    }

    private static class EmptyCallback implements HttpCallback {
      @Override
      public void onProgress(int rSize, int cSize) {}

      @Override
      public void onFail() {}

      @Override
      public void onSuccess(byte[] data) {}
    }

    public int getCSize() {
      return cSize;
    }

    public int getRSize() {
      return rSize;
    }

    public byte[] getContent() {
      return content;
    }

    public int getState() {
      return this.state;
    }

    /**
     * Turns on java.net.useSystemProxies for the whole process and returns the first proxy that
     * has an address (a direct entry has none), or null when none qualifies or the lookup throws.
     */
    public static Proxy detectProxy(String httpURL) {
      try {
        System.setProperty("java.net.useSystemProxies","true");
        ProxySelector psl = ProxySelector.getDefault();
        List<Proxy> pxl = psl.select(new URI(httpURL));
        for(int i = 0; i < pxl.size();i++) {
            Proxy p=pxl.get(i);
            if(p.address() != null) {
               return p;
            }
        }
      } catch (Exception ise) { }
      return null;
    }

    private static class Downloader implements Runnable {
      private Proxy proxy;
      private InputStream is;
      private String args;
      private String httpURL;
      private boolean post;
      private byte[] data;
      private HttpCallback cb;
      private HttpURLConnection connection;

      public Downloader(String httpURL, HttpCallback cb) {
        this.httpURL = httpURL;
        this.cb = cb;
        this.proxy = AdaHTTP.detectProxy(httpURL);
      }

      public void setRequest(String args, boolean post) {
        this.args = args;
        this.post = post;
      }

      public void setRequest(String args, byte[] data) {
        this.args = args;
        this.data = data;
        this.post = true;
      }
      @Override
      public void run() {
        String url = httpURL;
        // args go into the query unless this is a POST without a byte body, so "u" with "a=1"
        // becomes "u?a=1" and "u?x=2" becomes "u?x=2&a=1".
        if(!post || data != null) {
          if((args != null)) {
            if (url.lastIndexOf("?") == -1){
              url = url + "?" + args;
            }else{
              url = url + "&" + args;
            }
          }
        }
        System.out.println(url);

        try {
          if(proxy !=null) {
            connection = (HttpURLConnection)new URL(url).openConnection(proxy);
          } else {
            connection = (HttpURLConnection)new URL(url).openConnection();
          }
          connection.setRequestProperty("ContentType", "multipart/form-data");
          connection.setRequestProperty("Accept-Encoding", "identity");
          connection.setConnectTimeout(timeout*1000);
          connection.setReadTimeout(timeout*1000);
          connection.setUseCaches(false);
          connection.setDoInput(true);
          if(post && (args != null || data != null)) {  //post or get
            // The POST body is the byte data if set, else args encoded as UTF-8, and its length is
            // sent as Content-Length.
            byte[] body = data != null ? data : args.getBytes("utf-8");

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            connection.connect();
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();
          } else {    //get
            connection.setRequestMethod("GET");
            connection.connect();
          }

          // Any status other than 200 is a failure.
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException();
          }
          int length = connection.getContentLength();
          // Responses that report no Content-Length fail, so chunked replies are never read.
          if(length == -1) throw new RuntimeException();
          cb.onProgress(0, length);
          is = connection.getInputStream();
          // A zero length skips the loop and reports success with an empty array.
          ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
          byte[] buffer = new byte[8192];
          int start = 0;
          while(start < length) {
            // Never reads past the announced length; for 20000 bytes, full reads report progress
            // at 8192, 16384 and 20000, though a read may return fewer bytes.
            int state = is.read(buffer, 0, Math.min(buffer.length, length-start));
            // stream ended before the announced length
            if(state < 0) throw new RuntimeException();
            out.write(buffer, 0, state);
            start += state;
            cb.onProgress(start, length);
          }
          cb.onSuccess(out.toByteArray());
        } catch(Exception e) {
          // Every error, including the non-200, missing-length and short-stream cases thrown
          // above, becomes one onFail call.
          cb.onFail();
        } finally{
          this.close();
        }
      }

      /**
       * Called from the finally block after every run and from AdaHTTP.close; nulling the fields
       * makes further calls do nothing.
       */
      public void close() {
        if(connection != null) {
          connection.disconnect();
          connection = null;
        }
        if(is != null) {
          try {
            is.close();
          }catch(Exception e) {

          }
          is = null;
        }
      }
    }
}
