/*
 * Shows hot games in a ListView and lets each row download, pause, resume, install or open its
 * game through the DownloadManager taken from DownloadService. Each getView call builds a holder
 * tied to the row's HotgameInfo, and xUtils ViewUtils.inject fills the annotated views and binds
 * the holder's stop and download click methods. getView also marks each row by state: installed
 * games show 打开, and games already in the download pool swap the button for a progress bar.
 * download queues the game for logged-in users, and stop acts on every pool entry whose name
 * matches, by its state.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.sylelin.testxutils.download.BaseDownloadHolder;
import com.sylelin.testxutils.download.DownloadInfos;
import com.sylelin.testxutils.download.DownloadManager;
import com.sylelin.testxutils.download.DownloadRequestCallBack;
import com.sylelin.testxutils.download.DownloadService;
import com.dorviria.core.GameOpenTools;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.entity.HotgameInfo;
import com.dorviria.home.GameDetailsActivity;
import com.dorviria.home.GameDownLoadUpdate;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

/**
 * 热门游戏 适配器
 */
public class HotGameAdapter extends BaseAdapter {
	private List<HotgameInfo> mhotgameInfos;
	private Context mContext;
	private DisplayImageOptions mOptions;
	/**
	 * Obtained once in the constructor; getView checks the pool through it, and both click methods
	 * read and change its download list.
	 */
	private DownloadManager downloadManager;

	public HotGameAdapter(Context mContext, DisplayImageOptions mOptions,
			List<HotgameInfo> mhotgameInfos) {
		this.mContext = mContext;
		this.mOptions = mOptions;
		this.mhotgameInfos = mhotgameInfos;
		downloadManager = DownloadService.getDownloadManager(mContext);
	}

	/**
	 * 追加尚未包含的数据
	 */
	public void setDateChange(List<HotgameInfo> mhotgameInfos) {
		// Appends only entries not yet present, compared with equals. The constructor's list must
		// be non-null and mutable, and the caller must call notifyDataSetChanged to redraw.
		if (null == mhotgameInfos)
			return;

		for (HotgameInfo hotgameInfo : mhotgameInfos) {
			if (!this.mhotgameInfos.contains(hotgameInfo)) {
				this.mhotgameInfos.add(hotgameInfo);
			}
		}
	}

