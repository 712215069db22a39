/*
 * Lays children out left to right and wraps to a new line when the next child would pass the right
 * padding. onMeasure and onLayout run the same pass, place(): the first run computes the size and
 * the second positions children using the measured sizes from onMeasure. place also stores the
 * widest line in lineWidth, which onMeasure reads straight after. Layout params are always
 * MarginLayoutParams so that margins can be read.
 */
package com.app.android.et.bees.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

// 自动换行的流式布局，子View用MarginLayoutParams
public class XCFlowLayout extends ViewGroup {
	private int lineWidth;

	public XCFlowLayout(Context context) {
		super(context);
	}

	public XCFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++)
			measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
		// An unspecified width means no wrapping, so all children go on one line.
		int maxW = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
		int h = place(maxW, false);
		setMeasuredDimension(resolveSize(lineWidth, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place(r - l, true);
	}

	// 逐行排列子View，返回总高度
	private int place(int maxW, boolean layout) {
		int x = getPaddingLeft(), y = getPaddingTop(), lineH = 0, right = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c.getVisibility() == GONE) continue;
			MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
			int w = c.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// A child that is first on its line never wraps, so a child wider than the space gets
			// its own line and overflows.
			if (x > getPaddingLeft() && x + w > maxW - getPaddingRight()) {
				x = getPaddingLeft();
				y += lineH;
				lineH = 0;
			}
			if (layout)
				c.layout(x + lp.leftMargin, y + lp.topMargin, x + lp.leftMargin + c.getMeasuredWidth(), y + lp.topMargin + c.getMeasuredHeight());
			x += w;
			lineH = Math.max(lineH, h);
			right = Math.max(right, x);
		}
		lineWidth = right + getPaddingRight();
		// Example: two lines of heights 40 and 30 with top and bottom padding 5 give 5 + 40 + 30 +
		// 5 = 80.
		return y + lineH + getPaddingBottom();
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}
}
