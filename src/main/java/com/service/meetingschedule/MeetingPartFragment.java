package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The student parts of the week shown by ScheduleActivity, one AssignmentRowView each. A row
 * click edits its part in a dialog; the button adds one. The list is kept across recreation.
 */
public class MeetingPartFragment extends Fragment
{
  /**
   * Part types offered, as stored in assignments.Assignment: Bible reading, the ministry parts,
   * the talks, the discussion, and 0 for a part with its own title.
   */
  static final int[] PART_TYPES = {10, 20, 30, 40, 50, 60, 65, 66, 70, 5, 0};

  private List<AssignmentEntry> parts = new ArrayList<>();
  private DateUtils.CivilDate meetingDate;
  private LinearLayout container;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
  {
    View fragment = inflater.inflate(R.layout.fragment_meeting_parts, parent, false);
    container = (LinearLayout) fragment.findViewById(R.id.parts_container);
    fragment.findViewById(R.id.parts_add).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        editPart(null);
      }
    });
    refreshRows();
    return fragment;
  }

  public void setParts(List<AssignmentEntry> parts, DateUtils.CivilDate meetingDate)
  {
    this.parts = parts;
    this.meetingDate = meetingDate;
    refreshRows();
  }

  public List<AssignmentEntry> getParts()
  {
    return parts;
  }

  private void refreshRows()
  {
    // Nothing to show before the views exist or before the host has set a week.
    if ((container == null) || (meetingDate == null))
      return;
    container.removeAllViews();
    for (final AssignmentEntry entry : parts)
    {
      AssignmentRowView row = new AssignmentRowView(getActivity());
      row.bind(entry, meetingDate);
      row.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          editPart(entry);
        }
      });
      container.addView(row);
    }
  }

  /**
   * A null entry adds a new part on OK. The study point is text or a number depending on the week
   * (AssignmentDetailSave.usesStudyPointText); an existing part can also be removed.
   */
  private void editPart(final AssignmentEntry entry)
  {
    View view = CommonHelper.inflateLayout(getActivity(), R.layout.dialog_meeting_part);
    final Spinner typeSpinner = (Spinner) view.findViewById(R.id.part_type);
    final EditText titleText = (EditText) view.findViewById(R.id.part_title);
    final EditText numberText = (EditText) view.findViewById(R.id.part_number);
    final EditText minutesText = (EditText) view.findViewById(R.id.part_minutes);
    final EditText studyPointText = (EditText) view.findViewById(R.id.part_study_point);
    final CheckBox optionalCheck = (CheckBox) view.findViewById(R.id.part_optional);
    final boolean pointAsText = AssignmentDetailSave.usesStudyPointText(DateUtils.startOfWeek(meetingDate));

    typeSpinner.setAdapter(createTypeAdapter(getActivity(), meetingDate));
    if (entry != null)
    {
      typeSpinner.setSelection(indexOfType(entry.typeId));
      titleText.setText(entry.customTitle);
      numberText.setText(toText(entry.number));
      minutesText.setText(toText(entry.minutes));
      studyPointText.setText(pointAsText ? entry.note : toText(entry.count));
      optionalCheck.setChecked(entry.optional);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
      .setTitle(R.string.meetings_part_type)
      .setView(view)
      .setNegativeButton(android.R.string.cancel, null)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          AssignmentEntry part = entry != null ? entry : new AssignmentEntry();
          part.typeId = PART_TYPES[typeSpinner.getSelectedItemPosition()];
          part.customTitle = titleText.getText().toString().trim();
          part.number = CommonHelper.getIntText(numberText);
          part.minutes = CommonHelper.getIntText(minutesText);
          part.optional = optionalCheck.isChecked();
          if (pointAsText)
            part.note = studyPointText.getText().toString().trim();
          else
            part.count = CommonHelper.getIntText(studyPointText);
          if (entry == null)
            parts.add(part);
          refreshRows();
        }
      });
    if (entry != null)
    {
      builder.setNeutralButton(R.string.action_delete, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          parts.remove(entry);
          refreshRows();
        }
      });
    }
    builder.show();
  }

  /**
   * Names of PART_TYPES in their order, as the programme of that date calls them.
   */
  static ArrayAdapter<String> createTypeAdapter(android.content.Context context, DateUtils.CivilDate date)
  {
    List<String> names = new ArrayList<>();
    for (int type : PART_TYPES)
      names.add(PersonUtils.getPartTitle(context, type, date));
    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    return adapter;
  }

  /**
   * A type outside PART_TYPES selects the last entry, the part with its own title.
   */
  static int indexOfType(int typeId)
  {
    for (int i = 0; i < PART_TYPES.length; i++)
    {
      if (PART_TYPES[i] == typeId)
        return i;
    }
    return PART_TYPES.length - 1;
  }

  private static String toText(int value)
  {
    return value == 0 ? "" : String.valueOf(value);
  }

  /**
   * One part of the programme as assignments stores it: typeId in Assignment, customTitle in
   * OtherTxt, number, minutes in Time, optional in Video, and the study point as text (note) or
   * number (count). 0 and empty mean not given.
   */
  public static class AssignmentEntry
  {
    public int typeId;
    public String customTitle;
    public int number;
    public int minutes;
    public boolean optional;
    public String note;
    public int count;
  }
}
