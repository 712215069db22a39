/*
 * Settings screen with three actions: go back, open SetPassActivity, or log out after a
 * confirmation dialog. The dialog is built on first use and reused, and its buttons go through the
 * same click listener as the screen. Confirming clears the stored login values, sets
 * global.loginState to 0, and finishes with result code 103 so the caller can react.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;

/**
 * 设置页面
 */
public class SetUpActivity extends Activity {
	
	Global   global   = null;
	ActData  actData  = new ActData();
	ActCtrl  actCtrl  = new ActCtrl();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);   
		global = (Global)getApplication();
		
		initView();
	}
	
	private void initView() {
		actCtrl.setUpBackRl = (RelativeLayout)findViewById(R.id.setup_back_rl);
		actCtrl.setUpPassRl = (RelativeLayout)findViewById(R.id.setup_password_rl);
		actCtrl.setUpCancel = (RelativeLayout)findViewById(R.id.setup_cancel_rl);
		
		actCtrl.setUpBackRl.setOnClickListener(onClick);
		actCtrl.setUpPassRl.setOnClickListener(onClick);
		actCtrl.setUpCancel.setOnClickListener(onClick);
	}
	
	/**
	 * The dialog is built once, with full width and wrap-content height. Later calls just show the
	 * same instance.
	 */
	public void showDialog() {
		if (actCtrl.dialog == null) {
			  actCtrl.dialog = new Dialog(this, R.style.custom_dialog);
			  actCtrl.dialog.setCanceledOnTouchOutside(true);
			  Window win = actCtrl.dialog.getWindow();
			  WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			  params.width = WindowManager.LayoutParams.FILL_PARENT;
			  params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			  win.setAttributes(params);
			  actCtrl.dialog.setContentView(R.layout.canl_dialog);
			  actCtrl.dialog.findViewById(R.id.deter_dialog).setOnClickListener(onClick);
			  actCtrl.dialog.findViewById(R.id.cancel_dialog).setOnClickListener(onClick);
			  actCtrl.dialog.findViewById(R.id.ll).setOnClickListener(onClick);
		}

		actCtrl.dialog.show();
    }

	/**
	 * Guards against a null dialog, because it exists only after showDialog has run once.
	 */
	public void dismiss() {
		if (actCtrl.dialog != null) {
			  if (actCtrl.dialog.isShowing()) {
					actCtrl.dialog.dismiss();
		      }
		}
	}
	
    private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			switch (v.getId()) {
			case R.id.setup_back_rl:
				finish();
				break;
			case R.id.setup_password_rl:
				Intent intentp = new Intent(SetUpActivity.this,SetPassActivity.class);
				startActivity(intentp);
				break;
			case R.id.setup_cancel_rl:
				showDialog();
				break;
			// A tap on the dialog view with id ll closes it, like the cancel button does.
			case R.id.ll:
				dismiss();
				break;
			case R.id.cancel_dialog:
				dismiss();
				break;
			case R.id.deter_dialog:
				// Token and lpk are reset to their default, the other user fields to null, and s
				// to 0.
				ConfUtils.setConfString(SetUpActivity.this, "token", null, "DEFAULT_TOKEN_PLACEHOLDER");
				ConfUtils.setConfString(SetUpActivity.this, "lpk", null, "DEFAULT_TOKEN_PLACEHOLDER");
				ConfUtils.setConfString(SetUpActivity.this, "ava", null, null);
				ConfUtils.setConfString(SetUpActivity.this, "u", null, null);
				ConfUtils.setConfString(SetUpActivity.this, "nick", null, null);
				ConfUtils.setConfInt(SetUpActivity.this, "s", 0, null);
				global.loginState = 0;
				// The dialog is dismissed before finish so no showing window is left attached to a
				// finishing activity.
				dismiss();
				Intent intent = getIntent();  
		        // Returns the launching intent with code 103 to signal a logout to the caller.
		        setResult(103, intent);   
				finish();
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Holds the screen's views and the lazily created dialog, which stays null until showDialog
	 * runs.
	 */
	private class ActCtrl {
		 RelativeLayout setUpPassRl = null;
		 RelativeLayout setUpCancel = null;
		 RelativeLayout setUpBackRl = null;
		 Dialog         dialog;
	}
	
	@SuppressWarnings("unused")
	private class ActData {
		
	}
}
