/*
 * Runs every test once for each of the five screens, over a channel and three items written
 * straight into FeedProvider before the screen starts. The setup stores the channel under the
 * screen's own feed URL with a current last_update, builds the activity and checks that no
 * RssService was started. Taps go through performItemClick and are judged by the next activity the
 * screen starts. Long presses call the list's listener directly, and the help item goes through
 * Host's options menu.
 */
package com.mivorio.dev73510.app194908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collection;

/** Each screen over stored items that are fresh, so no refresh runs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ItemActionsTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { Youtube21228.class }, { Youtube21229.class }, { Youtube21244.class },
				{ Youtube21245.class }, { Youtube21246.class } });
	}

	private static final String VIDEO = "https://www.youtube.com/watch?v=abc";

	private final Class<? extends Activity> screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;
	private ListView list;

	public ItemActionsTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	private void storeItem(ContentResolver cr, long channelId, String link, String mediaLink) {
		ContentValues item = new ContentValues();
		item.put("channel_id", channelId);
		item.put("title", link);
		item.put("link", link);
		item.put("media_link", mediaLink);
		cr.insert(ItemsContract.CONTENT_URI, item);
	}

	@Before
	public void openOverStoredItems() {
		// The stored link must equal the URL the screen inserts, so FeedProvider hands back this
		// row, with its current last_update, instead of writing a new one.
		int urlId = app.getResources().getIdentifier(screen.getSimpleName() + "_rss_feed_url", "string",
				app.getPackageName());
		String feedUrl = app.getString(urlId) + "&v=2";
		ContentResolver cr = app.getContentResolver();
		ContentValues channel = new ContentValues();
		channel.put("title", feedUrl);
		channel.put("link", feedUrl);
		channel.put("last_update", DateUtils.getCurrentDateTime());
		long channelId = ContentUris.parseId(cr.insert(ChannelsContract.CONTENT_URI, channel));
		// Positions 0 and 1 are header rows, so these three items sit at positions 2, 3 and 4, in
		// _id order.
		storeItem(cr, channelId, VIDEO, "https://m.example.org/abc");
		storeItem(cr, channelId, "https://example.org/b", "https://media.example.org/b.mp4");
		storeItem(cr, channelId, "https://example.org/c", "");

		activity = Robolectric.buildActivity(screen).setup().get();
		assertNull(shadowOf(app).getNextStartedService());
		list = (ListView) activity.findViewById(android.R.id.list);
	}

	private Intent tap(int position) {
		list.performItemClick(null, position, 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void tapOpensTheVideoOrItsLink() {
		// With no app for vnd.youtube, the tap opens the watch URL and ignores the item's media
		// link.
		assertEquals(Uri.parse(VIDEO), tap(2).getData());

		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "player";
		player.activityInfo.name = "player.Play";
		// Registering a handler for exactly this intent makes the screen open the video ID in that
		// handler instead.
		shadowOf(app.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:abc")), player);
		Intent video = tap(2);
		assertEquals("vnd.youtube:abc", video.getDataString());
		assertEquals("abc", video.getStringExtra("VIDEO_ID"));
	}

	@Test
	public void tapOnAnItemWithoutVideoIdOpensItsMediaLinkElseItsLink() {
		// Item b has no video ID, so its media link opens; item c's empty media_link counts as
		// none, so its link opens.
		assertEquals("https://media.example.org/b.mp4", tap(3).getDataString());
		assertEquals("https://example.org/c", tap(4).getDataString());
	}

	@Test
	public void tapOnTheHeaderRowsOpensNothing() {
		assertNull(tap(0));
		assertNull(tap(1));
	}

	@Test
	public void longPressSharesTheLink() {
		// A long press on header row 1 is still reported as handled but shares nothing.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0));
		assertNull(shadowOf(activity).getNextStartedActivity());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(app.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The first item's title and link are both VIDEO, and it has no summary or description
		// stored.
		assertEquals(VIDEO + ": ", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void helpShowsTheHelpDialog() {
		assertTrue(Host.selectMenuItem(activity, R.id.help));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.help_text), shadowOf(dialog).getMessage().toString());
		// Only the OK button is set, so the negative button exists but stays hidden.
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}
}
