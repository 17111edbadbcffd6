package launcherprogress;

/**
 * A backup as the current launcher progress state.
 */
public interface LauncherProgressBackup extends LauncherProgressState {
}
