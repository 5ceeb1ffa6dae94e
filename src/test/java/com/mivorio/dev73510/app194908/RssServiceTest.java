/*
 * Runs RssService on intents that point at feeds written into a temporary folder and served over
 * local HTTP by FeedServer, then reads the stored rows back through the content resolver. The
 * tests check item fields, media handling under the two flags, Atom parsing, and that a failed
 * fetch leaves earlier rows alone. serve starts a fresh server on a free port for each test and
 * stop shuts it down. Two tests go past the service: one checks that the provider stores a channel
 * once per link, the other that DateUtils parses its own timestamp format.
 */
package com.mivorio.dev73510.app194908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;

import stubs.FeedServer;

/** RssService against feeds made here, served from a temporary folder; and the provider and dates it rests on. */
@RunWith(RobolectricTestRunner.class)
public class RssServiceTest {

	/**
	 * One channel with two items: the first has escaped HTML content and a media group, and the
	 * second has only an enclosure. serve replaces THUMB with the served thumbnail address. The
	 * channel's own description must not turn into an item.
	 */
	private static final String RSS = "<?xml version=\"1.0\"?>"
			+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\""
			+ " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>Channel</title>"
			+ "<link>http://channel/</link><description>Not an item</description>"
			+ "<item><title>First</title><link>http://videos/watch?v=1</link><description>D1</description>"
			+ "<content:encoded>&lt;b&gt;C1&lt;/b&gt;</content:encoded><pubDate>Tue, 01 Dec 2026 10:00:00 +0000</pubDate>"
			+ "<media:group><media:title>Media title</media:title><media:content url=\"http://media/1\"/>"
			+ "<media:player url=\"http://player/1\"/><media:thumbnail url=\"THUMB\"/></media:group></item>"
			+ "<item><title>Second</title><link>http://videos/watch?v=2</link>"
			+ "<enclosure url=\"http://media/2.mp4\" type=\"video/mp4\"/></item>"
			+ "</channel></rss>";

