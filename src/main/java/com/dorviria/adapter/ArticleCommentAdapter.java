/*
 * Shows the comments on an article: each row carries the author's nickname, the text, the time, a
 * reply count and a like count. A tap on the like area goes to a click listener supplied by the
 * caller, which finds the tapped comment through the PublishInfo stored as that area's tag. A tap
 * on the reply area instead opens ArticleReplayActivity for that comment. The comment list is
 * shared with the caller and grown in place by setDataChange.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorviria.entity.PublishInfo;
import com.dorviria.home.ArticleReplayActivity;
import com.dorviria.wy93sy.R;

import java.util.List;

public class ArticleCommentAdapter extends BaseAdapter
{
	/**
	 * Holds the row's views. They are found once when the row is inflated and reused whenever the
	 * row is recycled.
	 */
	static class viewHolder
	{
		TextView playerNickName;
		TextView remark;
		TextView zanNum;
		TextView time;
		TextView remarkNum;
		LinearLayout zan_layout;
		LinearLayout remark_layout;
	}
	
	private Context mContext;
	private View.OnClickListener clickListener;
	private List<PublishInfo> mPublishInfos;

	public ArticleCommentAdapter(Context context, List<PublishInfo> publishInfos,View.OnClickListener l)
	{
		mContext = context;
		mPublishInfos = publishInfos;
		clickListener=l;
	}
	
	/**
	 * Adds each incoming comment that the list does not already contain, using PublishInfo's
	 * equals; null input leaves the list unchanged.
	 */
	public void setDataChange(List<PublishInfo> mPublishInfos)
	{
		if(mPublishInfos!=null)
		{
			for(PublishInfo publishInfo:mPublishInfos)
			{
				if(!this.mPublishInfos.contains(publishInfo))
				{
					this.mPublishInfos.add(publishInfo);
				}
			}
		}
	}

	@Override
	public int getCount()
	{
		return (mPublishInfos != null && mPublishInfos.size() > 0) ? mPublishInfos.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return mPublishInfos.get(position);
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
		// Rows do not react to selection themselves; only the like and reply areas respond to
		// taps.
		return false;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		viewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.article_comment_item, null);
			holder = new viewHolder();
			
			holder.playerNickName = (TextView) convertView.findViewById(R.id.article_nickname);
			holder.remark = (TextView) convertView.findViewById(R.id.article_content);
			holder.time = (TextView) convertView.findViewById(R.id.article_time);
			holder.remarkNum = (TextView) convertView.findViewById(R.id.article_num);
			holder.zanNum = (TextView) convertView.findViewById(R.id.article_zan_num);
			holder.remark_layout = (LinearLayout) convertView.findViewById(R.id.article_layout);
			holder.zan_layout = (LinearLayout) convertView.findViewById(R.id.article_zan_layout);
			convertView.setTag(holder);
		} else
		{
			holder = (viewHolder) convertView.getTag();
		}
		
		final PublishInfo info=mPublishInfos.get(position);
		holder.playerNickName.setText(info.getUserNickName());
		holder.remark.setText(info.getRemark());
		holder.time.setText(info.getTime());
		// Counts go through String.valueOf so they appear as text. If a count is an int, passing
		// it bare to setText would pick the string-resource-id overload.
		holder.remarkNum.setText(String.valueOf(info.getPublishNum()));
		holder.zanNum.setText(String.valueOf(info.getZanNum()));
		
		holder.zan_layout.setOnClickListener(clickListener);
		// The tag is rewritten on every bind, so after recycling the shared listener sees the
		// comment now in this row, not the one the row first showed.
		holder.zan_layout.setTag(info);
		holder.remark_layout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent=new Intent(mContext,ArticleReplayActivity.class);
				// The key is spelled Commont_id; anything reading this extra has to use that exact
				// string.
				intent.putExtra("Commont_id", info.getRemark_id());
				mContext.startActivity(intent);
			}
		});
		
		return convertView;
	}

}
