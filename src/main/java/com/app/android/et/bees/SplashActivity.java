/*
 * Launch screen that signs the device in and then opens MainActivity. It first registers the
 * device UUID at /reg; on success it stores the device token dToken and its time. If a user token
 * is stored it continues with /siwt, otherwise it goes straight to MainActivity. Server-side
 * failures save the error text under "e" and show it while staying on the splash, where tapping
 * the text retries registration.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.model.JsonData;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.RSA;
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
import com.umeng.analytics.MobclickAgent;

import java.security.PublicKey;

public class SplashActivity extends Activity {

	private class ActCtrl
	{
		TextView splashLoginTv=null;
	}
	/**
	 * Holds the stored user token and the public key string read in httpTokenLogin. The token
	 * field is replaced by its encrypted form before sending.
	 */
	private class ActData
	{
		String token=null;
		String lpk=null;	
	}
	ActData actData=new ActData();
	ActCtrl actCtrl=new ActCtrl();
	Global global = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		global = (Global)getApplication();
		actCtrl.splashLoginTv=(TextView) findViewById(R.id.splash_in_tv);
		actCtrl.splashLoginTv.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				httpDeviceLogin();				
			}
		});
		// create the home screen shortcut only once
		if(ConfUtils.getConfInt(this,"sc",0,null)==0){
			SysUtils.createShortCut(getApplicationContext());
			ConfUtils.setConfInt(this, "sc",1,null);
		}
		httpDeviceLogin();		

	}



	/**
	 * Device registration. uu is the device UUID and d is "1" on both this request and the token
	 * login.
	 */
	private void httpDeviceLogin() {	
		RequestParams params = new RequestParams();
		params.addHeader("Accept-Version", "1.0.0");
		params.addBodyParameter("uu",SysUtils.getUUID(this));
		params.addBodyParameter("d","1");
		HttpUtils http = new HttpUtils(12000);
		http.send(HttpRequest.HttpMethod.POST, global.apiUrl+ "/reg", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {

			}
			@Override
			public void onLoading(long total, long current,
					boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JsonData jdata = null;
				Gson gson = new Gson();
				boolean error = false;
				try {
					jdata = gson.fromJson(responseInfo.result, JsonData.class);
				} catch (Exception e) {
					error = true;
				}
				// A parse error, a null body or s other than 1 all end in postRegFail. The
				// server's e text is saved first when a parsed body exists.
				if (!error && jdata != null) {
					if (jdata.s == 1) {						
						ConfUtils.setConfString(SplashActivity.this, "dToken", jdata.t,"YOUR_CONF_KEY");
						// Stores the time the device token was received, in seconds.
						ConfUtils.setConfLong(SplashActivity.this, "dTokenTime", System.currentTimeMillis() / 1000L,null);
						global.dToken=jdata.t;
						sendMessage("getDTokenSuccess");
					}else{
						ConfUtils.setConfString(SplashActivity.this, "e", jdata.e, null);						
						sendMessage("postRegFail");
					}
				}else{
					if (jdata != null) {
						ConfUtils.setConfString(SplashActivity.this, "e", jdata.e, null);
					}
					sendMessage("postRegFail");
				}


			}
			// A network failure here only shows a dialog and the splash stays open; the tap
			// listener can retry.
			@Override
			public void onFailure(HttpException e, String s) {
				WebDialog webDialog=new WebDialog(SplashActivity.this,"请确认是否连接网络");
				webDialog.show();
			}
		});	
	}


	/**
	 * Logs in with the stored user u and token. The token is replaced by its RSA encryption under
	 * the stored public key lpk before being sent as t.
	 */
	private void httpTokenLogin() {
		actData.token=ConfUtils.getConfString(this,"token",null,"DEFAULT_TOKEN_PLACEHOLDER");
		actData.lpk=ConfUtils.getConfString(this,"lpk",null,"DEFAULT_TOKEN_PLACEHOLDER");
		// the stored token is sent RSA-encrypted with the stored public key
		try {
			PublicKey pubk=RSA.getRSAPublicKeyFromString(actData.lpk);
			actData.token=RSA.encrypt(pubk, actData.token);	
		} catch (Exception e) {	
			e.printStackTrace();
		}

		RequestParams params = new RequestParams();
		params.addHeader("Accept-Version", "1.0.0");
		params.addBodyParameter("u",ConfUtils.getConfString(this,"u",null,null));
		params.addBodyParameter("t",actData.token);
		params.addBodyParameter("d","1");
		HttpUtils http = new HttpUtils(12000);
		http.send(HttpRequest.HttpMethod.POST, global.apiUrl+ "/siwt", params, new RequestCallBack<String>() {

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
					jdata = gson.fromJson(responseInfo.result, JsonData.class);
				} catch (Exception e) {
					error = true;
				}
				if (!error && jdata != null) {
					if (jdata.s == 1) {
						// On success the login state, nickname and avatar URL are recorded before
						// the handler moves on to MainActivity.
						global.loginState=jdata.s;
						ConfUtils.setConfString(SplashActivity.this, "nick", jdata.nick,null);
						ConfUtils.setConfString(SplashActivity.this, "ava", jdata.ava,null);						
						sendMessage("tokenSuccess");						
					}else{
						ConfUtils.setConfString(SplashActivity.this, "e", jdata.e, null);
						sendMessage("postRegFail");
					}
				}else{
					if (jdata != null) {
						ConfUtils.setConfString(SplashActivity.this, "e", jdata.e, null);
					}
					sendMessage("postRegFail");
				}


			}
			@Override
			public void onFailure(HttpException e, String s) {
				WebDialog webDialog=new WebDialog(SplashActivity.this,"请确认是否连接网络");
				webDialog.show();
				// Unlike registration, a network failure here still moves on to MainActivity after
				// showing the dialog.
				FromSToM();
			}
		});	
	}

	/**
	 * Maps status strings to message codes: tokenSuccess is 1, postRegFail is 2 and
	 * getDTokenSuccess is 3. Anything else leaves what at 0 and is ignored.
	 */
	private void sendMessage(String msgStr) {
		SysUtils.log("sendMessage",msgStr);
		Message msg=new Message();
		if(msgStr.equals("tokenSuccess"))
		{
			msg.what=1;
		}else if(msgStr.equals("postRegFail"))
		{
			msg.what=2;
		}else if(msgStr.equals("getDTokenSuccess")){
			msg.what=3;
		}
		handler.sendMessage(msg);
	}

	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				FromSToM();
				break;
			case 2:
				// Shows the saved server error, or the default text when "e" has never been
				// stored.
				Toast.makeText(SplashActivity.this, ConfUtils.getConfString(SplashActivity.this,"e","发生未知错误",null), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// Token login is tried only when a non-empty user token is stored. Otherwise the
				// app opens MainActivity right away.
				if(!StringUtils.isNullOrEmpty(ConfUtils.getConfString(SplashActivity.this,"token",null,"DEFAULT_TOKEN_PLACEHOLDER"))){
					httpTokenLogin();
				}else{
					FromSToM();
				}
				break;

			}
			super.handleMessage(msg);
		}

	};


	/**
	 * Finishes the splash after starting MainActivity so Back does not return to it.
	 */
	private void FromSToM() {
		Intent intent=new Intent(SplashActivity.this,MainActivity.class);
		startActivity(intent);
		SplashActivity.this.finish();
	}



	@Override
	public void onResume() {
		super.onResume();
		// The analytics session is paused and resumed with this activity's lifecycle.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
