/*
 * Lists the games on the user's account page by page in a pull-to-refresh list. Pulling down or
 * tapping the no-network layout reloads page 1, which clears the list. Pulling up asks for the
 * next page only when the last page was full and more pages remain. Each response is decrypted and
 * parsed into MyGameInfo entries in the list the adapter shares, then ends with message 1 to stop
 * the pull animation. If no response has dismissed the first loading dialog within six seconds, a
 * timer shows the no-network image.
 */
package com.dorviria.usercenter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.MyGameAdapter;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.ImageDisplayImageOptions;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.MyGameInfo;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的游戏：账号下的游戏，点击打开
 */
public class MygameActivity extends BaseActivity {
	private ImageView back;
	private PullToRefreshListView pullToListView;
	private ListView actualListView;
	private LinearLayout mygame_nonet_layout;
	private MyGameAdapter adapter;
	/**
	 * Shared with the adapter: changes here show only after notifyDataSetChanged.
	 */
	private List<MyGameInfo> myGameInfos = new ArrayList<MyGameInfo>();
	/**
	 * Page last requested, starting at 1; pull-up increments it before sending.
	 */
	private int pagenum = 1;
	/**
	 * Page count from the last successful reply; it stays 0 until then, which blocks pull-up.
	 */
	private int Total_Page;
	/**
	 * Compared with 10, which the pull-up check treats as a full page.
	 */
	private int loading_num;// 最近一页的条数
	private boolean isclose = false;
	private Bitmap bitMap = null;
	/**
	 * Message 0, sent from the timer thread, paints the no-network image; message 1 ends the pull
	 * animation on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				bitMap = ReadBitmap.readBitMap(MygameActivity.this, R.mipmap.nonet);
				mygame_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
			} else if (msg.what == 1) {
				pullToListView.onRefreshComplete();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mygame);
		LoadingDialog.BulidDialog().showDialog(this);
		initViews();
		initEnvent();
		UserGameList(pagenum);
		// 6秒后还没有返回数据，则显示无网络页面
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isclose) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
					handler.sendEmptyMessage(0);
				}
			}
		}, 6000);
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.title_name)).setText("我的游戏");
		back = (ImageView) findViewById(R.id.back);
		mygame_nonet_layout = (LinearLayout) findViewById(R.id.mygame_nonet_layout);
		pullToListView = (PullToRefreshListView) findViewById(R.id.mygame_pull_refresh_list);
		// BOTH enables pull-down to refresh and pull-up for the next page.
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		// The list shows this view while the adapter has no items.
		pullToListView.setEmptyView(LayoutInflater.from(this).inflate(R.layout.activity_empty, null));
		actualListView = pullToListView.getRefreshableView();
		actualListView.setDividerHeight(0);
		adapter = new MyGameAdapter(this, ImageDisplayImageOptions.getOptions(false), myGameInfos);
		actualListView.setAdapter(adapter);
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(listener);
		mygame_nonet_layout.setOnClickListener(listener);
		// 下拉刷新与上拉加载更多
		pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(MygameActivity.this, refreshView);
				pagenum = 1;
				UserGameList(pagenum);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(MygameActivity.this, refreshView);
				// Example: with Total_Page 3 and 10 games returned for page 2, page 3 is
				// requested. A short last page, or reaching the last page, shows the no-more toast
				// and only ends the animation.
				if (loading_num == 10 && pagenum < Total_Page) {
					UserGameList(++pagenum);
				} else {
					Util.showToast(MygameActivity.this, getResources().getString(R.string.data_not_more));
					handler.sendEmptyMessage(1);
				}
			}
		});
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mygame_nonet_layout:// 点击刷新
				onrefresh();
				break;
			case R.id.back:
				finish();
				break;
			}
		}
	};

	/**
	 * 我的游戏列表，第一页替换列表，其后的页追加
	 */
	private void UserGameList(final int Page_Index) {
		String Token = PreferencesUtils.getString(this, "BoxToken");
		int User_Id = PreferencesUtils.getInt(this, "User_ID");
		new HttpUtils().send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.ListCount("GameList", User_Id, Token, Page_Index), this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtil.e(getResources().getString(R.string.netErr));
						// The animation is ended here, but the dialog is left for the timer.
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String s = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
							LogUtil.d("我的游戏" + s);
							JSONObject object = new JSONObject(s);
							if (object.getInt("Status") == 1) {
								Total_Page = object.getInt("Total_Page");
								JSONArray array = object.getJSONArray("GameList");
								loading_num = array.length();
								// Page 1 replaces the list so a refresh keeps no old entries;
								// later pages append.
								if (Page_Index == 1) {
									myGameInfos.clear();
								}
								for (int i = 0; i < array.length(); i++) {
									JSONObject game = array.getJSONObject(i);
									MyGameInfo info = new MyGameInfo();
									info.setID(game.getInt("ID"));
									info.setMG_GameID(game.getInt("MG_GameID"));
									info.setGame_Name(game.getString("Game_Name"));
									info.setGame_PackageName(game.getString("Game_PackageName"));
									info.setGame_Icon(game.getString("Game_Icon"));
									info.setGame_Info(game.getString("Game_Info"));
									myGameInfos.add(info);
								}
								adapter.notifyDataSetChanged();
							} else {
								Util.showToast(MygameActivity.this, object.getString("Err_Msg"));
							}
							// Runs for any Status, so a server error still hides the no-network
							// layout; only a JSONException skips it.
							mygame_nonet_layout.setVisibility(View.GONE);
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Ends the pull animation on every reply, even a malformed one.
							handler.sendEmptyMessage(1);
							// Dismisses only once, whichever of the reply and the timer comes
							// first.
							if (!isclose) {
								LoadingDialog.BulidDialog().dismiss();
								isclose = true;
							}
						}
					}
				});
	}

	@Override
	protected void onrefresh() {
		LoadingDialog.BulidDialog().showDialog(this);
		isclose = false;
		// Resets to page 1 so the reply replaces the list rather than appending to it.
		pagenum = 1;
		UserGameList(pagenum);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the no-network bitmap if the timer loaded it.
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap = null;
		}
	}
}
