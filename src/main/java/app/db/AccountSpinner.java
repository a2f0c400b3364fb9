package app.db;

import com.service.meetingschedule.R;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonHelper.GroupItem;

import java.util.List;

/**
 * Group chooser shown as a spinner in the activity's action bar. The chosen group id is kept in the
 * preferences under the key given at construction, so the list opens on it next time.
 */
public class AccountSpinner {

	/**
	 * Implement either method. quiet is true only when selectGroup was asked for it, so a choice
	 * made in the spinner always comes with false.
	 */
	public interface AccountSelectionListener {
		default void onGroupSelected(int position, long id, boolean quiet) {
			onAccountSelected(position, id, quiet);
		}

		default void onAccountSelected(int position, long id, boolean quiet) {
		}
	}

	private final SharedPreferences preferences;
	private final String prefKey;
	private final Spinner spinner;
	private final ArrayAdapter<GroupItem> adapter;
	private AccountSelectionListener listener;
	private String title;
	private long selectedId;
	private int position = AdapterView.INVALID_POSITION;

	public AccountSpinner(AppCompatActivity activity, String key) {
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		prefKey = "idGroup" + key;
		// -2 is the first group ("all") of every list, whose callers read the id before setGroups.
		selectedId = preferences.getLong(prefKey, -2L);
		ActionBar bar = activity.getSupportActionBar();
		spinner = new Spinner(bar == null ? activity : bar.getThemedContext());
		adapter = new ArrayAdapter<>(spinner.getContext(), R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The selections made in code were already handled in select.
				if (pos != position)
					select(pos, false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		if (bar != null) {
			bar.setCustomView(spinner);
			bar.setDisplayShowCustomEnabled(true);
		}
	}

	/**
	 * Fills the spinner and shows the group with id selectedId, or the first one when no group has
	 * it; the listener is not called.
	 */
	public void setGroups(String title, List<GroupItem> groups, long selectedId) {
		this.title = title;
		adapter.clear();
		adapter.addAll(groups);
		position = Math.max(0, indexOf(selectedId));
		this.selectedId = groups.isEmpty() ? selectedId : groups.get(position).id;
		spinner.setSelection(position, false);
	}

	public void show(String title, List groups, long selectedId) {
		setGroups(title, groups, selectedId);
	}

	/**
	 * Shows the group with this id (the first group when none has it), stores it and tells the
	 * listener.
	 */
	public void selectGroup(long id, boolean quiet) {
		select(Math.max(0, indexOf(id)), quiet);
	}

	public void setSelectedId(long id, boolean quiet) {
		selectGroup(id, quiet);
	}

	private void select(int pos, boolean quiet) {
		position = pos;
		selectedId = adapter.getItem(pos).id;
		preferences.edit().putLong(prefKey, selectedId).apply();
		spinner.setSelection(pos, false);
		if (listener != null)
			listener.onGroupSelected(pos, selectedId, quiet);
	}

	private int indexOf(long id) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).id == id)
				return i;
		return -1;
	}

	public GroupItem getSelectedGroup() {
		return adapter.getItem(position);
	}

	/**
	 * Before setGroups, the id stored from the last run (-2 when none).
	 */
	public long getSelectedGroupId() {
		return selectedId;
	}

	public long getSelectedId() {
		return selectedId;
	}

	public long getInitialId() {
		return selectedId;
	}

	/**
	 * The group id the list is filtered on.
	 */
	public long getFilter() {
		return selectedId;
	}

	public String getSelectedName() {
		return getSelectedGroup().toString();
	}

	public String getSelectedText() {
		return getSelectedName();
	}

	/**
	 * The selected group's name, as the caption of an export of the filtered list.
	 */
	public String getExportFilter() {
		return getSelectedName();
	}

	/**
	 * The title given to setGroups.
	 */
	public String getTitleText() {
		return title;
	}

	/**
	 * Empties the spinner and drops the listener.
	 */
	public void clear() {
		listener = null;
		adapter.clear();
	}

	public void setOnGroupSelectedListener(AccountSelectionListener listener) {
		this.listener = listener;
	}

	public void setOnSelectionListener(AccountSelectionListener listener) {
		this.listener = listener;
	}
}
