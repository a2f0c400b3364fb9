/*
 * Passes each search query to the student list's fragment as its filter.
 */
package com.service.meetingschedule;

import base.BaseListActivity;

class StudentSearchListener extends BaseListActivity.SearchListener
{
	final StudentListActivity activity;

	StudentSearchListener(StudentListActivity activity)
	{
		// The superclass is an inner class, so the activity is bound as its outer instance.
		activity.super();
		this.activity = activity;
	}

	@Override
	public void onSearch(String query)
	{
		activity.listFragment.setFilter(query);
	}

}
