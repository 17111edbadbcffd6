// Stand-in for the platform's account SDK (not served by any registry): the account's credentials were not accepted (HTTP 401).
package com.xiaomi.accountsdk.request;

public class AuthenticationFailureException extends Exception {
    public AuthenticationFailureException(String message) {
        super(message);
    }
}
