/*
 * Sends GET, form POST and JSON POST requests, either to the request's own URL or to the URL that
 * ProxyResolver returns, and repeats attempts under a RetryPolicy. Each public send method picks a
 * fetch function that asks the RequestHandler for a request object for the current attempt number.
 * The fetch function sends that request through the one static HttpRequestSender and returns the
 * raw response. executeWithRetry checks the network, classifies the response in checkResponse and
 * hands the content string back to the handler. Network failures and HTTP 503 are reported to the
 * policy, while any other error leaves the method.
 */
package com.miui.cloudbackup.server.transport.client;

import request.RequestHandler;

import retry.RetryPolicy;

import proxy.ProxyResolver;

import android.text.TextUtils;

import com.miui.cloudbackup.manager.NetworkManager;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.RequestIOException;
import com.miui.cloudbackup.server.transport.RequestNetworkIOException;
import com.miui.cloudbackup.server.transport.RequestServiceNotAvailableException;
import com.miui.cloudbackup.server.transport.RequestServiceTemporaryNotAvailableException;
import com.miui.cloudbackup.server.transport.client.dns.HttpProxyException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import miui.cloud.net.XHttpClient;

import org.json.JSONObject;

import logging.Logger;

public abstract class RawHttpClient {
    /**
     * Assigned in the static block below; like the other two fields, this one instance is shared
     * by every request made through this class.
     */
    private static final XHttpClient.DataProcessorFactor sPlainFactory;
    private static final XHttpClient.DataProcessorFactor sFormFactory = new FormRequestFactory();
    /**
     * A single XHttpClient sits behind every request, so the processor factory and token settings
     * that the sender writes on it carry over from one call to the next.
     */
    private static final HttpRequestSender sender = new XHttpClientSender(new XHttpClient());
    static {
        sPlainFactory = new PlainRequestFactory();
    }

    static XHttpClient.DataProcessorFactor getPlainFactory() {
        return sPlainFactory;
    }

    static XHttpClient.DataProcessorFactor getFormFactory() {
        return sFormFactory;
    }

    /**
     * Builds a query string from the entries of an untyped map whose keys and values must be
     * Strings. For example, {"b": "x y", "a": "1"} gives "a=1&b=x+y".
     */
    public static String encodeParams(Map map) throws UnsupportedEncodingException {
        TreeMap<String, String> sortedMap = new TreeMap<>();
        for (Object item : map.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            // Entries with a null key or a null value are dropped rather than encoded.
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            String encodedKey = URLEncoder.encode((String) entry.getKey(), "UTF-8");
            String encodedValue = URLEncoder.encode((String) entry.getValue(), "UTF-8");
            // The TreeMap orders the pairs by encoded key, so the output does not depend on the
            // input map's iteration order.
            sortedMap.put(encodedKey, encodedValue);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
            // "&" goes only between pairs, so an empty or all-null map yields "".
            if (sb.length() != 0) {
                sb.append("&");
            }
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
        }
        return sb.toString();
    }

    public static void sendGetRequest(CloudBackupNetwork network, RequestHandler handler) throws InterruptedException {
        sendGet(network, handler, sender);
    }

    public static void sendProxiedGetRequest(CloudBackupNetwork network, RequestHandler handler) throws InterruptedException {
        sendProxiedGet(network, handler, sender);
    }

    private static void sendGet(CloudBackupNetwork network, RequestHandler handler, HttpRequestSender sender) throws InterruptedException {
        // The policy supplies the attempt number, and the lambda forwards it so the handler can
        // build a fresh request for each attempt.
        AttemptRequester attemptRequester = attempt -> fetchUrl(handler, sender, attempt);
        executeWithRetry(attemptRequester, network, handler);
    }

    private static void sendProxiedGet(CloudBackupNetwork network, RequestHandler handler, HttpRequestSender sender) throws InterruptedException {
        AttemptRequester attemptRequester = attempt -> fetchUrlViaProxy(handler, sender, attempt);
        executeWithRetry(attemptRequester, network, handler);
    }

    private static XHttpClient.HttpResponse fetchUrl(RequestHandler handler, HttpRequestSender sender, int attempt) {
        // The handler must return a UrlRequest on the GET paths; any other type fails this cast.
        UrlRequest request = (UrlRequest) handler.createRequest(attempt);
        return request.sendGet(sender);
    }

