/*
 * Package-private checked exception; only code inside this class can call its private constructor.
 */
package com.xiaomi.keychainsdk.request;

class KeyBagProtocol$BadMasterKeyServerSignatureException extends Exception {
    private KeyBagProtocol$BadMasterKeyServerSignatureException() {
    }
}
