/*
 * Shows an article in a WebView with its title and comment count, all taken from the launching
 * Intent, and hands the comment and vote counts back on leaving. The back bar and the back key
 * both go through back(), which returns the counts with result code 101. The comment link opens
 * CommentActivity for result with request code 101, and the change in comments it returns is added
 * to the shown count. The report link opens ReportActivity with the article id. initView must run
 * before initData, because initData writes into the views that initView finds.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class WebActivity extends Activity {

	// 全局数据
	private class ActData
	{
		/**
		 * Filled from the Intent in initData; id is passed on to the comment and report screens.
		 */
		String id = null;
		int vote_cnt = 0;
		int comment_cnt = 0;
	}
	ActData actData = new ActData();

	// 全局控件
	private class ActCtrl
	{
		RelativeLayout webBackRl = null;
		TextView webTitleTv = null;
		WebView webWv = null;
		TextView webCommentTv = null;
		TextView webReportTv = null;
	}
	ActCtrl actCtrl = new ActCtrl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		initView();
		initData();
	}

	/**
	 * 初始化控件
	 */
	private void initView()
	{
		actCtrl.webBackRl = (RelativeLayout) findViewById(R.id.web_back_rl);
		actCtrl.webTitleTv = (TextView) findViewById(R.id.web_title_tv);
		actCtrl.webWv = (WebView) findViewById(R.id.web_wv);
		actCtrl.webCommentTv = (TextView) findViewById(R.id.web_comment_tv);
		actCtrl.webReportTv = (TextView) findViewById(R.id.web_report_tv);

		actCtrl.webWv.getSettings().setJavaScriptEnabled(true);
		// 文章内的链接在本页打开
		actCtrl.webWv.setWebViewClient(new WebViewClient());

		actCtrl.webBackRl.setOnClickListener(onClick);
		actCtrl.webCommentTv.setOnClickListener(onClick);
		actCtrl.webReportTv.setOnClickListener(onClick);
	}

	/**
	 * 初始化数据
	 */
	private void initData()
	{
		Intent intent = getIntent();
		actData.id = intent.getStringExtra("id");
		// Missing extras give 0. vote_cnt is not changed anywhere else here, so back() returns the
		// value received.
		actData.vote_cnt = intent.getIntExtra("vote_cnt", 0);
		actData.comment_cnt = intent.getIntExtra("comment_cnt", 0);

		actCtrl.webTitleTv.setText(intent.getStringExtra("title"));
		actCtrl.webCommentTv.setText(actData.comment_cnt + "评论");
		// Without a url extra the WebView stays empty, but the title and count are still shown.
		if (intent.getStringExtra("url") != null)
		{
			actCtrl.webWv.loadUrl(intent.getStringExtra("url"));
		}
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.web_back_rl:
				back();
				break;
			case R.id.web_comment_tv:
				Intent comment = new Intent(WebActivity.this, CommentActivity.class);
				comment.putExtra("id", actData.id);
				startActivityForResult(comment, 101);
				break;
			case R.id.web_report_tv:
				Intent report = new Intent(WebActivity.this, ReportActivity.class);
				report.putExtra("id", actData.id);
				startActivity(report);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 返回文章列表：带回评论数和点赞数
	 */
	private void back()
	{
		Intent intent = new Intent();
		intent.putExtra("comment_cnt", actData.comment_cnt);
		intent.putExtra("vote_cnt", actData.vote_cnt);
		// The result code is 101, not RESULT_OK.
		setResult(101, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101 && resultCode == 101 && data != null)
		{
			// CommentActivity带回的是评论数的变化
			actData.comment_cnt += data.getIntExtra("comment_cnt", 0);
			actCtrl.webCommentTv.setText(actData.comment_cnt + "评论");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here so that the counts are returned; otherwise the activity
		// would finish without them.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
