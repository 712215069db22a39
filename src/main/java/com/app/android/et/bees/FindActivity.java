/*
 * Runs a search screen that first shows hot search terms as tappable tags and then pages through
 * search results in a pull-to-load list. Two GET requests, one for the tags and one for the
 * results, are each signed with an MD5 hash over their query fields and the token. Callbacks copy
 * results into ActData and send a string code through sendMessage to a Handler that builds the
 * tags, fills or refreshes the list, or shows the error panel. The page number in ActData is
 * shared by the search button, the tags and load-more, and the server's reply advances it.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.android.et.bees.model.JsonData;
import com.app.android.et.bees.model.RsData;
import com.app.android.et.bees.pullableviewX.PullableListViewX;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.StringUtils;
import com.app.android.et.bees.utils.SysUtils;
import com.app.android.et.bees.utils.WebDialog;
import com.app.android.et.bees.utils.XCFlowLayout;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FindActivity extends Activity implements PullToRefreshLayoutX.OnRefreshListenerX {
	Global global = null;

	ActData actData = new ActData();
	ActCtrl actCtrl = new ActCtrl();

	/**
	 * Codes from sendMessage: 1 builds the hot-term tags, 3 shows results, 4 shows the error
	 * panel; code 2, a failed hot-term request, falls to default and changes nothing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initChildViews();
				break;

			case 3:
				// A successful reply with no items at all is still treated as an empty search and
				// shows the error panel.
				if (actData.rsDataList.size() == 0) {
					actCtrl.errorRl.setVisibility(View.VISIBLE);
					actCtrl.pullToRefreshLayoutX.setVisibility(View.GONE);
					break;
				}
				actCtrl.pullToRefreshLayoutX.setVisibility(View.VISIBLE);
				actCtrl.errorRl.setVisibility(View.GONE);
				// After the first page loads, page has become 2, so this attaches the adapter
				// once; later pages only refresh it and close the load-more footer.
				if (actData.page == 2) {
					initListView();
				} else {
					baseAdapter.notifyDataSetChanged();
					actCtrl.pullToRefreshLayoutX.loadmoreFinishX(0);
				}
								
				break;

			case 4:
				actCtrl.pullToRefreshLayoutX.setVisibility(View.GONE);
				actCtrl.errorRl.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.find_activity_back_rl:
				FindActivity.this.finish();
				break;

			case R.id.find_activity_find_rl:
				// Empty input does nothing; a new search starts from page 1 with an empty list so
				// old results do not mix in.
				if (!StringUtils.isNullOrEmpty(actCtrl.findEdi.getText()
						.toString())) {
					actData.page = 1;
					actData.rsDataList.clear();
					actCtrl.hotLl.setVisibility(View.GONE);
					actCtrl.pullToRefreshLayoutX.setVisibility(View.VISIBLE);
					
					// Hides the soft keyboard so the results are not covered.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(actCtrl.findEdi.getWindowToken(),0);
					
					getSRHttp();
				}
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Reads straight from actData.rsDataList, so notifyDataSetChanged must follow every change to
	 * that list.
	 */
	BaseAdapter baseAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return actData.rsDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return actData.rsDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (null == convertView) {
				convertView = actCtrl.inflater.inflate(
						R.layout.item_layout_find, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.item_layout_find_ava);
				holder.title = (TextView) convertView
						.findViewById(R.id.item_layout_find_title);
				holder.type = (TextView) convertView
						.findViewById(R.id.item_layout_find_type);
				holder.performer = (TextView) convertView
						.findViewById(R.id.item_layout_find_performer);
				holder.time = (TextView) convertView
						.findViewById(R.id.item_layout_find_time);
				holder.ratingBar = (RatingBar) convertView
						.findViewById(R.id.item_layout_find_ratingBar);
				holder.fraction = (TextView) convertView
						.findViewById(R.id.item_layout_find_fraction);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ImageLoader.getInstance().displayImage(
					actData.rsDataList.get(position).main_picture,
					holder.imageView);
			holder.title.setText(actData.rsDataList.get(position).title);
			holder.type.setText("类型:"
					+ actData.rsDataList.get(position).categories);
			holder.performer.setText("主演:"
					+ actData.rsDataList.get(position).casts);
			holder.time.setText("发行:"
					+ actData.rsDataList.get(position).publish_at);
			// The score is rounded up and halved for the stars: 7.3 becomes 8, then 4 stars, while
			// the text beside it still shows "7.3分".
			holder.ratingBar.setRating((float) Math
					.ceil(actData.rsDataList.get(position).douban_score) / 2);
			holder.fraction
					.setText(actData.rsDataList.get(position).douban_score
							+ "分");

			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView title;
			TextView type;
			TextView performer;
			TextView time;
			RatingBar ratingBar;
			TextView fraction;
		}
	};

	@Override
	public void onRefreshX(PullToRefreshLayoutX pullToRefreshLayoutX) {
		// Pull-to-refresh fetches nothing; it only ends the refresh animation at once.
		actCtrl.pullToRefreshLayoutX.refreshFinishX(0);
	}

	@Override
	public void onLoadMoreX(PullToRefreshLayoutX pullToRefreshLayoutX) {
		// Loads the next page using the page number left by the previous reply.
		getSRHttp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find);
		global = (Global) this.getApplication();
		// The request starts before the views are found, which works because its result is only
		// applied later, through the handler, in initChildViews.
		getHSHttp();
		initView();
	}

	/**
	 * 布局
	 */
	private void initView() {
		actCtrl.inflater = LayoutInflater.from(FindActivity.this);
		actCtrl.hotLl = (LinearLayout) findViewById(R.id.find_activity_hot_ll);
		actCtrl.pullToRefreshLayoutX = (PullToRefreshLayoutX) findViewById(R.id.find_activity_rl);
		actCtrl.errorRl = (RelativeLayout) findViewById(R.id.find_activity_error_rl);
		actCtrl.pullToRefreshLayoutX.setOnRefreshListenerX(this);
		actCtrl.findRl = (RelativeLayout) findViewById(R.id.find_activity_find_rl);
		actCtrl.findEdi = (EditText) findViewById(R.id.find_activity_edi);
		actCtrl.back = (RelativeLayout) findViewById(R.id.find_activity_back_rl);
		actCtrl.pullableListViewX = (PullableListViewX) findViewById(R.id.find_activity_lv);

		actCtrl.findRl.setOnClickListener(onClick);
		actCtrl.back.setOnClickListener(onClick);
	}

	/**
	 * 动态添加子View
	 */
	private void initChildViews() {
		// The flow layout is looked up here, not in initView, since this runs only after the hot
		// terms arrive.
		actCtrl.mFlowLayout = (XCFlowLayout) findViewById(R.id.find_activity_flowlayout);
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 5;
		lp.rightMargin = 5;
		lp.topMargin = 5;
		lp.bottomMargin = 5;

		for (int i = 0; i < actData.mNames.length; i++) {
			// mNames has fixed slots, so the first empty slot marks the end of the filled terms.
			if (StringUtils.isNullOrEmpty(actData.mNames[i])) {
				break;
			}
			TextView view = new TextView(this);
			view.setText(actData.mNames[i]);
			view.setTextColor(Color.parseColor("#ff6600"));
			view.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_textview_bg));// 给控件设置背景
			actCtrl.mFlowLayout.addView(view, lp);
			view.setClickable(true);
			// Copied to a final local so the click listener can read the index it was built for.
			final int finalI = i;
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping a tag puts its term in the search box and searches it, then switches
					// from the tag panel to the result list.
					actCtrl.findEdi.setText(actData.mNames[finalI]);
					getSRHttp();
					actCtrl.hotLl.setVisibility(View.GONE);
					actCtrl.pullToRefreshLayoutX.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * 热门搜索
	 */
	private void getHSHttp() {
		HttpUtils http = new HttpUtils(12000);
		String time = Long.toString(System.currentTimeMillis() / 1000);
		// The hash covers uu, then time, then the token, in the same order as the query string,
		// with the token added only inside the hash.
		http.send(
				HttpRequest.HttpMethod.GET,
				global.apiUrl
						+ "/hs?uu="
						+ SysUtils.getUUID(this)
						+ "&time="
						+ time
						+ "&vrf="
						+ SysUtils.md5("uu="
								+ SysUtils.getUUID(this)
								+ "&time=" + time + "&token="
								+ global.dToken), new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						SysUtils.log("jsonData", responseInfo.result);
						JsonData jdata = null;
						Gson gson = new Gson();
						boolean error = false;
						try {
							jdata = gson.fromJson(responseInfo.result,
									JsonData.class);
						} catch (Exception e) {
							error = true;
						}
						if (error == false && jdata != null) {
							if (jdata.s == 1) {
								// Terms are copied by index into the fixed array from slot 0
								// upward.
								for (int i = 0; i < jdata.hs.length; i++) {
									actData.mNames[i] = jdata.hs[i];
								}
								sendMessage("getHSSuccess");
							} else {
								ConfUtils.setConfString(FindActivity.this, "e",
										jdata.e, null);
								sendMessage("getHSFail");
							}
						} else {
							// Parse failures send the fail code without saving any error text.
							sendMessage("getHSFail");
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						WebDialog webDialog = new WebDialog(FindActivity.this,
								"请确认是否连接网络");
						webDialog.show();
					}
				});
	}

	/**
	 * 搜索结果
	 */
	private void getSRHttp() {
		HttpUtils http = new HttpUtils(12000);
		String time = Long.toString(System.currentTimeMillis() / 1000);
		// 关键词需编码后再放入URL
		String encodedKeyword;
		try {
			encodedKeyword = URLEncoder.encode(actCtrl.findEdi.getText().toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 were ever unavailable, the raw keyword is used unencoded.
			encodedKeyword = actCtrl.findEdi.getText().toString();
		}
		// The URL carries the encoded keyword, but the vrf hash is built over the raw, unencoded
		// text, so the server must check it against the decoded value.
		http.send(
				HttpRequest.HttpMethod.GET,
				global.apiUrl
						+ "/sr?uu="
						+ SysUtils.getUUID(this)
						+ "&k="
						+ encodedKeyword
						+ "&p="
						+ actData.page
						+ "&time="
						+ time
						+ "&vrf="
						+ SysUtils.md5("uu="
								+ SysUtils.getUUID(this)
								+ "&k="
								+ actCtrl.findEdi.getText().toString()
								+ "&p=" + actData.page + "&time=" + time
								+ "&token=" + global.dToken),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						SysUtils.log("jsonData", responseInfo.result);
						JsonData jdata = null;
						Gson gson = new Gson();
						boolean error = false;
						try {
							jdata = gson.fromJson(responseInfo.result,
									JsonData.class);
						} catch (Exception e) {
							error = true;
						}
						if (error == false && jdata != null) {
							if (jdata.s == 1) {
								// Each raw item is turned into display strings, with nulls in
								// picture-less, cast-less or date-less items becoming empty text
								// where shown.
								for (int i = 0; i < jdata.rs.size(); i++) {
									RsData rsData = new RsData();
									rsData._id = jdata.rs.get(i)._id;
									if (jdata.rs.get(i).main_picture == null) {
										rsData.main_picture = null;
									} else {
										rsData.main_picture = jdata.rs
												.get(i).main_picture;
									}
									rsData.title = jdata.rs.get(i).title;
									if (jdata.rs.get(i).categories == null) {
										rsData.categories = "";
									} else {
										// Each entry gets a trailing "/" and the last character is
										// then cut off, so two categories come out as "A/B".
										for (String s : jdata.rs.get(i).categories) {
											rsData.categories += s + "/";
										}
										if (rsData.categories.length() != 0) {
											rsData.categories = rsData.categories
													.substring(
															0,
															rsData.categories
																	.length() - 1);
										}
									}
									if (jdata.rs.get(i).casts == null) {
										rsData.casts = "";
									} else {
										for (String s : jdata.rs.get(i).casts) {
											rsData.casts += s + "/";
										}
										if (rsData.casts.length() != 0) {
											rsData.casts = rsData.casts
													.substring(
															0,
															rsData.casts
																	.length() - 1);
										}
									}
									if (jdata.rs.get(i).publish_at == null) {
										rsData.publish_at = "";
									} else {
										rsData.publish_at = jdata.rs
												.get(i).publish_at;
									}
									rsData.douban_score = jdata.rs.get(i).douban_score;

									actData.rsDataList.add(rsData);
								}
								// The next request asks for the page after the one the server says
								// it returned, so a reply with p 1 sets page to 2.
								actData.page = jdata.p + 1;
								sendMessage("getSRSuccess");
							} else {
								ConfUtils.setConfString(FindActivity.this, "e",
										jdata.e, null);
								sendMessage("getSRFail");
							}
						} else {
							sendMessage("getSRFail");
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						WebDialog webDialog = new WebDialog(FindActivity.this,
								"请确认是否连接网络");
						webDialog.show();
						// Ends the load-more footer with the failure state so the list can be
						// pulled again.
						actCtrl.pullToRefreshLayoutX.loadmoreFinishX(1);
					}
				});
	}

	/**
	 * 搜索结果列表
	 */
	private void initListView() {
		// Called only once, on the first page; the listener reads the list at click time, so later
		// pages open correctly too.
		actCtrl.pullableListViewX.setAdapter(baseAdapter);
		actCtrl.pullableListViewX
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(FindActivity.this,
								SynopsisActivity.class);
						// Opens the detail screen, passing the item's _id under the key "id".
						intent.putExtra("id", actData.rsDataList.get(position)._id);
						startActivity(intent);
					}
				});
	}

	/**
	 * 判断请求信息并发送至Handler
	 * 
	 * @param msgStr
	 *            请求信息
	 */
	private void sendMessage(String msgStr) {
		SysUtils.log("sendMessage", msgStr);
		Message msg = new Message();
		// An unknown string leaves what at 0, which the handler ignores.
		if (msgStr.equals("getHSSuccess")) {
			msg.what = 1;
		} else if (msgStr.equals("getHSFail")) {
			msg.what = 2;
		} else if (msgStr.equals("getSRSuccess")) {
			msg.what = 3;
		} else if (msgStr.equals("getSRFail")) {
			msg.what = 4;
		}

		handler.sendMessage(msg);
	}

	/**
	 * 控件成员
	 */
	private class ActCtrl {
		RelativeLayout back;
		RelativeLayout errorRl;
		RelativeLayout findRl;
		PullToRefreshLayoutX pullToRefreshLayoutX;
		PullableListViewX pullableListViewX;
		EditText findEdi;
		LayoutInflater inflater;
		LinearLayout hotLl;
		XCFlowLayout mFlowLayout;
	}

	/**
	 * 布局数据
	 */
	private class ActData {
		/**
		 * Fixed at 20 slots; unfilled slots stay null, which ends the tag loop in initChildViews.
		 */
		String[] mNames = new String[20];
		List<RsData> rsDataList = new ArrayList<RsData>();
		/**
		 * Starts at 1; the search button resets it and each successful reply moves it one past the
		 * returned page.
		 */
		int page = 1;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
