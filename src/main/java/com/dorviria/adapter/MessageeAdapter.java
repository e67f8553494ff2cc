/*
 * Lists messages with their text and time, and forwards row taps to an OnClickCallBack supplied by
 * the owner. setDataChange grows the constructor's list in place with entries not already present.
 * getView binds rows from that list by position.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorviria.callback.OnClickCallBack;
import com.dorviria.entity.MessageInfo;
import com.dorviria.wy93sy.R;

import java.util.List;

public class MessageeAdapter extends BaseAdapter {

	private Context mContext;
	private List<MessageInfo> mMessageInfos;
	private OnClickCallBack  msgClickCallBack;

	/**
	 * The callback must be set before any row is tapped, because the row listener calls it without
	 * checking for null.
	 */
	public void setMegCallBack(OnClickCallBack msgClickCallBack) {
		this.msgClickCallBack = msgClickCallBack;
	}

	public MessageeAdapter(Context context, List<MessageInfo> messageInfos) {
		mContext = context;
		mMessageInfos = messageInfos;
	}

	/**
	 * Skips entries already in the list (compared with equals) and ignores a null argument. It
	 * does not notify observers, so the caller must trigger the redraw.
	 */
	public void setDataChange(List<MessageInfo> messageInfos) {
		if (messageInfos != null) {
			for (MessageInfo info : messageInfos) {
				if (!mMessageInfos.contains(info)) {
					mMessageInfos.add(info);
				}
			}
		}

	}

	@Override
	public int getCount() {
		return mMessageInfos != null && mMessageInfos.size() > 0 ? mMessageInfos
				.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mMessageInfos.get(position);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		viewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.message_item, null);
			holder = new viewHolder();
			holder.messageInfo = (TextView) convertView
					.findViewById(R.id.message_info);
			holder.messageTime = (TextView) convertView
					.findViewById(R.id.message_time);
			holder.message_item=(RelativeLayout)convertView.findViewById(R.id.message_item);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		MessageInfo info = mMessageInfos.get(position);
		holder.messageInfo.setText(info.getInfo());
		holder.messageTime.setText(info.getAddDateTime());
		// The listener captures the position, so the callback receives the tapped view and the
		// index of the row as bound. Rows are disabled by isEnabled, which leaves this listener as
		// the tap path.
		holder .message_item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				msgClickCallBack.callBack(v, position);
			
				
			}
		});

		return convertView;
	}

	static class viewHolder {
		TextView messageInfo;
		TextView messageTime;
		RelativeLayout message_item;
	}

}
