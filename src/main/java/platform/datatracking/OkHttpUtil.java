package platform.datatracking;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTP requests on okhttp. Each gives {response body} for a 2xx answer and null for any
 * other answer or error.
 */
public class OkHttpUtil {
    public static final String TAG = "SdkInvoker";
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The body goes out as the "Content-Type" header names, form-encoded when headers has none.
     */
    public static String[] createHttpPost(String url, String body, int timeoutMs, Map<String, String> headers) {
        String type = headers == null ? null : headers.get("Content-Type");
        MediaType mediaType = MediaType.parse(type == null ? "application/x-www-form-urlencoded" : type);
        return execute(new Request.Builder().url(url).post(RequestBody.create(body, mediaType)), timeoutMs, headers);
    }

    /**
     * A non-empty body is sent as the query string.
     */
    public static String[] createHttpGet(String url, String body, int timeoutMs, Map<String, String> headers) {
        if (body != null && !body.isEmpty()) {
            url = url + (url.contains("?") ? "&" : "?") + body;
        }
        return execute(new Request.Builder().url(url).get(), timeoutMs, headers);
    }

    private static String[] execute(Request.Builder builder, int timeoutMs, Map<String, String> headers) {
        try {
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            OkHttpClient call = client.newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();
            try (Response response = call.newCall(builder.build()).execute()) {
                if (!response.isSuccessful()) {
                    LogUtil.info(TAG, "http " + response.code());
                    return null;
                }
                return new String[]{response.body().string()};
            }
        } catch (Exception e) {
            LogUtil.info(TAG, "http error:" + e);
            return null;
        }
    }
}