    private static XHttpClient.HttpResponse fetchUrlViaProxy(RequestHandler handler, HttpRequestSender sender, int attempt) {
        try {
            UrlRequest request = (UrlRequest) handler.createRequest(attempt);
            return request.sendGetViaProxy(sender);
        } catch (HttpProxyException error) {
            Logger.error("RawHttpClient", error);
            XHttpClient.HttpResponse response = new XHttpClient.HttpResponse();
            response.error = error;
            return response;
        }
    }

    private static XHttpClient.HttpResponse fetchDirect(RequestHandler handler, HttpRequestSender sender, int attempt) {
        // The handler must return a BaseRequest subclass (JsonRequest or FormRequest) on the POST
        // paths.
        BaseRequest request = (BaseRequest) handler.createRequest(attempt);
        return request.send(sender);
    }

    private static XHttpClient.HttpResponse fetchViaProxy(RequestHandler handler, HttpRequestSender sender, int attempt) {
        try {
            BaseRequest request = (BaseRequest) handler.createRequest(attempt);
            return request.sendViaProxy(sender);
        } catch (HttpProxyException error) {
            Logger.error("RawHttpClient", error);
            XHttpClient.HttpResponse response = new XHttpClient.HttpResponse();
            response.error = error;
            return response;
        }
    }

    public static void sendPostRequest(CloudBackupNetwork network, RequestHandler handler) throws InterruptedException {
        sendPost(network, handler, sender);
    }

    public static void sendProxiedPostRequest(CloudBackupNetwork network, RequestHandler handler) throws InterruptedException {
        sendProxiedPost(network, handler, sender);
    }

    private static void sendPost(CloudBackupNetwork network, RequestHandler handler, HttpRequestSender sender) throws InterruptedException {
        AttemptRequester attemptRequester = attempt -> fetchDirect(handler, sender, attempt);
        executeWithRetry(attemptRequester, network, handler);
    }

    private static void sendProxiedPost(CloudBackupNetwork network, RequestHandler handler, HttpRequestSender sender) throws InterruptedException {
        AttemptRequester attemptRequester = attempt -> fetchViaProxy(handler, sender, attempt);
        executeWithRetry(attemptRequester, network, handler);
    }

    /**
     * Runs attempts until policy.canRetry() is false; that depends on the policy's state after
     * succeeded() or failed(). Only RequestNetworkIOException and
     * RequestServiceTemporaryNotAvailableException are caught. Every other exception, from
     * ensureAvailable, the response check or the handler, ends the loop and reaches the caller.
     */
    private static void executeWithRetry(AttemptRequester requester, CloudBackupNetwork network, RequestHandler handler) throws InterruptedException {
        RetryPolicy policy = new RetryPolicy();
        while (policy.canRetry()) {
            try {
                // The network is checked before the attempt number is taken, so an exception
                // thrown here leaves the method without using an attempt.
                network.ensureAvailable(NetworkManager.getInstance());
                int attempt = policy.nextAttempt();
                XHttpClient.HttpResponse response = requester.requestAttempt(attempt);
                checkResponse(response);
                // Assumes the receive processor produced a String; both factories install a string
                // processor for responses.
                handler.handleResponse(attempt, (String) response.content);
                policy.succeeded();
            } catch (RequestNetworkIOException exception) {
                // Network failures carry no server delay hint, so -1L is passed.
                policy.failed(exception, -1L);
            } catch (RequestServiceTemporaryNotAvailableException exception) {
                // The delay comes from the exception itself; when the exception is created by
                // checkResponse it is -1L.
                policy.failed(exception, exception.retryAfter);
            }
        }
    }

    /**
     * Only a response with no error and status 200 passes. An IOException or HttpProxyException
     * becomes a RequestNetworkIOException, and any other error becomes an XHttpClientException.
     * With no error, 503 becomes a temporary failure and any other status, for example 404,
     * becomes RequestServiceNotAvailableException "HTTP 404". A status of 200 that carries an
     * error still goes down the error branches.
     */
    private static void checkResponse(XHttpClient.HttpResponse response) throws RequestNetworkIOException, RequestServiceTemporaryNotAvailableException {
        if (response.error == null && 200 == response.stateCode) {
            return;
        }
        if (response.error instanceof IOException || response.error instanceof HttpProxyException) {
            throw new RequestNetworkIOException(response.error);
        }
        if (response.error != null) {
            // sneakyThrow lets these exceptions escape without being declared; they miss the retry
            // catches and end executeWithRetry.
            throw sneakyThrow(new XHttpClientException(response.error));
        }
        if (503 == response.stateCode) {
            throw new RequestServiceTemporaryNotAvailableException("HTTP 503", -1L);
        }
        throw sneakyThrow(new RequestServiceNotAvailableException("HTTP " + response.stateCode));
    }

