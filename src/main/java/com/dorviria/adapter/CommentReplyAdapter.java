/*
 * Lists the replies to a comment, showing the nickname, the reply's floor and the floor it
 * answers, the content, the time, a child-reply count and a like count. The reply area and the
 * like area of a row both route to the same listener passed in by the caller. Each area carries
 * the row's CommentReplyListInfo as its tag, so that listener must tell the two apart by the
 * clicked view and read the item from its tag. setDataChange grows the shared list in place,
 * skipping entries already present.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorviria.entity.CommentReplyListInfo;
import com.dorviria.wy93sy.R;

import java.util.List;

public class CommentReplyAdapter extends BaseAdapter
{
	/**
	 * Caches the views of one inflated row; it is stored as the row's tag and read back when the
	 * row is recycled.
	 */
	public static class viewHolder
	{
		ImageView playerIcon;
		TextView playerNickName;
		TextView floor;
		TextView tofloor;
		TextView content;
		TextView zanNum;
		TextView time;
		TextView remarkNum;
		LinearLayout zan_layout;
		LinearLayout remark_layout;
	}
	
	private Context mContext;
	private View.OnClickListener mListener;
	private List<CommentReplyListInfo> mCommentReplyListInfos;
	
	public CommentReplyAdapter(Context context, List<CommentReplyListInfo> commentReplyListInfos,View.OnClickListener listener)
	{
		mContext=context;
		mCommentReplyListInfos=commentReplyListInfos;
		mListener=listener;
	}
	/**
	 * Skips incoming replies already in the list, as decided by CommentReplyListInfo's equals; a
	 * null list adds nothing.
	 */
	public void setDataChange(List<CommentReplyListInfo> mCommentReplyListInfos)
	{
		if(mCommentReplyListInfos!=null)
		{
			for(CommentReplyListInfo replyInfo:mCommentReplyListInfos)
			{
				if(!this.mCommentReplyListInfos.contains(replyInfo))
				{
					this.mCommentReplyListInfos.add(replyInfo);
				}
			}
		}
	}
	@Override
	public int getCount()
	{
		return (mCommentReplyListInfos!=null&&mCommentReplyListInfos.size()>0)?mCommentReplyListInfos.size():0;
	}

	@Override
	public Object getItem(int position)
	{
		return mCommentReplyListInfos.get(position);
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
		// Disabling every row keeps the list from handling taps itself, so input reaches only the
		// two tagged areas.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		viewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.commentreply_item, null);
			holder = new viewHolder();
			holder.playerIcon = (ImageView) convertView.findViewById(R.id.comment_item_headimag);
			holder.playerNickName = (TextView) convertView.findViewById(R.id.comment_nickname);
			holder.floor = (TextView) convertView.findViewById(R.id.floor);
			holder.tofloor = (TextView) convertView.findViewById(R.id.review_floor);
			holder.content = (TextView) convertView.findViewById(R.id.review_content);
			holder.time = (TextView) convertView.findViewById(R.id.review_time);
			holder.remarkNum = (TextView) convertView.findViewById(R.id.review_num);
			holder.zanNum = (TextView) convertView.findViewById(R.id.review_zan_num);
			holder.remark_layout = (LinearLayout) convertView.findViewById(R.id.review_layout);
			holder.zan_layout = (LinearLayout) convertView.findViewById(R.id.review_zan_layout);
			convertView.setTag(holder);
		} else
		{
			holder = (viewHolder) convertView.getTag();
		}
		
		CommentReplyListInfo info=mCommentReplyListInfos.get(position);
		holder.playerNickName.setText(info.getMU_UserName());
		// Floor numbers get the suffix 楼, so a floor of 3 shows as "3楼"; the answered floor is
		// shown the same way.
		holder.floor.setText(info.getFloor()+"楼");
		holder.tofloor.setText(info.getToFloor()+"楼");
		holder.content.setText(info.getContent());
		holder.time.setText(info.getAddDateTime());
		holder.remarkNum.setText(String.valueOf(info.getChildNum()));
		holder.zanNum.setText(String.valueOf(info.getSupportNum()));
		
		// Tags are set on each bind, before any tap can happen, so a recycled row reports the
		// reply it shows now.
		holder.remark_layout.setTag(info);
		holder.remark_layout.setOnClickListener(mListener);
		
		holder.zan_layout.setTag(info);
		holder.zan_layout.setOnClickListener(mListener);
		holder.zanNum.setText(String.valueOf(info.getSupportNum()));
		return convertView;
	}

}
