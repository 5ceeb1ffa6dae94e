/*
 * Runs the same checks on each of five list screens, each paired with the first item title of its
 * sample feed, which FeedServer serves on its fixed port. Each test starts a screen under
 * Robolectric, lets Host run the services the screen started, and then inspects the list adapter,
 * the pull-to-refresh progress view, the started-service queue, the channel cursors and the theme
 * colours. Whether a refresh started is read from getNextStartedService, which takes the intent
 * off the queue, so each check sees only services started since the last one.
 */
package com.mivorio.dev73510.app194908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubs.FeedServer;

/** Each screen against its sample feed from the feed stand-in. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * {0} names each run after its screen class. The second value is the title expected in the
	 * adapter row at position 2.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Youtube21228.class, "Morning trail run" },
				{ Youtube21229.class, "Sourdough starter basics" },
				{ Youtube21244.class, "Tuning a classical guitar" },
				{ Youtube21245.class, "Potting basil cuttings" },
				{ Youtube21246.class, "Soldering a first joint" },
		});
	}

	private final Class<? extends Activity> screen;
	private final String firstTitle;
	private final Application app = RuntimeEnvironment.getApplication();

	public ScreensTest(Class<? extends Activity> screen, String firstTitle) {
		this.screen = screen;
		this.firstTitle = firstTitle;
	}

	@Before
	public void startFeedHost() throws Exception {
		FeedServer.startUnlessRunning();
	}

	/**
	 * The test relies on a freshly built row 0 carrying the progress view in its current
	 * visibility.
	 */
	private static View pullProgress(ListView list) {
		return list.getAdapter().getView(0, null, list).findViewById(R.id.pull_to_refresh_progress);
	}

	@Test
	public void opensAndListsItsFeed() throws Exception {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Progress must show before any service has run and be gone once the feed has loaded.
		assertEquals(View.VISIBLE, pullProgress(list).getVisibility());

		// Opening the screen must start exactly one service.
		assertEquals(1, Host.runStartedServices());

		// Two rows come before the feed's three items, so the first item sits at position 2.
		assertEquals(2 + 3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(firstTitle, ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, pullProgress(list).getVisibility());
	}

	@Test
	public void refreshesOnlyWhenTheFeedIsOverFiveMinutesOld() throws Exception {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		Host.runStartedServices();

		// A second screen opened right after the fetch must not start another service.
		Robolectric.buildActivity(screen).setup();
		assertNull(shadowOf(app).getNextStartedService());

		controller.pause();
		ContentValues values = new ContentValues();
		// Backdates every channel's last_update by six minutes, past the five-minute limit, in
		// yyyy-MM-dd HH:mm:ss form. A null selection updates all rows, so resuming must start a
		// refresh.
		values.put("last_update", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
		app.getContentResolver().update(ChannelsContract.CONTENT_URI, values, null, null);
		controller.resume();
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	/** The feed provider, keeping each channel cursor that it hands out. */
	public static class ChannelCursors extends FeedProvider {
		/**
		 * Static so the test can read the cursors from whichever provider instance Robolectric
		 * creates; the test that uses it clears it first.
		 */
		static final List<Cursor> read = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			// Records only queries under the channels path; item queries pass through without
			// being recorded.
			if (uri.getPath().startsWith(ChannelsContract.CONTENT_URI.getPath())) {
				read.add(cursor);
			}
			return cursor;
		}
	}

	@Test
	public void closesTheChannelCursorOfEachRefreshCheck() {
		ChannelCursors.read.clear();
		// Registers the recording provider under the app's authority, so the screen's queries go
		// through it.
		Robolectric.setupContentProvider(ChannelCursors.class, FeedProvider.AUTHORITY);
		Robolectric.buildActivity(screen).setup().pause().resume();

		// setup resumes once and the explicit resume does it again, giving one channel query per
		// resume, and each cursor must be closed by now.
		assertEquals(2, ChannelCursors.read.size());
		for (Cursor cursor : ChannelCursors.read) {
			assertTrue(cursor.isClosed());
		}
	}

	@Test
	public void refreshStartsNothingWhileARefreshRuns() throws Exception {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		// Takes the started service off the queue without running it, so a refresh is still under
		// way when the menu item is picked.
		Intent running = shadowOf(app).getNextStartedService();

		Host.selectMenuItem(activity, R.id.refresh);
		assertNull(shadowOf(app).getNextStartedService());

		// Running the held service ends the refresh, after which the same menu item must start a
		// new one.
		Host.run(running);
		Host.selectMenuItem(activity, R.id.refresh);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Sends down, move and up at x 50, 50 ms apart, as one gesture; only the start and end y
	 * differ between calls.
	 */
	private static void drag(ListView list, float fromY, float toY) {
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 50, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	@Test
	public void aPullDownPastTheThresholdRefreshes() throws Exception {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		Host.runStartedServices();
		ListView list = (ListView) activity.findViewById(android.R.id.list);

		// A 20-pixel pull stays under the refresh threshold, while the 290-pixel pull below goes
		// past it.
		drag(list, 10, 30);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(View.GONE, pullProgress(list).getVisibility());

		drag(list, 10, 300);
		assertNotNull(shadowOf(app).getNextStartedService());
		assertEquals(View.VISIBLE, pullProgress(list).getVisibility());
	}

	/**
	 * The short 200dp screen height makes the list scroll, so setSelection(3) can make position 3
	 * the first visible row.
	 */
	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void comesBackAtTheSameListPositionAfterARecreate() throws Exception {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		Host.runStartedServices();
		ListView list = (ListView) controller.get().findViewById(android.R.id.list);
		list.setSelection(3);
		// Idling the main looper lets layout apply the selection before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getFirstVisiblePosition());

		// recreate goes through saving and restoring instance state, and the new activity's list
		// must again show position 3 first.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ((ListView) controller.get().findViewById(android.R.id.list)).getFirstVisiblePosition());
	}

	/**
	 * Throws ClassCastException if the background is not a plain colour drawable.
	 */
	private static int colour(Drawable drawable) {
		return ((ColorDrawable) drawable).getColor();
	}

	@Test
	public void takesItsColoursFromTheTheme() {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		// Looks up the platform's action_bar_container id by name and reads its private
		// mBackground field by reflection.
		View actionBar = activity.findViewById(app.getResources().getIdentifier("action_bar_container", "id", "android"));
		assertEquals(app.getResources().getColor(R.color.action_bar),
				colour(ReflectionHelpers.<Drawable>getField(actionBar, "mBackground")));
		assertEquals(app.getResources().getColor(R.color.window_background),
				colour(activity.getWindow().getDecorView().getBackground()));
	}
}
