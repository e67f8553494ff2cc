/*
 * Shows one row per GameTypeInfo category: a category image loaded asynchronously by Universal
 * Image Loader with the caller's display options, above a nested GridView of that category's hot
 * games. Tapping the image opens GameTypeListActivity with the category's ID and name.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dorviria.entity.GameTypeInfo;
import com.dorviria.game.GameTypeListActivity;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TypeGameAdapter extends BaseAdapter {
	private Context mContext;
	private DisplayImageOptions mOptions;
	private List<GameTypeInfo> mGameTypeInfos;
	

	public TypeGameAdapter(Context context, DisplayImageOptions options,
			List<GameTypeInfo> gameTypeInfos) {
		this.mContext = context;
		this.mOptions = options;
		this.mGameTypeInfos = gameTypeInfos;
	}

	@Override
	public int getCount() {
		return mGameTypeInfos == null || mGameTypeInfos.size() <= 0 ? 0 : mGameTypeInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mGameTypeInfos.get(position);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder holder;
		// Only a fresh row is inflated and has its views cached in a viewHolder; recycled rows
		// reuse the holder from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gametype_item, null);
			holder = new viewHolder();
			holder.typeGameIcon = (ImageView) convertView.findViewById(R.id.timely_image);
			holder.gridView = (GridView) convertView.findViewById(R.id.recommend_game_gridview);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder)convertView.getTag();
		}
		final GameTypeInfo mGameTypeInfo = mGameTypeInfos.get(position);
		// Rebinding on every getView points a recycled ImageView at this row's image URL.
		ImageLoader.getInstance().displayImage(mGameTypeInfo.getImg(), holder.typeGameIcon, mOptions);
		// A fresh MyGradViewAdapter is built on each bind, so the nested grid shows this row's hot
		// games even when the row view is recycled.
		MyGradViewAdapter gradViewAdapter = new MyGradViewAdapter(mContext, mGameTypeInfo.getHotgameInfos());
		holder.gridView.setAdapter(gradViewAdapter);
		
		// The listener is replaced on every bind and captures the final mGameTypeInfo, so a
		// recycled icon opens the category it now displays.
		holder.typeGameIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, GameTypeListActivity.class);
				intent.putExtra("ID", mGameTypeInfo.getID());
				intent.putExtra("Name", mGameTypeInfo.getTypeName());
				mContext.startActivity(intent);
			}
		});
		
		return convertView;
	}
	
	static class viewHolder {
		ImageView typeGameIcon;
		GridView gridView;

	}
}
