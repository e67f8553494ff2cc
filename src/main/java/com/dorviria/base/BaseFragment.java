package com.dorviria.base;

import android.support.v4.app.Fragment;

/**
 * Fragment 基类。子类在 onCreateView 中自己调用 initView 与 initEnvent，
 * 无网络提示图被点击时调用 onrefresh。
 */
public abstract class BaseFragment extends Fragment {

	/** 查找控件 */
	protected abstract void initView();

	/** 设置事件 */
	protected abstract void initEnvent();

	/** 重新加载数据 */
	protected abstract void onrefresh();
}
