// Stand-in for the platform's account SDK (not served by any registry): the account server's answer could not be understood.
package com.xiaomi.accountsdk.request;

public class InvalidResponseException extends Exception {
    public InvalidResponseException(String message) {
        super(message);
    }
}
