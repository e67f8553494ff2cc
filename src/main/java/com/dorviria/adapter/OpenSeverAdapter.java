/*
 * Lists game server openings with icon, game name, server name, status, type and open time. A date
 * header is shown above the first row of each day, which assumes rows sharing a date sit next to
 * each other. Rows reuse a plain viewHolder filled by findViewById. A row's button adds its server
 * to the static OpenSeverRemindSevice.gameServerInfos list, but only while the open time is still
 * ahead. setDataChande appends a further page of entries.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorviria.core.OpenSeverRemindSevice;
import com.dorviria.entity.GameServerInfo;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.sourceforge.mirenor.Util;

public class OpenSeverAdapter extends BaseAdapter {
	private Context mContext;
	private DisplayImageOptions mOptions;
	/**
	 * Kept by reference. setDataChande appends to it, so it must be a mutable, non-null list.
	 */
	private List<GameServerInfo> mServerInfos;

	public OpenSeverAdapter(Context context,DisplayImageOptions options, List<GameServerInfo> serverInfos) {
		mContext = context;
		mOptions =options;
		mServerInfos = serverInfos;
	}
	//更改数据，显示下一页
	public void setDataChande(List<GameServerInfo> serverInfos){ 
		// A null page is ignored. An entry the list already contains, judged by equals, is
		// skipped, so repeated pages add nothing twice.
		if(serverInfos!=null){
			for (GameServerInfo gameServerInfo : serverInfos) {
				if(!mServerInfos.contains(gameServerInfo)){
					mServerInfos.add(gameServerInfo);
				}
			}
		}
	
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
		viewHolder holder;
		// Views are looked up once per inflated row and cached in the tag; recycled rows reuse
		// those references.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.opensever_item, null);
			holder = new viewHolder();
			holder.gameIcon = (ImageView) convertView.findViewById(R.id.opensever_icon);
			holder.gameName = (TextView) convertView.findViewById(R.id.severgame_name);
			holder.severName = (TextView) convertView.findViewById(R.id.sever_name);
			holder.gameStatus = (TextView) convertView.findViewById(R.id.status_values);
			holder.gameType = (TextView)convertView.findViewById(R.id.severgame_type_values);
			holder.openTime = (TextView)convertView.findViewById(R.id.opensever_time_value);
			holder.deta_text = (TextView) convertView.findViewById(R.id.deta);
			holder.openSeverBtn = (Button) convertView.findViewById(R.id.open_btn);
			convertView.setTag(holder);
		}else{
			holder = (viewHolder) convertView.getTag();
		}
		final GameServerInfo mServerInfo = mServerInfos.get(position);
		ImageLoader.getInstance().displayImage(mServerInfo.getGame_FullIcon(), holder.gameIcon, mOptions);
		holder.gameName.setText(mServerInfo.getGame_Name());
		holder.severName.setText(mServerInfo.getServerName());
		holder.gameStatus.setText(mServerInfo.getStatusName());
		holder.gameType.setText(mServerInfo.getArrayClass_Name());
		holder.openTime.setText(mServerInfo.getOpenTime());
		
		// a recycled row may still have the date header hidden
		holder.deta_text.setVisibility(View.VISIBLE);
		// The header text is the first ten characters of the open time, which is the yyyy-MM-dd
		// part of the format parsed in the click listener. Row 0 always shows it; later rows show
		// it only when that prefix differs from the previous row's.
		if(position ==0) {
			holder.deta_text.setText(mServerInfo.getOpenTime().subSequence(0, 10));
		}else{
			if(mServerInfo.getOpenTime().subSequence(0, 10).equals(mServerInfos.get(position-1).getOpenTime().subSequence(0, 10))){
				holder.deta_text.setVisibility(View.GONE);
				
			}else if(!mServerInfo.getOpenTime().subSequence(0, 10).equals(mServerInfos.get(position-1).getOpenTime().subSequence(0, 10))) {
				holder.deta_text.setText(mServerInfo.getOpenTime().subSequence(0, 10));
			}
		}
		
		
		holder.openSeverBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current time is formatted and parsed back, which drops its milliseconds so
				// both times share whole-second precision.
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");      
				Date   curDate =  new Date(System.currentTimeMillis());//获取当前时间  
				String    str    =    formatter.format(curDate); 
				long timeDiff=0;
				try {
					Date begin=formatter.parse(str);
					Date end =formatter.parse(mServerInfo.getOpenTime());
					// Example: an open time 90 seconds ahead gives 90000 ms / 1000 = 90, which is
					// positive, so the server is added. If parsing fails, timeDiff stays 0 and the
					// server is treated as already past.
					timeDiff=(end.getTime()-begin.getTime())/1000;//除以1000是为了转换成秒 
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if(timeDiff>0){
					OpenSeverRemindSevice.gameServerInfos.add(mServerInfo);
					Util.showToast(mContext,"成功添加到提醒");
				}else{
					Util.showToast(mContext,"时间已过去，不能添加到提醒");
				}
			
			}
		});
		
		
		
		return convertView;
	}
	
	/**
	 * Static, so it holds no reference to the adapter; getView fills it once per inflated row.
	 */
	static class viewHolder{
		ImageView gameIcon;
		TextView gameName;
		TextView severName;
		TextView gameStatus;
		TextView gameType;
		TextView openTime;
		Button openSeverBtn;
		TextView deta_text;
	}

}
