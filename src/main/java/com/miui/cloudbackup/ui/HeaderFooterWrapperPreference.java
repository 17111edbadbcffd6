/*
 * A preference category whose row hosts one vertical LinearLayout, created in the constructor and
 * kept for the life of the preference. On each bind that container is placed into the holder's
 * FrameLayout and first taken out of any earlier parent. The same container instance therefore
 * follows whichever row view is currently bound.
 */
package com.miui.cloudbackup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.miui.cloudbackup.R;

public class HeaderFooterWrapperPreference extends PreferenceCategory {
    private LinearLayout container;

    public HeaderFooterWrapperPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContainer();
    }

    /**
     * A view can have only one parent, and addView throws if the child is still attached
     * elsewhere, so it is removed from its old parent first.
     */
    private void attachToGroup(ViewGroup container, View child) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        container.addView(child);
    }

    private void initContainer() {
        // The row layout must inflate to a FrameLayout, because onBindViewHolder casts itemView to
        // one.
        setLayoutResource(R.layout.header_footer_wrapper);
        container = new LinearLayout(getContext());
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        FrameLayout hostContainer = (FrameLayout) holder.itemView;
        // An empty host gets the container attached. A host whose single child is some other view
        // is cleared first. A host already holding the container, or holding two or more children,
        // is left unchanged.
        if (hostContainer.getChildCount() == 0) {
            attachToGroup(hostContainer, container);
        } else if (hostContainer.getChildCount() == 1 && hostContainer.getChildAt(0) != container) {
            hostContainer.removeAllViews();
            attachToGroup(hostContainer, container);
        }
    }
}
