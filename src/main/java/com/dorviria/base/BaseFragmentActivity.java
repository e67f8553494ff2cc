package com.dorviria.base;

import android.support.v4.app.FragmentActivity;

/**
 * 承载 Fragment 的界面基类。子类在 onCreate 中自己调用 initViews 与 initEnvent。
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	/** 查找控件 */
	protected abstract void initViews();

	/** 设置事件 */
	protected abstract void initEnvent();

	/** 重新加载数据；只有能重新加载的界面覆盖它 */
	protected void onrefresh() {
	}
}
