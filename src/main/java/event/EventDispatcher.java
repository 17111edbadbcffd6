package event;

import android.os.Looper;
import android.os.MessageQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners once the app has come up: the first time the main thread goes idle after
 * they registered. Used on the main thread only.
 */
public class EventDispatcher {
    public interface Listener {
        void onInitComplete();
    }

    private static final EventDispatcher sInstance = new EventDispatcher();

    private final List<Listener> mListeners = new ArrayList<>();

    public static EventDispatcher getInstance() {
        return sInstance;
    }

    public void register(Listener listener) {
        mListeners.add(listener);
        // One idle handler serves every listener registered before it runs.
        if (mListeners.size() == 1) {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    List<Listener> listeners = new ArrayList<>(mListeners);
                    mListeners.clear();
                    for (Listener l : listeners) {
                        l.onInitComplete();
                    }
                    return false;
                }
            });
        }
    }
}
