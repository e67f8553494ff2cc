/*
 * Toasts only when the state differs from the last one it saw, so repeated broadcasts for the same
 * state stay silent.
 */
package com.dorviria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorviria.wy93sy.R;

import net.sourceforge.mirenor.Util;

/**
 * 网络提示（设置里“网络提示”打开时由 MainActivity 注册）：网络断开或恢复时提示用户。
 * 注册时收到的当前状态若是已连接则不提示。
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	/**
	 * Starts true, so a first broadcast while offline still toasts.
	 */
	private boolean connected = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean now = Util.isNetworkConnected(context);
		if (now == connected) {
			return;
		}
		connected = now;
		if (now) {
			Util.showToast(context, "网络已连接");
		} else {
			Util.showToast(context, context.getResources().getString(R.string.netErr));
		}
	}
}
