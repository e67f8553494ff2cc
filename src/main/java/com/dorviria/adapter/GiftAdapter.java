/*
 * Feeds a ListView with gift-pack rows built from a list of Giftinfo that the adapter holds by
 * reference and shares with its caller. Rows reuse recycled views through a holder kept in each
 * view's tag. Each row's button passes the click and the row position to the callback given
 * through setOnClickCallBack, which must be set before any button is pressed.
 */
package com.dorviria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorviria.callback.OnClickCallBack;
import com.dorviria.entity.Giftinfo;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 礼包 适配器
 */
public class GiftAdapter extends BaseAdapter {

	private List<Giftinfo> mgiftinfos;
	private Context mContext;
	private DisplayImageOptions mOptions;
	/**
	 * Stays null until setOnClickCallBack is called; the button listener calls it without a check.
	 */
	private OnClickCallBack onClickCallBack;

	public void setOnClickCallBack(OnClickCallBack onClickCallBack) {
		this.onClickCallBack = onClickCallBack;
	}

	public GiftAdapter(Context mContext, DisplayImageOptions mOptions,
			List<Giftinfo> mgiftinfos) {
		this.mContext = mContext;
		this.mOptions = mOptions;
		this.mgiftinfos = mgiftinfos;
	}

	/**
	 * 追加尚未包含的数据
	 */
	public void setDataChange(List<Giftinfo> mgiftinfos) {
		// Appends only entries not already in the list, compared with the entity's equals. The
		// list given to the constructor must be non-null and mutable. No notifyDataSetChanged is
		// called here, so the caller must call it to redraw.
		if (null == mgiftinfos)
			return;
		for (Giftinfo entryInfo : mgiftinfos) {
			if (!this.mgiftinfos.contains(entryInfo)) {
				this.mgiftinfos.add(entryInfo);
			}
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows and getItem and getView are not
		// reached on it.
		return (mgiftinfos == null || mgiftinfos.size() <= 0) ? 0 : mgiftinfos
				.size();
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
		// Rows are not selectable as a whole; only the button reacts, through its own listener.
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		viewHolder holder;
		// A recycled convertView already carries its holder in the tag, so only a new view pays
		// for inflation and the findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.detail_gift_item, null);
			holder = new viewHolder();
			holder.gameIcon = (ImageView) convertView
					.findViewById(R.id.gift_icon);
			holder.gameName = (TextView) convertView
					.findViewById(R.id.gift_name);
			holder.giftType = (TextView) convertView
					.findViewById(R.id.gift_type);
			holder.gameContent = (TextView) convertView
					.findViewById(R.id.gift_content);
			holder.downloadBtn = (Button) convertView
					.findViewById(R.id.get_btn);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		Giftinfo mgiftinfo = mgiftinfos.get(position);
		ImageLoader.getInstance().displayImage(
				mgiftinfo.getGame_FullIcon(), holder.gameIcon,
				mOptions);
		holder.gameName.setText(mgiftinfo.getGamename());
		holder.giftType.setText(mgiftinfo.getGifttype());
		holder.gameContent.setText(mgiftinfo.getGamecontent());
		// The listener is replaced on every bind, so the captured position always matches the item
		// now shown in this recycled view.
		holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCallBack.callBack(v, position);
			}
		});
		return convertView;
	}

	static class viewHolder {
		ImageView gameIcon;
		TextView gameName, giftType, gameContent;
		Button downloadBtn;
	}

}
