/*
 * Youtube21245's pull-to-refresh listener: a released pull forces a refresh of the screen's feed.
 */
package com.mivorio.dev73510.app194908;

class PullRefreshListener implements PullToRefreshListView.OnRefreshListener {

	private final Youtube21245 activity;

	PullRefreshListener(Youtube21245 activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.refreshFeed(true);
	}
}
