/*
 * Builds the banner row that the screens put above their items.
 */
package com.mivorio.dev73510.app194908;

import android.view.LayoutInflater;
import android.view.View;

public final class HeaderViewFactory {

	private HeaderViewFactory() {
	}

	public static View createHeaderView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.list_header, null, false);
	}
}
