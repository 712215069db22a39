/*
 * Adapter for a grid of filter labels in which one cell, at index click, is highlighted. Tapping a
 * cell stores its index in Global.position[type] and passes it to FragmentFind.setGridClick. It
 * then saves the label text into Global.categories when type is 0, or into Global.countries
 * otherwise.
 */
package com.app.android.et.bees.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.android.et.bees.Fragment.FragmentFind;
import com.app.android.et.bees.R;

import java.util.List;

public class MyGridAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	Context context;
	List<String> items;
	/**
	 * Index of the highlighted cell; a value outside the list highlights nothing.
	 */
	int click;
	/**
	 * Chooses which filter this grid edits. It is used as an index into Global.position, so it
	 * must be 0 or 1.
	 */
	int type;

	public MyGridAdapter(Context context, List<String> items, int click,
			int type) {
		this.context = context;
		this.items = items;
		this.click = click;
		this.type = type;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder = new ViewHolder();
		// convertView is never reused: each call inflates a fresh cell, so unselected cells keep
		// the layout's default look without an explicit reset.
		convertView = mInflater.inflate(R.layout.item_popup_screen, null);
		viewHolder.textView = (TextView) convertView
				.findViewById(R.id.pop_screen_item);
		if (click == position) {
			viewHolder.textView.setBackgroundResource(R.drawable.shape_screen_popup);
			viewHolder.textView.setTextColor(Color.parseColor("#FF6600"));
		}
		convertView.setTag(viewHolder);
		viewHolder.textView.setText(items.get(position));
		viewHolder.textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Global.position[type] = position;
				FragmentFind.setGridClick(position, type);
				if (type == 0) {
					Global.categories = viewHolder.textView.getText()
							.toString();
				} else {
					Global.countries = viewHolder.textView.getText()
							.toString();
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		public TextView textView;
	}

	public void setClick(int click) {
		// Takes effect only when the grid rebuilds its cells, for example after
		// notifyDataSetChanged.
		this.click = click;
	}

}
