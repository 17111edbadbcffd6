package base;

import miuix.appcompat.app.G_2;

/**
 * The newer screens' base: the platform activity, with its action bar (L0) and fragment manager
 * (o0).
 */
public class BaseActivity extends G_2 {
}
