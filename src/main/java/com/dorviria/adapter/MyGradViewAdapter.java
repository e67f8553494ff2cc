/*
 * Fills a grid with game names from HotgameInfo entries; tapping a name opens GameDetailsActivity
 * for that game's ID. The constructor is protected, so instances come from subclasses or from code
 * in this package.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorviria.entity.HotgameInfo;
import com.dorviria.home.GameDetailsActivity;
import com.dorviria.wy93sy.R;

import java.util.List;

public class MyGradViewAdapter extends BaseAdapter {
	private Context mContext;
	private List<HotgameInfo> mHotgameInfos;

	protected MyGradViewAdapter(Context context,
			List<HotgameInfo> hotgameInfos) {
		mContext = context;
		mHotgameInfos = hotgameInfos;
	}

	@Override
	public int getCount() {
		return mHotgameInfos != null && mHotgameInfos.size() > 0 ? mHotgameInfos
				.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		return mHotgameInfos.get(position);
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

		// Grid cells report disabled; taps go to the name TextView's own listener instead.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.gametype_recomment_item, null);
			holder = new viewHolder();
			holder.gameName = (TextView) convertView
					.findViewById(R.id.gradview_item);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		final HotgameInfo info = mHotgameInfos.get(position);
		holder.gameName.setText(info.getGamename());
		// A listener is attached only for positive IDs; for example, an entry with ID 0 shows its
		// name but gets no listener from this bind.
		if (info.getGameID() > 0) {
			holder.gameName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The ID is passed under the gameid key, the same key the download list uses
					// when it opens the details page.
					Intent intent = new Intent(mContext, GameDetailsActivity.class);
					intent.putExtra("gameid", info.getGameID());
					mContext.startActivity(intent);
				}
			});
		}
		return convertView;
	}

	static class viewHolder {
		TextView gameName;
	}

}
