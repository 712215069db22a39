/*
 * Draws a wrap-around wheel of strings with the selected one centred and enlarged, follows
 * vertical drags, and reports the choice on release. A drag adds to offset. Each time offset
 * passes half a row, selected moves by one and a row is taken back off, so offset stays within
 * half a row. onDraw lays rows out around the centre from selected and offset.
 */
package com.app.android.et.bees.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// 上下拖动选择的滚轮，选中项居中放大，首尾相接
public class PickerView extends View {
	private List<String> data = new ArrayList<String>();
	private int selected = 0;
	private float offset = 0, lastY = 0;
	private onSelectListener listener;
	private Global global;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface onSelectListener {
		void onSelect(String text);
	}

	public PickerView(Context context) {
		this(context, null);
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(0xff333333);
	}

	public void setGlobal(Global global) {
		this.global = global;
	}

	public void setOnSelectListener(onSelectListener listener) {
		this.listener = listener;
	}

	// 复制一份，调用方之后改动自己的列表不影响这里
	public void setData(List<String> list) {
		data = new ArrayList<String>(list);
		selected = 0;
		offset = 0;
		invalidate();
	}

	public void setSelected(int index) {
		if (data.isEmpty()) return;
		// The index is clamped: -2 gives 0, and 99 with 5 items gives 4.
		selected = Math.max(0, Math.min(index, data.size() - 1));
		offset = 0;
		invalidate();
	}

	private float step() {
		// The row height is a quarter of the view, but at least 20 px. A 200 px view gives 50, and
		// before layout the height is 0, which gives 20.
		return Math.max(getHeight() / 4f, 20);
	}

	private String item(int k) {
		int n = data.size();
		// The double modulo keeps a negative k in range. With selected 0, k -1 and n 5, it gives
		// 4, the last item.
		return data.get(((selected + k) % n + n) % n);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (data.isEmpty()) return;
		float mid = getHeight() / 2f, step = step(), big = step * 0.8f;
		for (int k = -3; k <= 3; k++) {
			float y = mid + k * step + offset;
			// Example with step 50: a row 50 px from the centre gets f 0.5, and a row 100 px or
			// more away gets f ≤ 0 and is skipped.
			float f = 1 - Math.abs(y - mid) / (2 * step); // 中间为1，越远越小越淡
			if (f <= 0) continue;
			paint.setTextSize(big * (0.5f + 0.5f * f));
			paint.setAlpha((int) (80 + 175 * f));
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Subtracting half of ascent plus descent centres the glyphs vertically on y.
			canvas.drawText(item(k), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (data.isEmpty()) return super.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			// Keeps a scrolling parent from taking over the drag.
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			float step = step();
			// Example with step 50: an offset of 30 becomes -20 and the previous item is selected.
			while (offset > step / 2) { // 向下拖，选上一项
				offset -= step;
				selected = (selected - 1 + data.size()) % data.size();
			}
			while (offset < -step / 2) {
				offset += step;
				selected = (selected + 1) % data.size();
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			// Reported on every release or cancel, even when the selection is unchanged, and any
			// partial offset is dropped.
			if (listener != null) listener.onSelect(data.get(selected));
			break;
		}
		return true;
	}
}
