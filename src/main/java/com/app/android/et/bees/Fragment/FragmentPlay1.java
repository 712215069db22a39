/*
 * Shows one section's items, picked by the "sub" argument, in a pull-to-refresh list. The first
 * page loads when the view is created, a pull-down reloads it, and a pull-up appends items after
 * the last item's id. Each network callback copies the items into asDataArrayList and posts a
 * string-coded message. sendMessage turns that string into a "what" code for the handler, which
 * builds the adapter, ends the pull gestures and shows errors. Tapping an item opens WebActivity
 * for a result, and the returned counts are written back into the tapped item.
 */
package com.app.android.et.bees.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.app.android.et.bees.MyAdapter;
import com.app.android.et.bees.PullToRefreshLayout;
import com.app.android.et.bees.R;
import com.app.android.et.bees.WebActivity;
import com.app.android.et.bees.model.AsData;
import com.app.android.et.bees.model.JsonData;
import com.app.android.et.bees.pullableview.PullableListView;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.SysUtils;
import com.app.android.et.bees.utils.WebDialog;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

public class FragmentPlay1 extends Fragment implements PullToRefreshLayout.OnRefreshListener {
	Global global = null;
	ActData actData = new ActData();
	ActCtrl actCtrl = new ActCtrl();
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("info", "FragmentPlay1  onCreate()被执行");
		global=(Global)getActivity().getApplication();
		//获取 Bundle
		if(getArguments()!=null){
			// Without arguments sub stays null, and string concatenation then sends and signs the
			// literal text "null".
			actData.sub=getArguments().getString("sub");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("info", "FragmentPlay1  onCreateView()被执行");
		context=getActivity();
		View view=inflater.inflate(R.layout.fragment_play1, container, false);
		PullToRefreshLayout ptrl =(PullToRefreshLayout)view.findViewById(R.id.refresh_view_lv);
		// This fragment receives both the refresh and the load-more callbacks of the layout.
		ptrl.setOnRefreshListener(this);
		actCtrl.pullableListView = (PullableListView) view.findViewById(R.id.content_view_lv);
		// Type 0 is the initial load: direction "v" from id "0". Its success builds the adapter
		// through handler code 1.
		getAsHttp("v", "0",0);
		return view;
	}

