// Stand-in helper of the cloud SDK transport (not served by any registry): sends plain HTTP to the base URL in the
// system property cloudbackup.server, keeping the path of the URL the caller names. No encryption.
package com.xiaomi.micloudsdk.request;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.micloudsdk.exception.CloudServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import miui.accounts.ExtraAccountManager;

public class PlainTransport {
    public static final String SERVER_PROPERTY = "cloudbackup.server";

    /**
     * Opens a connection to the stand-in server: scheme, host and port of url are swapped for the base URL, path and
     * query are kept. The user (account name) goes in the cookie "userId", a token in the cookie "serviceToken".
     */
    public static HttpURLConnection open(String url, String method, String userId, String token) throws IOException {
        String base = System.getProperty(SERVER_PROPERTY);
        if (base == null) {
            throw new IOException("system property " + SERVER_PROPERTY + " is not set");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base + new URL(url).getFile()).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        StringBuilder cookie = new StringBuilder();
        if (userId != null) {
            cookie.append("userId=").append(URLEncoder.encode(userId, "UTF-8"));
        }
        if (token != null) {
            cookie.append(cookie.length() > 0 ? "; " : "").append("serviceToken=").append(URLEncoder.encode(token, "UTF-8"));
        }
        if (cookie.length() > 0) {
            conn.setRequestProperty("Cookie", cookie.toString());
        }
        return conn;
    }

    /** name=value pairs joined by '&', both URL-encoded; null values are left out. */
    public static String encodeForm(Map<String, String> params, String encoding) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), encoding))
                        .append('=').append(URLEncoder.encode(e.getValue(), encoding));
            }
        }
        return sb.toString();
    }

    /**
     * GET (params in the query) or POST (params as a form) to the stand-in server; returns the body of a 2xx answer,
     * otherwise throws CloudServerException with the status and the Retry-After time.
     */
    public static String call(String method, String url, Map<String, String> params, String userId)
            throws IOException, CloudServerException {
        String form = encodeForm(params, "UTF-8");
        boolean post = "POST".equals(method);
        if (!post && !form.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection conn = open(url, method, userId, null);
        try {
            if (post) {
                writeBody(conn, "application/x-www-form-urlencoded; charset=utf-8", form.getBytes(StandardCharsets.UTF_8));
            }
            checkStatus(conn);
            return new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    public static void writeBody(HttpURLConnection conn, String contentType, byte[] body) throws IOException {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
    }

    public static void checkStatus(HttpURLConnection conn) throws IOException, CloudServerException {
        int status = conn.getResponseCode();
        if (status / 100 != 2) {
            String retryAfter = conn.getHeaderField("Retry-After");
            throw new CloudServerException(status, retryAfter == null ? -1 : Long.parseLong(retryAfter) * 1000);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = input.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The user id the stand-in server files data under: the name of the signed-in account, or null. */
    public static String userId(Context context) {
        Account account = context == null ? null : ExtraAccountManager.getXiaomiAccount(context);
        return account == null ? null : account.name;
    }
}
