// Stand-in for the platform UI library's animation setting helper (not served by any registry): are animations turned off on this device?
package util;

import android.animation.ValueAnimator;

public class AnimationSettings {

    // Off when the system's animator duration scale is 0
    public static boolean isAnimationDisabled() {
        return !ValueAnimator.areAnimatorsEnabled();
    }
}
