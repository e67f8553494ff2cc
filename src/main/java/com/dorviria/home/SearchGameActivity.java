/*
 * Shows a searchable, paged list of games fetched by POST from the game-list service, and overlays
 * live download state on the rows on screen. Every load goes through getSearchGameLists, whose
 * isClean flag decides whether the shared downloadInfos list is emptied and whose isLoadMore flag
 * decides whether the adapter is rebuilt or only notified. Typing, the search button, pull-down,
 * pull-up and a tap on the no-network view set pagenum and then call it. A 6 s timer and the
 * isclose flag share the job of closing the loading dialog once, and a timeout makes the handler
 * swap the list for the no-network view. A runnable polls the download manager through the same
 * handler until onDestroy removes its callbacks.
 */
package com.dorviria.home;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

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
import org.json.JSONObject;

public class SearchGameActivity extends BaseActivity {
	private ImageView search_back, search_btn;
	private EditText search_edit;
	private List<DownloadInfo> downloadInfos;
	private ListView actualListView;
	private PullToRefreshListView pullToListView;
	private Home_game_download_adapter game_download_adapter;
	private DownloadManager downloadManager;
	/**
	 * Page to request next; reset to 1 by each fresh search or refresh and raised by one on each
	 * pull-up.
	 */
	private int pagenum = 1;
	/**
	 * Page count from the last parsed response, checked against pagenum before a pull-up loads
	 * more.
	 */
	private int Total_Page;
	/**
	 * Row count of the last page; a pull-up loads more only when it was exactly 10, which is taken
	 * as a full page.
	 */
	private int loading_num;
	/**
	 * Set once the loading dialog has been closed, either by a response or by the 6 s timer, so
	 * the other path skips closing it and the timer skips the no-network view.
	 */
	private boolean isclose = false;
	private Bitmap bitMap = null;
	private View footLayout;
	/**
	 * Latest search-box text, reused by pull-to-refresh so paging keeps the current query; it
	 * stays null until the first edit.
	 */
	private String sh_Value;
	private DisplayImageOptions options;
	private FrameLayout search_nonet_layout;
	private Timer timer;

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
		setContentView(R.layout.activity_search_game);
		PushAgent.getInstance(this).onAppStart();
		options = ImageDisplayImageOptions.getOptions(false);
		// The dialog opened here is closed in onSuccess's finally block or by the timer below,
		// whichever runs first.
		LoadingDialog.BulidDialog().showDialog(this);
		initViews();
		initEnvent();
		search_edit.clearFocus();
		// First load with an empty query; isClean and isLoadMore are both false, so the adapter is
		// created here.
		getSearchGameLists(pagenum, "", false, false);
		search_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit re-queries from the first page and clears the list. It relies on
				// the adapter created by a first successful load.
				sh_Value = "" + s;
				if (s != null) {
					pagenum = 1;
					getSearchGameLists(pagenum, sh_Value, true, true);
				}
			}
		});
		pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(SearchGameActivity.this, refreshView);
				// The 1.2 s delay keeps the refresh header on screen; message 0 then ends the
				// refresh animation, and the request itself finishes later on its own.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						pagenum = 1;
						// Page 1 with isClean true and isLoadMore false, so the rows are replaced
						// and a new adapter is set.
						getSearchGameLists(pagenum, sh_Value, true, false);
						handler.sendEmptyMessage(0);
					}
				}, 1200);

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(SearchGameActivity.this, refreshView);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						pagenum += 1;
						// Example: with Total_Page 3, pulls starting from page 1 load pages 2 and
						// 3; the next pull makes pagenum 4 and shows the no-more toast. pagenum
						// keeps its new value even when nothing loads, so later pulls count on
						// from it.
						if (loading_num == 10 && pagenum <= Total_Page) {
							// isClean false appends the page to downloadInfos, and isLoadMore true
							// only refreshes the existing adapter.
							getSearchGameLists(pagenum, sh_Value, false, true);

						} else {
							Util.showToast(SearchGameActivity.this, getResources().getString(R.string.data_not_more));
						}
						handler.sendEmptyMessage(0);
					}
				}, 1200);
			}
		});
		//6秒延迟未加载成功，关闭加载动画，显示网络异常对话框
		timer = new Timer();
		// Runs on the Timer's own thread, so the view change is sent as message 1 and done on the
		// handler's thread.
		timer.schedule(new TimerTask() {
			public void run() {
				if (!isclose) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
					handler.sendEmptyMessage(1);
				}
			}
		}, 6000);
		// Starts the download-state poll on the main thread, which then reschedules itself on the
		// handler every 500 ms.
		handler.post(runnable);
		
	}

	@TargetApi(16)
	@Override
	protected void initViews() {
		// The manager from DownloadService is what the download-state poll reads.
		if (downloadManager == null) {
			downloadManager = DownloadService.getDownloadManager(this);
		}
		search_back = (ImageView) findViewById(R.id.search_back);
		search_btn = (ImageView) findViewById(R.id.search_btn);
		search_edit = (EditText) findViewById(R.id.search_edit);
		pullToListView = (PullToRefreshListView) findViewById(R.id.searChgame_pull_refresh_list);
		// BOTH turns on pull-down refresh and pull-up load-more.
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();
		downloadInfos = new ArrayList<DownloadInfo>();
		// Inflated once with no parent; it is attached as a list footer only when a first full
		// page arrives.
		footLayout = LayoutInflater.from(this).inflate(R.layout.load_mores, null);
		search_nonet_layout = (FrameLayout) findViewById(R.id.search_nonet_layout);
		View search_btn_shap = findViewById(R.id.search_btn_shap);
		search_btn_shap.setBackground(Util.getButtonBg("#ffffff", true, new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }));

	}

	@Override
	protected void initEnvent() {
		search_back.setOnClickListener(clickListener);
		search_btn.setOnClickListener(clickListener);
		search_nonet_layout.setOnClickListener(clickListener);
	}

	/*
	 * 获取搜索游戏列表
	 */
	private void getSearchGameLists(int Page_Index, String sh_name_or_pinyin, final boolean isClean, final boolean isLoadMore) {
		HttpUtils httpUtils = new HttpUtils();
		// The parameters carry the page index and the query text; the other constant arguments are
		// passed as they stand.
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Game, HomeHttpBiz.Game(JointParams.GameList(4, -1, Page_Index, sh_name_or_pinyin, -1), this),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							/*
							 * 解密后的返回数据
							 */
							String decodeStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
							LogUtil.d("list列表" + decodeStr);
							JSONObject jsonObject = new JSONObject(decodeStr);
							/*
							 * 获取status的值
							 */
							int status = jsonObject.getInt("Status");
							/*
							 * 获取总页数
							 */
							Total_Page = jsonObject.getInt("Total_Page");
							// Any status other than 1 keeps the current rows, but still shows the
							// list and hides the no-network view below.
							if (status == 1) {
								JSONArray jsonArray = jsonObject.getJSONArray("GameList");
								loading_num = jsonArray.length();
								// Cleared only after GameList has been read; a field that fails in
								// a later item throws and leaves just the rows added so far.
								if (isClean && downloadInfos != null) {
									downloadInfos.clear();
								}
								// Every field is read with a strict getter, so a missing key or
								// wrong type throws JSONException for the whole page.
								for (int j = 0; j < jsonArray.length(); j++) {
									JSONObject object = jsonArray.getJSONObject(j);
									DownloadInfo downloadInfo = new DownloadInfo();
									downloadInfo.setGameName(object.getString("Name"));
									downloadInfo.setGameContent(object.getString("NavInfo"));
									downloadInfo.setGameIconUrl(object.getString("Icon"));
									downloadInfo.setGameDownUrl(object.getString("DownUrl"));
									downloadInfo.setGameSize(object.getString("FileSize"));
									downloadInfo.setGameId(object.getInt("ID"));
									downloadInfo.setGameType(object.getString("Class_Name"));
									downloadInfo.setGrade(object.getDouble("Grade"));
									downloadInfo.setIsGift(object.getBoolean("IsGift"));
									downloadInfo.setPackageName(object.getString("PackageName"));
									downloadInfos.add(downloadInfo);
								}

								if (downloadInfos.size() == 0 && footLayout.getVisibility() == View.VISIBLE) {
									footLayout.setVisibility(View.GONE);
								}
								if (!isLoadMore) {
									game_download_adapter = new Home_game_download_adapter(SearchGameActivity.this, options, downloadInfos);
									actualListView.setDividerHeight(0);
									// The footer goes on only when the first page holds exactly 10
									// rows; the footer count check stops it being added twice.
									if (downloadInfos.size() == 10 && actualListView.getFooterViewsCount() == 0) {
										if (footLayout.getVisibility() == View.GONE) {
											footLayout.setVisibility(View.VISIBLE);
										}
										actualListView.addFooterView(footLayout);
									}

									actualListView.setAdapter(game_download_adapter);
								} else {
									// The adapter is handed the same list it already holds, then
									// notified so appended or cleared rows are shown.
									game_download_adapter.setDataChange(downloadInfos);
									game_download_adapter.notifyDataSetChanged();
								}
							}

							pullToListView.setVisibility(View.VISIBLE);
							search_nonet_layout.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Closes the dialog only if the timer has not already done so, and
							// marks it closed so the timer leaves the view alone.
							if (!isclose) {
								LoadingDialog.BulidDialog().dismiss();
								isclose = true;
							}

						}
					}

					@Override
					public void onFailure(HttpException e, String msg) {
						// Closes the dialog, which a retry may show after the 6 s timer has run.
						// The no-network view is left to the timer.
						LoadingDialog.BulidDialog().dismiss();
						LogUtil.e(getResources().getString(R.string.netErr));
					}
				});
	}

	/**
	 * Built with the looper of the thread that constructs the activity, the main thread; message 0
	 * ends a pull refresh and message 1 shows the no-network background.
	 */
	private Handler handler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				pullToListView.onRefreshComplete();// 关闭刷新

			} else if (msg.what == 1) {
				pullToListView.setVisibility(View.GONE);
				// The bitmap is kept in bitMap so onDestroy can recycle it.
				bitMap = ReadBitmap.readBitMap(SearchGameActivity.this, R.mipmap.nonet);
				search_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));

			}
		};
	};
	/*
	 * 监听下载状态
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			List<DownloadInfos> downloadInfoList = downloadManager.getDownloadInfoList();
			if (downloadInfoList != null && downloadInfoList.size() > 0) {
				int firstVisiblePosition = actualListView.getFirstVisiblePosition();
				int lastVisiblePosition = actualListView.getLastVisiblePosition();

				// getChildAt counts from the first visible row, so i runs over 0..last-first
				// inclusive; rows 3 to 7 on screen give children 0 to 4.
				for (int i = 0; i <= (lastVisiblePosition - firstVisiblePosition); i++) {
					View view = actualListView.getChildAt(i);
					// Children whose tag is not an adapter holder, such as the footer, are
					// skipped.
					if (view.getTag() instanceof Home_game_download_adapter.holdler) {
						Home_game_download_adapter.holdler vh = (Home_game_download_adapter.holdler) view.getTag();
						String vhName = vh.gameName.getText().toString();
						for (int j = 0; j < downloadInfoList.size(); j++) {
							DownloadInfos info = downloadInfoList.get(j);
							long fileLength = info.getFileLength();
							long progress = info.getProgress();

							// A row is matched to a download when its shown game name equals the
							// download's file name.
							if (vhName.equals(info.getFileName())) {

								vh.download_state.setVisibility(View.VISIBLE);
								vh.hotgame_ProgressBar.setVisibility(View.VISIBLE);
								vh.downloadBtn.setVisibility(View.GONE);

								HttpHandler.State state = info.getState();
								switch (state) {
									case WAITING :
										vh.download_state.setText("暂停");
										break;
									case STARTED :
										vh.download_state.setText("暂停");
										// Percent done: 2,500,000 of 10,000,000 bytes gives 25; a
										// zero file length gives 0 instead of dividing by zero.
										vh.hotgame_ProgressBar.setProgress((int) (fileLength == 0 ? 0 : progress * 100 / fileLength));
										vh.hotgame_ProgressBar.setMax(100);
										break;
									case LOADING :
										vh.download_state.setText("暂停");
										vh.hotgame_ProgressBar.setProgress((int) (fileLength == 0 ? 0 : progress * 100 / fileLength));
										vh.hotgame_ProgressBar.setMax(100);
										break;
									case CANCELLED :
										vh.download_state.setText("继续");

										break;
									case FAILURE :
										vh.download_state.setText("重试");

										break;
									case SUCCESS :

										vh.download_state.setTextColor(Color.parseColor("#FFFFFF"));
										if (GameOpenTools.IsInstall(info.getPackageName(), SearchGameActivity.this)) {
											vh.download_state.setText("打开");
										} else {
											vh.download_state.setText("安装");
										}
										vh.hotgame_ProgressBar.setProgress((int) (fileLength == 0 ? 0 : progress * 100 / fileLength));
										vh.hotgame_ProgressBar.setMax(100);
										break;

								}
							}
						}
					}
				}
			}
			// Reschedules itself whether or not anything matched, so the poll runs until onDestroy
			// removes the handler's callbacks.
			handler.postDelayed(this, Constants.RUNNABLE_TIME);
		}
	};
	/*
	 * 点击事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.search_back :
					finish();
					break;
				case R.id.search_btn :
					String search_text = search_edit.getText().toString();

					// Empty text is ignored; otherwise page 1 replaces the rows inside the
					// existing adapter.
					if (search_text != null && !search_text.equals("")) {
						pagenum = 1;
						getSearchGameLists(pagenum, search_text, true, true);
					}

					break;
				case R.id.search_nonet_layout :
					onrefresh();
					break;
			}

		}
	};

	@Override
	protected void onrefresh() {
		// isclose is cleared so this load's success closes the dialog again; the empty query with
		// isClean true and isLoadMore false rebuilds the list with a new adapter.
		LoadingDialog.BulidDialog().showDialog(this);
		isclose = false;
		pagenum = 1;
		getSearchGameLists(pagenum, "", true, false);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops a pending timeout from sending message 1 after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap = null;
		}
		// Stops the poll and a pull's delayed reload before the handler reference is dropped.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		System.gc();
	}

}
