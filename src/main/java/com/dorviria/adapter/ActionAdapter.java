/*
 * Feeds a list view with action entries: each row shows a title, a time and an optional large
 * picture, and tapping the row opens InformationActivity for that entry. The adapter holds a
 * reference to the caller's list, not a copy, and setDataChange appends to that same list, so the
 * caller and the adapter always see the same items. Rows are recycled through a small holder kept
 * in each row's tag.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorviria.entity.ActionInfo;
import com.dorviria.home.InformationActivity;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ActionAdapter extends BaseAdapter
{
	/**
	 * Caches the row's child views so that a recycled row skips the findViewById lookups.
	 */
	static class viewHolder
	{
		TextView action_title;
		TextView action_time;
		ImageView action_img;
		LinearLayout action_item;
	}
	
	private List<ActionInfo> mActionInfos;
	private Context mContext;
	
	public ActionAdapter( List<ActionInfo> mActionInfos, Context mContext)
	{
		this.mActionInfos = mActionInfos;
		this.mContext = mContext;
	}
	
	/**
	 * Appends only the items not already present, as judged by contains and so by ActionInfo's
	 * equals; a null argument is ignored. It changes the list in place and does not itself notify
	 * the list view.
	 */
	public void setDataChange(List<ActionInfo> mActionInfos)
	{
		if(mActionInfos!=null)
		{
			for(ActionInfo actionInfo:mActionInfos)
			{
				if(!this.mActionInfos.contains(actionInfo))
				{
					this.mActionInfos.add(actionInfo);
				}
			}
		}
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, so the view shows no rows instead of failing.
		return (mActionInfos != null && mActionInfos.size() > 0) ? mActionInfos.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return mActionInfos.get(position);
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
		// Rows are not selectable by the list itself; taps are handled by the listener set on
		// action_item in getView.
		return false;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		viewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.allaction_item, null);
			holder = new viewHolder();
			holder.action_title = (TextView) convertView.findViewById(R.id.action_title);
			holder.action_time = (TextView) convertView.findViewById(R.id.action_time);
			holder.action_img = (ImageView) convertView.findViewById(R.id.action_imgs);
			holder.action_item = (LinearLayout) convertView.findViewById(R.id.action_item);
			convertView.setTag(holder);
		} else
		{
			holder = (viewHolder) convertView.getTag();
		}
		
		final ActionInfo info = mActionInfos.get(position);
		holder.action_title.setText(info.getTitle());
		holder.action_time.setText(info.getTime());
		// The picture is shown only for a non-null, non-empty URL. The else branch hides it, which
		// matters because a recycled row may still hold the previous entry's image.
		if(info.getBigPic()!=null&&!info.getBigPic().equals(""))
		{
			holder.action_img.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(info.getBigPic(), holder.action_img);
		}else
		{
			holder.action_img.setVisibility(View.GONE);
		}
		
		holder.action_item.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent= new Intent(mContext,InformationActivity.class);
				// The entry's title travels as Class_Name, alongside its id under Article_ID.
				intent.putExtra("Article_ID", info.getID());
				intent.putExtra("Class_Name", info.getTitle());
				mContext.startActivity(intent);
			}
		});
		
		return convertView;
	}

}
