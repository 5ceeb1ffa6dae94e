/*
 * The start: not a test (the normal test run leaves it out), but Android's part for one screen
 * under Robolectric. It starts the feed stand-in unless it already runs, launches the screen named
 * by -Dscreen through its launcher entry in the manifest, runs the RssService that the screen
 * starts and delivers its broadcasts, then prints what the screen shows and saves a picture of it
 * as target/<screen>.png where Robolectric can draw here.
 */
package com.mivorio.dev73510.app194908;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		FeedServer.startUnlessRunning();
		// -Dscreen gives the activity's simple class name; Youtube21228 is used when it is not
		// set.
		String screen = System.getProperty("screen", "Youtube21228");
		Application app = RuntimeEnvironment.getApplication();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo entry = null;
		// Searches only this app's launcher activities. Matching on the dot plus the name stops a
		// name that is just the tail of another class name from matching, and if several match,
		// the last one wins.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
			if (info.activityInfo.name.endsWith("." + screen)) {
				entry = info.activityInfo;
			}
		}
		if (entry == null) {
			throw new IllegalArgumentException("No launcher screen named " + screen);
		}
		launch.setClassName(entry.packageName, entry.name);
		// asSubclass throws ClassCastException if the manifest entry is not an Activity.
		Class<? extends Activity> type = Class.forName(entry.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		Host.runStartedServices();

		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + screen);
		System.out.println("Action bar: " + ((SherlockListActivity) activity).getSupportActionBar().getTitle());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Each row is built fresh with a null convertView, and its visible, non-empty texts are
		// joined with a bar.
		for (int position = 0; position < adapter.getCount(); position++) {
			List<String> texts = new ArrayList<String>();
			collectTexts(adapter.getView(position, null, list), texts);
			System.out.println("Row " + position + ": " + String.join(" | ", texts));
		}
		// Checks the window first, then row 0, which holds the list's pull-to-refresh progress
		// view.
		System.out.println("Progress showing: " + (showsProgress(root) || showsProgress(adapter.getView(0, null, list))));

		String picture = "target/" + screen + ".png";
		try {
			// A window with zero width or height makes createBitmap throw
			// IllegalArgumentException, which is caught below like any other drawing failure.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(picture)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: " + picture);
		} catch (RuntimeException | LinkageError e) {
			System.out.println("Picture: not drawn here (" + e + ")");
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		// A view that is INVISIBLE or GONE is skipped along with everything beneath it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Walks the tree the same way as collectTexts and stops at the first visible ProgressBar; it
	 * does not search that ProgressBar's own children.
	 */
	private static boolean showsProgress(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof ProgressBar) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (showsProgress(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
