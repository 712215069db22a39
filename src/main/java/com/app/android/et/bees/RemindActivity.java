/*
 * Shows a list of RemindData entries, each a formatted time and a display text, from actData.list
 * through an inline adapter that reuses row views with a ViewHolder. A main-thread Handler takes
 * what 1 to attach that adapter, and what 2 to toast the error text stored through ConfUtils under
 * "e". sendMessage turns the strings "setSuccess" and "setFail" into those codes. postHttp POSTs
 * the current time in seconds to apiUrl + "/a/cmt". When the reply's status is not 1, or the reply
 * cannot be parsed, it stores an error text under "e".
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.model.JsonData;
import com.app.android.et.bees.model.RemindData;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.SysUtils;
import com.app.android.et.bees.utils.WebDialog;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class RemindActivity extends Activity {
	Global global = null;

	ActData actData = new ActData();
	ActCtrl actCtrl = new ActCtrl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind);
		global = (Global) getApplication();
		// The inflater is stored before anything can ask the adapter for rows, since getView
		// inflates through it.
		actCtrl.inflater = LayoutInflater.from(this);
		initView();
	}

	private void initView() {
		actCtrl.back = (RelativeLayout) findViewById(R.id.remind_back_rl);
		actCtrl.remindLv = (ListView) findViewById(R.id.remind_lv);

		actCtrl.back.setOnClickListener(onClick);
	}

	private void initListView() {
		// The adapter reads actData.list on each call, so entries added later appear after
		// notifyDataSetChanged.
		actCtrl.remindLv.setAdapter(adapter);
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.remind_back_rl:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The Handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initListView();
				break;
			case 2:
				// The text comes from stored config, not from the message, so it must be saved
				// under "e" before message 2 is sent; the stored default is null.
				Toast.makeText(
						RemindActivity.this,
						ConfUtils.getConfString(RemindActivity.this, "e", null,
								null), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void postHttp() {
		RequestParams params = new RequestParams();
		params.addHeader("Accept-Version", "1.0.0");
		String time = Long.toString(System.currentTimeMillis() / 1000);
		params.addBodyParameter("time", time);
		HttpUtils http = new HttpUtils(12000);
		http.send(HttpRequest.HttpMethod.POST, global.apiUrl + "/a/cmt",
				params, new RequestCallBack<String>() {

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
						if (!error && jdata != null) {
							// Only a failure status writes "e"; a success reply stores nothing
							// here.
							if (jdata.s != 1) {
								ConfUtils.setConfString(RemindActivity.this,
										"e", jdata.e, null);
							}
						} else {
							ConfUtils.setConfString(RemindActivity.this, "e",
									"发生未知错误", null);
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						WebDialog webDialog = new WebDialog(
								RemindActivity.this, "请确认是否连接网络");
						webDialog.show();
					}
				});
	}

	private void sendMessage(String msgStr) {
		SysUtils.log("sendMessage", msgStr);
		Message msg = new Message();
		// Any other string leaves what at 0, which the handler's default branch ignores.
		if (msgStr.equals("setSuccess")) {
			msg.what = 1;
		} else if (msgStr.equals("setFail")) {
			msg.what = 2;
		}
		handler.sendMessage(msg);
	}

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return actData.list.size();
		}

		@Override
		public Object getItem(int position) {
			return actData.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holds the entry for this position; both row fields are overwritten below, so
			// recycled rows never show stale text.
			final RemindData remindData = actData.list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = actCtrl.inflater.inflate(
						R.layout.item_layout_remind, null);
				holder.time = (TextView) convertView
						.findViewById(R.id.item_layout_remind_time_tv);
				holder.display = (TextView) convertView
						.findViewById(R.id.item_layout_remind_display_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.time.setText(SysUtils.LongToDate(remindData.time));
			holder.display.setText(remindData.display);
			return convertView;
		}

		// Caches the two text views of a row so findViewById runs only when a row is inflated.
		final class ViewHolder {
			public TextView time;
			public TextView display;
		}
	};

	private class ActCtrl {
		LayoutInflater inflater;
		RelativeLayout back = null;
		ListView remindLv = null;
	}

	private class ActData {
		/**
		 * Starts empty, so the list shows no rows until entries are added.
		 */
		List<RemindData> list = new ArrayList<RemindData>();
	}
}
