/*
 * A settings row that shows either a right arrow or a progress spinner in its widget area.
 * setTaskInprogress sets the two visibility flags and the title together, and onBindView applies
 * the flags to the views.
 */
package com.miui.cloudbackup.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.miui.cloudbackup.R;

public class ProgressBarPreference extends Preference {

	private boolean mShowRightArrow;
	private boolean mShowProgressBar;

	public ProgressBarPreference(Context context) {
		this(context, null);
	}

	public ProgressBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mShowRightArrow = true;
		mShowProgressBar = false;
		// The widget layout must contain arrow_right and progress_bar, because onBindView looks
		// both up and uses them without a null check.
		setWidgetLayoutResource(R.layout.preference_widget_progressbar);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		ImageView rightArrow = (ImageView) view.findViewById(R.id.arrow_right);
		ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.progress_bar);

		rightArrow.setVisibility(mShowRightArrow ? View.VISIBLE : View.GONE);
		progressBar.setVisibility(mShowProgressBar ? View.VISIBLE : View.GONE);
	}

	/**
	 * The flags only reach the views when the row is next bound through onBindView.
	 */
	public void setTaskInprogress(boolean isTaskInprogress) {
		if (isTaskInprogress) {
			mShowRightArrow = false;
			mShowProgressBar = true;
		} else {
			mShowRightArrow = true;
			mShowProgressBar = false;
		}
		setTitle(isTaskInprogress?R.string.back_up_task_in_process:R.string.backup_now);
	}
}
