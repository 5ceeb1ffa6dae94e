/*
 * Youtube21244's long-press listener: offers to share the pressed item.
 */
package com.mivorio.dev73510.app194908;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes the long-pressed row's position to Youtube21244.shareItem as the list reports it, header
 * rows included; returning true marks the press handled, so the row's ordinary click does not also
 * fire.
 */
class ItemLongClickListener2 implements AdapterView.OnItemLongClickListener {

	private final Youtube21244 activity;

	ItemLongClickListener2(Youtube21244 activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		activity.shareItem(position);
		return true;
	}
}
