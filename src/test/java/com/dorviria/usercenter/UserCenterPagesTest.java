/*
 * Robolectric tests for the user centre's secondary screens: the about page, message list and
 * detail, the account's games and phone rebinding, all against a local server. Several tests also
 * check that loading ends when the server is stopped or the screen is left mid-load. Helpers find
 * list rows by their text, read a screen's private fields by reflection, and bind a phone on the
 * server directly; UserCentreEntriesTest also uses row and field. Replies are awaited with
 * waitUntil or drained with settle. The no-network tests sleep past a 6 s timer in the screens
 * before checking.
 */
package com.dorviria.usercenter;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.logIn;
import static com.dorviria.AppTestSupport.settle;
import static com.dorviria.AppTestSupport.texts;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.core.MD5;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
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

import java.lang.reflect.Field;

/** 关于我们, 消息详情, 我的游戏 and 变更绑定手机, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterPagesTest {
	/**
	 * Application context for preferences and HTTP calls; it is set again before every test.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		// The server runs at the start of each test; the no-network tests stop it after logging
		// in.
		AppTestSupport.startServer();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aboutShowsTheVersionAndTheServersText() throws Exception {
		// An empty intent, as a caller opening the page without extras.
		final Activity about = Robolectric.buildActivity(AboutActivity.class, new Intent()).setup().get();
		// The server's text arrives asynchronously, so the test waits for it before checking the
		// version line.
		waitUntil(() -> texts(about).contains("游戏中心为玩家提供"));
		assertTrue(texts(about).contains("当前版本：1.0"));
	}

	@Test
	public void aMessageTappedInTheListOpensItsText() throws Exception {
		logIn(context);
		final MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		// PullToRefreshListView wraps a ListView; the rows are children of getRefreshableView.
		final ListView list = ((PullToRefreshListView) messages.findViewById(R.id.all_message_pull_refresh_list))
				.getRefreshableView();
		// row only searches rows that are laid out, so the test waits until the list has loaded
		// and drawn.
		waitUntil(() -> row(list, "欢迎来到游戏中心！") != null);
		row(list, "欢迎来到游戏中心！").findViewById(R.id.message_item).performClick();
		// A one-element array lets the lambda keep the intent, since lambdas may only capture
		// effectively final locals. getNextStartedActivity consumes the intent, so the one it
		// returned must be kept.
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(messages).getNextStartedActivity()) != null);

		// The detail screen is built from the intent the tap started, so it shows what the list
		// passed on.
		Activity detail = Robolectric.buildActivity(UserSysMsgDetailActivity.class, next[0]).setup().get();
		assertEquals("欢迎来到游戏中心！", ((TextView) detail.findViewById(R.id.messagedelit_content)).getText().toString());
	}

	/** tester has two games; the first row (the latest) opens its own game, not the row drawn last. */
	@Test
	public void myGamesListsTheAccountsGamesAndARowOpensItsGame() throws Exception {
		// Logs in over HTTP and stores the id and token, so the games list requests tester's
		// games.
		JSONObject login = call(HttpManager.User, UserCenterHttpBiz.User(
				JointParams.Login("tester", MD5.md5("123456"), "", context), context));
		PreferencesUtils.putInt(context, "User_ID", login.getInt("User_ID"));
		PreferencesUtils.putString(context, "BoxToken", login.getString("BoxToken"));
		// Registers a launcher activity for the game's package with the shadow package manager, so
		// a launch intent for that package resolves and can be checked.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.xiaoxiao";
		launcher.activityInfo.name = "com.example.xiaoxiao.Main";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.xiaoxiao"), launcher);

		final Activity games = Robolectric.buildActivity(MygameActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) games.findViewById(R.id.mygame_pull_refresh_list))
				.getRefreshableView();
		// Waits until both games' rows are drawn before tapping.
		waitUntil(() -> row(list, "欢乐消消乐") != null && row(list, "龙城霸业") != null);
		row(list, "欢乐消消乐").performClick();
		// The started intent must target the tapped row's package, not the package of whichever
		// row was drawn last.
		assertEquals("com.example.xiaoxiao", shadowOf(games).getNextStartedActivity().getComponent().getPackageName());
	}

	/** The bound phone is checked by a code first; BindPhoneActivity then changes it to a new one. */
	@Test
	public void boundPhoneChangesAfterItsCodeAndTheNewOnesCode() throws Exception {
		JSONObject user = logIn(context);
		int id = user.getInt("User_ID");
		String token = user.getString("BoxToken");
		// A phone is bound first, so the check screen has an old number to verify.
		String old = bindPhone(id, token);
		// The controllers are kept so both screens can be destroyed at the end.
		ActivityController<AlertBindPhoneActivity> checkScreen = Robolectric.buildActivity(AlertBindPhoneActivity.class,
				new Intent().putExtra("phone", old)).setup();
		final Activity check = checkScreen.get();
		check.findViewById(R.id.authcode_btn).performClick();
		// The code arrives with the server's reply into the private field, so the test waits until
		// it is set and then types it as a user would.
		waitUntil(() -> field(check, "code") != null);
		((EditText) check.findViewById(R.id.alertinput)).setText((String) field(check, "code"));
		check.findViewById(R.id.alert_phone).performClick();
		Intent next = shadowOf(check).getNextStartedActivity();
		// The next screen's intent must carry type 2.
		assertEquals(2, next.getIntExtra("type", 0));

		ActivityController<BindPhoneActivity> bindScreen = Robolectric.buildActivity(BindPhoneActivity.class, next).setup();
		final Activity bind = bindScreen.get();
		// 137 plus the last eight digits of nanoTime, zero-padded to keep eleven digits. For
		// example, 1234567890123 gives "13767890123", and 42 gives "13700000042".
		String mobile = String.format("137%08d", System.nanoTime() % 100000000L);
		((EditText) bind.findViewById(R.id.input_phonenum)).setText(mobile);
		bind.findViewById(R.id.authcode_btn).performClick();
		waitUntil(() -> field(bind, "ncode") != null);
		((EditText) bind.findViewById(R.id.inputcode)).setText((String) field(bind, "ncode"));
		bind.findViewById(R.id.bind_phone_btn).performClick();
		// The bind screen finishes only after the server has accepted the new number.
		waitUntil(() -> bind.isFinishing());
		assertEquals(mobile, call(HttpManager.User, UserCenterHttpBiz.User(JointParams.UserDetail(1, id, token), context))
				.getJSONObject("Detail").getString("Mobile"));
		// the screens go, so that their code countdowns draw into no later test
		checkScreen.pause().stop().destroy();
		bindScreen.pause().stop().destroy();
	}

	/** Binds a new phone number to the user on the server, as BindPhoneActivity does. */
	static String bindPhone(int id, String token) throws Exception {
		// Same scheme with a 139 prefix, so this number differs from the one the test binds next.
		String mobile = String.format("139%08d", System.nanoTime() % 100000000L);
		// The reply to the code request carries the CodeMessage_ID and Code, which the bind
		// request sends back.
		JSONObject sent = call(HttpManager.User, UserCenterHttpBiz.User(UserCenterHttpBiz.SendCodeMessage(2, mobile, id, token), null));
		call(HttpManager.User, UserCenterHttpBiz.User(JointParams.BindMobile("Bind", id, mobile,
				sent.getInt("CodeMessage_ID"), sent.getString("Code"), "", -1, "", token), null));
		return mobile;
	}

	/** A screen's private field, such as the SMS code a user would read on the phone. */
	static Object field(Object screen, String name) throws Exception {
		// getDeclaredField looks only at the screen's own class, not its superclasses, and throws
		// NoSuchFieldException if the name is missing.
		Field field = screen.getClass().getDeclaredField(name);
		// Needed because the fields read here are private.
		field.setAccessible(true);
		return field.get(screen);
	}

	/** The list row whose text views hold text, or null. */
	static View row(ListView list, String text) {
		// Only the list's current children are searched, so a row scrolled out of view is not
		// found; the first match wins.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (holds(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static boolean holds(View view, String text) {
		// A TextView, EditText included, matches only on its exact full text.
		if (view instanceof TextView) {
			return text.equals(((TextView) view).getText().toString());
		}
		// Searches a ViewGroup's children depth-first; any other kind of view never matches.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (holds(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** With no network, a retry from each tab's no-network layout (after its 6 s timer) ends its loading. */
	@Test
	public void aRetryWithNoNetworkFromEachMessageTabEndsItsLoading() throws Exception {
		logIn(context);
		// The server is stopped before the screen opens, so every tab's first load fails.
		AppTestSupport.stopServer();
		final MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		// Opening the other two tabs makes all three load and fail.
		messages.findViewById(R.id.noread_message).performClick();
		messages.findViewById(R.id.read_message).performClick();
		settle();
		// 6.5 s outlasts the screens' 6 s timer; the second settle runs what that timer posted, so
		// each tab shows its no-network layout.
		Thread.sleep(6500);
		settle();
		// Each retry must end with its loading dialog closed.
		tap(messages, R.id.all_message, messages.findViewById(R.id.message_nonet_layout));
		tap(messages, R.id.noread_message, messages.findViewById(R.id.message_nored_nonet_layout));
		tap(messages, R.id.read_message, messages.findViewById(R.id.read_nonet_layout));
	}

	/** A message tapped in each tab while the network is down ends its loading. */
	@Test
	public void aMessageTappedWithNoNetworkEndsItsLoadingInEachTab() throws Exception {
		logIn(context);
		final MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		// All three lists load the message while the server is up; the first tap, in the unread
		// tab, still succeeds and opens a detail screen.
		messages.findViewById(R.id.noread_message).performClick();
		settle();
		waitUntil(() -> row(list(messages, R.id.noread_message_pull_refresh_list), "欢迎来到游戏中心！") != null);
		row(list(messages, R.id.noread_message_pull_refresh_list), "欢迎来到游戏中心！").findViewById(R.id.message_item).performClick();
		waitUntil(() -> shadowOf(messages).getNextStartedActivity() != null);
		messages.findViewById(R.id.read_message).performClick();
		settle();
		waitUntil(() -> row(list(messages, R.id.read_message_pull_refresh_list), "欢迎来到游戏中心！") != null);
		waitUntil(() -> row(list(messages, R.id.all_message_pull_refresh_list), "欢迎来到游戏中心！") != null);
		// With the server down, tapping the message in each tab must end that tab's loading.
		AppTestSupport.stopServer();
		for (int[] tab : new int[][] { { R.id.all_message, R.id.all_message_pull_refresh_list },
				{ R.id.noread_message, R.id.noread_message_pull_refresh_list },
				{ R.id.read_message, R.id.read_message_pull_refresh_list } }) {
			tap(messages, tab[0], row(list(messages, tab[1]), "欢迎来到游戏中心！").findViewById(R.id.message_item));
		}
	}

	/** Leaving the messages while their lists and a message load, with the network up and down, crashes nothing, nor do their 6 s timers later. */
	@Test
	public void leavingTheMessagesWhileTheyLoadCrashesNothing() throws Exception {
		logIn(context);
		// The first screen is left right after its message is tapped, with the message's load
		// still pending.
		ActivityController<MessageActivity> up = Robolectric.buildActivity(MessageActivity.class).setup();
		final MessageActivity first = up.get();
		waitUntil(() -> row(list(first, R.id.all_message_pull_refresh_list), "欢迎来到游戏中心！") != null);
		row(list(first, R.id.all_message_pull_refresh_list), "欢迎来到游戏中心！").findViewById(R.id.message_item).performClick();
		leave(up);
		AppTestSupport.stopServer();
		// The second screen starts and is left with the server already down.
		leave(Robolectric.buildActivity(MessageActivity.class).setup());
		settle();
		// There are no assertions: the test passes if no pending reply or 6 s timer throws after
		// the screens are gone.
		Thread.sleep(6500);
		settle();
	}

	/** Recreated (as on a rotation), the messages show one tab at a time. */
	@Test
	public void aRecreatedMessageScreenShowsOneTabAtATime() throws Exception {
		logIn(context);
		ActivityController<MessageActivity> screen = Robolectric.buildActivity(MessageActivity.class).setup();
		// Settles first so the screen has its tab set up before being recreated.
		settle();
		screen.recreate();
		screen.get().findViewById(R.id.noread_message).performClick();
		settle();
		ViewGroup content = (ViewGroup) screen.get().findViewById(R.id.message_content);
		int shown = 0;
		// Counts the visible children of the content area; exactly one tab may show.
		for (int i = 0; i < content.getChildCount(); i++) {
			shown += content.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(1, shown);
	}

	/** Opens the other two tabs and leaves the screen before their replies arrive. */
	private static void leave(ActivityController<MessageActivity> screen) throws Exception {
		screen.get().findViewById(R.id.noread_message).performClick();
		// Running the transaction after each click attaches that tab's fragment and starts its
		// request before the screen is destroyed.
		screen.get().getSupportFragmentManager().executePendingTransactions();
		screen.get().findViewById(R.id.read_message).performClick();
		screen.get().getSupportFragmentManager().executePendingTransactions();
		screen.pause().stop().destroy();
	}

	/** Shows the tab, taps the view in it and checks that the loading is over. */
	private static void tap(Activity screen, int tab, View view) throws Exception {
		// The tab is shown first so that the view inside it can be clicked.
		screen.findViewById(tab).performClick();
		view.performClick();
		settle();
		// getLatestDialog is the last dialog created, which is expected to be the loading dialog
		// the click opened; if no dialog was ever created, this line throws.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static ListView list(Activity screen, int id) {
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}
}
