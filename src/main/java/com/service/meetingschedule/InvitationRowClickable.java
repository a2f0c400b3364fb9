/*
 * A checkable list item that shows its checked state by swapping the background of one child text
 * view.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.service.common.widgets.ListItemClickable;

public class InvitationRowClickable extends ListItemClickable
{
  private TextView textView = null;

  public InvitationRowClickable(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public void setChecked(boolean checked)
  {
    this.checked = checked;
    // Looked up on the first setChecked rather than in the constructor; if it is still absent,
    // only the flag is stored and the lookup repeats on the next call.
    if (textView == null)
      textView = (TextView) findViewById(2131296820);

    if (textView != null)
      textView.setBackgroundResource(checked ? 2131230969 : 2131230968);
  }
}
