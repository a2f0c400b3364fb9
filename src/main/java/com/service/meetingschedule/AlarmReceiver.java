package com.service.meetingschedule;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import app.db.BaseDatabase;
import app.export.FileExportUtils;
import util.ErrorReporter;

/**
 * Posts the weekly reminder of the speakers invited for the current week, on the alarm that
 * GeneralPreference.scheduleNotificationReminder sets, and answers a sibling app's ordered
 * broadcast "com.service.import" (ImportPreferenceBase.callImport) with a readable copy of this
 * app's database.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String ACTION_IMPORT = "com.service.import";
	/**
	 * Request code of the alarm's PendingIntent and id of its notification.
	 */
	private static final int REMINDER_ID = 4711;

	/**
	 * The alarm's PendingIntent; with FLAG_NO_CREATE, null when no alarm is set.
	 */
	public static PendingIntent findPendingIntent(Context context, int flags) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		return CommonHelper.getBroadcastPendingIntent(context, REMINDER_ID, intent, flags);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_IMPORT.equals(intent.getAction()))
			answerImport(context, intent.getStringExtra("fromPackage"));
		else
			showReminder(context);
	}

	/**
	 * The result data is the content Uri of the copy, readable by the asking package. Without a
	 * copy the result stays empty and the sibling app reports the failed import.
	 */
	private void answerImport(Context context, String fromPackage) {
		try {
			File database = BaseDatabase.getDatabaseFile(context);
			File copy = new File(context.getCacheDir(), database.getName());
			if (FileExportUtils.copyFile(database, copy, context, false)) {
				Uri uri = FileExportUtils.getFileProviderUri(context, copy);
				context.grantUriPermission(fromPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				setResultData(uri.toString());
			}
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
		}
	}

	/**
	 * Lists the invited speakers whose invitation dates fall in the current week; a week without
	 * invitations posts nothing.
	 */
	private void showReminder(Context context) {
		ScheduleDatabase db = new ScheduleDatabase(context, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getInvitationDates(DateUtils.startOfWeek(DateUtils.today()));
			// One row per invitation date, so a speaker invited for two dates of the week comes twice.
			Set<String> names = new LinkedHashSet<>();
			if (cursor != null && cursor.moveToFirst()) {
				int indexName = cursor.getColumnIndexOrThrow("StudentName");
				do {
					if (!cursor.isNull(indexName))
						names.add(cursor.getString(indexName));
				} while (cursor.moveToNext());
			}
			if (!names.isEmpty())
				CommonHelper.showNotification(context, TextUtils.join(", ", names), R.string.reminderInvitationsTitle,
						R.drawable.ic_speaker, REMINDER_ID);
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}
}
