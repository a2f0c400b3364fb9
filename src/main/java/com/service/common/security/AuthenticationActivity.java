/*
 * Shows a four-digit PIN pad whose behaviour depends on the Operation passed in its intent: it
 * checks the stored PIN, removes it, or defines a new normal or reset PIN in two steps (enter,
 * then confirm). Each completed entry goes from clickPin to verifyPin. verifyPin compares the
 * entry with the PIN decrypted through CryptoHelper from private SharedPreferences, saves new PINs
 * to both the preferences and the app database, and on a mismatch starts PinDelayTask, whose
 * completion calls resetAfterDelay to reopen input. The static helpers let other screens decide
 * when to launch this one by comparing a stored last-validation time with a configured timeout.
 * For checking operations, a FingerprintHandler can also finish the screen through onSuccess.
 */
package com.service.common.security;

import com.service.meetingschedule.R;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.preferences.SecurityPreference;

import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import core.AppApplication;
import app.db.BaseDatabase;
import util.ErrorReporter;
import util.StringUtils;

public class AuthenticationActivity extends Activity implements FingerprintHandler.FingerprintListener {
    /**
     * Callers put a constant's ordinal in the "operation" extra and onCreate indexes values() with
     * it, so reordering these constants changes which operation existing intents request.
     * ConfirmPin and ConfirmResetPin are only entered from the define steps inside verifyPin.
     */
    public enum Operation {
        Authenticate, DefinePin, ConfirmPin, RemovePin, ConfirmOperation, DefineResetPin, ConfirmResetPin
    }

    /**
     * Digits typed so far, at most four; each clickPin appends the pressed button's text.
     */
    private String enteredPin = "";
    /**
     * First entry of a new PIN, held while the same digits are asked for again; emptied when a
     * confirmation fails.
     */
    private String pinToConfirm = "";
    /**
     * Wait after a wrong PIN. It starts at 2000 ms and grows by 1500 ms after each failed check,
     * so the first three failures wait 2000, 3500 and 5000 ms; onSaveInstanceState keeps it across
     * recreation.
     */
    private int delayMillis = 2000;
    /**
     * Created only for checking operations on API 23 or later with fingerprint enabled; otherwise
     * null, which onPause and onResume test for.
     */
    private FingerprintHandler fingerprintHandler = null;

    private View dot1;
    private View dot2;
    private View dot3;
    private View dot4;
    private View nextButton;
    /**
     * Looked up in onCreate only for DefinePin and DefineResetPin; the confirm states that use it
     * are reached only from those.
     */
    private TextView messageView;

    private Operation operation;

    /**
     * Empties the entry and redraws all four dots as empty.
     */
    private void clearPin() {
        enteredPin = "";
        updateDots();
    }

    /**
     * Wipes the reset PIN, the normal PIN and the app data in that order; each step opens and
     * closes its own database handle, and a failure in the final reset is reported without
     * restoring the cleared PINs.
     */
    private void resetAllData() {
        clearResetData(this);
        clearSecurityData();

        BaseDatabase db = null;

        try {
            db = ((AppApplication)getApplicationContext()).getDatabase(this, false);
            db.resetData();
        } catch(Exception e) {
            ErrorReporter.handleError(e, this);
        } finally {
            if(db != null) {
                db.closeAll();
            }
        }
    }

    /**
     * Runs when PinDelayTask ends. A failed confirmation sends the user back to the matching
     * define step; any other failure lengthens the next wait instead. In both cases the entry is
     * cleared and the next button enabled again.
     */
    private void resetAfterDelay() {
        if(operation == Operation.ConfirmPin) {
            messageView.setText(R.string.defineNewPin);
            pinToConfirm = "";

            operation = Operation.DefinePin;
        } else if(operation == Operation.ConfirmResetPin) {
            messageView.setText(R.string.defineNewPin);
            pinToConfirm = "";

            operation = Operation.DefineResetPin;
        } else {
            // Only check failures (Authenticate, ConfirmOperation, RemovePin) reach here, so
            // confirmation mismatches never lengthen the wait.
            delayMillis += 1500;
        }

        clearPin();
        nextButton.setEnabled(true);
    }

