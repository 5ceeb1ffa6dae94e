/*
 * Shows the activity's refresh progress whenever a broadcast's URL extra matches the feed URL the
 * activity currently uses. Broadcasts without a URL, or for other feeds, are ignored.
 */
package com.mivorio.dev73510.app194908;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Youtube21244$RSSStartReceiver extends BroadcastReceiver
{
    final Youtube21244 activity;
    
    public Youtube21244$RSSStartReceiver(final Youtube21244 activity) {
        super();
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String url = intent.getStringExtra("URL");
	    if (url!=null && url.equals(Youtube21244.feedUrl)) {
	        this.activity.showRefreshing();
	    }
	}
}
