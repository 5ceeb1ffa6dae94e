/*
 * The items table of FeedProvider: _id, channel_id, title, summary, description, content, link,
 * media_link, pubdate, _data (the thumbnail file) and thumb (the thumbnail URL), in feed order.
 */
package com.mivorio.dev73510.app194908;

import android.net.Uri;

public final class ItemsContract {

	public static final Uri CONTENT_URI = Uri.parse("content://" + FeedProvider.AUTHORITY + "/items");

	private ItemsContract() {
	}
}
