// Stand-in for the platform's older value preference (not served by any registry): a framework Preference with an optional right arrow.
package miui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the right arrow as a plain "›" text in the framework widget frame, clearing old views
 * first, and hides the frame when no arrow is wanted.
 */
public class ValuePreference extends Preference {
    private boolean mShowRightArrow;

    public ValuePreference(Context context) {
        super(context);
    }

    public ValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowRightArrow(boolean show) {
        if (mShowRightArrow != show) {
            mShowRightArrow = show;
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = view.findViewById(android.R.id.widget_frame);
        if (frame == null) {
            return;
        }
        frame.removeAllViews();
        if (mShowRightArrow) {
            TextView arrow = new TextView(getContext());
            arrow.setText("\u203a");
            frame.addView(arrow);
        }
        frame.setVisibility(mShowRightArrow ? View.VISIBLE : View.GONE);
    }
}
