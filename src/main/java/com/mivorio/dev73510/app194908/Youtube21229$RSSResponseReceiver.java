/*
 * Receives feed status broadcasts for the activity and completes a refresh of its feed. A
 * FEED_STARTING action, or a matching URL with STARTING true, shows progress. A matching URL
 * without STARTING hides progress, requeries the activity's cursor and unregisters this receiver
 * so refreshFeed can run again. It then stamps last_update with the current date, which the
 * five-minute staleness check reads.
 */
package com.mivorio.dev73510.app194908;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

//Class to handle RSS service status when complete
public class Youtube21229$RSSResponseReceiver extends BroadcastReceiver {

	final Youtube21229 activity;
	
	public Youtube21229$RSSResponseReceiver(Youtube21229 inActivity){
		activity = inActivity;
	}

	@Override
	public void onReceive(Context contxt, Intent intent) {
		String url = intent.getStringExtra("URL");
		boolean def = intent.getBooleanExtra("STARTING",false);
		if (intent.getAction().equals("com.mivorio.dev73510.app194908.intent.action.FEED_STARTING")) {
			//If feed is starting refresh, display progress
			activity.showProgress();
		} else if (url != null && url.equals(Youtube21229.feedUrl)){
			if (def){
				//Feed is starting refresh, display progress
				activity.showProgress();
			} else {
			
				activity.hideProgress();
				
				activity.cursor.requery();
				activity.unregisterResponseReceiver();		
				
				//Update the last_update date.
				String today = DateUtils.getCurrentDateTime();
				
				ContentResolver cr = activity.getContentResolver();

				ContentValues values = new ContentValues();
				values.put("last_update",today);

				cr.update(ChannelsContract.CONTENT_URI, 
							values, 
							"_id=?", 
							new String[] { "" + activity.channelId });		
			}
			
		}
	}

}
