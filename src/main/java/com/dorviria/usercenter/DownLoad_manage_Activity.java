/*
 * Hosts two tabs, in-progress and finished downloads, as fragments placed in R.id.download_frame.
 * A tab click updates the underlines and title colours through setBackGround, then showFragment
 * hides whichever fragments exist and shows the requested one, creating and tagging it on first
 * use. initViews looks both fragments up by tag first, so after the activity is recreated the
 * restored instances are reused rather than added a second time. The screen opens on the first
 * tab.
 */
package com.dorviria.usercenter;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorviria.base.BaseFragmentActivity;
import com.dorviria.wy93sy.R;

/**
 * 下载管理
 */
public class DownLoad_manage_Activity extends BaseFragmentActivity {
	private ImageView back;
	private RelativeLayout download_manage, downloaded;
	private TextView downLoadingManager, downEndManager;
	private View download_manage_line, downloade_line;
	/**
	 * The two fragment fields stay null until showFragment creates them or initViews finds them
	 * restored.
	 */
	private FragmentManager fm;
	private DownLoadingFrament downLoadingFrament;
	private DownloadedFrament downloadedFrament;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down_load_manage);
		initViews();
		initEnvent();
		// 设置第一个图层
		showFragment(1);
	}

	protected void initViews() {
		fm = getSupportFragmentManager();
		// 界面重建时取回恢复的图层
		downLoadingFrament = (DownLoadingFrament) fm.findFragmentByTag("downloading");
		downloadedFrament = (DownloadedFrament) fm.findFragmentByTag("downloaded");
		back = (ImageView) findViewById(R.id.back);
		downLoadingManager = (TextView) findViewById(R.id.downLoadingManager);
		downEndManager = (TextView) findViewById(R.id.downEndManager);
		((TextView) findViewById(R.id.title_name)).setText("下载管理");
		download_manage = (RelativeLayout) findViewById(R.id.download_management);
		downloaded = (RelativeLayout) findViewById(R.id.downloaded);
		download_manage_line = findViewById(R.id.download_manage_line);
		downloade_line = findViewById(R.id.downloaded_line);

	}

	protected void initEnvent() {
		back.setOnClickListener(clickListener);
		download_manage.setOnClickListener(clickListener);
		downloaded.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.download_management:
				setBackGround(View.VISIBLE, View.GONE,
						ContextCompat.getColor(DownLoad_manage_Activity.this, R.color.title_color),
						ContextCompat.getColor(DownLoad_manage_Activity.this,
								R.color.black));
				showFragment(1);
				break;
			case R.id.downloaded:
				setBackGround(View.GONE, View.VISIBLE,
						ContextCompat.getColor(DownLoad_manage_Activity.this, R.color.black),
						ContextCompat.getColor(DownLoad_manage_Activity.this, R.color.title_color));
				showFragment(2);
				break;

			case R.id.back:
				finish();
				break;
			}
		}
	};

	/** 切换fram控件 */
	public void showFragment(int index) {
		// 得到FragmentTransaction对象
		FragmentTransaction ft = fm.beginTransaction();
		// Hiding every existing fragment first leaves only the requested one visible.
		hideFragments(ft);
		switch (index) {
		case 1:
			if (downLoadingFrament != null)
				ft.show(downLoadingFrament);
			else {
				downLoadingFrament = new DownLoadingFrament();
				// The tag matches the lookup in initViews so this fragment can be found after
				// recreation.
				ft.add(R.id.download_frame, downLoadingFrament, "downloading");
			}
			break;
		case 2:
			if (downloadedFrament != null)
				ft.show(downloadedFrament);
			else {
				downloadedFrament = new DownloadedFrament();
				ft.add(R.id.download_frame, downloadedFrament, "downloaded");
			}
			break;
		}
		// Unlike commit, this does not throw when called after the state has been saved, but the
		// change can then be lost on restore.
		ft.commitAllowingStateLoss();
	}

	/** 将所有的Fragment都置为隐藏状态 */
	public void hideFragments(FragmentTransaction ft) {
		if (downLoadingFrament != null) {
			ft.hide(downLoadingFrament);
		}
		if (downloadedFrament != null) {
			ft.hide(downloadedFrament);
		}
	}

	/** 设置标签下划线显隐和文字颜色 */
	private void setBackGround(int disPlay1, int disPlay2, int color1,
			int color2) {
		// The first pair of values applies to the in-progress tab and the second to the finished
		// tab; for example, tapping download_management passes VISIBLE/GONE and title_color/black.
		download_manage_line.setVisibility(disPlay1);
		downloade_line.setVisibility(disPlay2);
		downLoadingManager.setTextColor(color1);
		downEndManager.setTextColor(color2);
	}
}
