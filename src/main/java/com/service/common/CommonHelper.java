/*
 * Static helpers for the app's screens: dialogs, form validation and change checks against a saved
 * Bundle, number parsing, cursor-to-Bundle copying, permissions, Play Store update and review
 * flows, and startup prompts. showStartupPrompts runs handleAppStart, a weekly gate, the backup
 * prompt, one recommendation per requested PromptType and then the rate prompt, stopping at the
 * first one that shows. These prompts share the default SharedPreferences, where FirstInstall and
 * per-prompt Unix-time timestamps decide when each is due. Group dialogs pass from
 * showCursorDialogFull to showGroupDialogWithView and on to the GroupCreateListener family, and
 * GroupItem turns a group choice into SQL filter text and arguments.
 */
package com.service.common;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.MainPreferencesBaseHeader;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.MyToolbar;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.db.CursorListAdapter;
import core.AppApplication;
import app.db.BaseDatabase;
import notification.NotificationHelper;
import settings.AppSettings;
import telephony.CountryDetector;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Declares no fields of its own, so each static method works only from its arguments, the default
 * SharedPreferences, the "BackgroundApps" preferences file and Android system services.
 */
public abstract class CommonHelper {
   /**
    * The type code of each column in the current row, as CursorHelper.getColumnType gives it.
    */
   public static int[] getColumnTypes(Cursor cursor) {
      int[] types = new int[cursor.getColumnCount()];
      for (int i = 0; i < types.length; i++) {
         // Slot i of the result matches cursor column index i, which is what cursorToBundle relies
         // on when it looks up a column's type by its index.
         types[i] = CursorHelper.getColumnType(cursor, cursor.getColumnName(i), i);
      }
      return types;
   }

   public static boolean isSdkInRange(int min, int max) {
      // Both bounds are inclusive, so isSdkInRange(21, 29) is true on API 21 and on API 29.
      return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
   }

   public static boolean isPlayStoreInstalled(Context context) {
      // Counts as installed only if the package has a launch intent that resolves, through
      // isPackageInstalled.
      return isPackageInstalled(context, "com.android.vending");
   }

   public static boolean isWhatsAppInstalled(Context context) {
      return isPackageInstalled(context, "com.whatsapp");
   }

   /**
    * useColor is true here, so setIconAlpha leaves the loaded alpha alone before the tint is
    * applied.
    */
   public static Drawable getTintedDrawable(Context context, int iconRes, int color) {
      Drawable icon = getIconDrawable(context, iconRes, true);
      // mutate() gives this drawable its own state, so the color filter does not spread to other
      // drawables loaded from the same resource. SRC_ATOP keeps the icon's shape and replaces its
      // color.
      icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      return icon;
   }

   public static Locale getSystemLocale() {
      // Reads the system resources rather than the activity's, so it keeps the device language
      // even after setLocale has switched the app's own configuration.
      return Resources.getSystem().getConfiguration().locale;
   }

   public static int getCheckedPosition(ListView listView) {
      return listView.getCheckedItemPosition();
   }

   public static Drawable getTintedIcon(Context context, int iconRes, int colorRes) {
      // colorRes is a color resource id and is resolved to a color int here, unlike
      // getTintedDrawable, which takes the color value itself.
      return getTintedDrawable(context, iconRes, context.getResources().getColor(colorRes));
   }

   public static Drawable getIconDrawable(Context context, int drawableRes, boolean useColor) {
      // With useColor false the icon is faded to alpha 30 of 255, and with true it is returned as
      // loaded.
      return setIconAlpha(context.getResources().getDrawable(drawableRes), useColor);
   }

   public static int getColor(Context context, int colorRes) {
      return getColorCompat(context, colorRes);
   }

   public static int getColorCompat(Context context, int colorRes) {
      // From API 23 Context.getColor resolves the color against the current theme. Older versions
      // fall back to Resources.getColor, which takes no theme.
      if (Build.VERSION.SDK_INT >= 23) {
         return context.getColor(colorRes);
      }
      return context.getResources().getColor(colorRes);
   }

   public static String booleanToString(Boolean value) {
      // Null stays null, true becomes "1" and false becomes "0"; GroupItem.addParams feeds these
      // strings to SQL placeholders.
      return value == null ? null : String.valueOf(booleanToInt(value));
   }

   public static String longToString(Long value) {
      return value == null ? null : String.valueOf(value);
   }

   public static String integerToString(Integer value) {
      return value == null ? null : String.valueOf(value);
   }

   public static boolean isOne(int value) {
      // Only exactly 1 counts as true, so 2 or -1 read as false.
      return value == 1;
   }

   public static boolean toBoolean(int value) {
      return isOne(value);
   }

   public static int booleanToInt(boolean value) {
      return value ? 1 : 0;
   }

   public static int toInt(boolean value) {
      return booleanToInt(value);
   }

