/*
 * onCreateView shows the shared loading dialog, requests page 1 and arms a one-shot timer; the
 * reply and the timer race to close the dialog, isclose lets only the first of them act, and only
 * the timer paints the no-network background. Pull-down reloads page 1 over the list, pull-up
 * appends the next page, and a tap on the no-network area goes through onrefresh. onDestroy stops
 * the timer and the polling loop.
 */
package com.dorviria.game;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.sylelin.testxutils.download.DownloadInfos;
import com.sylelin.testxutils.download.DownloadManager;
import com.sylelin.testxutils.download.DownloadService;
import com.dorviria.adapter.HotGameAdapter;
import com.dorviria.base.BaseFragment;
import com.dorviria.core.AESCode;
import com.dorviria.core.GameOpenTools;
import com.dorviria.core.ImageDisplayImageOptions;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.HotgameInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 热门游戏: the hot games page by page, with the download state of the visible rows refreshed
 * every 500 ms. If nothing arrives within 6 seconds, a tap-to-retry no-network background is shown.
 */
public class HotgameFragment extends BaseFragment {
	private View view;
	private PullToRefreshListView pullToListView;
	private ListView actualListView;
	private LinearLayout nonet_layout;
	private HotGameAdapter adapter;
	private List<HotgameInfo> hotgameInfos;
	private DisplayImageOptions options;
	private DownloadManager downloadManager;
	/**
	 * pagenum is the last page asked for, loading_num the row count of the latest page received,
	 * and Total_Page the page count from the last reply; pull-up uses all three.
	 */
	private int pagenum = 1, loading_num, Total_Page;
	private Timer timer = null;
	/**
	 * Set once the loading dialog has been closed, by the reply or by the timer, so only the first
	 * of them acts.
	 */
	private boolean isclose = false;
	private Bitmap bitMap = null;

