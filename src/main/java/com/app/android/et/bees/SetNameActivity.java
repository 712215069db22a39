/*
 * Lets the user change their nickname. Tapping the set row with non-empty text posts u, v and time
 * to /nick, along with an MD5 vrf built from the same values plus a stored token. On success the
 * nickname is saved to config and shown as the field's hint. On failure a toast shows the server's
 * e text, which is passed through config. Both the on-screen back row and the hardware back key
 * finish with result code 101 and the launching intent.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.android.et.bees.model.JsonData;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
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

public class SetNameActivity extends Activity {
	Global global=null;
	/**
	 * Has no fields; the screen keeps no state beyond the views and config.
	 */
	private class ActData{
		
	}
	private class ActCtrl{
		RelativeLayout back=null;
		RelativeLayout set=null;
		EditText nick=null;
	}
	ActData actData=new ActData();
	ActCtrl actCtrl=new ActCtrl();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setname);
		global=(Global)getApplication();
		initView();
	}
	private void initView(){
		actCtrl.nick=(EditText)this.findViewById(R.id.setname_edi);
		actCtrl.back=(RelativeLayout)this.findViewById(R.id.setname_back_rl);
		actCtrl.set=(RelativeLayout)this.findViewById(R.id.setname_login_rl);
		actCtrl.back.setOnClickListener(onClick);
		actCtrl.set.setOnClickListener(onClick);
	}
	private View.OnClickListener onClick=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.setname_back_rl:
				// Returns result code 101 with the launching intent; onKeyDown does the same for
				// the hardware back key.
				Intent intent=getIntent();
				setResult(101,intent);
				finish();
				break;
			case R.id.setname_login_rl:
				// An empty field sends nothing and gives no feedback.
				if(!StringUtils.isNullOrEmpty(actCtrl.nick.getText().toString())){
					postNickHttp();
				}
				break;
			}
		}
		
	};
	private void postNickHttp(){
		RequestParams requestParams = new RequestParams();
		requestParams.addHeader("Accept-Version", "1.0.0");
		// u is read from config with a null default. The vrf string repeats u, v and time in the
		// same order as the body, so both must change together.
		requestParams.addBodyParameter("u", ConfUtils.getConfString(SetNameActivity.this, "u", null, null));
		requestParams.addBodyParameter("v",actCtrl.nick.getText().toString());
		String time=Long.toString(System.currentTimeMillis()/1000);
		requestParams.addBodyParameter("time",time);
		requestParams.addBodyParameter("vrf",SysUtils.md5("u="+ConfUtils.getConfString(SetNameActivity.this, "u", null, null)+"&v="+actCtrl.nick.getText().toString()+"&time="
		+time+"&token="+ConfUtils.getConfString(SetNameActivity.this, "token", null,"DEFAULT_TOKEN_PLACEHOLDER")));
		// The request uses a timeout of 12000 ms, and no loading dialog is shown because onStart
		// is empty.
		HttpUtils httpUtils = new HttpUtils(12000);
		httpUtils.send(
				HttpRequest.HttpMethod.POST,
				global.apiUrl+"/nick",
				requestParams,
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
						SysUtils.log("jsonData",responseInfo.result);
						//json解析
						JsonData jdata = null;
						Gson gson=new Gson();
						boolean jsonError=false;
						try{
							jdata = gson.fromJson(responseInfo.result, JsonData.class);
						}catch(Exception e){
							jsonError=true;
						}
						
						if(!jsonError&&jdata != null){
							if(jdata.s == 1){
								// The nickname is saved before the handler clears the field, while
								// the text is still present.
								ConfUtils.setConfString(SetNameActivity.this, "nick", actCtrl.nick.getText().toString(), null);
								sendMessage("nickSuccess");
								
							}else{
								ConfUtils.setConfString(SetNameActivity.this, "e", jdata.e, null);
								sendMessage("nickFail");
							}
						}else{
							// Unparseable or null JSON stores null under "e" before signalling
							// failure, which overwrites any message kept from an earlier failure.
							ConfUtils.setConfString(SetNameActivity.this, "e", null, null);
							sendMessage("nickFail");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						WebDialog webDialog=new WebDialog(SetNameActivity.this,"请确认是否已连接网络");
						webDialog.show();
					}
				});
	}
	private void sendMessage(String msgStr){
		SysUtils.log("sendMessage",msgStr);
		Message msg=new Message();
		if(msgStr.equals("nickSuccess")){
			msg.what=1;
		}else if(msgStr.equals("nickFail")){
			msg.what=2;
		}

		handler.sendMessage(msg);
	}
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				// The saved nickname becomes the hint and the field is emptied, ready for another
				// change.
				actCtrl.nick.setHint(actCtrl.nick.getText().toString());
				actCtrl.nick.setText("");
				break;
			case 2:
				Toast.makeText(SetNameActivity.this, ConfUtils.getConfString(SetNameActivity.this, "e", "发生未知错误", null), Toast.LENGTH_SHORT).show();
				break;

			}
			super.handleMessage(msg);
		}
		
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true stops the default back handling, so the screen closes only through this
		// path, with result 101.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent=getIntent();
			setResult(101,intent);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
