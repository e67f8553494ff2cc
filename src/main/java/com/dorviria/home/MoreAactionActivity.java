/*
 * Hosts a four-tab news screen, with each tab's fragment placed in the action_content container. A
 * tap calls setBackGround to show the tab's underline and highlight its label, then calls
 * showFragment, which hides each fragment already created and shows the chosen one or adds it on
 * first use. The "type" intent extra picks the starting tab: 1 opens the first tab and any other
 * value opens the second.
 */
package com.dorviria.home;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorviria.base.BaseFragmentActivity;
import com.dorviria.wy93sy.R;
import com.umeng.message.PushAgent;

/**
 * 更多资讯活动页
 */
public class MoreAactionActivity extends BaseFragmentActivity {

	/**
	 * Created on first selection and then kept for show/hide; each stays null until its tab is
	 * first chosen.
	 */
	private All_Action_news_Gonggao action_news_Gonggao;
	private AllNews allNews;
	private AllGonggao allGonggao;
	private AllAction allAction;

	private RelativeLayout all, all_action, all_news, all_gonggao;
	private View all_line, all_action_line, all_news_line, all_gonggao_line;
	private FragmentManager fm;
	private TextView all_text, action_text, news_text, gonggao_text;
	private ImageView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_aaction);
		// Reports app start to the Umeng push agent.
		PushAgent.getInstance(this).onAppStart();

		initViews();
		initEnvent();
		// A missing extra defaults to 0, which opens the second tab.
		int type = getIntent().getIntExtra("type", 0);
		if (type == 1) {
			setBackGround(View.VISIBLE, View.GONE, View.GONE, View.GONE,
					Color.parseColor("#00a1ef"), Color.parseColor("#252525"),
					Color.parseColor("#252525"), Color.parseColor("#252525"));
			showFragment(1);
		} else {
			setBackGround(View.GONE, View.VISIBLE, View.GONE, View.GONE,
					Color.parseColor("#252525"), Color.parseColor("#00a1ef"),
					Color.parseColor("#252525"), Color.parseColor("#252525"));
			showFragment(2);

		}
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.title_name)).setText("资讯");

		back = (ImageView) findViewById(R.id.back);
		fm = getSupportFragmentManager();
		all = (RelativeLayout) findViewById(R.id.all_action_news_gonggao);
		all_action = (RelativeLayout) findViewById(R.id.all_action);
		all_news = (RelativeLayout) findViewById(R.id.all_news);
		all_gonggao = (RelativeLayout) findViewById(R.id.all_gonggao);
		all_line = findViewById(R.id.all_line);
		all_action_line = findViewById(R.id.all_action_line);
		all_news_line = findViewById(R.id.all_news_line);
		all_gonggao_line = findViewById(R.id.all_gonggao_line);

		all_text = (TextView) findViewById(R.id.all_articlea_text);
		action_text = (TextView) findViewById(R.id.all_action_text);
		news_text = (TextView) findViewById(R.id.all_news_text);
		gonggao_text = (TextView) findViewById(R.id.all_gonggao_text);
	}

	@Override
	protected void initEnvent() {
		all.setOnClickListener(clickListener);
		all_action.setOnClickListener(clickListener);
		all_news.setOnClickListener(clickListener);
		all_gonggao.setOnClickListener(clickListener);
		back.setOnClickListener(clickListener);
	}

	/**
	 * In each case the setBackGround arguments and the showFragment number stay in step: position
	 * 1 is all_action_news_gonggao, 2 all_action, 3 all_news, 4 all_gonggao. The chosen tab gets a
	 * visible underline and #00a1ef, and the others get GONE and #252525.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.all_action_news_gonggao:
				setBackGround(View.VISIBLE, View.GONE, View.GONE, View.GONE,
						Color.parseColor("#00a1ef"),
						Color.parseColor("#252525"),
						Color.parseColor("#252525"),
						Color.parseColor("#252525"));
				showFragment(1);
				break;

			case R.id.all_action:
				setBackGround(View.GONE, View.VISIBLE, View.GONE, View.GONE,
						Color.parseColor("#252525"),
						Color.parseColor("#00a1ef"),
						Color.parseColor("#252525"),
						Color.parseColor("#252525"));
				showFragment(2);
				break;

			case R.id.all_news:
				setBackGround(View.GONE, View.GONE, View.VISIBLE, View.GONE,
						Color.parseColor("#252525"),
						Color.parseColor("#252525"),
						Color.parseColor("#00a1ef"),
						Color.parseColor("#252525"));
				showFragment(3);
				break;

			case R.id.all_gonggao:
				setBackGround(View.GONE, View.GONE, View.GONE, View.VISIBLE,
						Color.parseColor("#252525"),
						Color.parseColor("#252525"),
						Color.parseColor("#252525"),
						Color.parseColor("#00a1ef"));
				showFragment(4);
				break;

			case R.id.back:
				finish();
				break;
			}
		}

	};

	/**
	 * Positions 1 to 4 map to the all, action, news and gonggao fragments; any other value hides
	 * them all and shows none. Fragments are hidden, not removed, so their views persist between
	 * switches.
	 */
	public void showFragment(int currPosition) {
		FragmentTransaction ft = fm.beginTransaction();
		// Hiding everything first leaves only the chosen fragment visible.
		hideFragments(ft);

		switch (currPosition) {
		case 1:
			if (action_news_Gonggao != null) {
				ft.show(action_news_Gonggao);

			} else {
				action_news_Gonggao = new All_Action_news_Gonggao();
				ft.add(R.id.action_content, action_news_Gonggao);

			}
			break;

		case 2:
			if (allAction != null) {
				ft.show(allAction);

			} else {
				allAction = new AllAction();
				ft.add(R.id.action_content, allAction);
			}
			break;

		case 3:
			if (allNews != null) {
				ft.show(allNews);

			} else {
				allNews = new AllNews();
				ft.add(R.id.action_content, allNews);
			}
			break;

		case 4:
			if (allGonggao != null) {
				ft.show(allGonggao);

			} else {
				allGonggao = new AllGonggao();
				ft.add(R.id.action_content, allGonggao);
			}
			break;

		}
		// commitAllowingStateLoss lets a switch commit even after the activity state was saved, at
		// the cost that this change may be lost if the activity is restored.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Queues a hide for each fragment created so far; the caller's transaction commits them.
	 */
	public void hideFragments(FragmentTransaction ft) {
		if (action_news_Gonggao != null) {
			ft.hide(action_news_Gonggao);
		}

		if (allAction != null) {
			ft.hide(allAction);
		}

		if (allNews != null) {
			ft.hide(allNews);
		}

		if (allGonggao != null) {
			ft.hide(allGonggao);
		}
	}

	/**
	 * Parameters follow tab order (all, action, news, gonggao): four underline visibilities, then
	 * four label colours.
	 */
	private void setBackGround(int disPlay1, int disPlay2, int disPlay3,
			int disPlay4, int color1, int color2, int color3, int color4) {
		all_line.setVisibility(disPlay1);
		all_action_line.setVisibility(disPlay2);
		all_news_line.setVisibility(disPlay3);
		all_gonggao_line.setVisibility(disPlay4);

		all_text.setTextColor(color1);
		action_text.setTextColor(color2);
		news_text.setTextColor(color3);
		gonggao_text.setTextColor(color4);
	}

}
