/*
 * Binds GameServerInfo records to rows showing game name, open time, server name and icon. The
 * download button's label reflects whether the game is installed or already queued. Each row's
 * FirstHoldler is bound by xUtils ViewUtils and offers four actions: download,
 * pause/resume/install through the shared DownloadManager, a reminder entry in
 * OpenSeverRemindSevice, and a gift page. The reminder action expects the open time without its
 * year and adds the current year itself.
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
import com.dorviria.core.OpenSeverRemindSevice;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.entity.GameServerInfo;
import com.dorviria.home.GameDownLoadUpdate;
import com.dorviria.home.GiftCenterActivity;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.sourceforge.mirenor.Util;

public class OpenSeverRecommendAdpter extends BaseAdapter {

	private   Context mContext;
	private   DisplayImageOptions mOptions;
	private   List<GameServerInfo> mServerInfos;
	private DownloadManager downloadManager;

	

	public OpenSeverRecommendAdpter(Context context, DisplayImageOptions options,
			List<GameServerInfo>serverInfos) {
		mContext = context;
		mOptions = options;
		mServerInfos = serverInfos;
		// Obtained once and used by getView's queued check and by every holder action.
		downloadManager = DownloadService.getDownloadManager(mContext);
	}

	@Override
	public int getCount() {
		// A null list and an empty list both give zero rows.
		return mServerInfos != null && mServerInfos.size() > 0 ? mServerInfos
				.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mServerInfos.get(position);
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
		final GameServerInfo serverInfo = mServerInfos.get(position);
		FirstHoldler firstHoldler;
		// A holder is injected once per inflated view. Recycled views get only their serverInfo
		// swapped, below.
		if(convertView ==null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_today_xinfu_item, null);
			firstHoldler = new FirstHoldler(serverInfo);
			ViewUtils.inject(firstHoldler, convertView);
			convertView.setTag(firstHoldler);
		}else{
			firstHoldler =(FirstHoldler) convertView.getTag();
			// a recycled row must act on the game it now shows
			firstHoldler.serverInfo = serverInfo;
		}
		firstHoldler.gameName.setText(serverInfo.getGame_Name());
		firstHoldler.openTime.setText(serverInfo.getOpenTime());
		firstHoldler.xinfu.setText(serverInfo.getServerName());
		ImageLoader.getInstance().displayImage(serverInfo.getGame_FullIcon(), firstHoldler.gameIcon, mOptions);
		// Installation is checked before the queue, so an installed game shows the open label even
		// if a download record also exists.
		if(GameOpenTools.IsInstall(serverInfo.getGame_PackageName(), mContext)){
			firstHoldler.downloadBtn.setText("打开");
		}else if(GameOpenTools.isSave(serverInfo, downloadManager)){
			firstHoldler.downloadBtn.setText("下载中");
		}		
		return convertView;
	}

	public class FirstHoldler extends BaseDownloadHolder{

		
		@ViewInject(R.id.first_publish_game_item)
		RelativeLayout download_game_item;
		@ViewInject(R.id.xinfuIcon)
		ImageView gameIcon;
		@ViewInject(R.id.xinfuName)
		public
		TextView gameName;
		
		@ViewInject(R.id.xinFuDownLoad)
		public
		Button downloadBtn;
		@ViewInject(R.id.xinfuNotifution)
		public
		Button tiXingBtn;
		@ViewInject(R.id.xinfuGift)
		public
		Button xinfuGiftBtn;
		@ViewInject(R.id.xinFuDownLoad_ProgressBar)
		public
		ProgressBar hotgame_ProgressBar;
		@ViewInject(R.id.xinFuDownLoad_state)
		public
		TextView download_state;
		@ViewInject(R.id.xinfuTime)
		TextView openTime;
		@ViewInject(R.id.xinfu)
		TextView xinfu;
		GameServerInfo serverInfo;
		
		private FirstHoldler(GameServerInfo serverInfo) {
			this.serverInfo = serverInfo;
		}

		@Override
		public void refresh() {
			
		}

		/**
		 * 暂停
		 */
		@OnClick(R.id.xinFuDownLoad_state)
		public void stop(View v) {
			// Acts on every download record whose file name equals this game's name, choosing the
			// action by its HttpHandler state.
			List<DownloadInfos> downloadInfos = downloadManager.getDownloadInfoList();
			if (downloadInfos != null && downloadInfos.size() > 0) {
				for (int i = 0; i < downloadInfos.size(); i++) {
					DownloadInfos infos = downloadInfos.get(i);
					if (serverInfo.getGame_Name().equals(infos.getFileName())) {
						HttpHandler.State state = infos.getState();
						switch (state) {
						// WAITING and STARTED only relabel; LOADING also stops the transfer.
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
						// CANCELLED has no break, so it falls into FAILURE and both resume with a
						// new callback.
						case CANCELLED:
							download_state.setText("继续");
						case FAILURE:
							try {
								downloadManager.resumeDownload(infos, new DownloadRequestCallBack());
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
							break;
						// Opens an installed game, otherwise hands the saved file to ACTION_VIEW
						// as an APK. It then falls into default, which does nothing.
						case SUCCESS:
							if(GameOpenTools.IsInstall(serverInfo.getGame_PackageName(), mContext)){
								GameOpenTools.openGame(serverInfo.getGame_PackageName(), mContext);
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

		/**
		 * 下载
		 */
		@OnClick(R.id.xinFuDownLoad)
		public void download(View v) {
			// An installed game opens regardless of login. Otherwise queuing needs a stored
			// User_ID above zero; without one, LoginActivity starts.
			int User_ID = PreferencesUtils.getInt(mContext, "User_ID");
			if(GameOpenTools.IsInstall(serverInfo.getGame_PackageName(), mContext)){
				GameOpenTools.openGame(serverInfo.getGame_PackageName(), mContext);
			}else if (User_ID>0){
			try {
				// isSave blocks queuing the same game twice.
				if(GameOpenTools.isSave(serverInfo, downloadManager)){
					Util.showToast(mContext,"该游戏已经添加到下载池中");
				}else{
				// Prefixing the current milliseconds gives each queued APK a distinct file name.
				downloadManager.addNewDownload(serverInfo.getGame_FullIcon(),
						serverInfo.getGame_DownUrl(), serverInfo.getGame_PackageName(), serverInfo.getGame_Name(),
						"/sdcard/xUtils/"+System.currentTimeMillis()+"sjzs.apk", true,
						true, new DownloadRequestCallBack());
				Util.showToast(mContext,"游戏成功添加到下载池");
				
				GameDownLoadUpdate.GameDownLoadUpdate(serverInfo.getGame_ID(), mContext);
			}
			} catch (DbException e) {
				e.printStackTrace();
			}
			}else{
				mContext.startActivity(new Intent(mContext,LoginActivity.class));
			}
		}
		/**
		 * 提醒
		 */
		@OnClick(R.id.xinfuNotifution)
		public void openRecommend(View v) {
			// Now is formatted and re-parsed, which drops milliseconds.
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");      
			Date   curDate =  new Date(System.currentTimeMillis());//获取当前时间  
			String    str    =    formatter.format(curDate); 
			// The year is the text before the first '-' of the date part of the formatted current
			// time.
			String year =str.split(" ")[0].split("-")[0];
			long timeDiff=0;
			try {
				
				Date begin=formatter.parse(str);
				// The open time must be in MM-dd HH:mm form. Adding the current year in front and
				// ":00" after turns it into the formatter's full pattern. An open date already
				// passed this year gives a negative difference, and a parse failure leaves 0; both
				// are refused.
				Date end =formatter.parse(year+"-"+serverInfo.getOpenTime()+":00");
				timeDiff=(end.getTime()-begin.getTime())/1000;//除以1000是为了转换成秒 
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if(timeDiff>0){
			 
				 // The stored open time is rewritten into the full yyyy-MM-dd HH:mm:ss form before
				 // the entry joins the static reminder list. That is the same form
				 // OpenSeverAdapter parses before adding its own entries.
				 serverInfo.setOpenTime(year+"-"+serverInfo.getOpenTime()+":00");
				OpenSeverRemindSevice.gameServerInfos.add(serverInfo);
				Util.showToast(mContext,"成功添加到提醒");
			}else{
				Util.showToast(mContext,"时间已过去，不能添加到提醒");
			}
			
		}
		/***
		 * 礼包
		 */
		@OnClick(R.id.xinfuGift)
		public void openGift(View v) {

			// GiftCenterActivity receives the game id under the "GameId" extra.
			Intent intent =new Intent(mContext,GiftCenterActivity.class);
			intent.putExtra("GameId", serverInfo.getGame_ID());
			mContext.startActivity(intent);
			
		}
		
		
		
		
	}
	



}
