package F0;

/**
 * A backup as the current launcher progress state.
 */
public interface LauncherProgressBackup extends LauncherProgressState {
}
