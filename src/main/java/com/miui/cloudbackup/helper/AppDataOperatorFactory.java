package com.miui.cloudbackup.helper;

import com.miui.cloudbackup.infos.appdata.AppDataRegion;

/**
 * The operator that reaches each region's app data. This device has one, which reads and writes the
 * folders directly, so no region has an alternative.
 */
public class AppDataOperatorFactory {
    private static final AppDataOperator DIRECT_OPERATOR = new DirectAppDataOperator();

    public static AppDataOperator getOperator(AppDataRegion region) {
        return DIRECT_OPERATOR;
    }

    public static AppDataOperator getAlternativeOperator(AppDataRegion region) {
        return null;
    }

    /**
     * Goes back to each region's first operator after an alternative was used; with none, there is
     * nothing to undo.
     */
    public static void resetOperator() {
    }
}
