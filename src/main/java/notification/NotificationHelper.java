package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Notifications on top of NotificationCompat. Channels exist from API 26 on; below it the channel
 * arguments are null and ignored.
 */
public class NotificationHelper {

	/**
	 * Registers the channel (or updates its name) and returns it; null below API 26.
	 */
	public static NotificationChannel createChannel(Context context, String id, int nameRes) {
		if (Build.VERSION.SDK_INT < 26)
			return null;
		NotificationChannel channel = new NotificationChannel(id, context.getString(nameRes), NotificationManager.IMPORTANCE_DEFAULT);
		NotificationManagerCompat.from(context).createNotificationChannel(channel);
		return channel;
	}

	/**
	 * A notification titled with titleRes and showing iconRes, or null when the user turned off the
	 * app's notifications or the channel.
	 */
	public static Builder create(Context context, int titleRes, int iconRes, String text, NotificationChannel channel) {
		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		if (!manager.areNotificationsEnabled())
			return null;
		if (channel != null && Build.VERSION.SDK_INT >= 26) {
			NotificationChannel current = manager.getNotificationChannel(channel.getId());
			if (current != null && current.getImportance() == NotificationManager.IMPORTANCE_NONE)
				return null;
		}
		return new Builder(context, channel).setTitle(context.getString(titleRes)).setText(text).setSmallIcon(iconRes);
	}

	public static class Action extends NotificationCompat.Action {
		public Action(int icon, String title, PendingIntent intent) {
			super(icon, title, intent);
		}
	}

	public static class Builder {
		private final NotificationCompat.Builder builder;

		public Builder(Context context, NotificationChannel channel) {
			builder = new NotificationCompat.Builder(context, channel == null ? null : channel.getId());
		}

		public Builder setTitle(String title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setText(String text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setTicker(String text) {
			builder.setTicker(text);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setColor(int color) {
			builder.setColor(color);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder addAction(Action action) {
			builder.addAction(action);
			return this;
		}

		public Builder setCategory(String category) {
			builder.setCategory(category);
			return this;
		}

		/**
		 * The long text shown when the notification is expanded.
		 */
		public Builder setBigText(String text) {
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
			return this;
		}

		public Builder setWhen(long time) {
			builder.setWhen(time);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		/**
		 * Posts the notification under id, replacing one already shown with that id.
		 */
		public void show(Context context, int id) {
			NotificationManagerCompat.from(context).notify(id, builder.build());
		}
	}
}
