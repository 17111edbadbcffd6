/*
 * Checked exception that carries only a message, with no cause attached; callers must catch or
 * declare it.
 */
package com.miui.cloudbackup.server.transport.client.dns;

public class HttpDNSException extends Exception{
    public HttpDNSException(String message) {
        super(message);
    }
}
