/*
 * Custom ViewGroup that places three child views either on one row or in two rows, picking the
 * arrangement on every measure pass. onMeasure measures all children, caches the first three
 * views' sizes in fields, chooses a mode from the available width and sizes itself. onLayout reads
 * those cached sizes and the chosen mode, so it depends on a measure pass having run first. The
 * fourth and fifth views only feed the width check and are never positioned by this class.
 */
package miuix.appcompat.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.miui.cloudbackup.R;
import util.LayoutUtils;

class CalendarFlexibleLayout
extends ViewGroup {
    private View firstView;
    private int firstWidth;
    private int firstHeight;
    private View secondView;
    private int secondWidth;
    private int secondHeight;
    private View thirdView;
    private int thirdWidth;
    private int thirdHeight;
    private View fourthView;
    private View fifthView;
    /**
     * Raw size taken from the width spec, reported as this view's measured width in both modes.
     */
    private int availableWidth;
    private int horizontalGap;
    private int verticalGap;
    /**
     * Holds a LayoutMode value; before the first measure it is the default 0, which equals
     * SIDE_BY_SIDE.
     */
    private int layoutMode;

    public CalendarFlexibleLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CalendarFlexibleLayout(Context context, AttributeSet attributeSet, int n) {
        this(context, attributeSet, n, 0);
    }

    public CalendarFlexibleLayout(Context context, AttributeSet attributeSet, int n, int n2) {
        super(context, attributeSet, n, n2);
        // Both gaps are read from resources once, at construction, and never change afterwards.
        this.horizontalGap = context.getResources().getDimensionPixelSize(R.dimen.calendar_horizontal_gap);
        this.verticalGap = context.getResources().getDimensionPixelSize(R.dimen.calendar_vertical_gap);
    }

    // One row if the first view and the fourth and fifth views fit the width, else two rows.
    private int chooseLayoutMode(int n, int n2) {
        // Children must be measured before measureChildrenSizes copies their measured sizes into
        // the fields.
        this.measureChildren(n, n2);
        this.measureChildrenSizes();
        this.availableWidth = View.MeasureSpec.getSize((int)n);
        int n3 = this.fourthView.getMeasuredWidth();
        int n4 = this.fifthView.getMeasuredWidth();
        int n5 = this.availableWidth - this.getPaddingLeft() - this.getPaddingRight();
        // Example: width 400 with 16 padding each side leaves 368; first 200, fourth 80, fifth 70
        // and gap 12 sum to 362, so one row is chosen.
        if (this.firstWidth + n3 + n4 + this.horizontalGap <= n5) {
            return LayoutMode.SIDE_BY_SIDE;
        }
        return LayoutMode.STACKED;
    }

    private int computeMeasuredHeight() {
        if (this.layoutMode == LayoutMode.SIDE_BY_SIDE) {
            // Example with no padding: heights 40, 30 and 50 give 50 on one row, but 40 + gap 8 +
            // 50 = 98 when stacked.
            int n = Math.max((int)this.secondHeight, (int)this.thirdHeight);
            return Math.max((int)this.firstHeight, (int)n) + this.getPaddingTop() + this.getPaddingBottom();
        }
        return this.firstHeight + this.verticalGap + Math.max((int)this.secondHeight, (int)this.thirdHeight) + this.getPaddingTop() + this.getPaddingBottom();
    }

    private void measureChildrenSizes() {
        this.firstWidth = this.firstView.getMeasuredWidth();
        this.firstHeight = this.firstView.getMeasuredHeight();
        this.secondWidth = this.secondView.getMeasuredWidth();
        this.secondHeight = this.secondView.getMeasuredHeight();
        this.thirdWidth = this.thirdView.getMeasuredWidth();
        this.thirdHeight = this.thirdView.getMeasuredHeight();
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // All five ids must resolve to children, because measuring reads the size of every one of
        // them.
        this.firstView = this.findViewById(R.id.calendar_first);
        this.secondView = this.findViewById(R.id.calendar_second);
        this.thirdView = this.findViewById(R.id.calendar_third);
        this.fourthView = this.findViewById(R.id.calendar_fourth);
        this.fifthView = this.findViewById(R.id.calendar_fifth);
    }

    protected void onLayout(boolean bl, int n, int n2, int n3, int n4) {
        int n5 = this.getPaddingLeft();
        int n6 = this.getPaddingTop();
        int n7 = n3 - n - this.getPaddingRight();
        int n8 = n4 - n2 - this.getPaddingBottom();
        if (this.layoutMode == LayoutMode.SIDE_BY_SIDE) {
            int n9 = this.firstHeight;
            // Centers the first view vertically: content from 0 to 100 with firstHeight 40 gives
            // offset 30, so it spans 30 to 70.
            int n10 = n8 - n6 - n9 >> 1;
            int n11 = n6 + n10;
            LayoutUtils.layoutChild((ViewGroup)this, (View)this.firstView, (int)n5, (int)n11, (int)(n5 + this.firstWidth), (int)(n11 + n9));
            // The third view hugs the right padding edge at the top, and the second sits to its
            // left, separated by horizontalGap.
            LayoutUtils.layoutChild((ViewGroup)this, (View)this.thirdView, (int)(n7 - this.thirdWidth), (int)n6, (int)n7, (int)(n6 + this.thirdHeight));
            n7 = n7 - this.thirdWidth - this.horizontalGap;
            LayoutUtils.layoutChild((ViewGroup)this, (View)this.secondView, (int)(n7 - this.secondWidth), (int)n6, (int)n7, (int)(n6 + this.secondHeight));
        } else {
            LayoutUtils.layoutChild((ViewGroup)this, (View)this.firstView, (int)n5, (int)n6, (int)(n5 + this.firstWidth), (int)(n6 + this.firstHeight));
            // The second row starts below the first view plus verticalGap, with the second view at
            // the left edge and the third after it.
            int n12 = n6 + this.firstHeight + this.verticalGap;
            LayoutUtils.layoutChild((ViewGroup)this, (View)this.secondView, (int)n5, (int)n12, (int)(n5 + this.secondWidth), (int)(n12 + this.secondHeight));
            n5 += this.secondWidth + this.horizontalGap;
            LayoutUtils.layoutChild((ViewGroup)this, (View)this.thirdView, (int)n5, (int)n12, (int)(n5 + this.thirdWidth), (int)(n12 + this.thirdHeight));
        }
    }

    protected void onMeasure(int n, int n2) {
        // The mode must be stored before computeMeasuredHeight runs, since that method branches on
        // it.
        this.layoutMode = this.chooseLayoutMode(n, n2);
        this.setMeasuredDimension(this.availableWidth, this.computeMeasuredHeight());
    }

    abstract static class LayoutMode {
        static int STACKED = 1;
        /**
         * Left unassigned, so it holds 0; the two modes are told apart only as 0 and 1.
         */
        static int SIDE_BY_SIDE;
    }
}
