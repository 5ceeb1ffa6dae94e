/*
 * Youtube21244's pull-to-refresh listener: a released pull forces a refresh of the screen's feed.
 */
package com.mivorio.dev73510.app194908;

class RefreshListener2 implements PullToRefreshListView.OnRefreshListener {

	private final Youtube21244 activity;

	RefreshListener2(Youtube21244 activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.refreshFeed(true);
	}
}
