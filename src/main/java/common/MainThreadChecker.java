package common;

import android.os.Looper;

/**
 * Thread checks: each throws IllegalStateException with the caller's message when the current
 * thread is the wrong one.
 */
public final class MainThreadChecker {
    private MainThreadChecker() {
    }

    public static void checkMainThread(String message) {
        checkThread(Looper.getMainLooper().getThread(), message);
    }

    public static void checkNotMainThread(String message) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkThread(Thread thread, String message) {
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException(message);
        }
    }
}
