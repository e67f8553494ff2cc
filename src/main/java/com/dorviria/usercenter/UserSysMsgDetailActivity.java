/*
 * Shows the full text of a system message passed in the "msg" extra, with a back button that
 * closes the screen.
 */
package com.dorviria.usercenter;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorviria.base.BaseActivity;
import com.dorviria.wy93sy.R;

/**
 * 系统消息详情：显示消息列表传来的 "msg"
 */
public class UserSysMsgDetailActivity extends BaseActivity {
	private ImageView back;
	private TextView messagedelit_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_sys_msg_detail);
		initViews();
		initEnvent();
		// Set after initViews has found the view; a missing extra gives null, which TextView shows
		// as empty.
		messagedelit_content.setText(getIntent().getStringExtra("msg"));
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.title_name)).setText("消息详情");
		back = (ImageView) findViewById(R.id.back);
		messagedelit_content = (TextView) findViewById(R.id.messagedelit_content);
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onrefresh() {
	}
}
