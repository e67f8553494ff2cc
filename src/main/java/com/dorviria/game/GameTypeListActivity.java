/*
 * Shows one game category as a pull-to-refresh list, taking the category ID and title from the
 * launching Intent. Pages of games are fetched by POST, decrypted and parsed into DownloadInfo
 * rows held in the shared downloadInfos list, and a repeating task paints each visible row's
 * download state from the DownloadManager. GameList clears that list first for a reload, then
 * either builds a new adapter or notifies the existing one when a next page arrives. The loading
 * dialog is closed once, by a response or by a 6 s timer, and isclose records that it has been
 * closed.
 */
package com.dorviria.game;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.sylelin.testxutils.download.DownloadInfos;
import com.sylelin.testxutils.download.DownloadManager;
import com.sylelin.testxutils.download.DownloadService;
import com.dorviria.adapter.Home_game_download_adapter;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.GameOpenTools;
import com.dorviria.core.ImageDisplayImageOptions;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.DownloadInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameTypeListActivity extends BaseActivity {

	/**
	 * 1-based page index sent to the server; reset to 1 by pull-down and incremented by pull-up.
	 */
	private int pagenum = 1;
	/**
	 * Row count of the last page received; a full page of 10 is what allows pull-up to ask for
	 * another page.
	 */
	private int loading_num;
	private TextView title_name;
	private String typeName;
	private ImageView back;
	private LinearLayout gesture_nonet_layout;// 无网络加载提示
	private PullToRefreshListView pullToListView;
	private ListView actualListView;
	private Home_game_download_adapter game_download_adapter;
	private DownloadManager downloadManager;
	private List<DownloadInfo> downloadInfos;
	private DisplayImageOptions options;
	/**
	 * Category ID from the Intent extra "ID", 0 when absent; passed to every GameList call.
	 */
	private int ID;
	/**
	 * Page count reported by the last response; bounds pull-up paging.
	 */
	private int Total_Page;
	/**
	 * True once the loading dialog has been dismissed by a response or by the timer, so the other
	 * path skips it; onrefresh sets it back to false.
	 */
	private boolean isclose = false;
	/**
	 * No-network background, kept so onDestroy can recycle it.
	 */
	private Bitmap bitMap = null;
	private Timer timer = null;

	/**
	 * Message 0 loads and sets the no-network background, message 1 ends the pull-to-refresh
	 * animation; other values are ignored.
	 */
	private Handler handler = new Handler(Looper.myLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				bitMap = ReadBitmap.readBitMap(GameTypeListActivity.this, R.mipmap.nonet);
				gesture_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
			} else if (msg.what == 1) {
				pullToListView.onRefreshComplete();
			}
		};
	};

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	};

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_type_list);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		options = ImageDisplayImageOptions.getOptions(true);
		// The dialog opened here is closed by whichever comes first, the first response or the 6 s
		// timer.
		LoadingDialog.BulidDialog().showDialog(this);
		initViews();
		initEnvent();
		// typeName is read from the Intent in initViews, so this must follow it.
		title_name.setText(typeName);
		// First load: page 1, nothing cleared, a new adapter is built.
		GameList(pagenum, ID, false, false);
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer thread; if no response has dismissed the dialog within 6000
				// ms, it is closed here and message 0 shows the no-network background.
				if (!isclose) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
					handler.sendEmptyMessage(0);
				}
			}
		}, 6000);

		pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
				// 玩家下拉刷新操作
				PullToReflushTime.getPullToReflushTime(GameTypeListActivity.this, refreshView);
				// The 1200 ms delay lets the refresh header show before page 1 is reloaded with
				// the list cleared. Message 1 is sent right after the request starts, so the
				// animation ends without waiting for the response.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						pagenum = 1;
						GameList(pagenum, ID, true, false);
						handler.sendEmptyMessage(1);
					}
				}, 1200);

			}

			@Override
			public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
				// 加载更多
				PullToReflushTime.getPullToReflushTime(GameTypeListActivity.this, refreshView);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						pagenum++;
						// pagenum is raised before the check. Example: Total_Page 3 and page 2
						// returned 10 rows, so pagenum becomes 3 and page 3 is fetched; if it
						// returns 4 rows, loading_num is 4 and the next pull only shows the
						// no-more-data toast.
						if (loading_num == 10 && pagenum <= Total_Page) {
							GameList(pagenum, ID, false, true);
						} else {
							Util.showToast(GameTypeListActivity.this, getResources().getString(R.string.data_not_more));
						}
						handler.sendEmptyMessage(1);
					}
				}, 1200);

			}
		});

		// Starts the first pass of the download-state poller; each pass re-posts itself through
		// handler.
		new Thread(runnable).start();

	}

	/**
	 * Matches each visible row to a download by comparing the row's game-name text with the
	 * download's file name, then shows the state label and progress bar and hides the download
	 * button.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			List<DownloadInfos> list = downloadManager.getDownloadInfoList();
			if (list != null && list.size() > 0) {
				int start = actualListView.getFirstVisiblePosition();
				int end = actualListView.getLastVisiblePosition();
				// Child views are indexed from the first visible row, so i covers end - start + 1
				// views.
				for (int i = 0; i <= end - start; i++) {
					View view = actualListView.getChildAt(i);
					if (view.getTag() instanceof Home_game_download_adapter.holdler) {
						Home_game_download_adapter.holdler vh = (Home_game_download_adapter.holdler) view.getTag();
						String name = vh.gameName.getText().toString();
						for (int j = 0; j < list.size(); j++) {
							DownloadInfos download_temp = list.get(j);
							long fileLength = download_temp.getFileLength();
							long progress = download_temp.getProgress();
							if (name.equals(download_temp.getFileName())) {
								vh.download_state.setVisibility(View.VISIBLE);
								vh.hotgame_ProgressBar.setVisibility(View.VISIBLE);
								vh.downloadBtn.setVisibility(View.GONE);
								HttpHandler.State state = download_temp.getState();
								switch (state) {
								case WAITING:
									vh.download_state.setTextColor(Color.parseColor("#00a1ef"));
									vh.download_state.setText("暂停");
									break;
								// STARTED, LOADING and SUCCESS also set the bar to percent done:
								// 2,500,000 of 10,000,000 bytes gives 25, and a zero file length
								// gives 0 instead of dividing by zero.
								case STARTED:
									vh.download_state.setTextColor(Color.parseColor("#00a1ef"));
									vh.download_state.setText("暂停");
									// 设置更新进度
									vh.hotgame_ProgressBar.setProgress((int) (fileLength == 0 ? 0 : (100 * progress / fileLength)));
									vh.hotgame_ProgressBar.setMax(100);
									break;
								case LOADING:
									vh.download_state.setTextColor(Color.parseColor("#00a1ef"));
									vh.download_state.setText("暂停");
									// 设置更新进度
									vh.hotgame_ProgressBar.setProgress((int) (fileLength == 0 ? 0 : (100 * progress / fileLength)));
									vh.hotgame_ProgressBar.setMax(100);
									break;
								case CANCELLED:
									vh.download_state.setTextColor(Color.parseColor("#00a1ef"));
									vh.download_state.setText("继续");
									break;
								case FAILURE:
									vh.download_state.setTextColor(Color.parseColor("#00a1ef"));
									vh.download_state.setText("重试");
									break;
								// A finished file reads open when its package is already
								// installed, and install otherwise.
								case SUCCESS:
									vh.download_state.setTextColor(Color.parseColor("#FFFFFF"));
									boolean isInstall = GameOpenTools.IsInstall(download_temp.getPackageName(), GameTypeListActivity.this);
									if (isInstall) {
										vh.download_state.setText("打开");
									} else {
										vh.download_state.setText("安装");
									}
									vh.hotgame_ProgressBar.setProgress((int) (fileLength == 0 ? 0 : (100 * progress / fileLength)));
									vh.hotgame_ProgressBar.setMax(100);
									break;
								}
							}
						}
					}
				}
			}
			// Reschedules itself even when there are no downloads, so polling goes on until
			// onDestroy removes handler callbacks.
			handler.postDelayed(this, Constants.RUNNABLE_TIME);
		}
	};

	@Override
	protected void initViews() {
		if (downloadManager == null) {
			downloadManager = DownloadService.getDownloadManager(this);
		}
		Intent intent = getIntent();
		// Missing extras give ID 0 and a null title.
		ID = intent.getIntExtra("ID", 0);
		typeName = intent.getStringExtra("Name");
		title_name = (TextView) findViewById(R.id.title_name);
		back = (ImageView) findViewById(R.id.back);
		gesture_nonet_layout = (LinearLayout) findViewById(R.id.gesture_nonet_layout);
		downloadInfos = new ArrayList<DownloadInfo>();
		pullToListView = (PullToRefreshListView) findViewById(R.id.role_pull_refresh_list);
		// BOTH enables pull-down reload and pull-up paging.
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();

	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(listener);
		gesture_nonet_layout.setOnClickListener(listener);

	}

	/**
	 * isClean empties downloadInfos before rows are added (a reload); isLoadMore appends and
	 * notifies the existing adapter instead of building a new one. Only the category and page
	 * vary; the other request arguments are fixed.
	 */
	private void GameList(int Page_Index, int sh_ClassID, boolean isClean, final boolean isLoadMore) {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Game, HomeHttpBiz.Game(JointParams.GameList(2, sh_ClassID, Page_Index, "", -1), this), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// The body is AES-decrypted before JSON parsing; a JSONException stops
					// parsing, and the finally block still closes the dialog.
					String deStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
					LogUtil.i("list列表" + deStr);
					JSONObject jsonObject = new JSONObject(deStr);
					// Total_Page is stored whatever the Status; rows are read only when Status is
					// 1.
					Total_Page = jsonObject.getInt("Total_Page");
					if (jsonObject.getInt("Status") == 1) {
						JSONArray jsonArray = jsonObject.getJSONArray("GameList");
						loading_num = jsonArray.length();
						if (isClean && downloadInfos != null) {
							downloadInfos.clear();
						}
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject json = jsonArray.getJSONObject(j);
							DownloadInfo downloadInfo = new DownloadInfo();
							downloadInfo.setGameId(json.getInt("ID"));
							downloadInfo.setGameName(json.getString("Name"));
							downloadInfo.setGameContent(json.getString("NavInfo"));
							downloadInfo.setGameIconUrl(json.getString("Icon"));
							downloadInfo.setGameDownUrl(json.getString("DownUrl"));
							downloadInfo.setGameSize(json.getString("FileSize"));
							downloadInfo.setGameType(json.getString("Class_Name"));
							downloadInfo.setGrade(json.getDouble("Grade"));
							downloadInfo.setPackageName(json.getString("PackageName"));
							// 是否礼包游戏
							boolean isGift = json.getBoolean("IsGift");
							downloadInfo.setIsGift(isGift);
							downloadInfos.add(downloadInfo);
						}
						if (!isLoadMore) {
							game_download_adapter = new Home_game_download_adapter(GameTypeListActivity.this, options, downloadInfos);
							// The load-more footer is added only when the list holds exactly 10
							// rows, a full first page, and only if no footer exists yet.
							if (downloadInfos.size() == 10) {
								if (actualListView.getFooterViewsCount() == 0) {
									View footLayout = LayoutInflater.from(GameTypeListActivity.this).inflate(R.layout.load_mores, null);
									actualListView.addFooterView(footLayout);
								}
							}
							actualListView.setDividerHeight(0);
							actualListView.setAdapter(game_download_adapter);
						} else {
							// 数据改变
							game_download_adapter.setDataChange(downloadInfos);
							// 刷新界面
							game_download_adapter.notifyDataSetChanged();
						}
						actualListView.setEmptyView(LayoutInflater.from(GameTypeListActivity.this).inflate(R.layout.activity_empty, null));
					}
					// Any parsed response hides the no-network layout, even one whose Status is
					// not 1.
					gesture_nonet_layout.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Skips the dismiss if the timer already closed the dialog.
					if (!isclose) {
						LoadingDialog.BulidDialog().dismiss();
						isclose = true;
					}
				}

			}

			@Override
			public void onFailure(HttpException error, String errMsg) {
				// isclose stays false here, so the 6 s timer can still show the no-network
				// background.
				LoadingDialog.BulidDialog().dismiss();
				LogUtil.e(getResources().getString(R.string.netErr));

			}
		});

	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Tapping the no-network background retries the current page.
			case R.id.gesture_nonet_layout:
				onrefresh();
				break;
			case R.id.back:
				finish();
				break;
			}

		}
	};

	@Override
	protected void onrefresh() {
		// Reopens the dialog and sets isclose back to false, then reloads pagenum with isClean so
		// the list is replaced rather than extended.
		LoadingDialog.BulidDialog().showDialog(this);
		isclose = false;
		GameList(pagenum, ID, true, false);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The bitmap exists only if message 0 was handled, hence the null check.
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap = null;
		}
		// the loading timeout task posts to the handler, which is cleared below
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// This stops the 500 ms progress polling and the pull-to-refresh runnables still waiting.
		// It must come before handler is cleared.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		System.gc();
	}
}
