// Stand-in for the platform's older progress dialog (not served by any registry): the framework ProgressDialog.
package miui.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }

    /** Shows an indeterminate, non-cancelable progress dialog and returns it. */
    public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
