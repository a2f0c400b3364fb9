package com.service.common.widgets;

import com.service.meetingschedule.R;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;

import util.StringUtils;


/**
 * Edit field to input an hour.
 */
public class EditTextHour extends EditText {

	private boolean edited;
	CommonHelper.ViewCallback changeListener = null;
	private Context context;

	public EditTextHour(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		addTextChangedListener(new TextWatcher() {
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
		setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( !hasFocus ) {
					// On leaving the field, text that is not a valid time is cleared.
					if (!validateText())
						clearText();
				} else {
					if ( !isEmpty() )
						selectAllText();
				}
			}
		});
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Consumes the editor action while the text is invalid.
				return !validateText();
			}
		});
		// Starts empty and unedited, so the first validateText returns true without parsing.
		clearText();
	}

	private void notifyChanged() {
		if ( changeListener != null )
			changeListener.onChanged(this);
	}

	private void selectAllText() {
		selectAll();
	}

	public void clearText() {
		getText().clear();
		edited = false;
	}


	/**
	 * Parses the edited text as a time and replaces it with the parsed value.
	 * - notifies listener.
	 *
	 * @return false if the text is neither a valid time nor empty.
	 */
	public boolean validateText() {
		if ( !edited )
			return true;
		// Returns the normalized time text, or null if it cannot be parsed.
		final String newTime = DateUtils.parseTime(getText().toString(), context);
		if ( newTime == null ) {
			if ( !StringUtils.isEmptyView(this) )
				return false;
			edited = false;
			notifyChanged();
			return true;
		}
		// setText sets edited again through the watcher, so it is reset after to avoid parsing the
		// formatted text twice.
		setText(newTime);
		edited = false;
		notifyChanged();
		return true;
	}

	/**
	 * Verifica campos.
	 *
	 * @param requestFocus
	 *            al campo si error value
	 * @param notEmpty
	 *            si error value  si está vacío (no permite cadena vacía).
	 * @return true si ok
	 */
	public boolean validate(boolean requestFocus, boolean notEmpty) {
		// validateText may rewrite the text and notify the listener before the checks below.
		if ( !validateText() ) {
			setError(context.getString(R.string.MUST_CONTAIN_VALID_VALUE));
			if (requestFocus)
				requestFocus();
			return false;
		}
		if ( isEmpty() ) {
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

	public boolean isEmpty() {
		return StringUtils.isEmptyView(this);
	}

	/**
	 * Same as validateText.
	 */
	public boolean isValidInput() {
		return validateText();
	}

	/**
	 * Setup Listener to notify when a change has been validated
	 *
	 * @param changeListener
	 */
	public void setOnChangedListener(CommonHelper.ViewCallback changeListener) {
		this.changeListener = changeListener;
	}

}
