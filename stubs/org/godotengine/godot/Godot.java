// Stand-in for the Godot engine's Android library, which cannot load on this JVM:
// only the members that the plugins call.
package org.godotengine.godot;

import android.app.Activity;

public class Godot {
	private final Activity activity;

	public Godot(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}
}
