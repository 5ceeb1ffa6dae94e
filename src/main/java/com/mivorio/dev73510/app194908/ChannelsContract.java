/*
 * The channels table of FeedProvider: _id, title, link (one row per link) and last_update.
 */
package com.mivorio.dev73510.app194908;

import android.net.Uri;

public final class ChannelsContract {

	public static final Uri CONTENT_URI = Uri.parse("content://" + FeedProvider.AUTHORITY + "/channels");

	private ChannelsContract() {
	}
}
