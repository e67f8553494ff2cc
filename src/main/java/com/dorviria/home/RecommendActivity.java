/*
 * Shows recommended games that the launching Intent passes as a parcelable list under
 * "gameServerInfos", and keeps download state in the visible rows in step with the download
 * manager. onCreate builds the adapter only when that list is non-empty, then starts a runnable on
 * the main handler that repeats every Constants.RUNNABLE_TIME. Each tick matches visible rows
 * tagged with FirstHoldler to DownloadInfos entries by name, then sets the label, colour and
 * percentage. onDestroy recycles the background bitmap and removes the runnable.
 */
package com.dorviria.home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lidroid.xutils.http.HttpHandler;
import com.sylelin.testxutils.download.DownloadInfos;
import com.sylelin.testxutils.download.DownloadManager;
import com.sylelin.testxutils.download.DownloadService;
import com.dorviria.adapter.OpenSeverRecommendAdpter;
import com.dorviria.core.GameOpenTools;
import com.dorviria.core.ImageDisplayImageOptions;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.GameServerInfo;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.message.PushAgent;

import java.util.List;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.LogUtil;

/**
 * 热游推荐
 */
public class RecommendActivity extends Activity {
	private ImageView imageClose;
	private List<GameServerInfo> gameServerInfos;
	private ListView listView;

	private Handler handler = new Handler();
	/**
	 * Obtained once from DownloadService in initViews and polled by the runnable on every tick.
	 */
	private DownloadManager downloadManager;// 获取下载管理对象

