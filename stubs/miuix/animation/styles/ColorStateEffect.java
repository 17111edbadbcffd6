// Stand-in for the platform UI library's colour-state effect (not served by any registry): picks the colour for a drawable's state and reports each change at once.
package miuix.animation.styles;

import android.graphics.Canvas;

public class ColorStateEffect {

    public interface ColorObserver {
        void onColorChanged(int color);
    }

    public int normalColor;
    public int pressedColor;
    public int hoveredColor;
    public int focusedColor;
    public int checkedColor;
    public int activatedColor;
    public int hoveredCheckedColor;
    public int disabledColor;

    private final ColorObserver observer;
    private int stateColor;

    public ColorStateEffect(ColorObserver observer) {
        this.observer = observer;
    }

    // Colour changes are applied at once, so there is no animation to switch
    public void setEnableAnim(boolean enable) {
    }

    // Starts from the normal colour
    public void initStates() {
        stateColor = normalColor;
    }

    // Nothing is drawn: the observer paints the colour itself
    public void draw(Canvas canvas) {
    }

    // Changes are never animated, so the current colour is always reached
    public void jumpToCurrentState() {
    }

    public int getStateColor() {
        return stateColor;
    }

    /**
     * Chooses the colour for the state set: disabled first, then pressed, hovered (checked or
     * not), focused, checked, activated, else normal. Returns whether the colour changed.
     */
    public boolean onStateChange(int[] states) {
        boolean enabled = false, pressed = false, hovered = false, focused = false, checked = false, activated = false;
        for (int state : states) {
            if (state == android.R.attr.state_enabled) enabled = true;
            else if (state == android.R.attr.state_pressed) pressed = true;
            else if (state == android.R.attr.state_hovered) hovered = true;
            else if (state == android.R.attr.state_focused) focused = true;
            else if (state == android.R.attr.state_checked) checked = true;
            else if (state == android.R.attr.state_activated) activated = true;
        }
        int color;
        if (!enabled) color = disabledColor;
        else if (pressed) color = pressedColor;
        else if (hovered) color = checked ? hoveredCheckedColor : hoveredColor;
        else if (focused) color = focusedColor;
        else if (checked) color = checkedColor;
        else if (activated) color = activatedColor;
        else color = normalColor;
        if (color == stateColor) {
            return false;
        }
        stateColor = color;
        observer.onColorChanged(color);
        return true;
    }
}
