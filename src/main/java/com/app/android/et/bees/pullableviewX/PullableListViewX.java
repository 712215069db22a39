/*
 * A ListView that tells a pull-to-refresh container whether it can be pulled. Pull-down is never
 * allowed, and pull-up is allowed once the last row is fully shown.
 */
package com.app.android.et.bees.pullableviewX;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullableListViewX extends ListView implements PullableX {

	public PullableListViewX(Context context) {
		super(context);
	}

	public PullableListViewX(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableListViewX(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDownX() {
		// The scroll-position test has no effect, because the method returns false in every case.
		if (getCount() == 0 || getFirstVisiblePosition() != 0
				|| getChildAt(0).getTop() < 0) {
		}
		// 不需要下拉功能
		return false;
	}

	@Override
	public boolean canPullUpX() {
		// True when the list is empty, or when the last adapter item is the last visible row and
		// that row's bottom lies within the measured height; && binds tighter than ||. Example:
		// with 10 items and rows 6 to 9 visible, the child at index 9-6=3 is checked.
		return getCount() == 0 || // 滑到底部了
				getLastVisiblePosition() == (getCount() - 1)
				&& (getChildAt(getLastVisiblePosition()
				- getFirstVisiblePosition()) != null && getChildAt(
				getLastVisiblePosition()
						- getFirstVisiblePosition()).getBottom() <= getMeasuredHeight());
	}

}
