/*
 * Static network helpers: a connectivity check, a HEAD probe that reports whether a URL answers,
 * and a form-encoded POST that returns the body as text or throws on an HTTP error. Both HTTP
 * calls share one timeout and disconnect their connection when done.
 */
package net.talvaren;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Network state and plain HTTP calls used by the application.
 */
public class NetworkUtil {

    /**
     * The timeout applies separately to connecting and to each read, so a slow call can take
     * longer than this in total.
     */
    private static final int TIMEOUT_MS = 10000;

    /** Type of the active network plus one (1 for mobile, 2 for Wi-Fi, ...), or 0 when there is no connected network. */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected())
            return 0;
        // Adding one keeps 0 free for no network, because ConnectivityManager.TYPE_MOBILE is
        // itself 0.
        return activeNetwork.getType() + 1;
    }

    /** Whether the site answers an HTTP request with a status below 400 within the timeout. */
    public static boolean isSiteAvailable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // HEAD asks for headers only, so no body is downloaded.
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            connection.disconnect();
            // Redirects and other 3xx codes count as available. A malformed URL, a DNS failure or
            // a timeout lands in the catch and reports false.
            return code < 400;
        } catch (Exception e) {
            return false;
        }
    }

    /** Posts the parameters form-encoded and returns the response body; the user agent is sent when not empty. */
    public static String postRequest(String url, Map<String, ?> params, String userAgent) throws Exception {
        StringBuilder body = new StringBuilder();
        // Pairs follow the map's iteration order; for example, {name: "a b", level: 5} becomes
        // name=a+b&level=5, and an empty map posts an empty body.
        for (Map.Entry<String, ?> param : params.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        byte[] data = body.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        if (userAgent != null && !userAgent.isEmpty())
            connection.setRequestProperty("User-Agent", userAgent);
        try {
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            int code = connection.getResponseCode();
            // On an error status the body comes from the error stream, which can be null when the
            // server sent none. It is read and closed before the status is checked.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    response.write(buffer, 0, n);
                in.close();
            }
            // The error body is dropped; the exception names only the status code and the URL.
            if (code >= 400)
                throw new Exception("HTTP " + code + " from " + url);
            return response.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
