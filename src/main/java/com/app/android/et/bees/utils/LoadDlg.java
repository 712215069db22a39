/*
 * Modal loading dialog that shows a looping image animation with a caption given at construction.
 * Its views are looked up in onCreate, which the framework runs during the first show, so show
 * restarts the animation and reapplies the caption after super.show().
 */
package com.app.android.et.bees.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.android.et.bees.R;

public class LoadDlg extends Dialog{

	ImageView vLoading;
	TextView vtxt;
	String show_txt = "";
	Context context;
	Animation anim;
	public LoadDlg(Context context,String txt) {
		super(context,R.style.LoadDlg);
		this.context = context;
		show_txt = txt;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(-1);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_load);
		anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_load);
		anim.setInterpolator(new LinearInterpolator());
		vLoading = (ImageView)findViewById(R.id.dialog_img);
		vtxt = (TextView)findViewById(R.id.dialog_txt);
		vtxt.setText(show_txt);
		setCanceledOnTouchOutside(false);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Returns false without calling super, so Dialog's own key-down handling is skipped.
		return false;
	}

	@Override
	public void show() {
		super.show();
		vLoading.startAnimation(anim);
		// Resets the caption to the constructor text on every show, which undoes any SetText from
		// an earlier showing.
		vtxt.setText(show_txt);
	}

	public void SetText(String txt){
		// vtxt is only assigned after the first show, so calling this earlier throws
		// NullPointerException.
		vtxt.setText(txt);
	}

}
