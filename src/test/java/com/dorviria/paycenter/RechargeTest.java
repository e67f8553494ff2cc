package com.dorviria.paycenter;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.dorviria.AppTestSupport;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Alipay page opened as RechargeActivity opens it after PayOrder; its pay service answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

	@Test
	public void alipayEndsUnpaidAndSaysSo() throws Exception {
		AppTestSupport.startServer();
		final Context app = RuntimeEnvironment.getApplication();
		JSONObject user = AppTestSupport.logIn(app);
		JSONObject order = call(HttpManager.Pay, UserCenterHttpBiz.User(UserCenterHttpBiz.PayOrder(
				user.getInt("User_ID"), PreferencesUtils.getString(app, "UserName"), 1, 50,
				user.getString("BoxToken")), app));
		PreferencesUtils.putString(app, "OrderNo", order.getString("Order_No"));
		final String[] result = new String[1];
		AliPayActivity.requestCallBack = new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				result[0] = response.result;
				if (response.result.equals("1")) {
					new PayOrderResult(app, 1).GetPayOrderResult();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		};
		AliPayActivity pay = Robolectric.buildActivity(AliPayActivity.class,
				new Intent(app, AliPayActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
		assertEquals(HttpManager.AliPay + "?Order_No=" + order.getString("Order_No"),
				shadowOf((WebView) pay.findViewById(R.id.AliPayWebview)).getLastLoadedUrl());
		pay.findViewById(R.id.back).performClick();
		assertTrue(pay.isFinishing());
		waitUntil(() -> "未支付".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", result[0]);

		// A page that claimed "paid" is checked with the server, where the order stays unpaid.
		AliPayActivity.requestCallBack.onSuccess(new ResponseInfo<String>("1", 200));
		waitUntil(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
	}
}