	/** Message 0 shows the no-network background; message 1 ends the pull-to-refresh animation. */
	private Handler handler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				bitMap = ReadBitmap.readBitMap(getActivity(), R.mipmap.nonet);
				nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
			} else if (msg.what == 1) {
				// Message 1 is sent right after the request goes out, so the animation ends before
				// the reply arrives.
				pullToListView.onRefreshComplete();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.hotgame_layout, container, false);
		options = ImageDisplayImageOptions.getOptions(true);
		downloadManager = DownloadService.getDownloadManager(getActivity());
		// Shown before the request, so the first reply or the timer has something to close.
		LoadingDialog.BulidDialog().showDialog(getActivity());
		initView();
		initEnvent();
		HotGameList(pagenum, false, false);
		if (timer == null) {
			timer = new Timer();
		}
		// Runs on the timer thread, so views change only through the handler, and the dialog
		// closes through LoadingDialog, which posts to the main thread.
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
		// Starts the polling loop, which reposts itself until onDestroy removes it.
		handler.post(runnable);
		return view;
	}

	@Override
	protected void initView() {
		hotgameInfos = new ArrayList<HotgameInfo>();
		nonet_layout = (LinearLayout) view.findViewById(R.id.nonet_layout);
		pullToListView = (PullToRefreshListView) view.findViewById(R.id.hot_pull_refresh_list);
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();
	}

	@Override
	protected void initEnvent() {
		nonet_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onrefresh();
			}
		});
		pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(getActivity(), refreshView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pagenum = 1;
						// isClean empties the list before page 1 is added, so the reload replaces
						// the rows rather than duplicating them.
						HotGameList(pagenum, true, false);
						handler.sendEmptyMessage(1);
					}
				}, 1200);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(getActivity(), refreshView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// More is asked for only after a full page of 10 and within Total_Page.
						pagenum++;
						// With Total_Page 3 and a full first page, pagenum goes to 2 and page 2 is
						// appended; a page of 7 rows, or pagenum past Total_Page, gives the toast
						// instead.
						if (loading_num == 10 && pagenum <= Total_Page) {
							HotGameList(pagenum, false, true);
						} else {
							Util.showToast(getActivity(), getResources().getString(R.string.data_not_more));
						}
						handler.sendEmptyMessage(1);
					}
				}, 1200);
			}
		});
	}

	/** 热门游戏列表: GameList type 1. */
	private void HotGameList(int Page_Index, final boolean isClean, final boolean isLoadMore) {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Game,
				HomeHttpBiz.Game(JointParams.GameList(1, -1, Page_Index, "", -1), getActivity()),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// decrypt returns an empty string when the reply does not decrypt,
							// which makes the JSONObject constructor throw; the catch logs it and
							// finally still closes the dialog.
							String json = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
							JSONObject jsonObject = new JSONObject(json);
							// Total_Page is read before the status check, so a reply without it
							// throws and nothing is added.
							Total_Page = jsonObject.getInt("Total_Page");
							if (jsonObject.getInt("Status") == 1) {
								JSONArray jsonArray = jsonObject.getJSONArray("GameList");
								loading_num = jsonArray.length();
								if (isClean) {
									hotgameInfos.clear();
								}
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject gameObject = jsonArray.getJSONObject(i);
									HotgameInfo hotgameInfo = new HotgameInfo();
									hotgameInfo.setGameID(gameObject.getInt("ID"));
									hotgameInfo.setGamename(gameObject.getString("Name"));
									hotgameInfo.setGameType(gameObject.getString("Class_Name"));
									hotgameInfo.setGamecomment(gameObject.getString("NavInfo"));
									hotgameInfo.setGamesize(gameObject.getString("FileSize") + "M");
									hotgameInfo.setGameintroduce(gameObject.getString("Info"));
									hotgameInfo.setGameurl(gameObject.getString("DownUrl"));
									hotgameInfo.setGameiconurl(gameObject.getString("Icon"));
									hotgameInfo.setStarnum(gameObject.getString("Grade"));
									hotgameInfo.setPackageName(gameObject.getString("PackageName"));
									hotgameInfos.add(hotgameInfo);
								}
								// Appending keeps the current adapter, which the earlier full page
								// has already created; every other load builds a new adapter, and
								// the list starts again from the top.
								if (isLoadMore) {
									adapter.setDateChange(hotgameInfos);
									adapter.notifyDataSetChanged();
								} else {
									adapter = new HotGameAdapter(getActivity(), options, hotgameInfos);
									actualListView.setDividerHeight(0);
									actualListView.setAdapter(adapter);
								}
								actualListView.setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.activity_empty, null));
							}
							// Hidden whenever a reply parses this far, even when Status is not 1.
							nonet_layout.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Closes the dialog only if the timer has not already done so.
							if (!isclose) {
								LoadingDialog.BulidDialog().dismiss();
								isclose = true;
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Failure only logs; on the first load the 6-second timer then closes the
						// dialog and shows the no-network background.
						LogUtil.e(getResources().getString(R.string.netErr));
					}
				});
	}

	// Shows the download state of the visible rows, matched to the downloads by game name
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			List<DownloadInfos> list = downloadManager.getDownloadInfoList();
			// getChildAt counts from the first visible row, so child i shows adapter position
			// start + i.
			int start = actualListView.getFirstVisiblePosition();
			for (int i = 0; i <= actualListView.getLastVisiblePosition() - start; i++) {
				View row = actualListView.getChildAt(i);
				if (row != null && row.getTag() instanceof HotGameAdapter.holdler) {
					HotGameAdapter.holdler vh = (HotGameAdapter.holdler) row.getTag();
					for (DownloadInfos infos : list) {
						// Each download with a matching name is painted in turn, so when names
						// repeat the last one painted wins.
						if (vh.gameName.getText().toString().equals(infos.getFileName())) {
							showState(vh, infos);
						}
					}
				}
			}
			// Because it reposts itself, the loop keeps running while the fragment is only hidden
			// and stops only in onDestroy.
			handler.postDelayed(this, Constants.RUNNABLE_TIME);
		}
	};

	private void showState(HotGameAdapter.holdler vh, DownloadInfos infos) {
		long fileLength = infos.getFileLength();
		vh.download_state.setVisibility(View.VISIBLE);
		vh.hotgame_ProgressBar.setVisibility(View.VISIBLE);
		vh.downloadBtn.setVisibility(View.GONE);
		vh.hotgame_ProgressBar.setMax(100);
		// Percent done, with a zero length shown as 0 to avoid dividing by zero: a progress of
		// 2,500,000 against a length of 10,000,000 gives 25.
		vh.hotgame_ProgressBar.setProgress((int) (fileLength == 0 ? 0 : (100 * infos.getProgress() / fileLength)));
		vh.download_state.setTextColor(Color.parseColor("#00a1ef"));
		// Labels by state: a cancelled download shows 继续 and a failed one 重试; a finished one shows
		// 打开 when its package is installed and 安装 otherwise; any other state shows 暂停.
		switch (infos.getState()) {
		case CANCELLED:
			vh.download_state.setText("继续");
			break;
		case FAILURE:
			vh.download_state.setText("重试");
			break;
		case SUCCESS:
			vh.download_state.setTextColor(Color.parseColor("#FFFFFF"));
			vh.download_state.setText(GameOpenTools.IsInstall(infos.getPackageName(), getActivity()) ? "打开" : "安装");
			break;
		default:
			vh.download_state.setText("暂停");
			break;
		}
	}

	@Override
	protected void onrefresh() {
		// Resetting isclose lets the reply close the dialog shown here; page 1 is then reloaded
		// over the list.
		LoadingDialog.BulidDialog().showDialog(getActivity());
		isclose = false;
		pagenum = 1;
		HotGameList(pagenum, true, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			// Cancelling keeps a pending 6-second task from touching a destroyed fragment.
			timer.cancel();
			timer = null;
		}
		// Without this, the self-reposting loop would keep running and holding on to the fragment
		// after it is gone.
		handler.removeCallbacks(runnable);
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap = null;
		}
	}
}
