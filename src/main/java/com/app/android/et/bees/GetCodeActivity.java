/*
 * Finishes a phone-number registration: the phone number arrives in the launching intent, the user
 * types the received code and a new password, and the pair is posted to the "/su" endpoint, after
 * which the activity returns result 101. Every screen change goes through one main-thread handler,
 * and sendMessage maps event names to message codes 1 to 6. A background thread drives a 90-second
 * countdown that keeps the resend link disabled. A resend posts to "/code" and, on success, starts
 * the countdown again. Two text watchers share the flags in ActData, so submit turns orange and
 * clickable once both fields have received text and turns gray again when either field is emptied.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class GetCodeActivity extends Activity {

    /**
     * Cast from getApplication() in onCreate. It supplies the API base URL, the token mixed into
     * each request hash, and the login state set when registration succeeds.
     */
    Global global = null;

    //对应于此activity的控件操作的私有类
    private class ActCtrl {
        RelativeLayout getCodeBackRl = null;
        EditText getCodeCodeEdi = null;
        EditText getCodePassEdi = null;
        ImageView getCodeClearPasswordImg = null;
        ImageView getCodeClearCodeImg = null;
        TextView getCodeSubmitTv = null;
        TextView getCodeTv = null;
        TextView getCodePromTv = null;

        /**
         * Non-null only while a countdown runs. It is set and cleared only inside the handler on
         * the main thread, which is why handler case 2 can use it as a guard.
         */
        Thread thread = null;//用于修改重新获取状态的线程
    }

    ActData actData = new ActData();

    //对应于此activity的数据的私有类
    private class ActData {
        boolean isOrange1 = false;//用于判断验证码栏是否有内容
        boolean isOrange2 = false;//用于判断密码栏是否有内容
        String phone = null;//手机号码
        /**
         * Volatile because the countdown thread decrements it while the handler reads it on the
         * main thread to build the resend label.
         */
        volatile int countdown = 0;//用于设置重新获取的修改
    }

    //此activity的控件操作对象
    ActCtrl actCtrl = new ActCtrl();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getcode);

        global = (Global) getApplication();

        //获取前面传过来的手机号码
        Intent intent = getIntent();
        // The same value feeds the prompt text and parameter m of both requests.
        actData.phone = intent.getStringExtra("phone");

        //初始化控件
        initView();

    }

    //初始化此activity所有的控件
    private void initView() {
        actCtrl.getCodeBackRl = (RelativeLayout) findViewById(R.id.getcode_back_rl);
        actCtrl.getCodeCodeEdi = (EditText) findViewById(R.id.getcode_getcode_edi);
        actCtrl.getCodePassEdi = (EditText) findViewById(R.id.getcode_password_edi);
        actCtrl.getCodeClearPasswordImg = (ImageView) findViewById(R.id.getcode_clearpassword_img);
        actCtrl.getCodeClearCodeImg = (ImageView) findViewById(R.id.getcode_clearcode_img);
        actCtrl.getCodeSubmitTv = (TextView) findViewById(R.id.getcode_submit_tv);
        actCtrl.getCodeTv = (TextView) findViewById(R.id.getcode_getcode_tv);
        actCtrl.getCodePromTv = (TextView) findViewById(R.id.getcode_prompt_tv);
        // After the prompt is set, the countdown is started by queuing the same getCodeSuccess
        // message that a successful resend produces. The handler runs it only after onCreate
        // returns, because sendMessage only enqueues.
        actCtrl.getCodePromTv.setText("已向手机" + actData.phone + "发送验证码");
        //启动重新获取的倒计时并设置重新获取不可用
        sendMessage("getCodeSuccess");
        //设置监听事件
        actCtrl.getCodeBackRl.setOnClickListener(onClick);
        actCtrl.getCodeCodeEdi.addTextChangedListener(textWatcher);
        actCtrl.getCodePassEdi.addTextChangedListener(textWatcher1);
        actCtrl.getCodeClearPasswordImg.setOnClickListener(onClick);
        actCtrl.getCodeClearCodeImg.setOnClickListener(onClick);
        actCtrl.getCodeSubmitTv.setOnClickListener(onClick);
        // Must come after setOnClickListener, which makes a view clickable. Submit starts disabled
        // until both text watchers have seen input.
        actCtrl.getCodeSubmitTv.setClickable(false);
        // setOnClickListener leaves the resend link clickable here. It is first disabled when the
        // countdown thread's first tick (message 3) is handled.
        actCtrl.getCodeTv.setOnClickListener(onClick);
    }

    /**
     * Built during activity construction on the main thread with the no-argument constructor, so
     * it is bound to that looper, and every case below runs there, including those posted from the
     * countdown thread. Codes: 1 register success, 2 start countdown, 3 tick, 4 countdown end, 5
     * register failure, 6 code request failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //注册成功时返回结果并关闭此界面
                    global.loginState = 1;
                    Intent intent = getIntent();
                    // Hands the activity's own launching intent back as the result data with code
                    // 101, so the caller gets back the same extras, including phone.
                    setResult(101, intent);
                    finish();
                    break;
                case 2:
                    //对获取验证码后的的界面处理部分，倒计时已在进行时不再另起线程
                    if (actCtrl.thread != null) break;
                    // Trace: countdown starts at 90. Each pass posts a tick, sleeps one second,
                    // then decrements, so the label reads 90, 89 … 1 before the loop ends at 0 and
                    // posts message 4. An interrupt only cuts that one second short, and the loop
                    // keeps counting.
                    actCtrl.thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            actData.countdown = 90;
                            //实现90秒的倒计时
                            while (actData.countdown > 0) {
                                try {
                                    sendMessage("startThread");
                                    Thread.sleep(1000);//表示1秒
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                actData.countdown--;
                            }
                            //重新获取显示
                            if (actData.countdown == 0) {
                                sendMessage("stopThread");
                            }
                        }
                        //子线程向主线程发消息
                        private void sendMessage(String msgStr) {
                            SysUtils.log("sendMessage", msgStr);
                            Message msg = new Message();
                            if (msgStr.equals("startThread")) {
                                msg.what = 3;
                            } else if (msgStr.equals("stopThread")) {
                                msg.what = 4;
                            }
                            handler.sendMessage(msg);
                        }
                    });
                    actCtrl.thread.start();
                    break;
                case 3:
                    //重新获取显示
                    actCtrl.getCodeTv.setText("重新获取(" + actData.countdown + ")");
                    actCtrl.getCodeTv.setClickable(false);
                    break;
                case 4:
                    actCtrl.getCodeTv.setText("重新获取");
                    actCtrl.getCodeTv.setClickable(true);
                    // Clearing the reference lets the next getCodeSuccess start a fresh countdown
                    // thread.
                    actCtrl.thread = null;
                    break;
                case 5:
                    // Registration was rejected. Clearing both fields also grays out submit
                    // through the text watchers, and the toast shows the text that the request
                    // callback stored under key "e".
                    actCtrl.getCodeCodeEdi.setText("");
                    actCtrl.getCodePassEdi.setText("");
                    Toast.makeText(GetCodeActivity.this, ConfUtils.getConfString(GetCodeActivity.this, "e", "发生未知错误", null), Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    // Code request was rejected. The toast is the same as in case 5, but the typed
                    // fields are kept.
                    Toast.makeText(GetCodeActivity.this, ConfUtils.getConfString(GetCodeActivity.this, "e", "发生未知错误", null), Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        //对验证码栏是否有输入进行相应的样式进行相应的调整
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count is the number of characters just inserted, so a nonzero value means text was
            // added, and the flag makes the first insertion the only one that changes the views.
            // Example: with the password field already filled (isOrange2 true), typing "1" here
            // sets isOrange1 and turns submit orange and clickable.
            if (count != 0) {
                if (!actData.isOrange1) {
                    actData.isOrange1 = true;
                    actCtrl.getCodeClearCodeImg.setVisibility(View.VISIBLE);
                    if (actData.isOrange2) {
                        actCtrl.getCodeSubmitTv.setBackgroundResource(R.drawable.shape_roundrectangle_orangeback);
                        actCtrl.getCodeSubmitTv.setClickable(true);
                    }
                }
            } else {
                // A deletion resets the state only once the field is actually empty. For example,
                // deleting one of two digits leaves submit enabled.
                if (actCtrl.getCodeCodeEdi.getText().toString().equals("")) {
                    actCtrl.getCodeSubmitTv.setBackgroundResource(R.drawable.shape_roundrectangle_grayback);
                    actCtrl.getCodeSubmitTv.setClickable(false);
                    actData.isOrange1 = false;
                    actCtrl.getCodeClearCodeImg.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextWatcher textWatcher1 = new TextWatcher() {
        //对密码栏是否有输入进行相应的样式进行相应的调整
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Mirror of the code-field watcher with the flags swapped. Whichever field is filled
            // second is the one whose watcher enables submit.
            if (count != 0) {
                if (!actData.isOrange2) {
                    actData.isOrange2 = true;
                    actCtrl.getCodeClearPasswordImg.setVisibility(View.VISIBLE);
                    if (actData.isOrange1) {
                        actCtrl.getCodeSubmitTv.setBackgroundResource(R.drawable.shape_roundrectangle_orangeback);
                        actCtrl.getCodeSubmitTv.setClickable(true);
                    }
                }
            } else {
                if (actCtrl.getCodePassEdi.getText().toString().equals("")) {
                    actCtrl.getCodeSubmitTv.setBackgroundResource(R.drawable.shape_roundrectangle_grayback);
                    actCtrl.getCodeSubmitTv.setClickable(false);
                    actData.isOrange2 = false;
                    actCtrl.getCodeClearPasswordImg.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.getcode_back_rl:
                    //点击左上角的返回后关闭此界面
                    finish();
                    break;
                case R.id.getcode_clearcode_img:
                    //点击时将验证码清除
                    actCtrl.getCodeCodeEdi.setText("");
                    break;
                case R.id.getcode_getcode_tv:
                    //发送获取验证码的网络请求
                    postCodeHttp();
                    break;
                case R.id.getcode_clearpassword_img:
                    //点击时将密码清除
                    actCtrl.getCodePassEdi.setText("");
                    break;
                // The regex matches any text containing a character outside a–z, A–Z and 0–9, so a
                // password passes only if it is non-empty and purely alphanumeric. For example,
                // "abc 123" fails on the space and clears both fields, while "abc12" passes the
                // format check but fails the length check.
                case R.id.getcode_submit_tv:
                    //判断密码格式以及是否大于给定的位数，验证码由服务器校验
                    if (!actCtrl.getCodePassEdi.getText().toString().matches(".*[^a-zA-Z0-9]+.*") &&
                            !StringUtils.isNullOrEmpty(actCtrl.getCodePassEdi.getText().toString())) {
                        // length > 5 means at least 6 characters, so "abc123" goes on to
                        // postSuHttp.
                        if (actCtrl.getCodePassEdi.getText().toString().length() > 5) {
                            //设置密码时发送的网络请求
                            postSuHttp();
                        } else {
                            Toast.makeText(GetCodeActivity.this, "请设置不小于6位的密码", Toast.LENGTH_SHORT).show();
                            actCtrl.getCodePassEdi.setText("");
                        }
                    } else {
                        actCtrl.getCodeCodeEdi.setText("");
                        actCtrl.getCodePassEdi.setText("");
                        Toast.makeText(GetCodeActivity.this, "请输入正确格式的密码或验证码", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Builds the registration POST. The password is sent only as its MD5 hash. vrf is the MD5 of a
     * query-style string of the same values in the order m, p, c, d, uu, time, with global.dToken
     * appended as token; the token itself is never sent as a parameter.
     */
    public void postSuHttp() {
        RequestParams params = new RequestParams();
        //设置版本号
        params.addHeader("Accept-Version", "1.0.0");
        //手机号码
        params.addBodyParameter("m", actData.phone);
        //设置密码
        params.addBodyParameter("p", SysUtils.md5(actCtrl.getCodePassEdi.getText().toString()));
        //验证码
        params.addBodyParameter("c", actCtrl.getCodeCodeEdi.getText().toString());
        params.addBodyParameter("d", "1");
        //设备唯一标识符
        params.addBodyParameter("uu", SysUtils.getUUID(GetCodeActivity.this));
        // Seconds since the epoch, computed once so that the time parameter and the copy inside
        // vrf are identical.
        String time = Long.toString(System.currentTimeMillis() / 1000);
        //时间戳
        params.addBodyParameter("time", time);
        //验证
        params.addBodyParameter("vrf", SysUtils.md5("m=" + actData.phone + "&p=" +
                SysUtils.md5(actCtrl.getCodePassEdi.getText().toString()) + "&c=" + actCtrl.getCodeCodeEdi.getText().toString() +
                "&d=1" + "&uu=" + SysUtils.getUUID(GetCodeActivity.this) + "&time=" + time + "&token=" + global.dToken));

        // 12000 ms timeout. The request runs asynchronously, and its outcome reaches the activity
        // only through this callback.
        HttpUtils http = new HttpUtils(12000);
        http.send(HttpRequest.HttpMethod.POST,
                global.apiUrl + "/su",
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.i("reg", "response received");
                        // Stays null if Gson throws or the body is empty, and either case falls
                        // through to the generic error dialog.
                        JsonData jdata = null;
                        Gson gson = new Gson();
                        boolean error = false;
                        try {
                            //对得到的json内容进行解析
                            jdata = gson.fromJson(responseInfo.result, JsonData.class);
                        } catch (Exception e) {
                            error = true;
                        }

                        if (!error && null != jdata) {
                            // s == 1 marks success. The three returned values are saved before
                            // message 1 closes the screen, so they are already stored when the
                            // caller receives the result.
                            if (jdata.s == 1) {
                                //更新对应本地数据保存本地
                                ConfUtils.setConfString(GetCodeActivity.this, "u", jdata.u, null);
                                ConfUtils.setConfString(GetCodeActivity.this, "token", jdata.at, "DEFAULT_TOKEN_PLACEHOLDER");
                                ConfUtils.setConfString(GetCodeActivity.this, "lpk", jdata.lpk, "DEFAULT_TOKEN_PLACEHOLDER");
                                sendMessage("registerSuccess");
                            } else {
                                //如果服务器返回失败时则返回信息发送失败
                                ConfUtils.setConfString(GetCodeActivity.this, "e", jdata.e, null);
                                sendMessage("registerFail");
                            }
                        } else {
                            WebDialog webDialog = new WebDialog(GetCodeActivity.this,"发生未知错误");
                            webDialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Transport-level failure, such as no connection or the timeout expiring.
                        WebDialog webDialog = new WebDialog(GetCodeActivity.this,"请确认是否已连接网络");
                        webDialog.show();
                    }
                }
        );
    }

    //发送获取验证码的网络请求
    public void postCodeHttp() {
        RequestParams params = new RequestParams();
        //设置版本号
        params.addHeader("Accept-Version", "1.0.0");
        params.addBodyParameter("m", actData.phone);
        params.addBodyParameter("uu", SysUtils.getUUID(GetCodeActivity.this));
        String time = Long.toString(System.currentTimeMillis() / 1000);
        params.addBodyParameter("time", time);
        // Same signing scheme as postSuHttp, but vrf covers only m, uu and time before the token.
        params.addBodyParameter("vrf", SysUtils.md5("m=" + actData.phone + "&uu=" +
                SysUtils.getUUID(GetCodeActivity.this) + "&time=" + time + "&token=" + global.dToken));

        HttpUtils http = new HttpUtils(12000);
        http.send(HttpRequest.HttpMethod.POST,
                global.apiUrl + "/code",
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        SysUtils.log("jsonData", responseInfo.result);
                        JsonCData jdata = null;
                        Gson gson = new Gson();
                        boolean error = false;
                        try {
                            jdata = gson.fromJson(responseInfo.result, JsonCData.class);
                        } catch (Exception e) {
                            error = true;
                        }
                        // An unparseable or empty response ends the callback without any message
                        // or dialog.
                        if (!error && null != jdata) {
                            if (jdata.s == 1) {
                                // The request time in seconds is stored under "time", and message
                                // 2 then starts the countdown unless one is already running.
                                ConfUtils.setConfLong(GetCodeActivity.this, "time", System.currentTimeMillis() / 1000, null);
                                sendMessage("getCodeSuccess");
                            } else {
                                ConfUtils.setConfString(GetCodeActivity.this, "e", jdata.e, null);
                                sendMessage("getCodeFail");
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        WebDialog webDialog = new WebDialog(GetCodeActivity.this,"请确认是否已连接网络");
                        webDialog.show();
                    }
                }
        );
    }

    //发送消息实现线程间通信
    public void sendMessage(String msgStr){
        // Always goes through the handler queue, so even calls made on the main thread run later.
        // An unrecognised name leaves what at 0, which no handler case matches.
        SysUtils.log("sendMessage", msgStr);
        Message msg = new Message();
        if (msgStr.equals("registerSuccess")) {
            msg.what = 1;
        } else if (msgStr.equals("getCodeSuccess")){
            msg.what = 2;
        } else if (msgStr.equals("registerFail")){
            msg.what = 5;
        } else if (msgStr.equals("getCodeFail")){
            msg.what = 6;
        }
        handler.sendMessage(msg);
    }
}
