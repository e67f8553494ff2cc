/*
 * Shows game entries with download controls. Each row displays the name, description, type, score,
 * download count, size and icon. Its button either opens the installed game or queues an APK
 * download through the DownloadManager obtained in the constructor. The xUtils annotation injector
 * binds each row view into a FirstHoldler, which also receives the button and state clicks through
 * @OnClick methods. The holder keeps the DownloadInfo of the row it currently shows, and its
 * handlers act on that field, so getView must refresh it whenever a view is reused.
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
import com.lidroid.xutils.http.HttpHandler;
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

public class LikenessAdapter extends BaseAdapter {
	private Context mContext;
	private DisplayImageOptions mOptions;
	private List<DownloadInfo> mDownloadInfos;
	private DownloadManager downloadManager;

	public LikenessAdapter(Context context, DisplayImageOptions options,
			List<DownloadInfo> downloadInfos) {
		mContext = context;
		mOptions = options;
		mDownloadInfos = downloadInfos;

		// One manager from DownloadService is shared by every holder; both the enqueue in download
		// and the state handling in stop go through it.
		downloadManager = DownloadService.getDownloadManager(mContext);
	}

	@Override
	public int getCount() {
		return mDownloadInfos != null && mDownloadInfos.size() > 0 ? mDownloadInfos
				.size() : 0;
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

		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DownloadInfo downloadInfo = mDownloadInfos.get(position);
		FirstHoldler holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.first_publish_item, null);
			// ViewUtils.inject fills the holder's @ViewInject fields from this row view and wires
			// its @OnClick methods to the matching buttons.
			holder = new FirstHoldler(downloadInfo);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (FirstHoldler) convertView.getTag();
			// A recycled view keeps its holder, so the row's entry must be swapped in here;
			// otherwise download and stop would act on the game the view showed before.
			holder.downloadInfo = downloadInfo;
		}
		holder.gameName.setText(downloadInfo.getGameName());
		holder.gameContent.setText(downloadInfo.getGameContent());
		holder.game_type_name.setText(downloadInfo.getGameType());
		// Score and count get Chinese unit suffixes; for example, a grade of 8 and 1200 downloads
		// display as 8分 and 1200人下载.
		holder.grade.setText(downloadInfo.getGrade() + "分");
		holder.downNum.setText(downloadInfo.getDownNum() + "人下载");
		holder.fileSize.setText(downloadInfo.getGameSize()
				+ "M");
		if (!downloadInfo.isIsGift()) {
			holder.gift_type_name.setVisibility(View.GONE);
		} else {
			holder.gift_type_name.setVisibility(View.VISIBLE);
		}
		ImageLoader.getInstance().displayImage(downloadInfo.getGameIconUrl(),
				holder.gameIcon, mOptions);

		// The button label reflects installation state at bind time: 打开 (open) when the package is
		// installed, otherwise 下载 (download).
		if (GameOpenTools.IsInstall(downloadInfo.getPackageName(), mContext)) {
			holder.downloadBtn.setText("打开");
		} else {
			holder.downloadBtn.setText("下载");
		}

		// The whole row opens the details page through this listener, because isEnabled returns
		// false for every position.
		holder.download_game_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, GameDetailsActivity.class);
				intent.putExtra("gameid", downloadInfo.getGameId());
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	public class FirstHoldler extends BaseDownloadHolder {

		@ViewInject(R.id.first_publish_name)
		public TextView gameName;

		@ViewInject(R.id.first_publish_btn)
		public Button downloadBtn;

		@ViewInject(R.id.first_publish_ProgressBar)
		public ProgressBar hotgame_ProgressBar;

		@ViewInject(R.id.first_publish_state)
		public TextView download_state;

		@ViewInject(R.id.grade)
		public TextView grade;

		@ViewInject(R.id.first_publish_icon)
		ImageView gameIcon;

		@ViewInject(R.id.first_publish_content)
		TextView gameContent;

		@ViewInject(R.id.game_type_name)
		TextView game_type_name;

		@ViewInject(R.id.gift_type_name)
		TextView gift_type_name;

		@ViewInject(R.id.downNum)
		TextView downNum;

		@ViewInject(R.id.fileSize)
		TextView fileSize;

		@ViewInject(R.id.first_publish_game_item)
		RelativeLayout download_game_item;

		DownloadInfo downloadInfo;

		private FirstHoldler(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}

		/**
		 * Installed games are launched. Otherwise a download needs a positive User_ID stored in
		 * preferences, and without one the login screen opens instead.
		 */
		@OnClick(R.id.first_publish_btn)
		public void download(View view) {
			int Users_ID = PreferencesUtils.getInt(mContext, "User_ID");
			// 判断应用是否安装
			if (GameOpenTools.IsInstall(downloadInfo.getPackageName(), mContext)) {
				GameOpenTools.openGame(downloadInfo.getPackageName(), mContext);
			} else {
				if (Users_ID > 0) {
					try {
						// isSave is checked first so a game already in the download pool is not
						// queued twice; the user only gets a toast.
						if (GameOpenTools.isSave(downloadInfo, downloadManager)) {
							Util.showToast(mContext, "该游戏已经添加到下载池中");
						} else {
							// The target file name embeds the current time in milliseconds, so
							// repeated downloads of the same game write to distinct paths under
							// /sdcard/xUtils/.
							downloadManager.addNewDownload(downloadInfo
									.getGameIconUrl(), downloadInfo
									.getGameDownUrl(), downloadInfo
									.getPackageName(),
									downloadInfo.getGameName(),
									"/sdcard/xUtils/"
											+ System.currentTimeMillis()
											+ "sjzs.apk", true, true,
									new DownloadRequestCallBack());
							Util.showToast(mContext, "游戏成功添加到下载池");
							// GameDownLoadUpdate is called with the game ID only after the
							// download has been queued.
							GameDownLoadUpdate.GameDownLoadUpdate(
									downloadInfo.getGameId(), mContext);
						}
					} catch (DbException e) {

						e.printStackTrace();
					}

				} else {
					mContext.startActivity(new Intent(mContext,
							LoginActivity.class));
				}

			}
		}

		/**
		 * Finds the download records whose file name equals this row's game name and acts on each
		 * according to its state. LOADING downloads are stopped, failed or cancelled ones are
		 * resumed, and finished ones are opened or handed to the package installer.
		 */
		@OnClick(R.id.first_publish_state)
		public void stop(View view) {

			List<DownloadInfos> downloadInfos = downloadManager
					.getDownloadInfoList();

			if (downloadInfos != null && downloadInfos.size() > 0) {
				for (int i = 0; i < downloadInfos.size(); i++) {
					DownloadInfos infos = downloadInfos.get(i);

					if (downloadInfo.getGameName()
							.equals(infos.getFileName())) {
						HttpHandler.State state = infos.getState();
						switch (state) {
						// WAITING and STARTED only change the label to 暂停 (pause), without calling
						// the manager.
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
						// There is no break after CANCELLED, so it sets 继续 (continue) and then
						// runs the FAILURE case, resuming the download with a new callback.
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
						case SUCCESS:
							// 判断应用点击安装功能
							if (GameOpenTools.IsInstall(downloadInfo.getPackageName(),
									mContext)) {
								GameOpenTools.openGame(
										downloadInfo.getPackageName(), mContext);
							} else {
								// When the game is not yet installed, the saved APK path becomes a
								// file URI opened with the package-archive MIME type, so the
								// system installer takes over.
								Uri installUri = Uri.fromFile(new File(infos
										.getFileSavePath()));
								Intent installIntent = new Intent(
										Intent.ACTION_VIEW);
								installIntent.setDataAndType(installUri,
										"application/vnd.android.package-archive");
								mContext.startActivity(installIntent);
							}

							break;
						default:
							break;
						}
					}
				}
			}
		}

		@Override
		public void refresh() {

		}
	}

}
