/*
 * Checked exception with no state; only the implicit no-argument constructor applies.
 */
package com.xiaomi.keychainsdk.request;

public class KeyBagRequestor$KeyBagRequestorException extends Exception {
}
