/*
 * A RelativeLayout list row that implements Checkable by keeping a flag and showing a highlight
 * background while checked.
 */
package com.service.common.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.service.meetingschedule.R;

/**
 * RelativeLayout that implements Checkable
 *
 */
public class ListItemClickable extends RelativeLayout implements Checkable {

	protected Context context;
	/**
	 * Protected so subclasses can read the state after calling super.setChecked.
	 */
	protected boolean checked;

	public ListItemClickable(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean isChecked) {
		checked = isChecked;
		if (isChecked) {
			setBackgroundResource(R.color.action_mode_bg);
		} else {
			// setBackground exists only from API 16; older versions use the deprecated
			// setBackgroundDrawable to remove the highlight.
			if (Build.VERSION.SDK_INT >= 16)
				setBackground(null);
			else
				setBackgroundDrawable(null);
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

}
