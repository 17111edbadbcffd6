package miuix.flexible.template.level;

import android.content.Context;

public class FontLevelSupplier implements LevelSupplier {

    public static final int LEVEL_NORMAL = 0x1;
    public static final int LEVEL_LARGE = 0x2;

    private final Context mContext;

    public FontLevelSupplier(Context context) {
        mContext = context;
    }

    // Any font level other than the default one counts as large.
    @Override
    public int getLevel() {
        // Exact float match, so only exactly 1.0f is normal; smaller values like 0.9f also return
        // LEVEL_LARGE.
        return mContext.getResources().getConfiguration().fontScale == 1.0f ? LEVEL_NORMAL : LEVEL_LARGE;
    }
}
