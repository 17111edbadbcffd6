/*
 * Checked exception type that adds no fields, messages or constructors of its own.
 */
package miui.cloud.sync;

public class SyncInfoUnavailableException extends Exception {
}
