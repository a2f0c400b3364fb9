/*
 * Runs the security settings screen: it binds the PIN, fingerprint, timeout and reset-PIN
 * preferences and turns checkbox changes into launches of AuthenticationActivity, each with an
 * operation code and a request code. The PIN, fingerprint-on and reset-PIN-on listeners return
 * false, so the checkbox stays as it was until onActivityResult gets RESULT_OK and sets it.
 * Whether a PIN is stored decides whether the dependent settings are enabled and the reset
 * category shown. A timeout change saves the chosen entry's index under its own key and updates
 * the summary.
 */
package com.service.common.preferences;

import com.service.meetingschedule.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.CommonHelper;
import com.service.common.security.AuthenticationActivity;
import com.service.common.security.FingerprintHandler;

import util.ErrorReporter;
import util.StringUtils;


public class SecurityPreference extends PreferenceBase {
	public final static String Key_prefSecurityPin = "prefSecurityPin";
	private static final String Key_prefSecurityFingerprint = "prefSecurityFingerprint";
	private static final String Key_prefSecurityTimeout = "prefSecurityTimeout";
	/**
	 * Holds the position of the selected timeout entry, not its value, as written by
	 * setSummarySecurityTimeout.
	 */
	public final static String Key_prefSecurityTimeoutIndex = "prefSecurityTimeoutIndex";
	public final static String Key_prefDataReset = "prefDataReset";
	public final static String Key_prefDataResetPin = "prefDataResetPin";

	private CheckBoxPreference prefSecurityPin;
	private CheckBoxPreference prefSecurityFingerprint;
	private ListPreference prefSecurityTimeout;
	private CheckBoxPreference prefDataResetPin;
	private PreferenceCategory prefDataReset;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; each one
	 * names the checkbox to set once authentication succeeds.
	 */
	private static final int DEFINE_PIN = 2;
	private static final int REMOVE_PIN = 3;
	private static final int ENABLED_FINGERPRINT = 4;
	private static final int DEFINE_RESETPIN = 5;

	public SecurityPreference(PreferenceActivity preferenceActivity) {
		super(preferenceActivity);
		LoadPreferences();
	}

	public SecurityPreference(PreferenceFragment preferenceFragment) {
		super(preferenceFragment);
		LoadPreferences();
	}

	/**
	 * Reads the stored fingerprint flag from the default shared preferences, false if it was never
	 * set, without needing an instance.
	 */
	public static boolean GetFingerprintEnabled(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean(Key_prefSecurityFingerprint, false);
	}

