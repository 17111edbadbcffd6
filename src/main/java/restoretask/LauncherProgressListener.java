package restoretask;

import launcherprogress.LauncherProgressState;

import account.AccountInfo;

/**
 * A restore as the current launcher progress state; it hears when the launcher is ready to show the
 * progress of its apps again, and tells whose account it restores.
 */
public interface LauncherProgressListener extends LauncherProgressState {
    void onLauncherReady();

    AccountInfo getAccountInfo();
}
