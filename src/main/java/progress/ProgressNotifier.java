/*
 * Keeps a static list of callbacks and posts each notification to the main looper, where every
 * callback registered at that moment is called in turn. Notifications sent from any thread
 * therefore arrive on the main thread, in the order they were posted.
 */
package progress;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the screens in the foreground when the restore starts, moves on and ends, on the main
 * thread.
 */
public class ProgressNotifier {
    public interface Callback {
        void onTaskStarted();

        void onTaskFinished();

        void onTaskProgressChanged();
    }

    private static final List<Callback> sCallbacks = new ArrayList<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void register(Callback callback) {
        sCallbacks.add(callback);
    }

    public static void unregister(Callback callback) {
        sCallbacks.remove(callback);
    }

    public static void notifyTaskStarted() {
        sMainHandler.post(() -> {
            // The loop runs over a copy, so a callback may unregister itself or others during the
            // call without breaking the iteration.
            for (Callback callback : new ArrayList<>(sCallbacks)) {
                callback.onTaskStarted();
            }
        });
    }

    public static void notifyTaskProgressChanged() {
        sMainHandler.post(() -> {
            for (Callback callback : new ArrayList<>(sCallbacks)) {
                callback.onTaskProgressChanged();
            }
        });
    }

    public static void notifyTaskFinished() {
        sMainHandler.post(() -> {
            for (Callback callback : new ArrayList<>(sCallbacks)) {
                callback.onTaskFinished();
            }
        });
    }
}