	/**
	 * Reports true only on API 23 or later and only when the handler built around the system
	 * FingerprintManager says so; any exception is reported and counts as unavailable.
	 */
	@SuppressLint("NewApi")
	private boolean IsFingerPrintAvailable() {
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				FingerprintManager manager = mContext
						.getSystemService(FingerprintManager.class);

				FingerprintHandler handler = new FingerprintHandler(manager,
						null, null, null);

				if (handler.isFingerprintAvailable())
					return true;
			}
		} catch (Exception e) {
			ErrorReporter.report(e, mActivity);
		}

		return false;
	}

	/**
	 * The preferences XML must already be inflated, because every findPreference result is cast
	 * and used without a null check.
	 */
	@SuppressWarnings("deprecation")
	private void LoadPreferences() {
		prefSecurityPin = (CheckBoxPreference) findPreference(Key_prefSecurityPin);
		prefSecurityFingerprint = (CheckBoxPreference) findPreference(Key_prefSecurityFingerprint);
		prefSecurityTimeout = (ListPreference) findPreference(Key_prefSecurityTimeout);
		prefDataResetPin = (CheckBoxPreference) findPreference(Key_prefDataResetPin);
		prefDataReset = (PreferenceCategory) findPreference(Key_prefDataReset);

		// Eleven labels: indexes 0 to 3 use the short string with 1, 15, 30 and 60, and indexes 4
		// to 10 the long string with 2 to 60. Only the labels are set here, so the list's entry
		// values must line up with them by position for the summary lookup to match.
		CharSequence[] timeout = new CharSequence[11];
		timeout[0] = mContext.getResources().getString(R.string.securityTimeoutShort, 1);
		timeout[1] = mContext.getResources().getString(R.string.securityTimeoutShort, 15);
		timeout[2] = mContext.getResources().getString(R.string.securityTimeoutShort, 30);
		timeout[3] = mContext.getResources().getString(R.string.securityTimeoutShort, 60);
		timeout[4] = mContext.getResources().getString(R.string.securityTimeoutLong, 2);
		timeout[5] = mContext.getResources().getString(R.string.securityTimeoutLong, 3);
		timeout[6] = mContext.getResources().getString(R.string.securityTimeoutLong, 5);
		timeout[7] = mContext.getResources().getString(R.string.securityTimeoutLong, 10);
		timeout[8] = mContext.getResources().getString(R.string.securityTimeoutLong, 15);
		timeout[9] = mContext.getResources().getString(R.string.securityTimeoutLong, 30);
		timeout[10] = mContext.getResources().getString(R.string.securityTimeoutLong, 60);

		prefSecurityTimeout.setEntries(timeout);
		// Also saves the index of the stored value, so the index key is refreshed each time the
		// screen is built.
		setSummarySecurityTimeout();

		prefSecurityTimeout
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The new value is not stored yet, so newValue is passed instead of
						// getValue(); returning true lets the list store it.
						setSummarySecurityTimeout((String) newValue);
						backupManagerDataChanged();
						return true;
					}
				});

		// The checkbox follows whether a PIN is actually stored, not its own saved state.
		if (AuthenticationActivity.hasPassword(mContext)) {
			prefSecurityPin.setChecked(true);
			setEnabledPreferenceSecurity(true);
		} else {
			prefSecurityPin.setChecked(false);
			setEnabledPreferenceSecurity(false);
		}

		prefDataResetPin.setChecked(AuthenticationActivity
				.hasResetPassword(mContext));

		prefSecurityPin
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Checking asks for a new PIN and unchecking for removal; the operation is
						// sent as the enum ordinal under the operation extra.
						if (newValue.equals(true)) {
							Intent intent = new Intent(mActivity,
									AuthenticationActivity.class);
							intent.putExtra("operation",
									AuthenticationActivity.Operation.DefinePin.ordinal());
							startActivityForResult(intent, DEFINE_PIN);
						} else {
							Intent intent = new Intent(mActivity,
									AuthenticationActivity.class);
							intent.putExtra("operation",
									AuthenticationActivity.Operation.RemovePin.ordinal());
							startActivityForResult(intent, REMOVE_PIN);
						}

						// False leaves the checkbox as it was; cancelling the authentication
						// screen therefore changes nothing.
						return false;
					}
				});

		if (IsFingerPrintAvailable()) {
			prefSecurityFingerprint
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {
							// Turning on first needs the PIN confirmed and waits for
							// ENABLED_FINGERPRINT; turning off is stored at once.
							if (newValue.equals(true)) {
								Intent intent = new Intent(mActivity,
										AuthenticationActivity.class);
								intent.putExtra(
										"operation",
										AuthenticationActivity.Operation.ConfirmOperation.ordinal());
								startActivityForResult(intent,
										ENABLED_FINGERPRINT);
								return false;
							} else {
								backupManagerDataChanged();
								return true;
							}
						}
					});
		} else {
			// Without fingerprint support the item is removed from the prefSecurity category,
			// while the field still refers to it and setEnabledPreferenceSecurity keeps updating
			// it.
			Preference prefSecurityFingerPrint = findPreference(Key_prefSecurityFingerprint);
			PreferenceCategory prefSecurity = (PreferenceCategory) findPreference("prefSecurity");
			prefSecurity.removePreference(prefSecurityFingerPrint);
		}

		prefDataResetPin
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Turning on first shows a warning; only the yes button starts defining
						// the reset PIN, and cancel leaves the box unchecked.
						if (newValue.equals(true)) {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									mContext);
							alert.setTitle(R.string.dataResetPinTitle)
									.setIcon(CommonHelper.getDialogIcon(mContext))
									.setMessage(
											StringUtils.concatResources(mContext,
													R.string.dataResetPinMessage, R.string.dataResetPinNote))
									.setPositiveButton(android.R.string.yes,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													Intent intent = new Intent(
															mActivity,
															AuthenticationActivity.class);
													intent.putExtra(
															"operation",
															AuthenticationActivity.Operation.DefineResetPin
																	.ordinal());
													startActivityForResult(
															intent,
															DEFINE_RESETPIN);
												}
											})
									.setNegativeButton(android.R.string.cancel,
											null).show();
							return false;
						} else {
							// Turning off clears the stored reset data right away and lets the
							// checkbox update.
							AuthenticationActivity.clearResetData(mContext);
							backupManagerDataChanged();
							return true;
						}
					}
				});
	}

	/**
	 * Enables or disables the three PIN-dependent settings together and adds or removes the whole
	 * data-reset category to match.
	 */
	private void setEnabledPreferenceSecurity(boolean value) {
		prefSecurityFingerprint.setEnabled(value);
		prefSecurityTimeout.setEnabled(value);
		prefDataResetPin.setEnabled(value);

		if (value) {
			addPreference(prefDataReset);
		} else {
			removePreference(prefDataReset);
		}
	}

	private void setSummarySecurityTimeout() {
		setSummarySecurityTimeout(prefSecurityTimeout.getValue());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored, which leaves every checkbox in its earlier
		// state.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		try {
			// setChecked does not call the change listeners, so setting a box here does not start
			// another authentication.
			switch (requestCode) {
			case DEFINE_PIN:
				prefSecurityPin.setChecked(true);
				setEnabledPreferenceSecurity(true);
				backupManagerDataChanged();
				break;
			case REMOVE_PIN:
				prefSecurityPin.setChecked(false);
				setEnabledPreferenceSecurity(false);
				backupManagerDataChanged();
				break;
			case ENABLED_FINGERPRINT:
				prefSecurityFingerprint.setChecked(true);
				backupManagerDataChanged();
				break;
			case DEFINE_RESETPIN:
				prefDataResetPin.setChecked(true);
				backupManagerDataChanged();
				break;
			}
		} catch (Exception e) {
			ErrorReporter.report(e, mActivity);
		}
	}

	private void setSummarySecurityTimeout(String value) {
		// An unknown or null value gives -1 and falls back to index 2; for example, a value
		// missing from the entry values yields the short label built with 30, and 2 is saved as
		// the index.
		int timeout = prefSecurityTimeout.findIndexOfValue(value);
		if (timeout == -1)
			timeout = 2;
		saveSettings(Key_prefSecurityTimeoutIndex, timeout);
		prefSecurityTimeout.setSummary(prefSecurityTimeout.getEntries()[timeout]);
	}
}