    // Blocks further input for a while after a wrong PIN
    private static class PinDelayTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Weak so a pending sleep does not keep a closed activity reachable.
         */
        private final WeakReference<?> activityRef;
        private final int delayMillis;
        private final ProgressDialog progressDialog;

        /**
         * The dialog is shown at construction, indeterminate and not cancelable, so it covers the
         * PIN pad for the whole wait.
         */
        PinDelayTask(AuthenticationActivity context, int delayMillis) {
            activityRef = new WeakReference<>(context);
            this.delayMillis = delayMillis;

            progressDialog = ProgressDialog.show(context, context.getString(R.string.wrongPin), context.getString(R.string.waitMessage), true, false);
        }

        /**
         * Only sleeps; onPostExecute does not look at the returned value.
         */
        protected Boolean doInBackground(Void... row) {
            try {
                Thread.sleep(delayMillis);
            } catch(InterruptedException ex) {
                return false;
            }

            return true;
        }

        /**
         * Stops when CommonHelper.isActivityGone reports the activity gone; otherwise hides the
         * dialog and lets the activity reset its input.
         */
        protected void onPostExecute(Boolean result) {
            if(activityRef != null) {
                final AuthenticationActivity mainActivity = (AuthenticationActivity) activityRef.get();
                if(CommonHelper.isActivityGone(mainActivity)) {
                    return;
                }

                progressDialog.dismiss();
                mainActivity.resetAfterDelay();
            }
        }
    }

    /**
     * Static so other screens can drop the reset PIN: empties the whole reset preference file,
     * then clears the database copy. Errors are only logged, not shown to the user.
     */
    public static void clearResetData(Context context) {
        SharedPreferences settings = getResetPreferences(context);
        BaseDatabase db = null;

        try {
            settings.edit().clear().commit();

            db = ((AppApplication)context.getApplicationContext()).getDatabase(context, false);
            db.clearDataReset();
        } catch(Exception e) {
            ErrorReporter.logError(e, context);
        } finally {
            if(db != null) {
                db.closeAll();
            }
        }
    }

    /**
     * Stamps the current Unix time that checkAuthentication measures its timeout from; commit
     * writes synchronously, so the next check sees the new value.
     */
    @SuppressLint("ApplySharedPref")
    private void saveValidateTime() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        preferences.edit().putLong("validateLastTime", DateUtils.currentUnixTime()).commit();
    }

    /**
     * Called once four digits are entered. The next button is disabled first and only
     * resetAfterDelay enables it again. A check succeeds when the typed digits equal the decrypted
     * stored PIN; with no PIN stored the decryption yields null and the comparison fails. The
     * normal PIN is tried before the reset PIN, so if both are equal the normal one wins.
     */
    private void verifyPin() {
        try {
            nextButton.setEnabled(false);

            if(operation == Operation.Authenticate || operation == Operation.ConfirmOperation) {
                if(enteredPin.equals(getPinHash(this))) {
                    saveValidateTime();

                    clearFirstPinFlag();

                    setResult(Activity.RESULT_OK);
                    finish();
                } else if(enteredPin.equals(getResetPinHash(this))) {
                    resetAllData();

                    Intent result = new Intent();
                    result.putExtra("DataReset", true);

                    setResult(Activity.RESULT_OK, result);
                    finish();
                } else {
                    // Wrong PIN: input stays blocked for delayMillis, then resetAfterDelay clears
                    // it.
                    new PinDelayTask(this, delayMillis).execute((Void)null);
                }
            } else if(operation == Operation.RemovePin) {
                if(enteredPin.equals(getPinHash(this))) {
                    clearSecurityData();

                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    new PinDelayTask(this, delayMillis).execute((Void)null);
                }
            } else if(operation == Operation.DefinePin) {
                messageView.setText(R.string.confirmNewPin);
                pinToConfirm = enteredPin;
                operation = Operation.ConfirmPin;

                clearPin();
            } else if(operation == Operation.DefineResetPin) {
                messageView.setText(R.string.confirmNewPin);
                pinToConfirm = enteredPin;
                operation = Operation.ConfirmResetPin;

                clearPin();
            } else if(operation == Operation.ConfirmPin) {
                // Saved only when the second entry matches; a mismatch waits, then resetAfterDelay
                // restarts at DefinePin.
                if(enteredPin.equals(pinToConfirm)) {
                    savePin(pinToConfirm);

                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    new PinDelayTask(this, delayMillis).execute((Void)null);
                }
            } else if(operation == Operation.ConfirmResetPin) {
                if(enteredPin.equals(pinToConfirm)) {
                    saveResetPin(pinToConfirm);

                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    new PinDelayTask(this, delayMillis).execute((Void)null);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decides whether the caller may proceed, and returns true when no PIN is stored. Otherwise
     * the timeout comes from securityTimeoutValues at the saved index, or index 2 when none is
     * saved. A prompt starts when more than that many seconds have passed since the last
     * validation: with 60 seconds and a last time of 1000, time 1060 passes and time 1061 prompts.
     * A prompt still returns true when the timeout is under 10 seconds. A check inside the window
     * moves the stamp forward, so steady use keeps the session open.
     */
    public static boolean checkAuthentication(Activity activity) {
        boolean success = true;

        try {
            if(hasPassword(activity)) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

                int securityIndex = preferences.getInt("prefSecurityTimeoutIndex", -1);
                if(securityIndex == -1) {
                    securityIndex = 2;
                }

                String sSeconds = activity.getResources().getStringArray(R.array.securityTimeoutValues)[securityIndex];
                // A value that does not parse becomes 0, so any time past the last stamp prompts.
                int seconds = CommonHelper.parseIntOrZero(sSeconds);

                long lastValidatedFlag = preferences.getLong("validateLastTime", 0);
                long currentTime = DateUtils.currentUnixTime();

                if(currentTime > lastValidatedFlag + seconds) {
                    Intent intent = new Intent(activity, AuthenticationActivity.class);
                    intent.putExtra("operation", Operation.Authenticate.ordinal());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // 7667 is the request code that SecureActivity.onActivityResultSecurity
                    // matches on.
                    activity.startActivityForResult(intent, 7667);

                    success = seconds < 10;
                } else {
                    preferences.edit().putLong("validateLastTime", currentTime).commit();
                }
            }
        } catch(Exception e) {
            // After an error the method falls through with success still true.
            ErrorReporter.handleError(e, activity);
        }

        return success;
    }

    /**
     * Returns the stored PIN in plain form, decrypted with its saved salt, or null when none is
     * stored.
     */
    private static String getPinHash(Context context) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SharedPreferences preferences = AuthenticationActivity.getSecurityPreferences(context);

        String salt = preferences.getString("salt", null);
        String pin = preferences.getString("password", null);

        return CryptoHelper.decryptPassword(salt, pin);
    }

    /**
     * Same as getPinHash, but reads the reset preference file.
     */
    private static String getResetPinHash(Context context) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SharedPreferences preferences = AuthenticationActivity.getResetPreferences(context);

        String salt = preferences.getString("salt", null);
        String pin = preferences.getString("password", null);

        return CryptoHelper.decryptPassword(salt, pin);
    }

    /**
     * Private file that holds the reset PIN and its salt.
     */
    public static SharedPreferences getResetPreferences(Context context) {
        return context.getSharedPreferences("PREF_DATARESET", Context.MODE_PRIVATE);
    }

    /**
     * Private file that holds the normal PIN, its salt and the needFirstPin flag.
     */
    public static SharedPreferences getSecurityPreferences(Context context) {
        return context.getSharedPreferences("PREF_SECURITY", Context.MODE_PRIVATE);
    }

    /**
     * True when an encrypted PIN string is stored; read errors are logged and count as no PIN.
     */
    public static boolean hasPassword(Context context) {
        try {
            return !StringUtils.isNullOrEmpty(getSecurityPreferences(context).getString("password", null));
        } catch(Exception e) {
            ErrorReporter.logError(e, context);

            return false;
        }
    }

    public static boolean hasResetPassword(Context context) {
        try {
            return !StringUtils.isNullOrEmpty(getResetPreferences(context).getString("password", null));
        } catch(Exception e) {
            ErrorReporter.logError(e, context);

            return false;
        }
    }

    /**
     * Encrypts the reset PIN under a freshly generated salt, commits both to the reset
     * preferences, then mirrors them into the database with saveDataReset. If the database step
     * fails, the preferences already hold the new PIN.
     */
    @SuppressLint("ApplySharedPref")
    private void saveResetPin(String pin) {
        BaseDatabase db = null;
        SharedPreferences preferences = getResetPreferences(this);

        try {
            String salt = CryptoHelper.generateSalt();
            String encryptedPin = CryptoHelper.encryptPassword(salt, pin);

            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("password", encryptedPin);
            editor.putString("salt", salt);

            editor.commit();

            db = ((AppApplication) getApplicationContext()).getDatabase(this, false);
            db.saveDataReset(encryptedPin, salt);
        } catch(Exception e) {
            ErrorReporter.handleError(e, this);
        } finally {
            if(db != null) {
                db.closeAll();
            }
        }
    }

    /**
     * Same flow as saveResetPin for the normal PIN, mirrored with saveSecurity; a new salt is
     * drawn on every save.
     */
    @SuppressLint("ApplySharedPref")
    private void savePin(String pin) {
        BaseDatabase db = null;
        SharedPreferences preferences = getSecurityPreferences(this);

        try {
            String salt = CryptoHelper.generateSalt();
            String encryptedPin = CryptoHelper.encryptPassword(salt, pin);

            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("password", encryptedPin);
            editor.putString("salt", salt);

            editor.commit();

            db = ((AppApplication) getApplicationContext()).getDatabase(this, false);
            db.saveSecurity(encryptedPin, salt);
        } catch(Exception e) {
            ErrorReporter.handleError(e, this);
        } finally {
            if(db != null) {
                db.closeAll();
            }
        }
    }

    /**
     * Fills as many dots as digits typed; no length above four reaches here because clickPin stops
     * at four.
     */
    private void updateDots() {
        switch(enteredPin.length()) {
            case 0:
                dot1.setBackgroundResource(R.drawable.pinDotEmpty);
                dot2.setBackgroundResource(R.drawable.pinDotEmpty);
                dot3.setBackgroundResource(R.drawable.pinDotEmpty);
                dot4.setBackgroundResource(R.drawable.pinDotEmpty);
                break;

            case 1:
                dot1.setBackgroundResource(R.drawable.pinDotFilled);
                dot2.setBackgroundResource(R.drawable.pinDotEmpty);
                dot3.setBackgroundResource(R.drawable.pinDotEmpty);
                dot4.setBackgroundResource(R.drawable.pinDotEmpty);

                break;

            case 2:
                dot1.setBackgroundResource(R.drawable.pinDotFilled);
                dot2.setBackgroundResource(R.drawable.pinDotFilled);
                dot3.setBackgroundResource(R.drawable.pinDotEmpty);
                dot4.setBackgroundResource(R.drawable.pinDotEmpty);

                break;

            case 3:
                dot1.setBackgroundResource(R.drawable.pinDotFilled);
                dot2.setBackgroundResource(R.drawable.pinDotFilled);
                dot3.setBackgroundResource(R.drawable.pinDotFilled);
                dot4.setBackgroundResource(R.drawable.pinDotEmpty);

                break;

            case 4:
                dot1.setBackgroundResource(R.drawable.pinDotFilled);
                dot2.setBackgroundResource(R.drawable.pinDotFilled);
                dot3.setBackgroundResource(R.drawable.pinDotFilled);
                dot4.setBackgroundResource(R.drawable.pinDotFilled);

                break;
        }
    }

    /**
     * Fingerprint success path: stamps the validation time as a PIN check does, but leaves the
     * needFirstPin flag alone, since onCreate only offers fingerprint when that flag is false.
     */
    public void onSuccess() {
        saveValidateTime();

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * A fingerprint error leaves the user on the PIN pad with nothing else done.
     */
    public void onRetry() {
    }

    /**
     * Bound to the digit buttons, which must be Buttons whose text is the digit. Taps while four
     * digits are held are ignored until the entry is cleared.
     */
    public void clickPin(View sender) {
        if(enteredPin.length() < 4) {
            Button button = (Button)sender;

            String buttonValue = button.getText().toString();
            enteredPin += buttonValue;

            updateDots();

            if(enteredPin.length() == 4) {
                verifyPin();
            }
        }
    }

    /**
     * False unless the flag is set in the security preferences; while it is true, fingerprint is
     * not offered and only a correct PIN clears it.
     */
    public boolean isFirstPinRequired() {
        return AuthenticationActivity.getSecurityPreferences(this).getBoolean("needFirstPin", false);
    }

    /**
     * Clears every key in the security file, including the salt and needFirstPin, then the
     * database copy.
     */
    @SuppressLint("ApplySharedPref")
    public void clearSecurityData() {
        BaseDatabase db = null;
        SharedPreferences preferences = getSecurityPreferences(this);

        try {
            SharedPreferences.Editor editor = preferences.edit();

            editor.clear();
            editor.commit();

            db = ((AppApplication)getApplicationContext()).getDatabase(this, false);
            db.clearSecurity();
        } catch(Exception e) {
            ErrorReporter.handleError(e, this);
        } finally {
            if(db != null) {
                db.closeAll();
            }
        }
    }

    /**
     * Other operations finish normally, so the caller does not receive RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if(operation == Operation.Authenticate) {
            // Leaving an authentication prompt goes to the home screen instead of the protected activity
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate. The launching intent must carry extras, because the value is
        // dereferenced below without a null check.
        Bundle extras = getIntent().getExtras();

        super.onCreate(savedInstanceState);

        CommonHelper.applySavedLanguage(this);

        setTitle(getApplicationInfo().labelRes);
        setContentView(R.layout.activity_authentication);

        // Defaults to Authenticate when the extra is absent; the value is an ordinal, see
        // Operation.
        operation = Operation.values()[extras.getInt("operation", Operation.Authenticate.ordinal())];

        dot1 = findViewById(R.id.pinDot1);
        dot2 = findViewById(R.id.pinDot2);
        dot3 = findViewById(R.id.pinDot3);
        dot4 = findViewById(R.id.pinDot4);

        TextView title = findViewById(R.id.appTitle);
        title.setText(getApplicationInfo().labelRes);

        nextButton = findViewById(R.id.nextButton);

        ImageButton deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) {
                // A tap removes the last digit; a long press clears them all.
                if(enteredPin.length() > 0) {
                    enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                    updateDots();
                }

            }
        });

        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View sender) {
                clearPin();

                // Returning false lets the normal click run as well, which then finds an empty
                // entry and does nothing.
                return false;
            }
        });

        ImageView fingerprintLogo = findViewById(R.id.fingerprintIcon);
        TextView fingerprintStatus = findViewById(R.id.fingerprintStatus);

        // Fingerprint is offered only when an existing PIN is checked, never while one is defined
        // or removed.
        if(operation == Operation.Authenticate || operation == Operation.ConfirmOperation) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean fingerprintEnabled = SecurityPreference.GetFingerprintEnabled(this);

                if(fingerprintEnabled && !isFirstPinRequired()) {
                    FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);

                    fingerprintHandler = new FingerprintHandler(fingerprintManager, fingerprintLogo, fingerprintStatus, this);

                    // Without a sensor or an enrolled finger the views keep their layout
                    // visibility.
                    if(fingerprintHandler.isFingerprintAvailable()) {
                        fingerprintLogo.setVisibility(View.VISIBLE);
                        fingerprintStatus.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if(operation == Operation.DefinePin || operation == Operation.DefineResetPin) {
            messageView = findViewById(R.id.message);
            messageView.setText(R.string.defineNewPin);
        }

        // Restores the grown delay, so recreating the activity does not shorten the wait.
        if(savedInstanceState != null) {
            delayMillis = savedInstanceState.getInt("milliseconds", delayMillis);
        }
    }

    /**
     * Routes the back key through onBackPressed, so Authenticate goes home instead of closing.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sensor listening follows visibility: it stops on pause and restarts on resume, including the
     * first resume after onCreate.
     */
    @TargetApi(23)
    @Override
    public void onPause() {
        super.onPause();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(fingerprintHandler != null) {
                fingerprintHandler.stopListening();
            }
        }
    }

    @TargetApi(23)
    @Override
    public void onResume() {
        super.onResume();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(fingerprintHandler != null) {
                fingerprintHandler.startListening();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("milliseconds", delayMillis);
    }


    /**
     * apply writes asynchronously, unlike the commit calls elsewhere.
     */
    public void clearFirstPinFlag() {
        getSecurityPreferences(this).edit().putBoolean("needFirstPin", false).apply();
    }
}
