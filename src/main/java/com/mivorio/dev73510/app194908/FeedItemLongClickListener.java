/*
 * Youtube21246's long-press listener: offers to share the pressed item.
 */
package com.mivorio.dev73510.app194908;

import android.view.View;
import android.widget.AdapterView;

class FeedItemLongClickListener implements AdapterView.OnItemLongClickListener {

	private final Youtube21246 activity;

	FeedItemLongClickListener(Youtube21246 activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The position still counts the list's header rows, and shareItem gets it as is; returning
		// true marks the press as handled, so no tap fires after it.
		activity.shareItem(position);
		return true;
	}
}
