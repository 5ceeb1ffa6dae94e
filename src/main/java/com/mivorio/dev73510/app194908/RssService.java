/*
 * Downloads one feed on its own worker thread and replaces the channel's items with the feed's
 * items. Extras: URL, CHANNEL_ID, MEDIA_SUPPORT (also read media links and thumbnails, saving each
 * thumbnail in the cache folder) and YOU_TUBE_FEED (a media:player URL is the media link).
 * FEED_STARTING is sent before the download and FEED_PROCESSED after it, also when the feed could
 * not be fetched or read, in which case the stored items stay as they were.
 */
package com.mivorio.dev73510.app194908;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * As an IntentService it handles start requests one at a time on a single worker thread, so two
 * refreshes never interleave their delete and insert.
 */
public class RssService extends IntentService {

	/**
	 * Broadcast actions are this prefix plus FEED_STARTING or FEED_PROCESSED; Host's
	 * FEED_PROCESSED constant spells out the same full string.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev73510.app194908.intent.action.";
	private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
	private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
	private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

	public RssService() {
		super("RssService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("URL");
		// Without a CHANNEL_ID extra the id is -1, so the items are stored under channel_id -1 and
		// only rows with that id are replaced.
		long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
		boolean youTubeFeed = intent.getBooleanExtra("YOU_TUBE_FEED", false);

		// STARTING is true here and false on FEED_PROCESSED, so one receiver that listens for both
		// actions can tell them apart.
		broadcast("FEED_STARTING", url, true);
		try {
			InputStream in = open(url);
			List<ContentValues> items;
			try {
				items = parse(in, channelId, mediaSupport, youTubeFeed);
			} finally {
				in.close();
			}
			// Thumbnails are fetched before the delete, so the channel's old rows stay readable
			// while the downloads run.
			if (mediaSupport) {
				for (ContentValues item : items) {
					saveThumbnail(item);
				}
			}
			ContentResolver cr = getContentResolver();
			cr.delete(ItemsContract.CONTENT_URI, "channel_id=?", new String[] { Long.toString(channelId) });
			cr.bulkInsert(ItemsContract.CONTENT_URI, items.toArray(new ContentValues[0]));
		} catch (IOException | XmlPullParserException e) {
			Log.w("RssService", "Feed not loaded: " + url, e);
		}
		// Sent after a success and after a caught fetch or parse failure alike; Host waits for
		// this broadcast.
		broadcast("FEED_PROCESSED", url, false);
	}

	private void broadcast(String action, String url, boolean starting) {
		Intent intent = new Intent(ACTION_PREFIX + action);
		intent.putExtra("URL", url);
		intent.putExtra("STARTING", starting);
		sendBroadcast(intent);
	}

	private static InputStream open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		int status = connection.getResponseCode();
		// Any status other than 200, such as 304 or 404, disconnects and becomes an IOException.
		if (status != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + status);
		}
		return connection.getInputStream();
	}

	/**
	 * Reads RSS 2.0 items and Atom entries in document order.
	 */
	static List<ContentValues> parse(InputStream in, long channelId, boolean mediaSupport, boolean youTubeFeed)
			throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespace processing on, getNamespace returns the namespace URI that is compared
		// below rather than a prefix; a null encoding lets the parser take it from the document.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);

		List<ContentValues> items = new ArrayList<ContentValues>();
		ContentValues item = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			// The end tag is handled before the START_TAG filter so that a finished item or entry
			// is stored; clearing item makes the following channel-level elements be skipped.
			if (event == XmlPullParser.END_TAG && item != null && (name.equals("item") || name.equals("entry"))) {
				items.add(item);
				item = null;
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String ns = parser.getNamespace();
			// Elements with no namespace, as in RSS 2.0, and Atom elements are treated alike.
			boolean plain = ns.equals("") || ns.equals(ATOM_NS);
			if (plain && (name.equals("item") || name.equals("entry"))) {
				item = new ContentValues();
				item.put("channel_id", channelId);
			} else if (item == null) {
				continue;
			} else if (plain && name.equals("link")) {
				String rel = parser.getAttributeValue(null, "rel");
				String href = parser.getAttributeValue(null, "href");
				// An RSS link carries its URL as text and always overwrites; an Atom link uses
				// href, and only the first one with rel alternate or no rel is kept, e.g. self
				// followed by alternate keeps the alternate.
				if (href == null) {
					item.put("link", parser.nextText().trim());
				} else if (!item.containsKey("link") && (rel == null || rel.equals("alternate"))) {
					item.put("link", href);
				}
			} else if (plain && (name.equals("title") || name.equals("description") || name.equals("summary")
					|| name.equals("content"))) {
				item.put(name, parser.nextText().trim());
			} else if (plain && (name.equals("pubDate") || name.equals("published")
					|| (name.equals("updated") && !item.containsKey("pubdate")))) {
				item.put("pubdate", parser.nextText().trim());
			} else if (ns.equals(CONTENT_NS) && name.equals("encoded")) {
				// content:encoded shares the content column with Atom content, and whichever of
				// the two comes later wins.
				item.put("content", parser.nextText().trim());
			} else if (mediaSupport) {
				// Media elements without a url attribute are skipped.
				String url = parser.getAttributeValue(null, "url");
				if (url == null) {
					continue;
				}
				boolean media = ns.equals(MEDIA_NS);
				// For YouTube feeds media:player wins, even over an earlier media:content or
				// enclosure; otherwise the first of those two is kept and player is ignored; only
				// the first thumbnail is kept.
				if (media && name.equals("player") && youTubeFeed) {
					item.put("media_link", url);
				} else if (((media && name.equals("content")) || (ns.equals("") && name.equals("enclosure")))
						&& !item.containsKey("media_link")) {
					item.put("media_link", url);
				} else if (media && name.equals("thumbnail") && !item.containsKey("thumb")) {
					item.put("thumb", url);
				}
			}
		}
		return items;
	}

	/**
	 * Downloads the item's thumbnail into the cache folder and stores the file's path in _data; an
	 * image that can't be fetched leaves _data empty.
	 */
	private void saveThumbnail(ContentValues item) {
		String thumb = item.getAsString("thumb");
		if (thumb == null) {
			return;
		}
		// The name comes from the URL's hashCode in hex, so a refresh rewrites the same file
		// instead of adding another.
		File file = new File(getCacheDir(), "thumb_" + Integer.toHexString(thumb.hashCode()));
		try {
			InputStream in = open(thumb);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// _data is set only after the whole copy has finished, so a failed download leaves
			// FeedCursorAdapter showing the placeholder.
			item.put("_data", file.getAbsolutePath());
		} catch (IOException e) {
			Log.w("RssService", "Thumbnail not loaded: " + thumb, e);
		}
	}
}
