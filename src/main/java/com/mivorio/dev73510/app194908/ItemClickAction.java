/*
 * What a tap on an item opens when a screen's feed is not a YouTube feed.
 */
package com.mivorio.dev73510.app194908;

public enum ItemClickAction {
	SHOW_RSS_CONTENT, OPEN_LINK_IN_APP, OPEN_LINK_IN_BROWSER
}
