/*
 * Lets a row's button report the clicked view and its list position.
 */
package com.dorviria.callback;

import android.view.View;

/**
 * 列表行内按钮的点击回调，由列表所在的界面实现（领取礼包、查看消息）。
 */
public interface OnClickCallBack {
	void callBack(View view, int position);
}
