/*
 * Lists gifts the user holds, showing the game icon, name, gift type and description; the row's
 * button copies the gift code to the clipboard. Entries come from the list passed to the
 * constructor, which setDataChange extends in place with items it does not yet contain.
 */
package com.dorviria.adapter;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorviria.entity.Giftinfo;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.sourceforge.mirenor.Util;

public class MyGiftAdapter extends BaseAdapter {

	private Context mContext;
	private DisplayImageOptions mOptions;
	private List<Giftinfo> mgiftinfos;

	public MyGiftAdapter(Context context, DisplayImageOptions options,
			List<Giftinfo> giftinfos) {
		mContext = context;
		mOptions = options;
		mgiftinfos = giftinfos;
	}

	/**
	 * A null argument is ignored. Duplicates are detected with contains, that is with Giftinfo's
	 * equals, and no change notification is sent.
	 */
	public void setDataChange(List<Giftinfo> giftinfos) {
		if (giftinfos != null)
			for (Giftinfo info : giftinfos) {
				if (!mgiftinfos.contains(info)) {
					mgiftinfos.add(info);
				}
			}
	}

	@Override
	public int getCount() {
		return mgiftinfos != null && mgiftinfos.size() > 0 ? mgiftinfos.size()
				: 0;
	}

	@Override
	public Object getItem(int position) {
		return mgiftinfos.get(position);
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
		// All rows report disabled, so the copy button is the tap target for each gift.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mygift_item, null);
			holder = new viewHolder();
			holder.gameIcon = (ImageView) convertView
					.findViewById(R.id.mygift_icon);
			holder.gameName = (TextView) convertView
					.findViewById(R.id.mygift_name);
			holder.giftType = (TextView) convertView
					.findViewById(R.id.mygift_type);
			holder.gameContent = (TextView) convertView
					.findViewById(R.id.mygift_content);
			holder.downloadBtn = (Button) convertView
					.findViewById(R.id.myget_btn);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		// Final so the listener below copies the code of the gift this view shows at bind time;
		// rebinding a recycled view installs a new listener.
		final Giftinfo info = mgiftinfos.get(position);
		ImageLoader.getInstance().displayImage(info.getGame_FullIcon(),
				holder.gameIcon, mOptions);
		holder.gameName.setText(info.getGamename());
		holder.giftType.setText(info.getGifttype());
		holder.gameContent.setText(info.getGamecontent());
		holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {

				ClipboardManager clip = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clip.getText();
				// The gift code replaces the clipboard text, then a toast in Chinese tells the
				// user it was copied and can be used in the game.
				clip.setText(info.getGiftCode());
				Util.showToast(mContext, "礼包复制成功喽，马上去游戏使用");
			}
		});

		return convertView;
	}

	static class viewHolder {
		ImageView gameIcon;
		TextView gameName;
		TextView giftType;
		TextView gameContent;
		Button downloadBtn;
	}

}
