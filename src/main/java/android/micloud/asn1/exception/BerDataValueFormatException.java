/*
 * Checked exception with no state, built only through its default constructor.
 */
package android.micloud.asn1.exception;

public class BerDataValueFormatException extends Exception {
}
