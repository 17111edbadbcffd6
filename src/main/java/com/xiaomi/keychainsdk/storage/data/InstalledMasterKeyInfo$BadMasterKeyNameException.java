/*
 * Checked exception with no fields; callers construct it with the default constructor.
 */
package com.xiaomi.keychainsdk.storage.data;

public class InstalledMasterKeyInfo$BadMasterKeyNameException extends Exception {
}
