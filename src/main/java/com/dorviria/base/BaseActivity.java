package com.dorviria.base;

import android.app.Activity;

/**
 * 界面基类。子类在 onCreate 中 setContentView 之后自己调用 initViews 与 initEnvent，
 * 无网络提示图被点击时调用 onrefresh；基类不替它们调用，以免在布局之前或重复执行。
 */
public abstract class BaseActivity extends Activity {

	/** 查找控件 */
	protected abstract void initViews();

	/** 设置事件 */
	protected abstract void initEnvent();

	/** 重新加载数据 */
	protected abstract void onrefresh();
}
