/*
 * Logs throwables and, when given a context, shows their message to the user; it also offers
 * message, toast and list dialogs, a blocking yes/no question, a mail chooser and the app version.
 * Most public methods forward to logException, report, showMessage, showToast or joinStrings-free
 * helpers with the same effect. Every piece of UI work goes through runOnMainThread, so callers on
 * worker threads are served too. confirm alone blocks its caller, waiting on a latch that a button
 * or the activity's destruction releases.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.service.meetingschedule.R;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Errors go to the log; the report methods also tell the user, in a dialog over a live activity
 * or else in a toast. They may be called from any thread.
 */
public abstract class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    public static void logException(Throwable e) {
        // String.valueOf turns a null message into "null", so Log.e always gets text; passing the
        // throwable as well logs its stack trace.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logException(Throwable e, Context context) {
        logException(e);
    }

    public static void log(Throwable e) {
        logException(e);
    }

    public static void logError(Throwable e) {
        logException(e);
    }

    public static void logError(Throwable e, Context context) {
        logException(e);
    }

    /**
     * Without a context the error can only be logged.
     */
    public static void report(Throwable e) {
        logException(e);
    }

    /**
     * Logs the error and shows its message to the user.
     */
    public static void report(Throwable e, Context context) {
        logException(e);
        // The localized message is preferred; when it is null, Throwable.toString still yields at
        // least the class name, so the user never sees an empty message.
        showMessage(context, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
    }

    public static void reportError(Throwable e, Context context) {
        report(e, context);
    }

    public static void reportException(Throwable e, Context context) {
        report(e, context);
    }

    public static void reportWarning(Throwable e, Context context) {
        report(e, context);
    }

    public static void reportFatal(Throwable e, Context context) {
        report(e, context);
    }

    public static void reportFatalError(Throwable e, Context context) {
        report(e, context);
    }

    public static void reportActivityError(Throwable e, Context context) {
        report(e, context);
    }

    public static void re(Throwable e, Context context) {
        report(e, context);
    }

    public static void handle(Throwable e, Context context) {
        report(e, context);
    }

    public static void handleError(Throwable e, Context context) {
        report(e, context);
    }

    public static void handleException(Throwable e, Context context) {
        report(e, context);
    }

    public static void showError(Throwable e, Context context) {
        report(e, context);
    }

    public static void showException(Throwable e, Context context) {
        report(e, context);
    }

    public static void reportSendIntentError(Activity activity, IntentSender.SendIntentException e) {
        report(e, activity);
    }

    /**
     * A message with an OK button, or a toast where no live activity can hold a dialog. Without a
     * context (e.g. a detached fragment's activity) nothing is shown.
     */
    public static void showMessage(final Context context, final String message) {
        // A null context returns before anything is posted.
        if (context == null)
            return;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The activity is checked when the runnable runs, not when it is posted, so an
                // activity that finished while the action was queued gets a toast instead of a
                // dialog.
                if (context instanceof Activity && !isActivityGone((Activity) context))
                    new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
                else
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showMessage(Context context, int messageId) {
        showMessage(context, context.getString(messageId));
    }

    public static void showMessageText(Context context, String message) {
        showMessage(context, message);
    }

    public static void showMessageRes(Context context, int messageId) {
        showMessage(context, messageId);
    }

    public static void showErrorRes(Context context, int messageId) {
        showMessage(context, messageId);
    }

    public static void showErrorMessage(Context context, int messageId) {
        showMessage(context, messageId);
    }

    public static void showError(Context context, int messageId) {
        showMessage(context, messageId);
    }

    public static void showAlert(Context context, int messageId) {
        showMessage(context, messageId);
    }

    public static void showGenericError(Context context) {
        showMessage(context, R.string.errorGeneric);
    }

    public static void showError(Context context) {
        showGenericError(context);
    }

    public static void showNotSaved(Context context) {
        showMessage(context, R.string.recordNotSaved);
    }

    public static void showToast(final Context context, final String message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Always a short toast, whatever kind of context is given.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(Context context, int messageId) {
        showToast(context, context.getString(messageId));
    }

    public static void showToastText(Context context, String message) {
        showToast(context, message);
    }

    /**
     * A dialog with the message followed by the items, one per line.
     */
    public static void showListDialog(final Activity activity, final String title, final String message,
                                      final DialogInterface.OnClickListener okListener, ArrayList<String> items) {
        // appendText drops the newline when either side is empty: message "Missing:" with items A
        // and B gives "Missing:\nA\nB", while an empty item list leaves the message alone.
        final String text = StringUtils.appendText(message, TextUtils.join("\n", items));
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                        .setPositiveButton(android.R.string.ok, okListener).show();
            }
        });
    }

    /**
     * Asks a yes/no question and waits for the answer. It can wait only off the main thread and
     * with a live activity; otherwise the answer is no.
     */
    public static boolean confirm(final Context context, final String question) {
        // On the main thread the wait would block the very looper that has to show the dialog, so
        // the answer is no at once; likewise without a live activity to hold it.
        if (Looper.myLooper() == Looper.getMainLooper() || !(context instanceof Activity)
                || isActivityGone((Activity) context))
            return false;
        // A one-element array lets the anonymous listeners write the answer; a write made before
        // countDown is visible to the thread returning from await.
        final boolean[] answer = new boolean[1];
        final CountDownLatch answered = new CountDownLatch(1);
        final Activity activity = (Activity) context;
        // Only onActivityDestroyed acts: if the dialog's activity dies unanswered, it releases the
        // waiting thread with the answer still false.
        final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity)
                    answered.countDown();
            }
        };
        // Registered before the dialog is posted, so a destruction that happens in between still
        // releases the latch.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have finished while the runnable was queued; counting down here
                // returns no instead of waiting.
                if (isActivityGone(activity)) {
                    answered.countDown();
                    return;
                }
                // Not cancelable, so back or an outside tap cannot close the dialog without a
                // button and leave the caller waiting until the activity is destroyed.
                new AlertDialog.Builder(context).setMessage(question).setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                answer[0] = true;
                                answered.countDown();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                answered.countDown();
                            }
                        }).show();
            }
        });
        try {
            // No timeout: the thread waits until yes, no or the activity's destruction.
            answered.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the answer stays false unless yes was
            // tapped before.
            Thread.currentThread().interrupt();
        }
        // Runs on every path after the wait, so the application no longer holds the callback and,
        // through it, the activity.
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        return answer[0];
    }

    /**
     * Opens the user's choice of mail app with the message, to address, and the attachment if any.
     */
    public static void sendEmail(Context context, int chooserTitleId, String subject, String text, Uri attachment,
                                 String address) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This type limits the chooser to apps that handle mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            // Lets the chosen app read the attachment's content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, context.getString(chooserTitleId));
        // Starting an activity from a context that is not an activity requires a new task.
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static boolean hasLooper() {
        // True on the main thread or any thread that prepared a looper; plain worker threads have
        // none.
        return Looper.myLooper() != null;
    }

    /**
     * True when the activity is gone (none, finishing or destroyed): its callers return early, or skip
     * the dialog, on true.
     */
    public static boolean isActivityGone(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * The versionName of the app, or "" if the package manager cannot tell.
     */
    public static String getAppVersion(Context context) {
        try {
            // Any failure, such as an unknown package name, is logged and gives "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            logException(e);
            return "";
        }
    }

    private static void runOnMainThread(Runnable action) {
        // On the main thread the action runs before this returns; from any other thread it is
        // posted and runs later, so callers must not count on it having run.
        if (Looper.myLooper() == Looper.getMainLooper())
            action.run();
        else
            new Handler(Looper.getMainLooper()).post(action);
    }
}
