/*
 * Drives the notification and album plugins end to end the way a game would. loadPlugins reads the
 * application's manifest metadata and builds each registered plugin, and call invokes a
 * @UsedByGodot method by name. The run test schedules reminders, fires one, taps it, checks
 * permission state, opens settings, saves an image and resumes. fireFirstAlarm and open let
 * Robolectric play the system's side: they fire a shadow alarm and start NotifyOpenActivity from a
 * captured intent. Results go to standard out through print rather than assertions, so run passes
 * unless a step throws; PluginsTest reuses loadPlugins, fireFirstAlarm and open.
 */
package com.jalsavan.notify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

// The start: does the Godot engine's part (creates the plugins that the manifest
// registers and calls their @UsedByGodot methods as a game's script would) while
// Robolectric does Android's. Run: mvn -B test -Dtest=GodotHostExample
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
	/**
	 * Metadata keys with this prefix register a plugin, and the string stored under each key is
	 * the plugin's fully qualified class name.
	 */
	static final String PREFIX = "org.godotengine.plugin.v2.";

	// The engine: one plugin per manifest entry, created through its (Godot) constructor.
	static Map<String, GodotPlugin> loadPlugins(Godot godot) throws Exception {
		Activity activity = godot.getActivity();
		Bundle meta = activity.getPackageManager().getApplicationInfo(
				activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		Map<String, GodotPlugin> plugins = new HashMap<>();
		for (String key : meta.keySet()) {
			if (key.startsWith(PREFIX)) {
				// Each plugin needs a public constructor that takes exactly one Godot; a missing
				// class or constructor throws out of loadPlugins instead of skipping that entry.
				GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key))
						.getConstructor(Godot.class).newInstance(godot);
				// Plugins are keyed by their own getPluginName rather than by the metadata key, so
				// two entries that report the same name leave only the one that keySet yields
				// later.
				plugins.put(plugin.getPluginName(), plugin);
			}
		}
		return plugins;
	}

	// A script's Engine.get_singleton(plugin).method(args), found by reflection.
	static Object call(GodotPlugin plugin, String method, Object... args) throws Exception {
		// getMethods lists only public methods, inherited ones included. The first one with a
		// matching name and the annotation is invoked, so overloads are not told apart by argument
		// types, and a wrong argument list fails inside invoke.
		for (Method candidate : plugin.getClass().getMethods()) {
			if (candidate.getName().equals(method) && candidate.isAnnotationPresent(UsedByGodot.class)) {
				return candidate.invoke(plugin, args);
			}
		}
		// A public method that lacks @UsedByGodot is reported here the same way as a name that
		// does not exist.
		throw new NoSuchMethodException(method);
	}

	// Android: the first armed alarm fires and the manifest's NotifyReceiver shows it.
	static Notification fireFirstAlarm(Activity activity) {
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// Fires whichever alarm comes first in the shadow's list; this throws if nothing was
		// armed.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		// Idling the main looper lets the broadcast from the fired alarm run before the list of
		// notifications is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
		// The most recently posted notification is taken to be the one this alarm produced; an
		// empty list throws.
		return shown.get(shown.size() - 1);
	}

	// Android: the game's manifest holds its launch activity, and a tap starts NotifyOpenActivity.
	static NotifyOpenActivity open(Activity activity, Intent tap) {
		// The game's launch activity is registered with a MAIN/LAUNCHER filter so that it resolves
		// through the package manager; the tests expect a tap to start this class.
		ComponentName game = new ComponentName(activity.getPackageName(), "org.godotengine.godot.GodotApp");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
		// setup takes the activity through create, start and resume with the tap intent as its
		// launch intent.
		return Robolectric.buildActivity(NotifyOpenActivity.class, tap).setup().get();
	}

	static void print(String label, Object value) {
		System.out.println(label + ": " + value);
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A bare Activity hosts both plugins; the names looked up below must match each plugin's
		// getPluginName.
		Map<String, GodotPlugin> plugins = loadPlugins(new Godot(activity));
		print("plugins", plugins.keySet());
		GodotPlugin notify = plugins.get("PocketfulNotify");
		GodotPlugin album = plugins.get("PocketfulAlbum");

		// Times are whole seconds since the epoch. Water and empty are due one hour out and walk
		// two hours out, so a now of 1000 gives at values of 4600 and 8200.
		long now = System.currentTimeMillis() / 1000;
		String items = "[{\"id\":\"water\",\"kind\":\"daily\",\"at\":" + (now + 3600)
				+ ",\"title\":\"Water\",\"body\":\"Drink a glass\"},"
				+ "{\"id\":\"walk\",\"kind\":\"daily\",\"at\":" + (now + 7200)
				+ ",\"title\":\"Walk\",\"body\":\"Ten minutes outside\"},"
				+ "{\"id\":\"empty\",\"kind\":\"daily\",\"at\":" + (now + 3600)
				+ ",\"title\":\"\",\"body\":\"No title\"}]";
		// The third item has an empty title, so the printed count shows whether replaceAll
		// accepted it.
		print("replaceAll", call(notify, "replaceAll", items));

		Notification shown = fireFirstAlarm(activity);
		print("shown", shown.extras.getString(Notification.EXTRA_TITLE) + " / "
				+ shown.extras.getString(Notification.EXTRA_TEXT));

		// The user taps the reminder.
		shown.contentIntent.send();
		// Sending the pending intent records the started intent on the application's shadow, and
		// that intent is then replayed into NotifyOpenActivity the way the system would handle a
		// tap.
		NotifyOpenActivity opened = open(activity, shadowOf(activity.getApplication()).getNextStartedActivity());
		print("tap started", shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
		print("takeOpened", call(notify, "takeOpened"));
		// The second result is wrapped in quotes so that an empty string still shows up in the
		// output.
		print("takeOpened again", "\"" + call(notify, "takeOpened") + "\"");

		ShadowNotificationManager notifications =
				shadowOf(activity.getSystemService(NotificationManager.class));
		// A fresh install on Android 13+: notifications are off until the user allows them.
		notifications.setNotificationsEnabled(false);
		// Disabling notifications on the shadow first means these three lines print the state
		// before and after asking.
		print("permission", call(notify, "permission"));
		print("requestPermission", call(notify, "requestPermission"));
		print("permission", call(notify, "permission"));
		call(notify, "openSettings");
		print("openSettings started", shadowOf(activity).getNextStartedActivity().getAction());

		File image = new File(activity.getFilesDir(), "shot.png");
		// The file goes in the app's files directory because PluginsTest expects saveToAlbum to
		// refuse paths outside it.
		Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		print("saveToAlbum", call(album, "saveToAlbum", image.getPath()));

		// onMainResume is called directly, as the engine would on resume; the two counts show what
		// is left of the alarms and notifications.
		notify.onMainResume();
		print("after onMainResume, alarms",
				shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
		print("after onMainResume, notifications", notifications.getActiveNotifications().length);
	}
}
