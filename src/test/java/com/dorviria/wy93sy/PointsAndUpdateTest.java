/*
 * Tests the points-to-coins screen reached from the user-centre fragment, and the update screen
 * VersionActivity, against the local test server started before each test. The exchange test first
 * signs in through the server to earn points. It then follows clicks from the fragment into
 * PointTovMoneyActivity, checking the refusals, the coin preview and the wallet the server
 * reports. The update tests build VersionActivity from extras that update() makes out of the
 * server's Init reply. They check the download and install intent, a retry after a network
 * failure, and whether back can close the screen. After each test, removeDownload clears anything
 * left under the shared storage path.
 */
package com.dorviria.wy93sy;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.aylgamebox.MyFrament;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

/** 积分兑换 from the user centre, and the update screen as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class PointsAndUpdateTest {
	/** Shared storage, where VersionActivity once saved the new version; it now keeps it in its own files. */
	private static final File SDCARD = new File("/sdcard");
	/**
	 * Application context, used for server calls, resources and building intents.
	 */
	private Context app;
	/**
	 * True only when this test created /sdcard itself, so teardown removes that directory only
	 * then.
	 */
	private boolean madeSdcard;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** Leave nothing of the download on this machine. */
	@After
	public void removeDownload() {
		// The file goes first, because File.delete does not remove a directory that still holds
		// anything.
		new File(SDCARD, "xUtils/" + VersionActivity.APK_NAME).delete();
		new File(SDCARD, "xUtils").delete();
		if (madeSdcard) {
			SDCARD.delete();
		}
	}

	@Test
	public void pointsBecomePlatformCoinsByTheRuleAndTooFewOrTooManyAreRefused() throws Exception {
		JSONObject user = AppTestSupport.logIn(app);
		// The sign-in through the server gives the account the points the fragment is then awaited
		// to show as 10.0.
		call(HttpManager.User, UserCenterHttpBiz.User(UserCenterHttpBiz.SignIn(user.getInt("User_ID"),
				user.getString("BoxToken")), app));
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		final FragmentActivity main = host.get();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFrament()).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		// The fragment loads the wallet asynchronously, so the test waits for the value rather
		// than reading it at once.
		waitUntil(() -> ((TextView) main.findViewById(R.id.integral_value)).getText().toString().equals("10.0"));
		main.findViewById(R.id.jifen_layout).performClick();
		final Activity points = Robolectric.buildActivity(PointTovMoneyActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final TextView rule = (TextView) points.findViewById(R.id.rule);
		// The exchange rule comes from the server; the checks below depend on it being 10 points
		// to 1 coin.
		waitUntil(() -> rule.getText().toString().equals("10积分=1平台币"));
		TextView balance = (TextView) points.findViewById(R.id.point_value);
		assertEquals("10.0 积分", balance.getText().toString());

		EditText input = (EditText) points.findViewById(R.id.point_input);
		// Five points is below the rule's unit of 10, so it is refused as not fitting the rule.
		input.setText("5");
		points.findViewById(R.id.point_btn).performClick();
		assertEquals("兑换的积分不符合兑换规则", ShadowToast.getTextOfLatestToast());
		// Twenty points fits the rule but exceeds the balance of 10, so it is refused as too few
		// points.
		input.setText("20");
		points.findViewById(R.id.point_btn).performClick();
		assertEquals("积分不足", ShadowToast.getTextOfLatestToast());

		input.setText("10");
		// The preview divides by the rule as the text changes: 10 points / 10 = 1 coin.
		assertEquals("1个平台币", ((TextView) points.findViewById(R.id.comfirm_money)).getText().toString());
		points.findViewById(R.id.point_btn).performClick();
		waitUntil(() -> "成功兑换1个平台币!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0.0 积分", balance.getText().toString());
		// The server wallet confirms the move, 10 points to 0 and coins to 1.
		JSONObject wallet = call(HttpManager.UI, HomeHttpBiz.UI("UserMain", user.getInt("User_ID"), -1, -1,
				user.getString("BoxToken"), app)).getJSONObject("Wallet");
		assertEquals(0, wallet.getInt("Point"));
		assertEquals(1, wallet.getInt("vMoney"));
		// Cycling the host makes the fragment reload, which is when the new coin count appears.
		host.pause().stop().restart().start().resume();
		final TextView coins = (TextView) main.findViewById(R.id.money_value);
		waitUntil(() -> coins.getText().toString().equals("1.0"));
		assertEquals("平台币", ((TextView) ((ViewGroup) coins.getParent()).getChildAt(1)).getText().toString());
	}

	/** Without the rule (no network), typed points come to 0 coins and the exchange is refused. */
	@Test
	public void withoutTheRulePointsAreNotExchanged() throws Exception {
		AppTestSupport.logIn(app);
		AppTestSupport.stopServer();
		// Built directly with a Point extra of 30.0 while the server is down, so the balance is
		// known but the rule is never loaded.
		Activity points = Robolectric.buildActivity(PointTovMoneyActivity.class,
				new Intent(app, PointTovMoneyActivity.class).putExtra("Point", "30.0")).setup().get();
		AppTestSupport.settle();
		((EditText) points.findViewById(R.id.point_input)).setText("20");
		// Without a rule the preview gives 0 coins for 20 points.
		assertEquals("0个平台币", ((TextView) points.findViewById(R.id.comfirm_money)).getText().toString());
		points.findViewById(R.id.point_btn).performClick();
		assertEquals("兑换的积分不符合兑换规则", ShadowToast.getTextOfLatestToast());
	}

	/** The extras MainActivity makes of the server's Init answer. */
	private Intent update(boolean force) throws Exception {
		// Asks the server's Init for the update text and download URL; the caller chooses the
		// force flag.
		JSONObject init = call(HttpManager.Base, HomeHttpBiz.Base("Init", "", "", app));
		return new Intent(app, VersionActivity.class).putExtra("UpdateInfo", init.getString("UpdateInfo"))
				.putExtra("Url", init.getString("BoxDownUrl")).putExtra("IsForce", force);
	}

	@Test
	public void updateShowsTheInfoAndDownloadsTheNewVersion() throws Exception {
		// mkdir returns true only if it created the directory, which is what madeSdcard records.
		madeSdcard = SDCARD.mkdir();
		final Activity version = Robolectric.buildActivity(VersionActivity.class, update(false)).setup().get();
		// The update text is loaded into the WebView with loadDataWithBaseURL, so the shadow's
		// last such call holds it.
		assertEquals("<p>修复了一些问题</p>",
				shadowOf((WebView) version.findViewById(R.id.update_vesion)).getLastLoadDataWithBaseURL().data);
		version.findViewById(R.id.update_btn).performClick();
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
		// still returns it.
		waitUntil(() -> shadowOf(version).peekNextStartedActivity() != null);
		Intent install = shadowOf(version).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("安装", ((TextView) version.findViewById(R.id.update_state)).getText().toString());
		// The saved file must match, byte for byte, the stub file the server serves.
		assertArrayEquals(Files.readAllBytes(new File("stubs/com/dorviria/stubserver/files/wy93sy.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// kept where no other app can write, readable by the installer
		File apk = new File(install.getData().getPath());
		assertEquals(version.getFilesDir(), apk.getParentFile());
		assertTrue(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
	}

	@Test
	public void aFailedDownloadOfTheUpdateIsToldAndCanBeTriedAgain() throws Exception {
		// The intent is made while the server is up, because update() calls Init. Only afterwards
		// is the server stopped, so that just the download fails.
		Intent intent = update(true);
		AppTestSupport.stopServer();
		final Activity version = Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
		version.findViewById(R.id.update_btn).performClick();
		waitUntil(() -> app.getString(R.string.netErr).equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the update button is still shown, which allows another try.
		assertTrue(version.findViewById(R.id.update_btn).isShown());

		AppTestSupport.startServer();
		// With the server back, the same button downloads and the state label turns to 安装.
		version.findViewById(R.id.update_btn).performClick();
		waitUntil(() -> shadowOf(version).peekNextStartedActivity() != null);
		assertEquals("安装", ((TextView) version.findViewById(R.id.update_state)).getText().toString());
	}

	@Test
	public void aForcedUpdateCannotBeLeftByBackOrClose() throws Exception {
		Activity forced = Robolectric.buildActivity(VersionActivity.class, update(true)).setup().get();
		// A forced update hides the close button and shows no 关闭 text anywhere, and back does not
		// finish it.
		assertEquals(View.GONE, forced.findViewById(R.id.close_btn).getVisibility());
		assertFalse(AppTestSupport.texts(forced).contains("关闭"));
		forced.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(forced.isFinishing());

		// An optional update finishes on back.
		Activity optional = Robolectric.buildActivity(VersionActivity.class, update(false)).setup().get();
		optional.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(optional.isFinishing());
	}
}
