/*
 * Displays a YouTube feed as a pull-to-refresh list backed by a content provider and keeps it
 * current through RssService. onCreate rewrites the feed URL to carry v=2, calls refreshFeed, then
 * queries the items for channelId and binds them to a FeedCursorAdapter. refreshFeed records the
 * channel and reads its last_update column to decide whether the data is more than five minutes
 * old. If it is, refreshFeed registers a response receiver and starts the service, and the
 * receivers later toggle the progress indicator and requery. A non-null responseReceiver marks a
 * refresh in flight, and positionOffset maps list rows past the leading rows onto cursor rows.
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

public class Youtube21229 extends SherlockListActivity {
	
ItemClickAction clickAction = ItemClickAction.SHOW_RSS_CONTENT;	
int theme = -1;
/**
 * Static so the receivers can compare incoming URL extras against Youtube21229.feedUrl; it is
 * reassigned on every onCreate.
 */
static String feedUrl;
Cursor cursor = null;
/**
 * Stays -1 until refreshFeed finds the channel row; the item query in onCreate filters on it.
 */
long channelId = -1;
private RSSResponseReceiver responseReceiver;
private RSSStartReceiver startReceiver;
private boolean showHeader = true;
private boolean mediaSupport = true;
private boolean youTubeFeed = true;
private MenuItem refreshItem;
/**
 * Set when showProgress runs before the options menu exists, so onCreateOptionsMenu can show the
 * indicator later.
 */
private boolean refreshPending;

private PullToRefreshListView pullToRefreshList;

/**
 * Scroll state carried from onRestoreInstanceState to onResume, where it is applied once and then
 * cleared.
 */
private Parcelable listState = null;

/**
 * Negative count of list rows above the first item, so list position p maps to cursor row p +
 * positionOffset.
 */
