/*
 * Turns a list of PublishInfo reviews into review_item rows showing nickname, text, time, reply
 * and like counts and a star rating. The like area passes clicks to the caller's listener with the
 * row's PublishInfo as its tag, while the reply area opens CommentReplyActivity for that review.
 * setDataChange appends into the same list the getters read.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorviria.entity.PublishInfo;
import com.dorviria.home.CommentReplyActivity;
import com.dorviria.wy93sy.R;

import java.util.List;

public class PublishAdapter extends BaseAdapter {
	private Context mContext;
	private OnClickListener clickListener;
	private List<PublishInfo> mPublishInfos;
	
	public PublishAdapter(Context context, List<PublishInfo> publishInfos, OnClickListener clickListener) {
		this.mContext = context;
		this.mPublishInfos = publishInfos;
		this.clickListener = clickListener;
	}
	
	/**
	 * 数据更新
	 */
	public void setDataChange(List<PublishInfo> mPublishInfos) {
		// Null input is ignored, and items already present by List.contains, and so by equals, are
		// skipped: holding [a, b] and given [b, c] leaves [a, b, c].
		if (mPublishInfos != null) {
			for (PublishInfo publishInfo : mPublishInfos) {
				if (!this.mPublishInfos.contains(publishInfo)) {
					this.mPublishInfos.add(publishInfo);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return mPublishInfos == null || mPublishInfos.size() <= 0 ? 0 : mPublishInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mPublishInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Rows report disabled, so the list never selects or clicks a whole row; interaction comes
	 * only from the listeners on the inner layouts.
	 */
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
		// A recycled convertView brings its viewHolder in the tag, so inflation and lookups happen
		// once per row, but every field is rebound below because the row may have shown another
		// item.
		if (convertView == null) {
			holder = new viewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.review_item, null);
			holder.playerIcon = (ImageView) convertView.findViewById(R.id.review_item_headimag);
			holder.playerNickName = (TextView) convertView.findViewById(R.id.review_username);
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.remark_ratingBar1);
			holder.remark = (TextView) convertView.findViewById(R.id.remark);
			holder.time = (TextView) convertView.findViewById(R.id.remark_time);
			holder.remarkNum = (TextView) convertView.findViewById(R.id.remark_num);
			holder.zanNum = (TextView) convertView.findViewById(R.id.zan_num);
			holder.remark_layout = (LinearLayout) convertView.findViewById(R.id.remark_layout);
			holder.zan_layout = (LinearLayout) convertView.findViewById(R.id.zan_layout);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder)convertView.getTag();
		}
		final PublishInfo info = mPublishInfos.get(position);
		holder.playerNickName.setText(info.getUserNickName());
		holder.remark.setText(info.getRemark());
		holder.time.setText(info.getTime());
		holder.remarkNum.setText(String.valueOf(info.getPublishNum()));
		holder.zanNum.setText(String.valueOf(info.getZanNum()));
		holder.ratingBar.setRating(info.getStarGrade());
		// The shared listener cannot tell rows apart, so it reads the PublishInfo back from the
		// view's tag.
		holder.zan_layout.setOnClickListener(clickListener);
		holder.zan_layout.setTag(info);
		// Set anew on each bind so a recycled row opens the review it now shows, captured through
		// the final info.
		holder.remark_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CommentReplyActivity.class);
				intent.putExtra("Commont_id", info.getRemark_id());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
	
	static class viewHolder {
		ImageView playerIcon;
		TextView playerNickName;
		RatingBar ratingBar;
		TextView remark;
		TextView time;
		TextView remarkNum;
		TextView zanNum;
		LinearLayout remark_layout;
		LinearLayout zan_layout;
	}
}
