/*
 * Lists games that have gift packs: each row shows the game's icon, name and type and how many
 * kinds of gift it offers. Tapping a row opens GiftCenterActivity for that game. The data is the
 * caller's list of DownloadInfo, kept by reference and grown in place by setDataChange. Images
 * load through the shared ImageLoader with the options given at construction.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorviria.entity.DownloadInfo;
import com.dorviria.home.GiftCenterActivity;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GameGiftAdapter extends BaseAdapter
{
	static class viewHolder
	{
		ImageView gameIcon;
		TextView gameName;
		TextView giftType;
		TextView gameGiftNo;
		RelativeLayout gamegift_item;
	}
	private Context mContext;
	private DisplayImageOptions mOptions;
	private List<DownloadInfo> mgiftinfos;

	public GameGiftAdapter(Context context, DisplayImageOptions options, List<DownloadInfo> giftinfos)
	{
		mContext = context;
		mOptions = options;
		mgiftinfos = giftinfos;
	}
	
	/**
	 * Appends each incoming item not yet in the list, compared by DownloadInfo's equals; null
	 * input changes nothing.
	 */
	public void setDataChange(List<DownloadInfo> giftinfos)
	{
		if(giftinfos!=null)
		{
			for(DownloadInfo info:giftinfos)
			{
				if(!mgiftinfos.contains(info))
				{
					mgiftinfos.add(info);
				}
			}
		}
	}

	@Override
	public int getCount()
	{
		return (mgiftinfos != null && mgiftinfos.size() > 0) ? mgiftinfos.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return mgiftinfos.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// No row is enabled for list selection; the click listener on gamegift_item handles taps.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		viewHolder holder;
		if(convertView ==null)
		{
			holder = new viewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gamegift_item, null);
			holder.gameIcon = (ImageView)convertView.findViewById(R.id.gamegift_icon);
			holder.gameName = (TextView)convertView.findViewById(R.id.gamegift_name);
			holder.giftType = (TextView)convertView.findViewById(R.id.gamegift_type);
			holder.gameGiftNo = (TextView)convertView.findViewById(R.id.gamegift_count);
			holder.gamegift_item = (RelativeLayout)convertView.findViewById(R.id.gamegift_item);
			convertView.setTag(holder);
		}else
		{
			holder = (viewHolder)convertView.getTag();
		}
		
		final DownloadInfo mgiftinfo = mgiftinfos.get(position);
		ImageLoader.getInstance().displayImage(mgiftinfo.getGameIconUrl(), holder.gameIcon, mOptions);
		holder.gameName.setText(mgiftinfo.getGameName());
		holder.giftType.setText(mgiftinfo.getGameType());
		// The count gets the suffix 类礼包, so 4 becomes "4类礼包".
		holder.gameGiftNo.setText(mgiftinfo.getGameGiftNo()+"类礼包");
		
		// A new listener is set on every bind and captures this position's item, so a recycled row
		// opens the game it currently shows.
		holder.gamegift_item.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent =new Intent(mContext,GiftCenterActivity.class);
				intent.putExtra("GameId", mgiftinfo.getGameId());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

}
