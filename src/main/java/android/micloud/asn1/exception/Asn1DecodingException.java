/*
 * Checked exception with no fields or message-setting constructor of its own.
 */
package android.micloud.asn1.exception;

public class Asn1DecodingException extends Exception {
}
