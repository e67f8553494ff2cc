package com.dorviria.core;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashSet;
import java.util.Set;

/**
 * The application: sets up the image loader that every screen uses, and keeps the cache keys that
 * Constants.CleanACahe removes.
 */
public class MyApplication extends Application {
	/** ACache keys saved by the screens; a set, since each refresh adds its keys again. */
	public static Set<String> mCacheClean = new HashSet<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
