/*
 * Sends HTTP requests on a background pool and hands each outcome to a ResponseCallback.
 * initialize must run once first: it stores the ConnectivityManager, whose null value request
 * treats as "not initialized", and it builds the User-Agent string. request checks connectivity
 * and then starts a RequestTask, whose constructor may fold GET parameters into one JSON string.
 * The task's background step calls sendRequest, which builds the url, writes any body, reads the
 * reply and sorts it into an HttpResult. The result is stored in the callback, and the callback is
 * posted to a Handler that calls onSuccess or onFailure.
 */
package app.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.task.TrackedTask;

public class HttpUtil {

    /**
     * Set only by initialize, and its null value doubles as the flag that stops initialize from
     * running twice.
     */
    private static ConnectivityManager connectivityManager;
    /**
     * Built once by initialize and sent with every request as the User-Agent header.
     */
    private static String userAgent;

    /**
     * Puts "?" before the first pair and "&" before each later one; for example {a:"1", b:"x y"}
     * gives "?a=1&b=x+y". An empty map gives "", and the pair order follows the map's iteration
     * order.
     */
    public static String buildQueryString(Map<String, String> queries) {

        try {

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : queries.entrySet()) {
                sb.append(sb.length() == 0 ? "?" : "&");
                sb.append(URLEncoder.encode(entry.getKey(), "utf-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), "utf-8"));
            }

            return sb.toString();

        } catch (UnsupportedEncodingException ex) {

        }

        return null;
    }

    /**
     * Same encoding as buildQueryString but with no leading "?", for use as a form body. It
     * returns null only if UTF-8 encoding is reported unsupported.
     */
    public static String encodeForm(Map<String, String> params) {

        try {

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {

                if (sb.length() != 0)
                    sb.append("&");
                sb.append(URLEncoder.encode(entry.getKey(), "utf-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), "utf-8"));
            }

            return sb.toString();

        } catch (UnsupportedEncodingException ex) {

            return null;
        }
    }

    private static void logException(Exception e) {
    }

    /**
     * Builds the full url, opens and configures the connection, writes any body, then reads the
     * reply and turns it into an HttpResult. Each failure stage returns its own error code instead
     * of throwing. params must be non-null, because its size is read on every path; headers may be
     * null.
     */
    private static HttpResult sendRequest(String baseUrl, HttpRequest request) {

        // The encoded url stays local, so a retry of the same request is not encoded twice.
        String url = request.url;
        try {

            // Re-encodes each pair after the first "?" of a GET url, so "/p?q=a b" becomes
            // "/p?q=a+b". A pair with no "=" keeps its key and gets an empty value; a value keeps
            // any "=" of its own.
            if (request.method == HttpMethod.GET) {
                int position = url.indexOf("?");
                if (position != -1) {

                    String path = url.substring(0, position + 1);
                    String query = url.substring(position + 1);
                    StringBuilder sb = new StringBuilder();

                    String[] pairs = query.split("&");
                    for (String pair : pairs) {
                        String[] keyValue = pair.split("=", 2);

                        sb.append(sb.length() == 0 ? "" : "&");
                        sb.append(URLEncoder.encode(keyValue[0], "utf-8"));
                        sb.append("=");

                        if (keyValue.length > 1)
                            sb.append(URLEncoder.encode(keyValue[1], "utf-8"));
                    }

                    // path still ends with the "?" because the substring above runs to position +
                    // 1.
                    sb.insert(0, path);

                    url = sb.toString();
                }
            }

        } catch (UnsupportedEncodingException exc) {
            return HttpResult.ofException(ResponseJson.ErrorCode.REQUEST_URL_ENCODE, exc);
        }

        StringBuilder fullUrlBuilder = new StringBuilder();
        fullUrlBuilder.append(baseUrl).append(url);

        // Extra GET params go after any query already in the url; the "?" from buildQueryString
        // becomes "&". For example, url "/p?q=a" with {x:"1"} gives "/p?q=a&x=1". Only the leading
        // "?" is affected, since encoded keys and values carry "?" as %3F.
        if (request.method == HttpMethod.GET && request.params.size() > 0) {
            if (url.contains("?"))
                fullUrlBuilder.append(HttpUtil.buildQueryString(request.params).replace('?', '&'));
            else
                fullUrlBuilder.append(HttpUtil.buildQueryString(request.params));
        }

        String fullUrl = fullUrlBuilder.toString();

        // Setting "app.http.server" (a system property, e.g. http://localhost:8080) sends every
        // request to that server instead: it replaces the scheme and host.
        String server = System.getProperty("app.http.server");
        if (server != null)
            fullUrl = fullUrl.replaceFirst("^https?://[^/]+", server);

        HttpURLConnection urlConnection = null;

        try {

            URL requestUrl = new URL(fullUrl);
            // The connection is wrapped by Firebase Performance so it is measured; opening it here
            // does not contact the server yet.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(requestUrl.openConnection());
            urlConnection.setRequestMethod(request.method.toString());

        } catch (SocketTimeoutException e) {
            return HttpResult.ofException(ResponseJson.ErrorCode.REQUEST_TIMEOUT, e);
        } catch (IOException e) {
            return HttpResult.ofException(ResponseJson.ErrorCode.REQUEST_HTTP, e);
        }
        urlConnection.setRequestProperty("User-Agent", userAgent);
        urlConnection.setUseCaches(false);
        // Timeouts are in milliseconds: 5 s to connect and 10 s between reads.
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(10000);

        // These are applied after User-Agent, so a "User-Agent" entry in headers replaces the
        // built one.
        if (request.headers != null && request.headers.size() > 0) {
            for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        if (request.method == HttpMethod.GET) {

            urlConnection.setDoOutput(false);

        } else {

            // A "key_use_body_raw_data" entry is sent alone as a JSON body and every other param
            // is ignored; otherwise all params go as a form-encoded body.
            if (request.params.size() > 0) {

                byte[] buffer = null;

                if (request.params.get("key_use_body_raw_data") != null) {

                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // StandardCharsets exists from KitKat on; older versions look UTF-8 up by
                    // name, so both branches give the same bytes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        buffer = request.params.get("key_use_body_raw_data").getBytes(StandardCharsets.UTF_8);
                    else
                        buffer = request.params.get("key_use_body_raw_data").getBytes(Charset.forName("UTF-8"));

                } else {

                    String encoded = HttpUtil.encodeForm(request.params);
                    if (encoded == null)
                        return HttpResult.ofMessage(ResponseJson.ErrorCode.REQUEST_BODY_ENCODE, "");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        buffer = encoded.getBytes(StandardCharsets.UTF_8);
                    else
                        buffer = encoded.getBytes(Charset.forName("UTF-8"));
                }

                try {

                    urlConnection.setDoOutput(true);
                    // Opening the output stream starts the exchange; any IOException here,
                    // connection failures included, is reported as REQUEST_BODY_ENCODE.
                    OutputStream out = urlConnection.getOutputStream();
                    out.write(buffer);
                    out.close();

                } catch (IOException e) {
                    return HttpResult.ofException(ResponseJson.ErrorCode.REQUEST_BODY_ENCODE, e);
                }

            } else {

                // A non-GET request with no params still enables output, but writes nothing.
                urlConnection.setDoOutput(true);
            }
        }

        InputStream in = null;
        int status = 0;
        String statusMessage = null;

        try {

            // This is where a GET request is actually sent and the call waits for the status line.
            status = urlConnection.getResponseCode();
            statusMessage = urlConnection.getResponseMessage();

            // Only codes 100–399 read the normal stream; anything else, including a status below
            // 100, reads the error stream.
            if (status >= 100 && status < 400) {
                in = urlConnection.getInputStream();
            } else {
                in = urlConnection.getErrorStream();
                // A reply with no body has no error stream; it reads as an empty body.
                if (in == null)
                    in = new ByteArrayInputStream(new byte[0]);
            }

        } catch (SocketTimeoutException e) {
            urlConnection.disconnect();
            return HttpResult.ofException(ResponseJson.ErrorCode.REQUEST_TIMEOUT, e);
        } catch (IOException e) {
            urlConnection.disconnect();
            return HttpResult.ofException(ResponseJson.ErrorCode.REQUEST_HTTP, e);
        }

        try {

            BufferedReader br = null;

            // The reader's buffer holds 8 chars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8);
            else
                br = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")), 8);

            StringBuilder sb = new StringBuilder();
            String line = null;

            // readLine drops line endings and the loop adds "\n" back, so "[1]\r\n" becomes
            // "[1]\n", and an empty body stays "".
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }

            in.close();
            urlConnection.disconnect();

            String rawContent = sb.toString();

            // Success bodies are sorted by their first character. For example, "[1,2]\n" gives
            // type 2, "{...}" gives type 1, and "ok\n" or " {}" (leading space) gives type 0 text
            // that keeps its trailing newline.
            if (status < 400) {

                try {

                    if (rawContent.length() == 0) {
                        return new HttpResult(0, rawContent);
                    } else if (rawContent.charAt(0) == '[') {
                        return new HttpResult(2, new JSONArray(rawContent));
                    } else if (rawContent.charAt(0) == '{') {
                        return new HttpResult(1, new JSONObject(rawContent));
                    } else {
                        return new HttpResult(0, rawContent);
                    }

                } catch (JSONException e) {
                    // Reached when a body starts with "[" or "{" but does not parse.
                    return HttpResult.ofException(ResponseJson.ErrorCode.RESULT_NOT_JSON, e);
                }

            } else {

                // For status 400 and above, the body is read and then dropped; the message is the
                // status code and text, for example "404 Not Found".
                return HttpResult.ofMessage(ResponseJson.ErrorCode.RESULT_STATUS, String.format(Locale.TAIWAN, "%d %s", status, statusMessage));
            }

        } catch (Exception e) {
            // Any failure while reading or closing the stream ends here and is reported as
            // RESULT_HTTP.
            urlConnection.disconnect();
            return HttpResult.ofException(ResponseJson.ErrorCode.RESULT_HTTP, e);
        }
    }

    /**
     * Only the first call has any effect, because connectivityManager is checked and then set.
     */
    static void initialize(Context context) {

        if (connectivityManager != null)
            return;

        connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        Configuration cf = context.getResources().getConfiguration();

        int screenWidth, screenHeight;

        // In landscape the sizes are kept and otherwise they are swapped, so screenWidth holds the
        // side that runs across in landscape. For example, a 1080×1920 portrait display gives
        // screenWidth 1920 and screenHeight 1080, and the agent shows "1080X1920".
        if (cf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } else {
            screenWidth = dm.heightPixels;
            screenHeight = dm.widthPixels;
        }

        String packageName = "";
        String versionName = "";

        try {

            // The package queried is the app's own; if it is not found, both names stay "".
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);

            packageName = pi.packageName;
            versionName = pi.versionName;

        } catch (PackageManager.NameNotFoundException e) {

        }

        // Build.MODEL (%12$s) appears twice, once before "Build/" and once at the end.
        userAgent = String.format(
                Locale.TAIWAN, // locale
                "%1$s/%2$s (%3$s; U; Android %4$s; %5$s-%6$s; %12$s Build/%7$s; %8$s) %9$dX%10$d %11$s %12$s", // format
                packageName, // %1$s - package name
                versionName, // %2$s - app version
                System.getProperty("os.name", "Linux"), // %3$s - ex: "Linux"
                Build.VERSION.RELEASE, // %4$s - ex: "4.1.1"
                cf.locale.getLanguage().toLowerCase(), // %5$s - ex: "zh"
                cf.locale.getCountry().toLowerCase(), // %6$s - ex: "tw"
                Build.ID, // %7$s - ex: "JVP15Y"
                Build.BRAND, //  %8$s ex: "samsung"
                screenHeight, // %9$d - screen height
                screenWidth, // %10$d - screen width
                Build.MANUFACTURER, // %11$s - ex: "samsung"
                Build.MODEL // %12$s - ex: "GT-N7100"
        );

    } // end initialize

    /**
     * setRequest comes first so that every onFailure, including the immediate ones below, receives
     * this request. NEED_INIT, NETWORK and EXECUTION failures call onFailure on the caller's
     * thread before returning, while task outcomes arrive later through the Handler.
     */
    static void request(HttpMethod method, String baseUrl, String url, HashMap<String, String> headers, HashMap<String, String> params, ResponseCallback callback) {

        HttpRequest request = new HttpRequest(method, url, headers, params);

        // 先把request簽入callback
        callback.setRequest(request);

        if (connectivityManager == null) {

            callback.failWith(ResponseJson.ErrorCode.NEED_INIT, null);
            return;
        }

        // 檢查網路是否可用
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // A null NetworkInfo means there is no active network.
        if (info == null || info.isConnected() == false || info.isAvailable() == false) {

            callback.failWith(ResponseJson.ErrorCode.NETWORK, null);
            return;

        }

        try {

            RequestTask task = new RequestTask(baseUrl, request, callback);
            task.setTag(baseUrl + url);
            task.executeOnExecutor(TrackedTask.threadPool);

        } catch (Exception e) {

            logException(e);
            // Covers failures while creating or starting the task; the message gets the
            // exception's text appended.
            callback.failWithException(ResponseJson.ErrorCode.EXECUTION, e, null);
        }
    } // end request


    /**
     * Carries one request from the caller's thread to the thread pool and back. It stores the
     * outcome in the callback, then posts the callback.
     */
    private static class RequestTask extends TrackedTask<Void, Void, Boolean> {

        private String baseUrl;
        private HttpRequest request;
        private ResponseCallback callback;
        /**
         * Set by the constructor only when the JSON fold fails; doInBackground then skips the
         * network.
         */
        private HttpResult error;

        public RequestTask(String baseUrl, HttpRequest request, ResponseCallback callback) {

            this.baseUrl = baseUrl;

            this.request = request;
            this.callback = callback;

            this.error = null;


            // For GET with "key_use_body_raw_data", every other param is folded into one JSON
            // object that replaces the map's contents. sendRequest sends a GET's params as its
            // query string, so the JSON then travels as the value of "key_use_body_raw_data".
            if (request.method == HttpMethod.GET && request.params.get("key_use_body_raw_data") != null) {

                JSONObject payload = new JSONObject();

                try {

                    for (String key : request.params.keySet()) {

                        if (key.equals("key_use_body_raw_data"))
                            continue;

                        String value = request.params.get(key);

                        // Values shorter than two chars stay strings. Bracketed values are parsed,
                        // so "[1]" becomes an array and "{\"a\":1}" an object, while "[x" stays a
                        // string.
                        if (value.length() < 2) {

                            payload.put(key, value);

                        } else if (value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']') {

                            payload.put(key, new JSONArray(value));

                        } else if (value.charAt(0) == '{' && value.charAt(value.length() - 1) == '}') {

                            payload.put(key, new JSONObject(value));

                        } else {

                            payload.put(key, value);
                        }
                    }

                } catch (JSONException ex) {

                    // The loop stops at the first bad value, but the map below is still replaced
                    // with the partial payload.
                    error = HttpResult.ofException(ResponseJson.ErrorCode.REQUEST_BODY_ENCODE, ex);
                }

                // This changes the caller's own map, because HttpRequest holds the same reference
                // passed to request.
                request.params.clear();
                request.params.put("key_use_body_raw_data", payload.toString());
            }

            this.trace(request.method + ":" + request.url);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Runs on the pool thread. The result is only stored here; onFailure or onSuccess runs
            // later, when the callback is posted.
            if (error != null) {
                callback.setResult(error);
                return false;
            }

            HttpResult result = sendRequest(baseUrl, request);

            callback.setResult(result);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // 將結果dispatch到指定的UI執行緒
            Handler handler = new Handler();
            handler.post(callback);
        }
    }// end RequestTask
}
