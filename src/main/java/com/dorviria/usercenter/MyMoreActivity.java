/*
 * Shows the "more" menu screen: a back button and three rows, each opening its own screen through
 * an explicit intent. initViews binds the views, initEnvent gives them all one shared click
 * listener, and resume and pause are reported to the analytics agent.
 */
package com.dorviria.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorviria.base.BaseActivity;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 更多界面
 * 
 */
public class MyMoreActivity extends BaseActivity {
	private ImageView back;
	private RelativeLayout system_set, feedback, about_my;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_more);
		PushAgent.getInstance(this).onAppStart();
		initViews();
		initEnvent();
	}

	@Override
	protected void initViews() {
		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText("更多");
		back = (ImageView) findViewById(R.id.back);
		system_set = (RelativeLayout) findViewById(R.id.system_set);
		feedback = (RelativeLayout) findViewById(R.id.feedback);
		about_my = (RelativeLayout) findViewById(R.id.about_my);
	}

	@Override
	protected void initEnvent() {

		back.setOnClickListener(listener);
		system_set.setOnClickListener(listener);
		feedback.setOnClickListener(listener);
		about_my.setOnClickListener(listener);
	}

	/**
	 * 通用点击事件
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One Intent per click; each row's case sets only its target class before starting it.
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.back:
				// 返回上一页
				finish();
				break;
			case R.id.system_set:
				// 进入系统设置页面
				intent.setClass(MyMoreActivity.this, SystemSetActivity.class);
				startActivity(intent);
				break;
			case R.id.feedback:
				// 意见反馈
				intent.setClass(MyMoreActivity.this, FeedBackActivity.class);
				startActivity(intent);
				break;
			case R.id.about_my:
				// 关于我们
				intent.setClass(MyMoreActivity.this, AboutActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Overrides the base refresh hook with no action, since this screen loads no data.
	 */
	@Override
	protected void onrefresh() {
		
	}
}
