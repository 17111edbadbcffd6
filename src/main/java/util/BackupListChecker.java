package util;

import java.util.List;

/**
 * Whether the setup lets the user pick among the backups: when there is a choice (more than one),
 * or, when no choice is needed, any at all.
 */
public class BackupListChecker {
    public static boolean hasRestorable(boolean needChoice, List backups) {
        return backups != null && backups.size() > (needChoice ? 1 : 0);
    }
}