	/**
	 * Background decoded from a mipmap resource. It is recycled in onDestroy, so it must not be
	 * shared with other views.
	 */
	private Bitmap bitMap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_recommend);
		PushAgent.getInstance(RecommendActivity.this).onAppStart();
		/** ImageDisplay **/
		DisplayImageOptions options = ImageDisplayImageOptions.getOptions(false);
		initViews();
		initEnvent();
		if (gameServerInfos != null && gameServerInfos.size() > 0) {
			OpenSeverRecommendAdpter adpter = new OpenSeverRecommendAdpter(this, options, gameServerInfos);
			listView.setAdapter(adpter);
		}
		// Runs the first tick immediately, and each tick then schedules the next.
		handler.post(runnable);
	}

	private void initViews() {
		if (downloadManager == null) {
			downloadManager = DownloadService.getDownloadManager(this);
		}
		// Requires the Intent to carry extras, because getExtras() is dereferenced directly.
		gameServerInfos = getIntent().getExtras().getParcelableArrayList("gameServerInfos");
		listView = (ListView) findViewById(R.id.xinfuListView);
		imageClose = (ImageView) findViewById(R.id.imageClose);
		bitMap = ReadBitmap.readBitMap(RecommendActivity.this, R.mipmap.xinfu_background);
		findViewById(R.id.xinfuLinear).setBackgroundDrawable(new BitmapDrawable(bitMap));
	}

	private void initEnvent() {
		imageClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecommendActivity.this.finish();
			}
		});
	}

	private Runnable runnable = new Runnable() {
		public void run() {
			List<DownloadInfos> downlist = downloadManager.getDownloadInfoList();
			if (downlist != null && downlist.size() > 0) {
				long lengthLong = 0;
				long progressLong = 0;
				long percent = 0;
				// getChildAt indexes visible children from 0, so the loop covers end - start + 1
				// rows. For example, visible positions 4 to 9 give children 0 to 5.
				int start = listView.getFirstVisiblePosition();
				int end = listView.getLastVisiblePosition();
				View view;
				for (int i = 0; i <= end - start; i++) {
					view = listView.getChildAt(i);
					// Only rows whose tag is a FirstHoldler are updated. Other row types are
					// skipped.
					if (view.getTag() instanceof OpenSeverRecommendAdpter.FirstHoldler) {
						OpenSeverRecommendAdpter.FirstHoldler currect_holder = (OpenSeverRecommendAdpter.FirstHoldler) view.getTag();
						String downloadname = currect_holder.gameName.getText().toString();
						for (int j = 0; j < downlist.size(); j++) {
							DownloadInfos info = downlist.get(j);
							lengthLong = info.getFileLength();
							progressLong = info.getProgress();
							// The visible game name text must equal the download's file name. On a
							// match the download button is hidden and the state label and progress
							// bar are shown.
							if (downloadname.equals(info.getFileName())) {
								currect_holder.download_state.setVisibility(View.VISIBLE);
								currect_holder.hotgame_ProgressBar.setVisibility(View.VISIBLE);
								currect_holder.downloadBtn.setVisibility(View.GONE);
								HttpHandler.State state = info.getState();
								switch (state) {
								// WAITING shows the pause label but leaves the progress bar
								// untouched.
								case WAITING:
									currect_holder.download_state.setTextColor(Color.parseColor("#00a1ef"));
									currect_holder.download_state.setText("暂停");
									break;
								case STARTED:
									currect_holder.download_state.setTextColor(Color.parseColor("#00a1ef"));
									currect_holder.download_state.setText("暂停");
									// Example: progress 2500 of length 10000 gives 100 * 2500 /
									// 10000 = 25. A zero length yields 0 instead of dividing by
									// zero.
									percent = progressLong;
									if (lengthLong != 0) {
										percent = (100 * percent) / lengthLong;
									} else {
										percent = 0;
									}
									currect_holder.hotgame_ProgressBar.setProgress((int) percent);
									currect_holder.hotgame_ProgressBar.setMax(100);
									break;
								case LOADING:
									currect_holder.download_state.setTextColor(Color.parseColor("#00a1ef"));
									currect_holder.download_state.setText("暂停");
									percent = progressLong;
									if (lengthLong != 0) {
										percent = (100 * percent) / lengthLong;
									} else {
										percent = 0;
									}
									currect_holder.hotgame_ProgressBar.setProgress((int) percent);
									currect_holder.hotgame_ProgressBar.setMax(100);
									break;
								// CANCELLED and FAILURE only change the label, to resume or retry,
								// and keep the last drawn progress.
								case CANCELLED:
									currect_holder.download_state.setTextColor(Color.parseColor("#00a1ef"));
									currect_holder.download_state.setText("继续");
									break;
								case FAILURE:
									currect_holder.download_state.setTextColor(Color.parseColor("#00a1ef"));
									currect_holder.download_state.setText("重试");
									break;
								// SUCCESS shows an open label when GameOpenTools reports the
								// package as installed and an install label otherwise. It also
								// refreshes the bar to the final percentage.
								case SUCCESS:
									currect_holder.download_state.setTextColor(Color.parseColor("#FFFFFF"));
									if (GameOpenTools.IsInstall(info.getPackageName(), RecommendActivity.this)) {
										currect_holder.download_state.setText("打开");
									} else {
										currect_holder.download_state.setText("安装");
									}
									percent = progressLong;
									if (lengthLong != 0) {
										percent = (100 * percent) / lengthLong;
									} else {
										percent = 0;
									}
									currect_holder.hotgame_ProgressBar.setProgress((int) percent);
									currect_holder.hotgame_ProgressBar.setMax(100);
									break;
								default:
									break;
								}
							}
						}
					}
				}
			}
			// Reschedules itself even when there are no downloads, so polling continues until
			// onDestroy removes it.
			handler.postDelayed(this, Constants.RUNNABLE_TIME);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 回收背景图
		if (!bitMap.isRecycled()) {
			bitMap.recycle();
		}
		// 清除下载进度刷新
		handler.removeCallbacks(runnable);
		// Callbacks are removed on the line before, so no further tick is queued when the field is
		// cleared.
		handler = null;
		System.gc();
		LogUtil.i("RecommendActivity Destory");
	}
}
