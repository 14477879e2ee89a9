/*
 * Sends form-encoded POST requests and returns the response body as a single string. report builds
 * one "type=content" field and passes it to urlPost, which opens the connection. On HTTPS, urlPost
 * installs a socket factory from getSLLContext and a hostname verifier that defers to the platform
 * default, then writes the body and reads either the normal or the error stream. URL and I/O
 * errors are logged and return "" instead of being thrown.
 */
package npc.sdk.crasher;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class HttpHandler {

    private static final String TAG = "HttpHandler";

    /**
     * Looks up the HttpsURLConnection default verifier on each call and returns its answer, so
     * host checks follow the platform default.
     */
    private static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Posts content as the form field named type ("submore", "sdkcatch" or "register").
     */
    public static String report(String url, String content, String type, int postTimeout) {
        // The content is added without URL-encoding: report(u, "{\"a\":1}", "register", t) sends
        // the body register={"a":1}.
        return urlPost(url, type + "=" + content, postTimeout);
    }

    /**
     * The timeout in milliseconds applies to connecting and to reading separately. Content-Length
     * is taken from params.getBytes(), which uses the platform's default charset. The result stays
     * "" unless the whole exchange completes.
     */
    public static String urlPost(String path, String params, int postTimeOut) {
        String result = "";
        byte[] data = params.getBytes();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Plain HTTP connections skip this block, and if getSLLContext returns null the HTTPS
            // connection keeps its default factory and verifier.
            if (conn instanceof HttpsURLConnection) {
                SSLContext m_sslc = getSLLContext();
                if (m_sslc != null) {
                    SSLSocketFactory socketFactory = m_sslc.getSocketFactory();
                    ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
                    ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
                }
            }
            conn.setDoOutput(true);// 打开输出流，以便向服务器提交数据
            conn.setUseCaches(false); // Post请求不能使用缓存
            conn.setConnectTimeout(postTimeOut);
            conn.setReadTimeout(postTimeOut);
            conn.setRequestMethod("POST");//设置以POST方式提交数据
            conn.setRequestProperty("Connection", "Keep-Alive");//设置维持长连接
            conn.setRequestProperty("Charset", "UTF-8");//设置字符集
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));//设置文件长度
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");//设置文件类型
            conn.connect();// 建立一个与服务器的连接

            OutputStream outStream = conn.getOutputStream();// 获得输出流
            try {
                outStream.write(data);// 向对象输出流写出数据
            } finally {
                outStream.close();
            }
            // 获得输入流，从服务器端获得数据
            String resultData = "";
            BufferedReader in;

            // getInputStream throws on an HTTP error status, so the error stream is read instead
            // and the server's error text is still returned. If there is no error stream, the
            // exception goes to the outer catch and the result stays "".
            try {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(),
                        "UTF-8"));
            } catch (IOException e) {
                InputStream err = conn.getErrorStream();
                if (err == null) {
                    throw e;
                }
                in = new BufferedReader(new InputStreamReader(err,
                        "UTF-8"));
            }
            StringBuilder temp = new StringBuilder();
            String line = "";
            try {
                // Lines are joined with no separator, so a body of "a\nb" comes back as "ab".
                while ((line = in.readLine()) != null) {
                    temp.append(line);
                }
            } finally {
                in.close();
            }
            resultData = temp.toString();
            result = resultData;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.i(TAG, "e an error occured, because " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "ioe an error occured, because " + e.toString());
        } finally {
            // Disconnect runs on every path, including failures after connect.
            if (conn != null) {
                conn.disconnect();
            }
        }
        Log.i(TAG, result);
        return result;
    }

    /**
     * With null key and trust managers, init falls back to the installed providers' default
     * managers, and a new SecureRandom seeds it. It returns null if the protocol lookup or init
     * throws.
     */
    public static SSLContext getSLLContext() {
        SSLContext m_sslc = null;
        try {
            m_sslc = SSLContext.getInstance("SSL");
            // 使用系统默认的证书校验
            m_sslc.init(null, null, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m_sslc;
    }

    /**
     * Decodes the whole stream with the platform default charset.
     */
    private static String stringFrom(InputStream is) throws IOException {
        return new String(bytesFrom(is));
    }

    /**
     * Reads until read returns -1, copying up to 1024 bytes at a time into an in-memory buffer.
     */
    private static byte[] bytesFrom(InputStream is) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        int len = 0;
        while ((len = is.read(buf)) != -1) {
            outSteam.write(buf, 0, len);
        }
        outSteam.close();
        return outSteam.toByteArray();
    }
}
