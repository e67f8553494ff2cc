/*
 * Robolectric tests that reach the square's sign-in, lottery and events screens, and the home
 * tab's sign-in tile, the way a user would, against the stub server that setUp starts before each
 * test. The entry helper mounts a tab fragment in a bare FragmentActivity, clicks one of its views
 * and returns the Intent that click started. The tests then build the target activity from that
 * intent, so each screen gets whatever extras the tab passes. Effects on the server are read back
 * with AppTestSupport.call on the HTTP layer instead of from the screen. Asynchronous UI changes
 * are awaited with waitUntil.
 */
package com.dorviria.square;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.texts;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.aylgamebox.HomeFrament;
import com.dorviria.aylgamebox.MyFrament;
import com.dorviria.aylgamebox.SquareFrament;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.home.InformationActivity;
import com.dorviria.home.SignInActivity;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.wy93sy.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The square's sign-in, lottery and events, opened from SquareFrament's entries. */
@RunWith(RobolectricTestRunner.class)
public class SquareScreensTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** What the tab's entry starts. */
	private static Intent entry(Fragment tab, int id) {
		// setup() takes the host activity through create, start and resume, so the fragment added
		// next is brought up to a live state with its views and click listeners.
		FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
		// Forces the commit to run now; without it the transaction is still pending and
		// findViewById would not find the tab's views.
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(id).performClick();
		// getNextStartedActivity hands back the click's intent and removes it from the queue; if
		// the click started nothing it returns null, and the callers' getComponent would throw.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Logged out, the sign-in and lottery entries of the square and the home tab's sign-in tile ask for a login. */
	@Test
	public void loggedOutTheSignInAndLotteryEntriesOpenTheLogin() throws Exception {
		// A stored User_ID of -1 is what these tests treat as logged out; logging out after a
		// password change sets the same value.
		PreferencesUtils.putInt(app, "User_ID", -1);
		assertEquals(LoginActivity.class.getName(), entry(new SquareFrament(), R.id.signIn_img).getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), entry(new SquareFrament(), R.id.lottery_img).getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), entry(new HomeFrament(), R.id.home_signIn_layout).getComponent().getClassName());
		// After logIn the same home tile leads to SignInActivity, so the redirect to the login
		// screen depends only on the stored login.
		AppTestSupport.logIn(app);
		assertEquals(SignInActivity.class.getName(), entry(new HomeFrament(), R.id.home_signIn_layout).getComponent().getClassName());
	}

	@Test
	public void signInGivesPointsOnceADay() throws Exception {
		JSONObject user = AppTestSupport.logIn(app);
		// Built from the intent that the square's sign-in entry started, so the screen runs with
		// the extras that entry passes.
		SignInActivity sign = Robolectric.buildActivity(SignInActivity.class, entry(new SquareFrament(), R.id.signIn_img))
				.setup().get();
		final View button = sign.findViewById(R.id.signin_btn);
		button.performClick();
		// The button turning disabled marks the reply as handled; the dialog is read only after
		// that.
		waitUntil(() -> !button.isEnabled());
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("签到成功，获得10积分\n本月已签到1天",
				((TextView) popup.findViewById(R.id.signin_content)).getText().toString());
		// The wallet is read back from the server, so the 10 points are checked as stored and not
		// only as shown.
		JSONObject main = call(HttpManager.UI, HomeHttpBiz.UI("UserMain", user.getInt("User_ID"), -1, -1,
				user.getString("BoxToken"), app));
		assertEquals(10, main.getJSONObject("Wallet").getInt("Point"));

		// A second screen on the same day, opened with a plain intent, meets the server's
		// once-a-day rule.
		SignInActivity again = Robolectric.buildActivity(SignInActivity.class, new Intent(app, SignInActivity.class))
				.setup().get();
		again.findViewById(R.id.signin_btn).performClick();
		waitUntil(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
		// A refused repeat leaves the button enabled, unlike the first, successful sign-in.
		assertTrue(again.findViewById(R.id.signin_btn).isEnabled());
	}

	@Test
	public void drawUsesUpADrawAndRecordsThePrizeUntilNoneAreLeft() throws Exception {
		JSONObject user = AppTestSupport.logIn(app);
		LackActivity lack = Robolectric.buildActivity(LackActivity.class, entry(new SquareFrament(), R.id.lottery_img))
				.setup().get();
		final TextView num = (TextView) lack.findViewById(R.id.lackNum);
		// The draw count comes from the server after the screen opens; the stub's user starts with
		// 3.
		waitUntil(() -> num.getText().toString().equals("您还有3次抽奖机会"));
		assertEquals("奖品：平台币x5、积分x50、积分x10",
				((TextView) lack.findViewById(R.id.id_luckypan)).getText().toString());
		// Each round clicks start, confirms in the dialog and waits for the count to drop, so the
		// label goes 3 → 2 → 1 → 0 over three rounds.
		for (int left = 2; left >= 0; left--) {
			lack.findViewById(R.id.id_start_btn).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.lack_comfirm_btn).performClick();
			final String expected = "您还有" + left + "次抽奖机会";
			waitUntil(() -> num.getText().toString().equals(expected));
		}
		String won = ((TextView) lack.findViewById(R.id.mywinned)).getText().toString();
		assertTrue(won, won.startsWith("恭喜您抽中："));
		// Asks the server for the user's draw records; three draws must give three entries in
		// UseDrawList.
		JSONObject records = call(HttpManager.User, UserCenterHttpBiz.User(UserCenterHttpBiz.UserDrawNum(1,
				user.getInt("User_ID"), user.getString("BoxToken"), 1), app));
		assertEquals(3, records.getJSONArray("UseDrawList").length());

		// A fourth draw with none left must end in the used-up toast and not in a fourth record.
		lack.findViewById(R.id.id_start_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.lack_comfirm_btn).performClick();
		waitUntil(() -> "您的抽奖次数已用完".equals(ShadowToast.getTextOfLatestToast()));

		lack.findViewById(R.id.win_jilu).performClick();
		Intent intent = shadowOf(lack).getNextStartedActivity();
		assertEquals(WinningRecordActivity.class.getName(), intent.getComponent().getClassName());
		final WinningRecordActivity record = Robolectric.buildActivity(WinningRecordActivity.class, intent)
				.setup().get();
		// substring(6) drops the six-character prefix "恭喜您抽中：", so the record screen must show "抽中
		// " followed by the same prize.
		waitUntil(() -> texts(record).contains("抽中 " + won.substring(6)));
	}

	@Test
	public void eventsListOpensTheEvent() throws Exception {
		final WonderfulNewsActivity news = Robolectric.buildActivity(WonderfulNewsActivity.class,
				entry(new SquareFrament(), R.id.labor)).setup().get();
		// Waits until the stub's event row has been loaded and drawn.
		waitUntil(() -> texts(news).contains("龙城霸业开服狂欢\n登录即送元宝\n"));
		ListView list = ((PullToRefreshListView) news.findViewById(R.id.wonderful_news_pull_refresh_list))
				.getRefreshableView();
		// Only rows that are laid out are searched; if the event's row is not among them nothing
		// is clicked and the next started activity is null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.news_titles);
			if (title != null && title.getText().toString().equals("龙城霸业开服狂欢")) {
				list.getChildAt(i).findViewById(R.id.news_items).performClick();
			}
		}
		Intent intent = shadowOf(news).getNextStartedActivity();
		assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());
		// The row passes its event's id as Article_ID; the stub gives this event id 1.
		assertEquals(1, intent.getIntExtra("Article_ID", 0));
	}

	@Test
	public void winningRecordRetriedOfflineClosesItsLoadingDialog() throws Exception {
		// The server is stopped before the screen is built, so its first load fails.
		AppTestSupport.stopServer();
		WinningRecordActivity record = Robolectric.buildActivity(WinningRecordActivity.class,
				new Intent(app, WinningRecordActivity.class)).setup().get();
		final View nonet = record.findViewById(R.id.draw_nonet_layout);
		// The no-network layout getting a background is what the test takes as the failed load
		// having been shown.
		waitUntil(() -> nonet.getBackground() != null);
		nonet.performClick();
		// settle lets the retried request fail as well and its callbacks run.
		AppTestSupport.settle();
		// The retry's loading dialog must be dismissed even though the request failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tabsTakenAwayBeforeTheirViewWasMadeCloseCleanly() throws Exception {
		// Only create() runs, so the fragment manager stays at the created state and an added tab
		// is not taken on to building its view.
		FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).create().get().getSupportFragmentManager();
		for (Fragment tab : new Fragment[]{new SquareFrament(), new MyFrament()}) {
			fm.beginTransaction().add(android.R.id.content, tab).commit();
			fm.executePendingTransactions();
			// taken away again before its screen starts
			fm.beginTransaction().remove(tab).commit();
			fm.executePendingTransactions();
			// The removal of a tab that never built its view must run through without an exception
			// and leave the tab detached.
			assertFalse(tab.isAdded());
		}
	}
}
