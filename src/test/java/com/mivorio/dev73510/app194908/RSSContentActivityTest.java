/*
 * Checks under Robolectric that RSSContentActivity, given an item's title, link and description as
 * extras, puts the title in its action bar and fills a WebView. With OPEN_LINK_IN_APP false the
 * WebView gets the description as HTML data, and with it true it loads the link.
 */
package com.mivorio.dev73510.app194908;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSSContentActivityTest {

	private static WebView open(boolean openLinkInApp) {
		Intent intent = new Intent()
				.putExtra("title", "An item")
				.putExtra("link", "https://example.org/item")
				.putExtra("description", "<p>About it</p>")
				.putExtra("OPEN_LINK_IN_APP", openLinkInApp);
		RSSContentActivity activity = Robolectric.buildActivity(RSSContentActivity.class, intent).setup().get();
		assertEquals("An item", activity.getSupportActionBar().getTitle());
		// Treats the first child of the content frame as the WebView; if the layout puts any other
		// view there, this cast throws.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void showsTheDescription() {
		assertEquals("<p>About it</p>", shadowOf(open(false)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void opensTheLinkInApp() {
		assertEquals("https://example.org/item", shadowOf(open(true)).getLastLoadedUrl());
	}
}
