package com.service.common.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Bold caption above a group of detail views; callers hide it together with its group.
 */
public class ViewCaption extends AppCompatTextView {

	public ViewCaption(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(getTypeface(), Typeface.BOLD);
	}

	public void setTitle(int titleRes) {
		setText(titleRes);
	}

	public String getTitle() {
		return getText().toString();
	}
}
