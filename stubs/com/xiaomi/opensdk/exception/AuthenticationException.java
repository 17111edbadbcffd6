// Stand-in for the platform maker's open SDK (not served by any registry): the account was refused.
package com.xiaomi.opensdk.exception;

public class AuthenticationException extends Exception {
    public AuthenticationException() {
    }
}
