/*
 * Handles a feed's start and finish broadcasts for a Youtube21228 activity. FEED_STARTING, or a
 * matching URL with STARTING true, shows progress. A matching completion hides progress, requeries
 * the list, unregisters this receiver and stamps last_update with the current time, which restarts
 * the five-minute window.
 */
package com.mivorio.dev73510.app194908;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

public class Youtube21228$RSSResponseReceiver extends BroadcastReceiver
{
    public Youtube21228$RSSResponseReceiver(Youtube21228 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String url = intent.getStringExtra("URL");
        boolean startUpdate = intent.getBooleanExtra("STARTING", false);
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev73510.app194908.intent.action.FEED_STARTING"))
        {
            activity.showProgress();
        } else
        if(url != null && url.equals(Youtube21228.feedUrl))
            if(startUpdate)
            {
                activity.showProgress();
            } else
            {
                activity.hideProgress();
                activity.cursor.requery();
                // Unregistering first clears the activity's responseReceiver, so refreshFeed can
                // start the next update.
                activity.unregisterResponseReceiver();
                String lastUpdate = DateUtils.getCurrentDateTime();
                ContentResolver cr = activity.getContentResolver();
                ContentValues vals = new ContentValues();
                vals.put("last_update", lastUpdate);
                // This timestamp is what refreshFeed later compares, plus five minutes, against
                // the current time.
                cr.update(ChannelsContract.CONTENT_URI, vals, "_id=?", new String[] {
                    "" + activity.channelId
                });
            }
    }

    final Youtube21228 activity;

}
