/*
 * A ListView that reports when it sits at either end of its list, or is empty, so a pull container
 * may take over.
 */
package com.app.android.et.bees.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullableListView extends ListView implements Pullable {

	public PullableListView(Context context) {
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		// 没有item或滑到顶部了
		return getCount() == 0 || getFirstVisiblePosition() == 0
				&& (getChildAt(0) == null || getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean canPullUp() {
		// The child index is last position minus first, because getChildAt counts only visible
		// children. For example, with items 10 to 14 visible, the last item is child 4.
		return getCount() == 0 || // 滑到底部了
				getLastVisiblePosition() == (getCount() - 1)
				&& (getChildAt(getLastVisiblePosition()
				- getFirstVisiblePosition()) != null && getChildAt(
				getLastVisiblePosition()
						- getFirstVisiblePosition()).getBottom() <= getMeasuredHeight());
	}

}
