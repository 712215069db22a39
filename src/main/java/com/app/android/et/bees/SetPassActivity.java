/*
 * Lets the user change their password from three fields: old password, new password, and the new
 * password repeated. Each field has a text watcher that sets one slot of actData.isOrange. setNext
 * turns the OK button orange and clickable only when all three slots are true. On OK, the two new
 * entries are compared, and postPassHttp posts hashed values with a signature. The async HTTP
 * callback hands the result to a main-thread Handler through sendMessage, and the Handler shows a
 * toast and clears fields.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

public class SetPassActivity extends Activity {

	Global   global   = null;
	ActData  actData  = new ActData();
	ActCtrl  actCtrl  = new ActCtrl();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_setpass); 
		
		global = (Global)getApplication();
		
		initView();
		initData();
	}
	
	private void initView(){
		actCtrl.setPassBackRl  = (RelativeLayout)findViewById(R.id.setpass_back_rl);
		actCtrl.setPassOkTv    = (TextView)findViewById(R.id.setpass_ok_tv);
		actCtrl.setPassOldEdi  = (EditText)findViewById(R.id.setpass_old);
		actCtrl.setPassNew1Edi = (EditText)findViewById(R.id.setpass_new1);
		actCtrl.setPassNew2Edi = (EditText)findViewById(R.id.setpass_new2);
		
		actCtrl.setPassOldEdi.addTextChangedListener(textWatcher);
		actCtrl.setPassNew1Edi.addTextChangedListener(textWatcher1);
		actCtrl.setPassNew2Edi.addTextChangedListener(textWatcher2);
		actCtrl.setPassBackRl.setOnClickListener(onClick);
		actCtrl.setPassOkTv.setOnClickListener(onClick);
	}
	
	/**
	 * Slot 0 tracks whether the old-password field is non-empty. It flips to true on the first
	 * insertion (count > 0) and to false only when a deletion leaves the field empty. setNext runs
	 * only when the slot actually changes.
	 */
	private  TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (count != 0) {
				if (!actData.isOrange[0]) {
					actData.isOrange[0] = true;
					setNext();
				}
			}
			else{
       			if(actCtrl.setPassOldEdi.getText().toString().equals("")){
       				actData.isOrange[0] = false;
       				setNext();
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
	 * Same rule as the old-password watcher, applied to slot 1 for the first new-password field.
	 */
	private  TextWatcher textWatcher1 = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (count != 0) {
				if (!actData.isOrange[1]) {
					actData.isOrange[1] = true;
					setNext();
				}
			}
			else{
       			if(actCtrl.setPassNew1Edi.getText().toString().equals("")){
       				actData.isOrange[1] = false;
       				setNext();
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
	 * Same rule again, applied to slot 2 for the confirmation field.
	 */
	private TextWatcher textWatcher2 = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (count != 0) {
				if (!actData.isOrange[2]) {
					actData.isOrange[2] = true;
					setNext();
				}
			}
			else{
       			if(actCtrl.setPassNew2Edi.getText().toString().equals("")){
       				actData.isOrange[2] = false;
       				setNext();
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
	 * Shared by the back area and the OK button, which are told apart by view id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			switch (v.getId()) {
			case R.id.setpass_back_rl:
		    	finish();
				break;
			case R.id.setpass_ok_tv:
				// The three texts are snapshotted into actData here. postPassHttp still reads the
				// EditTexts directly, not these copies.
				actData.oldP  = actCtrl.setPassOldEdi.getText().toString();
				actData.newP1 = actCtrl.setPassNew1Edi.getText().toString();
				actData.newP2 = actCtrl.setPassNew2Edi.getText().toString();
				
				// Only the old password is checked for emptiness here. The new ones are only
				// compared with each other.
				if(StringUtils.isNullOrEmpty(actData.oldP)){
					Toast.makeText(SetPassActivity.this, "请输入原密码",Toast.LENGTH_SHORT).show();
					return;
				}
				if(actData.newP1.equals(actData.newP2)){
					postPassHttp();
				}
				else{
					// On a mismatch, both new fields are cleared. Their watchers then reset slots
					// 1 and 2, which greys the button again.
					actCtrl.setPassNew1Edi.setText("");
					actCtrl.setPassNew2Edi.setText("");
					Toast.makeText(SetPassActivity.this, "两次密码不一致",Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Button state depends on all three slots together. For example, flags true, true, false give
	 * grey and not clickable.
	 */
	private void setNext(){
		if(actData.isOrange[0]&&actData.isOrange[1]&&actData.isOrange[2]){
			actCtrl.setPassOkTv.setBackgroundResource(R.drawable.shape_roundrectangle_orangeback);
			actCtrl.setPassOkTv.setClickable(true);
		}
		else{
			actCtrl.setPassOkTv.setBackgroundResource(R.drawable.shape_roundrectangle_grayback);
			actCtrl.setPassOkTv.setClickable(false);
		}
	}

	/**
	 * Only resets the flags and does not call setNext. Until the first edit, the button keeps the
	 * look from the layout and the clickability left by setOnClickListener.
	 */
	private void initData(){
		for(int i=0;i<3;i++){
			actData.isOrange[i] = false;
		}
	}
	
	/**
	 * Builds a form POST to the apiUrl + "/pass" endpoint. The old and new passwords are
	 * MD5-hashed before sending.
	 */
	private void postPassHttp(){
		
		RequestParams params = new RequestParams(); 
		params.addHeader("Accept-Version", "1.0.0");
	    //uid
		params.addBodyParameter("u", ConfUtils.getConfString(SetPassActivity.this, "u", null, null));
	    //password  md5
	    params.addBodyParameter("op", SysUtils.md5(actCtrl.setPassOldEdi.getText().toString()));
	    params.addBodyParameter("np", SysUtils.md5(actCtrl.setPassNew1Edi.getText().toString()));
	    //time
	    String timeStm = Long.toString(System.currentTimeMillis()/1000);
	    params.addBodyParameter("time", timeStm);
	    //verify
	    params.addBodyParameter("vrf", SysUtils.md5(
	    		"u=" + ConfUtils.getConfString(SetPassActivity.this, "u", null, null) + "&op=" + SysUtils.md5(actCtrl.setPassOldEdi.getText().toString())
	    		+ "&np=" + SysUtils.md5(actCtrl.setPassNew1Edi.getText().toString())
	    		+"&time=" + timeStm + "&token=" + ConfUtils.getConfString(SetPassActivity.this, "token", null, "DEFAULT_TOKEN_PLACEHOLDER")));
	   
	    // Client with a 12-second (12000 ms) connection timeout.
	    HttpUtils http = new HttpUtils(12*1000);
		http.send(HttpRequest.HttpMethod.POST,global.apiUrl + "/pass",params,new RequestCallBack<String>() {
			
			@Override
			public void onStart() {
			}
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo){
				SysUtils.log("jsonData",responseInfo.result);
		        JsonData jdata = null;
		        boolean error = false;
		        Gson gson = new Gson();
		        
				try{
					jdata = gson.fromJson(responseInfo.result,JsonData.class);
				}catch(Exception ex){
					error = true;
				}
				
				// A body that fails to parse and a body that parses to null are treated alike,
				// with a generic error dialog.
				if (error || jdata == null) {
					WebDialog webDialog = new WebDialog(SetPassActivity.this, "发生未知错误");
					webDialog.show();
				} else {
					if(jdata.s == 1){//设置成功
						sendMessage("passSuccess");
					}
					else{
						// The server's error text is stored in config under "e" so the Handler can
						// read it back for its toast.
						ConfUtils.setConfString(SetPassActivity.this, "e", jdata.e, null);
						sendMessage("passFail");
					}
				}
			}
			@Override
			public void onFailure(HttpException e, String s){
				WebDialog webDialog = new WebDialog(SetPassActivity.this, "请确认是否已连接网络");
				webDialog.show();
			}
		});	
	}
	
	/**
	 * Maps the string to a "what" code: "passSuccess" gives 1 and "passFail" gives 2. Any other
	 * string leaves "what" at 0, which the Handler ignores.
	 */
	private void sendMessage(String msgStr){
		SysUtils.log("sendMessage",msgStr);
		Message msg = new Message();	
		if(msgStr.equals("passSuccess")){
			msg.what = 1;
		}
		else if(msgStr.equals("passFail")){
			msg.what = 2;
		}
		handler.sendMessage(msg);
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1://设置密码成功
				Toast.makeText(SetPassActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
			    // Clearing all three fields fires the watchers with empty text, so every flag
			    // drops and the button turns grey.
			    actCtrl.setPassOldEdi.setText("");
			    actCtrl.setPassNew1Edi.setText("");
			    actCtrl.setPassNew2Edi.setText("");
				break;
			case 2://设置密码失败
				// Reads back the error saved in onSuccess, falling back to a generic message when
				// none is stored.
				Toast.makeText(SetPassActivity.this, ConfUtils.getConfString(SetPassActivity.this, "e", "发生未知错误", null), Toast.LENGTH_SHORT).show();
			    // Only the old password is cleared, which drops slot 0 and disables the button
			    // until it is retyped.
			    actCtrl.setPassOldEdi.setText("");
				break;
		    default:
		    	break;
			}
			super.handleMessage(msg);
		}
	};
	
	private class  ActCtrl{
        RelativeLayout setPassBackRl = null;
        TextView setPassOkTv         = null;
        EditText setPassOldEdi       = null;
        EditText setPassNew1Edi      = null;
        EditText setPassNew2Edi      = null;
	}
	
	private class ActData{
		/**
		 * One flag per field in the order old, new1, new2, indexed 0 to 2.
		 */
		boolean[] isOrange = new boolean[3];
		String oldP        = null;
		String newP1       = null;
		String newP2       = null;
	}
}
