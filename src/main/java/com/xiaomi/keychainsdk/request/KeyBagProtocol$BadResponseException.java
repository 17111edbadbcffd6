/*
 * Public checked exception adding no fields or constructors of its own.
 */
package com.xiaomi.keychainsdk.request;

public class KeyBagProtocol$BadResponseException extends Exception {
}
