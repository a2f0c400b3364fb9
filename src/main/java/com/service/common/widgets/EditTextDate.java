/*
 * A date input made of a text field and a calendar button, holding a CivilDate that follows the
 * text. The text is parsed only after user edits: on focus loss, on editor actions, before opening
 * the picker and in getDate or validate. Text that fails to parse resets to an empty date. Each
 * write of the date goes through updateText, which formats the text, clears edited and the error,
 * and notifies the change listener. State is saved and restored through CivilDate's Bundle methods
 * under an optional prefix.
 */
package com.service.common.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CivilDate;
import com.service.common.preferences.LanguagePreference;

import util.ErrorReporter;
import util.StringUtils;

import com.service.meetingschedule.R;

/**
 * Edit field to input date.
 * Shows a date picker to choose a date.
 * 
 */
public class EditTextDate extends RelativeLayout {

	private EditText textField;
	/**
	 * Set by every text change. updateText clears it after writing the formatted date, so only
	 * user typing makes parseTextDate work.
	 */
	private boolean edited;
	/**
	 * Kept in step with the text. An empty CivilDate stands for no date.
	 */
	private DateUtils.CivilDate date;
	private Context context;
	private ImageButton calendarButton;
	private int viewId;
	private CommonHelper.ViewCallback changeListener = null;

