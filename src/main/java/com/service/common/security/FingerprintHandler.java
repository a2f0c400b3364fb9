/*
 * Runs fingerprint scans for a FingerprintListener and shows their state in an icon and a status
 * text. startListening or startAuthentication begins a scan with a fresh CancellationSignal;
 * stopListening cancels it and sets a flag so the resulting error callback is ignored. Failures
 * and help messages show an error icon and text that resetHintRunnable restores to the hint after
 * 1600 ms. A hard error also calls onRetry after 1600 ms, and a match shows success and calls
 * onSuccess 600 ms later.
 */
package com.service.common.security;

import com.service.meetingschedule.R;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import util.ErrorReporter;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    public interface FingerprintListener {
        void onSuccess();
        void onRetry();
    }

    /**
     * Reads the view fields only when run, after the constructor has set them.
     */
    private Runnable resetHintRunnable = new Runnable() {
        public void run() {
            statusView.setTextColor(statusView.getResources().getColor(R.color.fingerprintHint, null));
            statusView.setText(R.string.fingerprintHint);
            iconView.setImageResource(R.drawable.fingerprint_icon);
        }
    };

    private final ImageView iconView;
    private final TextView statusView;
    private final FingerprintListener listener;
    private final FingerprintManager fingerprintManager;

    private CancellationSignal cancellationSignal;
    /**
     * Set by stopListening, so the error reported for a cancelled scan shows no message and does
     * not call onRetry.
     */
    private boolean cancelled;

    public FingerprintHandler(FingerprintManager fingerprintManager, ImageView iconView, TextView statusView, FingerprintListener listener) {
        this.fingerprintManager = fingerprintManager;

        this.iconView = iconView;

        this.statusView = statusView;
        this.listener = listener;
    }

    /**
     * Any pending reset is removed first, so the hint returns 1600 ms after the latest message
     * rather than the first.
     */
    private void showMessage(CharSequence message) {
        iconView.setImageResource(R.drawable.fingerprint_error);

        statusView.setText(message);
        statusView.setTextColor(statusView.getResources().getColor(R.color.fingerprintError, null));

        statusView.removeCallbacks(resetHintRunnable);
        statusView.postDelayed(resetHintRunnable, 1600);
    }

    /**
     * Needs both a sensor and an enrolled finger; any exception is logged and counts as
     * unavailable.
     */
    public boolean isFingerprintAvailable() {
        boolean isAvailable = false;

        try {
            if(fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                isAvailable = true;
            }
        } catch(Exception ex) {
            ErrorReporter.logException(ex);
        }

        return isAvailable;
    }

    public void startListening() {
        startAuthentication(null);
    }

    /**
     * Does nothing when no sensor or finger is available. Each scan gets a new signal because a
     * cancelled CancellationSignal cannot be reused.
     */
    @TargetApi(23)
    public void startAuthentication(FingerprintManager.CryptoObject cryptoObject) {
        if(!isFingerprintAvailable()) {
            return;
        }

        cancellationSignal = new CancellationSignal();
        cancelled = false;

        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        iconView.setImageResource(R.drawable.fingerprint_icon);
    }

    @TargetApi(23)
    public void stopListening() {
        try {
            // Does nothing when no scan is running; dropping the signal turns a second call into a
            // no-op.
            if(cancellationSignal != null) {
                cancelled = true;

                cancellationSignal.cancel();
                cancellationSignal = null;
            }
        } catch(Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    /**
     * Also fires after a cancel; the flag filters that case out.
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence message) {
        if(!cancelled) {
            showMessage(message);

            iconView.postDelayed(new Runnable() {
                public void run() {
                    listener.onRetry();
                }
            }, 1600);
        }
    }

    /**
     * A non-matching finger does not end the scan; only the message is shown.
     */
    @Override
    public void onAuthenticationFailed() {
        StringBuilder sb = new StringBuilder();

        sb.append(iconView.getResources().getText(R.string.fingerprintNotRecognized));
        sb.append("\n");
        sb.append(iconView.getResources().getText(R.string.waitMessage));

        statusView.setText(sb.toString());
        showMessage(sb.toString());
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showMessage(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Cancels a pending hint reset so the success text stays until the listener acts.
        statusView.removeCallbacks(resetHintRunnable);

        iconView.setImageResource(R.drawable.fingerprint_success);
        statusView.setTextColor(statusView.getResources().getColor(R.color.fingerprintSuccess, null));

        statusView.setText(R.string.fingerprintRecognized);
        statusView.setText(R.string.fingerprintRecognized);

        iconView.postDelayed(new Runnable() {
            public void run() {
                listener.onSuccess();
            }
        }, 600);
    }

}
