/*
 * Shows a feed's items in a pull-to-refresh list and refreshes them through RssService when the
 * stored last update is missing, unreadable or more than five minutes old. refreshFeed registers a
 * response receiver, clears the channel's last_update and starts the service. The receiver then
 * hides progress, requeries the list cursor and stamps last_update again. The static feedUrl,
 * channelId and cursor are shared with the two receiver classes, which match broadcasts against
 * feedUrl. onPause removes both receivers and stops the service, and onResume registers the start
 * receiver again and checks the feed.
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
import android.widget.ListAdapter;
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

public class Youtube21228 extends SherlockListActivity {
	
	
	/**
	 * Used only when youtubeFeed is false, to pick what a tap on an item opens.
	 */
	ItemClickAction clickAction = ItemClickAction.SHOW_RSS_CONTENT;

	/**
	 * -1 means not yet resolved. onCreate fills it once and onStart reapplies it.
	 */
	int themeId = -1;

	/**
	 * Non-null only while a refresh is running. refreshFeed starts nothing while it is set, so
	 * only one update runs at a time.
	 */
	private RSSResponseReceiver responseReceiver;

	Cursor cursor = null;
	/**
	 * Stays -1 until refreshFeed finds the channel row. The item query in onCreate filters on this
	 * value.
	 */
	long channelId = -1L;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * Set when showProgress runs before the menu exists. onCreateOptionsMenu shows the spinner
	 * once the refresh item is found.
	 */
	private boolean refreshPending;

	private RSSStartReceiver startReceiver;
	private PullToRefreshListView pullRefreshList;

	/**
	 * Static so the receivers can compare a broadcast's URL extra against it. onCreate may rewrite
	 * it, and the receivers compare against the rewritten value.
	 */
	static String feedUrl;
	private boolean showHeader = true;
	private boolean mediaSupport = true;
	private boolean youtubeFeed = true;
	/**
	 * Holds the list's scroll state from onSaveInstanceState or onRestoreInstanceState until
	 * onResume applies it once.
	 */
	private Parcelable listState = null;
	
	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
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
		// Skips the whole refresh while one is already in flight or when no feed URL is
		// configured.
		if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
			
			ContentResolver cr = getContentResolver();
			
			//See if we need to do a refresh
			
			ContentValues vals = new ContentValues();
			vals.put("title", feedUrl);
			vals.put("link", feedUrl);
        	
        	// The row is addressed by the URI this insert returns. Its _id becomes channelId only
        	// if the query below finds the row.
        	Uri chan = cr.insert(ChannelsContract.CONTENT_URI, vals);

			final String now = DateUtils.getCurrentDateTime();
			
			boolean doUpdate = false;
			
			// If this query returns null or no row, doUpdate stays false and channelId keeps its
			// previous value.
			Cursor cursor = cr.query(chan, null, null, null, null);
			if (cursor != null) {
				
				if(cursor.moveToFirst()) {
					channelId = ContentUris.parseId(chan);
					
					if(forceRefresh) {
						doUpdate = true;
					}
					else {
						int lastUpdateIdx = cursor.getColumnIndexOrThrow("last_update");
						
						String prevUpdateString = cursor.getString(lastUpdateIdx);
						
						// An empty last_update also covers a run that was stopped partway, because
						// an update clears it before the service starts.
						if (prevUpdateString == null || prevUpdateString.equals("")) {
							doUpdate = true;
						}
						else {
							Date prevUpdate = DateUtils.parseDateTime(prevUpdateString);
							if(prevUpdate == null) {
								doUpdate = true;
							}
							else {
								// Starts at -1 so that a current time that cannot be parsed still
								// counts as due.
								int compare = -1;

								//update approx every 5 minutes
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(prevUpdate);
								calendar.add(Calendar.MINUTE, 5);
								Date refreshDue = calendar.getTime();
								Date nowDate = DateUtils.parseDateTime(now);

								if(refreshDue != null && nowDate != null) {
									compare = refreshDue.compareTo(nowDate);
								}
								
								// Example: with a previous update at 10:00, refreshDue is 10:05. At
								// 10:04 compareTo is positive and nothing runs. At 10:06 it is
								// negative and an update starts.
								if (compare < 0) {
									doUpdate = true;
								}
							}
						}
					}
				}
				cursor.close();
			}
											
			//See if we can start an update
			if(doUpdate) {
				
				// Automatic refreshes show the pull-to-refresh indicator here. Forced ones do not
				// set it in this method.
				if(!forceRefresh && pullRefreshList != null) {
					pullRefreshList.setRefreshing();
				}
				
				IntentFilter filter = new IntentFilter("com.mivorio.dev73510.app194908.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				responseReceiver = new RSSResponseReceiver(this);			
				// The receiver is registered before the service starts so that the completion
				// broadcast is not missed.
				registerReceiver(responseReceiver, filter);

				vals = new ContentValues();
				vals.put("last_update", "");
				
				// Clearing last_update means a refresh that never completes, for example when
				// onPause stops the service, makes the next check refresh again.
				cr.update(ChannelsContract.CONTENT_URI, vals, "_id=?", new String[]{channelId + ""});
				
				Intent intent = new Intent(Youtube21228.this, RssService.class);
				intent.putExtra("URL", feedUrl);
				intent.putExtra("CHANNEL_ID", channelId);
				intent.putExtra("MEDIA_SUPPORT", mediaSupport);
				intent.putExtra("YOU_TUBE_FEED", youtubeFeed);
				startService(intent);
			}
			else {
				unregisterResponseReceiver();
			}
		}
		
	}
	
	/**
	 * Returns the first non-empty value among content, description and summary. If all are empty
	 * it returns "", or whatever empty string summary held.
	 */
	private static String getDescription(Cursor cursor) {
		String description = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		if(description == null || description.equals("")) {
			description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		}
		if(description == null || description.equals("")) {
			description = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
			if(description == null) {
				description = "";
			}
		}
		return description;
	}
	
	// shifts list positions past the rows that are not feed items
	private int headerOffset = 0;
	
	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		
	    setContentView(R.layout.rss_list_youtube21228);
	    
	    // feedUrl is reset from resources on every onCreate, so any earlier rewrite is replaced
	    // before the check below runs again.
	    feedUrl = getString(R.string.Youtube21228_rss_feed_url);
	    
	    pullRefreshList = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
	    
	    // This first decrement is unconditional. Together with the header decrement below, the
	    // offset becomes -1 or -2.
	    headerOffset--;
	    
	    pullRefreshList.setOnRefreshListener(new RefreshListener(this));
		
	    if(youtubeFeed && feedUrl != null && !feedUrl.equals("")) {
	    	Uri feedUri = Uri.parse(feedUrl);
	    	if(feedUri != null) {
		    	String v = feedUri.getQueryParameter("v");
		    	if(v != null) {
		    		// Any existing v value other than "2" is replaced whether it follows "?" or
		    		// "&". Example: "...?alt=rss&v=1" becomes "...?alt=rss&v=2".
		    		if(!v.equals("2")) {
		    			feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
		    			feedUrl = feedUrl.replaceAll("&v=[^\\&]*", "&v=2");
		    		}
		    	}
		    	else {
		    		// When no v parameter exists, v=2 is appended. feedUrl changes only if the
		    		// built string is non-empty.
		    		Uri.Builder builder = feedUri.buildUpon();
		    		if(builder != null) {
			    		builder.appendQueryParameter("v", "2");
			    		Uri newUri = builder.build();
			    		if(newUri != null) {
				    		String newFeedUrl = newUri.toString();
				    		if(newFeedUrl != null && !newFeedUrl.equals("")) {
				    			feedUrl = newFeedUrl;
				    		}
			    		}
		    		}
		    	}
	    	}
	    }
	    
	    
	    if(themeId == -1) {
		    themeId = ActionBarHelper.getDefaultTheme(this);
	    }

		ActionBar ab = getSupportActionBar();
	    
	    if(ab != null) {
	    	ActionBarHelper.setHomeButtonEnabled(ab, false);
	    	ActionBarHelper.applyTheme(ab, themeId);
	    }
		
	    registerStartReceiver();
	    
	    // Runs before the item query so that channelId is known for the selection below.
	    refreshFeed(false);	

		ActivityDecorator.decorate(this, ActionBarHelper.getThemeStyle(this, themeId));
		
		if(feedUrl != null && !feedUrl.equals("")) {
			ContentResolver cr = getContentResolver();
			
			String[] projection = {"_id", 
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

			String selection = "channel_id = " + Long.toString(channelId);
			
			// Any earlier managed cursor is released before a new one is attached, so two cursors
			// are never managed for the list.
			if(cursor != null) {
				stopManagingCursor(cursor);
				cursor.deactivate();
				cursor = null;
			}
			
			cursor = cr.query(ItemsContract.CONTENT_URI, projection, selection, null, null);
			
			startManagingCursor(cursor);
			
			ListView lv = null;
			
			if(pullRefreshList != null) {
				lv = pullRefreshList.getRefreshableView();
			}
			
			ListAdapter adapter;
			// Media or YouTube feeds use the other adapter constructor, which takes the extra byte
			// argument.
			if (mediaSupport || youtubeFeed) {
				adapter = new FeedCursorAdapter(this, cursor, lv, showHeader, (byte) 0);
			}
			else {
				adapter = new FeedCursorAdapter(this, cursor, lv, showHeader);
			}
				
			if (showHeader) {
				View headerView = HeaderViewFactory.createHeaderView(getLayoutInflater());
				if(headerView != null) {
					
					if(lv != null) {
						lv.addHeaderView(headerView);
					}
					
					// The extra offset is counted only when a header view was created. Example:
					// with offset -2, tapped position 2 reads cursor row 0.
					headerOffset--;
				}
			}
			
			setListAdapter(adapter);
			
		}
		
		if(pullRefreshList != null) {
			pullRefreshList.getRefreshableView().setOnItemLongClickListener(new ItemLongClickListener(this));
		}
	}

	
	@Override
	protected void onListItemClick(ListView listView, View listItemView,
			int position, long id) {
		
		Intent intent = null;
		
		// Positions that map below zero are header rows. They open nothing but still reach the
		// super call.
		int itemPosition = position + headerOffset;
		
		if(itemPosition >= 0) {
			cursor.moveToPosition(itemPosition);
		
			String linkUrl = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			
			if(youtubeFeed) {
				String mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
				if(mediaUrl == null || mediaUrl.equals("")) {
					mediaUrl = linkUrl;
				}
				
				Uri feedUri = Uri.parse(linkUrl);
				// The item link's v query parameter becomes the video target. For example, v=abc
				// gives vnd.youtube:abc.
				String v = feedUri.getQueryParameter("v");
				if(v != null) {
					String videoUrl = "vnd.youtube:" + v;
					
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
					intent.putExtra("VIDEO_ID", v);

					PackageManager packageManager = getPackageManager();
					// If no activity resolves the video URI, the intent falls back to the plain
					// link.
					List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

					//if no app handles the video intent, fall back to the link
					if (list.size() == 0) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
					}

				}
				else {
					// Links without a v parameter open media_link, or the link when media_link is
					// empty.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl));
				}
			}
			else {
				switch (clickAction) {
				
					case OPEN_LINK_IN_BROWSER:
						try {
							// The browser case sets no intent, so the launch block below is
							// skipped for it.
							BrowserLauncher.openInBrowser(this, linkUrl);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(this, "Error loading URL", Toast.LENGTH_SHORT).show();
						}
					break;
							
						case SHOW_RSS_CONTENT:
							intent = new Intent(Youtube21228.this, RSSContentActivity.class);
							
			                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                intent.putExtra("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
			                intent.putExtra("link", linkUrl);
			                intent.putExtra("description", getDescription(cursor));
			                intent.putExtra("OPEN_LINK_IN_APP", false);
			                intent.putExtra("POSITION", itemPosition);
			                intent.putExtra("CHANNELID", channelId);
							break;
							
						case OPEN_LINK_IN_APP:
							
			                intent = new Intent(Youtube21228.this, RSSContentActivity.class);
			                
			                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                intent.putExtra("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
			                intent.putExtra("link", linkUrl);
			                intent.putExtra("description", getDescription(cursor));
			                intent.putExtra("OPEN_LINK_IN_APP", true);
			                intent.putExtra("POSITION", itemPosition);
			                intent.putExtra("CHANNELID", channelId);
			                
							break;
				}
			}
			
			if(intent != null) {
				try {
					startActivity(intent);
				}
				catch(ActivityNotFoundException e) {
					// For YouTube feeds a failed launch is retried once with the plain link. A
					// second failure is ignored silently.
					if(youtubeFeed) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
						try {
							startActivity(intent);
						}
						catch(Exception ex) {
							
						}
					}
				}
			}
		}
		
		super.onListItemClick(listView, listItemView, position, id);

	}

	static final int DIALOG_HELP = 0;
	
	/**
	 * Only DIALOG_HELP is built here. Other ids go to the default implementation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_HELP:
			dialog = DialogFactory.createDialog(this);
			break;
        default:
            dialog = super.onCreateDialog(id);
            break;
		}
		return dialog;
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        inflater.inflate(R.menu.default_options_menu, menu);
        
        // The refresh item is kept so that showProgress and hideProgress can swap its action view.
        refreshMenuItem = menu.findItem(R.id.refresh);
        
        if(refreshPending) {
        	showProgress();
        }

        return super.onCreateOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch(item.getItemId()) {
		
		case R.id.refresh:
			// A forced refresh ignores the five-minute check. It still does nothing if a refresh
			// is already running.
			refreshFeed(true);
			break;
			
		default:
			// Other items go first to ActionBarHelper, then to the superclass. The item counts as
			// unhandled only if both decline it.
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				if(!super.onOptionsItemSelected(item)) {
					handled = false;
				}
			}
			break;
		}
		
		return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	    ActionBarHelper.applyTheme(getSupportActionBar(), themeId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(pullRefreshList != null) {
			// The live list state is captured when the list exists. Otherwise the previously held
			// state is saved again.
			listState = pullRefreshList.getRefreshableView().onSaveInstanceState();
		}
		outState.putParcelable("listState", listState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		listState = savedInstanceState.getParcelable("listState");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		registerStartReceiver();
		
		// The state is applied after the adapter is set in onCreate, then cleared so later resumes
		// don't jump back.
		if(listState != null) {
			if(pullRefreshList != null) {
				pullRefreshList.getRefreshableView().onRestoreInstanceState(listState);
			}
			listState = null;
		}
		
		// Together with onPause stopping the service, this starts a fresh refresh on return
		// whenever one is due.
		refreshFeed(false);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}

		unregisterResponseReceiver();

		hideProgress();
		
		// Stopping the service leaves last_update empty, so the next refreshFeed treats the feed
		// as due.
		stopService(new Intent(this, RssService.class));
	}	
	
	/**
	 * If the menu isn't built yet, only the pending flag is set. Once applied, the flag is
	 * cleared.
	 */
	protected final void showProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	/**
	 * Clears the menu spinner, completes the pull gesture and drops any pending spinner request.
	 */
	protected final void hideProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		if(pullRefreshList != null) {
			pullRefreshList.onRefreshComplete();
		}
		
		refreshPending = false;
	}		

	/**
	 * Uses the same header offset as item clicks. The text shared is the item link followed by ":
	 * " when the link is non-empty.
	 */
	protected final void shareItem(int position) {
		position += headerOffset;
		if (position >= 0) {
			cursor.moveToPosition(position);
	
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			if(! link.equals("")) {
				link += ": ";
			}
			
			i.putExtra(Intent.EXTRA_TEXT, link);
			
			startActivity(Intent.createChooser(i, getString(R.string.share_using)));
		}
	}

	/**
	 * Handles a feed's start and finish broadcasts for a Youtube21228 activity. FEED_STARTING, or a
	 * matching URL with STARTING true, shows progress. A matching completion hides progress, requeries
	 * the list, unregisters this receiver and stamps last_update with the current time, which restarts
	 * the five-minute window.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver
	{
		public RSSResponseReceiver(Youtube21228 activity)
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

	/**
	 * Shows the activity's refresh progress when a start broadcast names the current feedUrl. It stays
	 * registered from onCreate or onResume until onPause.
	 */
	public class RSSStartReceiver extends BroadcastReceiver
	{

		public RSSStartReceiver(Youtube21228 activity)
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

}