	@Override
	public int getCount() {
		return (mhotgameInfos == null || mhotgameInfos.size() <= 0) ? 0
				: mhotgameInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mhotgameInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Row-level selection is off; clicks come from the row body listener and from the holder's
		// @OnClick views.
		return false;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final HotgameInfo hotgameInfo = mhotgameInfos.get(position);
		holdler holder = null;

		// holder was just set to null, so every call inflates a new row and builds a holder bound
		// to this position's HotgameInfo.
		if (null == holder) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.hotgame_item, null);
			holder = new holdler(hotgameInfo);
			// Fills the @ViewInject fields used just below and hooks stop and download to their
			// views, so it must run before any field is read.
			ViewUtils.inject(holder, view);
			view.setTag(holder);
		} else {
			holder = (holdler) view.getTag();
		}

		ImageLoader.getInstance().displayImage(hotgameInfo.getGameiconurl(),
				holder.gameIcon, mOptions);
		holder.gameName.setText(hotgameInfo.getGamename());
		holder.gamecomment.setText(hotgameInfo.getGamecomment());
		holder.gamesize.setText(hotgameInfo.getGamesize());
		holder.gameType.setText(hotgameInfo.getGameType());
		holder.gameContent.setText(hotgameInfo.getGameintroduce());

		// Install status is checked first, so an installed game keeps its button and shows 打开 even
		// if it is still in the pool.
		if (GameOpenTools.IsInstall(hotgameInfo.getPackageName(), mContext)) {
			holder.downloadBtn.setText("打开");
		} else if (GameOpenTools.isSave(hotgameInfo, downloadManager)) {
			holder.downloadBtn.setVisibility(View.GONE);
			holder.hotgame_ProgressBar.setVisibility(View.VISIBLE);
		}

		// Tapping the row body opens the game's detail screen, keyed by the "gameid" extra.
		holder.download_hotgame_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, GameDetailsActivity.class);
				intent.putExtra("gameid", hotgameInfo.getGameID());
				mContext.startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * Holds one row's views and its game. As an inner class it uses the adapter's mContext and
	 * downloadManager.
	 */
	public class holdler extends BaseDownloadHolder {
		@ViewInject(R.id.hotgame_icon)
		private ImageView gameIcon;
		@ViewInject(R.id.hotdownload_state)
		public TextView download_state;
		@ViewInject(R.id.hotgame_name)
		public TextView gameName;
		@ViewInject(R.id.hotgame_size)
		private TextView gamesize;
		@ViewInject(R.id.hotgame_comment)
		private TextView gamecomment;
		@ViewInject(R.id.hotgame_content)
		private TextView gameContent;
		@ViewInject(R.id.hotgame_ProgressBar)
		public ProgressBar hotgame_ProgressBar;
		@ViewInject(R.id.download_hotgame_item)
		private RelativeLayout download_hotgame_item;
		@ViewInject(R.id.hotgame_type)
		private TextView gameType;
		@ViewInject(R.id.hotgame_download_btn)
		public Button downloadBtn;

		/**
		 * Holds the row's HotgameInfo despite its name; its name, URLs, package and id drive both
		 * click methods.
		 */
		private HotgameInfo downloadInfo;

		private holdler(HotgameInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}

		@Override
		public void refresh() {

		}

		@OnClick(R.id.hotdownload_state)
		public void stop(View view) {
			// Scans the whole pool without stopping at a match, so every entry whose file name
			// equals this game's name is handled.
			List<DownloadInfos> downloadInfos = downloadManager
					.getDownloadInfoList();

			if (downloadInfos != null && downloadInfos.size() > 0) {
				for (int i = 0; i < downloadInfos.size(); i++) {
					DownloadInfos infos = downloadInfos.get(i);

					if (downloadInfo.getGamename().equals(infos.getFileName())) {

						switch (infos.getState()) {
						case WAITING:
							download_state.setText("暂停");
							break;
						case STARTED:
							download_state.setText("暂停");
							break;
						// Only a loading entry is actually stopped; waiting and started entries
						// just get the 暂停 label.
						case LOADING:
							download_state.setText("暂停");
							try {

								downloadManager.stopDownload(infos);
							} catch (DbException e) {
								e.printStackTrace();
								LogUtils.e(e.getMessage(), e);
							}
							break;
						// Unlike FAILURE, a cancelled entry also relabels the state view to 继续
						// before resuming.
						case CANCELLED:
							download_state.setText("继续");
							try {
								downloadManager.resumeDownload(infos,
										new DownloadRequestCallBack());
							} catch (DbException e) {
								e.printStackTrace();
								LogUtils.e(e.getMessage(), e);
							}
							break;
						// A failed entry resumes with a new DownloadRequestCallBack and keeps its
						// current label.
						case FAILURE:
							try {
								downloadManager.resumeDownload(infos,
										new DownloadRequestCallBack());
							} catch (DbException e) {
								e.printStackTrace();
								LogUtils.e(e.getMessage(), e);
							}
							break;
						// Opens the game if installed; otherwise launches the system installer on
						// the saved APK with an ACTION_VIEW intent and the package-archive MIME
						// type.
						case SUCCESS:

							if (GameOpenTools.IsInstall(
									downloadInfo.getPackageName(), mContext)) {
								GameOpenTools.openGame(
										downloadInfo.getPackageName(), mContext);

							} else {
								// 设置intent的action为ACTION_VIEW
								Uri installUri = Uri.fromFile((new File(infos
										.getFileSavePath())));
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(installUri,
										"application/vnd.android.package-archive");
								mContext.startActivity(intent);

							}

							break;
						default:
							break;
						}
					}
				}
			}
		}

		@OnClick(R.id.hotgame_download_btn)
		public void download(View view) {

			// A User_ID above zero counts as logged in. Installed games open regardless, and a
			// logged-out user without the game is sent to LoginActivity.
			int Users_ID = PreferencesUtils.getInt(mContext, "User_ID");
			if (GameOpenTools.IsInstall(downloadInfo.getPackageName(), mContext)) {
				GameOpenTools.openGame(downloadInfo.getPackageName(), mContext);
			} else if (Users_ID > 0) {
				try {
					// Prevents queuing the same game twice; a repeat click only shows a toast.
					if (GameOpenTools.isSave(downloadInfo, downloadManager)) {
						Util.showToast(mContext, "该游戏已经添加到下载池中");
					} else {
						// The save path embeds the current time in milliseconds, e.g. a clock
						// value of 12345 gives /sdcard/xUtils/12345sjzs.apk. The game name passed
						// here is what stop compares with each entry's file name.
						downloadManager.addNewDownload(
								downloadInfo.getGameiconurl(),
								downloadInfo.getGameurl(),
								downloadInfo.getPackageName(),
								downloadInfo.getGamename(),
								"/sdcard/xUtils/"
										+ System.currentTimeMillis()
										+ "sjzs.apk", true, true,
								new DownloadRequestCallBack());
						LogUtil.d("下载保存地址" + "/sdcard/xUtils/"
								+ System.currentTimeMillis() + "sjzs.apk");
						Util.showToast(mContext, "游戏成功添加到下载池");
						// Reached only after addNewDownload returned without throwing; reports
						// this game's id.
						GameDownLoadUpdate.GameDownLoadUpdate(
								downloadInfo.getGameID(), mContext);
					}

				} catch (DbException e) {
					// A DbException from the check or the add is only printed, with no toast, so
					// the user gets no feedback.
					e.printStackTrace();
				}

			} else {
				mContext.startActivity(new Intent(mContext, LoginActivity.class));
			}

		}
	}

}
