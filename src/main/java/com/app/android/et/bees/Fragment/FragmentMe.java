/*
 * Shows the account tab as one of two panels inside one inflated layout. One panel is for logging
 * in, with phone login, registration, feedback and third-party buttons. The other is the signed-in
 * panel, with avatar, nickname, feedback and settings entries. Which panel is visible follows
 * global.loginState at creation and, after that, the request and result codes that reach
 * onActivityResult. initData reads the avatar URI and nickname from ConfUtils keys "ava" and
 * "nick", at creation and again after each result that may have changed them. After creation while
 * signed in, a login or a registration, an empty nickname sends the user to SetUserActivity.
 */
package com.app.android.et.bees.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.FeedbackActivity;
import com.app.android.et.bees.LoginActivity;
import com.app.android.et.bees.R;
import com.app.android.et.bees.RegisterActivity;
import com.app.android.et.bees.SetUpActivity;
import com.app.android.et.bees.SetUserActivity;
import com.app.android.et.bees.UserInfoActivity;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.RoundImageView;
import com.app.android.et.bees.utils.StringUtils;
import com.app.android.et.bees.utils.SysUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class FragmentMe extends Fragment {

    /**
     * Application object cast to Global in onCreateView and read for loginState, so it is null
     * until the view has been created.
     */
    Global global = null;

    private class ActData{
    }

    /**
     * Holds references to views looked up in the inflated fragment_me layout; they are usable only
     * after onCreateView has inflated it.
     */
    private class ActCtrl{
        LinearLayout meSetLl = null;
        LinearLayout meLoginLl = null;
        LinearLayout setSetLl = null;
        TextView loginPhoneTv = null;
        TextView loginNewTv = null;
        View view = null;
        RoundImageView setUserImg = null;
        TextView setUserNameTv = null;
        RelativeLayout setUserRl = null;
        TextView feedbackLoginTv = null;
        LinearLayout feedbackLoginLl = null;
        ImageView imageView = null;
        /**
         * Three third-party login buttons, filled at indices 0 to 2 in initView; the array size
         * must match that loop's bound of 3.
         */
        ImageView[] imageViews = new ImageView[3];
    }

    private Context context;
    ActData actData = new ActData();
    ActCtrl actCtrl = new ActCtrl();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context is stored first because initData and the click listener build Intents and read
        // configuration through it.
        context = getActivity();
        actCtrl.view = inflater.inflate(R.layout.fragment_me, container, false);
        actCtrl.meLoginLl = (LinearLayout)actCtrl.view.findViewById(R.id.me_login_ll);
        actCtrl.meSetLl = (LinearLayout)actCtrl.view.findViewById(R.id.me_set_ll);

        // global must be set before the loginState check below.
        global = (Global)getActivity().getApplication();

        // initView must run before initData, which writes into setUserImg, setUserNameTv and
        // imageView, the views that initView looks up.
        initView();
        initData();

        // A loginState of 0 shows the login panel; any other value leaves the layout's own
        // visibility as it is and only checks that a nickname is stored.
        if(global.loginState==0){
            actCtrl.meSetLl.setVisibility(View.GONE);
            actCtrl.meLoginLl.setVisibility(View.VISIBLE);
        }else{
            // 第一次登录
            if(StringUtils.isNullOrEmpty(ConfUtils.getConfString(context, "nick", null, null))){
                intentToSetUser();
            }
        }

        return actCtrl.view;
    }

    private void initView(){
        actCtrl.loginPhoneTv = (TextView)actCtrl.view.findViewById(R.id.me_login_phone);
        actCtrl.loginNewTv = (TextView)actCtrl.view.findViewById(R.id.me_login_new);

        actCtrl.setSetLl = (LinearLayout)actCtrl.view.findViewById(R.id.set_set_ll);
        actCtrl.setUserImg = (RoundImageView)actCtrl.view.findViewById(R.id.set_user_img);
        actCtrl.setUserNameTv = (TextView)actCtrl.view.findViewById(R.id.set_user_tv);
        actCtrl.setUserRl = (RelativeLayout)actCtrl.view.findViewById(R.id.set_user_rl);
        actCtrl.feedbackLoginTv = (TextView)actCtrl.view.findViewById(R.id.me_login_feedback);
        actCtrl.feedbackLoginLl = (LinearLayout)actCtrl.view.findViewById(R.id.set_feedback_ll);
        actCtrl.imageView = (ImageView)actCtrl.view.findViewById(R.id.imageView);
        actCtrl.imageViews[0] = (ImageView)actCtrl.view.findViewById(R.id.me_login_wechat);
        actCtrl.imageViews[1] = (ImageView)actCtrl.view.findViewById(R.id.me_login_weibo);
        actCtrl.imageViews[2] = (ImageView)actCtrl.view.findViewById(R.id.me_login_qq);

        actCtrl.loginPhoneTv.setOnClickListener(onClick);
        actCtrl.loginNewTv.setOnClickListener(onClick);
        actCtrl.setSetLl.setOnClickListener(onClick);
        actCtrl.setUserRl.setOnClickListener(onClick);
        actCtrl.feedbackLoginTv.setOnClickListener(onClick);
        actCtrl.feedbackLoginLl.setOnClickListener(onClick);

        for(int i=0;i<3;i++){
            actCtrl.imageViews[i].setOnClickListener(onClick);
        }
    }

    /**
     * When "ava" holds a non-empty URI, the round avatar is shown and the same URI is later loaded
     * as a Bitmap, blurred by SysUtils.fastblur with the arguments 1.0f and 13. The nickname falls
     * back to "未设置昵称" when "nick" is absent.
     */
    @SuppressWarnings("deprecation")
    private void initData(){

        if(!StringUtils.isNullOrEmpty(ConfUtils.getConfString(context, "ava", null, null))){
            ImageLoader.getInstance().displayImage(ConfUtils.getConfString(context, "ava", null, null), actCtrl.setUserImg);
            // Posted through a Handler bound to the calling thread's Looper, so the second load
            // starts 10 ms later on that thread instead of inside this call.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // 用模糊后的头像作背景，头像在后台加载
                    ImageLoader.getInstance().loadImage(ConfUtils.getConfString(context, "ava", null, null), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            actCtrl.imageView.setImageBitmap(SysUtils.fastblur(bitmap, 1.0f, 13));
                        }
                    });
                }
            }, 10);
        }
        actCtrl.setUserNameTv.setText(ConfUtils.getConfString(context, "nick", "未设置昵称", null));
    }

    /**
     * One listener for every view registered in initView. Each case maps a view id to an activity
     * and a request code that onActivityResult matches: 101 login, 105 register, 102 user info,
     * 103 settings.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                // 登录页
                case R.id.me_login_phone:
                    intent = new Intent(context, LoginActivity.class);
                    FragmentMe.this.startActivityForResult(intent, 101);
                    break;
                case R.id.me_login_new:
                    intent = new Intent(context, RegisterActivity.class);
                    FragmentMe.this.startActivityForResult(intent, 105);
                    break;
                // Each of the three third-party buttons only shows the same not-supported toast.
                case R.id.me_login_wechat:
                    Toast.makeText(context, "暂不支持三方登录，敬请期待", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.me_login_weibo:
                    Toast.makeText(context, "暂不支持三方登录，敬请期待", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.me_login_qq:
                    Toast.makeText(context, "暂不支持三方登录，敬请期待", Toast.LENGTH_SHORT).show();
                    break;
                // No break: the login-panel feedback link falls through to the signed-in feedback
                // entry, so both open FeedbackActivity without waiting for a result.
                case R.id.me_login_feedback:
                // 设置页
                case R.id.set_feedback_ll:
                    intent = new Intent(context, FeedbackActivity.class);
                    startActivity(intent);
                    break;
                case R.id.set_user_rl:
                    intent = new Intent(context, UserInfoActivity.class);
                    FragmentMe.this.startActivityForResult(intent, 102);
                    break;
                case R.id.set_set_ll:
                    intent = new Intent(context, SetUpActivity.class);
                    FragmentMe.this.startActivityForResult(intent, 103);
                    break;
            }
        }
    };

    /**
     * Opens SetUserActivity with extra "tz" set to 1 under request code 102, the same code used
     * for UserInfoActivity, so a 102 result from either goes through the same refresh branch.
     */
    private void intentToSetUser(){
        Intent intent = new Intent(context, SetUserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("tz", 1);
        intent.putExtras(bundle);
        FragmentMe.this.startActivityForResult(intent, 102);
    }

    /**
     * Each branch acts only when the result code equals the request code; any other pair, such as
     * a cancelled login, changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // intentToSetUser only starts the activity, so initData and the panel switch below still
        // run at once with the values stored at login.
        if(requestCode == 101 && resultCode == 101){
            // 登录 进入个人中心
            if(StringUtils.isNullOrEmpty(ConfUtils.getConfString(context, "nick", null, null))){
                intentToSetUser();
            }
            initData();
            actCtrl.meSetLl.setVisibility(View.VISIBLE);
            actCtrl.meLoginLl.setVisibility(View.GONE);
        }else if(requestCode == 102 && resultCode == 102){
            // 用户信息页返回
            initData();
        }else if(requestCode == 103 && resultCode == 103){
            // 设置页注销，回到登录页
            actCtrl.meSetLl.setVisibility(View.GONE);
            actCtrl.meLoginLl.setVisibility(View.VISIBLE);
        }else if(requestCode == 104 && resultCode == 104){
            // Result pair 104 refreshes the data and shows the signed-in panel, like the login
            // branch but without the nickname check.
            initData();
            actCtrl.meSetLl.setVisibility(View.VISIBLE);
            actCtrl.meLoginLl.setVisibility(View.GONE);
        }else if(requestCode == 105 && resultCode == 105){
            // 注册返回
            actCtrl.meSetLl.setVisibility(View.VISIBLE);
            actCtrl.meLoginLl.setVisibility(View.GONE);
            if(StringUtils.isNullOrEmpty(ConfUtils.getConfString(context, "nick", null, null))){
                intentToSetUser();
            }
            initData();
        }
    }
}
