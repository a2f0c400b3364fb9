/*
 * A checkable row that, whenever setChecked runs, shows its status text only while the row is
 * unchecked and the text is not empty.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.service.common.widgets.RowCheckClickable;
import util.StringUtils;

/**
 * Row that hides its status text while checked or when the text is empty.
 */
public class StudentRowClickable
	extends RowCheckClickable
{
	private TextView statusText = null;

	public StudentRowClickable(Context c, AttributeSet attr)
	{
		super(c, attr);
	}

	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		// The view is looked up once on first use and cached.
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_meetings);
		setTextVisibility(statusText);
	}

	/**
	 * Also used by subclasses for their other texts; it reads the inherited checked field after
	 * super.setChecked.
	 */
	protected void setTextVisibility(TextView statusText)
	{
		if (checked  || StringUtils.isEmpty(statusText))
			statusText.setVisibility(View.GONE);
		else
			statusText.setVisibility(View.VISIBLE);
	}

}
