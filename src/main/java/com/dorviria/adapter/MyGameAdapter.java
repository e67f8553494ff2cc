/*
 * Shows the user's games with icon, name and description, and opens the tapped game by its package
 * name through GameOpenTools. A single click listener is shared by every row's button and
 * container. It finds the row's MyGameInfo from the clicked view's ID and the holder stored as a
 * view tag. areAllItemsEnabled returns false, but isEnabled keeps its inherited behaviour.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorviria.core.GameOpenTools;
import com.dorviria.entity.MyGameInfo;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyGameAdapter extends BaseAdapter {

	private Context mContext;
	private DisplayImageOptions mOptions;
	/**
	 * Holds the entry that getView bound most recently, not any particular row. The click listener
	 * reads holder.info instead, which stays tied to its row.
	 */
	private  MyGameInfo  info;
	private List<MyGameInfo> myGameInfos;

	public MyGameAdapter(Context context, DisplayImageOptions options,
			List<MyGameInfo> myGameInfos) {
		mContext = context;
		mOptions = options;
		this.myGameInfos = myGameInfos;
		

	}

	public void setDataChange(List<MyGameInfo> myGameInfos) {
		if (myGameInfos != null){
			for (MyGameInfo info : myGameInfos) {
				if (!this.myGameInfos.contains(info)) {
					this.myGameInfos.add(info);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return myGameInfos != null && myGameInfos.size() > 0 ? myGameInfos
				.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return myGameInfos.get(position);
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
		viewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mygame_item, null);
			holder = new viewHolder();
			holder.gameIcon = (ImageView) convertView
					.findViewById(R.id.my_game_icon);
			holder.gameName = (TextView) convertView
					.findViewById(R.id.my_game_name);
			holder.gameContent = (TextView) convertView
					.findViewById(R.id.my_game_content);
			holder.downloadBtn = (Button) convertView.findViewById(R.id.my_btn);
			holder.download_game_item = (RelativeLayout) convertView
					.findViewById(R.id.download_game_item);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		 info = myGameInfos
				.get(position);
		// Storing the entry on the holder lets the shared listener recover which game a tapped
		// view belongs to, even after the view is recycled for another position.
		holder.info = info;
		ImageLoader.getInstance().displayImage(info.getGame_Icon(),
				holder.gameIcon, mOptions);
		holder.gameName.setText(info.getGame_Name());
		holder.gameContent.setText(info.getGame_Info());
		holder.downloadBtn.setOnClickListener(onClickListener);

		holder.download_game_item.setOnClickListener(onClickListener);

		return convertView;
	}

	static class viewHolder {
		ImageView gameIcon;
		TextView gameName;
		TextView gameContent;
		Button downloadBtn;
		RelativeLayout download_game_item;
		MyGameInfo info;

	}

	/**
	 * 添加单击事件
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The clicked view decides where the holder is read: the row container's own tag, or
			// the tag of the button's direct parent. Both lookups need that view to be the one
			// carrying the holder set in getView.
			switch (v.getId()) {
			case R.id.download_game_item:
				GameOpenTools.openGame(((viewHolder) v.getTag()).info.getGame_PackageName(), mContext);
				break;
			case R.id.my_btn:
				GameOpenTools.openGame(((viewHolder) ((View) v.getParent()).getTag()).info.getGame_PackageName(), mContext);
				break;

			default:
				break;
			}

		}
	};

}
