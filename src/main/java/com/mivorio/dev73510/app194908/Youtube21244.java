/*
 * Lists the items of one YouTube feed from a content provider and keeps that list current through
 * a background RssService. onCreate rewrites the feed URL to request version 2, calls refreshFeed
 * to create or look up the channel row, and only then queries the items for that channel id.
 * refreshFeed starts the service when the cached data is missing or stale, registering a response
 * receiver that later requeries the cursor and stamps the update time. Progress is shown through
 * showRefreshing and hideRefreshing, which the receivers and the menu share. Clicks and shares map
 * list positions to cursor rows through positionOffset.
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

public class Youtube21244 extends SherlockListActivity {
    /**
     * Stays null until the options menu is inflated; until then refreshPending records that
     * progress was requested, and onCreateOptionsMenu applies it.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    protected final void showRefreshing() {
        if (refreshItem!=null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
    
    /**
     * Also drops any pending request, so a later menu inflation does not show progress that has
     * already ended.
     */
    protected final void hideRefreshing() {
        if (refreshItem!=null) {
            refreshItem.setActionView(null);
        }
        if (pullRefreshList!=null) {
            pullRefreshList.onRefreshComplete();
        }
        refreshPending = false;
    }

    /**
     * Chooses where a click leads for feeds that are not YouTube feeds; see onListItemClick.
     */
    ItemClickAction listMode = ItemClickAction.SHOW_RSS_CONTENT;
    /**
     * -1 means unset; onCreate replaces it with the default theme.
     */
    int theme = -1;
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    private PullToRefreshListView pullRefreshList;
    Cursor cursor = null;
    /**
     * Row id of this feed in the channels table, read from the insert URI in refreshFeed; -1 until
     * then. It filters the item query and tags service requests.
     */
    long channelId=-1;
    private boolean headerEnabled=true; 
    /**
     * Static so the broadcast receivers can compare incoming URL extras with it.
     */
    static String feedUrl;
    private boolean mediaSupport=true;
    private boolean youtubeFeed=true;
    private Parcelable listState = null;
    /**
     * Added to a list position to get a cursor row. onCreate lowers it to -1, and to -2 when a
     * header view is added.
     */
    private int positionOffset = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.rss_list_youtube21244);
        
        feedUrl = this.getString(R.string.Youtube21244_rss_feed_url);

        pullRefreshList = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
	    
        // From here on, list position p maps to cursor row p-1, before any header view is counted.
        positionOffset--;
		pullRefreshList.setOnRefreshListener(new RefreshListener2(this));
		// Forces the v query parameter to 2. For example, ...?v=1&alt=rss becomes ...?v=2&alt=rss,
		// and a URL with no v gets v=2 appended by the Uri builder.
		if (youtubeFeed) {
	        if (feedUrl!=null && !feedUrl.equals("")) {
		        Uri feedUri = Uri.parse(feedUrl);
		        if (feedUri!=null) {
		        	final String version = feedUri.getQueryParameter("v");
		        	if (version!=null) {
		        		if (!version.equals("2")) {
				            // Two patterns are needed because v may follow ? or &. Each one
				            // replaces the value up to the next &.
				            feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
				            feedUrl = feedUrl.replaceAll("&v=[^\\&]*", "&v=2");
		        		}
		        	} else {
		        	    Uri.Builder builder = feedUri.buildUpon();
		        	    if (builder!=null) {
		        	        builder.appendQueryParameter("v", "2");
		                    final Uri uri = builder.build();
		                    if (uri!=null) {
		                        final String newFeedUrl = uri.toString();
		                        if (newFeedUrl!=null && !newFeedUrl.equals("")) {
		                        	feedUrl = newFeedUrl;
		                        }
		                    }
		        	    }
		        	}
		        }
	        }
		}
        
        if (theme==-1) {
        	theme = ActionBarHelper.getDefaultTheme(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            ActionBarHelper.setHomeButtonEnabled(actionBar, false);
        	ActionBarHelper.applyTheme(actionBar, theme);
        }

        // Order matters: refreshFeed sets channelId, which the item query below uses in its
        // selection. Without it the filter would be channel_id = -1.
        registerStartReceiver();
        
        refreshFeed(false);
        ActivityDecorator.decorate(this, ActionBarHelper.getThemeStyle(this, theme));
        
        if (feedUrl!=null && !feedUrl.equals("")) {
            final ContentResolver cr = this.getContentResolver();
            String[] projection = new String[] { "_id", "title",
            		"summary", "description",
            		"content", "link",
            		"media_link", "pubdate",
            		"_data", "thumb"};
            String selection = "channel_id = " + Long.toString(this.channelId);
            String[] selectionArgs = null;
            // Releases a cursor from an earlier pass before it is replaced.
            if (cursor!=null) {
                stopManagingCursor(cursor);
                cursor.deactivate();
            	cursor = null;
            }
            cursor = cr.query(ItemsContract.CONTENT_URI, projection, selection, selectionArgs, null);
            startManagingCursor(cursor);
			
			ListView lv = null;
			if (pullRefreshList!=null) {
			    lv = pullRefreshList.getRefreshableView();
			}

			final FeedCursorAdapter adapter;
			// Media and YouTube feeds use the overload that takes an extra byte argument; plain
			// feeds use the four-argument one.
			if (mediaSupport || youtubeFeed) {	
			    adapter = new FeedCursorAdapter(this, cursor, lv, headerEnabled, (byte) 0);
			} else {
			    adapter = new FeedCursorAdapter(this, cursor, lv, headerEnabled);
			}
    		if (headerEnabled) {
		        View view = HeaderViewFactory.createHeaderView(this.getLayoutInflater());
		        if (view!=null) {
		        	if (lv!=null) {
		        		lv.addHeaderView(view);
		        	}
		        	// Second step for the header: with it, list position 2 maps to cursor row 0.
		        	positionOffset--;
		        }
			}
            this.setListAdapter(adapter);
	    }
	    
        if (pullRefreshList!=null) {
	        final ListView list = pullRefreshList.getRefreshableView();
	        list.setOnItemLongClickListener(new ItemLongClickListener2(this));
	    }
    }

    /**
     * Nulling the field lets refreshFeed start another fetch, because refreshFeed does nothing
     * while a response receiver exists.
     */
    final protected void unregisterResponseReceiver() {
        if (responseReceiver!=null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }
    
    /**
     * Called from onCreate and onResume and undone in onPause. The null check prevents a second
     * registration.
     */
    private void registerStartReceiver() {
        if (startReceiver==null) {
            IntentFilter startFilter = new IntentFilter("com.mivorio.dev73510.app194908.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.startReceiver = new RSSStartReceiver(this);
            registerReceiver(startReceiver, startFilter);
        }
    }
    
	/**
	 * Starts a fetch when forced, or when last_update is empty, unparsable or more than five
	 * minutes old; otherwise it only drops a leftover response receiver. It does nothing while a
	 * fetch is running or when the URL is empty.
	 */
	public final void refreshFeed(boolean forceRefresh) {
        if (responseReceiver==null && feedUrl!=null && !feedUrl.equals("")) {
            boolean doRSSRefresh = false;
            final ContentResolver cr = this.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            // The channel row is keyed by the feed URL; its id is parsed from the returned URI.
            final Uri uri = cr.insert(ChannelsContract.CONTENT_URI, values);
            final String currDateTime = DateUtils.getCurrentDateTime();
            final Cursor channelCursor = cr.query(uri, null, null, null, null);
            if ((channelCursor!=null)&&(channelCursor.moveToFirst())) {
                int columnNo;
                String dateTime;
                this.channelId = ContentUris.parseId(uri);
                if (!forceRefresh) {
                    columnNo = channelCursor.getColumnIndexOrThrow("last_update");
                    dateTime = channelCursor.getString(columnNo);
                    if (dateTime==null || dateTime.equals("")) {
                        doRSSRefresh = true;
                    } else {
                        Date date = DateUtils.parseDateTime(dateTime);
                        if (date!=null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            // For example, last_update 10:00 gives 10:05. At 10:04 compare is
                            // positive and no refresh happens; at 10:06 it is negative and a
                            // refresh starts.
                            cal.add(Calendar.MINUTE, 5);
                            date = cal.getTime();
                            Date currDate = DateUtils.parseDateTime(currDateTime);
                            // Starts at -1, so a current time that fails to parse counts as stale.
                            int compare = -1;
                            if (date!=null && currDate!=null) {
                                compare = date.compareTo(currDate);
                            }
                            if (compare<0) {
                                doRSSRefresh = true;
                            }
                        } else {
    	                    doRSSRefresh = true;
                        }
                    }
                } else {
                    doRSSRefresh = true;
                }
            }
            if (channelCursor!=null) channelCursor.close();
            if (doRSSRefresh) {
                // pullRefreshList.setRefreshing() is called only for automatic refreshes, not for
                // the menu's forced refresh.
                if (!forceRefresh && pullRefreshList!=null) {
                    pullRefreshList.setRefreshing();
                }
                IntentFilter filter = new IntentFilter("com.mivorio.dev73510.app194908.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // The receiver is registered before the service starts, so a broadcast sent after
                // startService finds it in place.
                responseReceiver = new RSSResponseReceiver(this);
                registerReceiver(responseReceiver, filter);
                
                ContentValues values2 = new ContentValues();
                // The timestamp is cleared, and only the response receiver writes a new one. A
                // fetch cut short by onPause therefore leaves the channel stale, and the next
                // refreshFeed retries it.
                values2.put("last_update", "");
                
                cr.update(ChannelsContract.CONTENT_URI, values2, "_id=?", new String[] { this.channelId + "" });

                Intent intent = new Intent(this, RssService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", this.channelId);
                intent.putExtra("MEDIA_SUPPORT", mediaSupport);
                intent.putExtra("YOU_TUBE_FEED", youtubeFeed);
                this.startService(intent);
            } else {
                this.unregisterResponseReceiver();
            }
        }
	}

	// Falls back from content to description to summary.
	private static String getItemDescription(Cursor cursor) {
		int columnNo;
		String description;
        columnNo = cursor.getColumnIndexOrThrow("content");
        description = cursor.getString(columnNo);
        if (description==null || description.equals("")) {
            columnNo = cursor.getColumnIndexOrThrow("description");
            description = cursor.getString(columnNo);
	        if (description==null || description.equals("")) {
	            columnNo = cursor.getColumnIndexOrThrow("summary");
	            description = cursor.getString(columnNo);
		        if (description==null) description = "";
	        }
        }
		return description==null ? "" : description;
	}

    
    /**
     * Rows whose mapped position is negative do nothing beyond the super call. The cursor is
     * assumed non-null here, which holds only when onCreate had a feed URL.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Intent intent=null;

    	final int newPosition = position + this.positionOffset;
		if (newPosition>=0) {
    		cursor.moveToPosition(newPosition);
    		int columnNo;
    		String link;
    		columnNo = cursor.getColumnIndexOrThrow("link");
    		link = cursor.getString(columnNo);
    		if (this.youtubeFeed) {
	    		columnNo = cursor.getColumnIndexOrThrow("media_link");
	    		String mediaLink = cursor.getString(columnNo);
	    		if (mediaLink==null || mediaLink.equals("")) {
	    			mediaLink = link;
	    		}
	    		// The video id comes from the link's v parameter. For example, a link ending in
	    		// watch?v=abc opens vnd.youtube:abc when some activity handles that scheme;
	    		// otherwise it opens the web link.
	    		final Uri uri = Uri.parse(link);
	    		final String videoId = uri.getQueryParameter("v");
	    		if (videoId!=null) {
	    		    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
	    		    intent.putExtra("VIDEO_ID", videoId);
		            PackageManager mngr = getPackageManager();
		            List<ResolveInfo> list = mngr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		            if (list.size() == 0) {
		                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		            }
	    		} else {
	    		    // With no v parameter, the item's media_link is opened, or the plain link if
	    		    // media_link is empty.
	    		    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaLink));
	    		}
    		} else {
		    	// Both in-app modes send the same extras to RSSContentActivity and differ only in
		    	// OPEN_LINK_IN_APP. Browser mode launches directly and leaves intent null.
		    	switch (this.listMode) {
		    	case SHOW_RSS_CONTENT:
		            intent = new Intent(Youtube21244.this, RSSContentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		columnNo = cursor.getColumnIndexOrThrow("title");
		    		intent.putExtra("title", cursor.getString(columnNo));
		    		intent.putExtra("link", link);
		    		intent.putExtra("description", getItemDescription(cursor));
		    		intent.putExtra("OPEN_LINK_IN_APP", false);
		    		intent.putExtra("POSITION", newPosition);
		    		intent.putExtra("CHANNELID", this.channelId);
		    		break;
		    	case OPEN_LINK_IN_APP:
		    		intent = new Intent(Youtube21244.this, RSSContentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		columnNo = cursor.getColumnIndexOrThrow("title");
		    		intent.putExtra("title", cursor.getString(columnNo));
		    		intent.putExtra("link", link);
		    		intent.putExtra("description", getItemDescription(cursor));
		    		intent.putExtra("OPEN_LINK_IN_APP", true);
		    		intent.putExtra("POSITION", newPosition);
		    		intent.putExtra("CHANNELID", this.channelId);
		    		break;
		    	case OPEN_LINK_IN_BROWSER: {
			       	 try {
			       	     BrowserLauncher.openInBrowser(Youtube21244.this, link);
			        } catch (ActivityNotFoundException ex) { 
			            Toast.makeText(Youtube21244.this, "Error loading URL", Toast.LENGTH_SHORT).show();
			        }
			       	break;
		    	}
		    	default:
		    		break;
		    	}
    		}
	    	if (intent!=null) {
		        try {
		        	startActivity(intent);
		        }
		        catch (ActivityNotFoundException ex) {
		            // For YouTube feeds a failed launch is retried once with the plain link, and
		            // errors from that retry are ignored.
		            if (this.youtubeFeed) {
			    		final Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			    		try {
			    			startActivity(intent2);					        
			    		} catch (Exception ex2) {
			    		}
		            }
		        }
	    	}
    	}
        super.onListItemClick(l, v, position, id);
    }

    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
    	case 0: {
    		dialog = DialogFactory.createDialog(this);
        	break;
        }
    	default: {
    		dialog = super.onCreateDialog(id);
        	break;
        }
    	}
        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        inflater.inflate(R.menu.default_options_menu, menu);
        // Captures the refresh item and applies a progress request made before the menu existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
        	this.refreshFeed(true);
        	return true;
        default:
            // Items other than refresh go to ActionBarHelper first, then to the superclass.
            if (ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
            	return true;
            }
        }
        return false;
    }
    
	@Override
	protected void onStart() {
	    super.onStart();
		final ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.applyTheme(actionBar, this.theme);
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
        if (pullRefreshList!=null) {
        	final ListView list = pullRefreshList.getRefreshableView();
        	listState = list.onSaveInstanceState(); 
    	}
        savedInstanceState.putParcelable("listState", listState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	listState = savedInstanceState.getParcelable("listState");
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
    	this.registerStartReceiver();
    	// The saved scroll state is applied once and then cleared.
    	if (listState!=null) {
            if (pullRefreshList!=null) {
	        	final ListView list = pullRefreshList.getRefreshableView();
		        list.onRestoreInstanceState(listState);
            }
        	listState=null;
    	}
	    // Because onPause stops the service, this call restarts any fetch that did not finish,
	    // since its last_update was left empty.
	    this.refreshFeed(false);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
        if (startReceiver!=null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
	    this.unregisterResponseReceiver();
	    this.hideRefreshing();
	    stopService(new Intent(this, RssService.class));
	}
    
    /**
     * Uses the same position-to-row mapping as clicks. The shared text is the item link followed
     * by ": ", or empty when the link is empty.
     */
    protected final void shareItem(int position) {
    	final int newPosition = position + this.positionOffset;
		if (newPosition>=0) {
    		cursor.moveToPosition(newPosition);
    		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
    		sendIntent.setType("text/plain");
    		
    		int columnNo;
    		columnNo = cursor.getColumnIndexOrThrow("link");
    		String message = cursor.getString(columnNo);
    		if (!message.equals("")) {
    			message = message + ": ";
    		} 
    		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
    		this.startActivity(Intent.createChooser(sendIntent, this.getString(R.string.share_using)));
		}
	}

    /**
     * Receives feed broadcasts for one list activity. A starting action, or a broadcast flagged
     * STARTING, shows progress. A finished broadcast for the activity's current feed URL hides
     * progress, requeries the item cursor and unregisters this receiver. It then writes the current
     * time as the channel's last_update, which makes refreshFeed treat the data as fresh for five
     * minutes.
     */
    public class RSSResponseReceiver extends BroadcastReceiver
    {
        final Youtube21244 activity;

        public RSSResponseReceiver(final Youtube21244 activity) {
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

    /**
     * Shows the activity's refresh progress whenever a broadcast's URL extra matches the feed URL the
     * activity currently uses. Broadcasts without a URL, or for other feeds, are ignored.
     */
    public class RSSStartReceiver extends BroadcastReceiver
    {
        final Youtube21244 activity;

        public RSSStartReceiver(final Youtube21244 activity) {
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

}
