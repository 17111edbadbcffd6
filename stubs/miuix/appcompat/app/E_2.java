// Stand-in for the platform UI library's alert dialog under its shortened name (not served by any registry): the AlertDialog stand-in, builder a_2.
package miuix.appcompat.app;

import android.content.Context;

public class E_2 extends AlertDialog {

    E_2(android.app.AlertDialog dialog) {
        super(dialog);
    }

    public static class a_2 extends AlertDialog.Builder {

        public a_2(Context context) {
            super(context);
        }

        // Builds the dialog without showing it
        public E_2 a() {
            return new E_2(build());
        }
    }
}
