package manager;

import session.BackupSession;

/**
 * Holds the one backup session of the process, from its creation until it ends.
 */
public class BackupSessionManager {
    private static final BackupSessionManager sInstance = new BackupSessionManager();

    private BackupSession mCurrentSession;

    public static BackupSessionManager getInstance() {
        return sInstance;
    }

    public synchronized BackupSession getCurrentSession() {
        return mCurrentSession;
    }

    /**
     * False, and nothing changes, while another session is current.
     */
    public synchronized boolean setCurrentSession(BackupSession session) {
        if (mCurrentSession != null) {
            return false;
        }
        mCurrentSession = session;
        return true;
    }

    public synchronized void removeSession(BackupSession session) {
        if (mCurrentSession == session) {
            mCurrentSession = null;
        }
    }
}
