/*
 * Shows the activity's refresh progress when a start broadcast names the current feedUrl. It stays
 * registered from onCreate or onResume until onPause.
 */
package com.mivorio.dev73510.app194908;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Youtube21228$RSSStartReceiver extends BroadcastReceiver
{

    public Youtube21228$RSSStartReceiver(Youtube21228 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String url = intent.getStringExtra("URL");
        if(url != null && url.equals(Youtube21228.feedUrl))
            activity.showProgress();
    }

    final Youtube21228 activity;

}
