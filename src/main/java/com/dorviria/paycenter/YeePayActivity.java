/*
 * Runs the whole AliPayActivity flow with the YeePay layout, WebView, title and URL.
 */
package com.dorviria.paycenter;

import com.lidroid.xutils.http.callback.RequestCallBack;
import com.dorviria.http.HttpManager;
import com.dorviria.wy93sy.R;

/**
 * 银联（易宝）支付：与支付宝支付相同，打开易宝的支付页
 */
public class YeePayActivity extends AliPayActivity {

	/**
	 * 支付结果回调，由充值页设置
	 */
	public static RequestCallBack<String> requestCallBack;

	public YeePayActivity() {
		super(R.layout.activity_yee_pay, R.id.YeePayWebview, "银联支付", HttpManager.YeePay);
	}

	/**
	 * Returns this class's own field, so the two pages report to separate callbacks.
	 */
	@Override
	RequestCallBack<String> callBack() {
		return requestCallBack;
	}
}
