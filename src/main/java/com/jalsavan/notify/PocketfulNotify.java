package com.jalsavan.notify;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;

// Godot plugin that schedules and cancels reminder notifications via
// AlarmManager; the number of armed alarms is kept in SharedPreferences.
public class PocketfulNotify extends GodotPlugin {
	static final String CHANNEL = "pocketful";
	static final String PREFS = "pocketful_notify";
	static final String OPENED = "pocketful_notify_opened.json";
	static final int MAX_ITEMS = 32;

	public PocketfulNotify(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "PocketfulNotify";
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// Creates the notification channel (default importance) with a Chinese
	// label on Chinese locales, English otherwise.
	static void ensureChannel(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager.getNotificationChannel(CHANNEL) == null) {
			boolean zh = context.getResources().getConfiguration().getLocales().get(0)
					.getLanguage().equals("zh");
			String name = zh ? "\u63d0\u9192" : "Reminders";
			manager.createNotificationChannel(new NotificationChannel(
					CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	static PendingIntent alarmIntent(Context context, int code, Intent extras) {
		Intent intent = new Intent(context, NotifyReceiver.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		return PendingIntent.getBroadcast(context, code, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// Cancels every armed alarm slot, resets the stored count and removes
	// all shown notifications.
	static void cancelAll(Context context) {
		AlarmManager alarms = context.getSystemService(AlarmManager.class);
		SharedPreferences prefs = prefs(context);
		int count = prefs.getInt("count", 0);
		for (int code = 0; code < count; code++) {
			alarms.cancel(alarmIntent(context, code, null));
		}
		prefs.edit().putInt("count", 0).apply();
		context.getSystemService(NotificationManager.class).cancelAll();
	}

	// Non-empty string within a length cap.
	static boolean plain(String value, int maxLength) {
		return value != null && !value.isEmpty() && value.length() <= maxLength;
	}

	// Cancels the armed set, then arms the given items; returns the count
	// scheduled. Each item: {id, kind, at, title, body}.
	@UsedByGodot
	public int replaceAll(String itemsJson) {
		Activity activity = getActivity();
		if (activity == null) {
			return 0;
		}
		Context context = activity.getApplicationContext();
		AlarmManager alarms = context.getSystemService(AlarmManager.class);
		SharedPreferences prefs = prefs(context);

		// Cancel the previously armed alarms.
		int previous = prefs.getInt("count", 0);
		for (int code = 0; code < previous; code++) {
			alarms.cancel(alarmIntent(context, code, null));
		}

		int applied = 0;
		try {
			JSONArray items = new JSONArray(itemsJson);
			long nowSec = System.currentTimeMillis() / 1000;
			for (int i = 0; i < items.length() && applied < MAX_ITEMS; i++) {
				JSONObject item = items.optJSONObject(i);
				if (item == null) {
					continue;
				}
				String id = item.optString("id");
				String kind = item.optString("kind");
				String title = item.optString("title");
				String body = item.optString("body");
				long fireAt = item.optLong("at");
				// Fields must be non-empty within their caps; fire time must lie
				// in the future and at most 30 days ahead.
				if (!plain(id, 64) || !plain(kind, 16) || !plain(title, 60)
						|| !plain(body, 160) || fireAt <= nowSec + 1
						|| fireAt > nowSec + 30 * 86400L) {
					continue;
				}
				Intent payload = new Intent()
						.putExtra("id", id).putExtra("kind", kind)
						.putExtra("title", title).putExtra("body", body)
						.putExtra("code", applied);
				alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt * 1000,
						alarmIntent(context, applied, payload));
				applied++;
			}
		} catch (Exception parseError) {
			applied = 0; // bad payload -> nothing recorded as armed
		}
		prefs.edit().putInt("count", applied).apply();
		return applied;
	}

	// Permission state: "denied" | "unknown" | "granted".
	@UsedByGodot
	public String permission() {
		Activity activity = getActivity();
		if (activity == null) {
			return "unknown";
		}
		if (activity.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
			return "granted";
		}
		// Android 13+: "unknown" until the permission has been requested once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& !prefs(activity).getBoolean("asked", false)) {
			return "unknown";
		}
		return "denied";
	}

	// Records that the permission was asked for and, on Android 13+ when not
	// yet granted, shows the system dialog.
	@UsedByGodot
	public boolean requestPermission() {
		Activity activity = getActivity();
		if (activity == null) {
			return false;
		}
		prefs(activity).edit().putBoolean("asked", true).apply();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
						!= PackageManager.PERMISSION_GRANTED) {
			// requestPermissions runs on the UI thread.
			activity.runOnUiThread(() -> activity.requestPermissions(
					new String[] {Manifest.permission.POST_NOTIFICATIONS}, 7301));
		}
		return true;
	}

	@UsedByGodot
	public void openSettings() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		Intent settings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
					.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		} else {
			settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + activity.getPackageName()));
		}
		activity.startActivity(settings);
	}

	// Returns the marker written by NotifyOpenActivity and deletes it, so it
	// is read only once.
	@UsedByGodot
	public String takeOpened() {
		Activity activity = getActivity();
		if (activity == null) {
			return "";
		}
		File file = new File(activity.getFilesDir(), OPENED);
		if (!file.exists()) {
			return "";
		}
		try {
			String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			file.delete();
			return json;
		} catch (Exception error) {
			file.delete();
			return "";
		}
	}

	static void writeOpened(Context context, String id, String kind) {
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("kind", kind);
			object.put("at", System.currentTimeMillis() / 1000);
			try (FileOutputStream out = new FileOutputStream(
					new File(context.getFilesDir(), OPENED))) {
				out.write(object.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception ignored) {
		}
	}

	// On resume: make sure the channel exists, then cancel all armed alarms
	// and shown notifications.
	@Override
	public void onMainResume() {
		Activity activity = getActivity();
		if (activity != null) {
			ensureChannel(activity);
			cancelAll(activity.getApplicationContext());
		}
	}
}
