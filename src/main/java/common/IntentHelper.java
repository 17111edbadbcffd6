package common;

import android.content.Intent;

public abstract class IntentHelper {
    /**
     * For tablets and foldables: the page opens in place, without the phone's slide-in animation.
     */
    public static void adaptForDevice(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }
}
