package com.service.meetingschedule;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextDate;

import app.db.BaseDatabase;
import util.ErrorReporter;
import util.StringUtils;

/**
 * The person form of StudentDetailSaveActivity. The arguments are the person's row, or for a new
 * person "Status", "Pioneer", a column name set to 1 (the assignment the caller needs, e.g.
 * "FieldServiceMeeting") and "idTask", the congregation task the person joins. A contact is
 * picked with request 78 after the contacts permission (request 780). The congregation tasks open
 * to the person's status and sex are offered, each with the person's frequency in it.
 */
public class StudentDetailFragment extends Fragment {

	private Bundle args;
	private long studentId;
	/** The contact's lookup URI and photo, from the row or from the last pick. */
	private String contactUri;
	private String thumbnailUri;
	/** A picked contact waiting for the contacts permission (request 78). */
	private Uri pickedContact;

	private EditText firstName;
	private EditText lastName;
	private RadioButton male;
	private RadioButton female;
	private Spinner status;
	private EditTextDate birth;
	private EditTextDate baptism;
	private EditText phone;
	private EditText email;
	private EditText notes;
	private ViewGroup flags;
	private ViewFrequency frequency;
	/** Per task of getParticipantTasks: its CheckBox, tagged with the task's row, then its ViewFrequency. */
	private ViewGroup tasks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		args = getArguments() != null ? getArguments() : new Bundle();
		studentId = args.getLong("_id", -1);
		Bundle state = savedInstanceState != null ? savedInstanceState : args;
		contactUri = state.getString("IdContact");
		thumbnailUri = state.getString("thumbnailUri");
	}

	/**
	 * The views restore their own text after recreation; the flag boxes have no ids, so their
	 * state is saved under their columns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.student_detail_fragment, container, false);
		firstName = (EditText) view.findViewById(R.id.people_first_name);
		lastName = (EditText) view.findViewById(R.id.people_last_name);
		male = (RadioButton) view.findViewById(R.id.people_male);
		female = (RadioButton) view.findViewById(R.id.people_female);
		status = (Spinner) view.findViewById(R.id.people_status);
		birth = (EditTextDate) view.findViewById(R.id.people_birth);
		baptism = (EditTextDate) view.findViewById(R.id.people_baptism);
		phone = (EditText) view.findViewById(R.id.people_phone);
		email = (EditText) view.findViewById(R.id.people_email);
		notes = (EditText) view.findViewById(R.id.people_notes);
		flags = (ViewGroup) view.findViewById(R.id.people_flags);
		frequency = (ViewFrequency) view.findViewById(R.id.people_frequency);
		status.setAdapter(CommonHelper.createArrayAdapter(getActivity(), R.array.status_labels));
		view.findViewById(R.id.people_contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CommonHelper.ensurePermissions(getActivity(), 780, Manifest.permission.READ_CONTACTS))
					onPermissionGranted();
			}
		});

		Bundle state = savedInstanceState != null ? savedInstanceState : args;
		for (int i = 0; i < flags.getChildCount(); i++) {
			CheckBox flag = (CheckBox) flags.getChildAt(i);
			flag.setChecked(CommonHelper.isOne(state.getInt((String) flag.getTag())));
		}
		if (savedInstanceState == null) {
			firstName.setText(args.getString("FirstName"));
			lastName.setText(args.getString("LastName"));
			(CommonHelper.isOne(args.getInt("SexMF")) ? male : female).setChecked(true);
			CommonHelper.setSpinnerSelection(status, args.getInt("Status"));
			birth.setDate(new DateUtils.CivilDate(args, "Birth"));
			baptism.setDate(new DateUtils.CivilDate(args, "Bapt"));
			phone.setText(args.getString("PhoneMobile"));
			email.setText(args.getString("Email"));
			notes.setText(args.getString("Notes"));
			// A person without a stored frequency is taken as often as usual (100 %).
			if (args.containsKey("Frequency"))
				frequency.setFrequency(args.getInt("Frequency"));
			else
				frequency.resetProgress();
		}
		tasks = (ViewGroup) view.findViewById(R.id.people_tasks);
		addTasks(state);
		CompoundButton.OnCheckedChangeListener refresh = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				showTasks();
			}
		};
		male.setOnCheckedChangeListener(refresh);
		for (int i = 0; i < tasks.getChildCount(); i += 2)
			((CheckBox) tasks.getChildAt(i)).setOnCheckedChangeListener(refresh);
		status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
				showTasks();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		showTasks();
		return view;
	}

	/**
	 * A box per task, checked while the person takes part, with the person's frequency in it; after
	 * recreation both come from the saved state.
	 */
	private void addTasks(Bundle state) {
		ScheduleDatabase db = new ScheduleDatabase(getActivity(), true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getParticipantTasks(studentId);
			while (cursor.moveToNext()) {
				ContentValues task = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, task);
				CheckBox box = new CheckBox(getActivity());
				box.setText(task.getAsString("Name"));
				box.setTag(task);
				String key = "Task" + task.getAsString("idTask");
				// A new person starts in the caller's task.
				box.setChecked(state.getBoolean(key, task.get("idParticipant") != null
						|| studentId == -1 && task.getAsLong("idTask") == args.getLong("idTask")));
				ViewFrequency taskFrequency = new ViewFrequency(getActivity());
				taskFrequency.setFrequency(state.getInt(key + "Frequency", task.getAsInteger("Frequency")));
				// Its seek bar shares its id with the person's own frequency.
				taskFrequency.setSaveFromParentEnabled(false);
				tasks.addView(box);
				tasks.addView(taskFrequency);
			}
		} catch (Exception e) {
			ErrorReporter.report(e, getActivity());
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	private static boolean isSet(ContentValues task, String column) {
		return "1".equals(task.getAsString(column));
	}

	/**
	 * Whether the form's status and sex open the task to the person, as the task pickers' filter
	 * (ScheduleDatabase.elderTaskClause) has it.
	 */
	private boolean isOpen(ContentValues task) {
		int position = status.getSelectedItemPosition();
		boolean brother = male.isChecked();
		return isSet(task, "Elders") && position == 4 || isSet(task, "Assistants") && position == 3
				|| brother && (isSet(task, "BaptizedBrothers") && position == 2 || isSet(task, "PublishersMale") && position == 1)
				|| !brother && isSet(task, "BaptizedSisters") && position == 2;
	}

	/**
	 * Shows the tasks open to the person, and the frequency of those checked.
	 */
	private void showTasks() {
		for (int i = 0; i < tasks.getChildCount(); i += 2) {
			CheckBox box = (CheckBox) tasks.getChildAt(i);
			boolean open = isOpen((ContentValues) box.getTag());
			box.setVisibility(open ? View.VISIBLE : View.GONE);
			tasks.getChildAt(i + 1).setVisibility(open && box.isChecked() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Whether the box at index i, or the frequency after it, differs from the stored participation.
	 */
	private boolean isTaskChanged(int i) {
		CheckBox box = (CheckBox) tasks.getChildAt(i);
		ContentValues task = (ContentValues) box.getTag();
		boolean member = task.get("idParticipant") != null;
		return box.isChecked() != member || member && task.getAsInteger("Frequency")
				!= ((ViewFrequency) tasks.getChildAt(i + 1)).getFrequencyValue();
	}

	/**
	 * Whether the task has a box shown, whose state saveTasks keeps.
	 */
	private boolean isTaskShown(long idTask) {
		for (int i = 0; i < tasks.getChildCount(); i += 2) {
			View box = tasks.getChildAt(i);
			if (box.getVisibility() == View.VISIBLE && ((ContentValues) box.getTag()).getAsLong("idTask") == idTask)
				return true;
		}
		return false;
	}

	/**
	 * The tasks shown and changed: the person joins those checked, with the frequency shown, takes
	 * that frequency in those still checked, and leaves those unchecked.
	 */
	private void saveTasks(ScheduleDatabase db) {
		for (int i = 0; i < tasks.getChildCount(); i += 2) {
			CheckBox box = (CheckBox) tasks.getChildAt(i);
			if (box.getVisibility() != View.VISIBLE || !isTaskChanged(i))
				continue;
			long idTask = ((ContentValues) box.getTag()).getAsLong("idTask");
			int value = ((ViewFrequency) tasks.getChildAt(i + 1)).getFrequencyValue();
			if (!box.isChecked())
				db.removeTaskParticipant(idTask, studentId);
			else if (((ContentValues) box.getTag()).get("idParticipant") == null)
				db.insertTaskParticipant(db.buildTaskParticipantValues(idTask, studentId, value));
			else
				db.updateTaskParticipantFrequency(idTask, studentId, value);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("IdContact", contactUri);
		outState.putString("thumbnailUri", thumbnailUri);
		if (flags != null)
			for (int i = 0; i < flags.getChildCount(); i++) {
				CheckBox flag = (CheckBox) flags.getChildAt(i);
				outState.putInt((String) flag.getTag(), CommonHelper.getCheckedValue(flag));
			}
		for (int i = 0; tasks != null && i < tasks.getChildCount(); i += 2) {
			String key = "Task" + ((ContentValues) tasks.getChildAt(i).getTag()).getAsString("idTask");
			outState.putBoolean(key, ((CheckBox) tasks.getChildAt(i)).isChecked());
			outState.putInt(key + "Frequency", ((ViewFrequency) tasks.getChildAt(i + 1)).getFrequencyValue());
		}
	}

	/**
	 * The contacts permission (request 780) is there: the contact picker opens. The activity
	 * starts it, so that its onActivityResult sees request 78.
	 */
	public void onPermissionGranted() {
		getActivity().startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 78);
	}

	/**
	 * The permission asked for after a pick (request 78) was granted.
	 */
	public void onPickPermissionGranted() {
		if (pickedContact != null)
			readContact(pickedContact);
	}

	public void onPickResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;
		pickedContact = data.getData();
		if (CommonHelper.ensurePermissions(getActivity(), 78, Manifest.permission.READ_CONTACTS))
			readContact(pickedContact);
	}

	/**
	 * Fills the name, phone and e-mail from the contact and links it, for its photo in the lists.
	 */
	private void readContact(Uri uri) {
		pickedContact = null;
		Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_THUMBNAIL_URI }, null, null, null);
		if (cursor == null)
			return;
		try {
			if (!cursor.moveToFirst())
				return;
			long contactId = cursor.getLong(0);
			contactUri = ContactsContract.Contacts.getLookupUri(contactId, cursor.getString(1)).toString();
			thumbnailUri = cursor.getString(3);
			BaseDatabase.NameParts name = new BaseDatabase.NameParts(getActivity(), cursor.getString(2));
			// A single word lands in the first name whatever the name order.
			boolean oneWord = StringUtils.isEmpty(name.firstPart);
			firstName.setText(oneWord ? name.lastPart : name.firstPart);
			lastName.setText(oneWord ? null : name.lastPart);
			phone.setText(queryContactData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					ContactsContract.CommonDataKinds.Phone.NUMBER, contactId));
			email.setText(queryContactData(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					ContactsContract.CommonDataKinds.Email.ADDRESS, contactId));
		} finally {
			cursor.close();
		}
	}

	private String queryContactData(Uri table, String column, long contactId) {
		Cursor cursor = getActivity().getContentResolver().query(table, new String[] { column },
				ContactsContract.Data.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Compares the form with the arguments it was opened with.
	 */
	public boolean isUnchanged() {
		boolean changed = CommonHelper.isTextChanged(firstName, "FirstName", args)
				|| CommonHelper.isTextChanged(lastName, "LastName", args)
				|| male.isChecked() != CommonHelper.isOne(args.getInt("SexMF"))
				|| status.getSelectedItemPosition() != args.getInt("Status")
				|| CommonHelper.isDateChangedIn(birth, "Birth", args)
				|| CommonHelper.isDateChangedIn(baptism, "Bapt", args)
				|| CommonHelper.isTextChanged(phone, "PhoneMobile", args)
				|| CommonHelper.isTextChanged(email, "Email", args)
				|| CommonHelper.isTextChanged(notes, "Notes", args)
				|| frequency.getFrequencyValue() != args.getInt("Frequency", 100)
				|| !StringUtils.areEqual(contactUri, args.getString("IdContact"));
		for (int i = 0; !changed && i < flags.getChildCount(); i++) {
			CheckBox flag = (CheckBox) flags.getChildAt(i);
			changed = CommonHelper.isCheckChanged(flag, (String) flag.getTag(), args);
		}
		// A new person's tasks alone are nothing to keep.
		for (int i = 0; !changed && studentId != -1 && i < tasks.getChildCount(); i += 2)
			changed = isTaskChanged(i);
		return !changed;
	}

	/**
	 * The first name is required; an empty one is marked and refused.
	 */
	public boolean hasRequiredFields() {
		return CommonHelper.validateRequired(firstName, getActivity(), true);
	}

	public boolean validate() {
		boolean valid = hasRequiredFields();
		valid = birth.validate(valid, false) && valid;
		return baptism.validate(valid, false) && valid;
	}

	/**
	 * Inserts or updates the person, with the favourite mark of the activity; a new person joins
	 * the caller's congregation task. On success the activity closes with "_id" and "FullName".
	 */
	public void save() {
		StudentDetailSaveActivity activity = (StudentDetailSaveActivity) getActivity();
		ContentValues values = new ContentValues();
		values.put("FirstName", firstName.getText().toString().trim());
		String last = lastName.getText().toString().trim();
		values.put("LastName", last.length() == 0 ? null : last);
		values.put("SexMF", CommonHelper.toInt(male.isChecked()));
		values.put("Status", status.getSelectedItemPosition());
		values.put("IdContact", contactUri);
		values.put("thumbnailUri", thumbnailUri);
		birth.getDate().putValues(values, "Birth");
		baptism.getDate().putValues(values, "Bapt");
		values.put("PhoneMobile", phone.getText().toString());
		values.put("Email", email.getText().toString());
		values.put("Notes", notes.getText().toString());
		values.put("Favorite", CommonHelper.toInt(activity.favorite));
		values.put("Frequency", frequency.getFrequencyValue());
		for (int i = 0; i < flags.getChildCount(); i++) {
			CheckBox flag = (CheckBox) flags.getChildAt(i);
			values.put((String) flag.getTag(), CommonHelper.getCheckedValue(flag));
		}

		boolean saved = false;
		ScheduleDatabase db = new ScheduleDatabase(activity, false);
		try {
			db.open();
			if (studentId == -1) {
				studentId = db.insertStudent(values);
				saved = studentId != -1;
				if (saved)
					saveTasks(db);
				long idTask = args.getLong("idTask");
				if (saved && idTask != 0 && !isTaskShown(idTask))
					db.addTaskParticipants(idTask, String.valueOf(studentId));
			} else if (saved = db.saveStudent(studentId, values))
				saveTasks(db);
		} catch (Exception e) {
			ErrorReporter.report(e, activity);
		} finally {
			db.closeHelper();
		}

		if (saved) {
			Intent data = activity.buildResultIntent();
			data.putExtra("_id", studentId);
			data.putExtra("FullName", CommonHelper.getFullName(activity, firstName, lastName));
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
		} else
			ErrorReporter.showError(activity);
	}
}
