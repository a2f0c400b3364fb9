/*
 * A form field that pairs an AutoCompleteTextView with an image button and keeps a selected row id
 * apart from the typed text. Typing sets the edited flag and switches the button icon between a
 * search glass and a drop-down arrow. Losing focus runs the installed validator. The validate
 * methods set or clear the field's error from the text and the row id. Callers keep rowId in step
 * with the text, usually from an item click listener, and call saveState and restoreState with the
 * same view id.
 */
package com.service.common.widgets;

import app.db.BaseListAdapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.service.common.CommonHelper;

import util.ErrorReporter;
import util.StringUtils;

import base.DropDownMenu;
import com.service.meetingschedule.R;

/**
 * Auto complete field with validations
 * 
 */
public class EditTextAutoComplete extends RelativeLayout {

	/**
	 * Public so callers can reach the inner view directly; getTextView returns the same object.
	 */
	public AutoCompleteTextView autoCompleteView;
	/**
	 * Set by every text change, including programmatic ones, so setText and clearText reset it
	 * after writing; validateIfEdited reads it.
	 */
	public boolean edited;
	/**
	 * Starts true, so the first change that leaves the text empty swaps the icon to the arrow;
	 * setBtnIcon redraws only when this flips.
	 */
	private boolean hasContent = true;
	public Context context;
	private ImageButton searchButton;
	private View.OnLongClickListener onSearchLongClickListener = null;
	private View.OnClickListener onSearchClickListener = null;
	/**
	 * Zero means no row is selected; hasRowId also treats negative ids as no row.
	 */
	private long rowId = 0;
	/**
	 * Set by setRowIdChanged only when the id really differs, and cleared by setRowId, which
	 * callers use to load an initial value.
	 */
	public boolean rowChanged = false;
	/**
	 * Each prefix is joined with the view id, so two fields saved into one Bundle need different
	 * ids or they overwrite each other.
	 */
	private final String idKeyPrefix = "Id_";
	private final String textKeyPrefix = "Text_";
	private final String changedKeyPrefix = "Changed_";
	private AutoCompleteTextView.Validator validator;

