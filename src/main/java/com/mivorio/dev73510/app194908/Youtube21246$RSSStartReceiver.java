/*
 * Shows the activity's refresh progress when a feed-starting broadcast names the same URL as
 * Youtube21246.feedUrl; broadcasts for other feeds, or without a URL, are ignored.
 */
package com.mivorio.dev73510.app194908;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Youtube21246$RSSStartReceiver extends BroadcastReceiver {
  final Youtube21246 activity;
  
  public Youtube21246$RSSStartReceiver(Youtube21246 activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    //
    // Get the feed url
    //
    String feedUrl = intent.getStringExtra("URL");

    if (feedUrl == null || !feedUrl.equals( Youtube21246.feedUrl)) {
      // Ignore because it is for the wrong url
    } else {
      // Update UI
      activity.showRefreshProgress();
    }
  }
}
