/*
 * Shows a YouTube channel feed as a pull-to-refresh list backed by a content provider, and opens,
 * shares or refreshes its items. onCreate makes the feed URL carry v=2, registers the start
 * receiver, calls refreshFeed, then queries the items for channelId and binds them through a
 * cursor adapter. refreshFeed records the channel row and checks last_update against a five-minute
 * window. If a refresh is due, it registers the response receiver, blanks last_update and starts
 * RssService; the receiver later requeries the cursor and stamps last_update. onResume and onPause
 * pair the receiver registrations, and headerOffset maps list positions back to cursor rows.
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
import android.provider.BaseColumns;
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

public class Youtube21246 extends SherlockListActivity {
	
	private PullToRefreshListView pullRefreshList;

	/**
	 * Static so both broadcast receivers can compare the URL extra of a broadcast against it; set
	 * in onCreate and possibly rewritten there to request version 2.
	 */
	static String feedUrl = null;

	//
	// Local variables ---------------------------------------------------------------
	//
	ItemClickAction displayMode = ItemClickAction.SHOW_RSS_CONTENT;

	/**
	 * -1 means the scheme has not been looked up yet; onCreate fills it in and onStart reapplies
	 * it.
	 */
	int colorScheme = -1;

	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the options menu existed; onCreateOptionsMenu shows
	 * the progress once the refresh item is available.
	 */
	private boolean refreshPending;
	/**
	 * Non-null only while a refresh started by refreshFeed is running, and refreshFeed uses it as
	 * its busy flag; it is cleared by unregisterResponseReceiver.
	 */
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;

	Cursor cursor = null;
	/**
	 * Stays -1 until refreshFeed reads the channel row; onCreate calls refreshFeed before building
	 * the item query, so the where clause uses the id obtained there.
	 */
	long channelId = -1;

	private boolean showHeaderView = true;

	private boolean mediaSupport = true;

	private boolean youTubeFeed = true;

	/**
	 * Holds the list state between onRestoreInstanceState and onResume, because the list is
	 * restored only on resume.
	 */
	private Parcelable listState = null;

	/**
	 * Added to list positions to get cursor rows; it is decremented once in onCreate and once more
	 * when a header view is added, so with both a tap at position 2 reads cursor row 0.
	 */
	private int headerOffset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rss_list_youtube21246);

		//
		// Setup UI
		//

		feedUrl = this.getString(R.string.Youtube21246_rss_feed_url);
		
		// Pull to refresh list view
		pullRefreshList = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
		// Accounts for one row ahead of the feed items in the list's positions.
		headerOffset--;
		pullRefreshList.setOnRefreshListener(new FeedRefreshListener(this));

		//
		// Youtube specific logic
		//
		if (youTubeFeed && feedUrl != null && !feedUrl.equals("")) {
			//
			// Make sure the v2 api is used
			//
			Uri feedUrlUri = Uri.parse(feedUrl);
			if (feedUrlUri != null) {
				// Only the v query parameter is checked; any value other than "2" is rewritten in
				// place.
				String versionParameter = feedUrlUri.getQueryParameter("v");
				if (versionParameter != null) {
					if (!versionParameter.equals("2")) {
						// Both patterns are needed because v may be the first parameter or a later
						// one: "...?v=1&alt=rss" becomes "...?v=2&alt=rss", and "...?alt=rss&v=1"
						// becomes "...?alt=rss&v=2".
						feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
						feedUrl = feedUrl.replaceAll("&v=[^\\&]*", "&v=2");
					}
				} else {
					// With no v parameter at all, one is appended, so "...?alt=rss" becomes
					// "...?alt=rss&v=2".
					Uri.Builder feedBuilder = feedUrlUri.buildUpon();
					if (feedBuilder != null) {
						feedBuilder.appendQueryParameter("v", "2");
						Uri newFeedUri = feedBuilder.build();
						if (newFeedUri != null) {
							String newFeedUrl = newFeedUri.toString();
							if (newFeedUrl != null && !newFeedUrl.equals("")) {
								feedUrl = newFeedUrl;
							}
						}
					}
				}
			}
		}

		//
		// Setup action bar
		//
		if (colorScheme == -1) {
			colorScheme =  ActionBarHelper.getDefaultTheme(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeButtonEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, colorScheme);
		}

		//
		// Register for receipt of start of feed download
		//
		registerStartReceiver();

		//
		// Start download of feed data if needed
		//
		refreshFeed(false);

		//
		// Apply theme
		//
		ActivityDecorator.decorate(this, ActionBarHelper.getThemeStyle(this, colorScheme));


		//
		// Bind ListView to feed data
		//
		if (feedUrl != null && !feedUrl.equals("")) {
			// This runs after refreshFeed, so channelId has already been set from the channel row
			// when that lookup succeeded.
			ContentResolver cr = this.getContentResolver();

			// Define the columns to retrieve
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

			//
			// Only load data associated with the channel
			//
			String where = "channel_id = " + Long.toString(channelId);
			// Releases any earlier cursor before replacing it, so the activity does not keep
			// managing a stale one.
			if(cursor != null){
				stopManagingCursor(cursor);
				cursor.deactivate();
				cursor = null;
			}
			cursor = cr.query(ItemsContract.CONTENT_URI, projection, where, null, null);
			startManagingCursor(cursor);

			
			final ListView lv = (pullRefreshList != null ? pullRefreshList.getRefreshableView() : null);
			// The extra byte argument selects the other constructor overload when media or YouTube
			// support is on; both flags are true in this class.
			FeedCursorAdapter adapter = (mediaSupport || youTubeFeed ? new FeedCursorAdapter(this, cursor, lv, showHeaderView, (byte) 0) : new FeedCursorAdapter(
					this, cursor, lv, showHeaderView));

			// Add a header view to the list view
			if (showHeaderView) {
				View headerView = HeaderViewFactory.createHeaderView(getLayoutInflater());
				if (headerView != null) {
					if(lv!=null)
						lv.addHeaderView(headerView);
					// The offset is decremented whenever a header view was created, even if the
					// list view was null.
					headerOffset--;
				}
			}

			//
			// Bind the ListView to the cursor
			//
			setListAdapter(adapter);
		}
		
		// Add a long click handler to the list view
		if (pullRefreshList != null)
		pullRefreshList.getRefreshableView().setOnItemLongClickListener(new FeedItemLongClickListener(this));
	}

	//
	// Unregister the receiver for receipt of feed processing finished
	//
	protected final void unregisterResponseReceiver() {
		// Clearing the field is what lets refreshFeed start a new refresh later.
		if (responseReceiver != null) {
			this.unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	//
	// Register the receiver for receipt of feed processing start 
	//
	private void registerStartReceiver(){
		// The null check prevents a double registration, since both onCreate and onResume call
		// this method.
		if (startReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.mivorio.dev73510.app194908.intent.action.FEED_STARTING");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver(this);
			registerReceiver(startReceiver, statusIntentFilter);
		}
	}

	//
	// Initiate refresh of the specified feed
	//
	public final void refreshFeed(boolean force) {
		//
		// Do not try to refresh the feed if it is already being processed.
		//
		if (responseReceiver == null) {
			// Without a feed URL nothing is inserted, queried or started.
			if (feedUrl != null && !feedUrl.equals("")) {
				//
				// Get channel data. If the last update date exists and is less than 5 minutes
				// old then do not attempt to refresh the data from an external source.
				//
				ContentResolver cr = this.getContentResolver();
				
				boolean doRefresh = false;

				ContentValues values = new ContentValues();
				values.put("title", feedUrl);
				values.put("link", feedUrl);
				// The returned row URI supplies channelId through ContentUris.parseId below.
				Uri channelUri = cr.insert(ChannelsContract.CONTENT_URI,
						values);
				
				// Taken as a string and parsed back later, so both sides of the comparison pass
				// through the same DateUtils format.
				String nowString = DateUtils.getCurrentDateTime();

				Cursor channelCursor = cr.query(channelUri, null, null, null, null);
				// If the channel row cannot be read, doRefresh stays false and the else branch
				// below unregisters any response receiver.
				if (channelCursor != null && channelCursor.moveToFirst()) {
					channelId = ContentUris.parseId(channelUri);
					if (force) {
						doRefresh = true;
					} else {
						int lastUpdateIndex = channelCursor.getColumnIndexOrThrow("last_update");
						String lastUpdateValue = channelCursor.getString(lastUpdateIndex);
						
						// An empty value appears after a refresh has been started but has not
						// finished, so that case always triggers a new refresh.
						if (lastUpdateValue == null || lastUpdateValue.equals("")) {
							doRefresh = true;
						} else {
							Date lastUpdateDate = DateUtils.parseDateTime(lastUpdateValue);
							
							if (lastUpdateDate == null) {
								doRefresh = true;
							} else {
								//
								// Adjust to 5 minutes after last update
								//
								Calendar c = Calendar.getInstance(); 
								c.setTime(lastUpdateDate); 
								// Example: a last_update of 10:00 gives 10:05; at 10:04 compareTo
								// is positive and nothing happens, while at 10:06 it is negative
								// and the feed refreshes.
								c.add(Calendar.MINUTE, 5);
								Date fiveMinutesAfterLastUpdate = c.getTime();
								
								Date now = DateUtils.parseDateTime(nowString);
								
								// If either date is null the value stays -1, which counts as stale
								// and forces a refresh.
								int compareResult = -1;
								
								if (fiveMinutesAfterLastUpdate != null && now != null) {
									compareResult = fiveMinutesAfterLastUpdate.compareTo(now);
								}
								
								doRefresh = compareResult < 0;
							}
						}										
					}
				}  
				if (channelCursor != null) channelCursor.close();

				if (doRefresh) {
					//
					// Update the refresh indicator on the pulldown listview
					//
					if (!force && pullRefreshList != null)
						pullRefreshList.setRefreshing();
						
					//
					// Register to receive a notification when the feed has been processed.
					//
					IntentFilter statusIntentFilter = new IntentFilter(
							"com.mivorio.dev73510.app194908.intent.action.FEED_PROCESSED");
					statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the service starts, so any further refreshFeed call returns
					// early until this receiver unregisters itself.
					responseReceiver = new RSSResponseReceiver(Youtube21246.this);
					registerReceiver(responseReceiver, statusIntentFilter);
					
					//
					// Clear the last update value
					//
					ContentValues cvalues = new ContentValues();
					// Blanked so that an interrupted refresh, such as one whose service onPause
					// stopped, is retried on the next check.
					cvalues.put("last_update", "");
					cr.update(ChannelsContract.CONTENT_URI, cvalues, BaseColumns._ID + "=?", new String[] { channelId + "" });
					
					//
					// Start service
					//
					Intent intent = new Intent(this, RssService.class);
					intent.putExtra("URL", feedUrl);
					intent.putExtra("CHANNEL_ID", channelId);
					intent.putExtra("MEDIA_SUPPORT", mediaSupport);
					intent.putExtra("YOU_TUBE_FEED", youTubeFeed);
					// The service receives the URL and channel id it must fill; the receivers
					// match its broadcasts on the URL extra.
					startService(intent);
				} else {
					//
					// Make sure the receiver is unregistered if a refresh is not in progress
					//
					unregisterResponseReceiver();
				}
			}
		}
	}

	//
	// Return the content that best matches the item description.
	//
	private static String getItemDescription(Cursor cursor) {
		//
		// Try to retrieve a value from various columns within the item.
		//

		// 1. Try the content column value
		String result = cursor.getString(cursor
				.getColumnIndexOrThrow("content"));

		// 2. Use the description column value
		if (result == null || result.equals("")) {
			result = cursor.getString(cursor
					.getColumnIndexOrThrow("description"));
		}

		// 3. Use the summary if the other values are empty
		if (result == null || result.equals("")) {
			// The summary is the last resort, and a null summary becomes an empty string, so
			// callers never get null.
			result = cursor.getString(cursor
					.getColumnIndexOrThrow("summary"));
			if (result == null)
				result = "";
		}
		return result;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Run the appropriate activity for the display mode.
		Intent intent = null;
		
		// Taps on header rows give negative values and are skipped, but the click is still passed
		// to the superclass below.
		int adjustedPosition = position + headerOffset;
		if (adjustedPosition >= 0) {
			//
			// Retrieve the item from the cursor and pull out the column data
			//  
			cursor.moveToPosition(adjustedPosition);
			String link = cursor.getString(cursor
					.getColumnIndexOrThrow("link"));
			
			if (youTubeFeed) {
				//
				// Alternative value for link for mobile devices
				//				
				String mediaLink = cursor.getString(cursor
						.getColumnIndexOrThrow("media_link"));
				// An empty media_link falls back to the plain link.
				if (mediaLink == null || mediaLink.equals("")) {
					mediaLink = link;
				}
				//
				// If we able to parse a YouTube video id then let's open it using the 
				// YouTube app. Otherwise just open the mediaLink.
				//
				Uri linkUri = Uri.parse(link);				
				// The video id comes from the v parameter of the item link, so a link ending in
				// "watch?v=abc" opens "vnd.youtube:abc".
				String videoId = linkUri.getQueryParameter("v");
				if (videoId != null) {
					intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("vnd.youtube:" + videoId));
		            intent.putExtra("VIDEO_ID", videoId);
		            
		            //
		            // Check to see if YouTube is installed. If not use a standard link
		            //
		            PackageManager mgr = getPackageManager();
		            List<ResolveInfo> li = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		            // When no activity resolves the vnd.youtube URI, the plain item link is opened
		            // instead.
		            if (li.size() == 0) {
		            	intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(link));
		            } 
					
				} else {
					//
					// Use the mobile link from the feed
					//
					intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(mediaLink));
				}
			} else {
				//
				// Run the appropriate activity for the display mode.
				//
				switch (displayMode) {

				//
				// Display the rss content in the app
				//
				case SHOW_RSS_CONTENT: {
					// The display mode is only consulted when youTubeFeed is false.
					intent = new Intent(this, RSSContentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear
																		// the
																		// top of
																		// the
																		// activity
																		// stack
					intent.putExtra("title", cursor.getString(cursor
							.getColumnIndexOrThrow("title")));
					intent.putExtra("link", link);
					intent.putExtra("description", getItemDescription(cursor));
					// This false value is the only difference from the OPEN_LINK_IN_APP case
					// below.
					intent.putExtra("OPEN_LINK_IN_APP", false); // Just show the
																// content
					intent.putExtra("POSITION", adjustedPosition);
					intent.putExtra("CHANNELID", channelId);
					break;
				}

				//
				// Open the link in the app
				//
				case OPEN_LINK_IN_APP: {
					intent = new Intent(this, RSSContentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear
																		// the
																		// top of
																		// the
																		// activity
																		// stack
					intent.putExtra("title", cursor.getString(cursor
							.getColumnIndexOrThrow("title")));
					intent.putExtra("link", link);
					intent.putExtra("description", getItemDescription(cursor));
					intent.putExtra("OPEN_LINK_IN_APP", true); // Open in the
																// app
					intent.putExtra("POSITION", adjustedPosition);
					intent.putExtra("CHANNELID", channelId);
					break;
				}

				//
				// Try to open the link in a browser
				//
				case OPEN_LINK_IN_BROWSER: {
					try {
						// The intent stays null in this case, so the generic start below is
						// skipped.
						BrowserLauncher.openInBrowser(this, link);
					} catch (android.content.ActivityNotFoundException e2) {
						Toast.makeText(this, "Error loading URL",
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
				}
			}

			if (intent != null) {
				try {
					// Start the activity
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					//
					// If this is a youtube link that failed to load correctly, attempt to load
					// using the link
					//
					if (youTubeFeed)
					{
						// Only for YouTube feeds: a failed start is retried once with the plain
						// item link, and any second failure is swallowed.
						intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(link));
						try {
							// Start the activity
							startActivity(intent);
						} catch (Exception e) {
							
						}
					}
				}
			}
		}

		// Pass on the click to any parent
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//
		// Save the current list view state
		//
		if (pullRefreshList != null)
			listState = pullRefreshList.getRefreshableView().onSaveInstanceState();
		// If the list view is missing, whatever listState already holds is saved.
		outState.putParcelable("listState", listState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		//
		// Restore the list view state
		//
		listState = savedInstanceState.getParcelable("listState");
		// Applied later in onResume, when the list is available.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		//
		// Register for a message notifying us of the start of feed processing
		//
		registerStartReceiver();

		//
		// Restore the state of the list view
		//
		if (listState != null) {
			if (pullRefreshList != null)
			pullRefreshList.getRefreshableView().onRestoreInstanceState(listState);
			// Cleared so that later resumes do not roll the list back to an old scroll position;
			// refreshFeed then checks whether data is stale.
			listState = null;
		}

		//
		// Check if the data needs to be reloaded
		//
		refreshFeed(false);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister for message about the start of feed processing
		if (startReceiver != null) {
			this.unregisterReceiver(startReceiver);
			// Together with the response receiver removal and the service stop below, this leaves
			// last_update blank after an interrupted refresh, so the next onResume refreshes
			// again.
			startReceiver = null;
		}

		//
		// Unregister for message notifying us of the completion of feed
		// processing
		//
		unregisterResponseReceiver();

		//
		// Hide the refresh progressbar
		//
		hideRefreshProgress();

		//
		// Stop the service if running
		//
		stopService(new Intent(this, RssService.class));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog id 0 is the only one built here; other ids go to the superclass.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// Load application specific menu
		inflater.inflate(R.menu.rss_list_options_menu, menu);
		// Load default menu
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept so that progress can be shown on it, and progress requested
		// earlier through refreshPending is shown now.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (refreshPending)
			showRefreshProgress();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		//
		// Handle application specific options first then default options
		//
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			// A forced refresh skips the five-minute window but is still ignored while a response
			// receiver is registered.
			refreshFeed(true);
			break;
		default:
			// The result is false only when neither ActionBarHelper nor the superclass handles the
			// item.
			if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
					result = false;
			}
			break;
		}
		return result;
	}
	
	@Override  
	protected void onStart() {
		super.onStart();
		
		//
		// Apply theme
		//
		ActionBarHelper.applyTheme(
				getSupportActionBar(), colorScheme);
	}
	
	//
	// Display the animated image that indicates progress
	//
	protected final void showRefreshProgress() {
		// Without a menu item yet, the request is remembered in refreshPending and replayed in
		// onCreateOptionsMenu.
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}else {
			refreshPending = true;
		}
	}
	
	//
	// Hide the animated image from the user
	//
	protected final void hideRefreshProgress() {
		if(refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		//
		// Remove progress indicator from pull refresh list
		//
		if (pullRefreshList != null)
			pullRefreshList.onRefreshComplete();
		// Cleared even when no menu item exists, so a pending show is cancelled.
		refreshPending = false;
	}
	
	protected final void shareItem(int position) {
		//
		// Share the item
		//
		
		int adjustedPosition = position + headerOffset;
		// Uses the same header adjustment as onListItemClick; positions on header rows share
		// nothing.
		if (adjustedPosition >= 0) {
			//
			// Retrieve the item from the cursor and pull out the column data
			//  
			cursor.moveToPosition(adjustedPosition);
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			String link = cursor.getString(cursor
					.getColumnIndexOrThrow("link"));	
			String toShare;
			// A non-empty link L is shared as "L: ", and an empty link is shared as empty text.
			if (!link.equals("")) {
				toShare = link + ": ";
			} else {
				toShare = link;
			}
			intent.putExtra(android.content.Intent.EXTRA_TEXT, toShare);
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
	}

	/**
	 * Reacts to feed broadcasts for the activity that registered it. FEED_STARTING shows progress
	 * regardless of URL; other broadcasts count only when their URL matches Youtube21246.feedUrl. When
	 * STARTING is true progress stays visible, while a final broadcast hides progress, requeries the
	 * list, unregisters this receiver and stamps last_update.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {
		final Youtube21246 activity;

		public RSSResponseReceiver(Youtube21246 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			//
			// Get the feed url
			//
			String feedUrl = intent.getStringExtra("URL");

			boolean starting = intent.getBooleanExtra(
					"STARTING", false);
			// Checked before the URL filter, so a start broadcast for any feed shows progress.
			if (intent.getAction().equals("com.mivorio.dev73510.app194908.intent.action.FEED_STARTING")) {
				activity.showRefreshProgress();
			} else if (feedUrl == null || !feedUrl.equals( Youtube21246.feedUrl)) {
				// Ignore because it is for the wrong url
			} else if (starting) {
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

	/**
	 * Shows the activity's refresh progress when a feed-starting broadcast names the same URL as
	 * Youtube21246.feedUrl; broadcasts for other feeds, or without a URL, are ignored.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {
		final Youtube21246 activity;

		public RSSStartReceiver(Youtube21246 activity) {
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

}
