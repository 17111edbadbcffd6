/*
 * Sends HTTP GET or POST requests with retries and maps each failure to a transport exception
 * type. get and post wrap a default HttpTransport, backed by CloudHttpClient, in a RequestSender
 * and hand it to executeWithRetry. Each pass checks the network, asks the RequestHandler for a
 * PreparedRequest for the current attempt, sends it, and gives the parsed JSON back to the
 * handler. Network I/O errors and temporary server errors are reported to RetryPolicy and looped
 * on while canRetry allows; every other failure leaves to the caller.
 */
package com.miui.cloudbackup.server.transport.client;

import http.CloudHttpClient;

import request.RequestHandler;

import retry.RetryPolicy;

import com.miui.cloudbackup.manager.NetworkManager;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.RequestBadResponseException;
import com.miui.cloudbackup.server.transport.RequestIOException;
import com.miui.cloudbackup.server.transport.RequestNetworkIOException;
import com.miui.cloudbackup.server.transport.RequestServiceTemporaryNotAvailableException;
import com.xiaomi.micloudsdk.exception.CloudServerException;

import java.io.IOException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountHttpClient {
    /**
     * Default transport for get and post; the last CloudHttpClient argument is always null here.
     */
    private static final AccountHttpClient.HttpTransport transport = new AccountHttpClient.HttpTransport() {
        public String get(String url, Map params, Map headers) {
            return CloudHttpClient.get(url, params, headers, null);
        }

        public String post(String url, Map params, Map headers) {
            return CloudHttpClient.post(url, params, headers, null);
        }
    };

    public static void get(CloudBackupNetwork network, RequestHandler handler) throws RequestBadResponseException, AccountHttpClient.AccountTransportClientException, AccountTunnelException, InterruptedException {
        getWithTransport(network, handler, transport);
    }

    /**
     * Uses the transport parameter rather than the static field, and the anonymous sender fixes
     * the call to its get method.
     */
    private static void getWithTransport(final CloudBackupNetwork network, RequestHandler handler, final AccountHttpClient.HttpTransport transport) throws RequestBadResponseException, AccountHttpClient.AccountTransportClientException, AccountTunnelException, InterruptedException {
        executeWithRetry(new AccountHttpClient.RequestSender() {
            public String execute(String url, Map params, Map headers) {
                return transport.get(url, params, headers);
            }
        }, network, handler);
    }

    public static void post(CloudBackupNetwork network, RequestHandler handler) throws RequestBadResponseException, AccountHttpClient.AccountTransportClientException, AccountTunnelException, InterruptedException {
        postWithTransport(network, handler, transport);
    }

    /**
     * Same as getWithTransport, except that the sender calls the transport's post method.
     */
    private static void postWithTransport(final CloudBackupNetwork network, RequestHandler handler, final AccountHttpClient.HttpTransport transport) throws RequestBadResponseException, AccountHttpClient.AccountTransportClientException, AccountTunnelException, InterruptedException {
        executeWithRetry(new AccountHttpClient.RequestSender() {
            public String execute(String url, Map params, Map headers) {
                return transport.post(url, params, headers);
            }
        }, network, handler);
    }

    /**
     * Only the two outer catches lead back into the loop after a failure, so any other exception
     * ends the call. Whether another pass follows is decided solely by canRetry.
     */
    private static void executeWithRetry(AccountHttpClient.RequestSender sender, CloudBackupNetwork network, RequestHandler handler) throws RequestBadResponseException, AccountHttpClient.AccountTransportClientException, AccountTunnelException, InterruptedException {
        RetryPolicy retryPolicy = new RetryPolicy();
        while (retryPolicy.canRetry()) {
            try {
                try {
                    // Lets the checked exceptions thrown by the transport be caught below.
                    if (false) {
                        throw (IOException) null;
                    }
                    if (false) {
                        throw (CloudServerException) null;
                    }
                    if (false) {
                        throw (IllegalBlockSizeException) null;
                    }
                    if (false) {
                        throw (BadPaddingException) null;
                    }
                    // Runs before every attempt. A NetworkNotAvailableException from
                    // ensureAvailable is not caught here, so a missing network ends the call
                    // instead of being retried.
                    network.ensureAvailable(NetworkManager.getInstance());
                    // The same attempt number goes to createRequest and onResponse, so the handler
                    // can match a response to the request it built. createRequest must return a
                    // PreparedRequest, or the cast fails.
                    int attempt = retryPolicy.nextAttempt();
                    PreparedRequest request = (PreparedRequest) handler.createRequest(attempt);
                    String response = sender.execute(request.url, request.params, request.headers);
                    // A null body is not retried, because neither catch level handles
                    // RequestBadResponseException.
                    if (response == null) {
                        throw new RequestBadResponseException("responseStr == null");
                    }

                    handler.onResponse(attempt, new JSONObject(response));
                    // Reached only after onResponse returns without throwing.
                    retryPolicy.succeeded();
                } catch (IOException e) {
                    // Wrapped so that the outer catch retries it.
                    throw new RequestNetworkIOException(e);
                } catch (JSONException e) {
                    throw new RequestBadResponseException(e);
                } catch (CloudServerException e) {
                    // checkServerException throws in every case, so the IllegalStateException
                    // after it is never reached.
                    checkServerException(e);
                    throw new IllegalStateException("never reach here");
                } catch (IllegalBlockSizeException e) {
                    // Both cipher exceptions become AccountTunnelException, which is not retried.
                    throw new AccountTunnelException(e);
                } catch (BadPaddingException e) {
                    throw new AccountTunnelException(e);
                }
            } catch (RequestNetworkIOException e) {
                // -1 is passed because a network error has no server-given delay.
                retryPolicy.failed(e, -1L);
            } catch (RequestServiceTemporaryNotAvailableException e) {
                // The delay is the CloudServerException's retryTime, copied in by
                // checkServerException.
                retryPolicy.failed(e, e.retryAfter);
            }
        }
    }

    /**
     * Maps the HTTP status to an exception and always throws. 401 and 403 become
     * AccountTunnelException. 500, 502, 503 and 504 become a retried
     * RequestServiceTemporaryNotAvailableException with the server's retryTime. Any other code,
     * such as 404, becomes AccountTransportClientException.
     */
    private static void checkServerException(CloudServerException exception) throws RequestServiceTemporaryNotAvailableException, AccountHttpClient.AccountTransportClientException, AccountTunnelException {
        int statusCode = exception.getStatusCode();
        if (statusCode != 401 && statusCode != 403) {
            switch(statusCode) {
                case 500:
                case 502:
                case 503:
                case 504:
                    throw new RequestServiceTemporaryNotAvailableException(exception, exception.retryTime);
                default:
                    throw new AccountHttpClient.AccountTransportClientException(exception);
            }
        } else {
            throw new AccountTunnelException(exception);
        }
    }

    /**
     * Raw HTTP calls that return the body as a string; a null return is treated as a bad response.
     */
    public interface HttpTransport {
        String get(String url, Map params, Map headers);

        String post(String url, Map params, Map headers);
    }

    /**
     * Binds one HTTP verb so that get and post share the retry loop.
     */
    private interface RequestSender {
        String execute(String url, Map params, Map headers);
    }

    /**
     * Failure that is not retried, for server status codes other than 401, 403 and 500 to 504.
     */
    public static class AccountTransportClientException extends RequestIOException {
        public AccountTransportClientException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Failure that is not retried, for 401 and 403 responses and for cipher errors.
     */
    public static class AccountTunnelException extends RequestIOException {
        public AccountTunnelException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Holds everything needed for one attempt; executeWithRetry passes the fields to the sender as
     * they are.
     */
    public static class PreparedRequest {
        public final String url;
        public final Map params;
        public final Map headers;

        public PreparedRequest(String url, Map params, Map headers) {
            this.url = url;
            this.params = params;
            this.headers = headers;
        }
    }
}
