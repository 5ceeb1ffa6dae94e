/*
 * A list with a pull-down refresh row. It holds the screen's ListView (@android:id/list) and adds
 * one header row to it, the refresh indicator, so the list's position 0 is always that row. A
 * downward pull that starts with the list at its top and is released past the threshold puts the
 * row into its refreshing state and calls the OnRefreshListener.
 */
package com.mivorio.dev73510.app194908;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends FrameLayout implements View.OnTouchListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float THRESHOLD_DP = 60;

	private final ListView listView;
	private final View progress;
	private final TextView text;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	/** Where the current pull started, or -1 when no pull is under way. */
	private float pullStartY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context);
		listView.setId(android.R.id.list);
		addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		View header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, listView, false);
		progress = header.findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		listView.addHeaderView(header, null, false);
		listView.setOnTouchListener(this);
	}

	public ListView getRefreshableView() {
		return listView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/**
	 * Shows the spinner and its word until onRefreshComplete.
	 */
	public void setRefreshing() {
		refreshing = true;
		pullStartY = -1;
		progress.setVisibility(View.VISIBLE);
		text.setVisibility(View.VISIBLE);
		text.setText(R.string.refreshing);
	}

	public void onRefreshComplete() {
		refreshing = false;
		progress.setVisibility(View.GONE);
		text.setVisibility(View.GONE);
	}

	private boolean isAtTop() {
		return listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (refreshing) {
			return false;
		}
		boolean pastThreshold = pullStartY >= 0
				&& event.getY() - pullStartY > THRESHOLD_DP * getResources().getDisplayMetrics().density;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pullStartY = isAtTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (pullStartY >= 0) {
				text.setVisibility(View.VISIBLE);
				text.setText(pastThreshold ? R.string.release_to_refresh : R.string.pull_to_refresh);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pastThreshold) {
				setRefreshing();
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
				break;
			}
			// a pull released short of the threshold falls back to idle
		case MotionEvent.ACTION_CANCEL:
			pullStartY = -1;
			onRefreshComplete();
			break;
		}
		return false;
	}
}
