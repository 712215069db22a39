/*
 * A ScrollView that passes each scroll change to one listener as the old and new top offset.
 */
package com.app.android.et.bees.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

// 可监听滚动的ScrollView
public class MyScrollView extends ScrollView {
	private OnScrollistener onScrollistener;

	public interface OnScrollistener {
		void onScroll(int startY, int endY);
	}

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollistener(OnScrollistener onScrollistener) {
		this.onScrollistener = onScrollistener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The order is old then new, so endY minus startY is positive while the content scrolls
		// down.
		if (onScrollistener != null) onScrollistener.onScroll(oldt, t);
	}
}
