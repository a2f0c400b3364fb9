/*
 * A preference that keeps the view it was last bound to and builds a PopupMenu anchored to that
 * view on request. Callers must call getSimpleMenu after binding and before setting the listener
 * or showing, since popup is null until then, and each call replaces the earlier popup and its
 * listener.
 */
package com.service.common.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

public class SimpleMenuPreference extends Preference {
	private View view;
	private PopupMenu popup;
	private Context context;

	public SimpleMenuPreference(Context context) {
		super(context);

		this.context = context;
	}

	public SimpleMenuPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}

	public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
		popup.setOnMenuItemClickListener(listener);
	}

	public Menu getSimpleMenu() {
		popup = new PopupMenu(context, view);
		return popup.getMenu();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		this.view = view;
	}

	public void showSimpleMenu() {
		popup.show();
	}
}
