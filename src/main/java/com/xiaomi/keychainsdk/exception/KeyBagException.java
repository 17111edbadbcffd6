/*
 * Checked exception with no added fields; only the default constructor exists.
 */
package com.xiaomi.keychainsdk.exception;

public class KeyBagException extends Exception {
}
