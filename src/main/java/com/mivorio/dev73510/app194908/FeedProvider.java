/*
 * Serves ChannelsContract and ItemsContract from one SQLite database. Inserting a channel whose
 * link is already stored inserts nothing and returns the stored row's URI, so a screen that
 * inserts its feed on every refresh check keeps one _id and its last_update.
 */
package com.mivorio.dev73510.app194908;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class FeedProvider extends ContentProvider {

	/**
	 * Both contracts build their URIs from this authority, and the resolver routes only URIs that
	 * carry it to this provider.
	 */
	static final String AUTHORITY = "com.mivorio.dev73510.app194908.feeds";

	private static final int CHANNELS = 1;
	private static final int CHANNEL_ID = 2;
	private static final int ITEMS = 3;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "channels", CHANNELS);
		// The # wildcard matches only a numeric segment, so channels/7 is CHANNEL_ID, while
		// channels/abc matches nothing and table() throws.
		MATCHER.addURI(AUTHORITY, "channels/#", CHANNEL_ID);
		MATCHER.addURI(AUTHORITY, "items", ITEMS);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Both channel codes share one table; any URI the matcher doesn't know, items/7 included,
	 * raises IllegalArgumentException.
	 */
	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CHANNELS:
		case CHANNEL_ID:
			return "channels";
		case ITEMS:
			return "items";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// For channels/7 the caller's selection and arguments are replaced by _id=? with "7", not
		// joined with it.
		if (MATCHER.match(uri) == CHANNEL_ID) {
			selection = "_id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		// With no sort order, rows come back by _id, which is insertion order; for items that is
		// the order RssService inserted them in.
		return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
				sortOrder == null ? "_id" : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Only the channels collection URI gets the duplicate check; an insert on channels/# goes
		// straight to a plain insert.
		if (MATCHER.match(uri) == CHANNELS) {
			Cursor existing = db.query(table, new String[] { "_id" }, "link=?",
					new String[] { values.getAsString("link") }, null, null, null);
			try {
				if (existing.moveToFirst()) {
					// The found row is left as it is, so the caller's values, a newer last_update
					// among them, are not written.
					return ContentUris.withAppendedId(ChannelsContract.CONTENT_URI, existing.getLong(0));
				}
			} finally {
				existing.close();
			}
		}
		long id = db.insert(table, null, values);
		// SQLiteDatabase.insert returns -1 when the row could not be written, and the caller then
		// gets a null URI.
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The id of a channels/# URI is not applied here, so callers narrow the rows with their
		// own selection.
		return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static final class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "feeds.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Because link is UNIQUE, a duplicate link that reaches db.insert fails there and
			// yields null; items has no such key, so RssService clears a channel's rows before it
			// reinserts them.
			db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
					+ " link TEXT UNIQUE, last_update TEXT)");
			db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
					+ " title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT,"
					+ " pubdate TEXT, _data TEXT, thumb TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
