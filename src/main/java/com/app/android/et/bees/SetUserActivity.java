/*
 * Lets the user change the profile avatar and nickname and send each change to the server. Tapping
 * the avatar offers gallery or camera; onActivityResult sends either image to a square crop, and
 * setPicToView saves the 150x150 result and uploads it to /ava. The nickname field's TextWatcher
 * enables the OK button only while it holds text, and postNickHttp posts it to /nick. Both
 * requests sign their fields with an md5 that includes the stored token, and on success they go
 * through sendMessage to the Handler, which refreshes the avatar or closes the screen.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.model.JsonData;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.ImgUtils;
import com.app.android.et.bees.utils.RoundImageView;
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

import java.io.File;
import java.io.IOException;

public class SetUserActivity extends Activity{

	private class ActData
	{
		/**
		 * True while the OK button shows the orange, clickable style. It lets the watcher restyle
		 * the button only when the state actually flips, not on every keystroke.
		 */
		boolean isOrange=false;
	}

	private class ActCtrl
	{
		RoundImageView setUserFaceImg=null;
		EditText setUserNameEdi=null;
		TextView setUserOkTv=null;
		ImageView setClearNameImg=null;
		RelativeLayout setBackRl=null;
	}

	Global global=null;
	ActData actData=new ActData();
	ActCtrl actCtrl=new ActCtrl();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setuser);
		global = (Global)getApplication();
		initView();
		
	}

	private void initView() {
		actCtrl.setUserFaceImg=(RoundImageView) findViewById(R.id.set_userface_img);
		actCtrl.setUserNameEdi=(EditText) findViewById(R.id.set_name_edi);
		actCtrl.setUserOkTv=(TextView) findViewById(R.id.set_ok_tv);
		actCtrl.setClearNameImg=(ImageView) findViewById(R.id.set_clearname_img);
		actCtrl.setBackRl=(RelativeLayout) findViewById(R.id.set_back_rl);
		actCtrl.setUserFaceImg.setOnClickListener(onClick);
		actCtrl.setUserNameEdi.addTextChangedListener(textWatcher);
		actCtrl.setUserOkTv.setOnClickListener(onClick);
		// OK starts disabled because the field is presumably empty; textWatcher enables it once
		// text is inserted.
		actCtrl.setUserOkTv.setClickable(false);
		actCtrl.setClearNameImg.setOnClickListener(onClick);
		actCtrl.setBackRl.setOnClickListener(onClick);
		
	}
	
	private View.OnClickListener onClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.set_userface_img:
				
				new AlertDialog.Builder(SetUserActivity.this)
				.setTitle("设置头像...")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent=new Intent(Intent.ACTION_PICK,null);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
								"image/*");
						// 1: picked from gallery
						startActivityForResult(intent,1);
					}
				})
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes its full image to tx.jpg instead of returning it.
						// Request 2 in onActivityResult therefore looks for that file rather than
						// reading the result Intent.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(SysUtils.GetAppImgDir(), "tx.jpg")));
						// 2: taken with camera
						startActivityForResult(intent, 2);
					}
				})
				.show();
				break;
				
			case R.id.set_ok_tv:
				postNickHttp();				
				break;
			case R.id.set_clearname_img:
				// Setting an empty text fires onTextChanged with count 0 and an empty field, so
				// this also greys and disables OK and hides the clear icon.
				actCtrl.setUserNameEdi.setText("");				
				break;
			case R.id.set_back_rl:
				finish();
				break;
			default:
				break;
			}			
		}
	};
	
	private TextWatcher textWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// count is the number of characters just inserted. Typing "a" gives count 1 and turns
			// the button orange. A deletion gives count 0, and the button only reverts when the
			// field is then empty, e.g. deleting the last "a".
			if(count!=0){
				if(!actData.isOrange)
				{
					actCtrl.setUserOkTv.setBackgroundResource(R.drawable.shape_roundrectangle_orangeback);
					actCtrl.setClearNameImg.setVisibility(View.VISIBLE);
					actCtrl.setUserOkTv.setClickable(true);
					actData.isOrange=true;
				}
				
			}else {
				if(actCtrl.setUserNameEdi.getText().toString().equals(""))
				{
					actCtrl.setUserOkTv.setBackgroundResource(R.drawable.shape_roundrectangle_grayback);
					actData.isOrange=false;
					actCtrl.setUserOkTv.setClickable(false);
					actCtrl.setClearNameImg.setVisibility(View.GONE);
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
	 * Asks an external crop activity for a 1:1 region scaled to 150x150. Because return-data is
	 * true, the bitmap comes back in the result Intent's "data" extra, which setPicToView reads
	 * under request 3.
	 */
	public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        // 3: cropped result
        startActivityForResult(intent, 3);
      

    }
	
	/**
	 * Does nothing when the crop result carries no extras. Otherwise it writes the bitmap to
	 * txfile.jpg and uploads that file, and a save failure shows a message and skips the upload.
	 */
	private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            
            try {
				ImgUtils.SaveImgBitmap(photo,SysUtils.GetAppImgDir()+"/txfile.jpg");
			} catch (IOException e) {
				e.printStackTrace();
				SysUtils.ShowMsg(this,"头像设置遇到未知错误");
				return;
			}			
			RequestParams params = new RequestParams();
			params.addHeader("Accept-Version", "1.0.0");
			params.addBodyParameter("u",ConfUtils.getConfString(this,"u",null,null));
			// Unix time in seconds, e.g. 12345678 ms becomes "12345". The same string goes into
			// both the time field and the signed text, so the two must match.
			String time=Long.toString(System.currentTimeMillis() / 1000L);
			params.addBodyParameter("time",time);
			// vrf is the md5 of "u=<u>&time=<time>&token=<token>", built from the same stored
			// values sent as fields. Changing the field order or set here without matching the
			// server breaks verification.
			params.addBodyParameter("vrf",SysUtils.md5("u=" + ConfUtils.getConfString(this, "u", null, null)
					+ "&time=" + time +
					"&token=" + ConfUtils.getConfString(this, "token", null, "DEFAULT_TOKEN_PLACEHOLDER")));
			params.addBodyParameter("f",new File(SysUtils.GetAppImgDir()+"/txfile.jpg"));
			// 12000 is the request timeout in milliseconds.
			HttpUtils http = new HttpUtils(12000);
			http.send(HttpRequest.HttpMethod.POST, global.apiUrl+ "/ava", params, new RequestCallBack<String>() {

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
					// A response that fails to parse, or has s other than 1, is silently ignored
					// for the avatar.
					if (!error && jdata != null) {
						if (jdata.s == 1) {
							// The server's avatar URL is stored under "ava"; the handler reads it
							// back from there to display it.
							ConfUtils.setConfString(SetUserActivity.this, "ava", jdata.ava , null);
							sendMessage("faceSuccess");
						}
					}				


				}
				@Override
				public void onFailure(HttpException e, String s) {
					// Skips the dialog when the activity is already finishing, since the upload
					// can complete after the user has left.
					if (!isFinishing()) {
						WebDialog webDialog=new WebDialog(SetUserActivity.this,"请确认是否已连接网络");
						webDialog.show();
					}
				}
			});

        }
    }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		// Gallery result: the picked image Uri goes to the cropper, and a null Intent (no pick)
		// does nothing.
		case 1:
			if(data!=null)
			{
				startPhotoZoom(data.getData());
			}
			break;
		case 2:
			File temp = new File(SysUtils.GetAppImgDir() + "/tx.jpg");
            if (resultCode == RESULT_OK && temp.exists())
            {
                startPhotoZoom(Uri.fromFile(temp));
            }
			break;
		// Crop result: a null Intent means nothing was returned, so nothing is uploaded.
		case 3:
			
			if(data!=null)
			{
				setPicToView(data);
			}			
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Sends the current field text as the new nickname. OK is only clickable when the field holds
	 * text.
	 */
	private void postNickHttp() {
		RequestParams params = new RequestParams();
		params.addHeader("Accept-Version", "1.0.0");
		params.addBodyParameter("u",ConfUtils.getConfString(this,"u",null,null));
		params.addBodyParameter("v",actCtrl.setUserNameEdi.getText().toString());
		String time=Long.toString(System.currentTimeMillis() / 1000L);
		params.addBodyParameter("time",time);
		// Signed text adds &v=<nickname> between u and time. It reads the field again, so it
		// matches the v field only if the text is unchanged in between.
		params.addBodyParameter("vrf",SysUtils.md5("u=" + ConfUtils.getConfString(this, "u", null, null)
				+ "&v=" + actCtrl.setUserNameEdi.getText().toString()
				+ "&time=" + time +
				"&token=" + ConfUtils.getConfString(this, "token", null, "DEFAULT_TOKEN_PLACEHOLDER")));
		HttpUtils http = new HttpUtils(12000);
		http.send(HttpRequest.HttpMethod.POST, global.apiUrl+ "/nick", params, new RequestCallBack<String>() {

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
						// The nickname is stored locally only after the server accepts it. On s
						// not equal to 1, the server's error text e is toasted instead.
						ConfUtils.setConfString(SetUserActivity.this, "nick", actCtrl.setUserNameEdi.getText().toString() , null);
						sendMessage("nickSuccess");
					}else{
						Toast.makeText(SetUserActivity.this, jdata.e, Toast.LENGTH_SHORT).show();
					}
				}				


			}
			@Override
			public void onFailure(HttpException e, String s) {
				WebDialog webDialog=new WebDialog(SetUserActivity.this,"请确认是否已连接网络");
				webDialog.show();
			}
		});
	}
	

	/**
	 * Maps a status string to a message code: faceSuccess is 1 and nickSuccess is 2. Any other
	 * string leaves what at 0, which the handler ignores.
	 */
	private void sendMessage(String msgStr) {
		SysUtils.log("sendMessage",msgStr);
		Message msg=new Message();
		if(msgStr.equals("faceSuccess"))
		{
			msg.what=1;
		}else if(msgStr.equals("nickSuccess"))
		{
			msg.what=2;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Created as a field on the UI thread, so its messages run on that thread where the views can
	 * be touched.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ImageLoader.getInstance().displayImage(ConfUtils.getConfString(SetUserActivity.this, "ava", null, null),actCtrl.setUserFaceImg);
				break;
			case 2:
				Toast.makeText(SetUserActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
				Intent intent=getIntent();
				Bundle b=intent.getExtras();
				// When the caller passed extra tz equal to 1, result code 102 is returned with the
				// original Intent. Otherwise the caller gets no explicit result.
				if(b.getInt("tz")==1){
					SetUserActivity.this.setResult(102,intent);
				}
				SetUserActivity.this.finish();
				break;

			}
			super.handleMessage(msg);
		}

	};

	/**
	 * The Back key returns the same tz-based result as a successful nickname change. The on-screen
	 * back layout only calls finish() without setting a result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rval=true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Intent intent=getIntent();
				Bundle b=intent.getExtras();
				if(b.getInt("tz")==1){
					SetUserActivity.this.setResult(102,intent);
				}
				SetUserActivity.this.finish();
				break;
			default:
				rval=super.onKeyDown(keyCode, event);
				break;
		}
		return rval;
	}
	


}
