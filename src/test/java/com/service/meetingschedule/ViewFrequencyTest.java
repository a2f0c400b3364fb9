/*
 * Builds the frequency view on its own and drives it through its setters and its bar, reading the
 * value, the label with the percent and the hint. The stored value snaps to a step (130 gives 125,
 * 60 gives 50) while the label keeps the exact percent given, and both a value that is too large
 * and the end of the bar give 200.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The assignment frequency of a person: 0 to 200 % in steps of 25, with the hint shown under the bar. */
@RunWith(RobolectricTestRunner.class)
public class ViewFrequencyTest {

    @Test
    public void frequencySnapsToStepsAndShowsItsHint() {
        Context context = RuntimeEnvironment.getApplication();
        ViewFrequency view = new ViewFrequency(context);
        TextView label = view.findViewById(R.id.txtFrequency);
        TextView hint = view.findViewById(R.id.txtFrequencyHint);
        SeekBar bar = view.findViewById(R.id.seekBarFrequency);

        // After a reset the view holds the 100 % default and its hint.
        view.resetProgress();
        assertEquals(100, view.getFrequencyValue());
        assertEquals(context.getString(R.string.frequency_100pct), hint.getText().toString());
        view.setFrequency(130);
        assertEquals(125, view.getFrequencyValue());
        assertEquals(context.getString(R.string.colFrequency, "130%"), label.getText().toString());
        assertEquals(context.getString(R.string.frequency_100pct_and_more), hint.getText().toString());
        view.setFrequency(60);
        assertEquals(50, view.getFrequencyValue());
        assertEquals(context.getString(R.string.frequency_100pct_and_less), hint.getText().toString());
        view.setFrequency(0);
        assertEquals(context.getString(R.string.frequency_0pct), hint.getText().toString());
        // The user can slide to the end of the bar: 200 %, never more.
        view.setFrequency(500);
        assertEquals(200, view.getFrequencyValue());
        // Moving to 0 first makes the move to the end a real change, since a SeekBar set to the
        // progress it already has does not call its listener.
        bar.setProgress(0);
        bar.setProgress(bar.getMax());
        assertEquals(200, view.getFrequencyValue());
        assertEquals(context.getString(R.string.colFrequency, "200%"), label.getText().toString());
    }
}
