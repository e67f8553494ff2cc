/*
 * Binds a list of LightInfo entries to list rows, each showing an icon loaded through Universal
 * Image Loader, a name, a description and a button. The list passed to the constructor is kept by
 * reference and grown in place by setDataChange. getView reads from that list by position. Tapping
 * a row's button starts LightGameActivity with that entry's game URL and name as extras.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorviria.entity.LightInfo;
import com.dorviria.game.LightGameActivity;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class LightGameAdapter extends BaseAdapter {
	private Context mContext;
	private List<LightInfo> mLightInfos;
	private DisplayImageOptions mOptions;

	public LightGameAdapter(Context context, List<LightInfo> lightInfos,
			DisplayImageOptions options) {
		mContext = context;
		mLightInfos = lightInfos;
		mOptions = options;
	}

	/**
	 * Appends each incoming entry that the list does not already contain (compared with equals),
	 * mutating the list given to the constructor. A null argument is ignored. It does not call
	 * notifyDataSetChanged, so the caller must do that for the view to refresh.
	 */
	public void setDataChange(List<LightInfo> lightInfos) {
		if (lightInfos != null) {
			for (LightInfo info : lightInfos) {
				if (!mLightInfos.contains(info)) {
					mLightInfos.add(info);
				}
			}
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so a null list gives 0 rows instead of an exception.
		return mLightInfos != null && mLightInfos.size() > 0 ? mLightInfos
				.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		return mLightInfos.get(position);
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
		// Every row reports itself disabled, so the list does not handle row clicks; the button
		// listener set in getView is the tap target.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.lightgameitem, null);
			holder = new viewHolder();
			holder.gameIcon = (ImageView) convertView
					.findViewById(R.id.lightgame_icons);
			holder.gameName = (TextView) convertView
					.findViewById(R.id.lightgame_name);
			holder.gameContent = (TextView) convertView
					.findViewById(R.id.lightgame_content);
			holder.downloadBtn = (Button) convertView
					.findViewById(R.id.openlight_btn);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		// Final so the click listener below captures this row's data. Each bind installs a new
		// listener, so a recycled view opens the game it now shows.
		final LightInfo info = mLightInfos.get(position);
		ImageLoader.getInstance().displayImage(info.getIcon(),
				holder.gameIcon, mOptions);
		holder.gameName.setText(info.getName());
		holder.gameContent.setText(info.getContent());
		holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent  intent   =new  Intent(mContext, LightGameActivity.class);
				intent.putExtra("Url", info.getGameUrl());
				intent.putExtra("GameName", info.getName());
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	static class viewHolder {
		ImageView gameIcon;
		TextView gameName;
		TextView gameContent;
		Button downloadBtn;
	}
}
