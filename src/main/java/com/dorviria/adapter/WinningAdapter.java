/*
 * Lists WinningInfo records as winning_record_item rows, each showing the winning name and its
 * time. setDataChange appends unseen items into the list the getters read, and getView reuses
 * recycled rows through a small view holder.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorviria.entity.WinningInfo;
import com.dorviria.wy93sy.R;

import java.util.List;

public class WinningAdapter extends BaseAdapter {
	private List<WinningInfo> mWinningInfos;
	private Context mContext;

	public WinningAdapter(List<WinningInfo> mWinningInfos,Context mContext) {
		this.mWinningInfos = mWinningInfos;
		this.mContext = mContext;
	}
	
	public void setDataChange(List<WinningInfo> mWinningInfos) {
		// Null input is ignored; items already present by List.contains are skipped, and new ones
		// are added at the end in their given order.
		if (mWinningInfos != null) {
			for (WinningInfo winningInfo : mWinningInfos) {
				if (!this.mWinningInfos.contains(winningInfo)) {
					this.mWinningInfos.add(winningInfo);
				}
			}
		}
	}

	@Override

	public int getCount() {
		// A null list counts as zero rows rather than throwing here.
		return mWinningInfos == null || mWinningInfos.size() <= 0 ? 0 : mWinningInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mWinningInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder holder;
		// Views are looked up once per inflated row; a recycled row takes its holder from the tag
		// and only the two texts are rebound.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.winning_record_item, null);
			holder = new viewHolder();
			holder.winnValue = (TextView) convertView.findViewById(R.id.winning_value);
			holder.winnTime = (TextView) convertView.findViewById(R.id.winning_time);
			convertView.setTag(holder);
		}else{
			holder = (viewHolder) convertView.getTag();
		}
		WinningInfo winningInfo = mWinningInfos.get(position);
		holder.winnValue.setText(winningInfo.getWinningName());
		holder.winnTime.setText(winningInfo.getWinningTime());
		
		return convertView;
	}

	static class viewHolder {
		TextView winnValue, winnTime;
	}
}
