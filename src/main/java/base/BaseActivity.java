package base;

import miuix.appcompat.app.AppCompatActivity;

/**
 * The newer screens' base: the platform activity, with its action bar (L0) and fragment manager
 * (o0).
 */
public class BaseActivity extends AppCompatActivity {
}
