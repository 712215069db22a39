/*
 * Runs the first step of registration: the user types a phone number and ticks a check image, and
 * the next button turns orange and clickable only while the field has text and the box is ticked.
 * Tapping next checks the number's format, then enforces a 90-second wait since the last
 * successful code request, whose time in seconds is kept through ConfUtils under "time". When the
 * wait is over, it POSTs a signed request to apiUrl + "/code". On success it saves the current
 * time and starts GetCodeActivity with request code 101. When that returns 101, this activity
 * returns 105 to its own caller and finishes.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.model.JsonCData;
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
import com.umeng.analytics.MobclickAgent;

public class RegisterActivity extends Activity {
	Global global = null;

	/**
	 * ActData holds the two flags that decide the next button's state; ActCtrl holds the view
	 * references found in initView.
	 */
	ActData actData = new ActData();
	ActCtrl actCtrl = new ActCtrl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		global = (Global) getApplication();
		initView();
	}

	private void initView() {
		actCtrl.registerBackRl = (RelativeLayout) findViewById(R.id.register_back_rl);
		actCtrl.registerLoginRl = (RelativeLayout) findViewById(R.id.register_login_rl);
		actCtrl.registerPhoneEdi = (EditText) findViewById(R.id.register_phone_edi);
		actCtrl.registerClearImg = (ImageView) findViewById(R.id.register_clear_img);
		actCtrl.registerNextTv = (TextView) findViewById(R.id.register_next_tv);
		actCtrl.registerCheckImg = (ImageView) findViewById(R.id.register_check_img);

		// One listener serves every clickable view and dispatches on the view id.
		actCtrl.registerBackRl.setOnClickListener(onClick);
		actCtrl.registerLoginRl.setOnClickListener(onClick);
		actCtrl.registerPhoneEdi.addTextChangedListener(textWatcher);
		actCtrl.registerClearImg.setOnClickListener(onClick);
		actCtrl.registerNextTv.setOnClickListener(onClick);
		actCtrl.registerCheckImg.setOnClickListener(onClick);
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register_back_rl:
				finish();
				break;
			case R.id.register_login_rl: {
				Intent intent = new Intent(RegisterActivity.this,
						LoginActivity.class);
				startActivity(intent);
				// Finishing here keeps this screen off the back stack once the login screen opens.
				finish();
				break;
			}
			case R.id.register_clear_img:
				// Emptying the field fires the TextWatcher with count 0, which hides the clear
				// icon and greys out the next button.
				actCtrl.registerPhoneEdi.setText("");
				break;
			case R.id.register_next_tv: {
				String phone = actCtrl.registerPhoneEdi.getText().toString();
				if (SysUtils.isPhoneNum(phone)) {
					// Seconds since the last successful request; with nothing stored the default 0
					// makes this the full current epoch seconds, far over 90. E.g. stored 1000 and
					// now 1050 gives 50, and the toast says 40s.
					long time = System.currentTimeMillis() / 1000
							- ConfUtils.getConfLong(RegisterActivity.this,
									"time", 0L, null);
					if (time > 90) {
						postCodeHttp(phone);
					} else {
						Toast.makeText(RegisterActivity.this,
								(90 - time) + "s" + "后可获得验证码",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					WebDialog webDialog = new WebDialog(RegisterActivity.this,
							"请输入正确格式的手机号");
					webDialog.show();
				}
				break;
			}
			case R.id.register_check_img:
				// Toggles the tick icon and flag together, then recomputes the next button's
				// state.
				if (!actData.isChecked) {
					actCtrl.registerCheckImg
							.setImageResource(R.drawable.icon_checkbox_sel);
					actData.isChecked = true;
				} else {
					actCtrl.registerCheckImg
							.setImageResource(R.drawable.icon_checkbox);
					actData.isChecked = false;
				}
				setNext();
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
			// A nonzero count means characters were inserted, so the clear icon is shown; isOrange
			// keeps it from being set again on each keystroke. Deletions hide it only once the
			// field is fully empty.
			if (count != 0) {
				if (!actData.isOrange) {
					actCtrl.registerClearImg.setVisibility(View.VISIBLE);
					actData.isOrange = true;
				}
			} else if (actCtrl.registerPhoneEdi.getText().toString()
					.equals("")) {
				actData.isOrange = false;
				actCtrl.registerClearImg.setVisibility(View.GONE);
			}
			setNext();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void setNext() {
		// Both conditions are needed: text in the field and the box ticked; otherwise the button
		// is grey and not clickable.
		if (actData.isOrange && actData.isChecked) {
			actCtrl.registerNextTv
					.setBackgroundResource(R.drawable.shape_roundrectangle_orangeback);
			actCtrl.registerNextTv.setClickable(true);
		} else {
			actCtrl.registerNextTv
					.setBackgroundResource(R.drawable.shape_roundrectangle_grayback);
			actCtrl.registerNextTv.setClickable(false);
		}
	}

	public void postCodeHttp(final String m) {
		RequestParams params = new RequestParams();
		// The same time string goes into the body and into the signature, so the server can
		// rebuild the hash from the posted fields.
		params.addHeader("Accept-Version", "1.0.0");
		params.addBodyParameter("m", m);
		params.addBodyParameter("uu", SysUtils.getUUID(RegisterActivity.this));
		String time = Long.toString(System.currentTimeMillis() / 1000);
		params.addBodyParameter("time", time);
		// vrf is the md5 of "m=<phone>&uu=<uuid>&time=<seconds>&token=<global.dToken>". The key
		// order and separators must match exactly, or the hash differs.
		params.addBodyParameter(
				"vrf",
				SysUtils.md5("m=" + m + "&uu="
						+ SysUtils.getUUID(RegisterActivity.this) + "&time="
						+ time + "&token=" + global.dToken));

		// 12000 ms is the connection timeout passed to the client.
		HttpUtils http = new HttpUtils(12000);
		http.send(HttpRequest.HttpMethod.POST, global.apiUrl + "/code", params,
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
						JsonCData jdata = null;
						Gson gson = new Gson();
						boolean error = false;
						// Unparseable or empty JSON both lead to the generic error dialog below.
						try {
							jdata = gson.fromJson(responseInfo.result,
									JsonCData.class);
						} catch (Exception e) {
							error = true;
						}
						if (!error && jdata != null) {
							// Status 1 means the code was sent; any other status shows the
							// server's message from the e field.
							if (jdata.s == 1) {
								Log.i("RegisterActivity", "code received");
								// The timestamp is saved only on success, so a failed request does
								// not start the 90-second wait.
								ConfUtils.setConfLong(
										RegisterActivity.this,
										"time",
										System.currentTimeMillis() / 1000, null);
								Intent intent = new Intent(
										RegisterActivity.this,
										GetCodeActivity.class);
								intent.putExtra("phone", m);
								startActivityForResult(intent, 101);
							} else {
								WebDialog webDialog = new WebDialog(
										RegisterActivity.this, jdata.e);
								webDialog.show();
							}
						} else {
							WebDialog webDialog = new WebDialog(
									RegisterActivity.this, "发生未知错误");
							webDialog.show();
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						WebDialog webDialog = new WebDialog(
								RegisterActivity.this, "请确认是否已连接网络");
						webDialog.show();
					}
				});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code 101 from GetCodeActivity counts; the intent that started this
		// activity is passed back unchanged with result 105.
		if (requestCode == 101 && resultCode == 101) {
			Intent intent = getIntent();
			setResult(105, intent);
			finish();
		}
	}

	private class ActCtrl {
		RelativeLayout registerBackRl = null;
		RelativeLayout registerLoginRl = null;
		EditText registerPhoneEdi = null;
		ImageView registerClearImg = null;
		TextView registerNextTv = null;
		ImageView registerCheckImg = null;
	}

	private class ActData {
		boolean isOrange = false;
		boolean isChecked = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics agent is told about each resume and pause so it can time the screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
