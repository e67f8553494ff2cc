/*
 * Adds timed paging to ViewPager: while auto-scroll is on, one repeating handler message advances
 * a page every interval.
 */
package com.dorviria.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 自动翻页的 ViewPager（首页广告）：startAutoScroll 后每隔 interval 毫秒翻到下一页，
 * stopAutoScroll 停止。到最后一页时，滑动边界模式为 SLIDE_BORDER_MODE_CYCLE 则回到第一页，
 * 否则停在最后一页（setSlideBorderMode：0 停，1 循环）。
 */
public class AutoScrollViewPager extends ViewPager {
	private static final int SLIDE_BORDER_MODE_NONE = 0;
	public static final int SLIDE_BORDER_MODE_CYCLE = 1;

	private static final int SCROLL_WHAT = 0;

	private long interval = 1500;
	private int slideBorderMode = SLIDE_BORDER_MODE_NONE;
	/**
	 * Checked when a message arrives, so a message already being handled after a stop does
	 * nothing.
	 */
	private boolean isAutoScroll = false;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SCROLL_WHAT && isAutoScroll) {
				scrollOnce();
				// Each handled message schedules the next one, which forms the loop.
				sendScrollMessage();
			}
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 翻页间隔（毫秒） */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setSlideBorderMode(int slideBorderMode) {
		this.slideBorderMode = slideBorderMode;
	}

	public void startAutoScroll() {
		isAutoScroll = true;
		sendScrollMessage();
	}

	public void stopAutoScroll() {
		isAutoScroll = false;
		handler.removeMessages(SCROLL_WHAT);
	}

	private void sendScrollMessage() {
		// Clears any pending message first, so calling start twice does not double the rate.
		handler.removeMessages(SCROLL_WHAT);
		handler.sendEmptyMessageDelayed(SCROLL_WHAT, interval);
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		// With no adapter or only one page there is nothing to page, but the loop keeps running.
		if (adapter == null || adapter.getCount() <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next < adapter.getCount()) {
			setCurrentItem(next, true);
		} else if (slideBorderMode == SLIDE_BORDER_MODE_CYCLE) {
			setCurrentItem(0, false);
		}
	}
}
