/*
 * Binds a list of AsData items to list rows, drawing each row with one of three layouts picked by
 * the item's type field: type 0 has no images, type 1 has one and type 2 has three.
 * getItemViewType and getViewTypeCount let the list recycle a row only into an item of the same
 * layout. getView either inflates that layout and caches its child views in a ViewHolder kept as
 * the row's tag, or takes the holder back from a recycled row. It then fills the title, poster,
 * comment count, date, a sign icon and any image slots. Images load through the Universal Image
 * Loader singleton.
 */
package com.app.android.et.bees;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.android.et.bees.model.AsData;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.SysUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyAdapter extends BaseAdapter {
	/**
	 * Image cell width in pixels: screen width less 34, split into three, e.g. (1080 - 34) / 3 =
	 * 348. Field initializers run when the adapter is built, so Global.screenWidth must already
	 * hold the screen width by then, and later changes are not seen.
	 */
	int width = (Global.screenWidth - 34) / 3;
	/**
	 * Height is three quarters of the width, dividing first, e.g. 348 / 4 = 87, times 3 = 261; a
	 * width not divisible by 4 loses up to 3 pixels before the multiply.
	 */
	int height = (width / 4) * 3;

	Context context;
	LayoutInflater mInflater;
	List<AsData> items;
	/**
	 * The last holder bound for each type; they are only read inside the getView call that set
	 * them.
	 */
	private ViewHolder viewHolder0;
	private ViewHolder viewHolder1;
	private ViewHolder viewHolder2;

	public MyAdapter(Context context, List<AsData> items) {
		this.context = context;
		// The caller's list is kept by reference, so changes made to it show after
		// notifyDataSetChanged.
		this.items = items;
		mInflater = LayoutInflater.from(context);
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
	public int getItemViewType(int position) {
		// Must be 0, 1 or 2 to match getViewTypeCount; the list uses it as an index into its
		// recycle bins, and getView's switches have no other case.
		return items.get(position).type;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = items.get(position).type;
		// A null convertView means a fresh row; otherwise the list hands back a row of the same
		// type, so its tag holds the holder of the matching layout.
		if (convertView == null) {
			switch (type) {
			case 0:
				viewHolder0 = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_layout_play3,
						null);
				viewHolder0.textViews[0] = (TextView) convertView
						.findViewById(R.id.item_layout_play3_txt1);
				viewHolder0.textViews[1] = (TextView) convertView
						.findViewById(R.id.item_layout_play3_source);
				viewHolder0.textViews[2] = (TextView) convertView
						.findViewById(R.id.item_layout_play3_comment);
				viewHolder0.textViews[3] = (TextView) convertView
						.findViewById(R.id.item_layout_play3_deploy);
				viewHolder0.signImageView = (ImageView) convertView
						.findViewById(R.id.item_layout_play3_sign);
				convertView.setTag(viewHolder0);
				break;
			case 1:
				viewHolder1 = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_layout_play2,
						null);
				viewHolder1.textViews[0] = (TextView) convertView
						.findViewById(R.id.item_layout_play2_txt1);
				viewHolder1.textViews[1] = (TextView) convertView
						.findViewById(R.id.item_layout_play2_source);
				viewHolder1.textViews[2] = (TextView) convertView
						.findViewById(R.id.item_layout_play2_comment);
				viewHolder1.textViews[3] = (TextView) convertView
						.findViewById(R.id.item_layout_play2_deploy);
				viewHolder1.signImageView = (ImageView) convertView
						.findViewById(R.id.item_layout_play2_sign);
				viewHolder1.imageViews[0] = (ImageView) convertView
						.findViewById(R.id.item_layout_play2_img1);
				convertView.setTag(viewHolder1);
				break;
			case 2:
				viewHolder2 = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_layout_play1,
						null);
				viewHolder2.textViews[0] = (TextView) convertView
						.findViewById(R.id.item_layout_play1_txt1);
				viewHolder2.textViews[1] = (TextView) convertView
						.findViewById(R.id.item_layout_play1_source);
				viewHolder2.textViews[2] = (TextView) convertView
						.findViewById(R.id.item_layout_play1_comment);
				viewHolder2.textViews[3] = (TextView) convertView
						.findViewById(R.id.item_layout_play1_deploy);
				viewHolder2.signImageView = (ImageView) convertView
						.findViewById(R.id.item_layout_play1_sign);
				viewHolder2.imageViews[0] = (ImageView) convertView
						.findViewById(R.id.item_layout_play1_img1);
				viewHolder2.imageViews[1] = (ImageView) convertView
						.findViewById(R.id.item_layout_play1_img2);
				viewHolder2.imageViews[2] = (ImageView) convertView
						.findViewById(R.id.item_layout_play1_img3);
				// Each of the three cells gets the computed size with weight 1 inside a
				// LinearLayout; this is set once at inflation and recycled rows keep it.
				viewHolder2.imageViews[0]
						.setLayoutParams(new LinearLayout.LayoutParams(width,
								height, 1));
				viewHolder2.imageViews[1]
						.setLayoutParams(new LinearLayout.LayoutParams(width,
								height, 1));
				viewHolder2.imageViews[2]
						.setLayoutParams(new LinearLayout.LayoutParams(width,
								height, 1));
				convertView.setTag(viewHolder2);
				break;
			}
		} else {
			switch (type) {
			case 0:
				viewHolder0 = (ViewHolder) convertView.getTag();
				break;
			case 1:
				viewHolder1 = (ViewHolder) convertView.getTag();
				break;
			case 2:
				viewHolder2 = (ViewHolder) convertView.getTag();
				break;
			}
		}

		// Binding runs on every call, fresh or recycled, so every text and icon is set again and
		// no value left from an earlier item shows.
		switch (type) {
		case 0:
			viewHolder0.textViews[0].setText(items.get(position).title);
			viewHolder0.textViews[1].setText(items.get(position).poster);
			// The comment count is turned into text and a fixed suffix is appended, e.g. 12
			// becomes "12" plus the suffix.
			viewHolder0.textViews[2]
					.setText(items.get(position).comment_cnt + "评论");
			viewHolder0.textViews[3].setText(SysUtils
					.LongToDate(items.get(position).deploy_at));
			// Only one sign shows, checked in the order follow, hot, recommended; e.g. is_fo 0,
			// is_hot 1, is_re 1 shows the hot icon. With no flag set, the icon is cleared so a
			// recycled row drops its old sign.
			if (items.get(position).is_fo == 1) {
				viewHolder0.signImageView
						.setImageResource(R.drawable.icon_label_follow);
			} else if (items.get(position).is_hot == 1) {
				viewHolder0.signImageView
						.setImageResource(R.drawable.icon_label_hot);
			} else if (items.get(position).is_re == 1) {
				viewHolder0.signImageView
						.setImageResource(R.drawable.icon_label_rcm);
			} else {
				viewHolder0.signImageView.setImageDrawable(null);
			}
			break;
		case 1:
			viewHolder1.textViews[0].setText(items.get(position).title);
			viewHolder1.textViews[1].setText(items.get(position).poster);
			viewHolder1.textViews[2]
					.setText(items.get(position).comment_cnt + "评论");
			viewHolder1.textViews[3].setText(SysUtils
					.LongToDate(items.get(position).deploy_at));
			if (items.get(position).is_fo == 1) {
				viewHolder1.signImageView
						.setImageResource(R.drawable.icon_label_follow);
			} else if (items.get(position).is_hot == 1) {
				viewHolder1.signImageView
						.setImageResource(R.drawable.icon_label_hot);
			} else if (items.get(position).is_re == 1) {
				viewHolder1.signImageView
						.setImageResource(R.drawable.icon_label_rcm);
			} else {
				viewHolder1.signImageView.setImageDrawable(null);
			}

			// Type 1 items need at least one entry in images; type 2 below reads three.
			ImageLoader.getInstance().displayImage(
					items.get(position).images[0], viewHolder1.imageViews[0]);
			break;
		case 2:
			viewHolder2.textViews[0].setText(items.get(position).title);
			viewHolder2.textViews[1].setText(items.get(position).poster);
			viewHolder2.textViews[2]
					.setText(items.get(position).comment_cnt + "评论");
			viewHolder2.textViews[3].setText(SysUtils
					.LongToDate(items.get(position).deploy_at));
			if (items.get(position).is_fo == 1) {
				viewHolder2.signImageView
						.setImageResource(R.drawable.icon_label_follow);
			} else if (items.get(position).is_hot == 1) {
				viewHolder2.signImageView
						.setImageResource(R.drawable.icon_label_hot);
			} else if (items.get(position).is_re == 1) {
				viewHolder2.signImageView
						.setImageResource(R.drawable.icon_label_rcm);
			} else {
				viewHolder2.signImageView.setImageDrawable(null);
			}

			ImageLoader.getInstance().displayImage(
					items.get(position).images[0], viewHolder2.imageViews[0]);
			ImageLoader.getInstance().displayImage(
					items.get(position).images[1], viewHolder2.imageViews[1]);
			ImageLoader.getInstance().displayImage(
					items.get(position).images[2], viewHolder2.imageViews[2]);
			break;
		}
		return convertView;
	}

	/**
	 * Arrays are sized for the largest layout: textViews holds title, poster, comment count and
	 * date in every layout, while imageViews uses no slot for type 0, slot 0 for type 1 and all
	 * three for type 2.
	 */
	class ViewHolder {
		public ImageView[] imageViews = new ImageView[3];
		public ImageView signImageView = null;
		public TextView[] textViews = new TextView[4];
	}
}
