/*
 * Lets a signed-in user view and change the avatar and nickname kept in ConfUtils under "ava" and
 * "nick". An avatar change runs as a chain of activity results. A gallery pick (request 1) or a
 * camera shot saved to tx.jpg (request 2) goes to the system crop activity (request 3), whose
 * bitmap is saved as txfile.jpg and posted to the /ava endpoint. The new avatar URI from the
 * server is stored under "ava", and the callback's outcome reaches the UI through a Handler as
 * message 1 or 2. Leaving by the back row or the back key returns result 102 so the caller can
 * re-read the stored profile.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.model.JsonData;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.ImgUtils;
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

import java.io.File;
import java.io.IOException;

public class UserInfoActivity extends Activity{

    /**
     * Application cast to Global in onCreate; its apiUrl is the base of the avatar upload address.
     */
    Global global = null;

    private class ActData{

    }

    /**
     * Views looked up in initView; usable only after setContentView in onCreate.
     */
    private class ActCtrl{
        RelativeLayout backRl = null;
        RoundImageView faceImg = null;
        LinearLayout setFaceLl = null;
        LinearLayout setNickLl = null;
        TextView nickTv = null;
    }

    ActData actData = new ActData();
    ActCtrl actCtrl = new ActCtrl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initView, because findViewById searches the content view
        // set here.
        setContentView(R.layout.activity_userinfo);

        global = (Global)getApplication();

        initView();
        initData();
    }

    private void initView(){
        actCtrl.backRl = (RelativeLayout)findViewById(R.id.userinfo_back_rl);
        actCtrl.faceImg = (RoundImageView)findViewById(R.id.userinfo_face_img);
        actCtrl.setFaceLl = (LinearLayout)findViewById(R.id.userinfo_setface_ll);
        actCtrl.setNickLl = (LinearLayout)findViewById(R.id.userinfo_setname_ll);
        actCtrl.nickTv = (TextView)findViewById(R.id.userinfo_nick_tv);

        actCtrl.backRl.setOnClickListener(onClick);
        actCtrl.setFaceLl.setOnClickListener(onClick);
        actCtrl.setNickLl.setOnClickListener(onClick);
    }

    /**
     * Avatar and nickname are written only when the stored value is non-empty; otherwise the
     * layout's own content stays.
     */
    private void initData(){
        // 设置头像
        if(!StringUtils.isNullOrEmpty(ConfUtils.getConfString(this, "ava", null, null))){
            ImageLoader.getInstance().displayImage(ConfUtils.getConfString(this, "ava", null, null), actCtrl.faceImg);
        }
        // 设置昵称
        if(!StringUtils.isNullOrEmpty(ConfUtils.getConfString(this, "nick", null, null))){
            actCtrl.nickTv.setText(ConfUtils.getConfString(this, "nick", null, null));
        }
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                // Returns result 102 with the launching Intent so the caller's 102 branch re-reads
                // the stored profile.
                case R.id.userinfo_back_rl:
                    Intent backIntent = getIntent();
                    setResult(102, backIntent);
                    finish();
                    break;
                case R.id.userinfo_setface_ll:
                    // The negative button opens the gallery and the positive one the camera. Each
                    // dismisses the dialog first, and their results come back to onActivityResult
                    // as request codes 1 and 2.
                    new AlertDialog.Builder(UserInfoActivity.this).setTitle("设置头像...")
                            .setNegativeButton("相册", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    Intent intent = new Intent(Intent.ACTION_PICK,null);
                                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                    startActivityForResult(intent, 1);
                                }
                            }).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full photo to tx.jpg in the app image
                            // directory, the same path that request 2 checks before cropping.
                            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SysUtils.GetAppImgDir(), "tx.jpg")));
                            startActivityForResult(intentCamera, 2);
                        }
                    }).show();
                    break;
                case R.id.userinfo_setname_ll:
                    // Nickname edits come back as request 101, after which the stored nick is
                    // shown.
                    Intent setNickIntent = new Intent(UserInfoActivity.this, SetNameActivity.class);
                    startActivityForResult(setNickIntent, 101);
                    break;
            }
        }
    };

    /**
     * 裁剪图片方法实现
     * @param uri 要裁剪的图片
     */

    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        // return-data true makes the crop result carry the Bitmap in its extras under "data",
        // which setPicToView reads after request code 3.
        intent.putExtra("return-data", true);

        startActivityForResult(intent, 3);
    }

    /**
     * 保存裁剪之后的图片数据
     * @param picdata 裁剪返回的数据
     */
    private void setPicToView(Intent picdata) {
        // Without extras nothing is saved or uploaded.
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            try {
                // The bitmap is written to txfile.jpg first because the upload sends a File, not
                // the Bitmap. A write failure shows an error and returns before any request is
                // made.
                ImgUtils.SaveImgBitmap(photo, SysUtils.GetAppImgDir() + "/txfile.jpg");
            } catch (IOException e) {
                e.printStackTrace();
                SysUtils.ShowMsg(UserInfoActivity.this, "头像设置遇到未知错误");
                return;
            }
            // 上传头像
            RequestParams params = new RequestParams();
            params.addHeader("Accept-Version", "1.0.0");
            params.addBodyParameter("u", ConfUtils.getConfString(this, "u", null, null));
            // time is in whole seconds; for example, 1234567 ms becomes "1234".
            String timeStr = Long.toString(System.currentTimeMillis() / 1000);
            params.addBodyParameter("time", timeStr);
            // vrf is the MD5 of "u=<u>&time=<time>&token=<token>" built from stored values. For
            // example, u "7", time "1234" and token "t" hash the text "u=7&time=1234&token=t".
            params.addBodyParameter("vrf", SysUtils.md5("u=" + ConfUtils.getConfString(this, "u", null, null) + "&time=" + timeStr + "&token="
                    + ConfUtils.getConfString(this, "token", null, "DEFAULT_TOKEN_PLACEHOLDER")));
            params.addBodyParameter("f", new File(SysUtils.GetAppImgDir() + "/txfile.jpg"));
            // Client built with a 12000 ms timeout.
            HttpUtils http = new HttpUtils(12000);
            http.send(HttpRequest.HttpMethod.POST, global.apiUrl + "/ava", params, new RequestCallBack<String>() {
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
                    boolean error = false;//json解析是否出错
                    Gson gson = new Gson();
                    try{
                        jdata = gson.fromJson(responseInfo.result, JsonData.class);
                    }catch (Exception e){
                        error = true;
                    }
                    // A parse exception or a null result counts as failure. Success needs s equal
                    // to 1, and the returned ava URI then replaces the stored one before message 1
                    // is sent.
                    if(!error && jdata != null){
                        if(jdata.s==1){
                            ConfUtils.setConfString(UserInfoActivity.this, "ava", jdata.ava, null);
                            sendMessage("faceSuccess");
                        }else{
                            sendMessage("faceFail");
                        }
                    }else{
                        sendMessage("faceFail");
                    }
                }


                @Override
                public void onFailure(HttpException error, String msg) {
                    // The network error dialog is skipped once the activity is finishing, since a
                    // dialog needs a live window.
                    if (!isFinishing()) {
                        WebDialog webDialog=new WebDialog(UserInfoActivity.this, "请确认是否已连接网络");
                        webDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Maps "faceSuccess" to what 1 and "faceFail" to 2; any other string leaves what at 0, which
     * handleMessage ignores.
     */
    private void sendMessage(String msgStr){
        SysUtils.log("sendMessage", msgStr);
        Message msg = new Message();
        if(msgStr.equals("faceSuccess"))
            msg.what = 1;
        else if(msgStr.equals("faceFail"))
            msg.what = 2;
        handler.sendMessage(msg);
    }

    /**
     * Created on the activity's thread, so handleMessage runs on that thread's Looper, where the
     * avatar view and the toast are updated.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 头像上传成功
                    ImageLoader.getInstance().displayImage(ConfUtils.getConfString(UserInfoActivity.this, "ava", null, null), actCtrl.faceImg);
                    break;
                case 2: // 头像上传失败
                    // The toast text comes from stored key "e", or "发生未知错误" when that key is
                    // absent.
                    Toast.makeText(UserInfoActivity.this, ConfUtils.getConfString(UserInfoActivity.this, "e", "发生未知错误", null), Toast.LENGTH_SHORT).show();
                    break;
                default: break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 101 && resultCode == 101){
            actCtrl.nickTv.setText(ConfUtils.getConfString(this, "nick", "未设置", null));
        }
        switch (requestCode) {
            case 1:
                // A cancelled pick returns null data and is ignored.
                if (data != null) {
                    startPhotoZoom(data.getData());
                }
                break;
            case 2:
                File temp = new File(SysUtils.GetAppImgDir() + "/tx.jpg");
                // Both RESULT_OK and the file's presence are checked, because the camera hands
                // back its image only through the tx.jpg file.
                if(resultCode == RESULT_OK && temp.exists()){
                    startPhotoZoom(Uri.fromFile(temp));
                }
                break;
            case 3:
                if (data != null) {
                    setPicToView(data);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            Intent backIntent = getIntent();
            setResult(102, backIntent);
            finish();
            ret = true;
        }else{
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics session is paired: onResume and onPause each notify MobclickAgent.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
