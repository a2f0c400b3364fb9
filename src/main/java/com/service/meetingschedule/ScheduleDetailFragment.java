/*
 * Shows one talk record, loaded through ActionUtils, in a detail screen and runs actions on it.
 * onCreateView finds the views and then calls refreshViews. refreshViews loads a Bundle for the
 * current id and fills in the number, title, disabled label, subject and notes. The open and share
 * methods read that same bundle, and openGroup reads the group id that refreshViews stored, so
 * each action reflects the latest refresh.
 */
package com.service.meetingschedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.export.FileExportUtils;
import com.service.common.CommonHelper;
import com.service.common.ShareMessageBuilder;
import com.service.common.widgets.ViewCaption;
import util.StringUtils;
import fragments.DetailFragmentBase;

public class ScheduleDetailFragment extends DetailFragmentBase
{
    private TextView numberView, titleView, disabledView, subjectView, notesView;
    private ViewCaption subjectCaption, notesCaption;

    /**
     * Copied from the bundle's idGroup during refreshViews. It stays 0 before the first refresh
     * and after a refresh whose load came back empty.
     */
    private long groupId;

    @Override
    protected void refreshViews()
    {
        // A failed load leaves an empty Bundle rather than null, so the reads here and in the
        // action methods do not throw. With an empty Bundle, Number shows as 0 and Disabled reads
        // 0.
        if ((bundle = ActionUtils.loadPublicTalkBundle(id, context)) == null)
            bundle = new Bundle();

        numberView.setText(StringUtils.format(context, R.string.theme_number, String.valueOf(bundle.getInt("Number"))));
        titleView.setText(bundle.getString("Title"));
        // Only the exact value 1 shows the label. Any other value, including a missing key read as
        // 0, hides it.
        disabledView.setVisibility(bundle.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);

        // Each caption is shown exactly when bindTextOrHide returns true for its text view.
        boolean present = CommonHelper.bindTextOrHide(subjectView, bundle.getString("Subject"));
        subjectCaption.setVisibility(present ? View.VISIBLE : View.GONE);
        groupId = bundle.getLong("idGroup");

        present = CommonHelper.bindTextOrHide(notesView, bundle.getString("Notes"));
        notesCaption.setVisibility(present ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses groupId from the last refreshViews rather than a fresh lookup.
     */
    public void openGroup(int requestCode)
    {
        ActionUtils.openPublicTalkForGroup(getActivity(), groupId, requestCode);
    }

    public void openSave(int requestCode)
    {
        ActionUtils.openPublicTalkSave(getActivity(), bundle, requestCode);
    }

    /**
     * A weekend meeting with this talk.
     */
    public void openWeekend(int requestCode)
    {
        ActionUtils.openWeekendTalk(getActivity(), id, bundle.getInt("Number"), bundle.getString("Title"), requestCode);
    }

    /**
     * The header is the item_number string, a space, then the number. For Number 12 it is that
     * string followed by " 12".
     */
    public void share(FileExportUtils.ExportMode exportType, int defaultCode, String defaultString)
    {
        ShareMessageBuilder builder = new ShareMessageBuilder(context);
        builder.setHeader(getString(R.string.item_number).concat(" ").concat(String.valueOf(bundle.getInt("Number"))));
        builder.setTitle(bundle.getString("Title"));
        builder.addField(R.string.theme_description, bundle.getString("Subject"));
        builder.addNotes(bundle.getString("Notes"));

        builder.share(exportType, defaultString);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_schedule_view, container, false);

        numberView = view.findViewById(R.id.number);
        titleView = view.findViewById(R.id.title);
        disabledView = view.findViewById(R.id.disabled);
        // Set once here and not in refreshViews, because it does not depend on the record. The
        // string is wrapped in parentheses.
        disabledView.setText("(".concat(getString(R.string.coursePublicTalkDisabled)).concat(")"));

        subjectCaption = view.findViewById(R.id.theme_subjectCaption);
        subjectView = view.findViewById(R.id.subject);
        notesCaption = view.findViewById(R.id.notesCaption) ;
        notesView = view.findViewById(R.id.notes);

        // Must come after the findViewById calls, because refreshViews writes to each of these
        // views.
        refreshViews();

        return view;
    }
}
