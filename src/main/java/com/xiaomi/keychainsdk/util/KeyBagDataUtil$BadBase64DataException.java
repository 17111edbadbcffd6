/*
 * Checked exception type declaring no fields, constructors or methods of its own.
 */
package com.xiaomi.keychainsdk.util;

public class KeyBagDataUtil$BadBase64DataException extends Exception {
}
