/*
 * Shows, posts, votes on and deletes the comments for the item whose id arrives in the launching
 * intent. getCsHttp fetches a page of comments with a signed GET and either replaces the list
 * (first load, pull-to-refresh) or appends to it (load more, keyed on the last comment's _id).
 * postVHttp, postDelHttp and postCmtHttp send signed POSTs for vote, delete and new comment. Each
 * network result becomes a string for sendMessage, which maps it to a numeric what code that
 * handler applies to the list and views. Vote and delete results pass their row index through
 * ConfUtils under "position" instead of inside the message. Leaving the screen returns the net
 * count of comments added, with result code 101.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.model.CommentData;
import com.app.android.et.bees.model.JsonData;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.LoadDlg;
import com.app.android.et.bees.utils.RoundImageView;
import com.app.android.et.bees.utils.StringUtils;
import com.app.android.et.bees.utils.SysUtils;
import com.app.android.et.bees.utils.WebDialog;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends Activity implements PullToRefreshLayout.OnRefreshListener {

	
	// 全局变量
	Global global = null;
	
	// 全局数据
	private class ActData
	{
		/**
		 * Set when the send button is switched to the orange, clickable look, so the watcher swaps
		 * the background only when the state actually changes.
		 */
		boolean isOrange = false;
		/**
		 * Backing list for the adapter. getCsHttp replaces or extends it, postCmtHttp inserts at
		 * index 0, and handler case 5 removes from it.
		 */
		List<CommentData> commentDataList = new ArrayList<CommentData>();
		/**
		 * Taken from the "id" intent extra and sent as the "a" value in every request.
		 */
		String id = null;
		/**
		 * Starts at zero and only moves with comments posted (+1) or deleted (-1) on this screen,
		 * so it holds a net change, not a server total.
		 */
		int comment_cnt = 0;
	}
	ActData actData = new ActData();
	
	// 全局控件
	private class ActCtrl
	{
		LayoutInflater inflater;
		RelativeLayout commentBackRl = null;
		ListView commentLv = null;
		Button commentSendBtn = null;
		EditText commentEdi = null;
		/**
		 * Stays null until the first pull or load-more, because only onRefresh and onLoadMore
		 * assign it.
		 */
		PullToRefreshLayout pullToRefreshLayout = null;
		/**
		 * Hidden once comments are shown. If the first load returns nothing, it stays visible
		 * until a comment is posted.
		 */
		RelativeLayout commentRl = null;
	}
	ActCtrl actCtrl = new ActCtrl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		
		global = (Global) getApplication();
		actCtrl.inflater = LayoutInflater.from(this);
		
		initView();
		// Must run after initView, because the request callbacks reach the views that initView
		// looks up.
		initData();
	}
	
	
	/**
	 * 初始化控件
	 */
	private void initView()
	{
		// The layout is not stored here. actCtrl.pullToRefreshLayout is filled in later from the
		// refresh callbacks.
		PullToRefreshLayout pullToRefreshLayout = ((PullToRefreshLayout) findViewById(R.id.comment_refresh_view_Rl));
		pullToRefreshLayout.setOnRefreshListener(this);
		
		actCtrl.commentLv = (ListView) findViewById(R.id.comment_list_lv);
		actCtrl.commentSendBtn = (Button) findViewById(R.id.comment_send_btn);
		actCtrl.commentEdi = (EditText) findViewById(R.id.comment_edi);
		actCtrl.commentBackRl = (RelativeLayout) findViewById(R.id.comment_back_rl);
		actCtrl.commentRl = (RelativeLayout) findViewById(R.id.comment_drama_rl);
		
		actCtrl.commentEdi.addTextChangedListener(textWatcher);
		actCtrl.commentSendBtn.setOnClickListener(onClick);
		// Comes after setOnClickListener because registering a click listener makes a view
		// clickable. Swapping the two lines would leave the button enabled while the box is empty.
		actCtrl.commentSendBtn.setClickable(false);
		actCtrl.commentBackRl.setOnClickListener(onClick);
	}
	
	
	/**
	 * 初始化数据
	 */
	private void initData()
	{	
		Intent intent = getIntent();
		actData.id = intent.getStringExtra("id");
		
		// Mode 0 marks the first load: direction "v" with id "0", and the result replaces the
		// list.
		getCsHttp(actData.id, "v", "0", 0);
	}
	
	/**
	 * 网络请求
	 */
	private void getCsHttp(String action, String direction, String lastId, final int mode)
	{
		// Timeout of 12000 ms, the same value every request in this class uses.
		HttpUtils httpUtils = new HttpUtils(12000);
		
		// the signature uses the unescaped direction
		String down = "";
		// Load-more passes "%5e" escaped for the URL. For example, the hashed string then contains
		// "d=^" while the query carries "d=%5e". Any other direction, such as "v", is hashed
		// exactly as sent.
		if (direction.equals("%5e"))
		{
			down = "^";
		}
		else
		{
			down = direction;
		}
		
		// Seconds since the epoch. The same value goes both into the query and into the hashed
		// string.
		String time = Long.toString(System.currentTimeMillis() / 1000);
		
		// vrf is SysUtils.md5 over the parameters in fixed order, followed by "&token=" and
		// global.dToken. The token is hashed but never sent, so reordering or renaming any
		// parameter changes the hash.
		httpUtils.send(HttpRequest.HttpMethod.GET, global.apiUrl +"/a/cs?uu=" + SysUtils.getUUID(this) + "&a=" + action + "&d="+ direction + "&id=" + lastId + "&time=" + time + "&vrf=" + SysUtils.md5("uu=" + SysUtils.getUUID(this) + "&a=" + action + "&d="+ down + "&id=" + lastId + "&time=" + time + "&token=" + global.dToken),
				new RequestCallBack<String>(){

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						SysUtils.log("jsonData", responseInfo.result);
						
				    	JsonData jdata = new JsonData();
				    	Gson gson = new Gson();
				    	boolean err = false;
				    	try
				    	{
					    	// Gson throws on malformed JSON and returns null for an empty body.
					    	// The err flag and the null check below catch those two cases
					    	// separately.
					    	jdata = gson.fromJson(responseInfo.result, JsonData.class);
				    	}
				    	catch(Exception e)
				    	{
				    		err = true;
				    	}
				    	
				    	if (!err)
				    	{
				    		if (jdata != null)
				    		{
				    			// Only an s of 1 reads cs. Any other value stores jdata.e for the
				    			// error toast.
				    			if (jdata.s == 1)
				    			{		
				    					if (jdata.cs.size() != 0)
				    					{		
				    						// Mode 2 (load more) appends after the existing rows.
				    						// Modes 0 and 1 clear the list first, so a refresh
				    						// never duplicates rows.
				    						switch (mode) {
											case 2:
							    					for (int i = 0; i < jdata.cs.size(); i ++)
							    					{
														// Each row is copied field by field into a fresh
														// CommentData, not added by reference from jdata.cs.
														CommentData commentData = new CommentData();
														commentData._id = jdata.cs.get(i)._id;
														commentData.uid = jdata.cs.get(i).uid;
																								
														commentData.nick = jdata.cs.get(i).nick;
														commentData.ava = jdata.cs.get(i).ava;
														commentData.content = jdata.cs.get(i).content;																					
														commentData.vote_cnt = jdata.cs.get(i).vote_cnt;
														commentData.create_at = jdata.cs.get(i).create_at;

														actData.commentDataList.add(commentData);
												    }
							    					
							    					sendMessage("downCommentSuccess");
												break;

											default:
												
						    					actData.commentDataList.clear();
						    					
						    					for (int i = 0; i < jdata.cs.size(); i ++)
						    					{
													CommentData commentData = new CommentData();
													commentData._id = jdata.cs.get(i)._id;
													commentData.uid = jdata.cs.get(i).uid;
																							
													commentData.nick = jdata.cs.get(i).nick;
													commentData.ava = jdata.cs.get(i).ava;
													commentData.content = jdata.cs.get(i).content;
																										
													commentData.vote_cnt = jdata.cs.get(i).vote_cnt;
													commentData.create_at = jdata.cs.get(i).create_at;

													actData.commentDataList.add(commentData);
											    }	
						    					
						    					// Both replace paths fill the list the same way and
						    					// differ only in the message. Mode 0 leads to
						    					// handler case 1 and mode 1 to case 7, which also
						    					// ends the refresh animation.
						    					if (mode == 0)
						    					{
						    						sendMessage("getCommentSuccess");
						    					}
						    					else
						    					{
						    						sendMessage("upCommentSuccess");
						    					}
											}
				    					}
				    					else
				    					{				    						
				    						// An empty page during load more ends the load-more
				    						// animation. An empty refresh (mode 1) ends the
				    						// refresh animation. An empty first load (mode 0)
				    						// sends nothing, so the list stays unattached.
				    						if (direction.equals("%5e"))
				    						{
				    							sendMessage("downCommentZero");
				    						}				    						
				    						else
				    						{
				    							if (mode == 1)
				    							{
				    								sendMessage("upCommentZero");
				    							}
				    						}
				    					}
				    				}
				    			else
				    			{
				    				ConfUtils.setConfString(CommentActivity.this, "e", jdata.e, null);
				    				sendMessage("getCommentFail");
				    			}
				    			}
				    	}
				    	else
				    	{
				    		// A parse failure stores null under "e". Handler case 2 then reads "e"
				    		// with its own fallback text.
				    		ConfUtils.setConfString(CommentActivity.this, "e", null, null);
				    		sendMessage("getCommentFail");
				    	}
				    }

					@Override
					public void onFailure(HttpException error, String msg) {
						WebDialog webDialog = new WebDialog(CommentActivity.this, "请确认是否连接网络");
						webDialog.show();
						// On a network failure only the pull-to-refresh animation that mode
						// started is ended, with code 1. Mode 0 shows just the dialog.
						if (mode == 1)
						{
							actCtrl.pullToRefreshLayout.refreshFinish(1);
						}
						else if (mode == 2)
						{
							actCtrl.pullToRefreshLayout.loadmoreFinish(1);
						}
					}
			});
	}
	
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		actCtrl.pullToRefreshLayout = pullToRefreshLayout;
		// A refresh reloads from the start ("v", "0") and replaces the whole list.
		getCsHttp(actData.id, "v", "0", 1);
	}
	
	@Override  
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		actCtrl.pullToRefreshLayout = pullToRefreshLayout;
		String id;
		if (actData.commentDataList.size() != 0)
		{
			// The last loaded comment's _id serves as the cursor. For example, with 20 rows, row
			// 19's _id is sent as id with direction "%5e".
			id = actData.commentDataList.get(actData.commentDataList.size() - 1)._id;
			getCsHttp(actData.id, "%5e", id, 2);
		}
		else 
		{
			// With nothing loaded there is no cursor, so the load-more animation ends at once
			// without a request.
			sendMessage("downCommentZero");
		}
	}
	
	/**
	 * Turns a result name into a what code for handler. The three failure names setVFail,
	 * setDelFail and setCmtFail all map to 4, which shows the stored "e" text. An unknown name
	 * leaves what at 0, which handler ignores.
	 */
	private void sendMessage(String msgStr)
	{
		SysUtils.log("sendMessage", msgStr);
		Message msg = new Message();
		
		if (msgStr.equals("getCommentSuccess"))
		{
			msg.what = 1;		
		}
		else if (msgStr.equals("getCommentFail"))
		{
			msg.what = 2;		
		}
		else if (msgStr.equals("setVSuccess"))
		{
			msg.what = 3;		
		}
		else if (msgStr.equals("setVFail"))
		{
			msg.what = 4;		
		}
		else if (msgStr.equals("setDelSuccess"))
		{
			msg.what = 5;		
		}
		else if (msgStr.equals("setDelFail"))
		{
			msg.what = 4;		
		}
		else if (msgStr.equals("setCmtSuccess"))
		{
			msg.what = 6;		
		}
		else if (msgStr.equals("setCmtFail"))
		{
			msg.what = 4;		
		}
		else if (msgStr.equals("upCommentSuccess"))
		{
			msg.what = 7;		
		}
		else if (msgStr.equals("upCommentZero"))
		{
			msg.what = 8;		
		}
		else if (msgStr.equals("downCommentSuccess"))
		{
			msg.what = 9;		
		}
		else if (msgStr.equals("downCommentZero"))
		{
			msg.what = 10;		
		}
		
		// Posted on the handler, so list and view changes run on the thread that built the
		// activity.
		handler.sendMessage(msg);
	}
	
	/**
	 * Votes for one comment. position is the adapter row, which the success path saves so handler
	 * case 3 can set that row's vote_cnt.
	 */
	private void postVHttp(String id, final int position)
	{
		RequestParams params = new RequestParams();
		
		params.addHeader("Accept-Version", "1.0.0");	
		
		params.addBodyParameter("uu", SysUtils.getUUID(this));
		params.addBodyParameter("id", id);
		String time = Long.toString(System.currentTimeMillis() / 1000);
		params.addBodyParameter("time", time);
		// This signature covers uu, id and time, plus global.dToken, in that order.
		params.addBodyParameter("vrf", SysUtils.md5("uu=" + SysUtils.getUUID(this) + "&id="
				+ id + "&time=" + time + "&token=" + global.dToken));
		
		HttpUtils http = new HttpUtils(12000);
		http.send(HttpRequest.HttpMethod.POST, global.apiUrl +"/c/v", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				
			}
			
		    @Override
		    public void onLoading(long total, long current, boolean isUploading) {
		    	
		    }
		    
		    @Override
		    public void onSuccess(ResponseInfo<String> responseInfo) {   
		    	SysUtils.log("jsonData", responseInfo.result);
		    	
		    	JsonData jdata = null;
		    	Gson gson = new Gson();
		    	boolean err = false;
		    	try
		    	{
			    	jdata = gson.fromJson(responseInfo.result, JsonData.class);
		    	}
		    	catch(Exception e)
		    	{
		    		err = true;
		    	}
		    	
		    	if (!err)
		    	{
		    		if (jdata != null)
		    		{
		    			if (jdata.s == 1)
		    			{					
		    		    	// The new count and the row index are stored under "vote" and
		    		    	// "position" for handler case 3 to read back.
		    		    	ConfUtils.setConfInt(CommentActivity.this, "vote", jdata.vote, null);
		    		    	ConfUtils.setConfInt(CommentActivity.this, "position", position, null);
		    		    	sendMessage("setVSuccess");
		    			}
		    			else
		    			{
		    				// Any s other than 1 stores a fixed text under "e" instead of jdata.e,
		    				// so every rejected vote shows that same message.
		    				ConfUtils.setConfString(CommentActivity.this, "e", "您已为该评论点过赞", null);				
		    				sendMessage("setVFail");
		    			}
		    			
		    		}
		    	}
		    }

		    
			@Override
			public void onFailure(HttpException error, String msg) {
				WebDialog webDialog = new WebDialog(CommentActivity.this, "请确认是否连接网络");
				webDialog.show();
			}
		});
	}
	
	/**
	 * Deletes one comment. It shows a LoadDlg from onStart until success or failure, and saves
	 * position for handler case 5 to remove that row.
	 */
	private void postDelHttp(String id, final int position)
	{
		final LoadDlg dlg = new LoadDlg(this, "正在删除");
		
		RequestParams params = new RequestParams();	
		params.addHeader("Accept-Version", "1.0.0");
		
		// Unlike the vote request, this is signed with the stored "u" and the stored "token", not
		// the UUID and global.dToken.
		params.addBodyParameter("u", ConfUtils.getConfString(this, "u", null, null));
		params.addBodyParameter("a", actData.id);
		params.addBodyParameter("id", id);
		String time = Long.toString(System.currentTimeMillis() / 1000);
		params.addBodyParameter("time", time);
		params.addBodyParameter("vrf", SysUtils.md5("u=" + ConfUtils.getConfString(this, "u", null, null) + "&a=" + actData.id + "&id=" + id
				+ "&time=" + time + "&token=" + ConfUtils.getConfString(this, "token", null, "DEFAULT_TOKEN_PLACEHOLDER")));
		
		HttpUtils http = new HttpUtils(12000);
		http.send(HttpRequest.HttpMethod.POST, global.apiUrl +"/a/cmt/del", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				dlg.show();
			}
			
		    @Override
		    public void onLoading(long total, long current, boolean isUploading) {
		    	
		    }
		    
		    @Override
		    public void onSuccess(ResponseInfo<String> responseInfo) {   
		    	SysUtils.log("jsonData", responseInfo.result);
		    	
		    	JsonData jdata = null;
		    	Gson gson = new Gson();
		    	boolean err = false;
		    	try
		    	{
			    	jdata = gson.fromJson(responseInfo.result, JsonData.class);
		    	}
		    	catch(Exception e)
		    	{
		    		err = true;
		    	}
		    	
		    	if (!err)
		    	{
		    		if (jdata != null)
		    		{
		    			if (jdata.s == 1)
		    			{					
		    		    	// Only the row index is saved. The row itself is removed in handler
		    		    	// case 5, which also decrements comment_cnt.
		    		    	ConfUtils.setConfInt(CommentActivity.this, "position", position, null);
		    		    	sendMessage("setDelSuccess");
		    			}
		    			else
		    			{
		    				ConfUtils.setConfString(CommentActivity.this, "e", jdata.e, null);
		    				sendMessage("setDelFail");
		    			}
		    			
		    		}

		    	}
		    	
		    	// The dialog is dismissed even when the body fails to parse or is null, which
		    	// sends no message.
		    	dlg.dismiss();

		    }

		    
			@Override
			public void onFailure(HttpException error, String msg) {
		    	dlg.dismiss();
				WebDialog webDialog = new WebDialog(CommentActivity.this, "请确认是否连接网络");
				webDialog.show();
			}
		});
	}
	
	/**
	 * Posts the text in commentEdi as a new comment for actData.id. On success it inserts a local
	 * copy at the top of the list.
	 */
	private void postCmtHttp()
	{
		final LoadDlg dlg = new LoadDlg(this, "正在发送");
		RequestParams params = new RequestParams();	
		params.addHeader("Accept-Version", "1.0.0");
		
		params.addBodyParameter("u", ConfUtils.getConfString(this, "u", null, null));
		params.addBodyParameter("a", actData.id);
		// The text is read from the box in three places: here, in vrf, and again in onSuccess. It
		// is cleared only after the local copy is built.
		params.addBodyParameter("c", actCtrl.commentEdi.getText().toString());
		String time = Long.toString(System.currentTimeMillis() / 1000);
		params.addBodyParameter("time", time);
		params.addBodyParameter("vrf", SysUtils.md5("u=" + ConfUtils.getConfString(this, "u", null, null) + "&a=" + actData.id + "&c=" + actCtrl.commentEdi.getText().toString()
				+ "&time=" + time + "&token=" + ConfUtils.getConfString(this, "token", null, "DEFAULT_TOKEN_PLACEHOLDER")));
		
		HttpUtils http = new HttpUtils(12000);
		http.send(HttpRequest.HttpMethod.POST, global.apiUrl +"/a/cmt", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				dlg.show();
				
			}
			
		    @Override
		    public void onLoading(long total, long current, boolean isUploading) {
		    	
		    }
		    
		    @Override
		    public void onSuccess(ResponseInfo<String> responseInfo) {   
		    	SysUtils.log("jsonData", responseInfo.result);
		    	
		    	JsonData jdata = null;
		    	Gson gson = new Gson();
		    	boolean err = false;
		    	try
		    	{
			    	jdata = gson.fromJson(responseInfo.result, JsonData.class);
		    	}
		    	catch(Exception e)
		    	{
		    		err = true;
		    	}
		    	
		    	if (!err)
		    	{
		    		if (jdata != null)
		    		{
		    			if (jdata.s == 1)
		    			{					
		    				CommentData commentData = new CommentData();
		    				// Only the id comes from the response. Author fields come from stored
		    				// config, and create_at uses local seconds, the same unit
		    				// SysUtils.LongToDate receives for server rows.
		    				commentData._id = jdata.id;
		    				commentData.uid = ConfUtils.getConfString(CommentActivity.this, "u", null, null);
		    				commentData.nick = ConfUtils.getConfString(CommentActivity.this, "nick", null, null);
		    				commentData.ava = ConfUtils.getConfString(CommentActivity.this, "ava", null, null);
		    				commentData.content = actCtrl.commentEdi.getText().toString();
		    				commentData.vote_cnt = 0;
		    				commentData.create_at = System.currentTimeMillis() / 1000;
		    				// Index 0 puts the new comment above all loaded ones. onLoadMore still
		    				// keys on the last row, so it is unaffected.
		    				actData.commentDataList.add(0, commentData);
		    		    	sendMessage("setCmtSuccess");
		    			}
		    			else
		    			{
		    				ConfUtils.setConfString(CommentActivity.this, "e", jdata.e, null);
		    				sendMessage("setCmtFail");
		    			}
		    			
		    		}

		    	}
		    	
		    	dlg.dismiss();
		    }

		    
			@Override
			public void onFailure(HttpException error, String msg) {
				dlg.dismiss();
				WebDialog webDialog = new WebDialog(CommentActivity.this, "请确认是否连接网络");
				webDialog.show();
			}
		});
	}
	
	/**
	 * edit 显示变化监听
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			// count is the number of characters just inserted. For example, typing "a" gives 1 and
			// turns the button orange. A deletion gives 0 and falls through to the emptiness
			// check.
			if (count != 0)
			{
				if (!actData.isOrange)
				{
					actCtrl.commentSendBtn.setClickable(true);
					actCtrl.commentSendBtn.setBackgroundResource(R.drawable.shape_roundrectangle_orangeback);
					actData.isOrange = true;	
				}
			}
			else
			{
				// Only a fully empty box disables the button. Deleting one of several characters
				// leaves it orange, and clearing the box after a send returns it to gray.
				if (actCtrl.commentEdi.getText().toString().equals(""))
				{
					actData.isOrange = false;
					actCtrl.commentSendBtn.setBackgroundResource(R.drawable.shape_roundrectangle_grayback);
					actCtrl.commentSendBtn.setClickable(false);
				}
			}
		
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	/**
	 * 处理点击响应
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.comment_send_btn:
				
				// Posting needs loginState 1 and a non-empty stored "nick". Otherwise a toast is
				// shown and nothing is sent.
				if (global.loginState == 1)
				{
					if (!StringUtils.isNullOrEmpty(ConfUtils.getConfString(CommentActivity.this, "nick", null, null)))
					{
						postCmtHttp();
					}
					else 
					{
						Toast.makeText(CommentActivity.this, "您未设置昵称", Toast.LENGTH_SHORT).show();
					}
					
				}
				else 
				{
					Toast.makeText(CommentActivity.this, "未登录", Toast.LENGTH_SHORT).show();
				}
			
				break;
			case R.id.comment_back_rl:
				// Returns the launching intent with comment_cnt added, under result code 101, the
				// same as the back key in onKeyDown.
				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				bundle.putInt("comment_cnt", actData.comment_cnt);
				intent.putExtras(bundle);
				setResult(101, intent);
				finish();	
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Handler
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Case 1 is the first successful load. The adapter is attached here, not in
				// initView, so the list has no adapter until then.
				actCtrl.commentRl.setVisibility(View.INVISIBLE);
				actCtrl.commentLv.setAdapter(adapter);
					
				break;
			case 2:
				// A failed load can come before any pull, when the layout field is still null, so
				// both animations are ended only if it exists.
				if (actCtrl.pullToRefreshLayout != null)
				{
					actCtrl.pullToRefreshLayout.refreshFinish(1);
					actCtrl.pullToRefreshLayout.loadmoreFinish(1);
				}
				Toast.makeText(CommentActivity.this, ConfUtils.getConfString(CommentActivity.this, "e", "发生未知错误", null), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// The row index and the new count both come from the values postVHttp saved. For
				// example, position 2 and vote 5 set row 2's vote_cnt to 5.
				actData.commentDataList.get(ConfUtils.getConfInt(CommentActivity.this, "position", 0, null)).vote_cnt = ConfUtils.getConfInt(CommentActivity.this, "vote", 0, null);
				adapter.notifyDataSetChanged();
				Toast.makeText(CommentActivity.this, "点赞成功", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(CommentActivity.this, ConfUtils.getConfString(CommentActivity.this, "e", null, null), Toast.LENGTH_SHORT).show();
				break;
			case 5:
				// Removes the row at the index postDelHttp saved, then lowers comment_cnt so the
				// count returned to the caller matches.
				actData.commentDataList.remove(ConfUtils.getConfInt(CommentActivity.this, "position", 0, null));
				actData.comment_cnt--;
				adapter.notifyDataSetChanged();
				Toast.makeText(CommentActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				break;
			case 6:
				
				// A size of 1 means the list was empty before this post, so the adapter may never
				// have been attached. It is attached here, and the empty placeholder is hidden.
				if (actData.commentDataList.size() == 1)
				{
					actCtrl.commentRl.setVisibility(View.INVISIBLE);
					actCtrl.commentLv.setAdapter(adapter);
					actCtrl.commentEdi.setText("");
					actData.comment_cnt++;
				}
				else 
				{
					actCtrl.commentEdi.setText("");
					actData.comment_cnt++;
					adapter.notifyDataSetChanged();
				}
				
				break;
			case 7:
				// Case 7 ends a successful refresh. setAdapter redraws from the freshly cleared
				// and refilled list.
				actCtrl.pullToRefreshLayout.refreshFinish(0);
				actCtrl.commentLv.setAdapter(adapter);
				break;
			case 8:
				actCtrl.pullToRefreshLayout.refreshFinish(0);
				break;
			case 9:
				// Case 9 follows appended rows, so notifying the attached adapter is enough.
				actCtrl.pullToRefreshLayout.loadmoreFinish(0);
				adapter.notifyDataSetChanged();
				break;
			case 10:
				actCtrl.pullToRefreshLayout.loadmoreFinish(0);
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * ListView Adapter
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		
		// Holds the row's child views in the convertView tag, so recycled rows skip findViewById.
		final class ViewHolder {
			public RoundImageView commentAva; 
            public TextView commentNickName;
            public TextView commentItemTime;
            public TextView commentItemContent;
            public ImageView commentItemVoteImg;
            public TextView commentItemVoteTv;
            public TextView commentItemDeleteBtn;
            
        }
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final CommentData commentData = actData.commentDataList.get(position);
			
			ViewHolder viewHolder = null;
			
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = actCtrl.inflater.inflate(R.layout.item_comment, null);
				
				viewHolder.commentAva = (RoundImageView) convertView.findViewById(R.id.item_comment_ava_img);
				viewHolder.commentNickName = (TextView) convertView.findViewById(R.id.item_comment_nick_tv);
				viewHolder.commentItemTime = (TextView) convertView.findViewById(R.id.item_comment_creat_tv);
				viewHolder.commentItemContent = (TextView) convertView.findViewById(R.id.item_comment_comment_tv);
				viewHolder.commentItemVoteImg = (ImageView) convertView.findViewById(R.id.item_comment_zambia_img);
				viewHolder.commentItemVoteTv = (TextView) convertView.findViewById(R.id.item_comment_zambia_tv);
				viewHolder.commentItemDeleteBtn = (TextView) convertView.findViewById(R.id.item_comment_delete_btn);
				convertView.setTag(viewHolder);
			}
			else 
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// The delete button is shown only on rows whose uid equals the stored "u". It is set
			// on every bind, because recycled rows keep the old visibility.
			if (commentData.uid.equals(ConfUtils.getConfString(CommentActivity.this, "u", null, null)))
			{
				viewHolder.commentItemDeleteBtn.setVisibility(View.VISIBLE);
			}
			else 
			{
				viewHolder.commentItemDeleteBtn.setVisibility(View.GONE);
			}
			
			// Listeners are replaced on every bind so that a recycled row votes or deletes the
			// comment and position it now shows, not the ones it showed before.
			viewHolder.commentItemVoteImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					postVHttp(commentData._id, position);
				}
			});
			
			viewHolder.commentItemDeleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					postDelHttp(commentData._id, position);
				}
			});
			
			// The avatar is loaded only when ava is non-empty.
			if (!StringUtils.isNullOrEmpty(commentData.ava))
			{
		        ImageLoader.getInstance().displayImage(commentData.ava, viewHolder.commentAva);
			}
	        viewHolder.commentNickName.setText(commentData.nick);
	        viewHolder.commentItemTime.setText(SysUtils.LongToDate(commentData.create_at));
	        viewHolder.commentItemContent.setText(commentData.content);
	        // Appending "" turns the count into text. TextView.setText(int) would treat the number
	        // as a string resource id.
	        viewHolder.commentItemVoteTv.setText(commentData.vote_cnt + "");
	        
			return convertView;
		}
		
		
		
		@Override
		public long getItemId(int position) {
			// The row index doubles as the item id. Rows are not tied to their comment _id.
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return actData.commentDataList.get(position);
		}
		
		@Override
		public int getCount() {
			return actData.commentDataList.size();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // The back key returns comment_cnt the same way as the back bar in onClick, and consumes
	     // the event.
	     if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	Intent intent = getIntent();
	        	Bundle bundle = new Bundle();
	        	bundle.putInt("comment_cnt", actData.comment_cnt);
	        	intent.putExtras(bundle);
	        	setResult(101, intent);
	        	finish();
	        	return true;
	     } else {
	             return super.onKeyDown(keyCode, event);
	    }   
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This session-start call is paired with the one in onPause, so each visible period is
		// reported.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
