/*
 * Transform applied to each ViewPager page on every scroll step, setting alpha, offset and scale
 * from its position.
 */
package com.dorviria.home;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 首页广告的翻页动画：左边的页照常滑出，右边的页从后面淡入并放大。
 * position：0 为当前页，-1 在左，1 在右。
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View page, float position) {
		if (position < -1 || position > 1) {
			// 看不见的页
			page.setAlpha(0);
		} else if (position <= 0) {
			page.setAlpha(1);
			page.setTranslationX(0);
			page.setScaleX(1);
			page.setScaleY(1);
		} else {
			page.setAlpha(1 - position);
			// 抵消默认的滑动，让它留在原处
			page.setTranslationX(page.getWidth() * -position);
			// Scale falls linearly from 1 at position 0 to 0.75 at 1; at 0.5 it is 0.75 + 0.25 ×
			// 0.5 = 0.875, with alpha 0.5.
			float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}
}
