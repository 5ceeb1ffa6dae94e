/*
 * Youtube21228's pull-to-refresh listener: a released pull forces a refresh of the screen's feed.
 */
package com.mivorio.dev73510.app194908;

class RefreshListener implements PullToRefreshListView.OnRefreshListener {

	private final Youtube21228 activity;

	RefreshListener(Youtube21228 activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.refreshFeed(true);
	}
}
