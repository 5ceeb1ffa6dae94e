/*
 * Shows the items of one feed in a pull-to-refresh list, read from a content provider and filtered
 * by the channel row for the feed URL. refreshFeed records that channel, decides whether the
 * stored items are stale, and if so starts RssService and registers RSSResponseReceiver to hear
 * when processing ends. The two broadcast receivers share the static feedUrl and the activity's
 * cursor and channelId. They toggle the progress indicator, requery the list and stamp the
 * channel's last_update time. Receivers are registered on create and resume, and removed on pause,
 * where the service is also stopped.
 */
package com.mivorio.dev73510.app194908;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Youtube21245 extends SherlockListActivity {
	/**
	 * Consulted only when youtubeFeed is false, to choose between opening the link in a browser,
	 * in RSSContentActivity, or showing the stored content there.
	 */
	ItemClickAction displayMode = ItemClickAction.SHOW_RSS_CONTENT;
	/**
	 * -1 means no theme resolved yet, so onCreate fetches one from ActionBarHelper.
	 */
	int themeId = -1;
	/**
	 * Static so the inner receivers compare broadcast URLs against the same value, after onCreate
	 * has rewritten it.
	 */
	static String feedUrl;
	Cursor cursor = null;
	/**
	 * Stays null until the options menu is inflated; showProgress falls back to refreshPending
	 * until then.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	/**
	 * Stays -1 until refreshFeed reads the channel row; it keys both the item query and the
	 * last_update writes.
	 */
	long channelId = -1;
	private boolean showHeader = true;
	private boolean mediaSupport = true;
	private boolean youtubeFeed = true;
	private RSSStartReceiver startReceiver;
	private RSSResponseReceiver responseReceiver;
	private PullToRefreshListView pullRefreshList;
	/**
	 * Holds the list's scroll state from save or restore until the next onResume applies it.
	 */
	private Parcelable listState = null;
	/**
	 * Added to list positions to get cursor rows; each decrement in onCreate accounts for one row
	 * shown above the feed items.
	 */
	private int headerOffset = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_list_youtube21245);

		feedUrl = getString(R.string.Youtube21245_rss_feed_url);

        pullRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		// First decrement, made whether or not a header view is added later.
		headerOffset--;

        pullRefreshList.setOnRefreshListener(new PullRefreshListener(this));

		if(youtubeFeed){
			if(feedUrl != null && !feedUrl.equals("")) {
				Uri feedUri = Uri.parse(feedUrl);
				if(feedUri != null) {
					String version = feedUri.getQueryParameter("v");
					if(version != null) {
						if(!version.equals("2")) {
							// Replaces the value of an existing v parameter in either position,
							// e.g. "...?v=1&alt=rss" becomes "...?v=2&alt=rss".
							feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*","?v=2");
							feedUrl = feedUrl.replaceAll("&v=[^\\&]*","&v=2");
						}
					} else {
						// With no v parameter at all, it is appended through the builder, keeping
						// feedUrl unchanged if any step yields null or empty.
						Uri.Builder feedUriBuilder = feedUri.buildUpon();
						if(feedUriBuilder != null) {
							feedUriBuilder.appendQueryParameter("v","2");
							Uri feedUriV2 = feedUriBuilder.build();
							if(feedUriV2 != null) {
								String feedUrlV2 = feedUriV2.toString();
								if(feedUrlV2 != null && !feedUrlV2.equals("")) {
									feedUrl = feedUrlV2;
								}
							}
						}
					}
				}
			}
		}
		
		if(themeId == -1) {
			themeId = ActionBarHelper.getDefaultTheme(this);
    	}
        ActionBar bar = getSupportActionBar();
    	if(bar != null) {
    		ActionBarHelper.setHomeButtonEnabled(bar, false);
    		ActionBarHelper.applyTheme(bar, themeId);
    	}

		// Registered before refreshFeed starts the service, so a start broadcast naming this feed
		// can turn on the progress indicator.
		registerStartReceiver();
		
		// Must run before the item query below, because it sets channelId; otherwise the query
		// would filter on channel_id = -1.
		refreshFeed(false);

        ActivityDecorator.decorate(this,ActionBarHelper.getThemeStyle(this,themeId));
        
        if(feedUrl != null && !feedUrl.equals("")) {
			 ContentResolver cr = getContentResolver();
		  	 String[] projection = new String[] {
		  		"_id",
				"title",
				"summary",
		  		"description",
		  		"content",
		  		"link",
		  		"media_link",
		  		"pubdate",
		  		"_data",
				"thumb"
		  	 };
	  		 String where = "channel_id = "+Long.toString(channelId);
	  		// Releases any earlier cursor so only one is managed at a time.
	  		if(cursor != null) {
		  		stopManagingCursor(cursor);
		  		cursor.deactivate();
		  		cursor = null;
		  	}
	  		cursor = cr.query(ItemsContract.CONTENT_URI, projection, where, null, null);
	  		startManagingCursor(cursor);

			final ListView listView = pullRefreshList != null ? pullRefreshList.getRefreshableView() : null;

	         FeedCursorAdapter adapter;
	         // The constructor without the byte argument is chosen only when both media support
	         // and the feed flag are off.
	         if(!mediaSupport && !youtubeFeed)
	        	 adapter = new FeedCursorAdapter(this,cursor,listView,showHeader);
	         else
	        	 adapter = new FeedCursorAdapter(this,cursor,listView,showHeader,(byte) 0);

	         if(showHeader){
				final View header = HeaderViewFactory.createHeaderView(getLayoutInflater());
		        if(header != null){
					if (listView != null)
						listView.addHeaderView(header);

					// Second decrement for the added header view; with both decrements,
					// headerOffset is -2.
					headerOffset--;
		        }
	         }
	         
	         setListAdapter(adapter);
  	  	}

        if(pullRefreshList != null){
        	pullRefreshList.getRefreshableView().setOnItemLongClickListener(new ItemLongClickListener3(this));
        }

    }

    /**
     * Clearing the field also lets refreshFeed start work again, since it proceeds only while
     * responseReceiver is null.
     */
    protected final void unregisterResponseReceiver() {
    	if(responseReceiver != null) {
    		unregisterReceiver(responseReceiver);
    		responseReceiver = null;
    	}
    }
    
    private void registerStartReceiver() {
    	if(startReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev73510.app194908.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver(this);
            registerReceiver(startReceiver, filter);
    	}
    }
    
    public final void refreshFeed(boolean forceRefresh) {
    	// A non-null responseReceiver means a refresh is already running, so no second service
    	// start is made.
    	if(responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
        	ContentResolver cr = getContentResolver();

        	ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            // A channel row is inserted with the feed URL on every call; channelId is then parsed
            // from the returned URI.
            Uri insertUri = cr.insert(ChannelsContract.CONTENT_URI, values);
            
            String now = DateUtils.getCurrentDateTime();
            
    	    boolean loadItems = false;

    	    Cursor c = cr.query(insertUri, null, null, null, null);
    	    // If the row cannot be read, loadItems stays false and nothing is loaded.
    	    if(c != null && c.moveToFirst()) {
    	    	channelId = ContentUris.parseId(insertUri);
    	    	
    	    	if(forceRefresh) {
    	    		loadItems = true;
    	    	} else { 
    	    		// A missing or empty last_update forces a reload, including the empty value
    	    		// written below while a refresh runs.
    	    		String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
            	    if(lastUpdate == null || lastUpdate.equals("")) {
            	    	loadItems = true;
            	    } else {
            	    	Date lastUpdateDate = DateUtils.parseDateTime(lastUpdate);
            	    	if(lastUpdateDate == null) {
            	    		loadItems = true;
            	    	} else {
            	    		// Reload only when the last update is more than five minutes old
            	    		Calendar calendar = Calendar.getInstance();
            	    		calendar.setTime(lastUpdateDate);
            	    		calendar.add(Calendar.MINUTE, 5);
            	    		Date minDate = calendar.getTime();
            	    		Date nowDate = DateUtils.parseDateTime(now);
            	    		// Starting at -1 means a failed parse of either date also triggers a
            	    		// reload. Example: last update at 10:00 gives minDate 10:05; at 10:07
            	    		// the result is negative and items reload, at 10:03 it is positive and
            	    		// they do not.
            	    		int compareResult = -1;
            	    		if(minDate != null && nowDate != null) {
            	    			compareResult = minDate.compareTo(nowDate);
            	    		}
            	    		if(compareResult < 0){
            	    			loadItems = true;
            	    		}
            	    	}
            	    }
    	    	}
    	    }
    	    if(c != null) c.close();
    	    if(loadItems) {
    	    	// Only automatic refreshes switch the pull view into its refreshing state; forced
    	    	// ones skip this.
    	    	if(!forceRefresh && pullRefreshList != null) {
    	    		pullRefreshList.setRefreshing();
    	    	}
    	    	IntentFilter filter = new IntentFilter("com.mivorio.dev73510.app194908.intent.action.FEED_PROCESSED");
    	        filter.addCategory(Intent.CATEGORY_DEFAULT);
    	        responseReceiver = new RSSResponseReceiver(this);
    	        registerReceiver(responseReceiver, filter);
    	        
    	        ContentValues updateValues = new ContentValues();
    	        // Clearing the stamp first means that if processing is cut short, for example when
    	        // onPause stops the service and drops the receiver, the next refreshFeed(false)
    	        // sees an empty value and reloads.
    	        updateValues.put("last_update","");
    	        cr.update(ChannelsContract.CONTENT_URI, updateValues, "_id=?", new String[] {channelId+""});
    	    	
    	    	Intent intent = new Intent(this, RssService.class);
    	        intent.putExtra("URL", feedUrl);
    	        intent.putExtra("CHANNEL_ID", channelId);
    	        intent.putExtra("MEDIA_SUPPORT", mediaSupport);
    	        intent.putExtra("YOU_TUBE_FEED", youtubeFeed);
    	        startService(intent);
    	    } else {
    	    	unregisterResponseReceiver();
    	    }
    	}
    }
    

    /**
     * Falls back from content to description to summary whenever a column is null or empty; a null
     * summary yields "".
     */
    private static String getItemDescription(Cursor cursor) {
    	String description = cursor.getString(cursor.getColumnIndexOrThrow("content"));
    	if(description == null || description.equals("")) {
    		description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
    		if(description == null || description.equals("")) {
        		description = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        		if(description == null)
        			description = "";
        	}
    	}
    	return description;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Example: with headerOffset -2, a click at position 2 reads cursor row 0; positions 0 and
    	// 1 give negative rows and are ignored.
    	final int itemPosition = position + headerOffset; // skip the header rows placed above the feed items

    	if (itemPosition >= 0){
			cursor.moveToPosition(itemPosition);

			final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			Intent intent = null;

			if (youtubeFeed) {
				String mediaLink = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
				if (mediaLink == null || mediaLink.equals(""))
					mediaLink = link;

				Uri videoUri = Uri.parse(link);
				// The video id comes from the link's v parameter; mediaLink, or link when it is
				// empty, is opened only when there is no such id.
				final String videoId = videoUri.getQueryParameter("v");

				if (videoId != null) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
					intent.putExtra("VIDEO_ID", videoId);

					// If no installed activity handles the vnd.youtube URI, the plain link is
					// opened instead.
					final List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (list.size() == 0)
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

				} else
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaLink));

			} else {

				switch (displayMode) {
					case OPEN_LINK_IN_BROWSER:
						try {
							BrowserLauncher.openInBrowser(this, link);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(this, "Error loading URL", Toast.LENGTH_SHORT).show();
						}
						break;

					case OPEN_LINK_IN_APP:
						intent = new Intent(this, RSSContentActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
						intent.putExtra("link", link);
						intent.putExtra("description", getItemDescription(cursor));
						intent.putExtra("OPEN_LINK_IN_APP", true);
						intent.putExtra("POSITION", itemPosition);
						intent.putExtra("CHANNELID", channelId);
						break;

					case SHOW_RSS_CONTENT:
						intent = new Intent(this, RSSContentActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
						intent.putExtra("link", link);
						intent.putExtra("description", getItemDescription(cursor));
						intent.putExtra("OPEN_LINK_IN_APP", false);
						intent.putExtra("POSITION", itemPosition);
						intent.putExtra("CHANNELID", channelId);
						break;
				}
			}

			// Only the feed-flag branch retries with the plain link on failure; in other modes a
			// missing activity is ignored.
			if(intent != null)
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				if (youtubeFeed) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					try {
						startActivity(i);
					} catch (Exception e2) {
						//Nothing we can really do at this point
					}
				}
			}
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        // Id 0 builds the help dialog; other ids go to the default handling.
        case 0:
        	dialog = DialogFactory.createDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        inflater.inflate(R.menu.default_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Applies a showProgress call that arrived before the menu existed, since onCreate
        // refreshes before the menu is built.
        if(refreshPending) {
        	showProgress();
        }
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = false;
        switch (item.getItemId()) {
        case R.id.refresh:
        	ret = true;
        	// A forced refresh skips the five-minute check, but is still ignored while another
        	// refresh holds responseReceiver.
        	refreshFeed(true);
        	break;
        default:
    		if(!ActionBarHelper.handleMenuItem(this, item)) {
    			ret = super.onOptionsItemSelected(item);
    		} else {
    			ret = true;
    		}
        }
        return ret;
    }
    
    @Override
	protected void onStart() {
		super.onStart();
	    ActionBarHelper.applyTheme(getSupportActionBar(), themeId);
	}
    
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// Save list state
    	super.onSaveInstanceState(savedInstanceState);
    	if(pullRefreshList != null) {
			// Captures the live list state at save time, falling back to any state still held in
			// listState.
			listState = pullRefreshList.getRefreshableView().onSaveInstanceState();
		}
		savedInstanceState.putParcelable("listState", listState);
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Read before super so the state is waiting when onResume runs.
		listState = savedInstanceState.getParcelable("listState");
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
	protected void onResume() {
    	super.onResume();

    	registerStartReceiver();

    	// Applied once, then cleared so later resumes keep the user's current scroll position.
    	if (listState != null) {
			if(pullRefreshList != null) {
				pullRefreshList.getRefreshableView().onRestoreInstanceState(listState);
			}
			listState = null;
    	}

    	// Runs the staleness check again on each resume; an interrupted refresh left last_update
    	// empty, so it reloads here.
    	refreshFeed(false);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

    	// Both receivers and the service are torn down, leaving refreshFeed free to start again on
    	// resume.
    	if(startReceiver != null) {
    		unregisterReceiver(startReceiver);
    		startReceiver = null;
    	}
    	
    	unregisterResponseReceiver();

    	hideProgress();

    	Intent i = new Intent(this, RssService.class);
    	stopService(i);
    }

    protected final void showProgress() {
    	if(refreshItem != null) {
    		// Replaces the refresh button with a spinner and clears the pending flag, since the
    		// request is now applied.
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		refreshPending = false;
    	} else {
    		// Remembers the request until onCreateOptionsMenu assigns refreshItem.
    		refreshPending = true;
    	}
    }
	
	protected final void hideProgress() {
    	if(refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	if(pullRefreshList != null) {
    		// Also ends the pull view's refreshing state, whichever path started it.
    		pullRefreshList.onRefreshComplete();
    	}
    	refreshPending = false;
    }
    
    protected final void shareItem(int contextMenuPosition) {
		// Uses the same header offset as item clicks, so list positions map to the same cursor
		// rows.
		contextMenuPosition = contextMenuPosition + headerOffset; // skip the header rows placed above the feed items

    	if (contextMenuPosition >= 0){
			cursor.moveToPosition(contextMenuPosition);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			// A non-empty link gets a ": " suffix; an empty link is shared as is.
			if (!link.equals(""))
				link = link+": ";
			intent.putExtra(Intent.EXTRA_TEXT, link);
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
    }

    /**
     * Ends a refresh: when a finished broadcast names feedUrl, it hides progress, requeries the
     * list cursor, unregisters itself and stamps last_update, which makes automatic refreshes skip
     * the next five minutes.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
    	final Youtube21245 activity;
		public RSSResponseReceiver(Youtube21245 activity) {
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
		    String url = intent.getStringExtra("URL");
		    boolean starting = intent.getBooleanExtra("STARTING", false);
		    // The action is checked first, so a start broadcast shows progress whatever URL it
		    // carries.
		    if(intent.getAction().equals("com.mivorio.dev73510.app194908.intent.action.FEED_STARTING")){
		    	activity.showProgress();
		    } else if(url != null && url.equals(feedUrl)) {
		    	// For other actions, only broadcasts naming this feed's URL are handled, and the
		    	// STARTING extra picks between showing progress and finishing.
		    	if(starting){
		    		activity.showProgress();
		    	} else {
					activity.hideProgress();
		    		activity.cursor.requery();
		    		// Unregistering clears responseReceiver, so refreshFeed may start new work
		    		// again.
		    		activity.unregisterResponseReceiver();
		    		String now = DateUtils.getCurrentDateTime();
		    		ContentResolver cr = activity.getContentResolver();
		    		ContentValues updateValues = new ContentValues();
			    	updateValues.put("last_update",now);
			    	cr.update(ChannelsContract.CONTENT_URI, updateValues, "_id=?", new String[] {activity.channelId+""});
		    	}
		    }
		}
    }
    
    /**
     * Registered from create and resume until pause, it shows the progress indicator whenever a
     * start broadcast names this activity's feed URL.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
    	final Youtube21245 activity;
		public RSSStartReceiver(Youtube21245 activity){
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
		    if(url != null && url.equals(feedUrl)) {
		    	activity.showProgress();
		    }
		}
    }

}
