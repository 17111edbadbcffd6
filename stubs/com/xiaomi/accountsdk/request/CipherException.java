// Stand-in for the platform's account SDK (not served by any registry): a request or response could not be encrypted or decrypted.
package com.xiaomi.accountsdk.request;

public class CipherException extends Exception {
    public CipherException(String message) {
        super(message);
    }
}
