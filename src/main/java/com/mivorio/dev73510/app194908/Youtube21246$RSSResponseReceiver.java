/*
 * Reacts to feed broadcasts for the activity that registered it. FEED_STARTING shows progress
 * regardless of URL; other broadcasts count only when their URL matches Youtube21246.feedUrl. When
 * STARTING is true progress stays visible, while a final broadcast hides progress, requeries the
 * list, unregisters this receiver and stamps last_update.
 */
package com.mivorio.dev73510.app194908;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.BaseColumns;

public class Youtube21246$RSSResponseReceiver extends BroadcastReceiver {
  final Youtube21246 activity;
  
  public Youtube21246$RSSResponseReceiver(Youtube21246 activity) {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    //
    // Get the feed url
    //
    String feedUrl = intent.getStringExtra("URL");

    boolean doRequery = intent.getBooleanExtra(
        "STARTING", false);
    // Checked before the URL filter, so a start broadcast for any feed shows progress.
    if (intent.getAction().equals("com.mivorio.dev73510.app194908.intent.action.FEED_STARTING")) {
      activity.showRefreshProgress();
    } else if (feedUrl == null || !feedUrl.equals( Youtube21246.feedUrl)) {
      // Ignore because it is for the wrong url
    } else if (doRequery) {
      activity.showRefreshProgress();
    } else {
      // Update UI
      activity.hideRefreshProgress();
      activity.cursor.requery();
      // Unregistering clears the busy flag that refreshFeed checks.
      activity.unregisterResponseReceiver();
      
      //
      // Update the channel last updated value
      //
      String now = DateUtils.getCurrentDateTime();
      ContentResolver cr = activity.getContentResolver();
      ContentValues values = new ContentValues();
      values.put("last_update", now);
      // This timestamp is what refreshFeed compares against its five-minute window.
      cr.update(ChannelsContract.CONTENT_URI, values, BaseColumns._ID + "=?", new String[] { activity.channelId + "" });
    }
  }
}
