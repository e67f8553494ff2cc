/*
 * Shows three task tabs (daily, game, new user) and a back button. Tapping a tab makes its
 * underline visible and hides the other two, and the back button finishes the screen. Views are
 * bound in initViews, then initEnvent attaches one shared listener. Resume and pause are reported
 * to the analytics agent, and no task data is loaded.
 */
package com.dorviria.usercenter;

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
 * 我的任务界面
 * 
 */
public class My_TaskActivity extends BaseActivity {
	private ImageView back;
	private RelativeLayout everyday_task, game_task, new_user_task;
	/**
	 * Underlines under the three tabs. After any tab click exactly one is visible; before the
	 * first click, visibility comes from the layout.
	 */
	private View everyday_task_line, game_task_line, new_user_task_line;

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
		setContentView(R.layout.activity_my__task);
		PushAgent.getInstance(this).onAppStart();
		initViews();
		initEnvent();
	}

	@Override
	protected void initViews() {
		// 返回按钮
		back = (ImageView) findViewById(R.id.back);
		// 标题
		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText("我的任务");
		// 三个任务item
		everyday_task = (RelativeLayout) findViewById(R.id.everyday_task);
		game_task = (RelativeLayout) findViewById(R.id.game_task);
		new_user_task = (RelativeLayout) findViewById(R.id.new_user_task);
		// 任务列表下方的分割线
		everyday_task_line = findViewById(R.id.everyday_task_line);
		game_task_line = findViewById(R.id.game_task_line);
		new_user_task_line = findViewById(R.id.new_user_task_line);
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(clickListener);
		everyday_task.setOnClickListener(clickListener);
		game_task.setOnClickListener(clickListener);
		new_user_task.setOnClickListener(clickListener);
	}
	/**
	 * 我的任务点击监听事件
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tab case sets all three underlines, so the result does not depend on which tab
			// was selected before.
			switch (v.getId()) {
			// 每日任务
			case R.id.everyday_task:
				everyday_task_line.setVisibility(View.VISIBLE);
				game_task_line.setVisibility(View.GONE);
				new_user_task_line.setVisibility(View.GONE);
				break;
			// 游戏任务
			case R.id.game_task:
				everyday_task_line.setVisibility(View.GONE);
				game_task_line.setVisibility(View.VISIBLE);
				new_user_task_line.setVisibility(View.GONE);
				break;
			// 新手任务
			case R.id.new_user_task:
				everyday_task_line.setVisibility(View.GONE);
				game_task_line.setVisibility(View.GONE);
				new_user_task_line.setVisibility(View.VISIBLE);
				break;
			// 返回
			case R.id.back:
				finish();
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
