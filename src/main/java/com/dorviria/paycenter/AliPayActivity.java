/*
 * Shows the payment page for the order saved in preferences inside a WebView. When the user
 * leaves, it posts that order number back to the same URL to ask whether the order was paid.
 * onCreate stores the order number before loading the page, and GetPayResult sends that same
 * stored value, so both requests name one order. The reply goes to whatever callBack() returns,
 * which a subclass overrides to use its own static field. Any reply other than "1" also shows a
 * toast.
 */
package com.dorviria.paycenter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.wy93sy.R;

import net.sourceforge.mirenor.Util;

/**
 * 支付宝支付：网页中打开刚下的订单（prefs "OrderNo"）的支付页；离开时向支付页查询支付结果，
 * 交给充值页设置的 requestCallBack（结果为 "1" 即已支付），未支付则提示
 */
public class AliPayActivity extends BaseActivity {

	/**
	 * 支付结果回调，由充值页设置
	 */
	public static RequestCallBack<String> requestCallBack;

	private final int layout;
	private final int webViewId;
	private final String title;
	private final String payUrl;

	private ImageView back;
	private WebView webView;
	private String OrderNo;

	public AliPayActivity() {
		this(R.layout.activity_ali_pay, R.id.AliPayWebview, "支付宝支付", HttpManager.AliPay);
	}

	/**
	 * Package-private so that a subclass can run the same flow with another layout, WebView id,
	 * title and payment URL.
	 */
	AliPayActivity(int layout, int webViewId, String title, String payUrl) {
		this.layout = layout;
		this.webViewId = webViewId;
		this.title = title;
		this.payUrl = payUrl;
	}

	/**
	 * 本支付页的结果回调
	 */
	RequestCallBack<String> callBack() {
		// May be null, in which case the reply only drives the toasts below.
		return requestCallBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		initViews();
		initEnvent();
		OrderNo = PreferencesUtils.getString(this, "OrderNo");
		webView.loadUrl(payUrl + "?Order_No=" + OrderNo);
	}

	@Override
	protected void initViews() {
		TextView tvTitle = (TextView) findViewById(R.id.title_name);
		tvTitle.setText(title);
		back = (ImageView) findViewById(R.id.back);
		webView = (WebView) findViewById(webViewId);
		webView.getSettings().setJavaScriptEnabled(true);
		// 支付页内的跳转仍在本页打开
		webView.setWebViewClient(new WebViewClient());
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onrefresh() {

	}

	@Override
	public void onBackPressed() {
		// The query starts before finish(). Its handlers hold the application context captured in
		// GetPayResult, so they can still show toasts after this activity is gone.
		GetPayResult();
		finish();
	}

	/**
	 * 向支付页查询订单的支付结果
	 */
	private void GetPayResult() {
		// Read once here, so the reply goes to the callback that was set when the user left, even
		// if the static field changes while the request is in flight.
		final RequestCallBack<String> callBack = callBack();
		final Context context = getApplicationContext();
		RequestParams params = new RequestParams();
		params.addBodyParameter("Order_No", OrderNo);
		HttpUtils httppost = new HttpUtils();
		httppost.send(HttpRequest.HttpMethod.POST, payUrl, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						if (callBack != null) {
							callBack.onSuccess(response);
						}
						// The toast depends only on the raw reply text. The callback gets the
						// response unchanged whether or not the order was paid.
						if (!"1".equals(response.result)) {
							Util.showToast(context, "未支付");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (callBack != null) {
							callBack.onFailure(error, msg);
						}
						Util.showToast(context, context.getResources().getString(R.string.netErr));
					}
				});
	}
}
