package actionbar;

import miuix.appcompat.app.ActionBar;

/**
 * The setup screens' control of their action bar.
 */
public class ActionBarController {
    private final ActionBar mActionBar;

    public ActionBarController(ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void hide() {
        mActionBar.hide();
    }
}
