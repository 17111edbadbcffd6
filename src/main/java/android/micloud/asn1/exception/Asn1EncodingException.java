/*
 * Checked exception declaring no fields and only the implicit default constructor.
 */
package android.micloud.asn1.exception;

public class Asn1EncodingException extends Exception {
}
