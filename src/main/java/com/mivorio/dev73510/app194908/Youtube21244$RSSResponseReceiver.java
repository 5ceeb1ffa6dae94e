/*
 * Receives feed broadcasts for one list activity. A starting action, or a broadcast flagged
 * STARTING, shows progress. A finished broadcast for the activity's current feed URL hides
 * progress, requeries the item cursor and unregisters this receiver. It then writes the current
 * time as the channel's last_update, which makes refreshFeed treat the data as fresh for five
 * minutes.
 */
package com.mivorio.dev73510.app194908;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

public class Youtube21244$RSSResponseReceiver extends BroadcastReceiver
{
    final Youtube21244 activity;
    
    public Youtube21244$RSSResponseReceiver(final Youtube21244 activity) {
        super();
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String url = intent.getStringExtra("URL");
		boolean starting = intent.getBooleanExtra("STARTING", false);
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev73510.app194908.intent.action.FEED_STARTING")) {
		    this.activity.showRefreshing();
		} else {
		    // Broadcasts for other feed URLs are ignored.
		    if (url!=null && url.equals(Youtube21244.feedUrl)) {
		        if (starting) {
		            this.activity.showRefreshing();
		        } else {
		            this.activity.hideRefreshing();
		            this.activity.cursor.requery();
		            this.activity.unregisterResponseReceiver();
		            final String currDateTime = DateUtils.getCurrentDateTime();
		            final ContentResolver cr = activity.getContentResolver();
		            final ContentValues values = new ContentValues();
		            values.put("last_update", currDateTime);
		            cr.update(ChannelsContract.CONTENT_URI, values, "_id=?", new String[] { activity.channelId + "" });
		        }
		    }
		}
	}
}
