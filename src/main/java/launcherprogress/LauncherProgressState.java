package launcherprogress;

/**
 * What runs with the launcher showing its progress: a restore (LauncherProgressListener) or a
 * backup (LauncherProgressBackup).
 */
public interface LauncherProgressState {
}
