/*
 * Lists games in a ListView with name, type, grade, size and icon, and lets each row start, pause,
 * resume, install or open a download through the DownloadManager taken from DownloadService.
 * getView creates a holder per row that keeps that row's DownloadInfo. xUtils ViewUtils.inject
 * fills the holder's annotated views and binds its two @OnClick methods. download queues the game
 * for a logged-in user, and stop acts on every pool entry whose name matches, by its current
 * state; tapping the row body opens GameDetailsActivity.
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
import com.dorviria.entity.DownloadInfo;
import com.dorviria.home.GameDetailsActivity;
import com.dorviria.home.GameDownLoadUpdate;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import net.sourceforge.mirenor.Util;

public class Home_game_download_adapter extends BaseAdapter {
	private List<DownloadInfo> mDownloadInfos;
	private Context mContext;
	private DisplayImageOptions mOptions;
	/**
	 * Obtained once in the constructor; both holder click methods read and change its download
	 * list.
	 */
	private DownloadManager downloadManager;

	public Home_game_download_adapter(Context mContext,
			DisplayImageOptions mOptions, List<DownloadInfo> mDownloadInfos) {
		this.mContext = mContext;
		this.mOptions = mOptions;
		this.mDownloadInfos = mDownloadInfos;
		downloadManager = DownloadService.getDownloadManager(mContext);
	}

	/**
	 * 追加尚未包含的数据
	 */
	public void setDataChange(List<DownloadInfo> mDownloadInfos) {
		// Adds only entries not yet present, compared with equals. The constructor's list must be
		// non-null and mutable, and the caller must call notifyDataSetChanged afterwards.
		if (null == mDownloadInfos)
			return;
		for (DownloadInfo mDownloadInfo : mDownloadInfos) {
			if (!this.mDownloadInfos.contains(mDownloadInfo)) {
				this.mDownloadInfos.add(mDownloadInfo);
			}
		}
	}

	@Override
	public int getCount() {
		return (mDownloadInfos == null || mDownloadInfos.size() <= 0) ? 0
				: mDownloadInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mDownloadInfos.get(position);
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
		// Row-level selection is off; clicks come from the listener on download_game_item and from
		// the holder's @OnClick views.
		return false;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final DownloadInfo downloadInfo = mDownloadInfos.get(position);
		holdler holder = null;
		// holder was just set to null, so this branch runs on every call: each row gets a new view
		// and a holder bound to this position's DownloadInfo, which the click methods later use.
		if (null == holder) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.first_publish_item, null);
			holder = new holdler(downloadInfo);
			// Must run before the setText calls below, since it fills the @ViewInject fields and
			// hooks stop and download to their views.
			ViewUtils.inject(holder, view);
			view.setTag(holder);
		} else {
			holder = (holdler) view.getTag();
		}

		holder.gameName.setText(downloadInfo.getGameName());
		holder.gameContent.setText(downloadInfo.getGameContent());
		holder.game_type_name.setText(downloadInfo.getGameType());
		// Units are appended to the raw values, e.g. a grade of 8 shows as 8分 and a size of 25 as
		// 25M.
		holder.grade.setText(downloadInfo.getGrade() + "分");
		holder.fileSize.setText(downloadInfo.getGameSize() + "M");
		ImageLoader.getInstance().displayImage(
				downloadInfo.getGameIconUrl(), holder.gameIcon, mOptions);
		// Only non-gift games hide the gift label; otherwise it keeps its visibility from the
		// layout.
		if (downloadInfo.isIsGift() == false) {
			holder.gift_type_name.setVisibility(View.GONE);
		}
		// Installed games show 打开; clicking the button then opens the game instead of downloading
		// it.
		if (GameOpenTools.IsInstall(downloadInfo.getPackageName(), mContext)) {
			holder.downloadBtn.setText("打开");
		}

		holder.download_game_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, GameDetailsActivity.class);
				intent.putExtra("gameid", downloadInfo.getGameId());
				mContext.startActivity(intent);

			}
		});
		return view;
	}

	/**
	 * Holds one row's views and its DownloadInfo. As an inner class it reaches the adapter's
	 * mContext and downloadManager.
	 */
	public class holdler extends BaseDownloadHolder {
		@ViewInject(R.id.first_publish_icon)
		private ImageView gameIcon;
		@ViewInject(R.id.first_publish_state)
		public TextView download_state;
		@ViewInject(R.id.first_publish_name)
		public TextView gameName;
		@ViewInject(R.id.fileSize)
		private TextView fileSize;
		@ViewInject(R.id.grade)
		private TextView grade;
		@ViewInject(R.id.first_publish_content)
		private TextView gameContent;
		@ViewInject(R.id.first_publish_ProgressBar)
		public ProgressBar hotgame_ProgressBar;
		@ViewInject(R.id.first_publish_game_item)
		private RelativeLayout download_game_item;
		@ViewInject(R.id.game_type_name)
		private TextView game_type_name;
		@ViewInject(R.id.gift_type_name)
		private TextView gift_type_name;
		@ViewInject(R.id.first_publish_btn)
		public Button downloadBtn;

		private DownloadInfo downloadInfo;

		private holdler(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}

		@Override
		public void refresh() {

		}

		@OnClick(R.id.first_publish_state)
		public void stop(View view) {
			// Walks the whole pool without stopping at a match, so every entry whose file name
			// equals this game's name is acted on.
			List<DownloadInfos> downloadInfos = downloadManager
					.getDownloadInfoList();

			if (downloadInfos != null && downloadInfos.size() > 0) {
				for (int i = 0; i < downloadInfos.size(); i++) {
					DownloadInfos infos = downloadInfos.get(i);

					if (downloadInfo.getGameName()
							.equals(infos.getFileName())) {

						switch (infos.getState()) {
						case WAITING:
							download_state.setText("暂停");
							break;
						case STARTED:
							download_state.setText("暂停");
							break;
						case LOADING:
							download_state.setText("暂停");
							try {

								downloadManager.stopDownload(infos);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
							break;
						// No break here: after relabeling to 继续, control falls into FAILURE and
						// resumes the download with a new callback.
						case CANCELLED:
							download_state.setText("继续");
						case FAILURE:
							try {
								downloadManager.resumeDownload(infos,
										new DownloadRequestCallBack());
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
							break;
						// A finished download opens the game if it is installed. Otherwise the
						// saved APK is handed to the system installer through an ACTION_VIEW
						// intent with the package-archive MIME type.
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
								intent.setDataAndType(installUri, "application/vnd.android.package-archive");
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

		@OnClick(R.id.first_publish_btn)
		public void download(View view) {

			// A User_ID above zero counts as logged in. An installed game opens even when logged
			// out; otherwise a logged-out user is sent to LoginActivity.
			int Users_ID = PreferencesUtils.getInt(mContext, "User_ID");
			if (GameOpenTools.IsInstall(downloadInfo.getPackageName(), mContext)) {
				GameOpenTools.openGame(downloadInfo.getPackageName(), mContext);
			} else if (Users_ID > 0) {
				try {
					// Checks the pool first so the same game is not queued twice.
					if (GameOpenTools.isSave(downloadInfo, downloadManager)) {
						Util.showToast(mContext, "该游戏已经添加到下载池中");
					} else {
						// The save path carries the current time in milliseconds, e.g. a clock
						// value of 12345 gives /sdcard/xUtils/12345sjzs.apk. The game name passed
						// here is the value stop compares with each entry's file name.
						downloadManager.addNewDownload(
								downloadInfo.getGameIconUrl(),
								downloadInfo.getGameDownUrl(),
								downloadInfo.getPackageName(),
								downloadInfo.getGameName(),
								"/sdcard/xUtils/"
										+ System.currentTimeMillis()
										+ "sjzs.apk", true, true,
								new DownloadRequestCallBack());
						Util.showToast(mContext, "游戏成功添加到下载池");
						// Reached only when addNewDownload returned without throwing; reports this
						// game's id.
						GameDownLoadUpdate.GameDownLoadUpdate(
								downloadInfo.getGameId(), mContext);
					}

				} catch (DbException e) {
					// A DbException from the check or the add is only printed; no toast is shown.
					e.printStackTrace();
				}

			} else {
				mContext.startActivity(new Intent(mContext, LoginActivity.class));
			}

		}
	}
}
