/*
 * Drives the article list, hall of fame, open-server list and game search under Robolectric
 * against a local stub server started before each test. Each test waits for a screen's load to
 * fill its list, then clicks rows or buttons and checks the started intents, the toasts and the
 * reminder service's static list. The row helper finds a list entry by its shown text, so a test
 * never depends on where a row sits. The last three tests stop the server first and check that
 * loading dialogs close and that the search screen records no crash.
 */
package com.dorviria.home;

import static com.dorviria.AppTestSupport.texts;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.aylgamebox.MainActivity;
import com.dorviria.core.OpenSeverRemindSevice;
import com.dorviria.entity.GameServerInfo;
import com.dorviria.square.MingRenTangActivity;
import com.dorviria.wy93sy.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;

/** The article tabs, the hall of fame, the open-server list with its reminders, and the game search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class BrowseAndSearchTest {
	/**
	 * Application context, used to build every intent the tests start.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		// Every test begins with the server up; the offline tests stop it themselves afterwards.
		AppTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** The reminders are the service's static list: leave none of the test's behind. */
	@After
	public void clearReminders() {
		OpenSeverRemindSevice.gameServerInfos.clear();
	}

	/** The row of the pull-to-refresh list whose view textId shows text, or null. */
	private static View row(Activity activity, int listId, int textId, String text) {
		// Only rows the list has laid out as children are searched, so a row scrolled out of view
		// is not found; the 1200dp screen height set on the class gives the lists room to lay out
		// more rows.
		ListView list = ((PullToRefreshListView) activity.findViewById(listId)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View shown = list.getChildAt(i).findViewById(textId);
			// The instanceof check also rejects null, which skips header or footer rows that lack
			// the text view.
			if (shown instanceof TextView && ((TextView) shown).getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void moreFromHomeOpensAllArticlesAndTheEventsTabOnlyEvents() throws Exception {
		// The expected text joins each title and its date line in on-screen order; waiting on one
		// title first makes sure the load has finished before the full sequence is compared.
		final MoreAactionActivity more = Robolectric.buildActivity(MoreAactionActivity.class,
				new Intent(app, MoreAactionActivity.class).putExtra("type", 1)).setup().get();
		waitUntil(() -> texts(more).contains("平台维护公告"));
		assertTrue(texts(more).contains("龙城霸业开服狂欢\n2016-06-01 10:00:00\n平台维护公告\n2016-05-30 18:00:00\n"
				+ "欢乐消消乐新版上线\n2016-05-29 12:00:00\n三国卡牌名将招募\n"));

		// The click reloads the list with fewer entries: the wait targets the two that remain, and
		// the two assertions after it check that the others are gone.
		more.findViewById(R.id.all_action).performClick();
		waitUntil(() -> texts(more).contains("龙城霸业开服狂欢\n2016-06-01 10:00:00\n三国卡牌名将招募\n"));
		assertFalse(texts(more).contains("平台维护公告"));
		assertFalse(texts(more).contains("欢乐消消乐新版上线"));
	}

	@Test
	public void hallOfFameShowsPicturesAndOpensTheArticle() throws Exception {
		final MingRenTangActivity fame = Robolectric.buildActivity(MingRenTangActivity.class,
				new Intent(app, MingRenTangActivity.class)).setup().get();
		// The list fills asynchronously, so the row is null until the reply has been shown.
		waitUntil(() -> row(fame, R.id.mingrentang_pull_refresh_list, R.id.action_title, "龙城第一公会") != null);
		assertFalse(texts(fame).contains("龙城霸业开服狂欢"));
		View row = row(fame, R.id.mingrentang_pull_refresh_list, R.id.action_title, "龙城第一公会");
		assertEquals(View.VISIBLE, row.findViewById(R.id.action_imgs).getVisibility());
		// The click must start InformationActivity and pass the article's id, here 5, as the
		// Article_ID extra.
		row.findViewById(R.id.action_item).performClick();
		Intent intent = shadowOf(fame).getNextStartedActivity();
		assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(5, intent.getIntExtra("Article_ID", 0));
	}

	@Test
	public void remindKeepsAComingServerForTheReminderServiceAndRefusesAnOpenOne() throws Exception {
		final OpenSeverListActivity servers = Robolectric.buildActivity(OpenSeverListActivity.class,
				new Intent(app, OpenSeverListActivity.class)).setup().get();
		waitUntil(() -> row(servers, R.id.openServer_list_pull_refresh_list, R.id.sever_name, "魏国1服") != null);
		View coming = row(servers, R.id.openServer_list_pull_refresh_list, R.id.sever_name, "魏国1服");
		assertEquals("三国卡牌", ((TextView) coming.findViewById(R.id.severgame_name)).getText().toString());
		assertEquals("即将开服", ((TextView) coming.findViewById(R.id.status_values)).getText().toString());
		// The displayed open time is kept so it can be compared with what the service stores.
		String time = ((TextView) coming.findViewById(R.id.opensever_time_value)).getText().toString();
		// A coming server is accepted: a toast confirms it and the static list grows from 0 to 1.
		coming.findViewById(R.id.open_btn).performClick();
		assertEquals("成功添加到提醒", ShadowToast.getTextOfLatestToast());
		assertEquals(1, OpenSeverRemindSevice.gameServerInfos.size());
		GameServerInfo kept = OpenSeverRemindSevice.gameServerInfos.get(0);
		assertEquals("魏国1服", kept.getServerName());
		// the service fires when the clock, written so, equals the open time
		SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(time, kept.getOpenTime());
		// Formatting the parsed value must give back the same string, so the kept time is exactly
		// in the pattern form; a value such as "2016-06-01 10:00" without seconds would throw
		// ParseException here.
		assertEquals(kept.getOpenTime(), clock.format(clock.parse(kept.getOpenTime())));
		// The kept time must lie in the future, otherwise the reminder could never fire.
		assertTrue(clock.parse(kept.getOpenTime()).getTime() > System.currentTimeMillis());

		// 双线1服 opened yesterday
		View open = row(servers, R.id.openServer_list_pull_refresh_list, R.id.sever_name, "双线1服");
		assertEquals("已开服", ((TextView) open.findViewById(R.id.status_values)).getText().toString());
		// An opened server is refused with a toast, and the list still holds only the first
		// reminder.
		open.findViewById(R.id.open_btn).performClick();
		assertEquals("时间已过去，不能添加到提醒", ShadowToast.getTextOfLatestToast());
		assertEquals(1, OpenSeverRemindSevice.gameServerInfos.size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void searchFromTheMainScreenFindsGamesByNameOrPinyin() throws Exception {
		// The search screen is built from the intent the main screen actually started, so any
		// extras it passes are kept.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		main.findViewById(R.id.search).performClick();
		final SearchGameActivity search = Robolectric.buildActivity(SearchGameActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final int list = R.id.searChgame_pull_refresh_list;
		// the empty query lists every game
		waitUntil(() -> row(search, list, R.id.first_publish_name, "龙城霸业") != null
				&& row(search, list, R.id.first_publish_name, "仙剑奇缘") != null);

		// a pull up finds no more games; the search that follows still starts at the first page
		PullToRefreshListView pull = (PullToRefreshListView) search.findViewById(list);
		// The library's listener field is read by reflection so the pull-up callback can be called
		// directly, without simulating a drag gesture.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(pull)).onPullUpToRefresh(pull);
		// Advancing the main looper by 1200 ms lets delayed posts run, and the toast reporting no
		// more data appears after them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());

		EditText edit = (EditText) search.findViewById(R.id.search_edit);
		// Typing a pinyin query starts a new search: only the game whose Chinese name matches
		// should remain.
		edit.setText("xianjian");
		waitUntil(() -> row(search, list, R.id.first_publish_name, "仙剑奇缘") != null
				&& row(search, list, R.id.first_publish_name, "龙城霸业") == null);

		edit.setText("三国");
		waitUntil(() -> row(search, list, R.id.first_publish_name, "三国卡牌") != null);
		assertTrue(row(search, list, R.id.first_publish_name, "仙剑奇缘") == null);

		edit.setText("没有这个游戏");
		waitUntil(() -> row(search, list, R.id.first_publish_name, "三国卡牌") == null);
		// The list's adapter is a HeaderViewListAdapter; counting the wrapped adapter ignores
		// header and footer views, so 0 means no game rows at all.
		assertEquals(0, ((HeaderViewListAdapter) ((PullToRefreshListView) search.findViewById(list)).getRefreshableView()
				.getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void hallOfFameRetriedOfflineClosesItsLoadingDialog() throws Exception {
		// With the server stopped, the first load fails and the screen shows its no-network layer.
		AppTestSupport.stopServer();
		MingRenTangActivity fame = Robolectric.buildActivity(MingRenTangActivity.class,
				new Intent(app, MingRenTangActivity.class)).setup().get();
		final View nonet = fame.findViewById(R.id.all_mingrentang_nonet_layout);
		// A set background marks the no-network layer as shown; tapping before that would not
		// reach a retry.
		waitUntil(() -> nonet.getBackground() != null);
		nonet.performClick();
		AppTestSupport.settle();
		// The latest dialog is the loading dialog the retry opened; it must be closed after the
		// failure settles.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void serverListWithoutNetworkClosesItsLoadingDialog() throws Exception {
		AppTestSupport.stopServer();
		// Building the activity with the server down makes its first load fail.
		Robolectric.buildActivity(OpenSeverListActivity.class, new Intent(app, OpenSeverListActivity.class)).setup();
		AppTestSupport.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void searchWithoutNetworkClosesTheDialogOfARetryAndStopsWithTheScreen() throws Exception {
		// Starts collecting throwables so crashes on other threads can be checked at the end.
		List<Throwable> crashes = AppTestSupport.recordCrashes();
		AppTestSupport.stopServer();
		// a screen left right after a pull down, before its reload and its 6-second timer
		ActivityController<SearchGameActivity> left = Robolectric.buildActivity(SearchGameActivity.class,
				new Intent(app, SearchGameActivity.class)).setup();
		PullToRefreshListView pull = (PullToRefreshListView) left.get().findViewById(R.id.searChgame_pull_refresh_list);
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(pull)).onPullDownToRefresh(pull);
		left.pause().stop().destroy();

		// a screen that stays: its timer shows the no-network layer, which the user taps
		final SearchGameActivity search = Robolectric.buildActivity(SearchGameActivity.class,
				new Intent(app, SearchGameActivity.class)).setup().get();
		// Real time passes beyond the 6-second timer, then the main looper runs the work posted
		// for it.
		Thread.sleep(6500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		search.findViewById(R.id.search_nonet_layout).performClick();
		AppTestSupport.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The crash list is the failure message, so any recorded throwable is shown if the test
		// fails.
		assertTrue(crashes.toString(), crashes.isEmpty());
	}
}
