/*
 * Wraps a seek bar and two labels that let the user pick a frequency, where each bar step stands
 * for 25 percent. The constructor inflates the layout and attaches a listener, so every progress
 * change refreshes the percentage label and a hint chosen by whether the value is zero, below, at
 * or above 100. Callers set a value with setFrequency or resetProgress and read it back with
 * getFrequencyValue, which is computed from the bar's step, not from the label.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import util.StringUtils;

/**
 * Seek bar for selecting a frequency percentage in steps of 25%, from 0 to 200.
 */
public class ViewFrequency extends RelativeLayout {
    private final TextView frequencyLabel;
    private final SeekBar seekBar;

    /**
     * Caps the value at 200, then divides by 25, rounding down; for example, 130 gives step 5 and
     * 260 gives step 8.
     */
    private int frequencyToProgress (int i) {
        int value = i > 200 ? 200 : i;
        return value / 25;
    }

    private int progressToFrequency (int i) {
        return i * 25;
    }
    private final TextView hintLabel;

    private void setTxtFrequency(int value) {
        frequencyLabel.setText(StringUtils.formatString(getContext(), R.string.colFrequency, String.valueOf(value).concat("%")));

        int label;
        // Zero gets its own hint, 1 to 99 the below-100 hint, exactly 100 its own, and anything
        // above 100 the above-100 hint.
        if (value == 0)
            label = R.string.frequency_0pct;
        else if ( value < 100)
            label = R.string.frequency_100pct_and_less;
        else if (value > 100)
            label = R.string.frequency_100pct_and_more;
        else
            label = R.string.frequency_100pct;

        hintLabel.setText(label);
    }

    public void resetProgress () {
        // reset, default to 100%
        seekBar.setProgress(4);
        // Step 4 is 100 percent, and the label is set directly because setProgress on an unchanged
        // step does not fire the listener.
        setTxtFrequency(progressToFrequency(4));
    }

    public int getFrequencyValue () {
        return progressToFrequency(seekBar.getProgress());
    }

    public void setFrequency (int value) {
        int progress = frequencyToProgress(value);

        // The label is written after the bar moves, so it shows the value as passed, such as 130%,
        // while getFrequencyValue then reports the stepped 125.
        seekBar.setProgress(progress);
        setTxtFrequency(value);
    }

    public ViewFrequency(Context context) {
        this(context, null);
    }

    public ViewFrequency(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFrequency(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.frequency_view, this, true);

        frequencyLabel = findViewById(R.id.txtFrequency);
        seekBar = findViewById(R.id.seekBarFrequency);
        hintLabel = findViewById(R.id.txtFrequencyHint);

        seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so moves made in code refresh the labels just as user drags
                // do.
                setTxtFrequency(progressToFrequency(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
