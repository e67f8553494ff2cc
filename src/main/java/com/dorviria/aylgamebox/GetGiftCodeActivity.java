/*
 * Shows the result of a gift-code request passed in Intent extras. When status is 1, the code is
 * appended to the text view, and the confirm button copies it to the clipboard before closing. For
 * any other status, including a missing one that defaults to 0, the activity shows the error text
 * and relabels both buttons. Either button finishes the activity.
 */
package com.dorviria.aylgamebox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.dorviria.wy93sy.R;

import net.sourceforge.mirenor.Util;

public class GetGiftCodeActivity extends Activity {
	private Button comfirm_btn,cancel_btn;
	private TextView gift_code;
	private String rightCode;
	private int status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_gift_code);
		initViews();
		initEnvent();
		Intent intent = getIntent();
		status = intent.getIntExtra("status", 0);
		rightCode = intent.getStringExtra("rightCode");
		String errorCode = intent.getStringExtra("errorCode");
		if(status == 1){
			// Because this appends, any text the layout already put in gift_code stays in front of
			// the code.
			gift_code.append(rightCode);
		}
		else{
			gift_code.setText(errorCode);
			comfirm_btn.setText("确定");
			cancel_btn.setText("取消");
		}
	}
	
	protected void initViews(){
		gift_code = (TextView)findViewById(R.id.gift_code);
		cancel_btn = (Button)findViewById(R.id.copy_cancle_btn);
		comfirm_btn = (Button)findViewById(R.id.copy_comfirm_btn);
	}
	
	protected void initEnvent(){
		cancel_btn.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		comfirm_btn.setOnClickListener(new OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Only a successful result is copied, so on the error path this button just
				// closes.
				if(status == 1){
//					API Level 11
					ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
					clip.getText(); // 粘贴
					clip.setText(rightCode); // 复制
					Util.showToast(GetGiftCodeActivity.this, "礼包复制成功喽，马上去游戏使用？");
				}
				finish();
			}
		});
	}
}
