/*
 * Lists games that have gifts, with icon, type and gift count, in a pull-to-refresh list; each
 * page is a POST for game list type 3 whose encrypted reply is decrypted into DownloadInfo items
 * shared with GameGiftAdapter. onCreate shows a loading dialog, asks for page 1 and starts a
 * 6-second timer, and isclose lets only the first of the reply or the timer dismiss the dialog,
 * with only the timer turning on the no-network background. Pull-down reloads page 1, pull-up
 * appends the next page, and tapping the background retries through onrefresh.
 */
package com.dorviria.home;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.GameGiftAdapter;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 礼包中心: the games that have gifts, with their number of gifts; a game opens its gifts in
 * GiftCenterActivity. If nothing arrives within 6 seconds, a tap-to-retry no-network background
 * is shown.
 */
public class GameGiftListActivity extends BaseActivity {
	private PullToRefreshListView pullToListView;
	private ListView actualListView;
	private LinearLayout gift_center_nonet_layout;
	private GameGiftAdapter adapter;
	private List<DownloadInfo> downloadInfos;
	private DisplayImageOptions options;
	/**
	 * Paging state: pagenum is the last page requested, counting from 1; loading_num and
	 * Total_Page come from the last decoded reply and decide whether pull-up may fetch more.
	 */
	private int pagenum = 1, loading_num, Total_Page;
	private Timer timer = null;
	/**
	 * Guards the single dismissal of the loading dialog shared by the timer and the reply
	 * callback; reset only by onrefresh.
	 */
	private boolean isclose = false;
	private Bitmap bitMap = null;

	/** Message 0 shows the no-network background; message 1 ends the pull-to-refresh animation. */
	private Handler handler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Reached only from the timer, so this bitmap is decoded only when the loading
				// dialog was still open after 6 seconds.
				bitMap = ReadBitmap.readBitMap(GameGiftListActivity.this, R.mipmap.nonet);
				gift_center_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
			} else if (msg.what == 1) {
				pullToListView.onRefreshComplete();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_gift_list);
		options = ImageDisplayImageOptions.getOptions(false);
		LoadingDialog.BulidDialog().showDialog(this);
		initViews();
		initEnvent();
		// Neither clearing nor appending, so the reply builds the first adapter.
		GiftGameList(pagenum, false, false);
		if (timer == null) {
			timer = new Timer();
		}
		// TimerTask.run is off the main thread, hence the handoff to handler for the view change.
		timer.schedule(new TimerTask() {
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
		downloadInfos = new ArrayList<DownloadInfo>();
		gift_center_nonet_layout = (LinearLayout) findViewById(R.id.gift_center_nonet_layout);
		pullToListView = (PullToRefreshListView) findViewById(R.id.square_gift_pull_refresh_list);
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();
	}

	@Override
	protected void initEnvent() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gift_center_nonet_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onrefresh();
			}
		});
		pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(GameGiftListActivity.this, refreshView);
				// Delayed by 1.2 s; message 1 ends the refresh animation right after the request
				// goes out, before any reply.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pagenum = 1;
						GiftGameList(pagenum, true, false);
						handler.sendEmptyMessage(1);
					}
				}, 1200);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(GameGiftListActivity.this, refreshView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// More is asked for only after a full page of 10 and within Total_Page.
						pagenum++;
						// Example: after a full page 1 of 10 with Total_Page 2, pagenum becomes 2
						// and page 2 is fetched; if that page held only 4, the next pull makes
						// pagenum 3 and toasts instead.
						if (loading_num == 10 && pagenum <= Total_Page) {
							GiftGameList(pagenum, false, true);
						} else {
							Util.showToast(GameGiftListActivity.this, getResources().getString(R.string.data_not_more));
						}
						handler.sendEmptyMessage(1);
					}
				}, 1200);
			}
		});
	}

	/** 有礼包的游戏: GameList type 3. */
	private void GiftGameList(int Page_Index, final boolean isClean, final boolean isLoadMore) {
		// isClean drops the old items first, isLoadMore reuses the adapter and notifies it, and
		// otherwise the list gets a new adapter built on downloadInfos.
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Game,
				HomeHttpBiz.Game(JointParams.GameList(3, -1, Page_Index, "", -1), this),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// Any decrypt, JSON or field error goes to the catch, which skips
							// hiding the no-network layout but not the finally.
							String json = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
							JSONObject jsonObject = new JSONObject(json);
							// Stored before Status is checked, so even a failing Status updates
							// the page count.
							Total_Page = jsonObject.getInt("Total_Page");
							if (jsonObject.getInt("Status") == 1) {
								JSONArray jsonArray = jsonObject.getJSONArray("GameList");
								loading_num = jsonArray.length();
								if (isClean) {
									downloadInfos.clear();
								}
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject gameJson = jsonArray.getJSONObject(i);
									DownloadInfo downloadInfo = new DownloadInfo();
									downloadInfo.setGameId(gameJson.getInt("ID"));
									downloadInfo.setGameName(gameJson.getString("Name"));
									downloadInfo.setGameIconUrl(gameJson.getString("Icon"));
									downloadInfo.setGameType(gameJson.getString("Class_Name"));
									downloadInfo.setGameGiftNo(gameJson.getInt("GiftNum"));
									downloadInfos.add(downloadInfo);
								}
								if (isLoadMore) {
									adapter.setDataChange(downloadInfos);
									adapter.notifyDataSetChanged();
								} else {
									adapter = new GameGiftAdapter(GameGiftListActivity.this, options, downloadInfos);
									actualListView.setDividerHeight(0);
									actualListView.setAdapter(adapter);
								}
								// Set after each load with Status 1; the ListView shows this view
								// when the adapter is empty.
								actualListView.setEmptyView(LayoutInflater.from(GameGiftListActivity.this).inflate(R.layout.activity_empty, null));
							}
							gift_center_nonet_layout.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Runs for success and caught failures alike, dismissing the dialog
							// unless the timer got there first.
							if (!isclose) {
								LoadingDialog.BulidDialog().dismiss();
								isclose = true;
							}
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						LogUtil.e(getResources().getString(R.string.netErr));
					}
				});
	}

	@Override
	protected void onrefresh() {
		// Retry: the dialog returns and isclose is cleared so the next reply dismisses it; page 1
		// then replaces the list.
		LoadingDialog.BulidDialog().showDialog(this);
		isclose = false;
		pagenum = 1;
		GiftGameList(pagenum, true, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			// Stops a pending timer task from running after the activity is gone.
			timer.cancel();
			timer = null;
		}
		if (bitMap != null && !bitMap.isRecycled()) {
			// Frees the no-network bitmap's pixels, if it was ever decoded.
			bitMap.recycle();
			bitMap = null;
		}
	}
}
