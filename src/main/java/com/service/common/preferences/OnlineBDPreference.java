/*
 * Binds the preferences of the online backup XML to DriveBackupManager actions; both constructors
 * call LoadPreferences after the base constructor, so the XML must already be loaded or
 * findPreference gives null and the first cast use fails. The account box is never checked by a
 * click: a click starts the sign-in, and onActivityResult checks it and saves the name. Each
 * action builds a new DriveBackupManager on mActivity, and the result cases repeat the same calls
 * the clicks make.
 */
package com.service.common.preferences;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.service.common.CommonHelper;

import app.db.BaseDatabase;
import app.drive.DriveBackupManager;

/**
 * The online backup screen (PREFS_ONLINEBD): the Google account whose Drive app folder keeps the
 * backups, then back up now, restore, delete all and automatic backup, run by DriveBackupManager.
 * The sign-in (SIGN_IN) and the consent screens DriveBackupManager opens (1006 upload, 1007
 * restore, 1009 access check) come back to onActivityResult, which repeats the step.
 */
public class OnlineBDPreference extends PreferenceBase {

	/**
	 * Key of the account check box, not of the saved account name.
	 */
	private static final String KeyPrefDBOnlineAccountDefault = "prefDBOnlineAccountDefault";
	/**
	 * Key under which onActivityResult saves the signed-in account name through saveSettings.
	 */
	private static final String KeyPrefAccountDefault = "prefAccounDefault";
	private static final String KeyPrefDBOnlineBackupAuto = "prefDBOnlineBackupAuto";
	/**
	 * Kept apart from the 1006, 1007 and 1009 codes so onActivityResult can tell the sign-in
	 * result from the consent results.
	 */
	private static final int SIGN_IN = 1008;
	private CheckBoxPreference prefAccount, prefAuto;

	public OnlineBDPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public OnlineBDPreference(PreferenceFragment activity) {
		super(activity);
		LoadPreferences();
	}

	private void LoadPreferences() {
		prefAccount = (CheckBoxPreference) findPreference(KeyPrefDBOnlineAccountDefault);
		prefAccount.setSummary(DriveBackupManager.getSavedAccountName(mContext));
		prefAccount.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Unchecking is accepted as is; only a check starts the sign-in.
				if (!(Boolean) newValue)
					return true;
				// Checked once the sign-in has given the account, in onActivityResult.
				if (DriveBackupManager.canUsePlayServices(mActivity))
					startActivityForResult(DriveBackupManager.getAppDataSignInIntent(mContext), SIGN_IN);
				// False keeps the box unchecked both when the sign-in starts and when Play
				// Services are not usable.
				return false;
			}
		});
		prefAuto = (CheckBoxPreference) findPreference(KeyPrefDBOnlineBackupAuto);
		addBackupChangeListener(KeyPrefDBOnlineBackupAuto);
		findPreference("prefDBOnlineBackup").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The 1006 consent result repeats this same call once access is granted.
				new DriveBackupManager(mActivity).uploadBackup(false);
				return true;
			}
		});
		findPreference("prefDBOnlineRestore").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				restoreBackup();
				return true;
			}
		});
		findPreference("prefDBOnlineDelete").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CommonHelper.showOkCancelDialog(mActivity, mContext.getString(R.string.deleteBackupsTitle),
					mContext.getString(R.string.deleteBackupsQuestion), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Runs only on OK; the cancel button has no listener.
							new DriveBackupManager(mActivity).deleteBackups();
						}
					}, null);
				return true;
			}
		});
	}

	private void restoreBackup() {
		// Shared by the click and the 1007 result, so both restore the same way; the activity is
		// passed as change listener only when it implements BaseDatabase.ChangeListener.
		new DriveBackupManager(mActivity, mActivity instanceof BaseDatabase.ChangeListener ?
			(BaseDatabase.ChangeListener) mActivity : null).restoreBackup(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled consent or sign-in of any request ends the step here.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
			case SIGN_IN:
				String name = DriveBackupManager.getAccountNameFromIntent(mContext, data);
				// A result without an account name leaves the box unchecked and nothing saved.
				if (name == null)
					return;
				saveSettings(KeyPrefAccountDefault, name);
				// setChecked does not go through the change listener, so this does not start
				// another sign-in.
				prefAccount.setChecked(true);
				prefAccount.setSummary(name);
				// A granted access turns automatic backup on.
				new DriveBackupManager(mActivity).updatePreference(prefAuto);
				break;
			// The access check only refreshes the automatic backup box.
			case 1009:
				new DriveBackupManager(mActivity).updatePreference(prefAuto);
				break;
			case 1006:
				new DriveBackupManager(mActivity).uploadBackup(false);
				break;
			case 1007:
				restoreBackup();
				break;
			default:
				break;
		}
	}
}