	private void initListView()
	{
		// 加载
		actCtrl.adapter=new MyAdapter(context,actData.asDataArrayList);
		// The adapter wraps this same list object, so later clears and appends show up after
		// notifyDataSetChanged without building a new adapter.
		actCtrl.pullableListView.setAdapter(actCtrl.adapter);
		actCtrl.pullableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so it never falls through to another
				// handler.
				return true;
			}
		});
		actCtrl.pullableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(context,WebActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("vote_cnt", actData.asDataArrayList.get(position).vote_cnt);
				bundle.putInt("comment_cnt", actData.asDataArrayList.get(position).comment_cnt);
				bundle.putString("title", actData.asDataArrayList.get(position).title);
				bundle.putString("id", actData.asDataArrayList.get(position)._id);
				bundle.putString("url", actData.asDataArrayList.get(position).url);
				// Items with a nonzero type pass their first image. Type 0 passes the literal
				// string "null", which WebActivity receives in place of an image.
				if(actData.asDataArrayList.get(position).type!=0)
					bundle.putString("images", actData.asDataArrayList.get(position).images[0]);
				else 
					bundle.putString("images", "null");
				// Saved so onActivityResult knows which item to update.
				actData.position=position;
				i.putExtras(bundle);
				startActivityForResult(i,101);
			}
		});
		
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("info", "FragmentPlay1  onResume()被执行");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("info", "FragmentPlay1  onDestroy()被执行");
	}
	
	private class ActData {
		ArrayList<AsData> asDataArrayList = new ArrayList<AsData>();
		String sub = null;
		int position = 0;
	}
	
	private class ActCtrl {
		PullableListView pullableListView;
		MyAdapter adapter;
		/**
		 * Stays null until the first pull gesture, which is why the failure codes 2 and 5 check
		 * it: they can follow the initial load.
		 */
		PullToRefreshLayout pullToRefreshLayout = null;
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		actCtrl.pullToRefreshLayout = pullToRefreshLayout;
		// Type 1 replaces the list and answers with upAsSuccess or upAsZero.
		getAsHttp("v", "0",1);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		actCtrl.pullToRefreshLayout = pullToRefreshLayout;
		// With nothing loaded there is no cursor id, so no request is made and the load-more
		// gesture simply ends.
		if(actData.asDataArrayList.size()!=0){
			int i=actData.asDataArrayList.size()-1;
			// "%5e" is the URL-encoded "^": load items after the last one
			getAsHttp("%5e", actData.asDataArrayList.get(i)._id,2);
		}else
			sendMessage("downAsZero");//没有更多的数据
	}
	private void getAsHttp(String direction,final String id,final int type) {
		HttpUtils http = new HttpUtils(12000);// 超时时间：12秒
		String time = Long.toString(System.currentTimeMillis() / 1000);
		String signDirection;
		// The URL carries the encoded "%5e", but the signature is computed over the decoded "^".
		if(direction.equals("%5e"))
			signDirection="^";
		else
			signDirection=direction;
		// vrf is the MD5 of the parameters in the order uu, d, id, sub, time, then the token,
		// which is never sent itself.
		http.send(HttpRequest.HttpMethod.GET,  global.apiUrl+"/as?uu="
				+ SysUtils.getUUID(context) + "&d="+direction+"&id="+id+"&sub="+actData.sub+"&time=" + time + "&vrf="
				+ SysUtils.md5(
				"uu=" + SysUtils.getUUID(context) + "&d=" + signDirection + "&id=" + 
				id + "&sub=" + actData.sub +"&time=" + time + "&token=" + global.dToken),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						SysUtils.log("jsonData", responseInfo.result);
						JsonData jdata = new JsonData();
						boolean error = false;
						Gson gson=new Gson();
						try {
							jdata = gson.fromJson(responseInfo.result, JsonData.class);
						} catch (Exception e) {
							error = true;
						}
						if (!error && jdata != null) {
							if (jdata.s == 1) {
								if(jdata.as.size()!=0){

									switch (type) {
									// A refresh clears the list first, so the new page replaces
									// the old items.
									case 1://刷新
										actData.asDataArrayList.clear();
										for (int i = 0; i < jdata.as.size(); i++) {
											AsData asData = new AsData();
											asData._id=jdata.as.get(i)._id;
											asData.title=jdata.as.get(i).title;
											asData.poster=jdata.as.get(i).poster;
											// Type 3 is stored as 2 and every other type is kept,
											// so the list never holds type 3: incoming 3 becomes
											// 2, and 1 stays 1.
											if(jdata.as.get(i).type==3)
												asData.type=2;
											else asData.type=jdata.as.get(i).type;
											asData.images=jdata.as.get(i).images;
											asData.category=jdata.as.get(i).category;
											asData.is_fo=jdata.as.get(i).is_fo;
											asData.is_re=jdata.as.get(i).is_re;
											asData.is_hot=jdata.as.get(i).is_hot;
											asData.vote_cnt=jdata.as.get(i).vote_cnt;
											asData.comment_cnt=jdata.as.get(i).comment_cnt;
											asData.deploy_at=jdata.as.get(i).deploy_at;
											asData.url=jdata.as.get(i).url;
											actData.asDataArrayList.add(asData);
										}
										sendMessage("upAsSuccess");
										break;
									// Load-more keeps the existing items and appends, so the last
									// id becomes the next request's cursor.
									case 2://加载
										for (int i = 0; i < jdata.as.size(); i++) {
											AsData asData = new AsData();
											asData._id=jdata.as.get(i)._id;
											asData.title=jdata.as.get(i).title;
											asData.poster=jdata.as.get(i).poster;
											if(jdata.as.get(i).type==3)
												asData.type=2;
											else asData.type=jdata.as.get(i).type;
											asData.images=jdata.as.get(i).images;
											asData.category=jdata.as.get(i).category;
											asData.is_fo=jdata.as.get(i).is_fo;
											asData.is_re=jdata.as.get(i).is_re;
											asData.is_hot=jdata.as.get(i).is_hot;
											asData.vote_cnt=jdata.as.get(i).vote_cnt;
											asData.comment_cnt=jdata.as.get(i).comment_cnt;
											asData.deploy_at=jdata.as.get(i).deploy_at;
											asData.url=jdata.as.get(i).url;
											actData.asDataArrayList.add(asData);
										}
										sendMessage("downAsSuccess");
										break;
									// Same copy as a refresh, but its message makes the handler
									// build a fresh adapter rather than notify the existing one.
									case 0:
										actData.asDataArrayList.clear();
										for (int i = 0; i < jdata.as.size(); i++) {
											AsData asData = new AsData();
											asData._id=jdata.as.get(i)._id;
											asData.title=jdata.as.get(i).title;
											asData.poster=jdata.as.get(i).poster;
											if(jdata.as.get(i).type==3)
												asData.type=2;
											else asData.type=jdata.as.get(i).type;
											asData.images=jdata.as.get(i).images;
											asData.category=jdata.as.get(i).category;
											asData.is_fo=jdata.as.get(i).is_fo;
											asData.is_re=jdata.as.get(i).is_re;
											asData.is_hot=jdata.as.get(i).is_hot;
											asData.vote_cnt=jdata.as.get(i).vote_cnt;
											asData.comment_cnt=jdata.as.get(i).comment_cnt;
											asData.deploy_at=jdata.as.get(i).deploy_at;
											asData.url=jdata.as.get(i).url;
											actData.asDataArrayList.add(asData);
										}
										sendMessage("getAsSuccess");
										break;
									default:
										break;
									}

								}
								else
								{
									// An empty page is read by request kind: after load-more it
									// means no more items, after refresh nothing new, and on the
									// initial load the list is still built, just empty.
									if(direction.equals("%5e"))
									{
										sendMessage("downAsZero");//没有更多的数据
									}
									else
									{
										if(type==1)
											sendMessage("upAsZero");//没有更多的数据
										else
											sendMessage("getAsSuccess");//首次加载为空时也建立列表
									}
								}
							} else {
								// The server's error text is stored under "e"; handler code 2
								// reads it back for the toast.
								ConfUtils.setConfString(context, "e", jdata.e, null);
								sendMessage("getAsFail");
							}
						} else {
							// Unparseable JSON shows a dialog right here instead of posting a
							// message to the handler.
							WebDialog webDialog = new WebDialog(context, "发生未知错误");
							webDialog.show();
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						SysUtils.log("e", e.getMessage());
						SysUtils.log("s", s);
						sendMessage("getAsWebFail");
					}
				});
	}
	/**
	 * Any string not listed leaves what at 0, which the handler ignores.
	 */
	private void sendMessage(String msgStr) {
		SysUtils.log("sendMessage", msgStr);
		Message msg = new Message();
		if (msgStr.equals("getAsSuccess"))
		{
			msg.what = 1;
		}
		else if (msgStr.equals("getAsFail"))
		{
			msg.what = 2;
		}
		else if (msgStr.equals("upAsSuccess"))
		{
			msg.what = 3;
		}
		else if (msgStr.equals("downAsZero"))
		{
			msg.what = 4;
		}
		else if (msgStr.equals("getAsWebFail"))
		{
			msg.what = 5;
		}
		else if (msgStr.equals("downAsSuccess"))
		{
			msg.what = 6;
		}
		else if (msgStr.equals("upAsZero"))
		{
			msg.what = 7;
		}
		handler.sendMessage(msg);
	}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initListView();
				break;
			case 2:
				// Shows the error text saved by the callback under "e".
				Toast.makeText(context, ConfUtils.getConfString(context, "e", null, null), Toast.LENGTH_SHORT).show();
				if(actCtrl.pullToRefreshLayout!=null){
					//刷新或加载失败时结束
					actCtrl.pullToRefreshLayout.refreshFinish(1);
					actCtrl.pullToRefreshLayout.loadmoreFinish(1);
				}
				break;
			case 3:
				//更新成功
				actCtrl.pullToRefreshLayout.refreshFinish(0);
				// Notifying is enough because the adapter holds the list that the callback just
				// refilled.
				actCtrl.adapter.notifyDataSetChanged();
				break;
			case 4:
				//没有更多的数据
				actCtrl.pullToRefreshLayout.loadmoreFinish(0);
				break;
			case 5:
				// Code 5 comes from onFailure, the transport-level error, rather than from a
				// server reply.
				WebDialog webDialog = new WebDialog(context, "请确认是否已连接网络");
				webDialog.show();
				if(actCtrl.pullToRefreshLayout!=null){
					actCtrl.pullToRefreshLayout.refreshFinish(1);
					actCtrl.pullToRefreshLayout.loadmoreFinish(1);
				}
				break;
			case 6:
				//上拉loadmore
				actCtrl.pullToRefreshLayout.loadmoreFinish(0);
				actCtrl.adapter.notifyDataSetChanged();
				break;
			case 7:
				//下拉refresh
				actCtrl.pullToRefreshLayout.refreshFinish(0);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 101 matches the request code used when the item was opened; the result code must also be
		// 101 for the counts to be copied.
		if (requestCode == 101&&resultCode==101) {
			Bundle bundle = data.getExtras();
			// The updated comment and vote counts are written into the item at the saved position,
			// then the adapter redraws.
			actData.asDataArrayList.get(actData.position).comment_cnt = bundle.getInt("comment_cnt");
			actData.asDataArrayList.get(actData.position).vote_cnt = bundle.getInt("vote_cnt");
			actCtrl.adapter.notifyDataSetChanged();
		}
	}
}
