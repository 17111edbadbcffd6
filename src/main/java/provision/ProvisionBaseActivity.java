package provision;

import actionbar.ActionBarController;

import base.BaseActivity;

/**
 * The setup screens' base. Leaving the setup step (cancel or complete) needs nothing more than the
 * step's own finish, so handleCancel and handleComplete leave it to the caller.
 */
public class ProvisionBaseActivity extends BaseActivity {
    public ActionBarController getActionBarController() {
        return new ActionBarController(getCompatActionBar());
    }

    /**
     * True when the base finishes the step itself (then later runs the runnable).
     */
    protected boolean handleCancel(Runnable cancel) {
        return false;
    }

    protected boolean handleComplete(Runnable complete) {
        return false;
    }
}
