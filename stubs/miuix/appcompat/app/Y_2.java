// Stand-in for the platform UI library's progress dialog (not served by any registry; shortened name kept as callers use it), over android.app.ProgressDialog.
package miuix.appcompat.app;

import android.app.ProgressDialog;
import android.content.Context;

public class Y_2 extends ProgressDialog {

    private Y_2(Context context) {
        super(context);
    }

    // Builds, shows and returns the dialog
    public static Y_2 e0(Context context, CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable) {
        Y_2 dialog = new Y_2(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
