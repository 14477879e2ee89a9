/*
 * Opens HttpURLConnections with the shared 10-second connect and read timeout and the caller's
 * headers, then either checks that a server answers or reads a GET body. Both public methods turn
 * every exception into their failure value, false or null. So a caller cannot tell a timeout from
 * a refused connection or a malformed URL.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP(S) reachability check and GET on HttpURLConnection.
 */
public class HttpsHandler {
    static final int TIMEOUT = 10000;

    /**
     * True when the server at url answers with any HTTP status.
     */
    public static boolean getNetState(String url, Map<String, String> headers) {
        try {
            HttpURLConnection conn = open(url, headers);
            int code = conn.getResponseCode();
            conn.disconnect();
            // getResponseCode gives -1 when no valid HTTP status can be read. Any real status
            // line, even 404 or 500, therefore counts as reachable.
            return code > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends token in the "token" header. Gives the body of a 200 answer, else null.
     */
    public static String sendGet(String url, Map<String, String> headers, String token) {
        try {
            HttpURLConnection conn = open(url, headers);
            // This is set after the caller's headers, so it replaces any "token" entry they carry.
            conn.setRequestProperty("token", token);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            conn.disconnect();
            // The whole body is buffered before it is decoded, so a multi-byte UTF-8 character
            // split across two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static HttpURLConnection open(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }
}
