package com.service.meetingschedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.service.common.ShareMessageBuilder;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.ViewPlace;

import fragments.DetailFragmentBase;
import app.export.FileExportUtils;

/**
 * Shows one meeting loaded by id. The data bundle also feeds sharing and the location actions.
 */
public class MeetingDetailFragment2 extends DetailFragmentBase
{
	private ViewCaption titleCaption;
	private TextView nameView;
	private TextView disabledView;
	private ViewPlace placeView;
	private ViewCaption notesCaption;
	private TextView notesView;
	private long groupId;

	@Override protected void refreshViews()
	{
		// With no stored data, an empty bundle gives null text, 0 for Disabled and idGroup, and so
		// the meeting title.
		bundle = ActionUtils.loadLocationBundle(id, context);
		if (bundle == null)
			bundle = new Bundle();

		nameView.setText(bundle.getString("Name"));
		disabledView.setVisibility(bundle.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);
		groupId = bundle.getLong("idGroup");
		// Only group 2 uses the book study title.
		titleCaption.setTitle(groupId == 2 ? R.string.title_book_study : R.string.title_meeting);
		placeView.setText(bundle);
		notesCaption.setVisibility(com.service.common.CommonHelper.bindTextOrHide(notesView, bundle.getString("Notes")) ?
				View.VISIBLE : View.GONE);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_assignment_table_fixed,
				container, false);

		titleCaption = (ViewCaption) view.findViewById(R.id.title_note);
		nameView = (TextView) view.findViewById(R.id.text_name);
		disabledView = (TextView) view.findViewById(R.id.text_disabled);
		placeView = (ViewPlace) view.findViewById(R.id.text_place);
		notesCaption = (ViewCaption) view.findViewById(R.id.title_notes);
		notesView = (TextView) view.findViewById(R.id.text_notes);

		// Must run after every view above is found, or refreshViews dereferences null fields.
		refreshViews();
		return view;
	}
	
	public void sendMeetingMail(FileExportUtils.ExportMode mode, int recipientResourceId, String caption)
	{
		ShareMessageBuilder builder = new ShareMessageBuilder(context);
		builder.setTitle(titleCaption.getTitle());
		builder.setName(nameView.getText().toString());
		placeView.populateCaption(builder);
		// Relies on data and the views that refreshViews set up, so it needs the view created first.
		builder.setNotes(bundle.getString("Notes"));
		builder.share(mode, caption);
	}
	
	public void updateMeeting(int idData)
	{
		ActionUtils.openLocationSave(getActivity(), bundle, idData);
	}
	
	public void deleteMeeting(int idData)
	{
		// Uses the groupId from the last refreshViews.
		ActionUtils.openLocationForGroup(getActivity(), groupId, idData);
	}

}
