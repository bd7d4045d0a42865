// Stand-in for the Godot engine's Android library, which cannot load on this JVM:
// only the members that the plugins call.
package org.godotengine.godot.plugin;

import android.app.Activity;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
	private final Godot godot;

	public GodotPlugin(Godot godot) {
		this.godot = godot;
	}

	protected Activity getActivity() {
		return godot.getActivity();
	}

	public abstract String getPluginName();

	public void onMainResume() {
	}
}
