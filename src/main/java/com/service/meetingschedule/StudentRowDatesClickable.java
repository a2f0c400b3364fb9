/*
 * Extends the status-row rule to the start and end date texts, hiding each while checked or empty.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Row that also hides its date texts while checked or when they are empty.
 */
public class StudentRowDatesClickable
	extends StudentRowClickable
{
	private TextView startDateText = null;
	private TextView endDateText = null;

	public StudentRowDatesClickable(Context c, AttributeSet attr)
	{
		super(c, attr);
	}

	@Override
	public void setChecked(boolean checked)
	{
		// The parent updates the status text first; both date views are then looked up lazily and
		// cached.
		super.setChecked(checked);
		if (startDateText == null)
			startDateText = (TextView) findViewById(R.id.date_start);
		setTextVisibility(startDateText);
		if (endDateText == null)
			endDateText = (TextView) findViewById(R.id.date_end);
		setTextVisibility(endDateText);
	}

}
