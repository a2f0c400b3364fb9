package com.service.meetingschedule;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.service.common.CommonHelper;

import app.export.FileExportUtils.ExportMode;
import base.BaseListActivity;

/**
 * One location on its own screen, opened with its "_id" and "Name": the card and the actions of
 * DetailPanel. Once the location was edited here the result is RESULT_OK with its "_id",
 * "idGroup" and "Name".
 */
public class LocationDetailActivity extends AppCompatActivity {

	/**
	 * The location card (MeetingDetailFragment2) in a container of its host, with the actions of
	 * the menu given to setMenu: edit, share, send and a new location of the same type. The
	 * editors' results reach it through the host's onActivityResult. LocationListActivity shows it
	 * beside its list (mode 0); on its own screen (any other mode) a change also becomes the host's
	 * result.
	 */
	public static class DetailPanel implements MenuItem.OnMenuItemClickListener {
		private static final int REQUEST_EDIT = 1501;
		private static final int REQUEST_NEW = 1502;

		private final FragmentActivity activity;
		private final ViewGroup container;
		private Bundle item;
		private Toolbar toolbar;
		private BaseListActivity.ItemChangedListener listener;
		private MeetingDetailFragment2 card;
		private int mode;
		private int lastAction;
		/**
		 * Set when the panel ran the last action, so a permission answer resumes that one
		 * (resumeAction) and not one of the list.
		 */
		public boolean actionPending;

		public DetailPanel(FragmentActivity activity, ViewGroup container, Bundle item) {
			this.activity = activity;
			this.container = container;
			this.item = item;
		}

		/**
		 * Shows the card of the location given at construction.
		 */
		public void init() {
			loadItem(item);
		}

		/**
		 * The toolbar shows the location's name as subtitle; the listener hears of every location
		 * saved from the panel.
		 */
		public void attach(Toolbar toolbar, BaseListActivity.ItemChangedListener listener) {
			this.toolbar = toolbar;
			this.listener = listener;
			toolbar.setSubtitle(item.getString("Name"));
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		public void setItem(Bundle item) {
			this.item = item;
		}

		public void setMenu(Menu menu) {
			for (int i = 0; i < menu.size(); i++)
				menu.getItem(i).setOnMenuItemClickListener(this);
		}

		/**
		 * Replaces the card by the one of this location.
		 */
		public void loadItem(Bundle item) {
			setItem(item);
			card = new MeetingDetailFragment2();
			Bundle args = new Bundle();
			args.putLong("_id", item.getLong("_id"));
			card.setArguments(args);
			activity.getSupportFragmentManager().beginTransaction().replace(container.getId(), card).commit();
			if (toolbar != null)
				toolbar.setSubtitle(item.getString("Name"));
		}

		public void show() {
			container.setVisibility(View.VISIBLE);
		}

		/**
		 * Reads the location again, e.g. after the list changed or removed it, and has the host
		 * reload its list.
		 */
		public void refresh() {
			if (card.getView() != null)
				card.refreshViews();
			if (listener != null)
				listener.onItemChanged(item.getLong("_id"));
		}

		/**
		 * A checked row of a multi-selection becomes the panel's location; the click that
		 * follows shows it.
		 */
		public void onListItemSelected(Cursor cursor, boolean checked) {
			if (checked)
				setItem(CommonHelper.firstRowToBundle(cursor));
		}

		/**
		 * The card registers no view for a context menu.
		 */
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		}

		public boolean onContextItemSelected(MenuItem item) {
			return false;
		}

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			lastAction = menuItem.getItemId();
			actionPending = true;
			return runAction(lastAction);
		}

		public void resumeAction() {
			runAction(lastAction);
		}

		private boolean runAction(int action) {
			if (action == R.id.edit)
				card.updateMeeting(REQUEST_EDIT);
			else if (action == R.id.share || action == R.id.send)
				card.sendMeetingMail(action == R.id.share ? ExportMode.Share : ExportMode.Send, 0, item.getString("Name"));
			else if (action == R.id.location_add)
				card.deleteMeeting(REQUEST_NEW);
			else
				return false;
			return true;
		}

		/**
		 * Takes the results of the editors the panel opened; true when the result was one of them.
		 */
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode != REQUEST_EDIT && requestCode != REQUEST_NEW)
				return false;
			if (resultCode == Activity.RESULT_OK) {
				long id = data.getLongExtra("_id", 0);
				loadItem(ActionUtils.loadLocationBundle(id, activity));
				if (mode != 0)
					activity.setResult(Activity.RESULT_OK, new Intent().putExtras(item));
				if (listener != null)
					listener.onItemChanged(id);
			}
			return true;
		}
	}

	private DetailPanel panel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonHelper.setupScreenRes(this, R.layout.location_detail, R.string.location, false);
		panel = new DetailPanel(this, findViewById(R.id.detail_container), getIntent().getExtras());
		panel.init();
		panel.attach(findViewById(R.id.toolbar), null);
		panel.setMode(1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(2131558408, menu);
		panel.setMenu(menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		panel.onActivityResult(requestCode, resultCode, data);
	}
}
