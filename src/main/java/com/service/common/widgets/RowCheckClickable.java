package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.service.meetingschedule.R;

/**
 * Row with a check icon that can get checked and unchecked.
 * Icon layout must have id: R.id.icon_check
 *
 */
public class RowCheckClickable extends ListItemClickable {

	private ImageView checkIcon = null;

	public RowCheckClickable(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	@Override
	public void setChecked(boolean isChecked) {
		// The superclass updates checked first, and the visibility below reads it.
		super.setChecked(isChecked);
		// The icon is looked up on the first call, when the child views exist. If it is not found,
		// the lookup runs again on the next call.
		if (checkIcon == null) {
			checkIcon = (ImageView) findViewById(R.id.icon_check);
			if (checkIcon != null)
				checkIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
		} else
			checkIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
	}

}