private int positionOffset = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.rss_list_youtube21229);
    	
    	feedUrl = getString(R.string.Youtube21229_rss_feed_url);
    	
    	//Support pull to refresh
    	pullToRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
    	// Accounts for one leading row before any cursor row; if the header is also added the
    	// offset becomes -2, so list position 2 maps to cursor row 0.
    	positionOffset--;
    	pullToRefreshList.setOnRefreshListener(new RssRefreshListener(this));
        
    	//Ensure that the YouTube v=2 feed is used.
    	if (youTubeFeed && feedUrl!= null && !feedUrl.equals("")){
	    	Uri feed = Uri.parse(feedUrl);
	    	if (feed != null){
	    		String v = feed.getQueryParameter("v");
	    		if (v != null){
	    			if (!v.equals("2")){
	    				// Rewrites an existing version parameter whether it comes first or later
	    				// in the query, e.g. "?alt=rss&v=1" becomes "?alt=rss&v=2"; the character
	    				// class stops at the next ampersand, so the following parameters survive.
	    				feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
	    				feedUrl = feedUrl.replaceAll("&v=[^\\&]*", "&v=2");
	    			}
	    		} else {
	    			//Doesn't have a version parameter, so add 
	    			//a v=2 parameter to the query string
	    			Uri.Builder builder = feed.buildUpon();
	    			if (builder != null){
	    				// Only reached when no v parameter exists, so appending cannot create a
	    				// second one.
	    				builder.appendQueryParameter("v", "2");
	    				Uri newUri = builder.build();
	    				if (newUri != null){
	    					String newUrl = newUri.toString();
	    					if (newUrl != null && !newUrl.equals("")){
	    						feedUrl = newUrl;
	    					}
	    				}
	    			}
	    		}
	    	}
    	}
    	
    	// theme starts at -1, so the default theme from ActionBarHelper is always loaded here.
    	if (this.theme == -1){
    		theme = ActionBarHelper.getDefaultTheme(this);
    	}
    	ActionBar ab = getSupportActionBar();
        if (ab != null){
        	ActionBarHelper.setHomeButtonEnabled(ab, false);
        	ActionBarHelper.applyTheme(ab, this.theme);
        }
    	
		// Registered before refreshFeed so that a FEED_STARTING broadcast from the service it
		// launches can show progress.
		registerStartReceiver();
		// Runs before the item query so that channelId has been set whenever the channel row
		// exists; otherwise the query filters on -1.
		refreshFeed(false);
		
        ActivityDecorator.decorate(this, ActionBarHelper.getThemeStyle(this, theme));
        
        if (feedUrl != null && !feedUrl.equals("")) {
        
		//Display items in ListView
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
        		"thumb" };
        // e.g. channelId 7 gives "channel_id = 7"; the value is a long, so the clause holds only
        // digits and a possible minus sign.
        String whereClause = "channel_id = " + Long.toString(channelId);
        
        // cursor is null on first creation; any earlier cursor is released before the new query
        // replaces it.
        if (cursor != null){
        	stopManagingCursor(cursor);
        	cursor.deactivate();
        	cursor = null;
        }
        cursor = cr.query(ItemsContract.CONTENT_URI, projection, whereClause, null, null);
        
    	
        // RSSResponseReceiver requeries this same cursor after a refresh completes, which updates
        // the adapter's rows.
        startManagingCursor(cursor);
        
        ListView aList = null;
        if (pullToRefreshList != null){
        	aList = pullToRefreshList.getRefreshableView();
        }
        
        FeedCursorAdapter adapter;
        // Both flags are initialized true and not reassigned here, so the five-argument
        // constructor is the one used.
        if (mediaSupport || youTubeFeed){
        	adapter = new FeedCursorAdapter(this, cursor, aList, showHeader, (byte) 0);
        } else {
        	adapter = new FeedCursorAdapter(this, cursor, aList, showHeader);
        }
        
        if (showHeader){
	        
            View headerView = HeaderViewFactory.createHeaderView(getLayoutInflater());
            
			if (headerView != null){
			    if (aList != null){
			    	aList.addHeaderView(headerView);
			    }
			    // Decremented only when a header was actually created, which keeps positionOffset
			    // in step with the rows really added.
			    positionOffset--;
			}
        }
        
        setListAdapter(adapter);
        }
        
		if (pullToRefreshList != null){
        	//Setup long click listener
        	pullToRefreshList.getRefreshableView().setOnItemLongClickListener(new RssItemLongClickListener(this));
        }

    }
    
    /**
     * Called by onPause and by the response receiver once a refresh completes; clearing the field
     * lets refreshFeed accept new requests.
     */
    protected final void unregisterResponseReceiver(){
	    //Unregister the feed processed receiver
	    if (responseReceiver != null)
		{
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}	
    	
    }
    
    private void registerStartReceiver(){
    	
    	
	    // The guard lets onCreate and onResume both call this without a second registration;
	    // onPause clears the field.
	    if (startReceiver == null){
		    IntentFilter startFilter = new IntentFilter("com.mivorio.dev73510.app194908.intent.action.FEED_STARTING");
		    startFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    startReceiver = new RSSStartReceiver(this);
		    registerReceiver(startReceiver, startFilter);
	    }
    }
    
    /**
     * forceUpdate skips the age check, but it still cannot start a second refresh while
     * responseReceiver is set.
     */
    public final void refreshFeed(boolean forceUpdate){
    	
    	//If still waiting for a response from the service, 
    	//do not reload the feed again.
    	if (responseReceiver != null) return;
    	
    	if (feedUrl == null || feedUrl.equals("")) return; 
    	
    	
	    ContentResolver cr = getContentResolver();
	
    	ContentValues values = new ContentValues();
    	values.put("title", feedUrl);
    	values.put("link", feedUrl);
    	// The channel is keyed by the feed URL in both title and link; channelId is parsed from
    	// the returned URI only after the query confirms a row.
    	Uri channelUri = cr.insert(ChannelsContract.CONTENT_URI, values);
    	
    	String today = DateUtils.getCurrentDateTime();
    	boolean isStale = false;
    	
    	Cursor cursor = cr.query(channelUri, null, null, null, null);
    	
    	if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				channelId = ContentUris.parseId(channelUri);
				
				if (forceUpdate) isStale = true;
				
				if (!isStale){
					String strDate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
					if (strDate != null && !strDate.equals("")){
						Date lastUpdated = DateUtils.parseDateTime(strDate);
						if (lastUpdated != null){
						    // Stale once five minutes have passed since last_update: with
						    // last_update at 10:00 the refresh is due at 10:05, so at 10:03
						    // compareTo is positive and the data is kept, while at 10:06 it is
						    // negative and a refresh starts. A null current date leaves compare at
						    // -1, which also counts as stale.
						    Calendar aCal = Calendar.getInstance();
						    aCal.setTime(lastUpdated);
						    aCal.add(Calendar.MINUTE, 5);
						    Date refreshDue = aCal.getTime();
						    Date nowDate = DateUtils.parseDateTime(today);
						    int compare = -1;
						    if (refreshDue != null && nowDate != null){
						    	compare = refreshDue.compareTo(nowDate);
						    }
						    if (compare >= 0){
						    	isStale = false;
						    } else {
						    	isStale = true;
						    }
						}  else {
							isStale = true;
						}
						
					} else {
						isStale = true;
					}
				}
			}  else {
				// Without a channel row there is no channelId to tag items with, so no refresh is
				// started.
				isStale = false;
				//Channel not found
			}
			cursor.close();
		} else {
			isStale = false;
			//Channel query failed.
		}
		
		

    	if (isStale){
    		if (!forceUpdate && pullToRefreshList != null){
    			//Show pull to refresh list arrow
    			pullToRefreshList.setRefreshing();
    		}
	    	//Register the receiver for feed processed events
		    IntentFilter responseFilter = new IntentFilter("com.mivorio.dev73510.app194908.intent.action.FEED_PROCESSED");
		    responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Registered before startService so the FEED_PROCESSED broadcast is not missed; while
			// it exists, further refreshFeed calls return at once.
			responseReceiver = new RSSResponseReceiver(this);
			registerReceiver(responseReceiver, responseFilter);
	    	
			//Reset the /last_update/ field as we are about to call the Rss Service
			ContentValues updateValues = new ContentValues();
			// An empty last_update makes any check made before completion treat the channel as
			// stale; RSSResponseReceiver writes the current date when processing finishes.
			updateValues.put("last_update", "");
			
			cr.update(ChannelsContract.CONTENT_URI, 
					updateValues, 
					"_id=?", 
	    			new String[] { "" + channelId });
	    	
	    	//Call the RSS Service
	    	Intent intent = new Intent(this, RssService.class);
	    	intent.putExtra("URL", feedUrl);
	    	intent.putExtra("CHANNEL_ID", channelId);
	    	intent.putExtra("MEDIA_SUPPORT", mediaSupport);
	    	intent.putExtra("YOU_TUBE_FEED", youTubeFeed);
	    	startService(intent);
    	} else {
		    //No need to update as last_updated date is okay
		    unregisterResponseReceiver();
    	}
    }
    
	/**
	 * Takes the first non-empty value from content, then description, then summary; a null summary
	 * yields "", so the result is never null.
	 */
	private static String getItemDescription(Cursor cursor){
		
		String itemDescription = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		
		if (itemDescription == null || itemDescription.equals("")) {
			itemDescription = cursor.getString(cursor.getColumnIndexOrThrow("description"));
			
			if (itemDescription == null || itemDescription.equals("")) {
				itemDescription = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
				if (itemDescription == null) itemDescription = "";
			}
		}
			
		return itemDescription;
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// With an offset of -2, positions 0 and 1 become negative and are passed through
		// unchanged, while position 2 becomes cursor row 0.
		position = position + positionOffset;
		
		if (position < 0) {
			// position - positionOffset restores the original list position before it is passed
			// on.
			super.onListItemClick(l, v, position-positionOffset, id);
			return;
		}
		
		cursor.moveToPosition(position);
		
		String title = null;
		String link = null;
		
		
		Intent intent = null;
		
		title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		
		if (youTubeFeed){
			// The video id comes from the v query parameter of the item's link, not from
			// media_link.
			String mediaLink = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
			
			if (mediaLink == null || mediaLink.equals("")) mediaLink = link;
			
			String videoId = null;
			Uri uri = Uri.parse(link);
			if (uri != null){
			  videoId = uri.getQueryParameter("v"); 
			}
			if (videoId != null){
	            // Opens the video through the vnd.youtube scheme; the package manager check
	            // switches to the web link when no installed activity handles that scheme.
	            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
	            intent.putExtra("VIDEO_ID", videoId);

	            List<ResolveInfo> resolveInfo =
	                    getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);	         
	            if (resolveInfo.size() == 0) { //No app handles vnd.youtube, fall back to the web link
	                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

	            }
	         
	        } else {
	        	// Without a video id, media_link is opened, or the link when media_link is empty.
	        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaLink));
	        }
			
		} else {
		
			// Both in-app cases pass the item with its cursor row and channel to
			// RSSContentActivity and differ only in the OPEN_LINK_IN_APP extra.
			switch (clickAction){
			case SHOW_RSS_CONTENT:
				intent = new Intent(this, RSSContentActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
				intent.putExtra("title",title);
				intent.putExtra("link",link);
				intent.putExtra("description", getItemDescription(cursor));
				intent.putExtra("OPEN_LINK_IN_APP",false);
	
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID",channelId);
				
				break;
			case OPEN_LINK_IN_APP:
				intent = new Intent(this, RSSContentActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
				intent.putExtra("title",title);
				intent.putExtra("link",link);
				intent.putExtra("description", getItemDescription(cursor));
				intent.putExtra("OPEN_LINK_IN_APP",true);
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID",channelId);
				
				break;
	
			case OPEN_LINK_IN_BROWSER:
				try {
					BrowserLauncher.openInBrowser(this, link);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "Error loading URL", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
		
		if (intent != null){
			try{
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// For a YouTube item, a failed start gets one more attempt with the plain link; a
				// failure of that attempt is ignored.
				if (youTubeFeed) {
					Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					try{
						startActivity(intent2);
					}catch (Exception e2){
					}
				}
			}
		}
		
		super.onListItemClick(l, v, position-positionOffset, id);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id){
		// Dialog id 0 is built by DialogFactory; other ids get the default handling.
		case 0:
			return DialogFactory.createDialog(this);
		default:
			return super.onCreateDialog(id);
		}
		
		
	}
	

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

    	MenuInflater inflater = getSupportMenuInflater();
    	
    	inflater.inflate(R.menu.rss_list_options_menu, menu);
    	inflater.inflate(R.menu.default_options_menu, menu);
    	
    	// Kept so that showProgress and hideProgress can swap the refresh item's action view.
    	refreshItem = menu.findItem(R.id.refresh);
    	
    	//Show progress indicator if it was pending
    	if (this.refreshPending){
    		showProgress();
    	}
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
	    case R.id.refresh:
	    	// Skips the age check; the refresh is still dropped if one is already in flight.
	    	refreshFeed(true);
	    	break;
        	
	    default:
        	//Check for Help menu item
        	if (!ActionBarHelper.handleMenuItem(this, item))
        		return super.onOptionsItemSelected(item);
        	break;

        }
        
        // Reached for the refresh item and for items ActionBarHelper handled, marking them as
        // consumed.
        return true;            
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
		ActionBarHelper.applyTheme(getSupportActionBar(),this.theme);

    }
 
    @Override
    public void onSaveInstanceState(Bundle outState) {

    	
    	//saving the scroll position in the list
    	super.onSaveInstanceState(outState);
    	
    	if (pullToRefreshList != null){
            listState = pullToRefreshList.getRefreshableView().onSaveInstanceState();	            
    	}
        // listState keeps its previous value when the list view is missing, so an earlier state is
        // stored again.
        outState.putParcelable("listState", listState);
    }    
    

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	
    	
    	// Only stored here; it is applied to the list in onResume, after the adapter exists.
    	listState = savedInstanceState.getParcelable("listState");
		
    	
    	super.onRestoreInstanceState(savedInstanceState);
     
    }

    @Override
    protected void onResume() {
    	
	    super.onResume();
	    
		//Register the receiver for feed starting events
	    registerStartReceiver();
	    
	    if (listState != null){
	    	if (pullToRefreshList != null){
		    	pullToRefreshList.getRefreshableView().onRestoreInstanceState(listState);
	    	}
	    	listState = null;
	    }

	    // onPause removed both receivers, so a refresh that came due during the pause can start
	    // here.
	    refreshFeed(false);
	    
    }
    
    @Override
    protected void onPause() 
    {
    	
	    super.onPause();
   
	    // Receivers, progress and the service are torn down so no broadcast reaches a paused
	    // activity; onResume re-registers and refreshes.
	    if (startReceiver != null){
		    unregisterReceiver(startReceiver);
		    startReceiver = null;
	    }
	    
	    unregisterResponseReceiver();
	    
	    hideProgress();
	    
	    //Stop the RSS service
	    Intent intent = new Intent(this,RssService.class);
	    stopService(intent);
    }
	
	/**
	 * If the menu does not exist yet, only the pending flag is set, and onCreateOptionsMenu shows
	 * the indicator later.
	 */
	protected final void showProgress() {
        if (refreshItem != null){
        	refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	refreshPending = false;
        } else {
        	refreshPending = true;
        }
	}
	
	protected final void hideProgress(){
        if (refreshItem != null){
        	refreshItem.setActionView(null);
        }
        if (pullToRefreshList != null){
        	pullToRefreshList.onRefreshComplete();
    	}
        // Cleared so that a later menu creation does not show a stale indicator.
        refreshPending = false;
	}
	
	protected final void shareItem(int position) {
		
		// Uses the same offset mapping as onListItemClick; leading rows have no item to share.
		position = position + positionOffset;
		
		if (position < 0) return;
		
		cursor.moveToPosition(position);
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		
		// A non-empty link is followed by ": ", so a link L is shared as "L: ".
		if (!link.equals("")){
			link += ": ";
		}
		
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
		
	    
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
	}

	/**
	 * Receives feed status broadcasts for the activity and completes a refresh of its feed. A
	 * FEED_STARTING action, or a matching URL with STARTING true, shows progress. A matching URL
	 * without STARTING hides progress, requeries the activity's cursor and unregisters this receiver
	 * so refreshFeed can run again. It then stamps last_update with the current date, which the
	 * five-minute staleness check reads.
	 */
	//Class to handle RSS service status when complete
	public class RSSResponseReceiver extends BroadcastReceiver {

		final Youtube21229 activity;

		public RSSResponseReceiver(Youtube21229 inActivity){
			activity = inActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING",false);
			if (intent.getAction().equals("com.mivorio.dev73510.app194908.intent.action.FEED_STARTING")) {
				//If feed is starting refresh, display progress
				activity.showProgress();
			} else if (url != null && url.equals(Youtube21229.feedUrl)){
				if (starting){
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

	/**
	 * Shows the activity's progress indicator when a broadcast's URL extra matches the static feedUrl;
	 * registerStartReceiver subscribes it only to FEED_STARTING.
	 */
	//Class to handle showing progress indicator as soon as feed starts to update
	public class RSSStartReceiver extends BroadcastReceiver {

		final Youtube21229 activity;

		public RSSStartReceiver(Youtube21229 inActivity){
			activity = inActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if (url != null && url.equals(Youtube21229.feedUrl)){
		  		//Feed is starting refresh, display progress
				activity.showProgress();
			}
		}

	}

}
