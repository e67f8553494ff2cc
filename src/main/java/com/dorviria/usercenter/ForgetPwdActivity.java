/*
 * Hosts the fragment that recovers a password by phone code and forwards the incoming "phoneNum"
 * extra to it as an argument.
 */
package com.dorviria.usercenter;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorviria.base.BaseFragmentActivity;
import com.dorviria.wy93sy.R;

/**
 * 忘记密码：承载 FindPwdByPhone（通过手机验证码找回），传入的手机号 "phoneNum" 交给它回显
 */
public class ForgetPwdActivity extends BaseFragmentActivity {
	private ImageView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		initViews();
		initEnvent();
		// After recreation the fragment manager restores the fragment by itself, so it is added
		// only on a fresh start; adding it again would stack two copies.
		if (savedInstanceState == null) {
			FindPwdByPhone findPwdByPhone = new FindPwdByPhone();
			Bundle bundle = new Bundle();
			bundle.putString("phoneNum", getIntent().getStringExtra("phoneNum"));
			findPwdByPhone.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.forget_pwd_content, findPwdByPhone, "PHONENUM").commit();
		}
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.title_name)).setText("找回密码");
		back = (ImageView) findViewById(R.id.back);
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
}
