package com.jalsavan.notify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Activity opened by the notification's contentIntent.
// Records the opened marker, then brings the app's launch activity to the front.
public class NotifyOpenActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		String kind = intent.getStringExtra("kind");
		// Validate before writing the marker so malformed extras are never persisted.
		if (PocketfulNotify.plain(id, 64) && PocketfulNotify.plain(kind, 16)) {
			PocketfulNotify.writeOpened(this, id, kind);
		}
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(launch);
		}
		finish();
	}
}
