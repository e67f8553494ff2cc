/*
 * Runs recharges through RechargeActivity and the pay pages against the stub server, whose pay
 * services answer unpaid, after AppTestSupport.logIn. Each test starts the server itself. Each
 * next screen is built from the intent the previous one started, and results for-result pages
 * return are handed back with receiveResult. Outcomes are read from toasts, dialogs, preferences
 * and server order queries.
 */
package com.dorviria.paycenter;

import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.aylgamebox.MyFrament;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.wy93sy.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.ResponseInfo;
import com.switfpass.pay.activity.PayResultActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/** A recharge through RechargeActivity and the pay pages, whose pay services answer unpaid. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

	@Test
	public void rechargeByAlipayOrBankEndsUnpaidAndSaysSo() throws Exception {
		AppTestSupport.startServer();
		Context app = RuntimeEnvironment.getApplication();
		AppTestSupport.logIn(app);
		// Each row holds the pay-way layout to pick, the pay page class, that page's WebView id
		// and the base URL it must load.
		Object[][] ways = {{R.id.ali_pay_layout, AliPayActivity.class, R.id.AliPayWebview, HttpManager.AliPay},
				{R.id.bank_pay_layout, YeePayActivity.class, R.id.YeePayWebview, HttpManager.YeePay}};
		for (Object[] way : ways) {
			// A fresh recharge screen is built for each way so that the two ways do not share
			// state.
			final RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class,
					new Intent(app, RechargeActivity.class)).setup().get();
			recharge.findViewById((Integer) way[0]).performClick();
			recharge.findViewById(R.id.pay3).performClick();
			recharge.findViewById(R.id.pay_button).performClick();
			// Peeks so the wait does not consume the intent, which the next line takes.
			waitUntil(() -> shadowOf(recharge).peekNextStartedActivity() != null);
			Intent intent = shadowOf(recharge).getNextStartedActivity();
			assertEquals(((Class<?>) way[1]).getName(), intent.getComponent().getClassName());

			Activity pay = Robolectric.buildActivity(((Class<?>) way[1]).asSubclass(Activity.class), intent).setup().get();
			// The recharge stored the new order's number in preferences when it made the order.
			String orderNo = PreferencesUtils.getString(app, "OrderNo");
			// The pay page loads the way's base URL with the order number as its Order_No query.
			assertEquals(way[3] + "?Order_No=" + orderNo,
					shadowOf((WebView) pay.findViewById((Integer) way[2])).getLastLoadedUrl());
			// Reset so the wait below sees only the toast that follows this back press.
			ShadowToast.reset();
			pay.findViewById(R.id.back).performClick();
			assertTrue(pay.isFinishing());
			// The unpaid toast arrives only after an asynchronous status check, hence the wait.
			waitUntil(() -> "未支付".equals(ShadowToast.getTextOfLatestToast()));
		}

		// A page that claimed "paid" is checked with the server, where the order stays unpaid.
		YeePayActivity.requestCallBack.onSuccess(new ResponseInfo<String>("1", 200));
		waitUntil(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** From the wallet entry of the user centre; WeChat pays on the SwiftPass page, which answers unpaid. */
	@Test
	public void weChatPayFromTheWalletEntryEndsUnpaidAndSaysSo() throws Exception {
		AppTestSupport.startServer();
		Context app = RuntimeEnvironment.getApplication();
		JSONObject user = AppTestSupport.logIn(app);
		// A bare FragmentActivity hosts MyFrament in the content view, and the pending transaction
		// is run so that its views can be found.
		FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFrament()).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.aylpay_layout).performClick();
		final RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// the support Fragment starts it for a result too: that start is not the pay page's
		shadowOf(main).getNextStartedActivityForResult();
		// The account field is prefilled with the user name that logIn saved.
		assertEquals(PreferencesUtils.getString(app, "UserName"),
				((EditText) recharge.findViewById(R.id.account_input)).getText().toString());

		recharge.findViewById(R.id.wx_pay_layout).performClick();
		recharge.findViewById(R.id.pay4).performClick();
		recharge.findViewById(R.id.pay_button).performClick();
		// The WeChat way starts its pay page for a result, not with a plain start.
		waitUntil(() -> shadowOf(recharge).peekNextStartedActivityForResult() != null);
		Intent page = shadowOf(recharge).getNextStartedActivityForResult().intent;
		assertEquals(PayResultActivity.class.getName(), page.getComponent().getClassName());
		Activity swiftPass = Robolectric.buildActivity(PayResultActivity.class, page).setup().get();
		// Hands the SwiftPass page's result back to the recharge screen, which then shows the
		// unpaid toast.
		shadowOf(recharge).receiveResult(page, shadowOf(swiftPass).getResultCode(), shadowOf(swiftPass).getResultIntent());
		assertEquals("未支付", ShadowToast.getTextOfLatestToast());
		// Queries the server for the order's state, using the order number kept in preferences.
		JSONObject order = AppTestSupport.call(HttpManager.Pay, UserCenterHttpBiz.User(UserCenterHttpBiz.PayOrderResult(
				user.getInt("User_ID"), PreferencesUtils.getString(app, "OrderNo"), 21, user.getString("BoxToken")), app));
		assertEquals(100, order.getInt("PayMoney"));
		// The order exists with PayMoney 100 but is not paid.
		assertFalse(order.getBoolean("IsPay"));
	}

	/** The order is made, then the network goes: the failed WeChat pay request closes its loading dialog. */
	@Test
	public void aFailedWeChatPayRequestClosesItsLoadingDialog() throws Exception {
		AppTestSupport.startServer();
		Context app = RuntimeEnvironment.getApplication();
		AppTestSupport.logIn(app);
		RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class,
				new Intent(app, RechargeActivity.class)).setup().get();
		// Settling first lets the screen's initial requests finish, so the completed-task count
		// changes only for the order request.
		AppTestSupport.settle();
		recharge.findViewById(R.id.wx_pay_layout).performClick();
		recharge.findViewById(R.id.pay4).performClick();
		// HttpUtils's shared static pool is read by reflection to see when the order request
		// completes.
		Field field = HttpUtils.class.getDeclaredField("EXECUTOR");
		field.setAccessible(true);
		ThreadPoolExecutor requests = (ThreadPoolExecutor) field.get(null);
		long done = requests.getCompletedTaskCount();
		recharge.findViewById(R.id.pay_button).performClick();
		// the order's reply is in, its callback (which sends the pay request) not yet run
		for (long end = System.currentTimeMillis() + 10000; requests.getCompletedTaskCount() == done
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
		// With the server gone, the pay request sent by the order callback fails.
		AppTestSupport.stopServer();
		AppTestSupport.settle();
		// Exactly one dialog was shown in all, and the failure closed it.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The other amount stays within 1..100000; the card way picks a carrier; the server refuses an unknown account. */
	@Test
	public void amountsKeepTheirBoundsTheCardWayPicksACarrierAndAnUnknownAccountIsRefused() throws Exception {
		AppTestSupport.startServer();
		Context app = RuntimeEnvironment.getApplication();
		AppTestSupport.logIn(app);
		// The static discount is cleared so that the wait observes the value loaded for this
		// screen.
		RechargeActivity.DisCount = 0;
		final RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class,
				new Intent(app, RechargeActivity.class)).setup().get();
		waitUntil(() -> RechargeActivity.DisCount == 0.95f);
		EditText other = (EditText) recharge.findViewById(R.id.pay9);
		TextView payable = (TextView) recharge.findViewById(R.id.comfirm_payvalues);
		// 200000 is over the cap: a toast is shown and the payable amount is clamped to 100000.
		other.setText("200000");
		assertEquals("充值不能超过100000", ShadowToast.getTextOfLatestToast());
		assertEquals("￥100000", payable.getText().toString());
		other.setText("99");
		// The cap itself is accepted unchanged.
		other.setText("100000");
		assertEquals("￥100000", payable.getText().toString());
		// Empty input is treated as below the minimum, giving a toast and a payable amount of 1.
		other.setText("");
		assertEquals("充值不能小于1", ShadowToast.getTextOfLatestToast());
		assertEquals("￥1", payable.getText().toString());
		other.setText("0");
		// A typed 0 is refused when paying.
		recharge.findViewById(R.id.pay_button).performClick();
		assertEquals("请输入正确的充值金额", ShadowToast.getTextOfLatestToast());

		recharge.findViewById(R.id.phone_pay_layout).performClick();
		// The phone-card way swaps the visible layouts.
		assertTrue(recharge.findViewById(R.id.phone_layout).isShown());
		assertFalse(recharge.findViewById(R.id.ali_wx_bank_layout).isShown());
		recharge.findViewById(R.id.check_paycard_layout).performClick();
		// The carrier list is the first child of the latest popup window's content.
		PopupWindow carriers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) ((ViewGroup) carriers.getContentView()).getChildAt(0);
		// Picking position 1 shows that carrier's name and dismisses the popup.
		list.performItemClick(null, 1, 1);
		assertEquals("电信充值卡", ((TextView) recharge.findViewById(R.id.phone_server_name)).getText().toString());
		assertFalse(carriers.isShowing());

		recharge.findViewById(R.id.ali_pay_layout).performClick();
		((EditText) recharge.findViewById(R.id.account_input)).setText("nobody_here");
		recharge.findViewById(R.id.pay2).performClick();
		recharge.findViewById(R.id.pay_button).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The server's refusal appears as an alert dialog, and no pay page is started.
		assertEquals("充值账号不存在", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, shadowOf(recharge).getNextStartedActivity());
	}

	/** A game's SDK opens the recharge with BoxOrSDK 2: logged out, the user logs in first and comes back to it. */
	@Test
	public void rechargeFromOutsideAsksForALoginFirst() throws Exception {
		AppTestSupport.startServer();
		Context app = RuntimeEnvironment.getApplication();
		AppTestSupport.logIn(app);
		// The name that logIn saved, reused to log in again below.
		String name = PreferencesUtils.getString(app, "UserName");
		// A User_ID of -1 makes the recharge treat the user as logged out.
		PreferencesUtils.putInt(app, "User_ID", -1);
		RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class,
				new Intent(app, RechargeActivity.class).putExtra("BoxOrSDK", 2)).setup().get();
		// The recharge finishes at once and sends the user to login, passing 2 on as BorS.
		assertTrue(recharge.isFinishing());
		Intent next = shadowOf(recharge).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("BorS", 0));

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		((EditText) login.findViewById(R.id.login_user)).setText(name);
		((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		waitUntil(() -> login.isFinishing());
		// After logging in, the login screen reopens the recharge.
		assertEquals(RechargeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
