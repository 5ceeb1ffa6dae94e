/*
 * Does Android's part for the tests and StartScreen: creates and starts the RssService that a
 * screen asked for, waits for its FEED_PROCESSED broadcast and delivers the broadcasts; builds a
 * screen's options menu and selects an item of it.
 */
package com.mivorio.dev73510.app194908;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

final class Host {

	static final String FEED_PROCESSED = "com.mivorio.dev73510.app194908.intent.action.FEED_PROCESSED";

	private Host() {
	}

	/** Runs every service started so far; returns how many there were. */
	static int runStartedServices() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		int count = 0;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
			run(intent);
		}
		return count;
	}

	static void run(Intent intent) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		final boolean[] processed = { false };
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent received) {
				processed[0] = true;
			}
		};
		app.registerReceiver(receiver, new IntentFilter(FEED_PROCESSED));
		Robolectric.buildService(RssService.class, intent).create().startCommand(0, 1);
		long deadline = System.currentTimeMillis() + 20000;
		while (!processed[0]) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no FEED_PROCESSED for " + intent.getStringExtra("URL"));
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		app.unregisterReceiver(receiver);
	}

	static boolean selectMenuItem(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}
}
