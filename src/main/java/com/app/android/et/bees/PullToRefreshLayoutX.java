/*
 * Extends PullToRefreshLayout so that its first child can be any view implementing PullableX. The
 * parent's pull checks are answered by that child's canPullDownX and canPullUpX, and the parent's
 * refresh and load-more hooks are forwarded to an OnRefreshListenerX set by the caller. The caller
 * ends either operation through refreshFinishX or loadmoreFinishX, which pass the result code
 * straight to the parent.
 */
package com.app.android.et.bees;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.app.android.et.bees.pullableviewX.PullableX;

/**
 * PullToRefreshLayout的X版本：内容控件实现PullableX
 */
public class PullToRefreshLayoutX extends PullToRefreshLayout {
	private OnRefreshListenerX mListenerX;

	public interface OnRefreshListenerX {
		void onRefreshX(PullToRefreshLayoutX pullToRefreshLayoutX);

		void onLoadMoreX(PullToRefreshLayoutX pullToRefreshLayoutX);
	}

	public PullToRefreshLayoutX(Context context) {
		super(context);
	}

	public PullToRefreshLayoutX(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshLayoutX(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnRefreshListenerX(OnRefreshListenerX listener) {
		mListenerX = listener;
	}

	public void refreshFinishX(int refreshResult) {
		refreshFinish(refreshResult);
	}

	public void loadmoreFinishX(int refreshResult) {
		loadmoreFinish(refreshResult);
	}

	@Override
	protected boolean canPullDown() {
		// Only the first child is asked; if there is none or it does not implement PullableX,
		// instanceof is false and the pull is refused.
		View v = getChildAt(0);
		return v instanceof PullableX && ((PullableX) v).canPullDownX();
	}

	@Override
	protected boolean canPullUp() {
		View v = getChildAt(0);
		return v instanceof PullableX && ((PullableX) v).canPullUpX();
	}

	@Override
	protected void onRefreshing() {
		// With no listener set, the event is dropped silently.
		if (mListenerX != null)
			mListenerX.onRefreshX(this);
	}

	@Override
	protected void onLoadingMore() {
		if (mListenerX != null)
			mListenerX.onLoadMoreX(this);
	}
}
