package restoretask;

import F0.LauncherProgressState;

/**
 * A restore as the current launcher progress state; it hears when the launcher is ready to show the
 * progress of its apps again.
 */
public interface LauncherProgressListener extends LauncherProgressState {
    void onLauncherReady();
}
