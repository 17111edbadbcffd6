package common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.cloudbackup.R;

/**
 * A selectable row with a check box, a name and a size; the subclass shows the selection.
 */
public abstract class BaseItemView extends LinearLayout {
    public BaseItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemSelected(boolean isSelected) {
        updateItemState(isSelected, findViewById(R.id.item_check_box), findViewById(R.id.name), findViewById(R.id.size));
    }

    public abstract void updateItemState(boolean isSelected, CheckBox typeCheckBox, TextView nameTextView,
            TextView sizeTextView);
}
