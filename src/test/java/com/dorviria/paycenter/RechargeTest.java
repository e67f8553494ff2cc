package com.dorviria.paycenter;

import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.dorviria.AppTestSupport;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.wy93sy.R;
import com.lidroid.xutils.http.ResponseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A recharge through RechargeActivity and the pay pages, whose pay services answer unpaid. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

	@Test
	public void rechargeByAlipayOrBankEndsUnpaidAndSaysSo() throws Exception {
		AppTestSupport.startServer();
		Context app = RuntimeEnvironment.getApplication();
		AppTestSupport.logIn(app);
		Object[][] ways = {{R.id.ali_pay_layout, AliPayActivity.class, R.id.AliPayWebview, HttpManager.AliPay},
				{R.id.bank_pay_layout, YeePayActivity.class, R.id.YeePayWebview, HttpManager.YeePay}};
		for (Object[] way : ways) {
			final RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class,
					new Intent(app, RechargeActivity.class)).setup().get();
			recharge.findViewById((Integer) way[0]).performClick();
			recharge.findViewById(R.id.pay3).performClick();
			recharge.findViewById(R.id.pay_button).performClick();
			waitUntil(() -> shadowOf(recharge).peekNextStartedActivity() != null);
			Intent intent = shadowOf(recharge).getNextStartedActivity();
			assertEquals(((Class<?>) way[1]).getName(), intent.getComponent().getClassName());

			Activity pay = Robolectric.buildActivity(((Class<?>) way[1]).asSubclass(Activity.class), intent).setup().get();
			String orderNo = PreferencesUtils.getString(app, "OrderNo");
			assertEquals(way[3] + "?Order_No=" + orderNo,
					shadowOf((WebView) pay.findViewById((Integer) way[2])).getLastLoadedUrl());
			ShadowToast.reset();
			pay.findViewById(R.id.back).performClick();
			assertTrue(pay.isFinishing());
			waitUntil(() -> "未支付".equals(ShadowToast.getTextOfLatestToast()));
		}

		// A page that claimed "paid" is checked with the server, where the order stays unpaid.
		YeePayActivity.requestCallBack.onSuccess(new ResponseInfo<String>("1", 200));
		waitUntil(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
	}
}
