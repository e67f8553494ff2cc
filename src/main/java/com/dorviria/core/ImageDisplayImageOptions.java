/*
 * Builds a new Universal Image Loader options object on each call; the two variants differ only in
 * the displayer.
 */
package com.dorviria.core;

import android.graphics.Bitmap;

import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 网络图片（游戏图标、广告图）的显示方式：加载中、无地址、失败时各有占位图，
 * 缓存到内存和磁盘；isRound 为 true 时图片显示成圆角。
 */
public class ImageDisplayImageOptions {

	public static DisplayImageOptions getOptions(boolean isRound) {
		// RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha channel.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.icon_stub)
				.showImageForEmptyUri(R.mipmap.icon_empty)
				.showImageOnFail(R.mipmap.icon_error)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
		if (isRound) {
			// The corner radius is 20 pixels.
			builder.displayer(new RoundedBitmapDisplayer(20));
		}
		return builder.build();
	}
}