	public EditTextAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.autocomplete_field, this, true);
		autoCompleteView = (AutoCompleteTextView) findViewById(R.id.item_name);
		searchButton = (ImageButton) findViewById(R.id.btn_search);

		// A threshold of 1 lets suggestions appear after the first typed character.
		autoCompleteView.setThreshold(1);
		autoCompleteView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// on looses focus verify for same value as received or 
					// remove entered text
					// performs validation again to remove the value if it was 
					// deleted from autocomplete list
					// (no onItemListener called)
					((AutoCompleteTextView) v).performValidation();
				}
			}
		});
		if ( attrs != null ) {
			// getString returns null for an absent hint attribute, so a hint from the inflated
			// layout is replaced by null when the attribute is missing.
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EditTextExtended);
			// An absent inputType attribute keeps the type from the inflated layout.
			autoCompleteView.setInputType(array.getInt(R.styleable.EditTextExtended_android_inputType, autoCompleteView.getInputType()));
			autoCompleteView.setHint(array.getString(R.styleable.EditTextExtended_android_hint));
			// Goes through this class's setEnabled so the colors and the icon also switch, not
			// only the inner view.
			if (!array.getBoolean(R.styleable.EditTextExtended_android_enabled, true))
				setEnabled(false);
			array.recycle();
		}
		autoCompleteView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				edited = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				setBtnIcon(StringUtils.hasText(autoCompleteView.getText()));
			}
		});
		// The search key is consumed on both down and up, but the search runs only on ACTION_UP,
		// so one key press triggers it once.
		autoCompleteView.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ( keyCode == KeyEvent.KEYCODE_SEARCH ) {
					if (event.getAction() == KeyEvent.ACTION_UP)
						triggerSearch();
					return true;
				}
				return false;
			}
		});
	}

	private int getImageResource() {
		return hasContent ? R.drawable.ic_action_search : R.drawable.ic_keyboard_arrow_down_black_24dp;
	}

	private void setBtnIcon(boolean hasContent) {
		if (this.hasContent != hasContent) {
			this.hasContent = hasContent;
			searchButton.setImageDrawable(CommonHelper.getIconDrawable(context, getImageResource(), isEnabled()));
		}
	}

	public void clearText() {
		autoCompleteView.setText("");
		edited = false;
	}

	/**
	 * Valida campo.
	 * 
	 * @param setFocus
	 *            del campo si error value.
	 * @return falso si error value
	 */
	public boolean validateText(boolean setFocus) {
        // Runs first so the validator can rewrite or clear the text before the emptiness check
        // looks at it.
        autoCompleteView.performValidation();
        if ( StringUtils.isEmptyView(autoCompleteView) ) {
            setError(context.getString(R.string.MUST_NOT_BE_EMPTY));
            if (setFocus)
            	requestFocus();
            return false;
        }
        setError(null);
        return true;
	}
	
	public boolean validateSelection(boolean requestFocus) {
		return validateSelectionId(requestFocus, getRowId());
	}

	/**
	 * Fails only for typed text with no row: id 0 with text "abc" sets MUST_CONTAIN_VALID_VALUE,
	 * id 0 with empty text passes, and any non-zero id passes and clears the error.
	 */
	public boolean validateSelectionId(boolean requestFocus, long id) {
		boolean ok = true;
        if ( id == 0 && !StringUtils.isEmptyView(autoCompleteView) ) {
            setError(context.getString(R.string.MUST_CONTAIN_VALID_VALUE));
            ok = false;
        }
        else {
            setError(null);
        }
    	if ( !ok && requestFocus) {
    		requestFocus();
    	}
        return ok;
	}

	public boolean validateRowRequired(boolean requestFocus) {
		return validateRowIdRequired(requestFocus, getRowId());
	}

	/**
	 * Unlike validateSelectionId, this ignores the text; id 0 always fails with MUST_NOT_BE_EMPTY.
	 */
	public boolean validateRowIdRequired(boolean requestFocus, long id) {
		boolean ok = true;
        if ( id == 0 ) {
            setError(context.getString(R.string.MUST_NOT_BE_EMPTY));
            ok = false;
        }
        else {
            setError(null);
        }
    	if ( !ok && requestFocus) {
    		requestFocus();
    	}
    	return ok;
	}

	@Override
	public View findFocus() {
		return autoCompleteView.findFocus();
	}

	@Override
	public int getBaseline() {
		return autoCompleteView.getBaseline();
	}

	public CharSequence getHint() {
		return autoCompleteView.getHint();
	}
	
	public long getRowId() {
		return rowId;
	}

	public CharSequence getText() {
		return autoCompleteView.getText();
	}
	
	public EditText getTextView() {
		return autoCompleteView;
	}

	@Override
	public boolean isEnabled() {
		return autoCompleteView.isEnabled();
	}

	/**
	 * set new rowId and mark as changed if different than current rowId.
	 * 
	 * @param rowId
	 */
	public void setRowIdChanged(long rowId) {
		if (this.rowId != rowId) {
			this.rowId = rowId;
			this.rowChanged = true;
		}
	}

	public void clearRowId() {
		setRowIdChanged(0);
	}

	public boolean hasRowId() {
		return rowId > 0;
	}

	/**
	 * Restores the state of the control from a Bundle.
	 * 
	 * @param outState
	 *            a Bundle from which the control restores its state
	 */
	public void restoreState(Bundle outState) {
		setRowId(outState.getLong(idKeyPrefix + getId(), 0));
		rowChanged = outState.getBoolean(changedKeyPrefix + getId(), false);
		setText(outState.getString(textKeyPrefix + getId()));
	}

	/**
	 * Call from the activity's onSaveInstanceState. Saves the state of the
	 * control.
	 * 
	 * @param outState
	 *            a Bundle as to which the control is to write its state
	 */
	public void saveState(Bundle outState) {
		// The text is saved as well as the id because the typed text may not match any row.
		outState.putLong(idKeyPrefix + getId(), getRowId());
		outState.putBoolean(changedKeyPrefix + getId(), rowChanged);
		outState.putString(textKeyPrefix + getId(), getText().toString());
	}

	/**
	 * Validates the text if content was edited by first changing the value but without choosing something from auto complete list
	 */
	public void validateIfEdited() {
		if (edited)
			autoCompleteView.performValidation();
	}

	public void triggerSearch() {
		// Does nothing until setOnClickSearchListener has been called, and also while the button
		// is disabled.
		if (onSearchClickListener != null)
			if (searchButton.isEnabled())
				onSearchClickListener.onClick(searchButton);
	}

	/**
	 * notifyDataSetChanged is called right after attaching so the list is refreshed with the
	 * adapter's current data.
	 */
	public void setAdapter(BaseListAdapter adapter) {
		autoCompleteView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setEnabled(boolean enabled) {
		autoCompleteView.setEnabled(enabled);
		int hint, text;
		if ( enabled ) {
			hint = R.color.editTextHintColor;
			text = R.color.editTextTextColor;
		}
		else {
			hint = R.color.editTextHintColorDisabled;
			text = R.color.editTextTextColorDisabled;
		}
		autoCompleteView.setHintTextColor(CommonHelper.getColorCompat(context, hint));
		autoCompleteView.setTextColor(CommonHelper.getColorCompat(context, text));
		searchButton.setEnabled(enabled);
		// The icon follows hasContent, so disabling keeps the search or arrow shape and only
		// changes its drawn state.
		searchButton.setImageDrawable(CommonHelper.getIconDrawable(context, getImageResource(), enabled));
	}

	public void setError(CharSequence error) {
		autoCompleteView.setError(error);
	}

	public void setHint(int resid) {
		autoCompleteView.setHint(resid);
	}

	public void setInputType(int type) {
		autoCompleteView.setInputType(type);
	}

	/**
	 * When there is text, a click runs the search. With an empty field it opens a menu whose items
	 * run the search, call the long-click listener, or clear the text. The listener is also kept
	 * for triggerSearch and the search key.
	 */
	public void setOnClickSearchListener(View.OnClickListener listener) {
		onSearchClickListener = listener;
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( StringUtils.hasText(autoCompleteView.getText()) ) {
					triggerSearch();
				}
				else {
					// Setup the menu
					DropDownMenu popup = new DropDownMenu(context, searchButton, R.menu.dropdown, Gravity.END);
					// The search entry depends on the long-click listener, so it is hidden until
					// setOnLongClickSearchListener supplies one.
					if (onSearchLongClickListener == null)
						popup.getMenu().findItem(R.id.search).setVisible(false);
					else
						popup.getMenu().findItem(R.id.search).setTitle(
								context.getString(
										R.string.search_eol, ""));
					popup.setOnMenuItemClickListener(new DropDownMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try {
								// Take action depending on the clicked menu
								// item of the drop down menu
								int itemId = item.getItemId();
								if ( itemId == R.id.main ) {
									triggerSearch();
								}
								else if ( itemId == R.id.search ) {
									onSearchLongClickListener.onLongClick(searchButton);
								}
								else if ( itemId == R.id.reset ) {
									// Clearing goes through the Editable, so the text watcher
									// fires and the icon flips back.
									autoCompleteView.getText().clear();
								}
							} catch (Exception exception) {
								// Any exception from a menu action is passed to ErrorReporter
								// instead of leaving the click handler.
								ErrorReporter.report(exception, context);
							}
							return false;
						}
					});
					popup.show();
				}
			}
		});
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		autoCompleteView.setOnItemClickListener(listener);
	}

	public void setOnLongClickSearchListener(View.OnLongClickListener listener) {
		// Stored as well as attached so the drop-down menu's search item can call the same
		// listener.
		onSearchLongClickListener = listener;
		searchButton.setOnLongClickListener(listener);
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
		this.rowChanged = false;
	}

	public void setText(CharSequence text) {
		autoCompleteView.setText(text);
		// A programmatic setText starts filtering in AutoCompleteTextView; closing the drop-down
		// keeps the loaded value from popping up suggestions.
		autoCompleteView.dismissDropDown();
		edited = false;
	}

	public void setValidator(AutoCompleteTextView.Validator validator) {
		this.validator = validator;
		autoCompleteView.setValidator(this.validator);
	}

	public void setHint(CharSequence hint) {
		autoCompleteView.setHint(hint);
	}

}
