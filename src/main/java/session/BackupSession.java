package session;

import android.content.Context;

/**
 * A backup run. Every start adds a listener; each listener hears onComplete once when the run
 * ends, finished or stopped.
 */
public abstract class BackupSession {
    public interface Listener {
        void onComplete();
    }

    public abstract void start(Context context, Listener listener);

    public abstract void stop();
}
