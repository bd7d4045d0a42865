/*
 * Turns a broadcast carrying id, kind, title, body and an int code into a shown notification whose
 * tap opens NotifyOpenActivity with the id and kind. The code serves as the notification id, and
 * with 1000 added it is the request code of the tap PendingIntent.
 */
package com.jalsavan.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// Fires at the scheduled instant: builds and shows the local notification.
public class NotifyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String id = intent.getStringExtra("id");
		String kind = intent.getStringExtra("kind");
		String title = intent.getStringExtra("title");
		String body = intent.getStringExtra("body");
		// If any of the four text extras is missing, the broadcast is dropped and nothing is
		// shown.
		if (id == null || kind == null || title == null || body == null) {
			return;
		}
		PocketfulNotify.ensureChannel(context);

		// Tap -> NotifyOpenActivity, which records the marker and opens the app.
		Intent open = new Intent(context, NotifyOpenActivity.class)
				.putExtra("id", id)
				.putExtra("kind", kind)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
		// A missing code defaults to 0, so code 3 gives tap request code 1003. FLAG_UPDATE_CURRENT
		// makes a later intent with the same code replace the extras of the earlier one.
		int code = intent.getIntExtra("code", 0);
		PendingIntent contentIntent = PendingIntent.getActivity(context, code + 1000,
				open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, PocketfulNotify.CHANNEL)
				: new Notification.Builder(context);
		builder.setContentTitle(title)
				.setContentText(body)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setSmallIcon(context.getApplicationInfo().icon);
		try {
			// Notifying with a code already in use replaces the notification shown under that
			// code.
			context.getSystemService(NotificationManager.class).notify(code, builder.build());
		} catch (SecurityException ignored) {
			// Notification permission not granted.
		}
	}
}
