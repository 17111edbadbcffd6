/*
 * Checked proxy failure; RawHttpClient reports it as a network I/O failure.
 */
package com.miui.cloudbackup.server.transport.client.dns;

public class HttpProxyException extends Exception {
    public HttpProxyException(String msg) {
        super(msg);
    }
}
