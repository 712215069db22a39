/*
 * Walks the user through a three-panel report: pick one of ten reasons, type a description, submit
 * it, then see a completion panel. The flow's state lives in ActData: the chosen index, the item
 * id from the intent, whether submit is enabled, and the character count. View references live in
 * ActCtrl. One click listener drives panel changes. The text watcher and the HTTP callback never
 * touch most views directly; they call sendMessage, and the handler applies the change on the main
 * thread. onCreate must bind the three panels before initView attaches listeners that use them.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ReportActivity extends Activity{
	ActData actData=new ActData();
	ActCtrl actCtrl=new ActCtrl();
	/**
	 * Application object cast to Global; it supplies apiUrl and dToken for the submit request.
	 */
	Global global=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_report);
		actCtrl.linearLayout1=(LinearLayout)findViewById(R.id.report_report1_ll);
		actCtrl.linearLayout2=(LinearLayout)findViewById(R.id.report_report2_ll);
		actCtrl.linearLayout3=(LinearLayout)findViewById(R.id.report_report3_ll);
		global=(Global)getApplication();
		Intent intent=getIntent();
		// Id of the item being reported, sent as "id" and included in the vrf signature; it is
		// null if the starting intent has no such extra.
		actData.id=intent.getStringExtra("id");
		initView();
	}
	/**
	 * Reason rows and their check images are bound by matching index 0..9, so relativeLayouts[i]
	 * and imageViews[i] must belong to the same reason; setImg relies on that pairing.
	 */
	private void initView(){
		actCtrl.relativeLayouts[0]=(RelativeLayout)this.findViewById(R.id.report_report1_rl);
		actCtrl.relativeLayouts[1]=(RelativeLayout)this.findViewById(R.id.report_report2_rl);
		actCtrl.relativeLayouts[2]=(RelativeLayout)this.findViewById(R.id.report_report3_rl);
		actCtrl.relativeLayouts[3]=(RelativeLayout)this.findViewById(R.id.report_report4_rl);
		actCtrl.relativeLayouts[4]=(RelativeLayout)this.findViewById(R.id.report_report5_rl);
		actCtrl.relativeLayouts[5]=(RelativeLayout)this.findViewById(R.id.report_report6_rl);
		actCtrl.relativeLayouts[6]=(RelativeLayout)this.findViewById(R.id.report_report7_rl);
		actCtrl.relativeLayouts[7]=(RelativeLayout)this.findViewById(R.id.report_report8_rl);
		actCtrl.relativeLayouts[8]=(RelativeLayout)this.findViewById(R.id.report_report9_rl);
		actCtrl.relativeLayouts[9]=(RelativeLayout)this.findViewById(R.id.report_report10_rl);
		actCtrl.nextReportTv=(TextView)this.findViewById(R.id.report_next_tv);
		actCtrl.backReportRl=(RelativeLayout)this.findViewById(R.id.report_back_rl);
		actCtrl.imageViews[0]=(ImageView)this.findViewById(R.id.report_report1_img);
		actCtrl.imageViews[1]=(ImageView)this.findViewById(R.id.report_report2_img);
		actCtrl.imageViews[2]=(ImageView)this.findViewById(R.id.report_report3_img);
		actCtrl.imageViews[3]=(ImageView)this.findViewById(R.id.report_report4_img);
		actCtrl.imageViews[4]=(ImageView)this.findViewById(R.id.report_report5_img);
		actCtrl.imageViews[5]=(ImageView)this.findViewById(R.id.report_report6_img);
		actCtrl.imageViews[6]=(ImageView)this.findViewById(R.id.report_report7_img);
		actCtrl.imageViews[7]=(ImageView)this.findViewById(R.id.report_report8_img);
		actCtrl.imageViews[8]=(ImageView)this.findViewById(R.id.report_report9_img);
		actCtrl.imageViews[9]=(ImageView)this.findViewById(R.id.report_report10_img);
		actCtrl.submitBtn=(Button)this.findViewById(R.id.report_submit_btn);
		actCtrl.reportEdi=(EditText)this.findViewById(R.id.report_report_edi);
		actCtrl.completeBtn=(Button)this.findViewById(R.id.complete_report_btn);
		actCtrl.count=(TextView)this.findViewById(R.id.report_count_tv);
		// The bound of 10 matches the array sizes in ActCtrl.
		for(int i=0;i<10;i++){
			actCtrl.relativeLayouts[i].setOnClickListener(onClick);
		}
		actCtrl.nextReportTv.setOnClickListener(onClick);
		actCtrl.backReportRl.setOnClickListener(onClick);
		actCtrl.submitBtn.setOnClickListener(onClick);
		actCtrl.reportEdi.addTextChangedListener(textWatcher);
		actCtrl.completeBtn.setOnClickListener(onClick);
	}
	/**
	 * Reason row N maps to setImg(N-1), so the value later sent as "t" is zero-based.
	 */
	private View.OnClickListener onClick=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.report_report1_rl:
				setImg(0);
				break;
			case R.id.report_report2_rl:
				setImg(1);
				break;
			case R.id.report_report3_rl:
				setImg(2);
				break;
			case R.id.report_report4_rl:
				setImg(3);
				break;
			case R.id.report_report5_rl:
				setImg(4);
				break;
			case R.id.report_report6_rl:
				setImg(5);
				break;
			case R.id.report_report7_rl:
				setImg(6);
				break;
			case R.id.report_report8_rl:
				setImg(7);
				break;
			case R.id.report_report9_rl:
				setImg(8);
				break;
			case R.id.report_report10_rl:
				setImg(9);
				break;
			case R.id.report_next_tv:
				// selected starts at -1, so "next" does nothing until a reason has been picked.
				if(actData.selected>=0){
					actCtrl.linearLayout1.setVisibility(View.GONE);
					actCtrl.linearLayout2.setVisibility(View.VISIBLE);
				}	
				break;
			case R.id.report_back_rl:
				finish();
				break;
			case R.id.report_submit_btn:
				// isOrange is set by the text watcher only while the description has text, so an
				// empty description shows a toast instead of sending.
				if(actData.isOrange){
					postARHttp();
				}else{
					Toast.makeText(ReportActivity.this, "请描述举报详情", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.complete_report_btn:
				finish();
				break;
			}
		}
	};
	
	/**
	 * Records the choice and shows only its check mark; for example, setImg(3) shows imageViews[3]
	 * and hides the other nine. The next button turns orange here and is never turned back,
	 * because a choice can be changed but not cleared.
	 */
	private void setImg(int i){
		actData.selected=i;
		actCtrl.nextReportTv.setBackgroundResource(R.drawable.shape_roundrectangle_orangeback);
		for(int j=0;j<10;j++){
			if(j==actData.selected){
				actCtrl.imageViews[j].setVisibility(View.VISIBLE);
			}else{
				actCtrl.imageViews[j].setVisibility(View.GONE);
			}
			
		}
	}
	private TextWatcher textWatcher=new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// count is the number of characters inserted by this edit. A non-zero value means text
			// was typed or replaced, so submit is enabled once. A pure deletion has count 0, and
			// it disables submit only if the field is now empty. For example, deleting the last
			// character gives count=0 and text "", so the button turns gray and isOrange becomes
			// false.
			if(count!=0){
				if(!actData.isOrange){
					actCtrl.submitBtn.setBackgroundResource(R.drawable.shape_roundrectangle_orangeback);
					actData.isOrange=true;
				}
			}else{
				if(actCtrl.reportEdi.getText().toString().equals("")){
					actCtrl.submitBtn.setBackgroundResource(R.drawable.shape_roundrectangle_grayback);
					actData.isOrange=false;
				}	
			}
			// s.length() is the full text length, shown as "n/50" by handler case 3.
			actData.count=s.length();
			sendMessage("changeCount");
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
	};
	/**
	 * Sends a POST with uu, id, t, c and time, plus vrf, which is the MD5 of the same values
	 * joined in that order with the token appended. Any change to a body field must be mirrored in
	 * the vrf string, or the two will disagree.
	 */
	private void postARHttp(){
		final LoadDlg dlg=new LoadDlg(ReportActivity.this,"正在提交");
		RequestParams requestParams = new RequestParams();
		requestParams.addHeader("Accept-Version", "1.0.0");
		requestParams.addBodyParameter("uu", SysUtils.getUUID(ReportActivity.this));
		requestParams.addBodyParameter("id",actData.id);
		requestParams.addBodyParameter("t",actData.selected+"");
		requestParams.addBodyParameter("c",actCtrl.reportEdi.getText().toString());
		// Timestamp in whole seconds since the epoch; the same string goes into both the body and
		// the signature.
		String time=Long.toString(System.currentTimeMillis()/1000);
		requestParams.addBodyParameter("time",time);
		requestParams.addBodyParameter("vrf",SysUtils.md5("uu="+SysUtils.getUUID(ReportActivity.this)
				+"&id="+actData.id+"&t="+actData.selected+"&c="+actCtrl.reportEdi.getText().toString()+"&time="+time
				+"&token="+global.dToken));
		// The request uses a timeout of 12000 ms.
		HttpUtils httpUtils = new HttpUtils(12000);
		httpUtils.send(
				HttpRequest.HttpMethod.POST,
				global.apiUrl+"/a/r",
				requestParams,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {

						// The loading dialog opens when the request starts and is dismissed in
						// both onSuccess and onFailure.
						dlg.show();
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
						// A parse exception or a null result both lead to the generic error dialog
						// below.
						try{
							jdata = gson.fromJson(responseInfo.result, JsonData.class);
						}catch(Exception e){
							jsonError=true;
						}
						
						if(!jsonError&&jdata != null){
							// s == 1 shows the completion panel. Any other status stores the
							// server's e text under the config key "e", and handler case 2 reads
							// it back for the toast, with a default text supplied to the lookup.
							if(jdata.s == 1){
								sendMessage("setARSuccess");
								
							}else{
								ConfUtils.setConfString(ReportActivity.this, "e", jdata.e, null);
								sendMessage("setARFail");
							}
						}else{
							WebDialog webDialog=new WebDialog(ReportActivity.this,"发生未知错误");
							webDialog.show();
						}
						dlg.dismiss();
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						WebDialog webDialog=new WebDialog(ReportActivity.this,"请确认是否已连接网络");
						webDialog.show();
						dlg.dismiss();
					}
				});
	}
	/**
	 * Maps a message name to what code 1, 2 or 3 so that view updates run in handleMessage.
	 */
	private void sendMessage(String msgStr){
		SysUtils.log("sendMessage",msgStr);
		Message msg=new Message();
		if(msgStr.equals("setARSuccess")){
			msg.what=1;
		}else if(msgStr.equals("setARFail")){
			msg.what=2;
		}else if(msgStr.equals("changeCount")){
			msg.what=3;
		}
		handler.sendMessage(msg);
	}
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				// Case 1 replaces the description panel with the completion panel.
				actCtrl.linearLayout3.setVisibility(View.VISIBLE);
				actCtrl.linearLayout2.setVisibility(View.GONE);
				break;
			case 2:
				Toast.makeText(ReportActivity.this, ConfUtils.getConfString(ReportActivity.this, "e", "提交发生未知错误，请重新提交", null), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				actCtrl.count.setText(actData.count+"/50");
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	/**
	 * selected is -1 while no reason is chosen. isOrange tracks both the submit button's colour
	 * and whether submitting is allowed.
	 */
	private class ActData{
		int selected=-1;
		String id=null;
		boolean isOrange=false;
		int count=0;
	}
	private class ActCtrl{
		RelativeLayout[] relativeLayouts=new RelativeLayout[10];
		ImageView[] imageViews=new ImageView[10];
		TextView nextReportTv=null;
		RelativeLayout backReportRl=null;
		LinearLayout linearLayout1=null;
		LinearLayout linearLayout2=null;
		LinearLayout linearLayout3=null;
		Button submitBtn=null;
		EditText reportEdi=null;
		Button completeBtn=null;
		TextView count=null;
	}
}
