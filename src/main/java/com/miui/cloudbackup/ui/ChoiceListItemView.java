/*
 * A list row that shows its checked state through a check mark, title color, background and state
 * icon, and implements Checkable so list containers can set that state. Its child views are looked
 * up in onFinishInflate, so setChecked, setIconResources and setItemChoice only work after
 * inflation from a layout that contains those ids. toggle does nothing, so state changes only
 * through setChecked.
 */
package com.miui.cloudbackup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.cloudbackup.R;

public class ChoiceListItemView extends RelativeLayout implements Checkable {
    TextView titleView;
    ImageView checkView;

    private boolean checked = false;

    ImageView stateIcon;
    /**
     * Both icon ids stay 0 until setIconResources is called, so setChecked before then passes 0 to
     * setImageResource.
     */
    private int uncheckedIconRes;
    private int checkedIconRes;

    public ChoiceListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores both ids and redraws the icon for the current state at once, so this can be called
     * before or after setChecked.
     */
    public void setIconResources(int uncheckedIconRes, int checkedIconRes) {
        this.uncheckedIconRes = uncheckedIconRes;
        this.checkedIconRes = checkedIconRes;
        stateIcon.setImageResource(isChecked() ? checkedIconRes : uncheckedIconRes);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.titleView = (TextView) findViewById(R.id.item_title);
        this.checkView = (ImageView) findViewById(R.id.item_check);
        this.stateIcon = (ImageView) findViewById(R.id.item_state_icon);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Both branches set every visual attribute, so repeated calls with either value leave the
        // row consistent.
        if (checked) {
            checkView.setVisibility(VISIBLE);
            checkView.setContentDescription(getResources().getString(R.string.item_checked_description));
            titleView.setTextColor(getResources().getColor(R.color.item_text_checked));
            setBackgroundResource(R.drawable.item_background_checked);
            stateIcon.setImageResource(checkedIconRes);
        } else {
            // INVISIBLE keeps the check mark's space in the layout, so the row does not shift when
            // the state changes.
            checkView.setVisibility(INVISIBLE);
            checkView.setContentDescription(getResources().getString(R.string.item_unchecked_description));
            titleView.setTextColor(getResources().getColor(R.color.item_text_unchecked));
            setBackgroundResource(R.drawable.item_background_unchecked);
            stateIcon.setImageResource(uncheckedIconRes);
        }
    }

    public void setItemChoice(int choiceItemStringResId) {
        titleView.setText(choiceItemStringResId);
    }
}
