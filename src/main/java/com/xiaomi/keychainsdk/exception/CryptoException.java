/*
 * Checked exception type carrying no extra state beyond what Exception provides.
 */
package com.xiaomi.keychainsdk.exception;

public class CryptoException extends Exception {
}
