package navigation;

/**
 * A page of the restore screen that handles the back key itself.
 */
public interface BackHandler {
    void handleBackPressed();
}
