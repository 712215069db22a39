/*
 * Dialog that shows the text passed to its constructor and closes when its phone_ll layout or its
 * deter_dialog_phone view is tapped. The text is held in actData until onCreate, which looks up
 * the views into actCtrl, sets the text and attaches the shared click listener.
 */
package com.app.android.et.bees.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.android.et.bees.R;

public class WebDialog extends Dialog {
	ActData actData = new ActData();
	ActCtrl actCtrl = new ActCtrl();
	Context context;
	/**
	 * Both handled views only dismiss the dialog; other ids do nothing.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.phone_ll:
				dismiss();
				break;
				
			case R.id.deter_dialog_phone:
				dismiss();
				break;
			default:
				break;
			}
		}
	};

	public WebDialog(Context context, String txt) {
		super(context, R.style.LoadDlg);
		this.context = context;
		actData.show_txt = txt;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(-1);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_dialog);

		actCtrl.textView = (TextView) findViewById(R.id.name_editdd);
        actCtrl.textView1=(TextView) findViewById(R.id.deter_dialog_phone);
        actCtrl.relativeLayout=(RelativeLayout) findViewById(R.id.phone_ll);

		// The text is applied only here, so it stays fixed once the dialog has been created.
		actCtrl.textView.setText(actData.show_txt);
		actCtrl.textView1.setOnClickListener(onClick);
		actCtrl.relativeLayout.setOnClickListener(onClick);
	}

	@Override
	public void show() {
		super.show();
	}

    private class ActCtrl {
        TextView textView = null;
        TextView textView1 = null;
        RelativeLayout relativeLayout=null;
    }

    private class ActData {
		String show_txt = "";
	}

}
