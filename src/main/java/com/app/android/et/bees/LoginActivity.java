/*
 * Lets the user sign in with a phone number and password, then hands the outcome back to the
 * screen that opened it. onCreate binds the views, and two text watchers track whether each field
 * holds text, enabling the login button only when both do. Pressing login checks the phone format,
 * then postSiwpHttp posts a signed form. Its callback stores the returned account fields through
 * ConfUtils and routes success or failure through sendMessage to the handler. The handler either
 * sets result code 101 and finishes, or shows the server's error text and clears one of the
 * fields.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.model.JsonData;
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

public class LoginActivity extends Activity{
    //成员声明
    private class ActCtrl {
        /**
         * View references filled in by initView; they stay null until onCreate has run
         * setContentView and then initView.
         */
        RelativeLayout loginBackRl = null;
        EditText loginPhoneEdi = null;
        EditText loginPasswordEdi = null;
        ImageView loginClearPhoneImg = null;
        ImageView loginClearPassImg = null;
        TextView loginLoginTv = null;
        TextView loginRegisterTv = null;
    }
    /**
     * isOrange1 and isOrange2 record whether the phone and password fields hold text; the login
     * button turns orange and clickable only when the second of the two becomes true.
     */
    private class ActData {
        boolean isOrange1 = false;
        boolean isOrange2 = false;
    }
    //参数声明
    Global global = null;
    ActData actData = new ActData();
    ActCtrl actCtrl = new ActCtrl();

    //Activity加载
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The application object is cast to Global, which supplies the apiUrl, dToken and
        // loginState used by the login request.
        global = (Global)getApplication();
        // Must follow setContentView, otherwise every findViewById in initView returns null.
        initView();
    }

    //findIdById
    private void initView(){
        actCtrl.loginBackRl = (RelativeLayout)findViewById(R.id.login_back_rl);
        actCtrl.loginPhoneEdi = (EditText)findViewById(R.id.login_phone_edi);
        actCtrl.loginPasswordEdi = (EditText)findViewById(R.id.login_password_edi);
        actCtrl.loginClearPhoneImg = (ImageView)findViewById(R.id.login_clearphone_img);
        actCtrl.loginClearPassImg = (ImageView)findViewById(R.id.login_clearpassword_img);
        actCtrl.loginLoginTv = (TextView)findViewById(R.id.login_login_tv);
        actCtrl.loginRegisterTv = (TextView)findViewById(R.id.login_register_tv);

        actCtrl.loginBackRl.setOnClickListener(onClick);
        actCtrl.loginPhoneEdi.addTextChangedListener(textWatcher);
        actCtrl.loginPasswordEdi.addTextChangedListener(textWatcher1);
        actCtrl.loginClearPhoneImg.setOnClickListener(onClick);
        actCtrl.loginClearPassImg.setOnClickListener(onClick);
        actCtrl.loginLoginTv.setOnClickListener(onClick);
        actCtrl.loginRegisterTv.setOnClickListener(onClick);
    }

    //Click
    private View.OnClickListener onClick = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // One listener serves all five views and dispatches on the clicked view's id.
            switch(v.getId()){
                case R.id.login_back_rl:{
                    finish();
                }break;
                case R.id.login_clearphone_img:{
                    actCtrl.loginPhoneEdi.setText("");
                }break;
                case R.id.login_clearpassword_img:{
                    actCtrl.loginPasswordEdi.setText("");
                }break;
                case R.id.login_login_tv:{
                    // The phone format is checked locally so a malformed number never triggers a
                    // request; an error dialog is shown instead.
                    if(SysUtils.isPhoneNum(actCtrl.loginPhoneEdi.getText().toString())){
                        postSiwpHttp();
                    }else{
                        WebDialog webDialog = new WebDialog(LoginActivity.this,"请输入正确格式的手机号");
                        webDialog.show();
                    }
                }break;
                case R.id.login_register_tv:{
                    Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
                    startActivity(intent);
                    // Finishing here takes the login screen off the back stack, so Back from
                    // registration does not return to it.
                    finish();
                }break;
            }
        }
    };

    //TextWatch
    private TextWatcher textWatcher = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s,int start,int count,int after){
        }

        @Override
        public void onTextChanged(CharSequence s,int start,int before,int count){
            // count is the number of characters just inserted, so 0 means a deletion. Typing "1"
            // into an empty phone field gives count 1: the flag goes true, the clear icon shows,
            // and if the password flag is already true the button turns orange and clickable.
            // Later insertions skip this block because the flag is already set.
            if(count != 0){
                if(!actData.isOrange1){
                    actData.isOrange1 = true;
                    actCtrl.loginClearPhoneImg.setVisibility(View.VISIBLE);
                    if(actData.isOrange2){
                        actCtrl.loginLoginTv.setBackgroundResource(R.drawable.shape_roundrectangle_orangeback);
                        actCtrl.loginLoginTv.setClickable(true);
                    }
                }
            }else{
                // A deletion resets state only once the field is fully empty; deleting one digit
                // of "138" leaves the button and the clear icon as they were.
                if(actCtrl.loginPhoneEdi.getText().toString().equals("")){
                    actCtrl.loginLoginTv.setBackgroundResource(R.drawable.shape_roundrectangle_grayback);
                    actCtrl.loginLoginTv.setClickable(false);
                    actData.isOrange1 = false;
                    actCtrl.loginClearPhoneImg.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s){

        }
    };

    //TextWatch1
    private TextWatcher textWatcher1 = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s,int start,int count,int after){
        }

        @Override
        public void onTextChanged(CharSequence s,int start,int before,int count){
            // Same logic as the phone watcher, but for the password field, using isOrange2 and the
            // password clear icon.
            if(count != 0){
                if(!actData.isOrange2){
                    actData.isOrange2 = true;
                    actCtrl.loginClearPassImg.setVisibility(View.VISIBLE);
                    if(actData.isOrange1){
                        actCtrl.loginLoginTv.setBackgroundResource(R.drawable.shape_roundrectangle_orangeback);
                        actCtrl.loginLoginTv.setClickable(true);
                    }
                }
            }else{
                if(actCtrl.loginPasswordEdi.getText().toString().equals("")){
                    actCtrl.loginLoginTv.setBackgroundResource(R.drawable.shape_roundrectangle_grayback);
                    actCtrl.loginLoginTv.setClickable(false);
                    actData.isOrange2 = false;
                    actCtrl.loginClearPassImg.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s){

        }
    };

    //登陆
    public void postSiwpHttp(){
        //创建要传入的参数实例
        RequestParams params = new RequestParams();
        //设置Header
        params.addHeader("Accept-Version", "1.0.0");
        //设置参数
        params.addBodyParameter("m", actCtrl.loginPhoneEdi.getText().toString());
        // Only the MD5 hash of the password is sent, as p.
        params.addBodyParameter("p", SysUtils.md5(actCtrl.loginPasswordEdi.getText().toString()));
        params.addBodyParameter("d","1");
        params.addBodyParameter("uu", SysUtils.getUUID(this));
        // Unix time in whole seconds, sent as time and also folded into vrf.
        String time = Long.toString(System.currentTimeMillis()/1000);
        params.addBodyParameter("time",time);
        // vrf is the MD5 of the same values joined as a query string in fixed order (m, p, d, uu,
        // time), with global.dToken appended as token; any change to a parameter above must be
        // made here too, or vrf will no longer match the values sent.
        String vrf = SysUtils.md5("m=" + actCtrl.loginPhoneEdi.getText().toString() + "&p=" + SysUtils.md5(actCtrl.loginPasswordEdi.getText().toString()) + "&d=1&uu=" + SysUtils.getUUID(this) + "&time=" + time + "&token="+ global.dToken);
        params.addBodyParameter("vrf",vrf);
        //创建请求对象
        HttpUtils http = new HttpUtils(12000); //设置超时时间
        //发送post请求
        http.send(HttpRequest.HttpMethod.POST,global.apiUrl + "/siwp",params, new RequestCallBack<String>() {
            //请求开始
            @Override
            public void onStart(){
            }

            //请求中
            @Override
            public void onLoading(long total,long current,boolean isUploading){
            }

            //请求成功
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo){               //在onSuccess()方法中可以接收到服务器端发送回来的数据，以便后续操作
                JsonData jdata = null;
                Gson gson = new Gson();
                boolean error = false;
                // Malformed JSON makes Gson throw, and an empty body makes it return null; both
                // cases end in the generic error dialog.
                try {
                    jdata = gson.fromJson(responseInfo.result, JsonData.class);
                } catch (Exception e) {
                    error = true;
                }
                if(!error && jdata != null){
                    // s == 1 marks success: loginState is set to 1 and u, at (stored under token),
                    // lpk, nick and ava are written to the config store before the handler is
                    // notified.
                    if(jdata.s == 1){
                        global.loginState = 1;
                        ConfUtils.setConfString(LoginActivity.this,"u",jdata.u,null);
                        ConfUtils.setConfString(LoginActivity.this,"token",jdata.at,"DEFAULT_TOKEN_PLACEHOLDER");
                        ConfUtils.setConfString(LoginActivity.this,"lpk",jdata.lpk,"DEFAULT_TOKEN_PLACEHOLDER");
                        ConfUtils.setConfString(LoginActivity.this,"nick",jdata.nick,null);
                        ConfUtils.setConfString(LoginActivity.this,"ava",jdata.ava,null);
                        sendMessage("loginSuccess");
                    }else{
                        // The server's error text is stored under e so the handler can read it
                        // back for the toast and to choose which field to clear.
                        ConfUtils.setConfString(LoginActivity.this,"e",jdata.e,null);
                        sendMessage("loginFail");
                    }
                }else{
                    WebDialog webDialog = new WebDialog(LoginActivity.this,"发生未知错误");
                    webDialog.show();
                }
            }

            //请求失败
            @Override
            public void onFailure(HttpException e,String message){
                // Called when the request itself fails (no connection, timeout after 12 seconds),
                // not when the server rejects the login.
                WebDialog webDialog = new WebDialog(LoginActivity.this,"请确认是否已连接网络");
                webDialog.show();
            }
        });
    }

    //Message
    private void sendMessage(String msgStr) {
        SysUtils.log("sendMessage",msgStr);
        Message msg = new Message();
        // Any other string leaves what at 0, which no handler case matches.
        if (msgStr.equals("loginSuccess")) {
            msg.what = 1;
        }else if(msgStr.equals("loginFail")){
            msg.what = 2;
        }
        // The handler is created as a field while the activity is constructed on the main thread,
        // so handleMessage runs on that thread and may touch views.
        handler.sendMessage(msg);
    }

    //handleMessage
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    Intent intent = getIntent();
                    // Result code 101 and the launching intent go back to the activity that
                    // started this one for a result.
                    setResult(101,intent);
                    finish();
                }
                break;
                case 2: {
                    Toast.makeText(LoginActivity.this, ConfUtils.getConfString(LoginActivity.this,"e",null,null),Toast.LENGTH_SHORT).show();
                    // The stored error text decides which field is cleared: the wrong-password
                    // message clears the password, and any other message clears the phone number.
                    if(ConfUtils.getConfString(LoginActivity.this,"e",null,null).equals("密码有误")){
                        actCtrl.loginPasswordEdi.setText("");
                    }else{
                        actCtrl.loginPhoneEdi.setText("");
                    }
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    //友盟统计
    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking; the onResume and onPause calls must stay paired.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
