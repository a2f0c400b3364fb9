/*
 * A numeric EditText that keeps either plain integer input or decimal input and reads the text
 * back as int, float or double through CommonHelper. A text change sets edited, and the next focus
 * loss or editor action clears it and notifies the change listener. validateText does no checking,
 * so that step only reports that the user changed the value. Focus gain selects the whole text for
 * overwriting.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.CommonHelper;

/**
 * Edit field to input a number, either integer or double depending on inputType set in layout either 
 * android:inputType="numberDecimal" or default.
 * Allows only numeric characters to input.
 *
 */
public class EditTextNumber extends EditText {

    private boolean edited;
    private CommonHelper.ViewCallback changeListener = null;
    private Context context;
    
    public EditTextNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Only the exact number-plus-decimal type from the layout is kept. Any other type, such as
        // a signed number, becomes plain TYPE_CLASS_NUMBER, so sign and decimal input are lost.
        if (getInputType() != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
            setInputType(InputType.TYPE_CLASS_NUMBER);
        }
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
                return !validateText();
            }
        });
        // Clears any text given in the layout and resets edited, which the text change itself had
        // set.
        clearText();
    }

    private void notifyChanged() {
        if ( changeListener != null )
            changeListener.onChanged(this);
    }

    private void selectAllText() {
        selectAll();
    }

    /**
     * Always returns true, so the focus-loss branch that clears text is never reached and editor
     * actions are never consumed. Its effect is to notify the listener once per run of edits.
     */
    private boolean validateText() {
        if ( !edited )
            return true;
        edited = false;
        notifyChanged();
        return true;
    }

    public void clearText() {
        getText().clear();
        edited = false;
    }

    public double getDouble() {
        return CommonHelper.parseDoubleFromText(this);
    }

    public float getFloat() {
        // Narrows the parsed double, so precision beyond float's range or digits is lost.
        return (float) getDouble();
    }

    public int getInt() {
        return CommonHelper.getIntText(this);
    }

    public boolean isEmpty() {
        return getText().length() == 0;
    }

    /**
     * Setup Listener to notify when a change has been validated
     *
     * @param changeListener the changeListener to set
     */
    public void setOnChangedListener(CommonHelper.ViewCallback changeListener) {
        this.changeListener = changeListener;
    }

    public void setValue(int value) {
        // setValue does not reset edited, so a value set in code is reported to the listener on
        // the next focus loss or editor action.
        setText(String.valueOf(value));
    }

    public void setValue(double value) {
        // String.valueOf always writes a decimal point for doubles, so 2.0 shows as "2.0" even in
        // an integer field.
        setText(String.valueOf(value));
    }

    public void setValue(float value) {
        setValue((double) value);
    }

}
