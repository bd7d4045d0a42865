/*
 * Checks each plugin method against Robolectric's alarm, notification, permission and MediaStore
 * shadows, using plugins built by GodotHostExample.loadPlugins just as the engine builds them.
 * setUp runs before each test, so every test starts with a fresh activity, new plugin instances
 * and the shadows of that activity's alarm and notification services. item and items build the
 * JSON array that replaceAll takes, and fireFirst arms one reminder a minute out and fires it.
 * file writes into the app's files directory, and images queries the primary external image
 * collection. The last test builds plugins on a Godot with no activity to check each method's
 * fallback.
 */
package com.jalsavan.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	/**
	 * Image collection on the primary external volume; saved rows are read back from here.
	 */
	static final Uri IMAGES = Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
	Activity activity;
	PocketfulNotify notify;
	PocketfulAlbum album;
	ShadowAlarmManager alarms;
	ShadowNotificationManager notifications;
	/**
	 * Captured in seconds when each test instance is created; reminder times are offsets from it,
	 * given to replaceAll in seconds while alarms trigger in milliseconds.
	 */
	long now = System.currentTimeMillis() / 1000;

	// The plugins as the engine creates them from the manifest.
	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map<String, GodotPlugin> plugins = GodotHostExample.loadPlugins(new Godot(activity));
		notify = (PocketfulNotify) plugins.get("PocketfulNotify");
		album = (PocketfulAlbum) plugins.get("PocketfulAlbum");
		alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		notifications = shadowOf(activity.getSystemService(NotificationManager.class));
	}

	static String item(String id, String kind, long at, String title, String body) {
		// Values are inserted without JSON escaping, so callers pass only plain text with no
		// quotes or backslashes.
		return String.format("{\"id\":\"%s\",\"kind\":\"%s\",\"at\":%d,\"title\":\"%s\",\"body\":\"%s\"}",
				id, kind, at, title, body);
	}

	String items(String... items) {
		return "[" + String.join(",", items) + "]";
	}

	Notification fireFirst() {
		// A single daily reminder sixty seconds ahead arms exactly one alarm, and firing it posts
		// the notification that the tap and channel tests inspect.
		notify.replaceAll(items(item("water", "daily", now + 60, "Water", "Drink")));
		return GodotHostExample.fireFirstAlarm(activity);
	}

	Cursor images() {
		return activity.getContentResolver().query(IMAGES, null, null, null, null);
	}

	File file(String name, byte[] data) throws Exception {
		// Files.write replaces any file with the same name and returns its path, which is turned
		// back into a File.
		return Files.write(new File(activity.getFilesDir(), name).toPath(), data).toFile();
	}

	@Test
	public void replaceAllArmsValidItemsAndCancelsThePreviousSet() {
		assertEquals(2, notify.replaceAll(items(item("a", "k", now + 60, "t", "b"),
				item("b", "k", now + 120, "t", "b"))));
		List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
		assertEquals(2, armed.size());
		assertEquals(AlarmManager.RTC_WAKEUP, armed.get(0).getType());
		// at is given in seconds and the alarm triggers in milliseconds: a now of 1000 plus 60
		// gives a trigger of 1060000.
		assertEquals((now + 60) * 1000, armed.get(0).getTriggerAtMs());
		// A second replaceAll leaves only its own alarm, so the two earlier alarms must have been
		// cancelled.
		assertEquals(1, notify.replaceAll(items(item("c", "k", now + 180, "t", "b"))));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals((now + 180) * 1000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
	}

	@Test
	public void replaceAllSkipsInvalidItemsAndCapsTheCount() {
		// A 60-character title and a 160-character body are the longest lengths the test accepts.
		String ok = item("ok", "k", now + 60, "t".repeat(60), "b".repeat(160));
		// Each of the first six items breaks one rule and is skipped: an empty id, a 17-character
		// kind, a 61-character title, a 161-character body, a time equal to now, and a time 30
		// days plus a minute ahead (2592060 seconds). The bare 5 is not an object, so only ok
		// counts.
		assertEquals(1, notify.replaceAll(items(item("", "k", now + 60, "t", "b"),
				item("a", "k".repeat(17), now + 60, "t", "b"), item("a", "k", now + 60, "t".repeat(61), "b"),
				item("a", "k", now + 60, "t", "b".repeat(161)), item("a", "k", now, "t", "b"),
				item("a", "k", now + 30 * 86400 + 60, "t", "b"), "5", ok)));
		// Five more than MAX_ITEMS copies of the same item arm exactly MAX_ITEMS alarms, so a
		// repeated id still counts once per copy until the cap is reached.
		String[] many = new String[PocketfulNotify.MAX_ITEMS + 5];
		Arrays.fill(many, ok);
		assertEquals(PocketfulNotify.MAX_ITEMS, notify.replaceAll(items(many)));
		assertEquals(PocketfulNotify.MAX_ITEMS, alarms.getScheduledAlarms().size());
		// Text that is not a JSON array returns 0 and still clears the alarms that were armed just
		// before.
		assertEquals(0, notify.replaceAll("not json"));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void firedAlarmShowsTheReminderAndNothingWithoutAnExtra() {
		Notification shown = fireFirst();
		assertEquals(PocketfulNotify.CHANNEL, shown.getChannelId());
		assertEquals("Water", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Drink", shown.extras.getString(Notification.EXTRA_TEXT));
		// Auto-cancel removes the reminder once it is tapped, and the content intent targets
		// NotifyOpenActivity.
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(NotifyOpenActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// This intent has an id, kind and title but no body, so nothing is posted and the count
		// stays at the single notification from fireFirst.
		new NotifyReceiver().onReceive(activity, new Intent().putExtra("id", "a")
				.putExtra("kind", "k").putExtra("title", "t"));
		assertEquals(1, notifications.size());
	}

	@Test
	public void tapOpensTheGameAndTakeOpenedReturnsTheMarkerOnce() throws Exception {
		// A 65-character id is malformed: the activity still finishes, but no marker is stored.
		Activity malformed = GodotHostExample.open(activity, new Intent().putExtra("id", "x".repeat(65)).putExtra("kind", "daily"));
		assertTrue(malformed.isFinishing());
		assertEquals("", notify.takeOpened());
		// The intent saved in the fired notification is replayed, which is what a real tap would
		// deliver.
		Activity opened = GodotHostExample.open(activity, shadowOf(fireFirst().contentIntent).getSavedIntent());
		assertEquals("org.godotengine.godot.GodotApp", shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
		assertTrue(opened.isFinishing());
		JSONObject marker = new JSONObject(notify.takeOpened());
		assertEquals("water", marker.getString("id"));
		assertEquals("daily", marker.getString("kind"));
		// The marker's at is within a minute of now, so it does not carry the reminder's own time
		// of now plus 60.
		assertTrue(Math.abs(marker.getLong("at") - now) < 60);
		// The marker is consumed by the first read, so a second read returns empty.
		assertEquals("", notify.takeOpened());
	}

	@Test
	public void permissionFollowsAskingAndTheSystemState() {
		notifications.setNotificationsEnabled(false);
		// With notifications disabled and nothing asked yet, the state reads unknown.
		assertEquals("unknown", notify.permission());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// With the permission already granted, requestPermission returns true without asking the
		// activity; afterwards, with notifications still disabled, the state reads denied.
		assertTrue(notify.requestPermission());
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals("denied", notify.permission());
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Once the permission is denied, requestPermission asks the activity for
		// POST_NOTIFICATIONS alone, with request code 7301.
		assertTrue(notify.requestPermission());
		assertEquals(7301, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		notifications.setNotificationsEnabled(true);
		// After notifications are enabled on the system side, the state reads granted.
		assertEquals("granted", notify.permission());
	}

	@Test
	public void openSettingsShowsThisAppsNotificationSettings() {
		notify.openSettings();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
		// The settings intent is scoped to this app by its package name.
		assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void onMainResumeMakesTheChannelAndClearsEverything() {
		fireFirst();
		notify.replaceAll(items(item("a", "k", now + 60, "t", "b"), item("b", "k", now + 60, "t", "b")));
		// Starting from one shown notification and two armed alarms, onMainResume creates the
		// channel and leaves no alarms and no active notifications.
		notify.onMainResume();
		assertEquals("Reminders", activity.getSystemService(NotificationManager.class).getNotificationChannel(PocketfulNotify.CHANNEL).getName());
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, notifications.getActiveNotifications().length);
	}

	@Test
	@Config(qualifiers = "zh")
	public void channelTakesTheChineseLabelOnZhLocales() {
		notify.onMainResume();
		// With the zh qualifier the channel name is the localized label, written here as escaped
		// code points.
		assertEquals("\u63d0\u9192", activity.getSystemService(NotificationManager.class).getNotificationChannel(PocketfulNotify.CHANNEL).getName());
	}

	@Test
	public void saveToAlbumCopiesTheImageIntoMediaStore() throws Exception {
		byte[] data = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		// Only the file's path is passed in; the display name comes from its file name.
		assertEquals("saved", album.saveToAlbum(file("shot.png", data).getPath()));
		try (Cursor row = images()) {
			assertTrue(row.moveToFirst());
			assertEquals("shot.png", row.getString(row.getColumnIndexOrThrow(Media.DISPLAY_NAME)));
			assertEquals("image/png", row.getString(row.getColumnIndexOrThrow(Media.MIME_TYPE)));
			assertEquals("Pictures/" + PocketfulAlbum.ALBUM,
					row.getString(row.getColumnIndexOrThrow(Media.RELATIVE_PATH)));
			// An IS_PENDING value of 0 means the row was published after the copy finished.
			assertEquals(0, row.getInt(row.getColumnIndexOrThrow(Media.IS_PENDING)));
			Uri uri = ContentUris.withAppendedId(IMAGES, row.getLong(row.getColumnIndexOrThrow(Media._ID)));
			try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
				// The stored bytes match the source file byte for byte.
				assertArrayEquals(data, in.readAllBytes());
			}
		}
	}

	@Test
	public void saveToAlbumRefusesOtherFilesAndMarksJpegs() throws Exception {
		File outside = File.createTempFile("shot", ".png");
		// A temp file outside the app's files directory, a .txt file and a missing file all return
		// error, and the row count of 1 below shows that none of them added a row.
		assertEquals("error", album.saveToAlbum(outside.getPath()));
		assertEquals("error", album.saveToAlbum(file("notes.txt", new byte[] {1}).getPath()));
		assertEquals("error", album.saveToAlbum(new File(activity.getFilesDir(), "gone.png").getPath()));
		assertEquals("saved", album.saveToAlbum(file("shot.jpg", new byte[] {1}).getPath()));
		try (Cursor row = images()) {
			assertEquals(1, row.getCount());
			row.moveToFirst();
			// The MIME type follows the .jpg extension, since the contents are only one byte.
			assertEquals("image/jpeg", row.getString(row.getColumnIndexOrThrow(Media.MIME_TYPE)));
		}
	}

	@Test
	public void everyMethodFallsBackWithNoActivity() {
		// Every method on a Godot with no activity returns its fallback value, and the void
		// methods must not throw.
		Godot none = new Godot(null);
		PocketfulNotify idle = new PocketfulNotify(none);
		assertEquals(0, idle.replaceAll(items(item("a", "k", now + 60, "t", "b"))));
		assertEquals("unknown", idle.permission());
		assertFalse(idle.requestPermission());
		assertEquals("", idle.takeOpened());
		idle.openSettings();
		idle.onMainResume();
		// The path is never resolved, because the missing activity alone yields error.
		assertEquals("error", new PocketfulAlbum(none).saveToAlbum("shot.png"));
	}
}
