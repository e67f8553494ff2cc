/*
 * A message centre with three tabs (all, unread, read), each backed by its own fragment in the
 * same container. initViews looks the fragments up by their tags "all", "noread" and "read", so
 * that fragments the FragmentManager restores are reused rather than added a second time.
 * showFragment hides every existing fragment and then shows or first creates the chosen one in a
 * single transaction, while setBackGroud marks the chosen tab with a visible underline and a
 * highlight colour.
 */
package com.dorviria.usercenter;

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
 * 消息中心
 */
public class MessageActivity extends BaseFragmentActivity

{
	private ImageView    back;
	private RelativeLayout all_message;
	private RelativeLayout noread_message;
	private RelativeLayout read_message;
	private TextView     all_message_text;
	private TextView     noread_message_text;
	private TextView     read_message_text;
	/**
	 * The three fragment fields stay null until they are found by tag or first shown.
	 */
	private NoReadMessageFreagement noReadMessageFreagement;
	private AllMessageFragement     allMessageFragement;
	private FragmentManager         fm;
	private ReadMessageFragment     readMessageFragment;
	private View allmessage_line;
	private View noread_message_line;
	private View read_message_line;
	@Override
	protected void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		PushAgent.getInstance(this).onAppStart();
		initViews();
		initEnvent();
		// Selects the first tab without calling setBackGroud, so its initial look comes from the
		// layout.
		showFragment(1);
	}

	@Override
	protected void initViews()

	{
		fm = getSupportFragmentManager();
		// These tags must match the ones used in showFragment's add calls, or restored fragments
		// would not be found.
		allMessageFragement = (AllMessageFragement) fm.findFragmentByTag("all");
		noReadMessageFreagement = (NoReadMessageFreagement) fm.findFragmentByTag("noread");
		readMessageFragment = (ReadMessageFragment) fm.findFragmentByTag("read");
		TextView title=(TextView)findViewById(R.id.title_name);
		title.setText("消息中心");
		back = (ImageView) findViewById(R.id.back);
		all_message =  (RelativeLayout) findViewById(R.id.all_message);
		noread_message =  (RelativeLayout) findViewById(R.id.noread_message);
		read_message = (RelativeLayout) findViewById(R.id.read_message);
		
		all_message_text = (TextView) findViewById(R.id.all_message_text);
		noread_message_text = (TextView) findViewById(R.id.noread_message_text);
		read_message_text = (TextView) findViewById(R.id.read_message_text);
		
		allmessage_line = findViewById(R.id.allmessage_line);
		noread_message_line = findViewById(R.id.noread_message_line);
		read_message_line = findViewById(R.id.read_message_line);
		
	}

	@Override
	protected void initEnvent()

	{
		back.setOnClickListener(listener);
		all_message.setOnClickListener(listener);
		noread_message.setOnClickListener(listener);
		read_message.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.all_message:

				// The selected tab gets the highlight colour and visible underline; the other two
				// get the dark colour and hidden underlines.
				setBackGroud(View.VISIBLE, View.GONE, View.GONE, Color.parseColor("#00a1ef"),Color.parseColor("#252525") , Color.parseColor("#252525"));
				showFragment(1);// 显示全部消息
				break;
			case R.id.noread_message:
				setBackGroud(View.GONE, View.VISIBLE, View.GONE, Color.parseColor("#252525"),Color.parseColor("#00a1ef") ,  Color.parseColor("#252525"));
				showFragment(2);// 显示未读消息
				break;
			case R.id.read_message:
				setBackGroud(View.GONE, View.GONE, View.VISIBLE,  Color.parseColor("#252525"),Color.parseColor("#252525") , Color.parseColor("#00a1ef"));
				showFragment(3);// 显示已读消息
				break;
			}
		}
	};

	/**
	 * which is 1 for all, 2 for unread and 3 for read; any other value hides every fragment and
	 * shows none.
	 */
	public void showFragment(int which) {
		FragmentTransaction ft = fm.beginTransaction();
		hideFragments(ft);
		switch (which) {
		case 1:
			if (allMessageFragement != null) {
				ft.show(allMessageFragement);
			} else {
				allMessageFragement = new AllMessageFragement();
				// A fragment is created and added only the first time; later visits only show it
				// again, so it keeps its state.
				ft.add(R.id.message_content, allMessageFragement, "all");
			}

			break;
		case 2:
			if (noReadMessageFreagement != null) {
				ft.show(noReadMessageFreagement);
			} else {
				noReadMessageFreagement = new NoReadMessageFreagement();
				ft.add(R.id.message_content, noReadMessageFreagement, "noread");
			}

			break;
		case 3:
			if (readMessageFragment != null) {
				ft.show(readMessageFragment);
			} else {
				readMessageFragment = new ReadMessageFragment();
				ft.add(R.id.message_content, readMessageFragment, "read");
			}

			break;
		}
		// Commits even if the activity state has already been saved, at the cost that this change
		// may be lost when the state is restored.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Hides each fragment that exists; null ones are skipped, so it is safe before any fragment
	 * has been created.
	 */
	public void hideFragments(FragmentTransaction ft) {
		if (allMessageFragement != null) {
			ft.hide(allMessageFragement);
		}
		if (noReadMessageFreagement != null) {
			ft.hide(noReadMessageFreagement);
		}
		if (readMessageFragment != null) {
			ft.hide(readMessageFragment);
		}
	}
	/**
	 * Arguments are the underline visibilities and then the text colours, each ordered all,
	 * unread, read.
	 */
	private void setBackGroud(int display1,int display2,int display3,int color1,int color2,int color3)
	{
		
		allmessage_line.setVisibility(display1);
		noread_message_line.setVisibility(display2);
		read_message_line.setVisibility(display3);
		all_message_text.setTextColor(color1);
		noread_message_text.setTextColor(color2);
		read_message_text.setTextColor(color3);
		
		
	}
}
