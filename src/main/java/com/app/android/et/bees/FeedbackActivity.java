/*
 * Runs a feedback screen where the user types a message, sees a live character counter and submits
 * the text to the server. A text watcher enables the submit button only while the field has text,
 * and stores the length for the counter. Submitting posts the text with a signed hash and a
 * loading dialog. The network callback turns its outcome into a string code, which sendMessage
 * maps to a Handler message that shows a thank-you dialog or an error toast.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.model.JsonData;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.LoadDlg;
import com.app.android.et.bees.utils.SysUtils;
import com.app.android.et.bees.utils.WebDialog;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

public class FeedbackActivity extends Activity {
	Global global = null;

	/**
	 * Shared between the text watcher, which writes it, and the handler, which reads the count for
	 * the counter label.
	 */
	ActData actData = new ActData();
	ActCtrl actCtrl = new ActCtrl();

	/**
	 * Created as a field, so it binds to the thread that builds the activity; codes come from
	 * sendMessage: 1 refreshes the counter, 2 shows the success dialog, 3 shows the stored error.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// For example, 37 typed characters show "37/200".
				actCtrl.count.setText(actData.count + "/200");
				break;

			case 2:
				showDialog();
				break;

			case 3:
				// Reads the error text the request callback stored under key "e", passing a
				// built-in default message as the fallback.
				Toast.makeText(FeedbackActivity.this, ConfUtils.getConfString(
						FeedbackActivity.this, "e", "发生未知错误", null), Toast.LENGTH_SHORT)
						.show();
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
			case R.id.feedback_back_rl:
				FeedbackActivity.this.finish();
				break;

			case R.id.feedback_submit_tv:
				postFbHttp();
				break;

			// The OK button of the success dialog, which showDialog wires to this same listener;
			// it closes the dialog and then the whole screen.
			case R.id.deter_dialog_phone:
				dismiss();
				FeedbackActivity.this.finish();
				break;
				
			default:
				break;
			}

		}
	};

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Here count is the number of characters just inserted; isOrange stops the button from
			// being restyled on every keystroke.
			if (count != 0) {
				if (actData.isOrange == false) {
					actCtrl.submit.setClickable(true);
					actCtrl.submit
							.setBackgroundResource(R.drawable.shape_roundrectangle_orangeback);
					actData.isOrange = true;
				}
			} else {
				// A deletion alone does not disable the button; only when the whole field is empty
				// does it turn gray and unclickable again.
				if (actCtrl.feedback.getText().toString().equals("")) {
					actData.isOrange = false;
					actCtrl.submit
							.setBackgroundResource(R.drawable.shape_roundrectangle_grayback);
					actCtrl.submit.setClickable(false);
				}
			}
			// Stores the full text length, not the edit size, so the counter stays correct after
			// both inserts and deletes.
			actData.count = s.length();
			sendMessage("changeCount");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// The application object supplies apiUrl and dToken, which postFbHttp needs, so this must
		// happen before any submit.
		global = (Global) this.getApplication();
		initView();
	}

	/**
	 * 布局
	 */
	private void initView() {
		actCtrl.back = (RelativeLayout) findViewById(R.id.feedback_back_rl);
		actCtrl.feedback = (EditText) findViewById(R.id.feedback_feedback_edi);
		actCtrl.count = (TextView) findViewById(R.id.feedback_count_tv);
		actCtrl.submit = (TextView) findViewById(R.id.feedback_submit_tv);

		actCtrl.back.setOnClickListener(onClick);
		actCtrl.submit.setOnClickListener(onClick);
		// Submit starts disabled and is only enabled by the text watcher once text is typed.
		actCtrl.submit.setClickable(false);
		actCtrl.feedback.addTextChangedListener(textWatcher);
	}

	/**
	 * 反馈信息
	 */
	private void postFbHttp() {
		// Shown in onStart and dismissed in both onSuccess and onFailure, so it never stays on
		// screen after a reply.
		final LoadDlg dlg = new LoadDlg(FeedbackActivity.this,
				"正在发送");
		RequestParams params = new RequestParams();
		params.addHeader("Accept-Version", "1.0.0");
		params.addBodyParameter("uu", SysUtils.getUUID(this));
		params.addBodyParameter("c", actCtrl.feedback.getText().toString());

		// Unix time in seconds; the same string goes in the body and in the hash, so they must
		// match.
		String time = Long.toString(System.currentTimeMillis() / 1000);
		params.addBodyParameter("time", time);
		// The vrf hash covers uu, c and time in that exact order plus the token, which is never
		// sent itself; any change in order or field text alters the hash.
		params.addBodyParameter("vrf", SysUtils.md5("uu=" + SysUtils.getUUID(this)
				+ "&c=" + actCtrl.feedback.getText().toString() + "&time=" + time
				+ "&token=" + global.dToken));

		// 12000 is passed as the request timeout in milliseconds.
		final HttpUtils http = new HttpUtils(12000);
		http.send(HttpRequest.HttpMethod.POST, global.apiUrl + "/fb", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						dlg.show();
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
						// A success needs the body to parse and s to equal 1; otherwise the
						// server's own error text e is saved for the toast.
						if (error == false && jdata != null) {
							if (jdata.s == 1) {
								sendMessage("fbSuccess");
							} else {
								ConfUtils.setConfString(FeedbackActivity.this,
										"e", jdata.e, null);
								sendMessage("fbFail");
							}
						} else {
							// Unparseable replies save null under "e", leaving the toast to rely
							// on the default text.
							ConfUtils.setConfString(FeedbackActivity.this,
									"e", null, null);
							sendMessage("fbFail");
						}
						dlg.dismiss();
					}

					@Override
					public void onFailure(HttpException e, String s) {
						// Transport failures show a network prompt instead of the toast and leave
						// the screen open for a retry.
						WebDialog webDialog = new WebDialog(
								FeedbackActivity.this, "请确认是否已连接网络");
						webDialog.show();
						dlg.dismiss();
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
		if (msgStr.equals("changeCount")) {
			msg.what = 1;
		} else if (msgStr.equals("fbSuccess")) {
			msg.what = 2;
		} else if (msgStr.equals("fbFail")) {
			msg.what = 3;
		}

		handler.sendMessage(msg);
	}

	/**
	 * 弹出反馈成功对话框
	 */
	public void showDialog() {
		// Built only on the first success and reused afterwards, so repeat submits show the same
		// dialog.
		if (actCtrl.dialog == null) {
			actCtrl.dialog = new Dialog(this, R.style.custom_dialog);
			actCtrl.dialog.setCanceledOnTouchOutside(false);
			Window win = actCtrl.dialog.getWindow();
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			win.setAttributes(params);
			actCtrl.dialog.setContentView(R.layout.phone_dialog);

			TextView text = (TextView) actCtrl.dialog.findViewById(R.id.name_editdd);
			text.setText("感谢您的宝贵建议，我们会尽快处理。");

			actCtrl.dialog.findViewById(R.id.deter_dialog_phone).setOnClickListener(
					onClick);
		}
		actCtrl.dialog.show();
	}

	/**
	 * 隐藏对话框
	 */
	public void dismiss() {
		// Guarded so calling it before the dialog exists or after it was closed does nothing.
		if (actCtrl.dialog != null && actCtrl.dialog.isShowing()) {
			actCtrl.dialog.dismiss();
		}
	}

	/**
	 * 控件成员
	 */
	private class ActCtrl {
		RelativeLayout back = null;
		EditText feedback = null;
		TextView count = null;
		TextView submit = null;
		Dialog dialog = null;
	}

	/**
	 * 布局数据
	 */
	private class ActData {
		/**
		 * True while the submit button has the orange, clickable look.
		 */
		boolean isOrange = false;
		int count = 0;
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
