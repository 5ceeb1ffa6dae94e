/*
 * Shows the activity's progress indicator when a broadcast's URL extra matches the static feedUrl;
 * registerStartReceiver subscribes it only to FEED_STARTING.
 */
package com.mivorio.dev73510.app194908;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Class to handle showing progress indicator as soon as feed starts to update
public class Youtube21229$RSSStartReceiver extends BroadcastReceiver {

	final Youtube21229 activity;
	
	public Youtube21229$RSSStartReceiver(Youtube21229 inActivity){
		activity = inActivity;
	}

	@Override
	public void onReceive(Context contxt, Intent intent) {
		String url = intent.getStringExtra("URL");
		if (url != null && url.equals(Youtube21229.feedUrl)){
	  		//Feed is starting refresh, display progress
			activity.showProgress();
		}
	}

}
