/*
 * A header fragment for picking a meeting: it shows the month name and year of the current date, a
 * spinner of meeting indexes, previous and next buttons, and two check boxes. The date and index
 * come from setMeeting or saved state. The buttons move the date, recompute the index through
 * ScheduleActivity and push both to the host activity. refreshViews does nothing until the view
 * exists and a date is set, so setMeeting may run before onCreateView. The titles box follows a
 * "titles" preference and whether AssignmentDetailSave supports titles for the date.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.service.common.DateUtils;
import androidx.fragment.app.Fragment;

public class MeetingDetailFragment extends Fragment
{
  private CheckBox optionCheck;
  private CheckBox titlesCheck;

  private DateUtils.CivilDate meeting;
  private ScheduleActivity activity;

  private TextView titleView = null;
  private TextView numberView;
  private Spinner indexSpinner;

  private int meetingIndex;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null)
    {
      // Restores what onSaveInstanceState wrote: the date through CivilDate's Bundle constructor
      // and the index under "MeetingIndex".
      meeting = new DateUtils.CivilDate(savedInstanceState);
      meetingIndex = savedInstanceState.getInt("MeetingIndex");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The date is saved only when set; the index is always saved and defaults to 0.
    if (meeting != null)
      meeting.saveState(outState);

    outState.putInt("MeetingIndex", meetingIndex);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // The host must be a ScheduleActivity, otherwise this cast throws ClassCastException.
    this.activity = ((ScheduleActivity) activity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View fragment = inflater.inflate(2131492990, container, false);

    titleView = ((TextView) fragment.findViewById(2131296889));
    numberView = ((TextView) fragment.findViewById(2131296968));
    indexSpinner = ((Spinner) fragment.findViewById(2131296694));

    optionCheck = ((CheckBox) fragment.findViewById(2131296423));
    titlesCheck = ((CheckBox) fragment.findViewById(2131296461));

    if (activity != null)
    {
      SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
      // Read when the view is created. Every toggle afterwards while enabled writes the preference.
      titlesCheck.setChecked(preferences.getBoolean("titles", false));

      titlesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          // Ignoring changes while disabled lets refreshViews force the box to false without
          // touching the stored choice.
          if (!buttonView.isEnabled())
            return;
          SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
          editor.putBoolean("titles", isChecked).apply();     
        }
      });
    }

    // Applies a date that setMeeting stored before the view existed.
    refreshViews();

    indexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView parent, View v, int position, long id)
      {
        // refreshViews stores the index before calling setSelection, so that programmatic
        // selection matches here and does not notify the activity again.
        if (meetingIndex != position)
        {
          meetingIndex = position;
          activity.selectMeeting(meetingIndex);
        }
      }

      public void onNothingSelected(AdapterView parent)
      {
      }
    });
    Button decMeetingBtn = (Button) fragment.findViewById(2131296389);
    Button incMeetingBtn = (Button) fragment.findViewById(2131296388);
    
    decMeetingBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Mutates this fragment's CivilDate in place, so meeting must already be set; applyChange
        // then derives the new index.
        meeting.move(-1);
        applyChange();
      }
    });
    incMeetingBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        meeting.move(1);
        applyChange();
      }
    });
    return fragment;
  }

  /**
   * Before onCreateView only the fields change; refreshViews applies them once the views exist.
   */
  public void setMeeting(DateUtils.CivilDate meeting, int meetingIndex)
  {
    this.meeting = meeting;
    this.meetingIndex = meetingIndex;
    refreshViews();
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    activity = null;
  }

  private void refreshViews()
  {
    if ((titleView != null) && (meeting != null))
    {
      titleView.setText(DateUtils.getMonthName(activity, meeting.month));
      numberView.setText(String.valueOf(meeting.year));

      indexSpinner.setSelection(meetingIndex);

      // When the box is re-enabled, it is reloaded from the preference, because it was forced to
      // false while disabled.
      if (AssignmentDetailSave.supportsTitles(meeting))
      {
        if (!titlesCheck.isEnabled())
          titlesCheck.setChecked(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("titles", false));
        titlesCheck.setEnabled(true);
      }
      else
      {
        // Unchecked after disabling, so isTitlesChecked reports false here. The listener does
        // not store it.
        titlesCheck.setEnabled(false);
        titlesCheck.setChecked(false);
      }
    }
  }

  private void applyChange()
  {
    // The index is found for the moved date first, then the activity receives the date and that
    // index, and the views follow.
    meetingIndex = ScheduleActivity.findMeetingIndex(activity, meeting);
    activity.setMeetingDate(meeting);
    activity.selectMeeting(meetingIndex);
    refreshViews();
  }

  /**
   * Both read check boxes created in onCreateView, so they need the view to exist.
   */
  public boolean isOptionChecked()
  {
    return optionCheck.isChecked();
  }

  public boolean isTitlesChecked()
  {
    return titlesCheck.isChecked();
  }
}