    // Throws the given exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so the cast does nothing and the exception is thrown unchanged.
        // The declared RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    /**
     * Wraps a response error that is neither an IOException nor an HttpProxyException.
     */
    public static class XHttpClientException extends RequestIOException {
        public XHttpClientException(Throwable cause) {
            super(cause);
        }
    }

    public static class JsonRequest extends BaseRequest {
        /**
         * Passed to the sender as the token for the JSON post.
         */
        public final String extra;
        public final JSONObject json;

        public JsonRequest(String url, JSONObject json, String extra) {
            super(url);
            this.json = json;
            this.extra = extra;
        }

        @Override
        public XHttpClient.HttpResponse send(HttpRequestSender sender) {
            return sender.postJson(url, json, extra);
        }

        @Override
        public XHttpClient.HttpResponse sendViaProxy(HttpRequestSender sender) throws HttpProxyException {
            // ProxyResolver.resolve may throw HttpProxyException before anything is sent;
            // fetchViaProxy turns that into an error response.
            return sender.postJson(ProxyResolver.resolve(url).url, json, extra);
        }
    }

    public static class FormRequest extends BaseRequest {
        public final Map params;
        public FormRequest(String url, Map params) {
            super(url);
            this.params = params;
        }

        @Override
        public XHttpClient.HttpResponse send(HttpRequestSender sender) {
            return sender.postForm(url, params);
        }

        @Override
        public XHttpClient.HttpResponse sendViaProxy(HttpRequestSender sender) throws HttpProxyException {
            return sender.postForm(ProxyResolver.resolve(url).url, params);
        }
    }

    /**
     * GET request whose params are appended to the URL as a query string when the request is sent.
     */
    public static class UrlRequest {
        private final Map params;
        private final String url;

        public UrlRequest(String url) {
            this(url, null);
        }

        public UrlRequest(String url, Map params) {
            this.url = url;
            this.params = params;
        }

        public XHttpClient.HttpResponse sendGet(HttpRequestSender sender) {
            String target = buildUrl();
            return sender.get(target);
        }

        public XHttpClient.HttpResponse sendGetViaProxy(HttpRequestSender sender) throws HttpProxyException {
            String target = buildUrl();
            return sender.get(ProxyResolver.resolve(target).url);
        }

        /**
         * Keys are appended unencoded and only values are URL-encoded, in the map's iteration
         * order. Null or empty params return the URL unchanged. For example, url "u" with {q: "a
         * b"} gives "u?q=a+b".
         */
        private String buildUrl() {
            if (params != null && !params.isEmpty()) {
                ArrayList vars = new ArrayList();
                for (Object obj : params.entrySet()) {
                    Map.Entry entry = (Map.Entry) obj;
                    try {
                        String key = (String) entry.getKey();
                        String value = URLEncoder.encode((String) entry.getValue(), "UTF-8");
                        vars.add(key + "=" + value);
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a required charset on Java, so this wrapper only turns the
                        // checked exception into an unchecked one.
                        throw new RuntimeException(e);
                    }
                }
                return url + "?" + TextUtils.join("&", vars.toArray(new String[0]));
            }
            return url;
        }
    }

    public abstract static class BaseRequest {
        public final String url;
        protected BaseRequest(String url) {
            this.url = url;
        }

        public abstract XHttpClient.HttpResponse send(HttpRequestSender sender);
        public abstract XHttpClient.HttpResponse sendViaProxy(HttpRequestSender sender) throws HttpProxyException;
    }

    /**
     * Performs a single attempt for executeWithRetry, given the attempt number from the policy.
     */
    private interface AttemptRequester {
        XHttpClient.HttpResponse requestAttempt(int attempt);
    }

    /**
     * The interface the request classes send through; the static sender field is the
     * XHttpClientSender implementation.
     */
    public interface HttpRequestSender {
        XHttpClient.HttpResponse postForm(String url, Map params);

        XHttpClient.HttpResponse postJson(String url, JSONObject json, String token);

        XHttpClient.HttpResponse get(String url);
    }
}
