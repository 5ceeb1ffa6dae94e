/*
 * Youtube21229's pull-to-refresh listener: a released pull forces a refresh of the screen's feed.
 */
package com.mivorio.dev73510.app194908;

class RssRefreshListener implements PullToRefreshListView.OnRefreshListener {

	private final Youtube21229 activity;

	RssRefreshListener(Youtube21229 activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.refreshFeed(true);
	}
}
