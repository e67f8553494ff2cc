/*
 * Shows a list of games related to one game and keeps each visible row's download controls in step
 * with the download manager. Once the activity exists, it reads the game id from the fragment
 * tagged "DATA", shows a loading dialog, requests the list and starts a polling task that re-posts
 * itself on the handler. A six-second timer and the request's success path share the isclose flag,
 * so whichever finishes first closes the dialog. If the timer finishes first, the handler paints
 * the no-network background, and tapping that layout reloads the list with the old rows cleared.
 */
package com.dorviria.home;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import com.dorviria.base.BaseFragment;
import com.dorviria.core.AESCode;
import com.dorviria.core.GameOpenTools;
import com.dorviria.core.ImageDisplayImageOptions;
import com.dorviria.core.LoadingDialog;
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

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class CorrelationFragment extends BaseFragment {
	private View view;
	private DownloadManager downloadManager;
	private ListView listView;
	private DisplayImageOptions options;
	private List<DownloadInfo> downloadInfos;
	private Home_game_download_adapter game_download_adapter;
	private LinearLayout about_nonet_layout;
	/**
	 * Holds the no-network image that the handler decodes, so onDestroy can recycle it.
	 */
	private Bitmap bitMap = null;
	private Timer timer = null;
	/**
	 * Set once the timer or a successful load has closed the dialog. The timer shows the
	 * no-network view only while this is still false, and onrefresh resets it.
	 */
	private boolean isclose = false;
	private int gameid;
	private PackageManager packageManager;
	/**
	 * Bound to the looper of the thread that creates the fragment. Message 0 comes only from the
	 * timer and sets the no-network image as the layout's background.
	 */
	private Handler handler = new Handler(Looper.myLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				bitMap = ReadBitmap.readBitMap(getActivity(), R.mipmap.nonet);
				about_nonet_layout.setBackgroundDrawable(new BitmapDrawable(
						bitMap));
				break;
			}
		}

	};

	// Refreshes the download state of the visible rows every 500 ms
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Each visible row's game name is compared with every download's file name. A matching
			// row hides its download button and shows the state label and progress bar instead.
			List<DownloadInfos> infoList = downloadManager.getDownloadInfoList();
			if (infoList != null) {
				int start = listView.getFirstVisiblePosition();
				int end = listView.getLastVisiblePosition();

				// getChildAt indexes only the attached rows, so i runs from 0 to end - start
				// rather than over adapter positions; for example, first 3 and last 7 give
				// children 0 to 4.
				for (int i = 0; i <= end - start; i++) {
					View view = listView.getChildAt(i);
					if (view.getTag() instanceof Home_game_download_adapter.holdler) {
						Home_game_download_adapter.holdler vh = (Home_game_download_adapter.holdler) view.getTag();
						String viewName = vh.gameName.getText().toString();
						for (int j = 0; j < infoList.size(); j++) {
							DownloadInfos downloadInfo = infoList.get(j);
							long total = downloadInfo.getFileLength();
							long current = downloadInfo.getProgress();
							if (viewName.equals(downloadInfo.getFileName())) {
								vh.download_state.setVisibility(View.VISIBLE);
								vh.hotgame_ProgressBar.setVisibility(View.VISIBLE);
								vh.downloadBtn.setVisibility(View.GONE);
								HttpHandler.State state = downloadInfo.getState();
								switch (state) {
								case WAITING:
									vh.download_state.setTextColor(Color
											.parseColor("#00a1ef"));
									vh.download_state.setText("暂停");
									break;
								case CANCELLED:
									vh.download_state.setTextColor(Color
											.parseColor("#00a1ef"));
									vh.download_state.setText("继续");
									break;
								case STARTED:
									vh.download_state.setTextColor(Color
											.parseColor("#00a1ef"));
									vh.download_state.setText("暂停");
									// The percentage is computed in long before the cast: 512 of
									// 2048 bytes gives 512*100/2048 = 25, and a zero length gives
									// 0 instead of dividing by zero.
									vh.hotgame_ProgressBar
											.setProgress((int) (total == 0 ? 0
													: current * 100 / total));
									vh.hotgame_ProgressBar.setMax(100);
									break;
								case LOADING:
									vh.download_state.setTextColor(Color
											.parseColor("#00a1ef"));
									vh.download_state.setText("暂停");
									vh.hotgame_ProgressBar
											.setProgress((int) (total == 0 ? 0
													: current * 100 / total));
									vh.hotgame_ProgressBar.setMax(100);
									break;
								case FAILURE:
									vh.download_state.setTextColor(Color
											.parseColor("#00a1ef"));
									vh.download_state.setText("重试");
									break;
								case SUCCESS:
									vh.download_state.setTextColor(Color
											.parseColor("#FFFFFF"));
									// A finished download shows the open label when its package is
									// already installed, otherwise the install label.
									if (GameOpenTools.IsInstall(
											downloadInfo.getPackageName(),
											getActivity())) {
										vh.download_state.setText("打开");
									} else {
										vh.download_state.setText("安装");
									}
									vh.hotgame_ProgressBar
											.setProgress((int) (total == 0 ? 0
													: current * 100 / total));
									vh.hotgame_ProgressBar.setMax(100);
									break;
								}
							}
						}
					}
				}
			}
			// Re-posting at the end keeps the poll alive until onDestroy removes the callbacks.
			handler.postDelayed(this, Constants.RUNNABLE_TIME);

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.correlationlist_layout, container,
				false);
		options = ImageDisplayImageOptions.getOptions(false);
		initView();
		initAppview();
		initEnvent();
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoadingDialog.BulidDialog().showDialog(getActivity());
		// This relies on a fragment registered under the tag "DATA" with arguments; if there is
		// none, the call chain throws.
		gameid = getFragmentManager().findFragmentByTag("DATA").getArguments()
				.getInt("gameid");
		if (timer == null) {
			timer = new Timer();
		}
		// The task runs on the timer's own thread, so it does not touch views; it sends message 0
		// to the handler, which sets the background. It acts only if no successful response has
		// set isclose within six seconds.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (!isclose) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
					handler.sendEmptyMessage(0);
				}
			}
		}, 6 * 1000);
		// The list was just created in initAppview, so the first load appends without clearing.
		GameRelList(gameid, false);

		// The first run happens on this new thread, and later runs come from the handler's delayed
		// posts.
		new Thread(runnable).start();
	}

	/**
	 * Gets the download manager only once and creates the list that every later load fills and the
	 * adapter displays.
	 */
	private void initAppview() {
		if(downloadManager == null){
			downloadManager = DownloadService.getDownloadManager(getActivity());
		}
		listView = (ListView) view.findViewById(R.id.correlation_listview);
		downloadInfos = new ArrayList<DownloadInfo>();
		about_nonet_layout = (LinearLayout) view
				.findViewById(R.id.about_nonet_layout);
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initEnvent() {
		// The no-network layout also serves as the retry button.
		about_nonet_layout.setOnClickListener(listener);
	}

	@Override
	protected void onrefresh() {
		// Reopens the dialog and clears isclose so the success path closes it again. isClean makes
		// the reload replace the old rows instead of duplicating them. No new timer is scheduled
		// here.
		LoadingDialog.BulidDialog().showDialog(getActivity());
		isclose = false;
		GameRelList(gameid, true);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.about_nonet_layout:
				onrefresh();
				break;
			}

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (packageManager != null) {
			packageManager = getActivity().getPackageManager();
		}

	}

	/**
	 * Posts the request built from the related game id, decrypts the reply with AES and reads
	 * Status; only 1 changes the list. With isClean false the new rows are appended to
	 * downloadInfos, with true it is emptied first, and a fresh adapter is set after each
	 * successful parse.
	 */
	private void GameRelList(int Rel_Game_ID, final boolean isClean) {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST,
				HttpManager.Game,
				HomeHttpBiz.Game(
						JointParams.GameList(5, -1, -1, "", Rel_Game_ID),
						getActivity()), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String str = AESCode.decrypt(responseInfo.result,
									"AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
							LogUtil.d("list列表" + str);
							JSONObject jsonObject = new JSONObject(str);
							int status = jsonObject.getInt("Status");
							if (status == 1) {
								JSONArray jsonArray = jsonObject
										.getJSONArray("GameList");
								if (isClean && downloadInfos != null) {
									downloadInfos.clear();
								}
								for (int j = 0; j < jsonArray.length(); j++) {
									DownloadInfo downloadInfo = new DownloadInfo();
									JSONObject JSON = jsonArray
											.getJSONObject(j);
									downloadInfo.setGameName(JSON.getString("Name"));
									downloadInfo.setGameContent(JSON.getString("NavInfo"));
									downloadInfo.setGameIconUrl(JSON.getString("Icon"));
									downloadInfo.setGameDownUrl(JSON.getString("DownUrl"));
									downloadInfo.setGameSize(JSON.getString("FileSize"));
									downloadInfo.setGameType(JSON.getString("Class_Name"));
									downloadInfo.setGrade(JSON.getDouble("Grade"));
									// Reads the same array element as JSON, fetched again by
									// index.
									downloadInfo.setGameId(jsonArray.getJSONObject(j).getInt("ID"));
									downloadInfo.setIsGift(JSON.getBoolean("IsGift"));
									downloadInfo.setPackageName(JSON.getString("PackageName"));

									downloadInfos.add(downloadInfo);
								}
								game_download_adapter = new Home_game_download_adapter(
										getActivity(), options, downloadInfos);
								listView.setDividerHeight(0);
								listView.setAdapter(game_download_adapter);
								// Inflates the empty view with no parent, and it is not added to
								// any layout here.
								listView.setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.activity_empty, null));
							}
							// Reached for any reply that decrypts and parses, including a status
							// other than 1. An exception in decryption or parsing skips it and
							// leaves the layout as it was.
							about_nonet_layout.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Closes the dialog even after an exception, but only if the timer has
							// not already closed it.
							if (!isclose) {
								LoadingDialog.BulidDialog().dismiss();
								isclose = true;
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure, the dialog is closed and a toast is shown. isclose is left
						// unchanged, so a first load's timer still shows the no-network layout.
						LoadingDialog.BulidDialog().dismiss();
						if (!isAdded()) {
							return;
						}
						Util.showToast(getActivity(), getResources().getString(R.string.netErr));
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// bitMap is set only if the no-network image was shown.
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap = null;
			System.gc();
		}
		if (timer != null) {
			// Cancelling drops the six-second task if it has not yet run.
			timer.cancel();
		}
		// Removing the runnable ends the polling loop. The handler field is then nulled, so any
		// later use of it in this fragment would fail.
		handler.removeCallbacks(runnable);
		handler = null;
	}

}