	public EditTextDate(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.date_input, this, true);
		textField = (EditText) findViewById(R.id.input_date);
		calendarButton = (ImageButton) findViewById(R.id.btn_calendar);
		// If the layout has no date field, the constructor stops here and no listeners, context or
		// initial date are set; getBaseline has a fallback for this case.
		if ( textField == null )
			return;
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EditTextExtended);
			textField.setHint(array.getString(R.styleable.EditTextExtended_android_hint));
			array.recycle();
		}
		textField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				edited = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( !hasFocus ) {
					// set date to valid value pattern
					if (!parseTextDate())
						resetDate();
				} else {
					if ( !isEmptyDate() )
						selectDayPart();
				}
			}
		});
		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the editor action while the text is invalid, so it does
				// not move on with a bad date.
				return !parseTextDate();
			}
		});
		textField.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ( keyCode == KeyEvent.KEYCODE_SEARCH ) {
					if ( event.getAction() == KeyEvent.ACTION_UP && calendarButton.isEnabled() )
						calendarButton.performClick();
					return true;
				}
				return false;
			}
		});
		this.context = context;
		viewId = getId();
		// Gives the field an empty date and matching text before any listener is set, so nothing
		// is notified.
		resetDate();
		calendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Parsing first lets the picker open on the typed date; invalid text is reset, so
				// the picker falls back to today.
				if (!parseTextDate()) {
					resetDate();
				}
				DateUtils.showDatePicker(context, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
						// DatePicker reports a zero-based month, matching the 0 to 11 range that
						// parseTextDate accepts.
						date = new CivilDate(selectedYear, selectedMonth, selectedDay);
						updateText();
					}
				}, currentDate());
			}
		});
		calendarButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				resetDate();
				textField.requestFocus();
				return true;
			}
		});
	}

	private CivilDate currentDate() {
		CivilDate currentDate = this.date;
		// The picker starts at today whenever no real date is held.
		if ( currentDate == null || isEmptyDate() )
			currentDate = DateUtils.today();
		return currentDate;
	}

	private void notifyChanged() {
		setError(null);
		if ( changeListener != null )
			changeListener.onChanged(this);
	}

	private void updateText() {
		// setText fires the text watcher and sets edited, so edited is cleared after the write;
		// otherwise the next parse would read back the formatted text as a user edit.
		textField.setText(date.formatDate(context));
		edited = false;
		notifyChanged();
	}

	/**
	 * Selects the day part of slash-separated text, using the date order from the language
	 * preference. Example: order m, d, y with parts of length 2, 2 and 4 passes the month (start =
	 * 2 + 1 = 3) and selects characters 3 to 5. Text with other separators or part counts selects
	 * nothing.
	 */
	private void selectDayPart() {
		try {
			final char[] order = LanguagePreference.getDateFormatOrder(context);
			if (order.length == 3) {
				String[] dateParts = textField.getText().toString().split("/");
				if (dateParts.length == 3) {
					int start = 0;
					int i = 0;
					while (i < 3 && order[i] != 'd') {
						start += dateParts[i].length() + 1;
						++i;
					}
					if (i < 3) {
						textField.setSelection(start, start + dateParts[i].length());
					}
				}
			}
		}
		catch (Exception e) {
			ErrorReporter.report(e, context);
		}
	}

	/**
	 * Returns true without parsing unless the user edited the text. The parsed date replaces the
	 * held one even when a range check then fails. An empty parse is valid only if the field
	 * itself is empty. A new valid date is rewritten in the display format and notified, while an
	 * unchanged one is not.
	 */
	private boolean parseTextDate() {
		if ( !edited )
			return true;
		CivilDate newDate = new CivilDate(textField.getText().toString(), context);
		// Compared before the assignment, since this.date is replaced on the next line.
		boolean sameDate = newDate.isSameDate(this.date);
		date = newDate;
		if ( date.isEmpty() )
			return StringUtils.isEmptyView(textField);
		if ( date.day <1 || date.day > 31 )
			return false;
		if ( date.month < 0 || date.month > 11 )
			return false;
		if ( date.year < 0 || date.year > 9999 )
			return false;
		if ( !sameDate )
			updateText();
		return true;
	}

	public void resetDate() {
		date = new CivilDate();
		updateText();
	}

	public CivilDate getDate() {
		// Invalid text is replaced by an empty date, so the result is never a half-parsed value.
		if ( !parseTextDate() ) {
			resetDate();
		}
		return date;
	}

	/**
	 * Call from the activity's onSaveInstanceState.
	 * Saves the state of the control.
	 * 
	 * @param outState a Bundle as to which the control is to write its state
	 */
	public void saveState(Bundle outState) {
		saveStateWithPrefix(outState, "");
	}

	/**
	 * Call from the activity's onSaveInstanceState.
	 * Saves the state of the control.
	 * 
	 * @param outState a Bundle as to which the control is to write its state
	 */
	public void saveStateWithPrefix(Bundle outState, String prefix) {
		date.putIntoBundle(outState, prefix);
	}

	@Override
	public int getBaseline() {
		// Without the inner field, the baseline is placed at this view's bottom edge.
		if (textField == null)
			return getTop()+getHeight();
		return textField.getBaseline();
	}

	/**
	 * Verifies that there is a valid date in the text field.
	 * 
	 * @param requestFocus
	 *            true for requesting focus on error
	 * @param notEmpty
	 *            true for error if empty
	 * @return false if error
	 */
	public boolean validate(boolean requestFocus, boolean notEmpty) {
		if (!parseTextDate()) {
			setError(context.getString(R.string.MUST_CONTAIN_VALID_VALUE));
			if (requestFocus)
				requestFocus();
			return false;
		}
		if ( isEmptyDate() ) {
			if ( notEmpty ) {
				setError(context.getString(R.string.MUST_NOT_BE_EMPTY));
				if (requestFocus)
					requestFocus();
				return false;
			} else {
				setError(null);
				return true;
			}
		} else {
			setError(null);
			return true;
		}
	}

	public void setDate(Long longDate) {
		date = new CivilDate(longDate);
		updateText();
	}

	@Override
	public void setEnabled(boolean enabled) {
		textField.setEnabled(enabled);
		calendarButton.setEnabled(enabled);
		calendarButton.setImageDrawable(CommonHelper.getIconDrawable(context,
				R.drawable.ic_action_search, enabled));
	}

	public void setError(CharSequence value) {
		textField.setError(value);
	}

	public void setOnChangedListener(CommonHelper.ViewCallback l) {
		this.changeListener = l;
	}

	/**
	 * Answers if no date is set or the date is empty
	 */
	public boolean isEmptyDate() {
		return this.date == null || this.date.isEmpty();
	}

	@Override
	public String toString() {
		return textField.getText().toString();
	}

	/**
	 * The selection is made before focus is requested; the focus listener would also select the
	 * day part when the date is not empty.
	 */
	public void selectDayAndFocus() {
		selectDayPart();
		requestFocus();
	}

	public void restoreStateWithPrefix(Bundle inState, String prefix) {
		date = new CivilDate(inState, prefix);
		updateText();
	}

	public void resetToToday() {
		date = DateUtils.today();
		updateText();
	}

	public void setDate(Bundle inState) {
		restoreStateWithPrefix(inState, "");
	}

	public void setDate(CivilDate date) {
		this.date = date;
		updateText();
	}

	public void setDate(final String date) {
		// setText marks the field edited, so the parse that follows really runs; its result is
		// dropped, leaving an invalid date for validate or getDate to report.
		textField.setText(date);
		parseTextDate();
	}

}
