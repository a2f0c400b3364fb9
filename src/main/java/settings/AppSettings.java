package settings;

import android.app.NotificationChannel;
import android.content.Context;

import core.AppApplication;

import notification.NotificationHelper;

/**
 * The app's notification settings: its notification channel, which the user adjusts in the
 * system settings.
 */
public class AppSettings {
	/**
	 * The channel named by AppApplication.getNotificationChannelId, registered under the app's
	 * label.
	 */
	public static NotificationChannel getNotificationSettings(Context context) {
		AppApplication application = (AppApplication) context.getApplicationContext();
		return NotificationHelper.createChannel(context, application.getNotificationChannelId(), application.getApplicationInfo().labelRes);
	}
}
