/*
 * Exercises the Security settings together with the PIN pad (AuthenticationActivity): defining,
 * checking and removing the PIN, the growing delay after wrong entries, the data-reset PIN and the
 * fingerprint unlock. click and openSettings are public because other tests use them to reach
 * settings screens from the start screen's menu. The private helpers have to be used in a fixed
 * order. pad stores the request that was just started in the request field and builds the pad from
 * its intent. type presses digit buttons found by their labels. answer returns the pad's result to
 * the requester using that stored request. So each answer belongs to the pad call made just before
 * it.
 */
package com.service.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SecurityPreference;
import com.service.meetingschedule.MainActivity;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleDatabase;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadow.api.Shadow;

/** Settings → Security: the PIN, the data-reset PIN and the fingerprint, asked for by the start screen (a SecureActivity). */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * The PIN state that hasPassword and hasResetPassword read is checked through this application
     * context, across every activity a test builds.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Written by pad and read by answer. It holds the intent and request code of the last
     * for-result start that was taken.
     */
    private ShadowActivity.IntentForResult request;

    /** Clicks the entry of a settings screen as its list does. */
    public static void click(PreferenceActivity screen, String key) {
        // Idling first lets the adapter show the entries the screen added during setup.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        // Only Preference items are compared, and the first item whose key matches is clicked. If
        // none matches, the test fails with the key in the message.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // The list position is passed both as the position and as the row id.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        fail("no entry " + key);
    }

    /** The start screen's menu → Settings → one of its entries. */
    public static MainPreferencesBase openSettings(String action) {
        // Each call builds a new start screen. The settings and the chosen entry are each taken
        // from the for-result intent started by the screen before them.
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(start).clickMenuItem(R.id.menu_main_settings);
        Intent settings = shadowOf(start).getNextStartedActivityForResult().intent;
        MainPreferencesBase main = Robolectric.buildActivity(MainPreferencesBase.class, settings).setup().get();
        click(main, action);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The clicked entry's key must equal the action of the intent it starts, so the same
        // string names both.
        assertEquals(action, intent.getAction());
        return Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
    }

    /** The PIN pad that activity started for requestCode. */
    private AuthenticationActivity pad(Activity activity, int requestCode, AuthenticationActivity.Operation operation) {
        // Takes the next for-result start off the activity. A second pad call needs a new start,
        // or it gets null.
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // The operation travels as the enum's ordinal in the int extra "operation". The default -1
        // matches no ordinal, so an intent without that extra fails here.
        assertEquals(operation.ordinal(), request.intent.getIntExtra("operation", -1));
        return Robolectric.buildActivity(AuthenticationActivity.class, request.intent).setup().get();
    }

    private void answer(Activity activity, AuthenticationActivity pad) {
        // The pad must already be finishing, so its result code and intent are final before they
        // are handed back.
        assertTrue(pad.isFinishing());
        // receiveResult hands the pad's result to the requester's onActivityResult. The stored
        // request's intent is what ties the result to its request code.
        shadowOf(activity).receiveResult(request.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
    }

    private static void type(Activity pad, String digits) {
        // Each digit is pressed through the Button whose label is that digit. If no such button
        // exists, key returns null and the click throws.
        for (char digit : digits.toCharArray())
            key(pad.getWindow().getDecorView(), String.valueOf(digit)).performClick();
    }

    /**
     * Depth-first search in child order, returning the first Button whose label equals text.
     * contentEquals compares the label's CharSequence without converting it first.
     */
    private static View key(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = key(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private void definePin(MainPreferencesBase security, String pin) {
        click(security, SecurityPreference.Key_prefSecurityPin);
        // Defining a PIN starts the pad with request code 2 and the DefinePin operation.
        AuthenticationActivity pad = pad(security, 2, AuthenticationActivity.Operation.DefinePin);
        type(pad, pin);
        // After the first entry the pad's message asks for confirmation, so the same digits are
        // typed a second time.
        assertEquals(pad.getString(R.string.confirmNewPin), ((TextView) pad.findViewById(R.id.message)).getText().toString());
        type(pad, pin);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        answer(security, pad);
        // The checkbox is only checked once answer has delivered the pad's result.
        assertTrue(((CheckBoxPreference) security.findPreference(SecurityPreference.Key_prefSecurityPin)).isChecked());
    }

    private static long millisToType(Activity pad, String digits) {
        long start = System.nanoTime();
        type(pad, digits);
        // Elapsed nanoseconds divided by 1,000,000 give milliseconds. Because the task executor
        // runs inline, any wait the pad imposes is included in this time.
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    public void pinLocksSecuredScreenDelaysWrongTriesAndIsRemoved() {
        MainPreferencesBase security = openSettings(PreferenceBase.ACTION_PREFS_SECURITY);
        definePin(security, "1234");
        assertTrue(AuthenticationActivity.hasPassword(app));

        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // With a PIN set, the start screen asks for it with request code 7667 and the Authenticate
        // operation.
        AuthenticationActivity pad = pad(screen.get(), 7667, AuthenticationActivity.Operation.Authenticate);
        // The wait runs in the PIN pad's task; run here, its length can be measured.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The first wrong PIN blocks typing for at least 2000 ms.
        assertTrue(millisToType(pad, "1111") >= 2000);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // While the wait dialog still shows, even the correct PIN does not finish the pad.
        type(pad, "1234");
        assertFalse(pad.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wait.isShowing());
        // A second wrong try takes between 3500 and 5000 ms, longer than the first wait of at
        // least 2000 ms.
        long second = millisToType(pad, "1111");
        assertTrue(second >= 3500 && second < 5000);
        // Idling clears the second wait, so the correct PIN typed next is accepted.
        shadowOf(Looper.getMainLooper()).idle();
        type(pad, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        answer(screen.get(), pad);
        assertFalse(screen.get().isFinishing());
        // Pausing and resuming right after the unlock does not ask for the PIN again.
        screen.pause().resume();
        assertNull(shadowOf(screen.get()).peekNextStartedActivityForResult());

        click(security, SecurityPreference.Key_prefSecurityPin);
        // When a PIN is set, clicking the same entry removes it: request code 3 with the RemovePin
        // operation, confirmed with the current PIN.
        pad = pad(security, 3, AuthenticationActivity.Operation.RemovePin);
        type(pad, "1234");
        answer(security, pad);
        assertFalse(((CheckBoxPreference) security.findPreference(SecurityPreference.Key_prefSecurityPin)).isChecked());
        assertFalse(AuthenticationActivity.hasPassword(app));
        // A new start screen, with no PIN stored, starts no pad.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).peekNextStartedActivityForResult());
    }

    @Test
    public void resetPinWipesTheData() {
        MainPreferencesBase security = openSettings(PreferenceBase.ACTION_PREFS_SECURITY);
        definePin(security, "1234");
        click(security, SecurityPreference.Key_prefDataResetPin);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reset PIN uses request code 5 and DefineResetPin. It is typed twice: once to enter
        // it, once to confirm.
        AuthenticationActivity pad = pad(security, 5, AuthenticationActivity.Operation.DefineResetPin);
        type(pad, "9999");
        type(pad, "9999");
        answer(security, pad);
        assertTrue(((CheckBoxPreference) security.findPreference(SecurityPreference.Key_prefDataResetPin)).isChecked());
        // A congregation row is written directly, so the test can see that the reset empties the
        // table.
        ScheduleDatabase db = new ScheduleDatabase(app, false).open();
        db.insertCongregation("North", 0);
        db.closeHelper();

        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        pad = pad(screen, 7667, AuthenticationActivity.Operation.Authenticate);
        // Typing the reset PIN instead of the normal PIN at the lock pad returns a result with
        // DataReset set to true.
        type(pad, "9999");
        assertTrue(shadowOf(pad).getResultIntent().getBooleanExtra("DataReset", false));
        answer(screen, pad);
        assertTrue(screen.isFinishing());
        // After the reset the start screen finishes and starts itself again with its own intent.
        assertEquals(screen.getIntent(), shadowOf(screen).getNextStartedActivity());
        db = new ScheduleDatabase(app, false).open();
        // Both the congregation row and the reset table are emptied, and both PINs are cleared.
        assertTrue(db.isTableEmpty("congregation"));
        assertTrue(db.isTableEmpty("datareset"));
        db.closeHelper();
        assertFalse(AuthenticationActivity.hasPassword(app));
        assertFalse(AuthenticationActivity.hasResetPassword(app));
    }

    @Test
    public void fingerprintUnlocksThroughTheFingerprintService() throws InterruptedException {
        // The shadow of the system FingerprintManager reports hardware and one enrolled
        // fingerprint. It is set up before the settings screen opens.
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        MainPreferencesBase security = openSettings(PreferenceBase.ACTION_PREFS_SECURITY);
        definePin(security, "1234");
        click(security, "prefSecurityFingerprint");
        // Turning it on is confirmed with the PIN.
        AuthenticationActivity pad = pad(security, 4, AuthenticationActivity.Operation.ConfirmOperation);
        type(pad, "1234");
        answer(security, pad);
        assertTrue(SecurityPreference.GetFingerprintEnabled(app));
        // The PIN was just given: the screen asks again once the shortest lock timeout (1 s) is over.
        click(security, "prefSecurityTimeout");
        // Entry 0 of the timeout list is the shortest one. The test then sleeps on the real clock
        // rather than advancing the looper, so at least 2100 ms pass between the confirmation and
        // the new start screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2100);

        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        pad = pad(screen, 7667, AuthenticationActivity.Operation.Authenticate);
        // With fingerprints enabled, the lock pad shows the fingerprint icon next to the digits.
        assertEquals(View.VISIBLE, pad.findViewById(R.id.fingerprintIcon).getVisibility());
        reader.authenticationFails();
        TextView status = pad.findViewById(R.id.fingerprintStatus);
        assertTrue(status.getText().toString().startsWith(pad.getString(R.string.fingerprintNotRecognized)));
        // After a failed scan and 2 s of looper time, the pad is still open and waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(pad.isFinishing());
        reader.authenticationSucceeds();
        // After a successful scan, 600 ms of looper time pass before the pad's OK result is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        answer(screen, pad);
        assertFalse(screen.isFinishing());
    }
}
