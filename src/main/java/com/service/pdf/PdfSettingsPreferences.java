/*
 * Supplies a preference-screen base with click listeners for two kinds of entries: size values
 * edited in a dialog with a use-default checkbox, and plain text values. Both pass the entered
 * value to saveSettings under the entry's key and refresh the entry's summary. An empty or 0 size
 * shows the default-size label. The static CheckDialogRecommendedForm shows a recommended-form
 * notice with a do-not-show-again option. It runs the callback once the user confirms, or at once
 * if the notice was suppressed.
 */
package com.service.pdf;

import com.service.meetingschedule.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.service.common.CommonHelper;
import com.service.common.preferences.PreferenceBase;
import util.StringUtils;

public abstract class PdfSettingsPreferences extends PreferenceBase {
    /**
     * Invoked when the recommended-form notice is accepted or skipped.
     */
    public interface Callback {
        void onConfirmed();
    }

    /**
     * Reads suppressKey from the default shared preferences, and when it is true runs the callback
     * at once. Otherwise the notice text is built from the header, its note, four points and the
     * footer. The dialog helper receives the same prefs and key together with a listener that runs
     * the callback.
     */
    public static void CheckDialogRecommendedForm(Context mContext, int requestCodePdfForm, String suppressKey,
                                                  final Callback callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getBoolean(suppressKey, false)) {
            callback.onConfirmed();
            return;
        }
        String infoMessage = StringUtils.concat(StringUtils.joinStrings(mContext, R.string.recommendedFormHeader,
                        R.string.recommendedFormHeaderNote),
                " ", mContext.getString(R.string.recommendedFormFirstPoint),
                mContext.getString(R.string.recommendedFormSecondPoint),
                mContext.getString(R.string.recommendedFormThirdPoint),
                mContext.getString(R.string.recommendedFormFourthPoint),
                " ", mContext.getString(R.string.recommendedFormFooter));
        CommonHelper.showDontShowAgainDialog(mContext, requestCodePdfForm, infoMessage, prefs, suppressKey,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirmed();
                    }
                });
    }

    /**
     * Treats both no value and the literal 0 as the default size: "" and "0" give true, while "00"
     * and "10" give false.
     */
    private boolean isEmptyOrZero(String value) {
        return StringUtils.isEmpty(value) || value.equals("0");
    }

    private void updateSummary(String value, Preference pref) {
        pref.setSummary(value);
    }

    /**
     * Shows the default-size label in place of an empty or 0 value, so "0" shows the label and
     * "12" shows 12.
     */
    private void updateSummaryWithDefault(String value, Preference pref) {
        String summary = isEmptyOrZero(value) ? mContext.getString(R.string.sizeDefaultSummary) : value;
        pref.setSummary(summary);
    }

    /**
     * Opens a size dialog for the clicked entry. The checkbox stands for the default size: it
     * starts checked when the value is empty or 0, checking it clears the text, and typing any
     * character unchecks it. OK stores the text as entered, so an empty entry is saved empty and
     * later shown as the default label.
     */
    protected Preference.OnPreferenceClickListener getSizeClickListener() {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // When nothing is stored yet, the current summary text is the starting value (the
                // default-size label counts as empty), so the summary must not be null.
                String value = prefs.getString(preference.getKey(), preference.getSummary().toString());
                // Without this, a never-saved entry whose summary shows the default label would
                // open with that label as its text.
                if (!prefs.contains(preference.getKey())
                        && value.equals(mContext.getString(R.string.sizeDefaultSummary))) {
                    value = "";
                }

                View view = CommonHelper.inflate(mActivity, R.layout.dialog_size);

                final EditText etText = (EditText) view.findViewById(PdfLayoutIds.editTextId);
                final AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(PdfLayoutIds.checkBoxId);

                checkBox.setChecked(isEmptyOrZero(value));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            etText.getText().clear();
                        }
                    }
                });

                CommonHelper.OkCallback callback = new CommonHelper.OkCallback() {
                    @Override
                    public void onOkClicked(final int dialogId, String value) {
                        saveSettings(preference.getKey(), value);
                        updateSummaryWithDefault(value, preference);
                    }
                };

                CommonHelper.showEditDialog(view, etText, value, mActivity.getString(R.string.sizeHint),
                        preference.getTitle().toString(), mActivity, 0, callback);

                etText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.length() > 0) {
                            checkBox.setChecked(false);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {}

                });
                return true;
            }
        };
    }

    /**
     * Works like the size listener but without a checkbox. The starting value is the stored string
     * or empty, and the summary shows the entered text as it is, even when empty.
     */
    protected Preference.OnPreferenceClickListener getStringClickListener(final int hintResid) {
        return new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String value = prefs.getString(preference.getKey(), "");

                CommonHelper.OkCallback callback = new CommonHelper.OkCallback() {
                    @Override
                    public void onOkClicked(final int dialogId, String value) {
                        saveSettings(preference.getKey(), value);
                        updateSummary(value, preference);
                    }
                };

                CommonHelper.showTextDialog(value, mActivity.getString(hintResid),
                        preference.getTitle().toString(), mActivity, 0, callback);
                return true;
            }
        };
    }

    /**
     * The resource default applies only when the key is absent. An empty or 0 result, stored or
     * default, shows the default-size label, and an entry with this key must exist on the screen.
     */
    protected void setSummarySize(SharedPreferences prefs, String key, int resIdDefault) {
        String value = prefs.getString(key, mContext.getString(resIdDefault));
        Preference pref = findPreference(key);
        updateSummaryWithDefault(value, pref);
    }

    public PdfSettingsPreferences(PreferenceActivity activity) {
        super(activity);
    }

    public PdfSettingsPreferences(PreferenceFragment fragment) {
        super(fragment);
    }
}
