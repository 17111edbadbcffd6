package miuix.appcompat.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

class DateTimePickerContainer
extends LinearLayout {
    private int fixedHeight;
    private boolean layoutLocked;

    public DateTimePickerContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.fixedHeight = 0;
    }

    protected void onLayout(boolean bl, int n, int n2, int n3, int n4) {
        super.onLayout(bl, n, n2, n3, n4);
        if (this.layoutLocked) {
            return;
        }
        // Places the second child by the height kept from the first measure pass.
        View view = this.getChildAt(1);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            int n5 = view.getMeasuredHeight();
            // Centers the child in a fixedHeight box ending at the bottom: height 500, fixedHeight
            // 300 and child 100 give 300 to 400.
            int n6 = n4 - n2 - (this.fixedHeight - n5 >> 1);
            view.layout(0, n6 - n5, n3 - n, n6);
        }
    }

    protected void onMeasure(int n, int n2) {
        super.onMeasure(n, n2);
        if (this.layoutLocked) {
            return;
        }
        // The first measured height is kept and reused afterwards.
        n2 = this.fixedHeight;
        // Example: if the first pass measures 300, that is stored and later passes force 300
        // whatever the children need. A result of 0 is not stored, so measuring repeats.
        if (n2 == 0) {
            this.fixedHeight = this.getMeasuredHeight();
        } else {
            this.setMeasuredDimension(View.MeasureSpec.getSize((int)n), n2);
        }
    }
}
