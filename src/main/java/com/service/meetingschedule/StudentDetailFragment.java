package com.service.meetingschedule;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
 * picked with request 78 after the contacts permission (request 780).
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
		return view;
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
				long idTask = args.getLong("idTask");
				if (saved && idTask != 0)
					db.addTaskParticipants(idTask, String.valueOf(studentId));
			} else
				saved = db.saveStudent(studentId, values);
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
