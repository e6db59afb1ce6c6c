/*
 * Builds and posts a single high-priority notification under a fixed ID, creating its channel
 * first on Android O and later. showNotification cancels whatever is showing under that ID, builds
 * a big-text notification with buildNotification and posts it, so each call replaces the previous
 * one. cancelNotification removes a notification by any ID.
 */
package com.brirazo.dashcam.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper {

	/**
	 * One fixed channel ID serves every notification built here, so all of them share that channel
	 * and its settings.
	 */
	private static final String CHANNEL_ID = "VERBOSE_NOTIFICATION";

	private static final CharSequence channelName = "Notifications";
	private static String channelDescription = "Shows notifications whenever new FW is available";

	/**
	 * Used as the ID for both cancelling and posting, so at most one notification from this helper
	 * shows at a time.
	 */
	public static int NOTIFICATION_ID = 2350;

	public static NotificationCompat.Builder buildNotification(Context context, int smallIconResId, int largeIconResId, String titleText, String shortText, String longText, boolean isBigStyle, Intent targetIntent) {

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Building also removes any notification already shown under the fixed ID, even if the
		// caller never posts the result.
		mNotificationManager.cancel(NOTIFICATION_ID);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose ID already exists does not change its importance, so later
			// edits to these settings do not reach devices that already have the channel.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription(channelDescription);
			channel.setShowBadge(true);
			mNotificationManager.createNotificationChannel(channel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
		builder = builder.setContentTitle(titleText);
		builder = builder.setContentText(shortText);

		// Both branches set public visibility, so the full content shows on the lock screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = builder.setVisibility(Notification.VISIBILITY_PUBLIC) ;                 //for 5.0 public
		} else {
			builder = builder.setVisibility(Notification.VISIBILITY_PUBLIC); //for 4.4
		}

		// Priority and defaults govern behaviour below O; from O on, the channel importance does.
		builder = builder.setPriority(Notification.PRIORITY_HIGH);
		builder = builder.setDefaults(Notification.DEFAULT_ALL);
		builder = builder.setOngoing(false);
		// Tapping the notification dismisses it.
		builder = builder.setAutoCancel(true);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder = builder.setSmallIcon(smallIconResId);		//for 5.0. must use only alpha images
		else{
			builder = builder.setSmallIcon(smallIconResId);		//for 4.4 OK
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = builder.setColor(androidx.core.content.ContextCompat.getColor(context, android.R.color.transparent));
		}

		// A largeIconResId of 0 means no large icon, and a null longText becomes empty so the
		// expanded view still gets text.
		if(isBigStyle) {
			if(largeIconResId != 0) {
				Bitmap icon = BitmapFactory.decodeResource(context.getResources(), largeIconResId);
				builder = builder.setLargeIcon(icon);
			}

			if(longText == null) longText = "";
			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.bigText(longText);
			builder = builder.setStyle(bigStyle);
		}

		if(targetIntent != null) {
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// The target's declared parent activities go on the back stack, so Back from the
			// target leads to them.
			stackBuilder.addNextIntentWithParentStack(targetIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls,
			// replacing its extras with those of the newest targetIntent.
			builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		return builder;
	}

	public static void cancelNotification(Context context, int notificationId) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

	/**
	 * Always uses the big-text style.
	 */
	public static void showNotification(Context context, int smallIconResId, int largeIconResId, String titleText, String shortText, String longText, Intent targetIntent) {
		cancelNotification(context, NOTIFICATION_ID);

		// Get an instance of the NotificationManager service
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

		// Build the notification and notify it using notification manager.
		NotificationCompat.Builder builderFW = buildNotification(context, smallIconResId, largeIconResId, titleText, shortText, longText, true, targetIntent);
		Notification notificationFW = builderFW.build();
		notificationManager.notify(NOTIFICATION_ID, notificationFW);
	}
}
