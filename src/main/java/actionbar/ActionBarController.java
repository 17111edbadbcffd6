package actionbar;

import miuix.appcompat.app.b_2;

/**
 * The setup screens' control of their action bar.
 */
public class ActionBarController {
    private final b_2 mActionBar;

    public ActionBarController(b_2 actionBar) {
        mActionBar = actionBar;
    }

    public void hide() {
        mActionBar.k();
    }
}
