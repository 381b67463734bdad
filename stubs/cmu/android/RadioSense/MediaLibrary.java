package cmu.android.RadioSense;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's media library: a ContentProvider for the authority "media" that
 * answers a query with the columns that it asks for, a row per song of a plain text file, one
 * song a line: artist|title|album|path.
 */
public class MediaLibrary extends ContentProvider {
	private static final List<String> COLUMNS = Arrays.asList(MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA);
	private File songs;

	/** Registers the library, holding the songs of the given file, with the phone. */
	public static void register(File songs) {
		Robolectric.setupContentProvider(MediaLibrary.class, "media").songs = songs;
	}

	/**
	 * This query ignores the uri, selection, selection arguments and sort order and returns every
	 * song in file order, unlike the platform's media provider, which filters and sorts by them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		try {
			for (String line : Files.readAllLines(songs.toPath())) {
				if (line.isBlank()) {
					continue;
				}
				String[] song = line.split("\\|", -1);
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					row[i] = song[COLUMNS.indexOf(projection[i])];
				}
				cursor.addRow(row);
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
