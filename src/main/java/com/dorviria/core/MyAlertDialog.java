/*
 * Wraps the tool-tip layout as a two-button dialog that is already on screen when the constructor
 * returns; the setters then fill in the texts and listeners.
 */
package com.dorviria.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorviria.wy93sy.R;

/**
 * 确定/取消提示框，创建即显示；按钮的点击由调用者处理（包括 dismiss）。
 */
public class MyAlertDialog extends Dialog {
	private final TextView title;
	private final TextView message;
	private final Button negative;
	private final Button positive;

	public MyAlertDialog(Context context) {
		super(context, R.style.MyDialogStyle);
		setContentView(R.layout.activity_tool_tip_box);
		// The title is looked up by the platform id android.R.id.title inside the custom layout.
		title = (TextView) findViewById(android.R.id.title);
		message = (TextView) findViewById(R.id.hint_content);
		negative = (Button) findViewById(R.id.hint_cancle_btn);
		positive = (Button) findViewById(R.id.hint_comfirm_btn);
		// Because show runs here, each setter changes a dialog that is already visible.
		show();
	}

	@Override
	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		negative.setText(text);
		negative.setOnClickListener(listener);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		positive.setText(text);
		positive.setOnClickListener(listener);
	}
}
