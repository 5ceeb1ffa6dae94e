/*
 * Opens a URL in whatever app views it; ActivityNotFoundException is left to the caller.
 */
package com.mivorio.dev73510.app194908;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class BrowserLauncher {

	private BrowserLauncher() {
	}

	public static void openInBrowser(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
