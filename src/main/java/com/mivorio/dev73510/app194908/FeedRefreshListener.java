/*
 * Youtube21246's pull-to-refresh listener: a released pull forces a refresh of the screen's feed.
 */
package com.mivorio.dev73510.app194908;

class FeedRefreshListener implements PullToRefreshListView.OnRefreshListener {

	private final Youtube21246 activity;

	FeedRefreshListener(Youtube21246 activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.refreshFeed(true);
	}
}
