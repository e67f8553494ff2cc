/*
 * Robolectric tests that enter each user-centre entry (messages, gifts, customer service, more,
 * settings and feedback) from MyFrament, hosted in a bare activity. They check what each screen
 * produces: toasts, clipboard text, started intents, preferences, cache entries and server
 * replies. open follows the tab's own navigation and asserts which screen an entry starts; row and
 * field are reused from UserCenterPagesTest. Tests that need the network down stop the server
 * after logging in. They then use settle to let the failed requests finish before checking the
 * loading dialog.
 */
package com.dorviria.usercenter;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.logIn;
import static com.dorviria.AppTestSupport.waitUntil;
import static com.dorviria.usercenter.UserCenterPagesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.aylgamebox.MyFrament;
import com.dorviria.core.ACache;
import com.dorviria.core.MyApplication;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.wy93sy.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 消息中心's tabs, 我的礼包, 我的客服, 更多, 系统设置 and 意见反馈, opened from the user centre tab. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreEntriesTest {
	/**
	 * Application context for preferences, cache, clipboard and HTTP calls; it is set again before
	 * every test.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startServer();
		context = RuntimeEnvironment.getApplication();
	}

	/** The screen that the user centre tab's entry opens. */
	private <T extends Activity> T open(int entry, Class<T> screen) {
		FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFrament()).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(entry).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static ListView list(Activity screen, int id) {
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}

	/** A message read from the unread tab moves to the read tab. */
	@Test
	public void aMessageReadFromTheUnreadTabIsThenInTheReadTab() throws Exception {
		logIn(context);
		final MessageActivity messages = open(R.id.xinxi_layout, MessageActivity.class);
		messages.findViewById(R.id.noread_message).performClick();
		// The unread tab's list is waited for because it only appears after the tab is chosen.
		waitUntil(() -> messages.findViewById(R.id.noread_message_pull_refresh_list) != null);
		final ListView unread = list(messages, R.id.noread_message_pull_refresh_list);
		// Both messages must start in the unread tab.
		waitUntil(() -> row(unread, "欢迎来到游戏中心！") != null && row(unread, "平台将于本周四凌晨维护两小时。") != null);
		row(unread, "欢迎来到游戏中心！").findViewById(R.id.message_item).performClick();
		// peek leaves the intent queued, so the next line can still take it and read its msg
		// extra.
		waitUntil(() -> shadowOf(messages).peekNextStartedActivity() != null);
		assertEquals("欢迎来到游戏中心！", shadowOf(messages).getNextStartedActivity().getStringExtra("msg"));

		messages.findViewById(R.id.read_message).performClick();
		assertTrue(messages.findViewById(R.id.read_message_line).isShown());
		waitUntil(() -> messages.findViewById(R.id.read_message_pull_refresh_list) != null);
		final ListView read = list(messages, R.id.read_message_pull_refresh_list);
		waitUntil(() -> row(read, "欢迎来到游戏中心！") != null);
		// The opened message now shows in the read tab, while the one never opened must not.
		assertNull(row(read, "平台将于本周四凌晨维护两小时。"));
	}

	@Test
	public void aGiftCodeIsCopiedToTheClipboard() throws Exception {
		JSONObject user = logIn(context);
		String code = null;
		// Tries gift ids 1 to 5 and keeps the first code the server hands out with Status 1; if
		// none succeeds, the code stays null.
		for (int gift = 1; code == null && gift <= 5; gift++) {
			JSONObject got = call(HttpManager.Game, HomeHttpBiz.Game(JointParams.ReceiveGift(gift,
					user.getInt("User_ID"), user.getString("BoxToken")), context));
			code = got.getInt("Status") == 1 ? got.getString("GiftCode") : null;
		}
		final MyGiftActivity gifts = open(R.id.my_gift, MyGiftActivity.class);
		final ListView list = list(gifts, R.id.my_gift_pull_refresh_list);
		final View[] copy = new View[1];
		// Lambdas cannot assign captured locals, so the first row found with a copy button is kept
		// in an array slot; the wait lasts until some drawn row has one.
		waitUntil(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				copy[0] = copy[0] != null ? copy[0] : list.getChildAt(i).findViewById(R.id.myget_btn);
			}
			return copy[0] != null;
		});
		copy[0].performClick();
		assertEquals("礼包复制成功喽，马上去游戏使用", ShadowToast.getTextOfLatestToast());
		// The clipboard must hold the exact code the server gave.
		assertEquals(code, ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void customerServiceShowsTheContactsAndCallsItsNumber() throws Exception {
		// The customer service page is opened logged out.
		PreferencesUtils.putInt(context, "User_ID", -1);
		final MyEsqActivity service = open(R.id.my_esq, MyEsqActivity.class);
		waitUntil(() -> service.findViewById(R.id.user_down_linearLayout).isShown());
		assertEquals("4000093093", ((TextView) service.findViewById(R.id.esq_phone_text)).getText().toString());
		assertEquals("wy93sy_kefu", ((TextView) service.findViewById(R.id.chat_esq_text)).getText().toString());
		service.findViewById(R.id.call_phone).performClick();
		// The call is only started after the confirm button in the hint dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.hint_comfirm_btn).performClick();
		Intent call = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000093093", call.getDataString());
	}

	/** Without network, a reload from the no-network layout of 我的礼包 or 我的客服 fails and closes its loading dialog. */
	@Test
	public void aFailedReloadOfGiftsOrCustomerServiceClosesItsLoadingDialog() throws Exception {
		logIn(context);
		AppTestSupport.stopServer();
		final Activity gifts = Robolectric.buildActivity(MyGiftActivity.class).setup().get();
		final Activity service = Robolectric.buildActivity(MyEsqActivity.class).setup().get();
		// isclose is read by reflection; the wait ends once both screens set it after their first
		// load has failed.
		waitUntil(() -> (Boolean) UserCenterPagesTest.field(gifts, "isclose")
				&& (Boolean) UserCenterPagesTest.field(service, "isclose"));
		AppTestSupport.settle();
		// The two arrays are paired by index: each screen's own no-network layout.
		int[] retries = {R.id.mygift_nonet_layout, R.id.esq_nonet_layout};
		Activity[] screens = {gifts, service};
		for (int i = 0; i < screens.length; i++) {
			screens[i].findViewById(retries[i]).performClick();
			// Each retry opens a loading dialog, and after settle it must be closed.
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			AppTestSupport.settle();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	/** 更多 leads to the settings, the feedback and the about page. */
	@Test
	public void moreOpensSettingsFeedbackAndAbout() throws Exception {
		MyMoreActivity more = open(R.id.my_more, MyMoreActivity.class);
		int[] rows = {R.id.system_set, R.id.feedback, R.id.about_my};
		Class<?>[] screens = {SystemSetActivity.class, FeedBackActivity.class, AboutActivity.class};
		// getNextStartedActivity consumes the intent, so each check sees only the intent its own
		// row started.
		for (int i = 0; i < rows.length; i++) {
			more.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Clearing the cache drops the tabs' cached lists; the network warning switch turns the saved setting off and on. */
	@Test
	public void settingsClearTheCacheSwitchTheNetworkWarningAndOpenTheDownloads() throws Exception {
		ACache cache = ACache.get(context);
		// The entry is put both in the cache and in MyApplication.mCacheClean; clearing must then
		// remove it from the cache.
		cache.put("AdsList", new byte[] {1}, 60);
		MyApplication.mCacheClean.add("AdsList");
		// Starting from true means the first click must turn the setting off and the second back
		// on.
		PreferencesUtils.putBoolean(context, "isnetwork", true);
		Activity settings = Robolectric.buildActivity(SystemSetActivity.class).setup().get();

		settings.findViewById(R.id.clear_cache).performClick();
		assertEquals("清除本地缓存成功", ShadowToast.getTextOfLatestToast());
		assertNull(cache.getAsBinary("AdsList"));

		settings.findViewById(R.id.network_hint_btn).performClick();
		assertFalse(PreferencesUtils.getBoolean(context, "isnetwork"));
		settings.findViewById(R.id.network_hint_btn).performClick();
		assertTrue(PreferencesUtils.getBoolean(context, "isnetwork"));

		settings.findViewById(R.id.download_manage).performClick();
		Intent downloads = shadowOf(settings).getNextStartedActivity();
		assertEquals(DownLoad_manage_Activity.class.getName(), downloads.getComponent().getClassName());
		// Building the downloads screen from that intent checks that it starts.
		Robolectric.buildActivity(DownLoad_manage_Activity.class, downloads).setup();
	}

	/** 个人设置 sends a logged-out user to log in, and after the login to 个人信息. */
	@Test
	public void personalSettingsFollowTheLogin() throws Exception {
		PreferencesUtils.putInt(context, "User_ID", -1);
		ActivityController<SystemSetActivity> settings = Robolectric.buildActivity(SystemSetActivity.class).setup();
		settings.get().findViewById(R.id.person_seting).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
		// Stopping and restarting the settings screen around logIn mirrors a return from the login
		// screen, so the second click sees the stored login.
		settings.pause().stop();
		logIn(context);
		settings.restart().start().resume();
		settings.get().findViewById(R.id.person_seting).performClick();
		assertEquals(UserInfoActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Without network the feedback fails: its loading dialog goes and the screen stays. */
	@Test
	public void aFailedFeedbackClosesItsLoadingDialog() throws Exception {
		logIn(context);
		final Activity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.feed_edit)).setText("希望多出些卡牌游戏");
		((EditText) feedback.findViewById(R.id.contact_edit)).setText("13900000000");
		// The fields are filled before the server stops, so only the submit itself fails.
		AppTestSupport.stopServer();
		feedback.findViewById(R.id.submit_feed_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AppTestSupport.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(feedback.isFinishing());
	}

	/** Text and contact are required; a logged-out user is sent to log in; the server's refusal is shown. */
	@Test
	public void feedbackIsCheckedThenStoredAtTheServer() throws Exception {
		// The checks run in order: empty text first, then empty contact, then the login, each
		// stopping the submit with its own toast.
		PreferencesUtils.putInt(context, "User_ID", -1);
		Activity loggedOut = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		loggedOut.findViewById(R.id.submit_feed_btn).performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) loggedOut.findViewById(R.id.feed_edit)).setText("希望多出些卡牌游戏");
		// The length counter shows 9, the number of characters in the typed text.
		assertEquals("9", ((TextView) loggedOut.findViewById(R.id.editText_length)).getText().toString());
		loggedOut.findViewById(R.id.submit_feed_btn).performClick();
		assertEquals("联系方式不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) loggedOut.findViewById(R.id.contact_edit)).setText("13900000000");
		loggedOut.findViewById(R.id.submit_feed_btn).performClick();
		assertEquals("请先登录再反馈", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

		logIn(context);
		final Activity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.feed_edit)).setText("希望多出些卡牌游戏");
		((EditText) feedback.findViewById(R.id.contact_edit)).setText("13900000000");
		feedback.findViewById(R.id.submit_feed_btn).performClick();
		// A successful submit closes the screen.
		waitUntil(() -> feedback.isFinishing());
		assertEquals("意见反馈成功", ShadowToast.getTextOfLatestToast());

		// A token the server does not accept, so this submit reaches the server and is refused
		// there, and the screen stays open.
		PreferencesUtils.putString(context, "BoxToken", "stale");
		final Activity stale = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((EditText) stale.findViewById(R.id.feed_edit)).setText("希望多出些卡牌游戏");
		((EditText) stale.findViewById(R.id.contact_edit)).setText("13900000000");
		stale.findViewById(R.id.submit_feed_btn).performClick();
		waitUntil(() -> "意见反馈失败：原因登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(stale.isFinishing());
	}
}