	/**
	 * The entry has both a self and an alternate link. The test expects the alternate one to be
	 * stored as the link, and published rather than updated to be stored as pubdate.
	 */
	private static final String ATOM = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title>"
			+ "<link href=\"http://atom/\"/><entry><title>Atom entry</title>"
			+ "<link rel=\"self\" href=\"http://atom/self/1\"/><link rel=\"alternate\" href=\"http://atom/1\"/>"
			+ "<summary>S1</summary><content type=\"html\">&lt;p&gt;C1&lt;/p&gt;</content>"
			+ "<updated>2026-12-02T10:00:00Z</updated><published>2026-12-01T10:00:00Z</published></entry></feed>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, so a test never clashes with the fixed-port
		// server; base carries the chosen port into every URL.
		server = FeedServer.start(0, folder.getRoot());
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Copies a real PNG into the served folder so the thumbnail download has bytes to store.
		// The relative stubs path resolves against the working directory.
		Files.copy(new File("stubs/thumb1.png").toPath(), folder.newFile("t.png").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		write("rss", RSS.replace("THUMB", base + "/thumbs/t.png"));
		write("atom", ATOM);
		// Answered with 200 but cannot be parsed, unlike a missing name, which gets a 404.
		write("broken", "this is not a feed");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void write(String name, String feed) throws Exception {
		Files.write(new File(folder.getRoot(), name + ".xml").toPath(), feed.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The server ignores the query string, so only the feed name picks the file. Every fetch
	 * targets channel 7, the one items() selects.
	 */
	private void fetch(String feed, boolean mediaSupport, boolean youTubeFeed) throws Exception {
		Host.run(new Intent(app, RssService.class)
				.putExtra("URL", base + "/feeds/" + feed + "?alt=rss")
				.putExtra("CHANNEL_ID", 7L)
				.putExtra("MEDIA_SUPPORT", mediaSupport)
				.putExtra("YOU_TUBE_FEED", youTubeFeed));
	}

	private Cursor items() {
		// Returns the cursor already moved to its first row. On an empty result that row does not
		// exist, so reading through get throws.
		Cursor items = cr.query(ItemsContract.CONTENT_URI, null, "channel_id = 7", null, null);
		items.moveToFirst();
		return items;
	}

	private static String get(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	@Test
	public void fillsTheChannelWithTheFeedsItemsInOrder() throws Exception {
		fetch("rss", true, true);

		Cursor items = items();
		assertEquals(2, items.getCount());
		assertEquals("First", get(items, "title"));
		assertEquals("http://videos/watch?v=1", get(items, "link"));
		assertEquals("D1", get(items, "description"));
		assertEquals("<b>C1</b>", get(items, "content"));
		assertEquals("Tue, 01 Dec 2026 10:00:00 +0000", get(items, "pubdate"));
		assertEquals("http://player/1", get(items, "media_link"));
		assertEquals(base + "/thumbs/t.png", get(items, "thumb"));
		// _data must name a file that holds the downloaded thumbnail bytes.
		assertTrue(Files.readAllBytes(new File(get(items, "_data")).toPath()).length > 0);
		items.moveToNext();
		assertEquals("Second", get(items, "title"));
		assertEquals("http://media/2.mp4", get(items, "media_link"));

		// The first broadcast must be the start notice with STARTING true, and the last must carry
		// the processed URL with STARTING false. Each default given to getBooleanExtra is the
		// opposite of the expected value, so a missing extra fails the check.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.mivorio.dev73510.app194908.intent.action.FEED_STARTING", sent.get(0).getAction());
		assertTrue(sent.get(0).getBooleanExtra("STARTING", false));
		Intent processed = sent.get(sent.size() - 1);
		assertEquals(Host.FEED_PROCESSED, processed.getAction());
		assertEquals(base + "/feeds/rss?alt=rss", processed.getStringExtra("URL"));
		assertFalse(processed.getBooleanExtra("STARTING", true));
	}

	@Test
	public void mediaFieldsFollowTheFlags() throws Exception {
		fetch("rss", true, false);
		assertEquals("http://media/1", get(items(), "media_link"));

		// A second fetch into the same channel replaces the rows rather than adding to them: the
		// count stays 2, and with media off both media fields come back null.
		fetch("rss", false, false);
		Cursor items = items();
		assertEquals(2, items.getCount());
		assertNull(get(items, "media_link"));
		assertNull(get(items, "thumb"));
	}

	@Test
	public void readsAnAtomFeed() throws Exception {
		fetch("atom", true, true);

		Cursor items = items();
		assertEquals(1, items.getCount());
		assertEquals("Atom entry", get(items, "title"));
		assertEquals("http://atom/1", get(items, "link"));
		assertEquals("S1", get(items, "summary"));
		assertEquals("<p>C1</p>", get(items, "content"));
		assertEquals("2026-12-01T10:00:00Z", get(items, "pubdate"));
	}

	@Test
	public void aFeedThatCannotBeFetchedOrReadKeepsTheOldItems() throws Exception {
		fetch("rss", false, false);

		// The missing feed gets a 404 and the broken one unparseable text; in both cases the two
		// rows from the first fetch must survive.
		fetch("missing", false, false);
		assertEquals(2, items().getCount());

		fetch("broken", false, false);
		assertEquals(2, items().getCount());
	}

	@Test
	public void aChannelIsStoredOncePerLink() {
		ContentValues channel = new ContentValues();
		channel.put("title", "http://feed/");
		channel.put("link", "http://feed/");
		Uri first = cr.insert(ChannelsContract.CONTENT_URI, channel);
		ContentValues stamp = new ContentValues();
		stamp.put("last_update", "stamp");
		// Marks the first row, so the test can tell that the second insert returned this row
		// unchanged and did not replace it.
		cr.update(ChannelsContract.CONTENT_URI, stamp, "_id=?", new String[] { first.getLastPathSegment() });

		// Same link again: the expected result is the first row's URI, with last_update still
		// holding the mark.
		Uri second = cr.insert(ChannelsContract.CONTENT_URI, channel);
		assertEquals(first, second);
		Cursor row = cr.query(second, null, null, null, null);
		row.moveToFirst();
		assertEquals("stamp", get(row, "last_update"));

		// Only the link changes, so a new row is expected.
		channel.put("link", "http://other/");
		assertNotEquals(first, cr.insert(ChannelsContract.CONTENT_URI, channel));
	}

	@Test
	public void parseDateTimeReadsWhatGetCurrentDateTimeWrites() {
		Date now = DateUtils.parseDateTime(DateUtils.getCurrentDateTime());
		// Allows up to two seconds between writing the timestamp and reading the clock.
		assertTrue(Math.abs(now.getTime() - System.currentTimeMillis()) < 2000);
		// An RSS-style date is not the format getCurrentDateTime writes, so parseDateTime must
		// return null for it, as it does for an empty string.
		assertNull(DateUtils.parseDateTime("Tue, 01 Dec 2026 10:00:00 +0000"));
		assertNull(DateUtils.parseDateTime(""));
	}
}
