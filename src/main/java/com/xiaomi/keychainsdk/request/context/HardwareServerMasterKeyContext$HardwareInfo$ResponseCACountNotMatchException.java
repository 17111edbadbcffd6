/*
 * Checked exception declaring nothing beyond the members it inherits from Exception.
 */
package com.xiaomi.keychainsdk.request.context;

public class HardwareServerMasterKeyContext$HardwareInfo$ResponseCACountNotMatchException extends Exception {
}
