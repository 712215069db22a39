/*
 * Hosts the four-tab home screen, showing one fragment at a time in fragment_fl. onCreate starts
 * on the FragmentPlay tab. A tab click clears the fragment back stack, replaces the fragment with
 * a fresh instance, and updates the icons, text colours and which tab can be clicked. Flags shared
 * through Global gate tab switching (clickAble) and track one open popup window, which tab
 * switches and screen touches dismiss. Back must be pressed twice within about three seconds to
 * close the activity.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.Fragment.FragmentFind;
import com.app.android.et.bees.Fragment.FragmentMe;
import com.app.android.et.bees.Fragment.FragmentPlay;
import com.app.android.et.bees.Fragment.FragmentWatch;
import com.app.android.et.bees.utils.Global;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends Activity{
    //成员声明
    private class ActCtrl{
        /**
         * Index 0–3 in each array is one tab, in the same order as resTabFocus and resTabNormal.
         */
        TextView[] tabTextView = new TextView[4];
        ImageView[] tabImageView = new ImageView[4];
        LinearLayout[] tabLinearLayout = new LinearLayout[4];
        FragmentPlay fragmentPlay;
        FragmentWatch fragmentWatch;
        FragmentFind fragmentFind;
        FragmentMe fragmentMe;
        FragmentTransaction transaction;
    }
    private class ActData{
        int[] resTabFocus = new int[4];
        int[] resTabNormal = new int[4];
        /**
         * backKey counts Back presses since the last exit; backTime is the time of the last press
         * in whole seconds.
         */
        int backKey = 0;
        long backTime = 0;
    }
    //参数声明
    Global global = null;
    ActData actData = new ActData();
    ActCtrl actCtrl = new ActCtrl();

    //Activity加载
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        global = (Global)getApplication();
        // Starts the Umeng update check when the home screen opens.
        UmengUpdateAgent.update(this);
        initView();
        // With clickAble false, tabs 2–4 ignore clicks; the first tab never checks the flag.
        global.clickAble = false;
        actCtrl.transaction = getFragmentManager().beginTransaction();
        actCtrl.fragmentPlay = new FragmentPlay();
        // The first fragment is shown directly, matching initView leaving tab 0 non-clickable.
        actCtrl.transaction.replace(R.id.fragment_fl, actCtrl.fragmentPlay).commit();
    }

    //findIdById
    private void initView(){
        actData.resTabFocus[0] = R.drawable.icon_main_tab_info_sel;
        actData.resTabFocus[1] = R.drawable.icon_main_tab_fav_sel;
        actData.resTabFocus[2] = R.drawable.icon_main_tab_discover_sel;
        actData.resTabFocus[3] = R.drawable.icon_main_tab_me_sel;

        actData.resTabNormal[0] = R.drawable.icon_main_tab_info;
        actData.resTabNormal[1] = R.drawable.icon_main_tab_fav;
        actData.resTabNormal[2] = R.drawable.icon_main_tab_discover;
        actData.resTabNormal[3] = R.drawable.icon_main_tab_me;

        actCtrl.tabTextView[0] = (TextView)findViewById(R.id.main_tab_txt1);
        actCtrl.tabTextView[1] = (TextView)findViewById(R.id.main_tab_txt2);
        actCtrl.tabTextView[2] = (TextView)findViewById(R.id.main_tab_txt3);
        actCtrl.tabTextView[3] = (TextView)findViewById(R.id.main_tab_txt4);

        actCtrl.tabImageView[0] = (ImageView)findViewById(R.id.main_tab_img1);
        actCtrl.tabImageView[1] = (ImageView)findViewById(R.id.main_tab_img2);
        actCtrl.tabImageView[2] = (ImageView)findViewById(R.id.main_tab_img3);
        actCtrl.tabImageView[3] = (ImageView)findViewById(R.id.main_tab_img4);

        actCtrl.tabLinearLayout[0] = (LinearLayout)findViewById(R.id.main_tab_lin1);
        actCtrl.tabLinearLayout[1] = (LinearLayout)findViewById(R.id.main_tab_lin2);
        actCtrl.tabLinearLayout[2] = (LinearLayout)findViewById(R.id.main_tab_lin3);
        actCtrl.tabLinearLayout[3] = (LinearLayout)findViewById(R.id.main_tab_lin4);
        for(int i = 0;i < 4;i++){
            actCtrl.tabLinearLayout[i].setOnClickListener(onClick);
        }
        // Tab 0 starts non-clickable because its fragment is already on screen.
        actCtrl.tabLinearLayout[0].setClickable(false);
    }

    //onClick
    private View.OnClickListener onClick = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // A FragmentTransaction can be committed only once, so each click begins a new one,
            // even when a gated tab ends up not switching.
            actCtrl.transaction = getFragmentManager().beginTransaction();
            switch(v.getId()){
                case R.id.main_tab_lin1:{
                    // The first tab switches regardless of clickAble and then clears it, which
                    // disables the other tabs again.
                    global.clickAble = false;
                    // The shared popup is closed before the fragment changes; its reference and
                    // open flag are reset together so later checks see a consistent state.
                    if(global.popIsOpen){
                        global.popupWindow.dismiss();
                        global.popupWindow = null;
                        global.popIsOpen = false;
                    }
                    setSrc(0);
                    // Empties the fragment back stack before the new fragment goes in, so no
                    // entries from the previous tab remain.
                    remove();
                    actCtrl.fragmentPlay = new FragmentPlay();
                    actCtrl.transaction.replace(R.id.fragment_fl,actCtrl.fragmentPlay).commit();
                    // The selected tab becomes non-clickable, so tapping it again does nothing,
                    // and every other tab is made clickable.
                    setClick(0);
                }break;
                case R.id.main_tab_lin2:{
                    if(global.clickAble){
                        if(global.popIsOpen){
                            global.popupWindow.dismiss();
                            global.popupWindow = null;
                            global.popIsOpen = false;
                        }
                        setSrc(1);
                        remove();
                        actCtrl.fragmentWatch = new FragmentWatch();
                        actCtrl.transaction.replace(R.id.fragment_fl,actCtrl.fragmentWatch).commit();
                        setClick(1);
                    }
                }break;
                case R.id.main_tab_lin3:{
                    if(global.clickAble){
                        if(global.popIsOpen){
                            global.popupWindow.dismiss();
                            global.popupWindow = null;
                            global.popIsOpen = false;
                        }
                        setSrc(2);
                        remove();
                        actCtrl.fragmentFind = new FragmentFind();
                        actCtrl.transaction.replace(R.id.fragment_fl,actCtrl.fragmentFind).commit();
                        setClick(2);
                    }
                }break;
                case R.id.main_tab_lin4:{
                    if(global.clickAble){
                        if(global.popIsOpen){
                            global.popupWindow.dismiss();
                            global.popupWindow = null;
                            global.popIsOpen = false;
                        }
                        setSrc(3);
                        remove();
                        actCtrl.fragmentMe = new FragmentMe();
                        actCtrl.transaction.replace(R.id.fragment_fl,actCtrl.fragmentMe).commit();
                        setClick(3);
                    }
                }break;
            }
        }
    };

    //选择对应图片
    private void setSrc(int idx){
        for(int i = 0;i < 4;i++){
            if(i == idx){
                actCtrl.tabImageView[i].setImageResource(actData.resTabFocus[i]);
                // Opaque orange (ARGB) for the selected tab's label and opaque grey for the
                // others.
                actCtrl.tabTextView[i].setTextColor(0xFFFF6600);
            }else{
                actCtrl.tabImageView[i].setImageResource(actData.resTabNormal[i]);
                actCtrl.tabTextView[i].setTextColor(0xFF999999);
            }
        }
    }

    //选择设置Click
    private void setClick(int idx){
        for(int i = 0;i < 4;i++){
            if(i == idx){
                actCtrl.tabLinearLayout[i].setClickable(false);
            }else{
                actCtrl.tabLinearLayout[i].setClickable(true);
            }
        }
    }

    //清楚回退栈
    private void remove(){
        // The count is read once; popBackStack is asynchronous, so calling it count times queues
        // one pop per entry.
        int count = getFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean b = false;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:{
                // Example: a press at t=100 shows the toast and sets backKey to 1. A press at
                // t=102 gives 2 < 3 with backKey > 0, so the activity finishes. A press at t=104
                // instead gives 4, which is not under 3, so the toast shows again and backKey
                // becomes 2.
                if(System.currentTimeMillis()/1000 - actData.backTime < 3){
                    if(actData.backKey > 0){
                        finish();
                        actData.backKey = 0;
                    }else{
                        actData.backTime = System.currentTimeMillis()/1000;
                        Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
                        actData.backKey++;
                    }
                }else{
                    actData.backTime = System.currentTimeMillis()/1000;
                    Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    actData.backKey++;
                }
                // backTime is refreshed on every press, so the three-second window always counts
                // from the latest press.
                actData.backTime = System.currentTimeMillis()/1000;
                // Returning true consumes Back, so the default handling does not also run.
                b = true;
            }break;
            default: b = super.onKeyDown(keyCode, event); break;
        }
        return b;
    }

    //触屏事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean b = false;
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                // A touch that reaches the activity closes the shared popup; every touch event is
                // reported as handled.
                if(global.popIsOpen){
                    global.popupWindow.dismiss();
                    global.popupWindow = null;
                    global.popIsOpen = false;
                }
                b = true;
            }break;
            default: b = true; break;
        }
        return b;
    }

    //友盟统计
    @Override
    public void onResume(){
        super.onResume();
        // Umeng session tracking; the onResume and onPause calls must stay paired.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
