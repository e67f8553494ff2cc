/*
 * Shows the given message in the dialogs layout; touches outside don't close it, though the back
 * key still cancels it because cancelable stays at its default.
 */
package com.dorviria.core;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dorviria.wy93sy.R;

/**
 * 带文字的进度对话框（正在登录…、正在注册…、正在退出…），由调用者 show() 和 dismiss()。
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, String message) {
		super(context, R.style.MyDialogStyle);
		setContentView(R.layout.dialogs);
		setCanceledOnTouchOutside(false);
		((TextView) findViewById(R.id.tvShow)).setText(message);
	}
}
