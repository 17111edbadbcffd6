package callback;

/**
 * The setup step's moves: on (complete), back (cancel), or as the setup asked (autoSkip), and back
 * to its main page.
 */
public interface ProvisionNavigator {
    void autoSkip();

    void cancelFlow();

    void completeFlow();

    void onCompleteRequested();

    void onConfirmRequested();

    void onDialogCancel();

    void onStartMain();

    void onReturnToMain();
}
