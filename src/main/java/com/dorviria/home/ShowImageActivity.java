/*
 * Shows full-screen images, one per ViewPager page, from the path list that the launching intent
 * carries as bitMapList, opening at the index passed as clickID. A row of small dots under the
 * pager marks the current page and is updated by the page-change listener. Tapping any image
 * closes the screen.
 */
package com.dorviria.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.mirenor.Util;

public class ShowImageActivity extends Activity {
	private Intent intent;
	private List<ImageView> mlist;
	private int imageId;
	private ViewPager mViewPager;
	private LinearLayout roundMark;
	/*底部小圆图标*/
	private ImageView[] dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_image);
		PushAgent.getInstance(this).onAppStart();
		mlist = new ArrayList<ImageView>();
		intent = getIntent();
		// Defaults to the first image when no clickID is passed.
		imageId = intent.getIntExtra("clickID", 0);
		initView();
		initEvent();
	}

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.mViewPager_showMore);
		roundMark = (LinearLayout) findViewById(R.id.roundMark);
	}

	private void initEvent() {
		final List<String> pathList = intent.getStringArrayListExtra("bitMapList");
		for (int i = 0; i < pathList.size(); i++) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// Each image loads asynchronously through ImageLoader, cached in memory and on disk,
			// decoded as RGB_565 (2 bytes per pixel instead of 4) and stretched to fill the view.
			DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheInMemory(true)
					.cacheOnDisc(true).build();
			ImageLoader.getInstance().displayImage(pathList.get(i), iv, options);
			mlist.add(iv);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// Dots are built after every image exists, so there is one dot per page.
		addRot();
		myViewPagerAdapter adapter = new myViewPagerAdapter(this);
		adapter.setMlist(mlist);
		adapter.notifyDataSetChanged();
		mViewPager.setAdapter(adapter);
		// Keeps up to two pages on each side of the current one alive.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setOnPageChangeListener(listener);
		// Set after the listener, so moving to a nonzero index fires onPageSelected and moves the
		// red dot; for index 0 the dot marked red in addRot already fits.
		mViewPager.setCurrentItem(imageId);
	}

	private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// dots has the same length as mlist, so each index maps to one dot.
			for (int i = 0; i < mlist.size(); i++) {
				if (position == i) {
					dots[i].setBackgroundResource(R.drawable.sdred);
				} else {
					dots[i].setBackgroundResource(R.drawable.sd);
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};



	/**
	 * Pages are the prebuilt ImageViews themselves: instantiateItem adds the view for its position
	 * and returns it as the key, destroyItem removes it, and isViewFromObject compares by
	 * identity.
	 */
	private class myViewPagerAdapter extends PagerAdapter {
		private List<ImageView> mlist;
		private Context context;

		private myViewPagerAdapter(Context context) {
			this.context = context;
		}

		public void setMlist(List<ImageView> mlist) {
			this.mlist = mlist;
		}

		@Override
		public int getCount() {
			return mlist.size();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mlist.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mlist.get(position));
			return mlist.get(position);
		}

	}

	public void addRot() {
		dots = new ImageView[mlist.size()];
		for (int i = 0; i < mlist.size(); i++) {
			ImageView image = new ImageView(this);
			image.setBackgroundResource(R.drawable.sd);
			// Each dot is 5 dp square; the 25 left margin is in raw pixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Util.dip2px(5, this), Util.dip2px(5, this));
			params.leftMargin = 25;
			image.setLayoutParams(params);
			dots[i] = image;
			roundMark.addView(image);
			// Runs on every pass, so the first dot ends up red, marking the first page.
			dots[0].setBackgroundResource(R.drawable.sdred);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
