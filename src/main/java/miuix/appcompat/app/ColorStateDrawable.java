/*
 * Stateful drawable that fills a rounded rectangle with a color that follows the host view's
 * state. inflate reads the corner radius, intrinsic size and one color per state from XML into a
 * DrawableState, and applyStateColors hands those colors to a ColorStateEffect. State changes go
 * to the effect, which reports each new color through onColorChanged; that color is scaled by the
 * drawable's alpha, stored in the paint, and the drawable is invalidated. The DrawableState also
 * serves as the ConstantState, so each new drawable built from it gets its own copy of the values.
 */
package miuix.appcompat.app;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.io.IOException;

import miuix.animation.styles.ColorStateEffect;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.miui.cloudbackup.R;
import util.AnimationSettings;

public class ColorStateDrawable
extends Drawable
implements ColorStateEffect.ColorObserver {
    /**
     * Read once when the class loads, so every instance shares the same animation setting.
     */
    private static final boolean enableAnim = !AnimationSettings.isAnimationDisabled();
    protected final RectF bounds = new RectF();
    /**
     * Eight entries give an x and y radius for each of the four corners.
     */
    protected float[] radii = new float[8];
    private int alpha = 255;
    private final DrawableState state;
    private final Paint paint;
    private final ColorStateEffect colorStateEffect;

    public ColorStateDrawable() {
        this.paint = new Paint();
        this.colorStateEffect = new ColorStateEffect((ColorStateEffect.ColorObserver)this);
        this.colorStateEffect.setEnableAnim(enableAnim);
        this.state = new DrawableState();
    }

    private void applyStateColors() {
        this.paint.setColor(this.state.normalColor);
        this.colorStateEffect.normalColor = this.state.normalColor;
        this.colorStateEffect.pressedColor = this.state.pressedColor;
        this.colorStateEffect.hoveredColor = this.state.hoveredColor;
        this.colorStateEffect.focusedColor = this.state.focusedColor;
        this.colorStateEffect.checkedColor = this.state.checkedColor;
        this.colorStateEffect.activatedColor = this.state.activatedColor;
        this.colorStateEffect.hoveredCheckedColor = this.state.hoveredCheckedColor;
        this.colorStateEffect.disabledColor = this.state.disabledColor;
        this.colorStateEffect.initStates();
    }

    // Scales the color's alpha channel by alpha / 255.
    private int withAlpha(int n, int n2) {
        // The unsigned shift keeps the top byte in 0 to 255. Example: 0x80FF0000 with alpha 128
        // gives 128 * 128 / 255 = 64, so the result is 0x40FF0000.
        int n3 = (n >>> 24) * n2 / 255;
        return n & 0xFFFFFF | n3 << 24;
    }

    public void draw(Canvas canvas) {
        // The effect draws before the visibility check, so it runs even when the rectangle is
        // skipped.
        this.colorStateEffect.draw(canvas);
        if (this.isVisible()) {
            canvas.drawRoundRect(this.bounds, (float)this.state.cornerRadius, (float)this.state.cornerRadius, this.paint);
        }
    }

    public Drawable.ConstantState getConstantState() {
        return this.state;
    }

    public int getIntrinsicHeight() {
        return this.state.intrinsicHeight;
    }

    public int getIntrinsicWidth() {
        return this.state.intrinsicWidth;
    }

    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN, so no opacity is promised for the drawable.
        return 0;
    }

    public void inflate(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
        TypedArray typedArray;
        super.inflate(resources, xmlPullParser, attributeSet, theme);
        if (theme != null) {
            // With a theme, theme attributes can resolve; without one, attributes are read from
            // the plain resources.
            typedArray = theme.obtainStyledAttributes(attributeSet, R.styleable.ColorStateDrawable, 0, 0);
        } else {
            typedArray = resources.obtainAttributes(attributeSet, R.styleable.ColorStateDrawable);
        }
        this.state.cornerRadius = typedArray.getDimensionPixelSize(R.styleable.ColorStateDrawable_cornerRadius, 0);
        // Missing width or height becomes -1, the Drawable value for having no intrinsic size.
        this.state.intrinsicWidth = typedArray.getDimensionPixelSize(R.styleable.ColorStateDrawable_width, -1);
        this.state.intrinsicHeight = typedArray.getDimensionPixelSize(R.styleable.ColorStateDrawable_height, -1);
        this.state.normalColor = typedArray.getColor(R.styleable.ColorStateDrawable_normalColor, 0);
        // Absent state colors fall back to normalColor, except focused, which takes the already
        // resolved hovered color, so it can chain back to normal.
        this.state.pressedColor = typedArray.getColor(R.styleable.ColorStateDrawable_pressedColor, this.state.normalColor);
        this.state.hoveredColor = typedArray.getColor(R.styleable.ColorStateDrawable_hoveredColor, this.state.normalColor);
        this.state.focusedColor = typedArray.getColor(R.styleable.ColorStateDrawable_focusedColor, this.state.hoveredColor);
        this.state.activatedColor = typedArray.getColor(R.styleable.ColorStateDrawable_activatedColor, this.state.normalColor);
        this.state.checkedColor = typedArray.getColor(R.styleable.ColorStateDrawable_checkedColor, this.state.normalColor);
        this.state.hoveredCheckedColor = typedArray.getColor(R.styleable.ColorStateDrawable_hoveredCheckedColor, this.state.normalColor);
        this.state.disabledColor = typedArray.getColor(R.styleable.ColorStateDrawable_disabledColor, this.state.normalColor);
        // All values are copied into the state before recycling, so nothing reads the array
        // afterwards.
        typedArray.recycle();
        int n = this.state.cornerRadius;
        this.radii = new float[]{n, n, n, n, n, n, n, n};
        // Pushes the freshly read colors into the effect and sets the paint's starting color.
        this.applyStateColors();
    }

    public void jumpToCurrentState() {
        this.colorStateEffect.jumpToCurrentState();
    }

    protected void onBoundsChange(Rect rect) {
        // Example: bounds 0,0,100,50 with insets of 4 on every side become 4,4,96,46.
        this.bounds.set(rect);
        RectF rectF = this.bounds;
        rectF.left += (float)this.state.insetLeft;
        rectF = this.bounds;
        rectF.top += (float)this.state.insetTop;
        rectF = this.bounds;
        rectF.right -= (float)this.state.insetRight;
        rectF = this.bounds;
        rectF.bottom -= (float)this.state.insetBottom;
    }

    public void onColorChanged(int n) {
        // Every color the effect reports is combined with the current alpha before it reaches the
        // paint.
        this.paint.setColor(this.withAlpha(n, this.alpha));
        this.invalidateSelf();
    }

    protected boolean onStateChange(int[] nArray) {
        // The effect decides whether the new state changes the color; its result becomes this
        // drawable's return value.
        return this.colorStateEffect.onStateChange(nArray);
    }

    public void setAlpha(int n) {
        // Clamps the input, so 300 becomes 255 and -5 becomes 0; repainting happens only if the
        // clamped value differs.
        n = Math.max(0, Math.min(n, 255));
        if (this.alpha != n) {
            this.alpha = n;
            // Reapplies alpha to the effect's current state color, so an alpha change shows
            // without waiting for a state change.
            this.paint.setColor(this.withAlpha(this.colorStateEffect.getStateColor(), this.alpha));
            this.invalidateSelf();
        }
    }

    public void setColorFilter(ColorFilter colorFilter) {
    }

    public boolean isStateful() {
        // Returning true makes the framework forward view state changes to onStateChange.
        return true;
    }

    ColorStateDrawable(DrawableState drawableState, Resources resources) {
        this.paint = new Paint();
        this.colorStateEffect = new ColorStateEffect((ColorStateEffect.ColorObserver)this);
        this.colorStateEffect.setEnableAnim(enableAnim);
        // Takes its own copy of the given state and pushes its colors into the effect right away,
        // unlike the no-argument constructor, which waits for inflate.
        this.state = new DrawableState(drawableState);
        this.applyStateColors();
    }

    /**
     * Holds every value that inflate reads, so drawables created from it match the inflated one.
     */
    static final class DrawableState
    extends Drawable.ConstantState {
        int cornerRadius;
        int insetLeft;
        int insetTop;
        int insetRight;
        int insetBottom;
        int intrinsicHeight;
        int intrinsicWidth;
        int normalColor;
        int pressedColor;
        int hoveredColor;
        int focusedColor;
        int activatedColor;
        int checkedColor;
        int hoveredCheckedColor;
        int disabledColor;

        DrawableState() {
        }

        DrawableState(DrawableState drawableState) {
            this.cornerRadius = drawableState.cornerRadius;
            this.intrinsicWidth = drawableState.intrinsicWidth;
            this.intrinsicHeight = drawableState.intrinsicHeight;
            this.insetLeft = drawableState.insetLeft;
            this.insetTop = drawableState.insetTop;
            this.insetRight = drawableState.insetRight;
            this.insetBottom = drawableState.insetBottom;
            this.normalColor = drawableState.normalColor;
            this.pressedColor = drawableState.pressedColor;
            this.hoveredColor = drawableState.hoveredColor;
            this.focusedColor = drawableState.focusedColor;
            this.activatedColor = drawableState.activatedColor;
            this.checkedColor = drawableState.checkedColor;
            this.hoveredCheckedColor = drawableState.hoveredCheckedColor;
            this.disabledColor = drawableState.disabledColor;
        }

        public int getChangingConfigurations() {
            // Reports 0, so no configuration change marks these values as needing reload.
            return 0;
        }

        public Drawable newDrawable() {
            // Each new drawable receives a fresh copy of this state, so changes made through one
            // drawable do not reach the others.
            return new ColorStateDrawable(new DrawableState(this), null);
        }

        public Drawable newDrawable(Resources resources) {
            return new ColorStateDrawable(new DrawableState(this), resources);
        }
    }
}
