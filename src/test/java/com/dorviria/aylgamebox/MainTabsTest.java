/*
 * Robolectric tests that drive the main screen, its tabs, the new-server popup and the open-server
 * reminder service against the stub server that setUp starts before each test. Most tests build an
 * activity, click its views, then idle the main looper or call waitUntil until the expected
 * activity start, toast, text or notification appears. Expected values are often read first from
 * the server through call, so the assertions follow the server's data rather than fixed numbers.
 * Helpers find started intents, read TextViews and list rows, build GameServerInfo entries and
 * host one fragment in a bare FragmentActivity.
 */
package com.dorviria.aylgamebox;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.texts;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.core.ACache;
import com.dorviria.adapter.OpenSeverRecommendAdpter;
import com.dorviria.core.OpenSeverRemindSevice;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.entity.GameServerInfo;
import com.dorviria.home.GiftCenterActivity;
import com.dorviria.home.InformationActivity;
import com.dorviria.home.OpenSeverListActivity;
import com.dorviria.home.RecommendActivity;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.usercenter.UserInfoActivity;
import com.dorviria.wy93sy.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The main screen and its tabs, the new-server popup and the open-server reminder, as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
	/**
	 * The Robolectric application, set again in each setUp and used as the context for intents,
	 * preferences and system services.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		// The server must be up before any activity is built, so that the requests sent during
		// setup get answers.
		AppTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	private MainActivity openMain() {
		// setup runs the activity through create, start and resume, so its views exist and its
		// first requests are under way when it returns.
		return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
	}

	/** Waits until the app starts an activity of the given type; the intent it was started with. */
	private static Intent started(final Activity from, final Class<?> type) throws Exception {
		// An array slot lets the lambda hand the matching intent out, since a lambda can only
		// capture effectively final locals.
		final Intent[] found = new Intent[1];
		waitUntil(() -> {
			// Drains every start recorded so far and keeps the last one of the wanted class; other
			// starts are consumed and lost, so a caller needing two starts must ask for them in
			// order.
			for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static String text(Activity activity, int id) {
		// The cast is unchecked, so the id must name a TextView in the activity's current layout.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static OpenSeverRecommendAdpter.FirstHoldler row(RecommendActivity popup, int index) {
		// getChildAt counts the list's child views on screen, so index 0 is the first visible row;
		// the tag is the holder the adapter stored on it.
		return (OpenSeverRecommendAdpter.FirstHoldler) ((ListView) popup.findViewById(R.id.xinfuListView))
				.getChildAt(index).getTag();
	}

	/** In the native graphics mode, as the start command draws the screen: the page must stay at its top. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void homeTabShowsTheServersPageFromItsTopAndOpensTheNewServerPopup() throws Exception {
		// Requests the same Main page the home tab loads, so the checks below compare against the
		// server's current lists.
		JSONObject page = call(HttpManager.UI, HomeHttpBiz.UI("Main", -1, -1, -1, "", app));
		final MainActivity main = openMain();
		// The main screen opens the new-server popup by itself, and its server list must match
		// OpenServerList in size.
		Intent popup = started(main, RecommendActivity.class);
		ArrayList<GameServerInfo> servers = popup.getExtras().getParcelableArrayList("gameServerInfos");
		assertEquals(page.getJSONArray("OpenServerList").length(), servers.size());

		final JSONArray hot = page.getJSONArray("NowHotGameList");
		// The last hot-game name appearing is taken as the sign that the lists are drawn; after
		// that every row name of the four lists must be on screen.
		waitUntil(() -> texts(main).contains(hot.getJSONObject(hot.length() - 1).getString("Name")));
		String shown = texts(main);
		for (String list : new String[]{"FirstIssueGameList", "NowHotGameList", "ArticleList1", "ArticleList2"}) {
			JSONArray rows = page.getJSONArray(list);
			for (int i = 0; i < rows.length(); i++) {
				// Game rows carry Name and article rows Title; optString falls back to Title only
				// when Name is absent.
				String name = rows.getJSONObject(i).optString("Name", rows.getJSONObject(i).optString("Title"));
				assertTrue(list + ": " + name, shown.contains(name));
			}
		}
		JSONObject first = page.getJSONArray("FirstIssueGameList").getJSONObject(0);
		// The first new-issue row must show its texts on consecutive lines in this order; a grade
		// of 4.5 and 8 downloads must read 4.5分 and 8人下载.
		assertTrue(shown.contains(first.getString("Name") + "\n" + first.getString("Class_Name") + "\n礼包\n"
				+ first.getDouble("Grade") + "分\n" + first.getInt("DownNum") + "人下载\n"));
		// One indicator dot per ad.
		assertEquals(page.getJSONArray("AdsList").length(), ((ViewGroup) main.findViewById(R.id.points)).getChildCount());
		// the page stays at its top: banner, tiles and today's event are in view
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View banner = main.findViewById(R.id.poster_pager);
		Rect seen = new Rect();
		// getLocalVisibleRect is true when any part is visible; the equal heights require the
		// whole banner in view, so nothing has scrolled it off the top.
		assertTrue(banner.getLocalVisibleRect(seen));
		assertEquals(banner.getHeight(), seen.height());

		main.findViewById(R.id.notice_layout).performClick();
		Intent notice = shadowOf(main).getNextStartedActivity();
		assertEquals(InformationActivity.class.getName(), notice.getComponent().getClassName());
		// The notice opens the first ArticleList2 row by ID; 0 comes back only when the extra is
		// missing.
		assertEquals(page.getJSONArray("ArticleList2").getJSONObject(0).getInt("ID"), notice.getIntExtra("Article_ID", 0));
	}

	@Test
	public void newServerPopupOpensTheGiftsAndAsksALoggedOutUserToLogIn() throws Exception {
		Intent intent = started(openMain(), RecommendActivity.class);
		GameServerInfo first = intent.getExtras().<GameServerInfo>getParcelableArrayList("gameServerInfos").get(0);
		// Built from the intent the main screen sent, so the popup shows the same servers the app
		// passed to it.
		RecommendActivity popup = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
		assertTrue(texts(popup).contains(first.getGame_Name() + "\n" + first.getOpenTime() + "\n" + first.getServerName()));

		// The gift button opens the gift center for that row's game.
		row(popup, 0).xinfuGiftBtn.performClick();
		Intent gifts = shadowOf(popup).getNextStartedActivity();
		assertEquals(GiftCenterActivity.class.getName(), gifts.getComponent().getClassName());
		assertEquals(first.getGame_ID(), gifts.getIntExtra("GameId", 0));
		// With no login stored, the download button leads to LoginActivity.
		row(popup, 0).downloadBtn.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
		popup.findViewById(R.id.imageClose).performClick();
		assertTrue(popup.isFinishing());
	}

	private static GameServerInfo server(int gameId, String name, String openTime) {
		// Builds a server entry with a fixed server name and package; openTime is kept in whatever
		// format the caller gives, such as MM-dd HH:mm.
		GameServerInfo server = new GameServerInfo();
		server.setGame_ID(gameId);
		server.setGame_Name(name);
		server.setServerName("1服");
		server.setOpenTime(openTime);
		server.setGame_PackageName("com.example.none");
		return server;
	}

	@Test
	public void reminderIsTakenForAComingServerOnlyAndNotifiesAtItsTime() throws Exception {
		// The reminder list is static, so entries left from an earlier use would break the size
		// check below.
		OpenSeverRemindSevice.gameServerInfos.clear();
		long now = System.currentTimeMillis();
		// Open times in the popup's MM-dd HH:mm form: one two minutes ahead and one two minutes
		// past.
		String soon = new SimpleDateFormat("MM-dd HH:mm").format(new Date(now + 120000));
		ArrayList<GameServerInfo> servers = new ArrayList<GameServerInfo>();
		servers.add(server(3, "三国卡牌", soon));
		servers.add(server(1, "龙城霸业", new SimpleDateFormat("MM-dd HH:mm").format(new Date(now - 120000))));
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("gameServerInfos", servers);
		RecommendActivity popup = Robolectric.buildActivity(RecommendActivity.class,
				new Intent(app, RecommendActivity.class).putExtras(bundle)).setup().get();

		// Row 1 holds the past server, so its reminder is refused with a toast and nothing joins
		// the list.
		row(popup, 1).tiXingBtn.performClick();
		assertEquals("时间已过去，不能添加到提醒", ShadowToast.getTextOfLatestToast());
		row(popup, 0).tiXingBtn.performClick();
		assertEquals("成功添加到提醒", ShadowToast.getTextOfLatestToast());
		assertEquals(1, OpenSeverRemindSevice.gameServerInfos.size());
		GameServerInfo reminder = OpenSeverRemindSevice.gameServerInfos.get(0);
		// The stored time is completed with the current year in front and :00 seconds at the end,
		// so MM-dd HH:mm becomes yyyy-MM-dd HH:mm:00.
		assertEquals(new SimpleDateFormat("yyyy").format(new Date(now)) + "-" + soon + ":00", reminder.getOpenTime());

		// the time comes two seconds from now, to the second as the service compares it; a second
		// server opens in the same second
		reminder.setOpenTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000)));
		// A second server shares the reminder's exact open time; the final empty-list check
		// requires both to be gone once that second has come.
		OpenSeverRemindSevice.gameServerInfos.add(server(2, "仙剑奇缘", reminder.getOpenTime()));
		// Creating the service starts its polling on the main looper; before that second arrives
		// no notification may exist.
		Robolectric.buildService(OpenSeverRemindSevice.class, new Intent(app, OpenSeverRemindSevice.class)).create();
		final NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notes).size());
		waitUntil(() -> {
			// Each check runs the main looper's scheduled work half a second ahead, while
			// waitUntil's ten-second limit runs in real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shadowOf(notes).size() > 0;
		});
		Notification note = shadowOf(notes).getAllNotifications().get(0);
		assertEquals("开服提醒", shadowOf(note).getContentTitle());
		assertEquals("开服了", shadowOf(note).getContentText());
		// Tapping the notification opens the open-server list.
		assertEquals(OpenSeverListActivity.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(OpenSeverRemindSevice.gameServerInfos.isEmpty());
	}

	@Test
	public void networkChangeIsToldOnlyWhenTheSettingIsOn() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The first main screen listens for connectivity broadcasts; with the isnetwork setting
		// unset, a lost connection (a null active network) brings no toast.
		openMain();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());

		PreferencesUtils.putBoolean(app, "isnetwork", true);
		// With the setting on, a new main screen tells a lost connection with the netErr string
		// and a connected Wi-Fi network with its own toast.
		openMain();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.netErr), ShadowToast.getTextOfLatestToast());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络已连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myTabShowsTheLoginEntryLoggedOutAndTheAccountLoggedIn() throws Exception {
		// The controller is kept so that the activity can be cycled back to the foreground after
		// logging in.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class)).setup();
		final MainActivity main = controller.get();
		// Logged out, the tab shows the default nickname string and the login entry, which opens
		// LoginActivity.
		main.findViewById(R.id.my).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.nick_name), text(main, R.id.nick_name));
		assertEquals("登录/注册", text(main, R.id.my_info));
		main.findViewById(R.id.my_info).performClick();
		started(main, LoginActivity.class);

		// logged in, with 10 points from a sign-in and one gift, the user comes back to the tab
		JSONObject user = AppTestSupport.logIn(app);
		int id = user.getInt("User_ID");
		String token = user.getString("BoxToken");
		// Both calls go straight to the server with the stored ID and token, so the tab learns of
		// them only when it loads the account again.
		call(HttpManager.User, UserCenterHttpBiz.User(UserCenterHttpBiz.SignIn(id, token), app));
		call(HttpManager.Game, HomeHttpBiz.Game(JointParams.ReceiveGift(1, id, token), app));
		// Pause, stop, restart, start and resume bring the activity back as on returning from
		// another screen, which makes the tab reload the account.
		controller.pause().stop().restart().start().resume();
		final String name = PreferencesUtils.getString(app, "UserName");
		// The stored name and a non-empty points value together show that the account reply has
		// been applied.
		waitUntil(() -> text(main, R.id.nick_name).equals(name) && !text(main, R.id.integral_value).isEmpty());
		// The UserMain reply the tab itself requests gives the expected wallet figures: Money must
		// appear in user_id_value and vMoney in money_value.
		JSONObject account = call(HttpManager.UI, HomeHttpBiz.UI("UserMain", id, -1, -1, token, app));
		JSONObject wallet = account.getJSONObject("Wallet");
		assertEquals(String.valueOf(wallet.getDouble("Money")), text(main, R.id.user_id_value));
		assertEquals(String.valueOf(wallet.getDouble("vMoney")), text(main, R.id.money_value));
		assertEquals("10.0", text(main, R.id.integral_value));
		// The gift count reads 1 with its badge visible, while the game badge stays hidden.
		assertEquals("1", text(main, R.id.mygift_num));
		assertTrue(main.findViewById(R.id.mygift_num).isShown());
		assertFalse(main.findViewById(R.id.mygame_num).isShown());
		// The message marker is visible exactly when the server counts unread messages.
		assertEquals(account.getJSONObject("UserInfoCount").getInt("UnReadMsgCount") > 0,
				main.findViewById(R.id.isMessage).isShown());
		assertEquals("个人信息", text(main, R.id.my_info));
		main.findViewById(R.id.my_info).performClick();
		started(main, UserInfoActivity.class);

		// a login the server no longer knows: its answer is shown
		PreferencesUtils.putString(app, "BoxToken", "stale");
		// The server's refusal text for the stale token is fetched first; after returning, the tab
		// must show that same text as a toast.
		final String refused = call(HttpManager.UI, HomeHttpBiz.UI("UserMain", id, -1, -1, "stale", app)).getString("Err_Msg");
		controller.pause().stop().restart().start().resume();
		waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void comingSoonEntriesOnlySayTheyAreBeingWorkedOn() throws Exception {
		MainActivity main = openMain();
		// The popup's automatic start is consumed here so that the assertNull checks below see
		// only starts caused by the clicks.
		started(main, RecommendActivity.class);
		// In each row the first id is the bottom tab to switch to and the rest are entries that
		// only show a toast.
		int[][] entries = {{R.id.square, R.id.new_serve, R.id.task, R.id.account, R.id.squre_task_layout},
				{R.id.my, R.id.share_layout, R.id.my_order, R.id.join_friend}};
		for (int[] tab : entries) {
			main.findViewById(tab[0]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 1; i < tab.length; i++) {
				// Resetting makes the check prove this click produced the toast, not an earlier
				// one.
				ShadowToast.reset();
				main.findViewById(tab[i]).performClick();
				assertEquals("技术大大正在努力中", ShadowToast.getTextOfLatestToast());
				assertNull(shadowOf(main).getNextStartedActivity());
			}
		}
	}

	@Test
	public void bottomTabsSwitchTheScreenAndTheStoreShowsItsPicture() throws Exception {
		MainActivity main = openMain();
		// The store tab shows its view with a bitmap background, hides the home refresh layout and
		// sets the tab icon to its checked image.
		main.findViewById(R.id.store).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View store = main.findViewById(R.id.store_mianview);
		assertTrue(store.isShown());
		assertTrue(store.getBackground() instanceof BitmapDrawable);
		assertFalse(main.findViewById(R.id.mSwipRefresh).isShown());
		assertEquals(R.mipmap.store_checked, shadowOf(((ImageView) main.findViewById(R.id.store)).getDrawable()).getCreatedFromResId());

		main.findViewById(R.id.game).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(store.isShown());
		assertTrue(main.findViewById(R.id.hot_pull_refresh_list).isShown());
		main.findViewById(R.id.typegame_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.Typegame_listview).isShown());
		assertTrue(main.findViewById(R.id.game_change_line3).isShown());
		assertFalse(main.findViewById(R.id.hot_pull_refresh_list).isShown());
		assertFalse(main.findViewById(R.id.game_change_line1).isShown());

		// Back on home, the refresh layout returns, the type list hides and the game icon is back
		// to its plain image.
		main.findViewById(R.id.home_center).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.mSwipRefresh).isShown());
		assertFalse(main.findViewById(R.id.Typegame_listview).isShown());
		assertEquals(R.mipmap.game, shadowOf(((ImageView) main.findViewById(R.id.game)).getDrawable()).getCreatedFromResId());
	}

	private static FragmentManager host(ActivityController<FragmentActivity> host, Fragment tab) {
		// Adds the fragment to the content area and runs the transaction at once, so its view
		// exists on return; the manager is returned for further transactions.
		FragmentManager fm = host.get().getSupportFragmentManager();
		fm.beginTransaction().add(android.R.id.content, tab).commit();
		fm.executePendingTransactions();
		return fm;
	}

	@Test
	public void homeTabLeftBeforeItsDataCameAndShownAgainKeepsTheAppRunning() throws Exception {
		// Removing the cached OpenServerList and stopping the server leave the home tab waiting on
		// requests that fail.
		ACache.get(app).remove("OpenServerList");
		AppTestSupport.stopServer();
		// From here on uncaught exceptions of every thread are recorded; the test passes only if
		// none occur.
		List<Throwable> crashes = AppTestSupport.recordCrashes();
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		HomeFrament home = new HomeFrament();
		FragmentManager fm = host(controller, home);
		// its view goes and comes back
		fm.beginTransaction().detach(home).commit();
		// Each transaction runs at once, so the view is recreated before the failing requests are
		// settled.
		fm.executePendingTransactions();
		fm.beginTransaction().attach(home).commit();
		fm.executePendingTransactions();
		// Waits until no request runs and the looper is idle, so the failure callbacks have run
		// against the recreated view.
		AppTestSupport.settle();
		// the screen is closed within the 6 seconds the home tab waits for its data
		controller.pause().stop().destroy();
		// A real sleep past the wait, then one looper pass runs whatever the tab had scheduled
		// after it, with the activity already destroyed.
		Thread.sleep(6000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(crashes.toString(), crashes.isEmpty());
	}

	@Test
	public void myTabClosedBeforeTheServerRefusesItsLoginKeepsTheAppRunning() throws Exception {
		// The login is stored with a token the server will refuse; the tab is removed before the
		// refusal arrives, so no toast may appear for it.
		AppTestSupport.logIn(app);
		PreferencesUtils.putString(app, "BoxToken", "stale");
		MyFrament my = new MyFrament();
		FragmentManager fm = host(Robolectric.buildActivity(FragmentActivity.class).setup(), my);
		fm.beginTransaction().remove(my).commit();
		fm.executePendingTransactions();
		AppTestSupport.settle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void stoppedReminderServiceNoLongerPolls() throws Exception {
		final org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		org.robolectric.android.controller.ServiceController<OpenSeverRemindSevice> service =
				Robolectric.buildService(OpenSeverRemindSevice.class).create();
		// Once created, the service must have a task scheduled on the main looper; a zero
		// next-task time means none is.
		waitUntil(() -> !looper.getNextScheduledTaskTime().isZero());
		service.destroy();
		// After destroy no poll may remain scheduled.
		assertTrue(looper.getNextScheduledTaskTime().isZero());
	}
}
