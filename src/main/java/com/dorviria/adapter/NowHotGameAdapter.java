/*
 * Shows a list of downloadable games as rows with a name and an icon. Tapping a row opens
 * GameDetailsActivity for that game. Each row's NowHotholdler is bound by xUtils ViewUtils, which
 * fills its @ViewInject fields and wires its @OnClick methods. The download button either opens an
 * installed game or queues an APK in the DownloadManager shared from DownloadService. The state
 * label pauses, resumes or installs by finding this game's record in that manager's list. Being an
 * inner class, the holder uses the adapter's mContext and downloadManager directly.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class NowHotGameAdapter extends BaseAdapter {

	private   Context mContext;
	private   DisplayImageOptions mOptions;
	private   List<DownloadInfo> mDownloadInfos;
	/**
	 * Fetched once in the constructor and shared by every holder for lookups, stopping, resuming
	 * and queuing downloads.
	 */
	private DownloadManager downloadManager;

	private LayoutInflater mInflater;

	public NowHotGameAdapter(Context context, DisplayImageOptions options,
			List<DownloadInfo> downloadInfos) {
		mContext = context;
		mOptions = options;
		mDownloadInfos = downloadInfos;
		downloadManager = DownloadService.getDownloadManager(context);
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list and an empty list both give zero rows.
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
		NowHotholdler nowHotholdler;
		
		if(convertView ==null){
			convertView = mInflater.inflate(R.layout.nowhot_item, null);
			// A holder is created and injected once per inflated view and then travels with it as
			// the tag. ViewUtils.inject binds the annotated fields to views inside convertView and
			// routes the annotated clicks to this holder.
			nowHotholdler = new NowHotholdler(downloadInfo);
			ViewUtils.inject(nowHotholdler,convertView);
			convertView.setTag(nowHotholdler);
		}else{
			nowHotholdler =(NowHotholdler) convertView.getTag();
			// a recycled row must act on the game it now shows
			nowHotholdler.downloadInfo = downloadInfo;
		}
		
		nowHotholdler.gameName.setText(downloadInfo.getGameName());
		ImageLoader.getInstance().displayImage(downloadInfo.getGameIconUrl(), nowHotholdler.gameIcon, mOptions);
		// IsInstall is checked against the package name, and only an installed game changes the
		// button label here.
		if(GameOpenTools.IsInstall(downloadInfo.getPackageName(), mContext)){
			nowHotholdler.downloadBtn.setText("打开");
		}
		
		
		// A new listener is set on every bind so that it captures this position's downloadInfo and
		// not the one the view was first built for.
		nowHotholdler.download_game_item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(mContext,GameDetailsActivity.class);
				intent.putExtra("gameid", downloadInfo.getGameId());
				mContext.startActivity(intent);	
			}
		});
		
		return convertView;
	}

	public class NowHotholdler extends BaseDownloadHolder {


		@ViewInject(R.id.hot_layout1)
		LinearLayout download_game_item;
		@ViewInject(R.id.hotgame_icon1)
		ImageView gameIcon;
		@ViewInject(R.id.hotgame_name1)
		public
		TextView gameName;
		@ViewInject(R.id.hotgame_info1)
		TextView gameContent;
		@ViewInject(R.id.download_btn1)
		public
		Button downloadBtn;
		@ViewInject(R.id.hot_game_ProgressBar)
		public
		ProgressBar hotgame_ProgressBar;
		@ViewInject(R.id.hot_game_state)
		public
		TextView download_state;
		DownloadInfo downloadInfo;
		
		private NowHotholdler(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}

		@Override
		public void refresh() {
			
		}

		@OnClick(R.id.hot_game_state)
		public void stop(View v) {
			// Looks at every download record and acts on each one whose file name equals this
			// game's name. The action depends on that record's HttpHandler state.
			List<DownloadInfos> downloadInfos = downloadManager
					.getDownloadInfoList();
			if (downloadInfos != null && downloadInfos.size() > 0) {
				for (int i = 0; i < downloadInfos.size(); i++) {
					DownloadInfos infos = downloadInfos.get(i);
					if (downloadInfo.getGameName().equals(infos.getFileName())) {
						HttpHandler.State state = infos.getState();
						switch (state) {
						// WAITING and STARTED only change the label; only LOADING actually stops
						// the transfer.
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
						// CANCELLED has no break, so after setting its label it falls through into
						// FAILURE. Both states then resume with a new DownloadRequestCallBack.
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
						// Opens the game if its package is installed. Otherwise it passes the
						// saved file to ACTION_VIEW with the APK MIME type so the installer can
						// take it. It then falls through into default, which does nothing.
						case SUCCESS:
							if(GameOpenTools.IsInstall(downloadInfo.getPackageName(), mContext)){
								GameOpenTools.openGame(downloadInfo.getPackageName(), mContext);
								
							}else{
								File file = new File(infos.getFileSavePath());
								Uri installUri = Uri.fromFile(file);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(installUri,
										"application/vnd.android.package-archive");
								mContext.startActivity(intent);
								
							}
							
						default:
							break;
						}
					}
				}
			}
		}

		@OnClick(R.id.download_btn1)
		public void download(View v) {
			// The install check comes first, so an installed game opens even without a positive
			// User_ID. Otherwise a stored User_ID of zero or below sends the user to LoginActivity
			// instead of queuing.
			int User_ID = PreferencesUtils.getInt(mContext, "User_ID");
			if(GameOpenTools.IsInstall(downloadInfo.getPackageName(), mContext)){
				GameOpenTools.openGame(downloadInfo.getPackageName(), mContext);
				
			}else if (User_ID>0){
			try {
				// isSave asks the manager whether this game is already queued, which prevents a
				// duplicate entry.
				if(GameOpenTools.isSave(downloadInfo, downloadManager)){
					Util.showToast(mContext,"该游戏已经添加到下载池中");
				}else{
				// The current time in milliseconds is prefixed to the file name, so each enqueue
				// gets a different APK path under /sdcard/xUtils/.
				downloadManager.addNewDownload(downloadInfo.getGameIconUrl(),
						downloadInfo.getGameDownUrl(), downloadInfo.getPackageName(), downloadInfo.getGameName(),
						"/sdcard/xUtils/"+System.currentTimeMillis()+"sjzs.apk", true,
						true, new DownloadRequestCallBack());
				Util.showToast(mContext,"游戏成功添加到下载池");
				GameDownLoadUpdate.GameDownLoadUpdate(downloadInfo.getGameId(), mContext);
			}
			} catch (DbException e) {
				e.printStackTrace();
			}
			}else{
				mContext.startActivity(new Intent(mContext,LoginActivity.class));
			}
		}
	}

}
