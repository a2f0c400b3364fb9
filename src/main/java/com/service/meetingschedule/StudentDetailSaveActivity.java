/*
 * Hosts a student editor as a tab pager: a details tab always, plus a second grouping tab when
 * profileLmmo is set, with the floating button shown only on that second tab. Row clicks, context
 * menus and the EditClickHandler popup each store the chosen row in selectedRow and then route
 * through handleMenuItem, so selectedRow is set before a menu id is handled. Results from launched
 * screens return through onActivityResult by request code and are forwarded to the pager adapter,
 * which holds the live fragment instances. Leaving by back or close goes through confirmExit,
 * which ends by calling ActionUtils.deleteById on the current id and finishing.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonHelper;
import androidx.core.view.MenuItemCompat;
import util.ErrorReporter;
import lists.CheckableListFragment;
import pager.TabPagerAdapter;

/** Edits a student in a details tab and an optional second list tab. */
public class StudentDetailSaveActivity
	extends AppCompatActivity
	implements CheckableListFragment.Callbacks
{

	/**
	 * Starts hidden because the details tab is selected first; the tab listener shows it only on
	 * the grouping tab.
	 */
	private FloatingActionButton fab;
	private StudentDetailPagerAdapter pagerAdapter;

	/**
	 * Set in onCreateOptionsMenu; updateFavoriteIcon dereferences it, so it must run after the
	 * menu exists.
	 */
	private MenuItem favoriteMenuItem;
	/**
	 * Comes from the "Favorite" extra on first creation, from saved state after a restart, and is
	 * flipped by menu id 2.
	 */
	public boolean favorite;
	/** Returned to the caller under "ActionBarRefresh". */
	public boolean actionBarRefresh = false;
	/**
	 * Holds -1 when the launching Intent has no "_id" extra.
	 */
	private long studentId;
	private String studentName;

	private Bundle selectedRow;

	/**
	 * Does nothing when no row is selected; request code 520 makes a RESULT_OK reply reload the
	 * list tab.
	 */
	private void editStudent() {
		if (this.selectedRow != null) {
			ActionUtils.openStudentDetail(this, this.selectedRow.getLong("_id"),
					this.selectedRow.getString("FullName"),
					this.selectedRow.getInt("Favorite"), 520);
		}
	}

	/**
	 * Passes the edited student and the selected row's id to updateFamilyLink; on an exception it
	 * reports and returns false, and closeHelper runs in both cases.
	 */
	private boolean removeStudent() {
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			long skipStudentId = this.studentId;
			long keepStudentId = this.selectedRow.getLong("_id");
			return db.updateFamilyLink(skipStudentId, keepStudentId, true);
		} catch (Exception e) {
			ErrorReporter.report(e, this);
			return false;
		} finally {
			db.closeHelper();
		}
	}

	/** Remove a student while editing another student, then refresh the student ListFragment. */
	private void removeAndRefresh() {
		// The list tab is reloaded only when the database call reported success.
		if (removeStudent()) {
			this.pagerAdapter.refreshNewFragment();
		}
	}

	private void loadFavorite(Bundle listRow) {
		int favoriteInt = listRow.getInt("Favorite");
		this.favorite = CommonHelper.isOne(favoriteInt);
	}

	/**
	 * Ids 10, 11 and 12 match the cases in handleMenuItem, and each label is formatted with the
	 * lowercased student string; being static, it fills both the context menu and the popup.
	 */
	public static void addMenuItems(Context c, Menu menu) {
		String studentLower = c.getString(R.string.student).toLowerCase();
		menu.add(Menu.NONE, 10, Menu.NONE, c.getString(R.string.add_edit_label_format, studentLower));
		menu.add(Menu.NONE, 11, Menu.NONE, c.getString(R.string.Assign, studentLower));
		menu.add(Menu.NONE, 12, Menu.NONE, c.getString(R.string.group_status_REMOVE, studentLower));
	}

	/**
	 * Returns false for unknown ids so onContextItemSelected reports them as unhandled.
	 */
	private boolean handleMenuItem(int itemId) {
		switch (itemId) {
			case 10:
				editStudent();
				return true;
			case 11:
				ActionUtils.openStudentSave(this, this.selectedRow, 520);
				return true;
			case 12:
				removeAndRefresh();
				return true;
		}
		return false;
	}

	private void updateFavoriteIcon() {
		this.favoriteMenuItem.setIcon(this.favorite ? R.drawable.ic_action_favorite : R.drawable.ic_action_not_favorite);
	}

	/**
	 * The result is set before finish so the caller receives the ActionBarRefresh flag.
	 */
	private void finishWithDelete() {
		ActionUtils.deleteById(this, this.studentId);
		setActivityResult();
		finish();
	}

	/**
	 * Any database failure is reported and treated as having no link.
	 */
	private boolean hasSchedule() {
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			return db.hasFamilyLink(this.studentId);
		} catch (Exception e) {
			ErrorReporter.report(e, this);
			return false;
		} finally {
			db.closeHelper();
		}
	}

	/** Leaves at once when there is nothing to keep, else asks before leaving. */
	private boolean confirmExit() {
		// Finishes without asking only when the details equal their loaded state and no family
		// link change is pending.
		if (this.pagerAdapter.isDetailsUnchanged() && !hasSchedule()) {
			finishWithDelete();
			return true;
		}
		// Discard runs the same delete-and-finish path; Cancel only closes the dialog, and false
		// is returned since the activity stays open.
		new AlertDialog.Builder(this)
				.setTitle(getTitle())
				.setIcon(CommonHelper.getDialogIcon(this))
				.setMessage(R.string.confirm_exit_message)
				.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishWithDelete();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		return false;
	}

	/**
	 * The row is resolved from the list tab through the anchor view only when an item is picked,
	 * not when the popup opens.
	 */
	public void EditClickHandler(final View anchor) {
		PopupMenu popup = new PopupMenu(this, anchor);
		addMenuItems(this, popup.getMenu());

		popup.setOnMenuItemClickListener(
				new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						selectedRow = pagerAdapter.getClickedRowBundle(anchor);
						handleMenuItem(item.getItemId());
						return true;
					}
				}
		);

		popup.show();
	}

	/** Build a result Intent for when the activity closes. */
	public Intent buildResultIntent() {
		Intent data = new Intent();
		data.putExtra("ActionBarRefresh", this.actionBarRefresh);
		return data;
	}

	public void setActivityResult() {
		// The result code is always RESULT_CANCELED; callers read the ActionBarRefresh extra
		// instead.
		setResult(RESULT_CANCELED, buildResultIntent());
	}

	@Override
	public void onRowClick(Cursor cursor, View unusedRowView, int unusedPosition, boolean unusedShowNews)	{
		// Only the cursor's first row is copied into the Bundle before editing.
		this.selectedRow = CommonHelper.firstRowToBundle(cursor);
		editStudent();
	}

	@Override
	public void onCreateRowContextMenu(ContextMenu menu, final View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		// Menu items are added only when a row could be loaded, and onContextItemSelected later
		// acts on this same selectedRow.
		this.selectedRow = ActionUtils.loadStudentFromMenu(contextMenuInfo, this);
		if (this.selectedRow != null) {
			menu.setHeaderTitle(this.selectedRow.getString("FullName"));
			addMenuItems(this, menu);
		}
	}

	/** Forwards activity results to the pager tabs. */
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// Code 78 is forwarded whatever the response; 520 and 184 act only on RESULT_OK, and 184
		// imports the returned ids for studentId before reloading so the list shows them.
		switch (requestCode) {
			case 78:
				this.pagerAdapter.onDetailsResult(responseCode, intent);
				break;
			case 520:
				if (responseCode == RESULT_OK) {
					this.pagerAdapter.refreshNewFragment();
				}
				break;
			case 184:
				if (responseCode == RESULT_OK) {
					ActionUtils.importListIds(this, this.studentId, intent, true);
					this.pagerAdapter.refreshNewFragment();
				}
				break;
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		return handleMenuItem(item.getItemId());
	}

	/**
	 * Reads the student from the Intent extras and builds the tabs.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		// Extras are read before super.onCreate; a missing "_id" marks a new student and leaves
		// the id at -1.
		Bundle arguments = this.getIntent().getExtras();
		if (arguments == null)
			arguments = new Bundle();
		boolean addedStudent = !arguments.containsKey("_id");
		this.studentId = arguments.getLong("_id", -1);
		this.studentName = arguments.getString("FullName");
		super.onCreate(savedState);
		CommonHelper.setupScreenRes(this, R.layout.student_pager, R.string.student_detail_title, true);
		this.fab = (FloatingActionButton) findViewById(R.id.fab_button);
		this.fab.setVisibility(View.GONE);
		this.fab.setIcon(R.drawable.ic_action_assign);
		this.fab.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View unusedView) {
						ActionUtils.openStudentMultiSelect(StudentDetailSaveActivity.this, studentId,
								studentName, true);
					}
				});

		ActionUtils.ProfileFlags profileFlags = new ActionUtils.ProfileFlags(this);

		// Tabs are added in page order, details first, and the details tab is then selected.
		ViewPager viewPager = (ViewPager) this.findViewById(R.id.pager);
		this.pagerAdapter = new StudentDetailPagerAdapter(this, viewPager, arguments, this.studentId, this.studentName);
		this.pagerAdapter.addTab(R.string.tab_details, StudentDetailPagerAdapter.PAGE_DETAILS);
		if (profileFlags.profileLmmo) {
			this.pagerAdapter.addTab(R.string.group, StudentDetailPagerAdapter.PAGE_GROUP_LINK);
		}
		this.pagerAdapter.selectTab(StudentDetailPagerAdapter.PAGE_DETAILS);
		this.pagerAdapter.setOnTabChangeListener(
				new TabPagerAdapter.OnTabChangeListener() {
					// Moving to the grouping tab also hides the keyboard opened by the details
					// fields.
					public void onTabChanged(int unusedVisibleIndex, int newVisiblePage, boolean visible, boolean isSliding) {
						switch (newVisiblePage) {
							case StudentDetailPagerAdapter.PAGE_DETAILS:
								fab.setVisibility(View.GONE);
								break;
							case StudentDetailPagerAdapter.PAGE_GROUP_LINK:
								fab.setVisibility(View.VISIBLE);
								CommonHelper.hideKeyboard(StudentDetailSaveActivity.this); 
								break;
						}
					}
				});

		// After a restart the favorite state comes from onRestoreInstanceState instead of the
		// extras.
		if (savedState == null)
			loadFavorite(arguments);
		// An existing student gets the Assign title formatted with an empty string; a new one gets
		// the Save title.
		if (! addedStudent)
			this.getSupportActionBar().setTitle(getResources().getString(R.string.Assign, ""));
		else
			this.getSupportActionBar().setTitle(R.string.Save);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 2 is the one onOptionsItemSelected toggles.
		this.getMenuInflater().inflate(R.menu.student_save_activity, menu);
		// 2 is the id of the favorite menu item
		this.favoriteMenuItem = menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_favorite);
		MenuItemCompat.setShowAsAction(this.favoriteMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		this.updateFavoriteIcon();
		return true;
	}

	/**
	 * Override the back button to react to the user trying to leave the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled by confirmExit; every other key keeps the default handling.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				return confirmExit();
			}
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the superclass consumes are not processed here.
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId())
		{
			case 2:
				this.favorite = ! this.favorite;  // Toggle the favorite state.
				updateFavoriteIcon();
				break;
			case R.id.menu_close:
				confirmExit();
				break;
			// canSaveDetails switches to the details tab when required fields are missing;
			// saveDetails then validates and shows an error instead of saving on failure.
			case R.id.menu_save:
				if (this.pagerAdapter.canSaveDetails())
					this.pagerAdapter.saveDetails();
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Forwards granted permission requests to the details page.
	 *
	 * @param requestCode constant identifying the request that was made.
	 * @param permissions array of strings with Manifest permissions.
	 * @param grantResults int array with permission granted or denied.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Nothing is forwarded unless CommonHelper reports the request granted; codes 78 and 780
		// call different adapter methods.
		if (CommonHelper.isPermissionGranted(this, requestCode, grantResults)) {
			switch (requestCode) {
				case 78:
					this.pagerAdapter.onPermissionDenied();
					break;
				case 780:
					this.pagerAdapter.onPermissionGranted();
					break;
			}
		}
	}

	/** Restore favorite button state on rotate or other Activity restart. */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		if (inState != null) {
			loadFavorite(inState);
			this.actionBarRefresh = inState.getBoolean("ActionBarRefresh", false);
		}
	}

	/** Save the favorite button state in case of orientation change etc. */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as an int under "Favorite" so loadFavorite reads it the same way as the launch
		// extras.
		outState.putInt("Favorite", CommonHelper.toInt(this.favorite));
		outState.putBoolean("ActionBarRefresh", this.actionBarRefresh);
	}

	/**
	 * Pager with the student details tab and, if enabled, the list tab.
	 */
	public static class StudentDetailPagerAdapter
			extends TabPagerAdapter
			{
		/** Tab positions. */
		static private final int PAGE_DETAILS = 0,
				PAGE_GROUP_LINK = 1;

		/**
		 * Passed to the grouping tab when it is created.
		 */
		private long studentId;
		private String studentName;

				/**
				 * Both stay null until createFragment or restoreFragment sets them;
				 * isDetailsUnchanged, saveDetails and canSaveDetails dereference detailsFragment
				 * without a check.
				 */
				private StudentDetailFragment detailsFragment = null;
				private GroupingSettings newFragment = null;

		public StudentDetailPagerAdapter(AppCompatActivity parentActivity,
				ViewPager studentPager, Bundle arguments, long studentId, String studentName) {
			super(parentActivity, studentPager);
			setArgs(arguments);
			this.studentId = studentId;
			this.studentName = studentName;
		}

		@Override
		public Fragment createFragment(int position) {
			Fragment newFragmentItem;
			switch (position) {
				case StudentDetailPagerAdapter.PAGE_DETAILS:
					this.detailsFragment = new StudentDetailFragment();
					this.detailsFragment.setArguments(this.args);
					newFragmentItem = this.detailsFragment;
					break;
				case StudentDetailPagerAdapter.PAGE_GROUP_LINK:
					this.args.putBoolean("NEW", true);
					this.newFragment = new GroupingSettings();
					this.newFragment.setStudentArgs(studentId, studentName, true, true);
					newFragmentItem = this.newFragment;
					break;
				default:
					newFragmentItem = new Fragment();
					break;
			}
			return newFragmentItem;
		}

		@Override
		public void restoreFragment(Fragment fragment, int index)
		{
			switch (index) {
				case StudentDetailPagerAdapter.PAGE_DETAILS:
					this.detailsFragment = (StudentDetailFragment) fragment;
					break;
				case StudentDetailPagerAdapter.PAGE_GROUP_LINK:
					this.newFragment = (GroupingSettings) fragment;
					break;
			}
		}

		public void onPermissionGranted() {
			if (this.detailsFragment != null)
				this.detailsFragment.onPermissionGranted();
		}

		public boolean isDetailsUnchanged() {
			return this.detailsFragment.isUnchanged();
		}

		public void onPermissionDenied() {
			if (this.detailsFragment != null) {
				this.detailsFragment.onPickPermissionGranted();
			}
		}

		public void onDetailsResult(int responseCode, Intent data) {
			if (this.detailsFragment != null) {
				this.detailsFragment.onPickResult(responseCode, data);
			}
		}

		/** Reloads the list tab if it exists. */
		public void refreshNewFragment() {
			if (this.newFragment != null)
			{
				this.newFragment.reloadList();
			}
		}

		public void saveDetails() {
			if (this.detailsFragment.validate()) {
				this.detailsFragment.save();
			} else {
				ErrorReporter.showError(activity);
			}
		}

		public boolean canSaveDetails() {
			if (!this.detailsFragment.hasRequiredFields()) {
				showTab(PAGE_DETAILS);
				return false;
			}
			return true;
		}

		/** Find the bundle of student data from the list fragment UI. */
		public Bundle getClickedRowBundle(View anchor) {
					if (this.newFragment != null) {
						return this.newFragment.getRowBundle(anchor);
					} else
						return null;
		}

	}

}