   /**
    * An app with no launcher activity has no launch intent and is reported as not installed. Any
    * exception from PackageManager is also treated as not installed rather than passed on.
    */
   public static boolean isPackageInstalled(Context context, String packageName) {
      try {
         PackageManager pm = context.getPackageManager();
         Intent intent = pm.getLaunchIntentForPackage(packageName);
         if (intent == null) {
            return false;
         } else {
            // Queries with flag 65536; an empty match list means the launch intent resolves to
            // nothing.
            List list = pm.queryIntentActivities(intent, 65536);
            return list.isEmpty() ? false : true;
         }
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Lists the cursor rows by their "Name" column. Tapping a row opens the edit dialog for that
    * group, and the neutral button, labelled with nocategory, opens an empty new-group dialog. The
    * dialog owns the cursor from here on and closes it on dismiss, so callers must not close or
    * reuse it. A null cursor shows nothing, and any exception while building the dialog is
    * reported against the activity.
    */
   public static void showCursorDialogFull(final Cursor cursor, final CharSequence title, final int nocategory, final Activity activity, final GroupCreateListener listener) {
      if (cursor != null) {
         try {
            CursorListAdapter adapter = createCursorAdapter(activity, cursor);
            new AlertDialog.Builder(activity).setTitle(title).setIcon(getAlertIcon(activity)).setAdapter(adapter, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // Adapter positions match cursor rows, so the cursor is moved to the tapped row
                  // before Name and _id are read; without this the values would come from whatever
                  // row the adapter last bound.
                  cursor.moveToPosition(which);
                  String name = cursor.getString(cursor.getColumnIndex("Name"));
                  // The list item is handled before the dialog dismisses and closes the cursor, so
                  // these reads still see an open cursor.
                  CommonHelper.showGroupDialogInflated(name, cursor.getLong(cursor.getColumnIndex("_id")), activity, title.toString(), listener);
               }
            }).setNegativeButton(R.string.close, (DialogInterface.OnClickListener)null).setNeutralButton(nocategory, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // -2 is the id that marks a new group, the same value GroupItem.isNewGroup and
                  // showGroupDialogWithView test for.
                  CommonHelper.showGroupDialogInflated("", -2L, activity, activity.getString(nocategory), listener);
               }
            }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
               public void onDismiss(DialogInterface dialog) {
                  cursor.close();
               }
            });
         } catch (Exception e) {
            ErrorReporter.reportActivityError(e, activity);
         }
      }

   }

   public static CursorListAdapter createCursorAdapter(Context context, Cursor cursor) {
      // The cursor must have a "Name" column; its value is bound to the view with id 16908308
      // inside layout 17367043.
      String[] from = {"Name"};
      int[] to = {16908308};
      return new CursorListAdapter(context, 17367043, cursor, from, to, 0);
   }

   public static CursorListAdapter createGroupAdapter(Activity activity, Cursor cursor) {
      return createDropDownCursorAdapter(activity, cursor);
   }

   /**
    * spinner_item draws the closed spinner, and layout 17367043 draws each row of the open
    * drop-down list.
    */
   public static CursorListAdapter createDropDownCursorAdapter(Context context, Cursor cursor) {
      String[] from = {"Name"};
      int[] to = {16908308};
      CursorListAdapter adapter = new CursorListAdapter(context, R.layout.spinner_item, cursor, from, to, 0);
      adapter.setDropDownLayout(17367043);
      return adapter;
   }

   /**
    * Uses the stored timestamp once one exists; before that the due time is FirstInstall plus
    * daysFromInstall. For example, with FirstInstall 1,000,000 and 10 days the due time is
    * 1,000,000 + 864,000 = 1,864,000.
    */
   private static long getStoredTimestamp(SharedPreferences preferences, String timeKey, int daysFromInstall) {
      return preferences.contains(timeKey) ? preferences.getLong(timeKey, 0L) : getInstallPlusDays(preferences, daysFromInstall);
   }

   public static boolean requestNotificationPermission(Activity activity) {
      // Request code 1928 is the default that comes back in onRequestPermissionsResult.
      return requestNotificationPermissionCode(activity, 1928);
   }

   public static boolean requestNotificationPermission(Activity activity, int requestCode) {
      return requestNotificationPermissionCode(activity, requestCode);
   }

   private static AppUpdateManager getAppUpdateManager(Context context) {
      return AppUpdateManagerFactory.create(context);
   }

   /**
    * The update flow's result returns to the activity's onActivityResult under request code 9243.
    * A failure to send the flow's intent is reported, not thrown.
    */
   private static void startInAppUpdate(Activity activity, AppUpdateInfo updateInfo, int updateType) {
      try {
         int requestCode = 9243;
         getAppUpdateManager(activity).startUpdateFlowForResult(updateInfo, updateType, activity, requestCode);
      } catch (IntentSender.SendIntentException e) {
         ErrorReporter.reportSendIntentError(activity, e);
      }

   }

   private static long getInstallPlusDays(SharedPreferences preferences, int days) {
      // If FirstInstall was never written it reads as 0, so the result is just the delay in
      // seconds and lies long in the past. For example, 3 days gives 259,200, and the delay counts
      // as elapsed.
      return preferences.getLong("FirstInstall", 0L) + daysToSeconds(days);
   }

   public static boolean isDaysSinceInstallElapsed(Context context, int days) {
      // Unlike isDelayElapsed, this ignores any stored per-prompt timestamp and always measures
      // from FirstInstall.
      long unixTime = getInstallPlusDays(PreferenceManager.getDefaultSharedPreferences(context), days);
      return DateUtils.currentUnixTime() >= unixTime;
   }

   public static boolean isReviewSupported(Activity activity) {
      // The in-app review path needs both the Play Store app and API 21 or later; otherwise
      // showRatePrompt falls back to its own dialog.
      return isPlayStoreInstalled(activity) && getSdkVersion() >= 21;
   }

   public static boolean hasWriteStoragePermission(Context context) {
      // From API 30 no runtime check is made and the method reports true.
      return isBeforeAndroid11() ? hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") : true;
   }

   public static boolean hasStoragePermission(Context context) {
      return hasWriteStoragePermission(context);
   }

   /**
    * versionCodes and notes are parallel resource arrays. The loop gathers the note of every
    * version code above oldVersion. Each note is prefixed with a newline, and substring(1) later
    * drops the first one. For example, codes {10, 11, 12}, notes {"a", "", "c"} and oldVersion 10
    * give "\nc", shown as "c". Returns true only when a dialog was shown; a notes array shorter
    * than the codes array throws, and that is caught, reported and answered with false.
    */
   private static boolean showWhatsNewDialog(final Context context, int oldVersion) {
      try {
         AppApplication app = (AppApplication)context.getApplicationContext();
         app.getVersionCodesResId();
         int[] versionCodes = context.getResources().getIntArray(app.getVersionCodesResId());
         String[] notes = context.getResources().getStringArray(app.getVersionNotesResId());
         final StringBuilder msg = new StringBuilder();
         int count = 0;

         // count tracks the index into notes, so it is advanced for every code, including codes
         // that are skipped.
         for (int vc : versionCodes) {
            if (vc > oldVersion) {
               String note = notes[count];
               if (!StringUtils.isEmpty(note)) {
                  msg.append("\n");
                  msg.append(note);
               }
            }

            ++count;
         }

         // Nothing is shown when no newer version has a non-empty note, which lets handleAppStart
         // go on with the other startup prompts.
         if (msg.length() > 0) {
            (new AlertDialog.Builder(context)).setIcon(getAlertIcon(context)).setTitle(StringUtils.getFormattedString(context, R.string.whatsNew, getVersionName(context))).setIcon(getAlertIcon(context)).setMessage(msg.substring(1)).setPositiveButton(17039370, (DialogInterface.OnClickListener)null).setNeutralButton(R.string.translate, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // The Translate button gets the same plain text the dialog shows, without the
                  // leading newline.
                  CommonHelper.openTranslate(context, msg.substring(1));
               }
            }).setCancelable(false).show();
            return true;
         }
      } catch (Exception e) {
         ErrorReporter.reportError(e, context);
      }

      return false;
   }

   /**
    * Builds the full change list as HTML, walking the arrays from the last index down to the
    * first. Each non-empty note gets a header with its version code and is indented by three
    * no-break spaces, and its inner newlines become line breaks carrying the same indent. When
    * every note is empty a noChanges toast is shown instead of a dialog.
    */
   public static void showChangelog(final Context context) {
      try {
         AppApplication app = (AppApplication)context.getApplicationContext();
         app.getVersionCodesResId();
         int[] versionCodes = context.getResources().getIntArray(app.getVersionCodesResId());
         String[] notes = context.getResources().getStringArray(app.getVersionNotesResId());
         final HtmlBuilder html = new HtmlBuilder(context);

         for (int i = versionCodes.length - 1; i >= 0; --i) {
            String note = notes[i];
            if (!StringUtils.isEmpty(note)) {
               html.appendLineBreak().appendHeader(StringUtils.getFormattedString(context, R.string.versionLabel, String.valueOf(versionCodes[i])));
               // The indent is repeated after each converted line break so multi-line notes stay
               // aligned under their header.
               html.append("\u00a0\u00a0\u00a0").append(note.replace("\n", "<br></br>\u00a0\u00a0\u00a0")).appendLineBreak();
            }
         }

         if (!html.isEmpty()) {
            (new AlertDialog.Builder(context)).setIcon(getAlertIcon(context)).setTitle(R.string.whatsNew).setIcon(getAlertIcon(context)).setMessage(html.toSpanned()).setPositiveButton(17039370, (DialogInterface.OnClickListener)null).setNeutralButton(R.string.translate, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // Translation gets the plain-text form of the HTML, so no markup is sent.
                  CommonHelper.openTranslate(context, html.toPlainText());
               }
            }).setCancelable(false).show();
         } else {
            ErrorReporter.showToast(context, R.string.noChanges);
         }
      } catch (Exception e) {
         ErrorReporter.reportError(e, context);
      }

   }

   /**
    * Writes only into a field that is non-null and currently shown; otherwise it returns false and
    * leaves the text unchanged.
    */
   public static boolean setTextIfShown(EditText editText, String text) {
      if (editText != null && editText.isShown()) {
         editText.setText(text);
         // Setting text on an AutoCompleteTextView can open its suggestion list, so the drop-down
         // is closed right after.
         if (editText instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView)editText).dismissDropDown();
         }

         return true;
      } else {
         return false;
      }
   }

   public static int getNormalColor(Context context) {
      // Returns the raw data of the resolved theme attribute, which holds the color value for a
      // color attribute.
      return resolveThemeAttr(context, R.attr.normalColor);
   }

   public static void applySavedLanguage(Activity activity) {
      try {
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
         // An empty value, which is also the default, makes parseLocale fall back to the system
         // locale.
         String language = preferences.getString("prefConflanguage", "");
         setLocale(activity, language);
      } catch (Exception e) {
         ErrorReporter.reportActivityError(e, activity);
      }

   }

   public static void showCursorDialogWithTitle(Cursor cursor, CharSequence title, Activity activity, GroupCreateListener listener) {
      // Uses the newCategory string as the neutral button label for the new-group action.
      showCursorDialogFull(cursor, title, R.string.newCategory, activity, listener);
   }

   /**
    * The checked item as text, or null when none is checked.
    */
   public static String getCheckedItemText(ListView listView) {
      int position = listView.getCheckedItemPosition();
      return position == ListView.INVALID_POSITION ? null : String.valueOf(listView.getItemAtPosition(position));
   }

   public static int getCheckedItemCount(ListView listView) {
      return listView.getCheckedItemCount();
   }

   public static boolean showOnceDialog(Context context, int titleId, String message, String preferenceName) {
      // Without a callback, showCheckboxDialog shows no Cancel button and OK just closes the
      // dialog.
      return showOnceDialogWithCallback(context, titleId, message, preferenceName, (ActionCallback)null);
   }

   public static int getPrimaryColor(Context context) {
      return resolveThemeAttr(context, R.attr.primaryColor);
   }

   /**
    * Two paths. Where in-app review is supported, it waits only for the RatedPrefLastTime delay
    * and then starts the Play review flow; that counts as shown even though the flow runs
    * asynchronously. Otherwise it shows its own dialog, but only if the user has not rated, the
    * network is up and the delay has passed. The days argument sets the delay and also the
    * postpone period for Remind later. Any exception is reported and answered with false.
    */
   private static boolean showRatePrompt(final Activity activity, SharedPreferences preferences, boolean maybeLater, final int days) {
      try {
         if (isReviewSupported(activity)) {
            if (!isDelayElapsed(preferences, "RatedPrefLastTime", days)) {
               return false;
            }

            requestInAppReview(activity);
         } else {
            // isNetworkAvailable is called with showMessage false, so an offline start skips the
            // prompt without a toast.
            if (preferences.getBoolean("RatedPrefOk", false) || !isNetworkAvailable(activity, false) || !isDelayElapsed(preferences, "RatedPrefLastTime", days)) {
               return false;
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.rateTitle).setIcon(getAlertIcon(activity)).setCancelable(false).setMessage(StringUtils.joinResStrings(activity, R.string.rateMessage, R.string.rateQuestion)).setPositiveButton(17039379, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  try {
                     SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                     SharedPreferences.Editor editor = preferences.edit();
                     // markRatedIfEligible compares against this time to decide whether the user
                     // stayed away long enough to have rated.
                     editor.putLong("RatedPrefIntent", DateUtils.currentUnixTime());
                     editor.apply();
                     // Request code 207 comes back to the activity's onActivityResult once the
                     // store page closes.
                     CommonHelper.openRatingForResult(activity, 207);
                  } catch (Exception e) {
                     ErrorReporter.reportActivityError(e, activity);
                  }

               }
            }).setNegativeButton(R.string.remindLater, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // Pushes the next rate prompt days seconds past now, so it returns after the
                  // same interval it first waited.
                  CommonHelper.saveTimestamp(activity, "RatedPrefLastTime", days);
               }
            });
            // Only the detailed variant offers Don't ask again, which sets RatedPrefOk so the own
            // dialog never shows again.
            if (maybeLater) {
               dialog.setNeutralButton(R.string.dontAskAgain, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     CommonHelper.markPrefTrue(activity, "RatedPrefOk");
                  }
               });
            }

            dialog.show();
         }

         return true;
      } catch (Exception e) {
         ErrorReporter.reportActivityError(e, activity);
         return false;
      }
   }

   /**
    * Recommends another app at most once a day check allows. If doneKey is set, nothing happens.
    * If the package is already installed, doneKey is set quietly and false is returned. Otherwise
    * the dialog appears once the timeKey delay has passed. Yes and Don't ask again both set
    * doneKey; the negative button postpones by postponeDays. Returns true only when the dialog is
    * shown.
    */
   private static boolean showPromptIfDue(final Activity activity, SharedPreferences preferences, PromptType promptType, final String timeKey, final String doneKey, int messageRes, int days, final int postponeDays, final String packageName) {
      try {
         if (!preferences.getBoolean(doneKey, false)) {
            // Finding the app installed ends the recommendation for good without showing anything.
            if (isPackageInstalled(activity, packageName)) {
               markPrefTrue(activity, doneKey);
            } else if (isDelayElapsed(preferences, timeKey, days)) {
               new AlertDialog.Builder(activity).setTitle(R.string.recommendedAppTitle).setIcon(getAlertIcon(activity)).setView(createPromptView(activity, promptType, activity.getString(messageRes), activity.getString(R.string.recommendedAppInstall))).setCancelable(false).setPositiveButton(17039379, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     try {
                        CommonHelper.markPrefTrue(activity, doneKey);
                        // doneKey is saved before the store opens, so a failed launch still counts
                        // as done.
                        activity.startActivity(CommonHelper.createPlayStoreIntent(packageName));
                     } catch (Exception e) {
                        ErrorReporter.reportActivityError(e, activity);
                     }

                  }
               }).setNeutralButton(R.string.dontAskAgain, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     CommonHelper.markPrefTrue(activity, doneKey);
                  }
               }).setNegativeButton(17039369, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     // For example, with postponeDays 7 the prompt is due again 604,800 seconds
                     // from now, still subject to the weekly gate in showStartupPrompts.
                     CommonHelper.saveTimestamp(activity, timeKey, postponeDays);
                  }
               }).show();
               return true;
            }
         }
      } catch (Exception e) {
         ErrorReporter.reportActivityError(e, activity);
      }

      return false;
   }

   private static boolean showSecretaryPrompt(Activity activity, SharedPreferences preferences, PromptType promptType) {
      // First due 155 days after install, then 7 days after each postponement.
      return showPromptIfDue(activity, preferences, promptType, "SecretaryLastTime", "Secretary", R.string.secretaryMessage, 155, 7, "com.service.secretary");
   }

   public static boolean isCheckBoxChanged(CheckBox checkBox, String fieldName, Bundle bundle) {
      // The Bundle holds the box as 0 or 1; a missing key reads as 0, so an unchecked box matches
      // an absent field.
      return checkBox.isChecked() != isOne(bundle.getInt(fieldName));
   }

   public static boolean isCheckChanged(CheckBox checkBox, String fieldName, Bundle bundle) {
      return isCheckBoxChanged(checkBox, fieldName, bundle);
   }

   public static boolean isTextChanged(EditText editText, String fieldName, Bundle bundle) {
      // A missing or null stored string is treated as "", so an empty field counts as unchanged.
      return !StringUtils.areEqual(editText.getText().toString(), StringUtils.nullToEmpty(bundle.getString(fieldName)));
   }

   public static boolean isSpinnerChanged(Spinner spinner, String fieldName, Bundle bundle) {
      int selectedPosition = spinner.getSelectedItemPosition();
      // No selection with no stored key is treated as unchanged; in every other case the selected
      // id is compared with the stored long, where a missing key reads as 0.
      if (selectedPosition == -1 && !bundle.containsKey(fieldName)) {
         return false;
      }
      return spinner.getSelectedItemId() != bundle.getLong(fieldName, 0L);
   }

   public static boolean isSelectionChanged(Spinner spinner, String fieldName, Bundle bundle) {
      return isSpinnerChanged(spinner, fieldName, bundle);
   }

   private static boolean isDelayElapsed(SharedPreferences preferences, String timeKey, int days) {
      // Compares with the current time in the same seconds unit daysToSeconds produces, so stored
      // and derived times line up.
      long unixTime = getStoredTimestamp(preferences, timeKey, days);
      return DateUtils.currentUnixTime() >= unixTime;
   }

   public static boolean isPermissionGranted(Activity activity, int requestCode, int[] grantResults) {
      // An empty result array, as when the request is interrupted, counts as not granted.
      if (grantResults.length == 0) {
         return false;
      } else if (grantResults[0] != 0) {
         // Request code 8502 is denied silently, while every other code gets the permissionDenied
         // toast.
         if (requestCode != 8502) {
            ErrorReporter.showToast(activity, R.string.permissionDenied);
         }

         return false;
      } else {
         return true;
      }
   }

   public static void setupContentView(int contentId, AppCompatActivity activity, boolean noElevation) {
      activity.setContentView(contentId);
      // The layout must contain a MyToolbar with id toolbar, which becomes the support action bar.
      MyToolbar toolbar = (MyToolbar)activity.findViewById(R.id.toolbar);
      activity.setSupportActionBar(toolbar);
      // noElevation sets the toolbar's elevation to 0, which has effect only from API 21 through
      // setElevationCompat.
      if (noElevation) {
         setElevationCompat(toolbar, 0.0F);
      }

   }

   public static boolean requestNotificationPermissionCode(Activity activity, int requestCode) {
      // Below API 33 there is no runtime notification permission, so it reports true without
      // asking.
      return isAndroid13OrLater() ? ensurePermissions(activity, requestCode, new String[]{"android.permission.POST_NOTIFICATIONS"}) : true;
   }

   private static void markPrefTrue(Activity activity, String preferenceName) {
      try {
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
         // apply() writes asynchronously, so an immediate read from the same SharedPreferences
         // instance already sees true.
         preferences.edit().putBoolean(preferenceName, true).apply();
      } catch (Exception e) {
         ErrorReporter.reportActivityError(e, activity);
      }

   }

   public static float getDensity(Context context) {
      return context.getResources().getDisplayMetrics().density;
   }

   public static long getSpinnerItemId(Spinner spinner) {
      // With nothing selected it returns 0 instead of the spinner's invalid row id.
      return spinner.getSelectedItem() == null ? 0L : spinner.getSelectedItemId();
   }

   public static long getSelectedId(Spinner spinner) {
      return getSpinnerItemId(spinner);
   }

   private static boolean showAskToEnableBackupPrompt(final Activity activity, SharedPreferences preferences) {
      try {
         // Shown only when automatic online backup is off, the user has not opted out and the
         // delay has passed: 10 days after install at first, then 7 days after each Remind later.
         if (!preferences.getBoolean("prefDBOnlineBackupAuto", false) && !preferences.getBoolean("DontAskToEnabled", false) && isDelayElapsed(preferences, "AskToEnabledLastTime3", 10)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.onlineBackupTitle).setIcon(getDialogIcon(activity)).setMessage(StringUtils.joinResStrings(activity, R.string.onlineBackupMessage, R.string.onlineBackupQuestion)).setCancelable(false).setPositiveButton(17039379, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // Opens settings with subPage "PREFS_ONLINEBD", which createSettingsIntent sets
                  // as the intent action and, on large screens, as the fragment to show.
                  CommonHelper.openSettingsActivity(activity, "PREFS_ONLINEBD");
               }
            }).setNegativeButton(R.string.remindLater, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  CommonHelper.saveTimestamp(activity, "AskToEnabledLastTime3", 7);
               }
            }).setNeutralButton(R.string.dontAskAgain, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  CommonHelper.markPrefTrue(activity, "DontAskToEnabled");
               }
            }).show();
            return true;
         }
      } catch (Exception e) {
         ErrorReporter.reportActivityError(e, activity);
      }

      return false;
   }

   /**
    * Tries three activity class names in the system manager package in a fixed order and returns
    * the first that resolves. Failing those, it returns the package's launch intent if that
    * resolves, else null. The same Intent object is reused, and setClassName overwrites its target
    * on each try.
    */
   private static Intent createHuaweiStartupIntent(Context context, boolean appSpecific) {
      Intent intent = new Intent();
      intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
      if (isIntentResolvable(context, intent)) {
         return intent;
      } else {
         intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
         if (isIntentResolvable(context, intent)) {
            return intent;
         } else {
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (isIntentResolvable(context, intent)) {
               return intent;
            } else {
               Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
               return isIntentResolvable(context, launchIntent) ? launchIntent : null;
            }
         }
      }
   }

   public static void showCursorDialogWithNeutral(Cursor cursor, int nocategory, int neutraltitle, Activity activity, GroupCreateListener listener) {
      // Here the nocategory string is the dialog title, and neutraltitle labels the new-group
      // button.
      showCursorDialogFull(cursor, activity.getString(nocategory), neutraltitle, activity, listener);
   }

   private static boolean showMeetingSchedulePrompt(Activity activity, SharedPreferences preferences, PromptType promptType) {
      // First due 125 days after install, then 7 days after each postponement.
      return showPromptIfDue(activity, preferences, promptType, "MeetingScheduleLastTime", "MeetingSchedule", R.string.meetingScheduleMessage, 125, 7, "com.service.meetingschedule");
   }

   private static void clearBackgroundAppsPrefs(Context context) {
      try {
         // Clearing this file resets both the skip flags and the hasPowerManagement flags, so the
         // background-apps dialog can look for a settings screen again.
         SharedPreferences preferences = context.getSharedPreferences("BackgroundApps", 0);
         preferences.edit().clear().apply();
      } catch (Exception e) {
         ErrorReporter.reportError(e, context);
      }

   }

   private static boolean showWaterPrompt(Activity activity, SharedPreferences preferences, PromptType promptType) {
      // Same keys and delays on both branches; only the recommended package differs, chosen by
      // isBrazil.
      return isBrazil(activity) ? showPromptIfDue(activity, preferences, promptType, "WaterLastTime", "WaterConsumption", R.string.waterConsumptionMessage, 185, 7, "com.water.consumption.br") : showPromptIfDue(activity, preferences, promptType, "WaterLastTime", "WaterConsumption", R.string.waterConsumptionMessage, 185, 7, "com.water.consumption");
   }

   public static boolean isDateValueChanged(DateUtils.CivilDate date, String fieldName, Bundle bundle) {
      // The stored side is rebuilt as a CivilDate from the Bundle under fieldName and compared by
      // date with isSameDate.
      return !date.isSameDate(new DateUtils.CivilDate(bundle, fieldName));
   }

   public static boolean isDateChangedIn(EditTextDate dateEdit, String fieldName, Bundle bundle) {
      return isDateValueChanged(dateEdit.getDate(), fieldName, bundle);
   }

   private static int getVersionCode(Context context) {
      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         // On failure 0 is returned, which handleAppStart would read as "not newer" than any saved
         // version.
         return packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         ErrorReporter.logException(e);
         return 0;
      }
   }

   /**
    * The order of steps matters. FirstInstall is written on the very first run and anchors every
    * later prompt delay. A higher version code saves lastVersion and shows What's new, except on
    * the first run. A changed SDK level clears the background-app flags. Then the app is told it
    * was either updated or simply started. Returns true only when the What's new dialog appeared,
    * so showStartupPrompts stops there.
    */
   private static boolean handleAppStart(Activity activity, SharedPreferences preferences) {
      boolean firstTime = false;
      if (!preferences.contains("FirstInstall")) {
         preferences.edit().putLong("FirstInstall", DateUtils.currentUnixTime()).apply();
         firstTime = true;
      }

      boolean showWhatsNew = false;
      boolean changed = false;
      int currentVersion = getVersionCode(activity);
      // On a fresh install the default 0 is below the current code, so the first run also counts
      // as changed and goes through onAppUpdated.
      int lastVersion = preferences.getInt("lastVersion", 0);
      if (lastVersion < currentVersion) {
         preferences.edit().putInt("lastVersion", currentVersion).apply();
         changed = true;
         // firstTime keeps a fresh install from showing notes for every past version. For example,
         // lastVersion 40 and current 42 list the notes of codes 41 and 42.
         if (!firstTime && showWhatsNewDialog(activity, lastVersion)) {
            showWhatsNew = true;
         }
      }

      int sdk = Build.VERSION.SDK_INT;
      // Comparing with the saved SDK level detects an OS upgrade, which makes the cleared
      // background-app flags be checked afresh.
      if (sdk != preferences.getInt("LastSDK", 0)) {
         preferences.edit().putInt("LastSDK", sdk).apply();
         clearBackgroundAppsPrefs(activity);
         changed = true;
      }

      AppApplication application = (AppApplication)activity.getApplicationContext();
      if (changed) {
         application.onAppUpdated(activity);
      } else {
         application.onAppStarted(activity);
         // The update and review check runs only on an ordinary start, never on the start that
         // follows an update or an OS change.
         requestReviewIfEligible(activity);
      }

      return showWhatsNew;
   }

   public static long[] toLongArray(List values) {
      long[] result = new long[values.size()];
      int index = 0;

      Long value;
      // The assignment in the update clause stores each element after it is fetched. Elements must
      // be Long: another type throws ClassCastException, and a null fails on unboxing. An empty
      // list gives an empty array.
      for(Iterator iterator = values.iterator(); iterator.hasNext(); result[index++] = value) {
         value = (Long)iterator.next();
      }

      return result;
   }

   public static void onActivityResultHandled(Activity activity, int resultCode) {
      // Any result other than -1 (RESULT_OK) makes a ReviewPrompt activity ask for a review.
      if (resultCode != -1 && activity instanceof ReviewPrompt) {
         ((ReviewPrompt)activity).showReviewPrompt();
      }

   }

   public static boolean hasReadMediaPermission(Context context) {
      // API 33 and up checks the image-media permission, 16 through 32 the external-storage read
      // permission, and below 16 it reports true.
      if (Build.VERSION.SDK_INT >= 33) {
         return hasPermission(context, "android.permission.READ_MEDIA_IMAGES");
      } else {
         return Build.VERSION.SDK_INT >= 16 ? hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE") : true;
      }
   }

   public static boolean isSmallScreen(Context context) {
      return !isTablet(context);
   }

   /**
    * Cleans the text with normalizeDecimal, then tries an int. On failure it parses as double and
    * truncates toward zero. For example, "12.7" gives 12, "-3.9" gives -3, and "1.234,5" becomes
    * "1234.5" and gives 1234. Text that is not a number gives defaultValue; a double beyond the
    * int range saturates at the int limit.
    */
   public static int parseIntOrDefault(String value, int defaultValue) {
      if (StringUtils.isEmpty(value)) {
         return defaultValue;
      } else {
         try {
            return Integer.parseInt(normalizeDecimal(value));
         } catch (NumberFormatException e) {
            try {
               double result = Double.parseDouble(normalizeDecimal(value));
               return (int)result;
            } catch (Exception e2) {
               return defaultValue;
            }
         } catch (Exception e) {
            return defaultValue;
         }
      }
   }

   public static float parseFloatOrDefault(String value, float defaultValue) {
      if (StringUtils.isEmpty(value)) {
         return defaultValue;
      }
      try {
         // The same normalization as the int parser runs first, so "3,5" gives 3.5f.
         return Float.parseFloat(normalizeDecimal(value));
      } catch (Exception e) {
         return defaultValue;
      }
   }

   public static float parseFloatOrZero(String value) {
      return parseFloatOrDefault(value, 0.0F);
   }

   public static boolean isTextEmpty(EditTextAutoComplete editText) {
      return StringUtils.isEmpty(editText.getText().toString());
   }

   private static boolean isNewWeek(SharedPreferences preferences) {
      Calendar calendar = Calendar.getInstance();
      // The key joins calendar fields 1 and 3 of the current time with a dot.
      String currentWeek = String.valueOf(calendar.get(1)) + "." + String.valueOf(calendar.get(3));
      String savedWeek = preferences.getString("LastWeekNews", "");
      // A missing saved key reads as "", which never equals a real key, so the first call ever
      // returns true.
      boolean isNew = !savedWeek.equals(currentWeek);
      if (isNew) {
         // commit() writes synchronously, so the week is recorded before any prompt opens. Each
         // key value passes the gate once, whether or not a prompt then shows.
         preferences.edit().putString("LastWeekNews", currentWeek).commit();
      }

      return isNew;
   }

   public static void markRatedIfEligible(Context context) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      long ratedIntent = preferences.getLong("RatedPrefIntent", 0L);
      // The difference is in seconds; coming back 8 or more seconds after the store was opened
      // counts as having rated. If RatedPrefIntent was never written it reads as 0, the difference
      // is the whole current time, and the flag is set.
      long diff = DateUtils.currentUnixTime() - ratedIntent;
      if (diff >= 8L) {
         SharedPreferences.Editor editor = preferences.edit();
         editor.putBoolean("RatedPrefOk", true);
         editor.apply();
      }

   }

   public static boolean isOnlineBackupRestoreEnabled(Context context) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      boolean onlineBackupActivated = preferences.getBoolean("prefDBOnlineAccountDefault", false);
      boolean onlineRestoreAvailable = preferences.getBoolean("prefDBOnlineRestoreMenu", false);
      // Both flags must be set; either missing reads as false.
      return onlineBackupActivated && onlineRestoreAvailable;
   }

   public static ArrayAdapter createArrayAdapter(Context context, int arrayRes) {
      // spinner_item draws the closed spinner, and layout 17367043 draws the drop-down rows.
      ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter(context, R.layout.spinner_item, context.getResources().getStringArray(arrayRes));
      arrayAdapter.setDropDownViewResource(17367043);
      return arrayAdapter;
   }

   public static View wrapInLayout(View view, Context context) {
      // The child gets -1 by -2 layout params inside the inflated linear_container.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      LinearLayout layout = (LinearLayout)inflateLayout(context, R.layout.linear_container);
      layout.addView(view, params);
      return layout;
   }

   private static String getVersionName(Context context) {
      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         return packageInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
         ErrorReporter.logException(e);
         // Returns null on failure, which then goes into the What's new title format.
         return null;
      }
   }

   public static boolean isIntChanged(EditText editText, String fieldName, Bundle bundle) {
      // Empty or unparsable text reads as 0 through parseIntOrZero, and a missing key reads as 0,
      // so the two match.
      return getIntText(editText) != bundle.getInt(fieldName);
   }

   public static boolean isNumberChanged(EditText editText, String fieldName, Bundle bundle) {
      return isIntChanged(editText, fieldName, bundle);
   }

   public static int resolveThemeAttr(Context context, int attrRes) {
      TypedValue typedValue = new TypedValue();
      // resolveRefs is true, so an attribute that points at a resource is followed to its final
      // value. If the attribute is missing, data stays 0.
      context.getTheme().resolveAttribute(attrRes, typedValue, true);
      return typedValue.data;
   }

   private static boolean isIntentResolvable(Context context, Intent intent) {
      if (intent == null) {
         return false;
      } else {
         PackageManager packageManager = context.getPackageManager();
         // Queried with flag 65536; a null intent is already handled as not resolvable.
         List resolveInfoList = packageManager.queryIntentActivities(intent, 65536);
         return resolveInfoList.size() > 0;
      }
   }

   public static Bundle firstRowToBundle(Cursor cursor) {
      // The cursor is left open, and it must already be on a row, since a cursor before its first
      // row yields null.
      return cursorToBundle(cursor, false);
   }

   public static boolean isBeforeAndroid11() {
      return Build.VERSION.SDK_INT < 30;
   }

   public static boolean requestReadMediaPermission(Activity activity, int requestCode) {
      // The same version ladder as hasReadMediaPermission, but missing permissions are requested
      // under requestCode.
      if (Build.VERSION.SDK_INT >= 33) {
         return ensurePermissions(activity, requestCode, new String[]{"android.permission.READ_MEDIA_IMAGES"});
      } else {
         return Build.VERSION.SDK_INT >= 16 ? ensurePermissions(activity, requestCode, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}) : true;
      }
   }

   /**
    * Each tick or untick writes checkboxKey at once, whichever button later closes the dialog.
    * Callers use that key to skip the dialog from then on.
    */
   public static View createCheckboxView(Context context, String message, final SharedPreferences preferences, final String checkboxKey) {
      View view = inflateLayout(context, R.layout.checkbox_message);
      AppCompatCheckBox checkBox = (AppCompatCheckBox)view.findViewById(16908289);
      checkBox.setText(R.string.dontShowAgain);
      TextView textView = (TextView)view.findViewById(16908308);
      textView.setText(message);
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            preferences.edit().putBoolean(checkboxKey, isChecked).apply();
         }
      });
      return view;
   }

   /**
    * An empty number falls back to a plain WhatsApp share of the message. Otherwise separators are
    * stripped, and a number without "+" gets the detected calling code prefixed unless it already
    * starts with it. For example, with code "55", "(11) 9999-0000" becomes "1199990000" and then
    * "551199990000". Any failure is reported rather than thrown.
    */
   public static void sendWhatsAppMessage(Context context, String phoneNumber, String message) {
      try {
         if (StringUtils.isEmpty(phoneNumber)) {
            shareToWhatsApp(context, message, (ArrayList)null);
            return;
         }

         String number = PhoneNumberUtils.stripSeparators(phoneNumber);
         if (!number.startsWith("+")) {
            CountryDetector countryDetector = new CountryDetector();
            String callingCode = countryDetector.getCallingCode(context);
            if (!number.startsWith(callingCode)) {
               number = callingCode + number;
            }
         }

         Intent intent = new Intent();
         intent.setAction("android.intent.action.VIEW");
         // The message is URL-encoded so spaces and "&" cannot break the query string.
         intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + number + "&text=" + urlEncode(message)));
         intent.setPackage("com.whatsapp");
         context.startActivity(intent);
      } catch (Exception e) {
         ErrorReporter.reportError(e, context);
      }

   }

   /**
    * A list with more than one stream uses the multiple-send action and passes the whole list.
    * Exactly one stream is sent as a single parcelable extra. Either way flag 1 is set on the
    * intent. The type stays text/plain even when streams are attached, and a failed launch is
    * reported.
    */
   public static void shareToWhatsApp(Context context, String message, ArrayList streams) {
      try {
         Intent intent = new Intent();
         if (streams != null && streams.size() > 1) {
            intent.setAction("android.intent.action.SEND_MULTIPLE");
         } else {
            intent.setAction("android.intent.action.SEND");
         }

         intent.setPackage("com.whatsapp");
         intent.putExtra("android.intent.extra.TEXT", message);
         intent.setType("text/plain");
         if (streams != null) {
            if (streams.size() == 1) {
               intent.putExtra("android.intent.extra.STREAM", (Parcelable)streams.get(0));
               intent.setFlags(1);
            } else if (streams.size() > 1) {
               intent.putParcelableArrayListExtra("android.intent.extra.STREAM", streams);
               intent.setFlags(1);
            }
         }

         context.startActivity(intent);
      } catch (Exception e) {
         ErrorReporter.reportError(e, context);
      }

   }

   /**
    * Uses the "BackgroundApps" preferences file, with separate keys for the app-specific variant.
    * The dialog is skipped once its checkbox was ticked, or once showDialogKey was set false. When
    * no settings screen resolves, showDialogKey is set false so later calls return at once, until
    * clearBackgroundAppsPrefs resets it. Returns true only when the dialog is shown.
    */
   private static boolean showBackgroundAppsPrompt(final Context context, int titleId, int messageId, boolean appSpecific, final DialogInterface.OnClickListener okListener) {
      try {
         SharedPreferences preferences = context.getSharedPreferences("BackgroundApps", 0);
         String skipKey = "skipBackgroundAppsMessage";
         String showDialogKey = "hasPowerManagement";
         if (appSpecific) {
            skipKey = "skipBackgroundAppsMessageApp";
            showDialogKey = "hasPowerManagementApp";
         }

         boolean skipThisApp = preferences.getBoolean(skipKey, false);
         boolean showDialog = preferences.getBoolean(showDialogKey, true);
         if (!skipThisApp && showDialog) {
            final Intent intent = createHuaweiStartupIntent(context, appSpecific);
            if (intent != null) {
               String message = context.getString(messageId);
               // The app name comes from labelRes; if the label is not a resource this throws, and
               // the exception is caught and reported, giving false.
               String appName = context.getString(context.getApplicationInfo().labelRes);
               message = StringUtils.concatText(message, context.getString(R.string.backgroundAppsAppName, appName));
               AlertDialog.Builder dialog = new AlertDialog.Builder(context);
               // The checkbox view writes skipKey, so ticking it suppresses the dialog on later
               // calls.
               dialog.setTitle(titleId).setIcon(getDialogIcon(context)).setView(createCheckboxView(context, message, preferences, skipKey)).setCancelable(false).setPositiveButton(17039379, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     try {
                        context.startActivity(intent);
                        if (okListener != null) {
                           // okListener runs after the settings screen opens; Remind later passes
                           // okListener straight to the button, so the caller continues either
                           // way.
                           okListener.onClick(dialog, which);
                        }
                     } catch (SecurityException e) {
                        // A SecurityException when opening the system screen shows a
                        // cannotOpenSettings message instead of an error report.
                        ErrorReporter.showMessage(context, R.string.cannotOpenSettings);
                     } catch (Exception e) {
                        ErrorReporter.reportError(e, context);
                     }

                  }
               }).setNegativeButton(R.string.remindLater, okListener).show();
               return true;
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(showDialogKey, false);
            editor.apply();
         }

         return false;
      } catch (Exception e) {
         ErrorReporter.reportError(e, context);
         return false;
      }
   }

   /**
    * Orders the bytes as alpha, red, green, blue after "#". For example, alpha 255, red 0x33,
    * green 0x66 and blue 0x99 give "#ff336699" in lowercase.
    */
   public static String toHexColor(int color) {
      int a = Color.alpha(color);
      int b = Color.blue(color);
      int g = Color.green(color);
      int r = Color.red(color);
      StringBuilder buff = new StringBuilder();
      buff.append("#");
      buff.append(toHexByte(a));
      buff.append(toHexByte(r));
      buff.append(toHexByte(g));
      buff.append(toHexByte(b));
      return buff.toString();
   }

   public static String formatColoredText(Context context, String text, int colorRes) {
      // substring(3) drops "#" and the two alpha digits, so "#ff336699" becomes "336699" and is
      // re-prefixed as "#336699".
      return wrapInFontColor(text, "#" + toHexColor(getColorCompat(context, colorRes)).substring(3));
   }

   public static String formatColoredTextWithColorRes(Context context, String text, int colorRes) {
      return formatColoredText(context, text, colorRes);
   }

   public static void showYesNoDialog(Context context, String message, DialogInterface.OnClickListener okListener) {
      // The passed message becomes the dialog's title, and the proceedQuestion string becomes its
      // body.
      showMessageDialogRes(context, message, R.string.proceedQuestion, okListener);
   }

   public static float dpToPx(Context context, float dp) {
      context.getResources();
      // Uses the system display density, not the context's, and does not round. For example, 16 dp
      // at density 2 gives 32.
      return dp * Resources.getSystem().getDisplayMetrics().density;
   }

   public static boolean isNetworkAvailable(Context context, boolean showMessage) {
      // Without the network-state permission the check cannot be made, so the network is reported
      // as available.
      if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
         return true;
      } else {
         ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
         NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
         // Connecting counts as available, so a network still coming up does not block the caller.
         if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
         } else {
            if (showMessage) {
               ErrorReporter.showToast(context, R.string.noConnection);
            }

            return false;
         }
      }
   }

   public static boolean supportsOpenGlEs2(Context context) {
      // Compares the device's reqGlEsVersion with 131072.
      return ((ActivityManager)context.getSystemService("activity")).getDeviceConfigurationInfo().reqGlEsVersion >= 131072;
   }

   public static boolean isOpenGlEs2Supported(Context context) {
      return supportsOpenGlEs2(context);
   }

   private static boolean isTablet(Context context) {
      DisplayMetrics dm = context.getResources().getDisplayMetrics();
      // Dividing pixels by dots per inch gives the physical size in inches on each axis. For
      // example, 1200 px at 240 dpi is 5 inches.
      float x = (float)dm.widthPixels / dm.xdpi;
      float y = (float)dm.heightPixels / dm.ydpi;
      // The shorter side decides, so a device with a 4.5-inch or wider short side counts as a
      // tablet whichever way it is held.
      return Math.min(y, x) >= 4.5F;
   }

   /**
    * Inflates prompt_view, puts the two texts into its views with ids 16908308 and 16908309, then
    * picks an icon and a background color per PromptType. The colorRes values are ARGB ints passed
    * straight to setColor, not resource ids. The icon sits on a rounded rectangle with 6 dp
    * corners.
    */
   public static View createPromptView(Context context, PromptType promptType, String message1, String message2) {
      int drawableRes = 0;
      int colorRes = 0;
      View view = inflateLayout(context, R.layout.prompt_view);
      ((TextView)view.findViewById(16908308)).setText(message1);
      ((TextView)view.findViewById(16908309)).setText(message2);
      switch (promptType) {
         case Territory:
            drawableRes = R.drawable.icon_territories;
            colorRes = -1723828;
            break;
         case WaterMeter:
            drawableRes = R.drawable.icon_water;
            colorRes = -9070399;
            break;
         case MeetingSchedule:
            drawableRes = R.drawable.icon_meeting_schedule;
            colorRes = -5552196;
            break;
         case ServiceReports:
            drawableRes = R.drawable.icon_service_reports;
            colorRes = -10378803;
            break;
         case Toolmaps:
            drawableRes = R.drawable.icon_toolmaps;
            colorRes = -8562613;
            break;
         case Secretary:
            drawableRes = R.drawable.icon_secretary;
            colorRes = -11817649;
            break;
         case Relatorios:
            drawableRes = R.drawable.icon_relatorios;
            colorRes = -16603150;
      }

      // Every PromptType in the switch sets an icon, so the plain view is returned only for a type
      // the switch does not list.
      if (drawableRes == 0) {
         return view;
      } else {
         int corner = dpToPxInt(context, 6);
         GradientDrawable gradientDrawable = new GradientDrawable();
         gradientDrawable.setShape(0);
         // Eight radii are four corners times an x and a y radius, all equal here.
         float[] corners = new float[]{(float)corner, (float)corner, (float)corner, (float)corner, (float)corner, (float)corner, (float)corner, (float)corner};
         gradientDrawable.setCornerRadii(corners);
         gradientDrawable.setColor(colorRes);
         ImageView imageView = (ImageView)view.findViewById(R.id.icon);
         imageView.setBackgroundDrawable(gradientDrawable);
         imageView.setImageResource(drawableRes);
         return view;
      }
   }

   public static String getSearchQuery(Activity activity) {
      Intent intent = activity.getIntent();
      if (intent != null) {
         String intentAction = intent.getAction();
         // Both the platform search action and the Google search action carry their text in the
         // "query" extra; any other action gives null.
         if (intentAction != null && (intentAction.equals("android.intent.action.SEARCH") || intentAction.equals("com.google.android.gms.actions.SEARCH_ACTION"))) {
            return intent.getStringExtra("query");
         }
      }

      return null;
   }

   public static Uri parseUriOrNull(String url) {
      // Empty or null text gives null instead of an empty Uri.
      return StringUtils.isEmpty(url) ? null : Uri.parse(url);
   }

   public static boolean showCheckboxDialogWithIcon(Context context, int titleRes, String message, SharedPreferences preferences, final String checkboxKey, DialogInterface.OnClickListener okListener) {
      Drawable icon = getAlertIcon(context);
      // Unlike showCheckboxDialogIfNeeded this always shows, even when checkboxKey is already set.
      return showCheckboxDialog(context, icon, titleRes, message, preferences, checkboxKey, okListener);
   }

   public static void showDontShowAgainDialog(Context context, int titleRes, String message, SharedPreferences preferences, String checkboxKey, DialogInterface.OnClickListener okListener) {
      showCheckboxDialogWithIcon(context, titleRes, message, preferences, checkboxKey, okListener);
   }

   public static boolean showCheckboxDialog(Context context, Drawable icon, int titleRes, String message, SharedPreferences preferences, String checkboxKey, DialogInterface.OnClickListener okListener) {
      View view = createCheckboxView(context, message, preferences, checkboxKey);
      AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(titleRes).setIcon(icon).setView(view).setCancelable(false).setPositiveButton(17039370, okListener);
      // A Cancel button appears only when there is an OK action to cancel; without one, OK just
      // closes the dialog.
      if (okListener != null) {
         builder.setNegativeButton(17039360, (DialogInterface.OnClickListener)null);
      }

      builder.show();
      // The result is always true because the dialog is shown unconditionally.
      return true;
   }

   public static Intent createSettingsIntent(Context context, String subPage) {
      Intent intent;
      // Small screens get the single-pane settings activity. Larger screens get the header
      // activity and, for a subPage, the ":android:show_fragment" extra that names the fragment to
      // open.
      if (isSmallScreen(context)) {
         intent = new Intent(context, MainPreferencesBase.class);
      } else {
         intent = new Intent(context, MainPreferencesBaseHeader.class);
         if (subPage != null) {
            intent.putExtra(":android:show_fragment", MainPreferencesBaseHeader.getPreferenceFragmentName(subPage, context));
         }
      }

      // The subPage also becomes the intent action on both layouts, so the receiving activity can
      // read it either way.
      if (subPage != null) {
         intent.setAction(subPage);
      }

      return intent;
   }

   public static void openSettings(Activity activity) {
      openSettingsActivity(activity, null);
   }

   public static void openSettingsActivity(Activity activity, String subPage) {
      // Starts settings with request code 0 through launchForResult.
      launchForResult(activity, createSettingsIntent(activity, subPage));
   }

   // Normalizes "1.234,5" / "1,234.5" style input to a plain decimal number.
   private static String normalizeDecimal(String value) {
      int dots = 0;
      int commas = 0;

      for(int i = 0; i < value.length(); ++i) {
         char ch = value.charAt(i);
         if (ch == '.') {
            ++dots;
         } else if (ch == ',') {
            ++commas;
         }
      }

      // No dots: one comma is read as the decimal mark ("1,5" gives "1.5"), and several commas are
      // thousands separators ("1,234,567" gives "1234567").
      if (dots == 0) {
         if (commas == 1) {
            value = value.replace(",", ".");
         } else if (commas > 1) {
            value = value.replace(",", "");
         }
      } else if (commas == 0) {
         if (dots > 1) {
            value = value.replace(".", "");
         }
      } else if (dots > commas) {
         value = value.replace(".", "").replace(",", ".");
      } else if (dots == commas) {
         if (value.lastIndexOf(",") > value.lastIndexOf(".")) {
            value = value.replace(".", "").replace(",", ".");
         } else {
            value = value.replace(",", "");
         }
      } else {
         // More commas than dots means commas group thousands: "1,234,567.8" gives "1234567.8".
         value = value.replace(",", "");
      }

      return value;
   }

   private static void openTranslate(Context context, String text) {
      try {
         // The app language is kept only if it is one of en, pt, fr or es; any other falls back to
         // "en".
         String targetLang = context.getResources().getConfiguration().locale.getLanguage();
         String defaultLang;
         switch(targetLang) {
         case "en":
         case "pt":
         case "fr":
         case "es":
            defaultLang = targetLang;
            break;
         default:
            defaultLang = "en";
         }

         String sourceLang = getSystemLocale().getLanguage();
         Intent intent = new Intent();
         intent.setAction("android.intent.action.VIEW");
         // The intent is bound to the Google Translate app, so if that app is missing
         // startActivity throws and the error is reported.
         intent.setPackage("com.google.android.apps.translate");
         Uri.Builder builder = new Uri.Builder();
         builder.scheme("http");
         builder.authority("translate.google.com");
         builder.path("/m/translate");
         builder.appendQueryParameter("q", text);
         builder.appendQueryParameter("tl", sourceLang);
         // "tl" gets the system language and "sl" gets the chosen app language.
         builder.appendQueryParameter("sl", defaultLang);
         intent.setData(builder.build());
         context.startActivity(intent);
      } catch (Exception e) {
         ErrorReporter.reportError(e, context);
      }

   }

   public static Drawable getThemedIcon(Context context, int iconRes) {
      // Tints with the theme's primaryColor attribute, so icons follow the active theme.
      return getTintedDrawable(context, iconRes, getPrimaryColor(context));
   }

   public static void initFragmentLoader(Fragment fragment, int id, Bundle args, LoaderManager.LoaderCallbacks callback, boolean restart) {
      if (callback != null) {
         LoaderManager mgr = LoaderManager.getInstance(fragment);
         // If any loader of this manager is running, the loader with this id is destroyed, even
         // when a different loader is the one running.
         if (mgr.hasRunningLoaders()) {
            mgr.destroyLoader(id);
         }

         // restartLoader replaces any existing loader with this id; restart also calls forceLoad
         // so the new loader starts at once. A null callback does nothing.
         if (restart) {
            mgr.restartLoader(id, args, callback).forceLoad();
         } else {
            mgr.restartLoader(id, args, callback);
         }
      }

   }

   public static int getTextInputType() {
      // Input type 131153, used by showDefaultTextDialog.
      return 131153;
   }

   private static String toHexByte(int value) {
      // Left-pads with zeros and keeps the last two digits: 5 gives "005" and then "05", and 255
      // gives "00ff" and then "ff".
      String hex = "00" + Integer.toHexString(value);
      return hex.substring(hex.length() - 2, hex.length());
   }

   public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener okListener) {
      // As with showYesNoDialog, the message is the title and the confirmQuestion string is the
      // body.
      showMessageDialogRes(context, message, R.string.confirmQuestion, okListener);
   }

   public static View inflateLayout(Context context, int layoutRes) {
      LayoutInflater inflater = getLayoutInflater(context);
      // Inflated with no parent, so the root's own layout params are not applied until a container
      // adds it.
      return inflater.inflate(layoutRes, (ViewGroup)null);
   }

   public static View inflate(Context context, int layoutRes) {
      return inflateLayout(context, layoutRes);
   }

   public static boolean validateSpinnerSelected(Spinner spinner, Context context, boolean showMessage) {
      TextView spinnerSelected = (TextView)spinner.getSelectedView();
      // Position 0 counts as nothing chosen, so the spinner's first row acts as a placeholder.
      boolean isSelected = spinner.getSelectedItemPosition() != 0;
      if (!isSelected) {
         // The selected view must be a TextView; the error mark is shown on it.
         spinnerSelected.setError(context.getString(R.string.requiredField));
         if (showMessage) {
            spinner.requestFocus();
         }

         return false;
      } else {
         spinnerSelected.setError((CharSequence)null);
         return true;
      }
   }

   public static boolean validateRadioChecked(Context context, boolean showMessage, RadioButton... buttons) {
      // Any checked button passes and clears the error on the first button. The array must hold at
      // least one button, since the first one carries the error.
      for (RadioButton button : buttons) {
         if (button.isChecked()) {
            buttons[0].setError((CharSequence)null);
            return true;
         }
      }

      RadioButton firstButton = buttons[0];
      firstButton.setError(context.getString(R.string.requiredField));
      if (showMessage) {
         firstButton.requestFocus();
      }

      return false;
   }

   public static Drawable setIconAlpha(Drawable icon, boolean isDark) {
      // A true flag only logs and leaves the icon's alpha as loaded.
      if (isDark) {
         Log.w("GetIcon", "Icon.mutate().setAlpha(255)");
      } else {
         // mutate() keeps the alpha of 30 from changing other drawables loaded from the same
         // resource.
         icon.mutate().setAlpha(30);
      }

      return icon;
   }

   public static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
      return PendingIntent.getActivity(context, requestCode, intent, withImmutableFlag(flags));
   }

   // Adds PendingIntent.FLAG_IMMUTABLE on API 23+.
   private static int withImmutableFlag(int flags) {
      // For example, flags 0 become 0x4000000 on API 23 and up and stay 0 below.
      return Build.VERSION.SDK_INT >= 23 ? flags | 0x4000000 : flags;
   }

   public static void showCursorDialog(Cursor cursor, int nocategory, Activity activity, GroupCreateListener listener) {
      showCursorDialogWithTitle(cursor, activity.getString(nocategory), activity, listener);
   }

   public static boolean validateNotEmpty(EditText editText, Context context) {
      return validateTextNotEmpty(editText, context, true);
   }

   private static boolean showReviewOrRatePrompt(Activity activity, SharedPreferences preferences, boolean detailedDialog) {
      if (detailedDialog) {
         // The detailed variant waits 30 days and offers Don't ask again; the plain one waits 22
         // days without that button.
         return showRatePrompt(activity, preferences, true, 30);
      }
      return showRatePrompt(activity, preferences, false, 22);
   }

   public static String getFullName(Context context, Bundle bundle) {
      // Reads FirstName, MiddleName and LastName from the Bundle; missing keys give null, which
      // formatFullName skips.
      return formatFullName(context, bundle.getString("FirstName"), bundle.getString("MiddleName"), bundle.getString("LastName"));
   }

   public static boolean validateRequired(EditText editText, Context context, boolean showMessage) {
      return validateTextNotEmpty(editText, context, showMessage);
   }

   public static boolean validateTextNotEmpty(EditText editText, Context context, boolean showMessage) {
      Editable text = editText.getText();
      // Only zero length fails, so a field holding spaces passes.
      boolean isEmpty = text.length() == 0;
      if (isEmpty) {
         editText.setError(context.getString(R.string.requiredField));
         if (showMessage) {
            editText.requestFocus();
         }

         return false;
      } else {
         editText.setError((CharSequence)null);
         return true;
      }
   }

   private static LayoutInflater getLayoutInflater(Context context) {
      // Wrapping the context in dialogTheme makes inflated views take that theme whatever the
      // caller's own theme is.
      return LayoutInflater.from(new ContextThemeWrapper(context, R.style.dialogTheme));
   }

   public static double roundTo(double value, int decimalPlaces) {
      // Scales, rounds half up and scales back. For example, 3.14159 with 2 places gives 314.159,
      // rounds to 314 and returns 3.14.
      double multiplier = Math.pow(10.0D, (double)decimalPlaces);
      double longValue = (double)Math.round(value * multiplier);
      return longValue / multiplier;
   }

   public static boolean validateMinValue(EditText editText, Context context, boolean showMessage, int minValue) {
      if (!validateTextNotEmpty(editText, context, showMessage)) {
         return false;
      } else {
         // The text is known to be non-empty here, but unparsable text still reads as 0 and is
         // checked against minValue. For example, with minValue 1 the text "0" fails with
         // invalidValue.
         int value = getIntText(editText);
         if (value < minValue) {
            editText.setError(context.getString(R.string.invalidValue));
            if (showMessage) {
               editText.requestFocus();
            }

            return false;
         } else {
            editText.setError((CharSequence)null);
            return true;
         }
      }
   }

   public static boolean validateRange(EditText editText, Context context, boolean showMessage, int minValue, int maxValue) {
      // The minimum check runs first and sets its own error, so this method only adds the upper
      // bound. For example, the range 1 to 12 rejects "13".
      if (validateMinValue(editText, context, showMessage, minValue)) {
         if (getIntText(editText) <= maxValue) {
            editText.setError((CharSequence)null);
            return true;
         }

         editText.setError(context.getString(R.string.invalidValue));
         if (showMessage) {
            editText.requestFocus();
         }
      }

      return false;
   }

   public static void openRatingForResult(Activity activity, int requestCode) {
      try {
         Intent intent = createOwnPlayStoreIntent(activity);
         // The result comes back under requestCode; a failure to start the store is reported.
         activity.startActivityForResult(intent, requestCode);
      } catch (Exception e) {
         ErrorReporter.reportActivityError(e, activity);
      }

   }

   /**
    * Asks Play for update info. When the update status code is 2, an update of type 0 starts if
    * allowed and either the client is 7 or more days stale or the store is 5 or more version codes
    * ahead. Otherwise the activity, if it is a live ReviewPrompt, is asked for a review. For
    * example, installed 100 and available 104 with 3 stale days go to the review; available 105
    * goes to the update. Status 11 instead completes an update already in progress.
    */
   private static void requestReviewIfEligible(final Activity activity) {
      try {
         if (Build.VERSION.SDK_INT >= 21) {
            AppUpdateManager manager = getAppUpdateManager(activity);
            if (manager != null) {
               manager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                  public void onSuccess(AppUpdateInfo info) {
                     if (info.updateAvailability() == 2) {
                        Integer staleDays = info.clientVersionStalenessDays();
                        if ((staleDays != null && staleDays.intValue() >= 7 || info.availableVersionCode() - CommonHelper.getVersionCode(activity) >= 5) && info.isUpdateTypeAllowed(0)) {
                           CommonHelper.startInAppUpdate(activity, info, 0);
                           return;
                        }

                        if (activity instanceof ReviewPrompt && !CommonHelper.isActivityGone(activity)) {
                           ((ReviewPrompt)activity).showReviewPrompt();
                        }
                     } else if (info.installStatus() == 11) {
                        CommonHelper.getAppUpdateManager(activity).completeUpdate();
                     }
                  }
               });
            }
         }
      } catch (Error e) {
         // Errors are reported as fatal separately from ordinary exceptions.
         ErrorReporter.reportFatalError(e, activity);
      } catch (Exception e) {
         ErrorReporter.reportActivityError(e, activity);
      }

   }

   public static String padNumber(int value, int size) {
      // Zero-pads to size digits: padNumber(7, 3) gives "007".
      return String.format("%0" + String.valueOf(size) + "d", value);
   }

   private static Intent createOwnPlayStoreIntent(Activity activity) {
      return createPlayStoreIntent(activity.getPackageName());
   }

   public static Intent createPlayStoreIntent(String packageName) {
      // Builds the public store page URL, which resolves to the Play Store app or a browser.
      return new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=".concat(packageName)));
   }

   public static void showDialogWithSoftInput(AlertDialog.Builder builder, EditText editText) {
      AlertDialog dialog = builder.create();
      // The keyboard mode is set before show() so it applies when the window opens, and only for
      // an empty field.
      if (StringUtils.isEditTextEmpty(editText)) {
         setDialogKeyboardVisible(dialog);
         editText.requestFocus();
      }

      dialog.show();
   }

   /**
    * Code 2 starts an update of type 1. Any other status, or a failed info request, opens the
    * app's own store page instead.
    */
   public static void checkInAppUpdate(final Activity activity) {
      try {
         if (Build.VERSION.SDK_INT >= 21) {
            AppUpdateManager manager = getAppUpdateManager(activity);
            if (manager == null) {
               return;
            }

            manager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
               public void onSuccess(AppUpdateInfo appUpdateInfo) {
                  if (appUpdateInfo.updateAvailability() == 2) {
                     CommonHelper.startInAppUpdate(activity, appUpdateInfo, 1);
                  } else {
                     CommonHelper.openOwnPlayStore(activity);
                  }

               }
            }).addOnFailureListener(new OnFailureListener() {
               public void onFailure(Exception exception) {
                  CommonHelper.openOwnPlayStore(activity);
               }
            });
         }
      } catch (Error e) {
         ErrorReporter.reportFatalError(e, activity);
      } catch (Exception e) {
         ErrorReporter.reportActivityError(e, activity);
      }

   }

   public static int parseIntOrZero(String value) {
      return parseIntOrDefault(value, 0);
   }

   public static int getIntText(EditText editText) {
      // Empty or unparsable text gives 0.
      return parseIntOrZero(editText.getText().toString());
   }

   public static int getIntValue(EditText editText) {
      return getIntText(editText);
   }

   public static int toInt(String value) {
      return parseIntOrZero(value);
   }

   public static int getSdkVersion() {
      return Build.VERSION.SDK_INT;
   }

   public static void setupTitle(Activity activity, int nocategory) {
      // The saved language is applied before setTitle so the title resource resolves in that
      // language.
      applySavedLanguage(activity);
      activity.setTitle(nocategory);
   }

   public static void initActivity(Activity activity, int titleRes) {
      setupTitle(activity, titleRes);
   }

   /**
    * If the user already ticked Don't show again, the callback runs at once and false is returned.
    * Otherwise the dialog shows, the callback runs only on OK, and ticking the box sets
    * preferenceName so later calls take the first path.
    */
   public static boolean showOnceDialogWithCallback(final Context context, int titleId, String message, String preferenceName, final ActionCallback callback) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      if (preferences.getBoolean(preferenceName, false)) {
         if (callback != null) {
            callback.run();
         }

         return false;
      } else {
         DialogInterface.OnClickListener listener = null;
         if (callback != null) {
            listener = new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  callback.run();
               }
            };
         }

         return showCheckboxDialogWithIcon(context, titleId, message, preferences, preferenceName, listener);
      }
   }

   public static double parseDoubleOrZero(String value) {
      // Empty text and parse failures both give 0.0.
      if (StringUtils.isEmpty(value)) {
         return 0.0D;
      } else {
         try {
            String normalized = normalizeDecimal(value);
            return Double.parseDouble(normalized);
         } catch (Exception e) {
            return 0.0D;
         }
      }
   }

   public static boolean isAndroid13OrLater() {
      return Build.VERSION.SDK_INT >= 33;
   }

   public static int computeHash(int field, long time, int hash) {
      // For example, field 3, time 2 and hash 1 give 3 + 101 = 104, and then 104 + 2 × 17 = 138.
      return mixHash(time, field + hash * 101);
   }

   public static int mixHash(long time, int value) {
      // time is cast to int before the multiply, so only its low 32 bits count.
      return value + (int)time * 17;
   }

   public static void requestContactsPermission(Activity activity) {
      // The task runs only when the contacts permission is already granted. Otherwise the request
      // goes out under code 24219 and nothing else happens here.
      if (ensurePermissions(activity, 24219, new String[]{"android.permission.READ_CONTACTS"})) {
         ErrorReporter.showToast(activity, R.string.pleaseWait);
         (new BackupCheckTask(activity)).execute(new Void[0]);
      }

   }

   /**
    * Returns null for a null cursor or one still before its first row. Otherwise it copies the
    * current row: type codes 1 to int, 2 and 9 to double, 3 to string, 8 to long, and other codes
    * are skipped. closeCursor closes the cursor in the finally block, so it is closed even when a
    * read throws.
    */
   public static Bundle cursorToBundle(Cursor cursor, boolean closeCursor) {
      if (cursor != null && !cursor.isBeforeFirst()) {
         Bundle bundle = new Bundle();
         int[] columnTypes = getColumnTypes(cursor);

         try {
            for (String column : cursor.getColumnNames()) {
               int columnIndex = cursor.getColumnIndex(column);
               switch (columnTypes[columnIndex]) {
               case 1:
                  bundle.putInt(column, cursor.getInt(columnIndex));
                  break;
               case 2:
                  // the REAL columns (dbl_...) are read back with getDouble
                  bundle.putDouble(column, cursor.getDouble(columnIndex));
                  break;
               case 3:
                  bundle.putString(column, cursor.getString(columnIndex));
                  break;
               case 8:
                  bundle.putLong(column, cursor.getLong(columnIndex));
                  break;
               case 9:
                  bundle.putDouble(column, cursor.getDouble(columnIndex));
                  break;
               default:
                  break;
               }
            }
         } finally {
            if (closeCursor) {
               cursor.close();
            }

         }

         return bundle;
      } else {
         return null;
      }
   }

   private static boolean showTerritoriesPrompt(Activity activity, SharedPreferences preferences, PromptType promptType) {
      // First due 65 days after install, then 7 days after each postponement.
      return showPromptIfDue(activity, preferences, promptType, "TerritoriesLastTime", "Territories", R.string.territoriesMessage, 65, 7, "com.servico.territorios");
   }

   public static void showNewGroupDialog(Activity activity, GroupCreateListener listener) {
      showNewGroupDialogRes(activity, R.string.newGroup, listener);
   }

   public static void promptNewGroup(Activity activity, GroupCreateListener listener) {
      showNewGroupDialog(activity, listener);
   }

   public static int getDialogCheckedPosition(DialogInterface dialog) {
      // The dialog must be an AlertDialog that shows a list.
      return ((AlertDialog)dialog).getListView().getCheckedItemPosition();
   }

   public static void refreshIfRefreshable(Activity activity) {
      // Activities that don't implement Refreshable are left as they are.
      if (activity instanceof Refreshable) {
         ((Refreshable)activity).refresh();
      }

   }

   public static boolean hasNotificationPermission(Context context) {
      // Below API 33 notification posting needs no runtime grant, so the method reports true.
      return !isAndroid13OrLater() ? true : hasPermission(context, "android.permission.POST_NOTIFICATIONS");
   }

   public static void setupScreenRes(AppCompatActivity activity, int layoutRes, int titleRes, boolean noElevation) {
      // Resolves the title resource before handing over, so setupScreen gets a plain string.
      setupScreen(activity, layoutRes, activity.getString(titleRes), noElevation);
   }

   public static void setSpinnerSelection(Spinner spinner, int position) {
      // Negative positions are ignored, and so are positions past the adapter's count. With no
      // adapter set, any non-negative position is passed on.
      if (position >= 0 && (spinner.getAdapter() == null || position < spinner.getAdapter().getCount())) {
         spinner.setSelection(position);
      }

   }

   public static StateListDrawable createButtonBackground(Context context) {
      int colorPressed = getPressedColor(context);
      int colorNormal = getNormalColor(context);
      StateListDrawable stateListDrawable = new StateListDrawable();
      // StateListDrawable uses the first state set that matches, so the pressed entry must come
      // before the empty catch-all set.
      stateListDrawable.addState(new int[]{16842919}, new ColorDrawable(colorPressed));
      stateListDrawable.addState(new int[0], new ColorDrawable(colorNormal));
      return stateListDrawable;
   }

   public static boolean isDateChanged(EditTextDate dateEdit, Bundle bundle) {
      // Reads the stored date under the empty key "".
      return isDateChangedIn(dateEdit, "", bundle);
   }

   public static void setKeyboardHidden(Activity activity) {
      activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
   }

   public static void hideKeyboard(Activity activity) {
      View currentFocus = activity.getCurrentFocus();
      if (currentFocus != null) {
         // Focus is cleared first, and the window token of the view that had it is then used to
         // hide the keyboard. Nothing happens when no view has focus.
         currentFocus.clearFocus();
         ((InputMethodManager)activity.getSystemService("input_method")).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
      }
   }

   private static boolean isBrazil(Context context) {
      int mcc = context.getResources().getConfiguration().mcc;
      // mcc 0 means the configuration has no mobile country code, so CountryDetector is asked and
      // "BR" or "076" counts. Otherwise only mcc 724 counts.
      if (mcc == 0) {
         CountryDetector detector = new CountryDetector();
         String countryCode = detector.getCountryCode(context);
         return StringUtils.areEqual(countryCode, "BR") || StringUtils.areEqual(countryCode, "076");
      } else {
         return mcc == 724;
      }
   }

   public static boolean isActivityGone(Activity activity) {
      return ErrorReporter.isActivityGone(activity);
   }

   public static boolean isContextActivityGone(Context context) {
      // Non-activity contexts count as not gone.
      if (context instanceof Activity) {
         return isActivityGone((Activity)context);
      }
      return false;
   }

   /**
    * Closes an editor: at once when nothing changed (true), else after the user agrees to lose the
    * changes (false while the question shows). message, yes and no are the question's texts;
    * canceled sets RESULT_CANCELED before closing.
    */
   public static boolean confirmExit(final Activity activity, boolean changed, int message, int yes, int no, final boolean canceled) {
      // One listener serves both the direct close and the dialog's positive button, so both paths
      // close the same way.
      DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            if (canceled) {
               activity.setResult(Activity.RESULT_CANCELED);
            }
            activity.finish();
         }
      };
      if (!changed) {
         // The listener ignores its arguments, so a null dialog is fine here.
         close.onClick(null, 0);
         return true;
      }
      new AlertDialog.Builder(activity).setTitle(activity.getTitle()).setIcon(getDialogIcon(activity)).setMessage(message).setPositiveButton(yes, close).setNegativeButton(no, null).show();
      return false;
   }

   public static void showOkCancelDialog(Context context, String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(context);
      // The cancel button is always present; a null cancelListener just closes the dialog.
      dialog.setTitle(title).setIcon(getDialogIcon(context)).setMessage(message).setPositiveButton(17039370, okListener).setNegativeButton(17039360, cancelListener).show();
   }

   public static void initLoader(AppCompatActivity activity, int id, Bundle args, LoaderManager.LoaderCallbacks callback) {
      // Always restarts with forceLoad, so the loader reloads even when data is cached.
      initOrRestartLoader(activity, id, args, callback, true);
   }

   public static Drawable getAlertIcon(Context context) {
      return getThemedIcon(context, R.drawable.icon_alert);
   }

   public static Drawable getDefaultIcon(Context context) {
      return getThemedIcon(context, R.drawable.icon_default);
   }

   public static Drawable getIconPrimary(Context context) {
      return getDefaultIcon(context);
   }

   public static String getFullName(Context context, EditText firstNameEdit, EditText lastNameEdit) {
      return formatName(context, firstNameEdit.getText().toString(), lastNameEdit.getText().toString());
   }

   public static int dpToPxRounded(Context context, float dp) {
      float scale = getDensity(context);
      // Uses the context's density and rounds half up. For example, 3 dp at density 1.5 gives 4.5
      // + 0.5 = 5.
      return roundedProduct(scale, dp);
   }

   public static void openOwnPlayStore(Context context) {
      String myPackage = context.getPackageName();
      openPlayStoreApp(context, myPackage);
   }

   public static void openPlayStoreApp(Context context, String packageName) {
      try {
         // A failed launch is reported rather than thrown.
         context.startActivity(createPlayStoreIntent(packageName));
      } catch (Exception e) {
         ErrorReporter.reportError(e, context);
      }
   }

   public static void setLocale(Activity act, String languageCode) {
      // An empty code maps to the system locale, so clearing the setting returns to the device
      // language.
      Locale myLocale = parseLocale(languageCode);
      Locale.setDefault(myLocale);
      Resources res = act.getBaseContext().getResources();
      DisplayMetrics dm = res.getDisplayMetrics();
      Configuration conf = res.getConfiguration();
      // API 17 and up also set the layout direction, so right-to-left languages flip the layout.
      if (Build.VERSION.SDK_INT >= 17) {
         conf.locale = myLocale;
         conf.setLayoutDirection(myLocale);
      } else {
         conf.locale = myLocale;
      }

      // Updates the base context's resources in place; views already inflated keep their old
      // strings until they are recreated.
      res.updateConfiguration(conf, dm);
   }

   public static String formatName(Context context, String firstName, String lastName) {
      // No middle name is passed, so the result is just first and last in the configured order.
      return formatFullName(context, firstName, (String)null, lastName);
   }

   public static long daysToSeconds(int days) {
      // The long literal makes the multiply happen in long, so large day counts cannot overflow
      // int. For example, 7 days give 604,800.
      return days * 86400L;
   }

   public static boolean bindTextOrHide(TextView textView, String text) {
      // Empty text sets visibility 8 and also clears the old text; otherwise visibility is 0 and
      // the text is set.
      if (StringUtils.isEmpty(text)) {
         textView.setVisibility(8);
         textView.setText("");
         return false;
      } else {
         textView.setVisibility(0);
         textView.setText(text);
         return true;
      }
   }

   public static boolean bindFormattedTextOrHide(TextView textView, String text, Context context, int labelRes) {
      if (StringUtils.isEmpty(text)) {
         textView.setVisibility(8);
         textView.setText("");
         return false;
      } else {
         textView.setVisibility(0);
         // The text is the argument of the labelRes format string.
         textView.setText(StringUtils.getFormattedString(context, labelRes, text));
         return true;
      }
   }

   public static void initOrRestartLoader(AppCompatActivity activity, int id, Bundle args, LoaderManager.LoaderCallbacks callback, boolean restart) {
      if (callback != null) {
         LoaderManager mgr = activity.getSupportLoaderManager();
         // Same restart logic as initFragmentLoader, but on the activity's support LoaderManager.
         if (mgr.hasRunningLoaders()) {
            mgr.destroyLoader(id);
         }

         if (restart) {
            mgr.restartLoader(id, args, callback).forceLoad();
         } else {
            mgr.restartLoader(id, args, callback);
         }
      }

   }

   public static void setupScreen(AppCompatActivity activity, int layoutRes, String title, boolean noElevation) {
      // The language goes first so both the layout and the title resolve in the saved locale.
      applySavedLanguage(activity);
      setupContentView(layoutRes, activity, noElevation);
      activity.setTitle(title);
   }

   public static boolean showCheckboxDialogIfNeeded(Context context, Drawable icon, int titleRes, String message, String checkboxKey, DialogInterface.OnClickListener okListener) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      // Returns false without a dialog once checkboxKey was set by an earlier tick.
      return preferences.getBoolean(checkboxKey, false) ? false : showCheckboxDialog(context, icon, titleRes, message, preferences, checkboxKey, okListener);
   }

   /**
    * Runs only on a fresh start, since a restored instance state returns false at once.
    * handleAppStart always runs first; after it, the weekly gate lets the rest through at most
    * once per key. Then come the backup prompt, each requested PromptType in the caller's order,
    * and finally the rate or review prompt. The first step that shows something ends the chain and
    * returns true. Relatorios has no case here and is skipped.
    */
   public static boolean showStartupPrompts(Activity activity, Bundle savedInstanceState, boolean isDedicatedApp, PromptType... promptTypes) {
      if (savedInstanceState != null) {
         return false;
      } else {
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
         if (handleAppStart(activity, preferences)) {
            return true;
         } else if (!isNewWeek(preferences)) {
            return false;
         } else if (showAskToEnableBackupPrompt(activity, preferences)) {
            return true;
         } else {
            for (PromptType promptType : promptTypes) {
               switch (promptType) {
               case Territory:
                  if (showTerritoriesPrompt(activity, preferences, promptType)) {
                     return true;
                  }
                  break;
               case WaterMeter:
                  if (showWaterPrompt(activity, preferences, promptType)) {
                     return true;
                  }
                  break;
               case MeetingSchedule:
                  if (showMeetingSchedulePrompt(activity, preferences, promptType)) {
                     return true;
                  }
                  break;
               case ServiceReports:
                  if (showServiceReportPrompt(activity, preferences, promptType)) {
                     return true;
                  }
                  break;
               case Toolmaps:
                  if (showToolmapsPrompt(activity, preferences, promptType)) {
                     return true;
                  }
                  break;
               case Secretary:
                  if (showSecretaryPrompt(activity, preferences, promptType)) {
                     return true;
                  }
               }
            }

            // isDedicatedApp picks the detailed 30-day rate prompt; otherwise the plain 22-day one
            // is used.
            return showReviewOrRatePrompt(activity, preferences, isDedicatedApp);
         }
      }
   }

   public static void setDialogKeyboardVisible(AlertDialog dialog) {
      Window window = dialog.getWindow();
      // A dialog not yet created can have no window, and then nothing is set.
      if (window != null) {
         window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      }

   }

   public static void launchForResult(Activity activity, Intent intent) {
      // Request code 0 is what comes back to onActivityResult.
      activity.startActivityForResult(intent, 0);
   }

   public static int roundedProduct(float ratio, float value) {
      // Adds 0.5 before truncating to round half up for non-negative results. For example, ratio
      // 2.0 and value 2.3 give 5.1, which becomes 5.
      return (int)(value * ratio + 0.5F);
   }

   public static int computeHashForDate(int field, DateUtils.CivilDate date, int hash) {
      return computeHashForDateWithTime(0L, field, date, hash);
   }

   public static int getPressedColor(Context context) {
      return resolveThemeAttr(context, R.attr.pressedColor);
   }

   public static void showTextDialogRes(String defaultText, int titleRes, int messageRes, Context context, int requestCode, OkCallback callback) {
      showTextDialog(defaultText, context.getString(titleRes), context.getString(messageRes), context, requestCode, callback);
   }

   public static void showTextDialog(String defaultText, String title, String message, Context context, int requestCode, OkCallback callback) {
      // Uses input type 8193 for the edit field.
      showInputTypeDialog(8193, defaultText, title, message, context, requestCode, callback);
   }

   public static int computeHashForDateWithTime(long time, int field, DateUtils.CivilDate date, int hash) {
      // Packs the date into decimal slots and adds hash unscaled. For example, year 2024, month 3,
      // day 15 and hash 0 give 24 × 100,000 + 3,000 + 150 = 2,403,150.
      int hashedDate = Math.abs(date.year - 2000) * 100000 + date.month * 1000 + date.day * 10 + hash;
      return mixHash(time, field + hashedDate);
   }

   public static long parseLongOrZero(String value) {
      // There is no decimal fallback, so "12.5" fails Long parsing and gives 0.
      if (StringUtils.isEmpty(value)) {
         return 0L;
      } else {
         try {
            return Long.valueOf(normalizeDecimal(value));
         } catch (Exception e) {
            return 0L;
         }
      }
   }

   public static int dpToPxInt(Context context, int dp) {
      float scale = getDensity(context);
      // Rounds half up like roundScaled. For example, 6 dp at density 2.75 gives 16.5 + 0.5 = 17.
      return roundScaled(scale, dp);
   }

   public static int getScreenWidthDp(Context context) {
      if (getSdkVersion() >= 13) {
         // From API 13 the configuration already holds the width in dp; older versions divide
         // pixels by density and truncate.
         return context.getResources().getConfiguration().screenWidthDp;
      }
      DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
      return (int)(displayMetrics.widthPixels / displayMetrics.density);
   }

   public static void showGroupDialogInflated(String name, long id, Activity activity, String title, GroupCreateListener listener) {
      // Inflates the group_dialog layout, which must hold the name, label and searchButton views
      // that showGroupDialogWithView looks up.
      View dialogLayout = inflateLayout(activity, R.layout.group_dialog);
      showGroupDialogWithView(name, id, activity, title, dialogLayout, listener);
   }

   public static boolean bindDateOrHide(TextView textView, DateUtils.CivilDate date, Context context, int labelRes) {
      // An empty date hides the view and clears its text; otherwise the date is formatted with the
      // labelRes format.
      if (date.isEmpty()) {
         textView.setVisibility(8);
         textView.setText("");
         return false;
      } else {
         textView.setVisibility(0);
         textView.setText(date.formatWithLabel(context, labelRes));
         return true;
      }
   }

   public static void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
      // No cancel listener is passed, so Cancel just closes the dialog.
      showOkCancelDialog(context, title, message, okListener, (DialogInterface.OnClickListener)null);
   }

   public static void showNewGroupDialogRes(Activity activity, int nocategory, GroupCreateListener listener) {
      // -2 opens the dialog in new-group mode with an empty name.
      showGroupDialogInflated("", -2L, activity, activity.getString(nocategory), listener);
   }

   public static boolean ensurePermissions(Activity activity, int requestCode, String... permissions) {
      // Requests are made from the activity, so results arrive in its onRequestPermissionsResult.
      return requestPermissionsIfNeeded(activity, (PreferenceFragment)null, (Fragment)null, requestCode, permissions);
   }

   public static boolean ensurePermissionsForFragment(Activity activity, Fragment fragment, int requestCode, String... permissions) {
      return requestPermissionsIfNeeded(activity, (PreferenceFragment)null, fragment, requestCode, permissions);
   }

   // Returns true when all permissions are already granted; otherwise requests the missing ones (unless requestCode is -1).
   private static boolean requestPermissionsIfNeeded(Activity activity, PreferenceFragment preferenceFragment, Fragment fragment, int requestCode, String... permissions) {
      // Below API 23 permissions are granted at install, so true is returned without a check.
      if (Build.VERSION.SDK_INT >= 23) {
         List<String> missing = new ArrayList<>();
         for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != 0) {
               missing.add(permission);
            }
         }

         if (!missing.isEmpty()) {
            if (requestCode != -1) {
               // A request code of -1 only checks: nothing is requested and the missing
               // permissions just give false.
               boolean showRationale = false;
               for (String permission : missing) {
                  if (activity.shouldShowRequestPermissionRationale(permission)) {
                     showRationale = true;
                  }
               }

               // One rationale toast covers all missing permissions when the system flags any of
               // them.
               if (showRationale) {
                  ErrorReporter.showToast(activity, R.string.permissionRationale);
               }

               String[] toRequest = missing.toArray(new String[0]);
               // The request goes through the first component given, in the order
               // PreferenceFragment, Fragment, Activity, and that component receives the result.
               if (preferenceFragment != null) {
                  preferenceFragment.requestPermissions(toRequest, requestCode);
               } else if (fragment != null) {
                  fragment.requestPermissions(toRequest, requestCode);
               } else {
                  activity.requestPermissions(toRequest, requestCode);
               }
            }

            return false;
         }
      }

      return true;
   }

   private static void saveTimestamp(Activity activity, String timeKey, int daysFromNow) {
      try {
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
         // Stores the due time itself, not the time of the click. getStoredTimestamp then prefers
         // this value over the install-based default.
         long unixTime = DateUtils.currentUnixTime() + daysToSeconds(daysFromNow);
         preferences.edit().putLong(timeKey, unixTime).apply();
      } catch (Exception e) {
         ErrorReporter.reportActivityError(e, activity);
      }

   }

   public static void showGroupDialog(String defaultName, long groupId, Activity activity, int editTitle, int newTitle, View view, GroupCreateListener listener) {
      // -2 picks the new-group title; any other id picks the edit title.
      String title = activity.getString(groupId == -2L ? newTitle : editTitle);
      showGroupDialogWithView(defaultName, groupId, activity, title, view, listener);
   }

   public static PendingIntent getBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags) {
      // Gets the same immutable flag as getActivityPendingIntent on API 23 and up.
      return PendingIntent.getBroadcast(context, requestCode, intent, withImmutableFlag(flags));
   }

   public static void showDefaultTextDialogRes(String defaultText, int titleRes, int messageRes, Context context, int requestCode, OkCallback callback) {
      showDefaultTextDialog(defaultText, context.getString(titleRes), context.getString(messageRes), context, requestCode, callback);
   }

   private static boolean showServiceReportPrompt(Activity activity, SharedPreferences preferences, PromptType promptType) {
      // First due 35 days after install, then 7 days after each postponement.
      return showPromptIfDue(activity, preferences, promptType, "ServiceReportLastTime", "ServiceReport", R.string.serviceReportMessage, 35, 7, "com.service.reports");
   }

   public static boolean requestWriteStoragePermission(Activity activity, int requestCode) {
      // From API 30 nothing is requested and true is returned.
      return isBeforeAndroid11() ? ensurePermissions(activity, requestCode, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}) : true;
   }

   public static boolean requestInAppReview(final Activity activity) {
      try {
         // Returns true once the review request is started; the review UI opens later and only if
         // that request succeeds.
         if (isReviewSupported(activity)) {
            final ReviewManager manager = ReviewManagerFactory.create(activity);
            manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
               public void onComplete(Task<ReviewInfo> task) {
                  if (task.isSuccessful()) {
                     ReviewInfo reviewInfo = task.getResult();
                     // The outcome of the review flow is not observed, because Play does not say
                     // whether a review was left.
                     manager.launchReviewFlow(activity, reviewInfo);
                  }

               }
            });
            return true;
         }
      } catch (Exception e) {
         ErrorReporter.reportActivityError(e, activity);
      }

      return false;
   }

   private static boolean showToolmapsPrompt(Activity activity, SharedPreferences preferences, PromptType promptType) {
      // First due 95 days after install, then 7 days after each postponement.
      return showPromptIfDue(activity, preferences, promptType, "ToolmapsLastTime", "Toolmaps", R.string.toolmapsMessage, 95, 7, "com.service.fullscreenmaps");
   }

   public static void showMessageDialogRes(Context context, String message, int messageRes, DialogInterface.OnClickListener okListener) {
      // The first string becomes the title, and the messageRes text becomes the body.
      showMessageDialog(context, message, context.getString(messageRes), okListener);
   }

   public static void showDefaultTextDialog(String defaultText, String title, String message, Context context, int requestCode, OkCallback callback) {
      int inputType = getTextInputType();
      // Uses the input type from getTextInputType.
      showInputTypeDialog(inputType, defaultText, title, message, context, requestCode, callback);
   }

   public static void setElevationCompat(View view, float elevation) {
      if (Build.VERSION.SDK_INT >= 21) {
         view.setElevation(elevation);
      }

   }

   public static Drawable getDialogIcon(Context context) {
      return getThemedIcon(context, R.drawable.icon_dialog);
   }

   public static void showEditDialogWithView(Drawable icon, View view, final EditText editText, String defaultText, String title, String message, final Context context, final int requestCode, final OkCallback callback) {
      // The label view is optional; a layout without R.id.label just shows no message.
      TextView textView = (TextView)view.findViewById(R.id.label);
      if (textView != null) {
         textView.setText(StringUtils.toDisplayText(context, message));
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(title).setView(view).setCancelable(false).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // OK hands the text, together with the caller's requestCode, to the callback; Cancel
            // reports nothing, and the dialog cannot be dismissed by back or outside taps.
            String value = editText.getText().toString();
            callback.onOkClicked(requestCode, value);
         }
      }).setNegativeButton(17039360, (DialogInterface.OnClickListener)null);
      if (icon != null) {
         builder.setIcon(icon);
      }

      // The keyboard decision is made before defaultText is written, so a freshly created empty
      // field always opens with the keyboard.
      showDialogWithSoftInput(builder, editText);
      // The text is set after show() so the field is on screen and setTextIfShown accepts it.
      setTextIfShown(editText, defaultText);
   }

   public static void showEditDialog(View view, EditText editText, String defaultText, String title, String message, Context context, int requestCode, OkCallback callback) {
      showEditDialogWithView((Drawable)null, view, editText, defaultText, title, message, context, requestCode, callback);
   }

   public static void showGroupDialogWithView(String name, final long id, final Activity activity, String title, final View view, final GroupCreateListener listener) {
      // -2 marks a new group: it gets an empty name, the keyboard and no delete button.
      final boolean newGroup = id == -2L;
      final TextView nameEdit = (TextView)view.findViewById(R.id.name);
      TextView textView = (TextView)view.findViewById(R.id.label);
      if (textView != null) {
         textView.setText(activity.getString(R.string.nameLabel).concat(":"));
      }

      nameEdit.setText(name);
      AlertDialog.Builder builder = (new AlertDialog.Builder(activity)).setTitle(title).setView(view).setCancelable(false).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            String newName = nameEdit.getText().toString();
            if (newGroup) {
               // New groups go to onNewGroup. Edits reach onEditGroup only through a
               // GroupEditListener, so a plain GroupCreateListener ignores OK on an existing group
               // apart from the refresh.
               listener.onNewGroup(newName, view);
            } else if (listener instanceof GroupEditListener) {
               ((GroupEditListener)listener).onEditGroup(id, newName, view);
            }

            // The activity refreshes after either path, so lists reflect the new or renamed group.
            CommonHelper.refreshIfRefreshable(activity);
         }
      }).setNegativeButton(17039360, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            if (listener instanceof GroupEditListener) {
               ((GroupEditListener)listener).onCancel();
            }

         }
      });
      if (!newGroup) {
         // The delete label is the deleteItem format filled with an empty string.
         builder.setNeutralButton(activity.getResources().getString(R.string.deleteItem, ""), new GroupDeleteListener(activity, name, listener, id));
      }

      final AlertDialog dialog = builder.create();
      if (newGroup) {
         setDialogKeyboardVisible(dialog);
         nameEdit.requestFocus();
      }

      // The dialog is shown before the search button is wired, since the click handler may cancel
      // it.
      dialog.show();
      ImageButton searchButton = (ImageButton)view.findViewById(R.id.searchButton);
      if (listener instanceof GroupSearchListener) {
         searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               ((GroupSearchListener)listener).onSearchClick(id);
               // For an existing group, searching also closes the dialog; a new-group dialog stays
               // open.
               if (!newGroup && dialog != null) {
                  dialog.cancel();
               }

            }
         });
      } else {
         // The search button is hidden unless the listener can handle searches.
         searchButton.setVisibility(8);
      }

   }

   public static String getFormattedString(Context context, int formatRes, String arg) {
      return StringUtils.getFormattedString(context, formatRes, arg);
   }

   /**
    * The label text of labelRes; the use of the item is logged under eventName with its icon and id.
    */
   public static String logEventAndReturn(Context context, String eventName, int labelRes, int iconRes, int itemId) {
      Log.i("Event", eventName + " item " + itemId + " icon " + iconRes);
      return context.getString(labelRes);
   }

   public static String formatColoredTextFromRes(Context context, int textRes, String color) {
      String text = context.getString(textRes);
      return wrapInFontColor(text, color);
   }

   public static String wrapInFontColor(String text, String color) {
      // The text is inserted as given. For example, "Hi" with "#336699" gives <font
      // color="#336699">Hi</font>.
      return "<font color=\"" + color + "\">" + text + "</font>";
   }

   public static int roundScaled(float scale, int value) {
      // For example, scale 1.5 and value 3 give 4.5 + 0.5 = 5.
      return (int)((float)value * scale + 0.5F);
   }

   public static String showNotification(Context context, String text, int category, int type, int id) {
      NotificationHelper.Builder entry = NotificationHelper.create(context, category, type, text, AppSettings.getNotificationSettings(context));
      // When NotificationHelper.create returns null nothing is posted, but the text is still
      // returned.
      if (entry != null) {
         // mixHash with time 0 adds nothing, so the notification id equals id.
         entry.show(context, mixHash(0L, id));
      }

      return text;
   }

   public static String formatFullName(Context context, String firstName, String middleName, String lastName) {
      StringBuilder name = new StringBuilder();
      // Parts are joined in the configured order. Empty parts are skipped, a space is added only
      // before a present part, and trim removes the leading space left when the first part is
      // missing. For example, last "B", no middle and first "A" give "B A" in last-name-first
      // order.
      if (BaseDatabase.isLastNameFirst(context)) {
         if (!StringUtils.isEmpty(lastName)) {
            name.append(lastName);
         }

         if (!StringUtils.isEmpty(middleName)) {
            name.append(" ");
            name.append(middleName);
         }

         if (!StringUtils.isEmpty(firstName)) {
            name.append(" ");
            name.append(firstName);
         }
      } else {
         if (!StringUtils.isEmpty(firstName)) {
            name.append(firstName);
         }

         if (!StringUtils.isEmpty(middleName)) {
            name.append(" ");
            name.append(middleName);
         }

         if (!StringUtils.isEmpty(lastName)) {
            name.append(" ");
            name.append(lastName);
         }
      }

      return name.toString().trim();
   }

   public static double parseDoubleFromText(EditText editText) {
      // Goes through normalizeDecimal, so "1.234,5" gives 1234.5, and empty text gives 0.0.
      return parseDoubleOrZero(editText.getText().toString());
   }

   public static void showBackgroundAppsDialog(Context context) {
      showBackgroundAppsDialogListener(context, (DialogInterface.OnClickListener)null);
   }

   public static boolean showBackgroundAppsDialogListener(Context context, DialogInterface.OnClickListener listener) {
      return showBackgroundAppsDialogTitle(context, R.string.backgroundAppsTitle, listener);
   }

   public static boolean showBackgroundAppsDialogTitle(Context context, int titleRes, DialogInterface.OnClickListener listener) {
      // The general variant, not the app-specific one, with the backgroundAppsMessage text.
      return showBackgroundAppsPrompt(context, titleRes, R.string.backgroundAppsMessage, false, listener);
   }

   public static boolean hasPermission(Context context, String permission) {
      // Checks the app's own package through PackageManager; 0 means granted.
      return context.getPackageManager().checkPermission(permission, context.getPackageName()) == 0;
   }

   public static boolean copyToClipboard(Context context, String label, String text) {
      try {
         // Empty text copies nothing and returns false.
         if (!StringUtils.isEmpty(text)) {
            ClipboardManager clipboard = (ClipboardManager)context.getSystemService("clipboard");
            if (clipboard != null) {
               ClipData data = ClipData.newPlainText(label, text);
               int sdk = Build.VERSION.SDK_INT;
               // API 24 and up attach the IS_SENSITIVE extra to the clip description.
               if (sdk >= 24) {
                  PersistableBundle extras = new PersistableBundle();
                  extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                  data.getDescription().setExtras(extras);
               }

               clipboard.setPrimaryClip(data);
               // Android 13+ shows its own confirmation.
               if (sdk <= 32) {
                  ErrorReporter.showToast(context, R.string.copiedToClipboard);
               }

               // True means the clip was set; a missing clipboard service or an exception gives
               // false.
               return true;
            }
         }
      } catch (Exception e) {
         ErrorReporter.reportError(e, context);
      }

      return false;
   }

   public static int checkedToInt(CheckBox checkBox) {
      return booleanToInt(checkBox.isChecked());
   }

   public static int checkedValue(CheckBox checkBox) {
      return checkedToInt(checkBox);
   }

   public static int getCheckedValue(CheckBox checkBox) {
      return checkedToInt(checkBox);
   }

   public static Locale parseLocale(String langValue) {
      Locale myLocale;
      // An empty value means the system locale. "pt_BR" splits into language and country, "pt"
      // gives a language-only locale, and parts after the second are ignored.
      if ("".equals(langValue)) {
         myLocale = getSystemLocale();
      } else {
         String[] parts = langValue.split("_");
         if (parts.length > 1) {
            myLocale = new Locale(parts[0], parts[1]);
         } else {
            myLocale = new Locale(langValue);
         }
      }

      return myLocale;
   }

   public static String urlEncode(String value) {
      try {
         // URLEncoder turns spaces into "+" and escapes reserved characters: "a b&c" gives
         // "a+b%26c". On failure the input is returned unchanged.
         value = URLEncoder.encode(value, "utf-8");
      } catch (UnsupportedEncodingException e) {
         ErrorReporter.logException(e);
      }

      return value;
   }

   public static void prepareActivity(Activity activity) {
      // Intentionally empty.
   }

   public static void showInputTypeDialog(int inputTypeFlags, String defaultText, String title, String message, Context context, int requestCode, OkCallback callback) {
      // No icon is passed, so the dialog shows none.
      showInputTypeDialogWithIcon((Drawable)null, inputTypeFlags, defaultText, title, message, context, requestCode, callback);
   }

   public static void showInputTypeDialogWithIcon(Drawable icon, int inputType, String defaultText, String title, String message, Context context, int requestCode, OkCallback callback) {
      // A new EditText is built for each dialog, so the field starts empty and the keyboard is
      // shown.
      EditText editText = new EditText(context);
      editText.setInputType(inputType);
      View view = wrapInLayout(editText, context);
      showEditDialogWithView(icon, view, editText, defaultText, title, message, context, requestCode, callback);
   }

   /**
    * Callback taking the view whose state changed.
    */
   public interface ViewCallback {
      void onChanged(View view);
   }

   /**
    * Implemented by activities that can show a review request; onActivityResultHandled and
    * requestReviewIfEligible test for it with instanceof.
    */
   public interface ReviewPrompt {
      void showReviewPrompt();
   }

   /**
    * Activities implementing this are refreshed after a group is created or edited.
    */
   public interface Refreshable {
      void refresh();
   }

   /**
    * Gets the entered text together with the requestCode the dialog was opened with.
    */
   public interface OkCallback {
      void onOkClicked(int requestCode, String value);
   }

   /**
    * The richest listener level; showGroupDialogWithView shows the search button only for this
    * type.
    */
   public interface GroupSearchListener extends GroupEditListener {
      void onSearchClick(long id);
   }

   /**
    * Adds editing, deleting and cancel callbacks; showGroupDialogWithView calls these only when
    * the listener is of this type.
    */
   public interface GroupEditListener extends GroupCreateListener {
      boolean onDeleteGroup(long id);

      boolean onEditGroup(long id, String name, View view);

      void onCancel();
   }

   /**
    * The base listener; every group dialog needs at least this to create a group.
    */
   public interface GroupCreateListener {
      long onNewGroup(String name, View view);
   }

   /**
    * Hooks for creating, checking the upgrade of and downgrading an SQLiteDatabase.
    */
   public interface DatabaseCallback {
      void onCreateDb(SQLiteDatabase db);

      boolean needsUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

      void onDowngradeDb(SQLiteDatabase db, int version);
   }

   /**
    * Holds a group choice where the id also encodes special cases: 0 is no group, -2 a new group
    * and -3 all groups; any other id is a real group. name is what toString shows, and title is
    * kept separately.
    */
   public static class GroupItem {
      public long id;
      private String name;
      private String title;
      /**
       * Defaults to unchecked unless a constructor or setChecked says otherwise.
       */
      private boolean checked = false;

      public GroupItem(String name) {
         // Uses id 1 with the name also as title.
         this(1L, name, name);
      }

      public boolean isChecked() {
         return this.checked;
      }

      /**
       * Supplies arguments in the order appendFilterClause writes its placeholders. For example,
       * id 7 gives ["0", "7"] for " AND g.Disabled=? AND g.idGroup=?". No group gives ["0"] with
       * "Is Null", and all groups gives ["1"] with only the Disabled test.
       */
      public void addParams(List params) {
         if (this.isAllGroups()) {
            params.add(CommonHelper.booleanToString(true));
         } else {
            params.add(CommonHelper.booleanToString(false));
         }

         if (this.hasGroup()) {
            params.add(String.valueOf(this.id));
         }

      }

      public boolean isNoGroup() {
         return this.id == 0L;
      }

      public long getSafeId() {
         // Special ids map to 0, so only a real group's id comes through.
         return !this.isNewGroup() && !this.isNoGroup() && !this.isAllGroups() ? this.id : 0L;
      }

      /**
       * Name and title stay null, so toString returns null.
       */
      public GroupItem(long id) {
         this.id = id;
      }

      public GroupItem(long id, String name) {
         this(id, name, name);
      }

      public GroupItem(long id, String name, boolean checked) {
         this(id, name, name);
         this.checked = checked;
      }

      public GroupItem(long id, String name, String title) {
         this.id = id;
         this.name = name;
         this.title = title;
      }

      public void setTitle2(String title) {
         // Changes only the title; toString keeps showing the name.
         this.title = title;
      }

      public boolean hasGroup() {
         // True only for an id other than 0, -2 and -3.
         return !this.isNoGroup() && !this.isNewGroup() && !this.isAllGroups();
      }

      public String getTitle() {
         return this.title;
      }

      public GroupItem(long id, String name, String title, boolean checked) {
         this(id, name, title);
         this.checked = checked;
      }

      public void setChecked(boolean isChecked) {
         this.checked = isChecked;
      }

      public boolean isNewGroup() {
         return this.id == -2L;
      }

      public boolean isAllGroups() {
         return this.id == -3L;
      }

      public void setTitleAndName(String title, String name) {
         this.title = title;
         this.name = name;
      }

      /**
       * Always adds the Disabled placeholder. No group adds an "Is Null" test on filterField, and
       * a real group adds a second placeholder. New and all-groups add nothing more, so their
       * queries match every group.
       */
      public void appendFilterClause(StringBuilder builder, String filterPrefix, String filterField) {
         builder.append(" AND ");
         builder.append(filterPrefix);
         builder.append(".");
         builder.append("Disabled");
         builder.append("=?");
         if (this.isNoGroup()) {
            builder.append(" AND ");
            builder.append(filterPrefix);
            builder.append(".");
            builder.append(filterField);
            builder.append(" Is Null");
         } else if (!this.isNewGroup() && !this.isAllGroups()) {
            builder.append(" AND ");
            builder.append(filterPrefix);
            builder.append(".");
            builder.append(filterField);
            builder.append("=?");
         }

      }

      public void appendGroupFilter(StringBuilder builder, String groupTable) {
         // Filters on the idGroup column of the given table alias.
         this.appendFilterClause(builder, groupTable, "idGroup");
      }

      @Override
      public String toString() {
         // Adapters display the name, not the title.
         return this.name;
      }
   }

   /**
    * Lets BackupCheckTask ask whether the activity is on screen before it shows its toast.
    */
   public interface VisibilityCheck {
      boolean isVisible();
   }

   /**
    * Holds the activity only weakly, so a running task does not keep a closed activity in memory.
    * doInBackground delegates to runCheck, and onPostExecute to showResult on the main thread.
    */
   private static class BackupCheckTask extends AsyncTask<Void, Integer, Boolean> {
      private final WeakReference<Activity> activityRef;

      public BackupCheckTask(Activity activity) {
         this.activityRef = new WeakReference<>(activity);
      }

      protected Boolean runCheck(Void... params) {
         if (this.activityRef != null) {
            Activity activity = this.activityRef.get();
            if (activity != null) {
               // Opens the database through AppApplication, runs upgradeDatabase and closes the
               // helper in finally, even when the upgrade throws.
               BaseDatabase database = ((AppApplication)activity.getApplicationContext()).openDatabase(activity, false);

               try {
                  return database.upgradeDatabase();
               } catch (Exception e) {
                  ErrorReporter.reportActivityError(e, activity);
               } finally {
                  database.closeHelper();
               }
            }
         }

         // FALSE comes back when the activity is gone or the upgrade threw.
         return Boolean.FALSE;
      }

      protected void showResult(Boolean result) {
         if (this.activityRef != null) {
            Activity activity = this.activityRef.get();
            if (activity == null) {
               return;
            }

            // A VisibilityCheck activity gets the toast while it reports itself visible. Otherwise
            // the toast needs API 17 or later and an activity not yet destroyed.
            if (activity instanceof VisibilityCheck && ((VisibilityCheck)activity).isVisible()) {
               ErrorReporter.showToast(activity, R.string.taskCompleted);
            } else if (Build.VERSION.SDK_INT >= 17 && !activity.isDestroyed()) {
               ErrorReporter.showToast(activity, R.string.taskCompleted);
            }
         }

      }

      @Override
      protected void onPostExecute(Boolean result) {
         this.showResult(result);
      }

      @Override
      protected Boolean doInBackground(Void... params) {
         return this.runCheck(params);
      }
   }

   /**
    * showStartupPrompts checks the types in the order the caller passes them; createPromptView
    * maps each type to its icon and color.
    */
   public static enum PromptType {
      Territory,
      WaterMeter,
      MeetingSchedule,
      ServiceReports,
      Toolmaps,
      Secretary,
      Relatorios;
   }

   /**
    * No-argument callback that showOnceDialogWithCallback runs at once or after OK.
    */
   public interface ActionCallback {
      void run();
   }
}
