// Stand-in for the platform UI library's font helper (not served by any registry; shortened names kept as callers use them): the current font scale.
package Y2;

import android.content.Context;

public class n_2 {

    public static float h(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }
}
