package com.dranotia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The device's media store, as the host serves it under the authority "media": audio rows, one
 * playlist "Workout Mix" of two songs, and album art.
 */
public class MediaStoreProvider extends ContentProvider {
	/**
	 * An in-memory database with no file behind it, created anew in onCreate.
	 */
	private SQLiteDatabase db;

	static void register() {
		// Registers the provider under "media", so this must be called before the code under test
		// queries the media store.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, artist TEXT, album_id INTEGER, duration INTEGER, is_music INTEGER)");
		// The third song is not in any playlist.
		db.execSQL("INSERT INTO audio VALUES (1, '/music/a.mp3', 'A.mp3', 1, 'Band', 7, 180000, 1), (2, '/music/b.mp3', 'B.mp3', 1, 'Choir', 8, 200000, 1), (3, '/music/jingle.mp3', 'Jingle.mp3', 1, 'Ads', 9, 20000, 1)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("INSERT INTO playlists VALUES (5, 'Workout Mix')");
		db.execSQL("CREATE TABLE members (playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		// Playlist 5 holds songs 1 and 2, at play orders 0 and 1.
		db.execSQL("INSERT INTO members VALUES (5, 1, 0), (5, 2, 1)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String path = uri.getPath();
		// For a path such as /external/audio/playlists/5/members, segment 3 is "5". The caller's
		// selection and sort order are ignored here.
		if (path.endsWith("/members")) {
			return db.query("audio JOIN members ON audio._id = members.audio_id", projection,
					"playlist_id = ?", new String[] {uri.getPathSegments().get(3)}, null, null, "play_order");
		}
		// Any path naming playlists reads the playlists table, and every other path reads audio.
		return db.query(path.contains("playlists") ? "playlists" : "audio", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
		// Answers every URI with a freshly written 4×4 PNG in the cache directory.
		File art = new File(getContext().getCacheDir(), "albumart.png");
		try (FileOutputStream out = new FileOutputStream(art)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// An IOException is rethrown as FileNotFoundException, the only checked exception
			// openFile may throw.
			throw new java.io.FileNotFoundException(e.getMessage());
		}
		return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** The media store while the device's storage is unavailable: a query answers null. */
	public static class Unmounted extends MediaStoreProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Every query returns null, as the real media store does when storage is unavailable.
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		// Reads are all this provider supports: no type, no insert, and no row deleted or updated.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
