package common;

/**
 * A page of the setup screen that handles the back key itself.
 */
public interface BackPressHandler {
    void handleBack();
}
