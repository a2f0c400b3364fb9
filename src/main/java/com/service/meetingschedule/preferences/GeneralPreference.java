package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.DateUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.ActionUtils;
import com.service.meetingschedule.AlarmReceiver;
import com.service.meetingschedule.TalkGroupList;

import java.util.Calendar;

import app.export.FileExportUtils;

// preference -> General
public class GeneralPreference extends PreferenceBase {
	private static final String KEY_prefConfLastNameFirst = "prefConfLastNameFirst";
	private static final String KEY_prefPublicTalkReminder = "prefPublicTalkReminder";
	/**
	 * The profile switches are not stored by their preferences but in ActionUtils.ProfileFlags,
	 * under the same keys.
	 */
	private static final String KEY_PROFILE_CBE = "PROFILE_CBE", KEY_PROFILE_PTC = "PROFILE_PTC",
			KEY_PROFILE_LMMO = "PROFILE_LMMO", KEY_PROFILE_SO = "PROFILE_SO";
	/**
	 * The reminder comes on the first day of each week at this hour.
	 */
	private static final int REMINDER_HOUR = 9;

	public GeneralPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public GeneralPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	private void LoadPreferences() {
		addBackupChangeListener(KEY_prefConfLastNameFirst);
		findPreference(KEY_prefPublicTalkReminder).setOnPreferenceChangeListener((preference, newValue) -> {
			boolean enabled = (Boolean) newValue;
			setReminder(mContext, enabled);
			// Android 13 and later ask once for the permission to post it.
			if (enabled)
				FileExportUtils.getNotificationPermission(mActivity);
			backupManagerDataChanged();
			return true;
		});
		findPreference("prefPublicTalkSubjects").setOnPreferenceClickListener(preference -> {
			OpenListPublicTalkSubject(mActivity);
			return true;
		});
		findPreference("prefCongregations").setOnPreferenceClickListener(preference -> {
			OpenListCongregation(mActivity);
			return true;
		});

		ActionUtils.ProfileFlags profiles = new ActionUtils.ProfileFlags(mContext);
		Preference.OnPreferenceChangeListener profileListener = (preference, newValue) -> {
			ActionUtils.ProfileFlags flags = new ActionUtils.ProfileFlags(mContext);
			boolean checked = (Boolean) newValue;
			switch (preference.getKey()) {
				case KEY_PROFILE_CBE:
					flags.profileCbe = checked;
					break;
				case KEY_PROFILE_PTC:
					flags.profilePtc = checked;
					break;
				case KEY_PROFILE_LMMO:
					flags.profileLmmo = checked;
					break;
				default:
					flags.profileSo = checked;
					break;
			}
			backupManagerDataChanged();
			return flags.save(mContext);
		};
		setProfile(KEY_PROFILE_CBE, profiles.profileCbe, profileListener);
		setProfile(KEY_PROFILE_PTC, profiles.profilePtc, profileListener);
		setProfile(KEY_PROFILE_LMMO, profiles.profileLmmo, profileListener);
		setProfile(KEY_PROFILE_SO, profiles.profileSo, profileListener);
	}

	private void setProfile(String key, boolean checked, Preference.OnPreferenceChangeListener listener) {
		CheckBoxPreference preference = (CheckBoxPreference) findPreference(key);
		preference.setChecked(checked);
		preference.setOnPreferenceChangeListener(listener);
	}

	/**
	 * The talks or speakers picked in the lists that the subject and congregation dialogs open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && (requestCode == TalkGroupList.REQUEST_SUBJECT_TALKS
				|| requestCode == TalkGroupList.REQUEST_CONGREGATION_SPEAKERS))
			ActionUtils.handleSelectionResult(requestCode, resultCode, data, mActivity);
	}

	public static void OpenListPublicTalkSubject(Activity activity) {
		TalkGroupList.showSubjects(activity);
	}

	public static void OpenListCongregation(Activity activity) {
		TalkGroupList.showCongregations(activity);
	}

	public static boolean isPublictalkReminderEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_prefPublicTalkReminder, false);
	}

	/**
	 * Sets or cancels the weekly alarm of AlarmReceiver as the setting says; alarms do not survive
	 * a restart or a restore, so this runs again then.
	 */
	public static void scheduleNotificationReminder(Context context) {
		setReminder(context, isPublictalkReminderEnabled(context));
	}

	/**
	 * The first alarm is at REMINDER_HOUR on the first day of this week, or of the next one once
	 * that time has passed. Cancelling also drops the PendingIntent, so findPendingIntent finds
	 * none afterwards.
	 */
	private static void setReminder(Context context, boolean enabled) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (enabled) {
			Calendar start = DateUtils.startOfWeek(DateUtils.today()).toCalendar();
			start.set(Calendar.HOUR_OF_DAY, REMINDER_HOUR);
			if (start.getTimeInMillis() < System.currentTimeMillis())
				start.add(Calendar.DATE, 7);
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(),
					7 * AlarmManager.INTERVAL_DAY, AlarmReceiver.findPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			PendingIntent pendingIntent = AlarmReceiver.findPendingIntent(context, PendingIntent.FLAG_NO_CREATE);
			if (pendingIntent != null) {
				alarmManager.cancel(pendingIntent);
				pendingIntent.cancel();
			}
		}
	}
}
