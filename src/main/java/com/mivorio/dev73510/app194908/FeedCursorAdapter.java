/*
 * Binds item rows to the list: each row shows the item's title and publication date. The media
 * form (the constructor with the byte argument) also shows the thumbnail saved in _data, or the
 * placeholder image when there is none.
 */
package com.mivorio.dev73510.app194908;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class FeedCursorAdapter extends CursorAdapter {

	private final boolean media;

	public FeedCursorAdapter(Context context, Cursor cursor, ListView listView, boolean showHeader) {
		super(context, cursor, 0);
		media = false;
	}

	public FeedCursorAdapter(Context context, Cursor cursor, ListView listView, boolean showHeader, byte mediaForm) {
		super(context, cursor, 0);
		media = true;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = LayoutInflater.from(context).inflate(R.layout.feed_row, parent, false);
		row.findViewById(R.id.thumbnail).setVisibility(media ? View.VISIBLE : View.GONE);
		return row;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		((TextView) row.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		((TextView) row.findViewById(R.id.pubdate)).setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
		if (media) {
			String file = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			Bitmap thumbnail = file == null ? null : BitmapFactory.decodeFile(file);
			ImageView image = (ImageView) row.findViewById(R.id.thumbnail);
			if (thumbnail != null) {
				image.setImageBitmap(thumbnail);
			} else {
				image.setImageResource(R.drawable.thumbnail_placeholder);
			}
		}
	}
}
