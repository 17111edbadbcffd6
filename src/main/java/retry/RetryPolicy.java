package retry;

/**
 * Bounded retries of one request: up to MAX_ATTEMPTS attempts, waiting between them the time the server asked for or
 * a doubling back-off. When the last attempt fails, its failure is thrown to the caller.
 */
public class RetryPolicy {
    private static final int MAX_ATTEMPTS = 3;
    private static final long FIRST_BACKOFF_MS = 1000;

    private int mAttempts;
    private boolean mSucceeded;

    public boolean canRetry() {
        return !mSucceeded;
    }

    /**
     * The number of the attempt about to start, from 0.
     */
    public int nextAttempt() {
        return mAttempts++;
    }

    public void succeeded() {
        mSucceeded = true;
    }

    /**
     * retryAfter is the server's wait in ms, or -1 for none.
     */
    public void failed(Exception failure, long retryAfter) throws InterruptedException {
        if (mAttempts >= MAX_ATTEMPTS) {
            throw RetryPolicy.<RuntimeException>sneakyThrow(failure);
        }
        Thread.sleep(retryAfter > 0 ? retryAfter : FIRST_BACKOFF_MS << (mAttempts - 1));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
