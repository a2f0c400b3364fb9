/*
 * A list-row view for one meeting part. bind stores the entry and redraws it, and updateView
 * builds a title line and an optional detail line from the entry's fields. Clicks and click
 * listeners are routed to the inner content layout instead of the row itself.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.DateUtils;
import util.StringUtils;

public class AssignmentRowView extends RelativeLayout
{
  /**
   * Set only by bind; updateView dereferences it, so bind must run before updateView.
   */
  private MeetingPartFragment.AssignmentEntry assignment;
  private Context context;

  private RelativeLayout contentLayout;
  private TextView titleView;
  private TextView detailView;

  public AssignmentRowView(Context context)
  {
    super(context);
    LayoutInflater inflater = LayoutInflater.from(context);
    // attachToRoot is true, so the inflated children become children of this view and the
    // findViewById calls below find them.
    inflater.inflate(2131492988, this, true);
    this.context = context;

    contentLayout = (RelativeLayout) findViewById(2131296559);
    titleView = (TextView) findViewById(2131296960);
    detailView = (TextView) findViewById(2131296951);
  }

  public void updateView(DateUtils.CivilDate meetingDate)
  {
    // Type 0 with a non-empty custom title shows that title; any other case asks
    // PersonUtils.getPartTitle for the type and meeting date.
    String title = (assignment.typeId == 0) &&
      (!StringUtils.isEmpty(assignment.customTitle)) ? assignment.customTitle : PersonUtils.getPartTitle(
        context, assignment.typeId, meetingDate);

    // A nonzero number is joined in front of the title, e.g. number 3 joins "3" with the title
    // text.
    if (assignment.number != 0)
      title = StringUtils.join(String.valueOf(assignment.number), title);

    titleView.setText(title);

    String label = "";
    if (assignment.minutes != 0)
      label = context.getString(2131755510, String.valueOf(assignment.minutes));

    // Only one of optional, note or count is appended, in that priority, after any minutes text;
    // e.g. minutes 5 with optional set gives the minutes label plus the optional label, and count
    // is ignored.
    if (assignment.optional)
    {
      label = StringUtils.appendPart(label, context.getString(2131755827));
    }
    else if (!StringUtils.isEmpty(assignment.note))
    {
      label = StringUtils.appendPart(label, assignment.note);
    }
    else if (assignment.count != 0)
    {
      label = StringUtils.appendPart(label, context.getString(2131755799, 
        Integer.valueOf(assignment.count)));
    }

    if (StringUtils.isEmpty(label))
    {
      detailView.setVisibility(View.GONE);
    }
    else
    {
      detailView.setText(label);
      detailView.setVisibility(View.VISIBLE);
    }
  }

  public void bind(MeetingPartFragment.AssignmentEntry currentAssignment, DateUtils.CivilDate meetingDate)
  {
    assignment = currentAssignment;
    // The view id is the negated type id, e.g. type 4 gives id -4.
    setId(-assignment.typeId);
    updateView(meetingDate);
  }

  public MeetingPartFragment.AssignmentEntry getAssignment()
  {
    return assignment;
  }

  @Override
  public boolean performClick()
  {
    // Both overrides forward to the content layout, so clicks reach the listener set on that
    // layout.
    return contentLayout.performClick();
  }

  @Override
  public void setOnClickListener(View.OnClickListener listener)
  {
    contentLayout.setOnClickListener(listener);
  }
}
