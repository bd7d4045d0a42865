/*
 * Exposes one call to Godot that copies a PNG or JPEG from the app's files directory into the
 * shared Pictures collection, under a fixed album folder. It returns "saved", "unsupported" or
 * "error". The gallery entry is inserted as pending, filled by a streamed copy, and then published
 * by clearing the pending flag. A failed copy deletes the entry.
 */
package com.jalsavan.notify;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

// Saves an image file from the app's files directory into the system
// gallery through MediaStore (API 29+).
public class PocketfulAlbum extends GodotPlugin {
	/**
	 * Album folder name, placed after "Pictures/" to form the MediaStore relative path.
	 */
	static final String ALBUM = "\u9e26\u9e26\u76d2\u5b50";

	public PocketfulAlbum(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "PocketfulAlbum";
	}

	@UsedByGodot
	public String saveToAlbum(String path) {
		Activity activity = getActivity();
		if (activity == null || path == null) {
			return "error";
		}
		// RELATIVE_PATH and IS_PENDING need API 29, so older devices get "unsupported" before any
		// file is touched.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return "unsupported";
		}
		try {
			// Only files inside our own sandbox, canonicalized so no ../ escape.
			File src = new File(path).getCanonicalFile();
			// The trailing separator makes the prefix check reject a sibling directory whose name
			// only begins with the files directory's name, such as one ending in "files2".
			String root = activity.getFilesDir().getCanonicalPath() + File.separator;
			String name = src.getName();
			// The extension test ignores case: "Shot.JPEG" passes and is saved as image/jpeg.
			String lower = name.toLowerCase();
			boolean png = lower.endsWith(".png");
			if (!src.getPath().startsWith(root) || !src.isFile()
					|| !(png || lower.endsWith(".jpg") || lower.endsWith(".jpeg"))) {
				return "error";
			}
			ContentResolver resolver = activity.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			values.put(MediaStore.Images.Media.MIME_TYPE, png ? "image/png" : "image/jpeg");
			values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + ALBUM);
			values.put(MediaStore.Images.Media.IS_PENDING, 1);
			Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(
					MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
			if (uri == null) {
				return "error";
			}
			try {
				try (OutputStream out = resolver.openOutputStream(uri);
						InputStream in = Files.newInputStream(src.toPath())) {
					byte[] buf = new byte[65536];
					int n;
					// read returns -1 at end of file, which ends the loop.
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				}
			} catch (Exception writeError) {
				resolver.delete(uri, null, null); // no dangling half-file on failure
				throw writeError;
			}
			values.clear();
			values.put(MediaStore.Images.Media.IS_PENDING, 0);
			resolver.update(uri, values, null, null);
			return "saved";
		} catch (Exception error) {
			return "error";
		}
	}
}
