/*
 * Feeds a list of plain strings to a ListView, one row per string, with item ids equal to
 * positions.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorviria.wy93sy.R;

import java.util.List;

/**
 * 弹出选择框里的文字列表（充值卡运营商、密保问题），一行一项。
 */
public class ListViewAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<String> mList;

	public ListViewAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list never asks getView or getItem for a
		// position.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled rows are reused as they are; the item layout's root must be a TextView,
			// since the row is cast to one.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_list_view_item, parent, false);
		}
		((TextView) convertView).setText(mList.get(position));
		return convertView;
	}
}
