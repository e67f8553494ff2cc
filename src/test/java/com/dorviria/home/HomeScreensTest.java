/*
 * Drives the home screens under Robolectric against the stub server that setUp starts before each
 * test, and opens each next screen from the intent the previous one started, as the app would. The
 * paths covered are the gift list to a game's gift page and a claimed code, the game details video
 * link into the player, and the news and notice tabs of the more-actions screen. clickRow finds a
 * list row by its shown text, clicks a view inside it and returns the next started intent.
 * waitUntil polls for server replies before anything is asserted. The last test stops the server
 * to exercise the no-network path and the closing of its dialogs.
 */
package com.dorviria.home;

import static com.dorviria.AppTestSupport.call;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorviria.AppTestSupport;
import com.dorviria.aylgamebox.GetGiftCodeActivity;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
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
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.time.Duration;

/** The gift centre, the game video and the news and notice tabs, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
	/**
	 * Robolectric's application context, fetched again before each test and used to build intents
	 * and to log in.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		// The server has to be running before any screen is built, since screens request their
		// data during setup.
		AppTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** Clicks the view clickId of the list row whose view textId shows text; what that starts. */
	private static Intent clickRow(Activity activity, int listId, int textId, String text, int clickId) {
		// The id names the pull-to-refresh wrapper, and rows are children of its inner ListView.
		// Only rows that are currently laid out are searched, so the wanted row must already be
		// rendered.
		ListView list = ((PullToRefreshListView) activity.findViewById(listId)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View shown = list.getChildAt(i).findViewById(textId);
			// Children without a textId view are skipped rather than cast.
			if (shown != null && ((TextView) shown).getText().toString().equals(text)) {
				// Every row whose text matches is clicked, not only the first.
				list.getChildAt(i).findViewById(clickId).performClick();
			}
		}
		// This is null when no row matched or the click starts nothing yet, for example when the
		// start waits on a network reply.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void giftCentreListsTheGamesWithGiftsAndHandsOutACode() throws Exception {
		// The returned user carries the User_ID and BoxToken that the later gift-list request
		// needs.
		JSONObject user = AppTestSupport.logIn(app);
		final GameGiftListActivity games = Robolectric.buildActivity(GameGiftListActivity.class,
				new Intent(app, GameGiftListActivity.class)).setup().get();
		// Waits for the row's texts, as texts joins them, which appear only after the list reply
		// has been rendered.
		waitUntil(() -> texts(games).contains("龙城霸业\n角色扮演\n2类礼包\n"));
		Intent intent = clickRow(games, R.id.square_gift_pull_refresh_list, R.id.gamegift_name, "龙城霸业", R.id.gamegift_item);
		assertEquals(GiftCenterActivity.class.getName(), intent.getComponent().getClassName());
		// The default of 0 makes a missing GameId extra fail instead of passing by chance.
		assertEquals(1, intent.getIntExtra("GameId", 0));

		// The gift page is opened with the exact intent the list row produced.
		final GiftCenterActivity gifts = Robolectric.buildActivity(GiftCenterActivity.class, intent).setup().get();
		waitUntil(() -> texts(gifts).contains("开服礼包\n元宝x100，坐骑碎片x10\n"));
		clickRow(gifts, R.id.gamedetail_gift_pull_refresh_list, R.id.gift_type, "新手礼包", R.id.get_btn);
		final Intent[] code = new Intent[1];
		// The one-element array lets the lambda keep the intent it consumed while polling.
		waitUntil(() -> (code[0] = shadowOf(gifts).getNextStartedActivity()) != null);
		assertEquals(GetGiftCodeActivity.class.getName(), code[0].getComponent().getClassName());
		assertEquals(1, code[0].getIntExtra("status", 0));
		// Cross-checks against the server: the first entry of page 1 of this user's gift list must
		// carry the same code the screen passed on.
		JSONObject mine = call(HttpManager.User, UserCenterHttpBiz.User(UserCenterHttpBiz.ListCount("GiftList",
				user.getInt("User_ID"), user.getString("BoxToken"), 1), app)).getJSONArray("GiftList").getJSONObject(0);
		assertEquals(mine.getString("Code"), code[0].getStringExtra("rightCode"));
		assertEquals("新手礼包", mine.getString("Gift_Name"));
	}

	@Test
	public void videoOfTheGameDetailsPlaysTheTrailer() throws Exception {
		// The gameid extra selects game 1 on the stub server.
		final GameDetailsActivity details = Robolectric.buildActivity(GameDetailsActivity.class,
				new Intent(app, GameDetailsActivity.class).putExtra("gameid", 1)).setup().get();
		// The video view exists only once the details reply has been rendered.
		waitUntil(() -> details.findViewById(R.id.videoimage_lists) != null);
		details.findViewById(R.id.videoimage_lists).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		// The URL is the server host plus the trailer path that the stub serves.
		assertEquals(HttpManager.Host + "/files/trailer.mp4", intent.getStringExtra("uriString"));

		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		// ShadowVideoView records the URI that was set and the last playback call.
		ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.video_view));
		assertEquals(HttpManager.Host + "/files/trailer.mp4", view.getVideoURIString());
		// START shows the player called start() during setup, without any tap.
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
	}

	@Test
	public void newsAndNoticeTabsListTheirOwnArticles() throws Exception {
		final MoreAactionActivity more = Robolectric.buildActivity(MoreAactionActivity.class,
				new Intent(app, MoreAactionActivity.class)).setup().get();
		// The news tab is selected explicitly before waiting for its articles.
		more.findViewById(R.id.all_news).performClick();
		waitUntil(() -> texts(more).contains("欢乐消消乐新版上线"));
		// A notice must not appear in the news tab, so each tab lists only its own article type.
		assertFalse(texts(more).contains("平台维护公告"));
		Intent intent = clickRow(more, R.id.news_pull_refresh_list, R.id.action_title, "欢乐消消乐新版上线", R.id.action_item);
		assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());
		// The row's click passes that article's id, 4 on the stub server.
		assertEquals(4, intent.getIntExtra("Article_ID", 0));

		more.findViewById(R.id.all_gonggao).performClick();
		waitUntil(() -> texts(more).contains("平台维护公告"));
		assertFalse(texts(more).contains("欢乐消消乐新版上线"));
		// The notice tab shows the full date and time of the notice.
		assertTrue(texts(more).contains("2016-05-30 18:00:00"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void articleTabsWithoutNetworkCloseTheDialogOfARetryAndStopWithTheScreen() throws Exception {
		// Stopping the server before any screen exists makes every request below fail.
		AppTestSupport.stopServer();
		// a screen left at once, with three tabs opened and the combined one pulled up: their
		// replies, the pull and their 6-second timers come after it is gone
		ActivityController<MoreAactionActivity> left = Robolectric.buildActivity(MoreAactionActivity.class,
				new Intent(app, MoreAactionActivity.class).putExtra("type", 2)).setup();
		left.get().findViewById(R.id.all_news).performClick();
		left.get().findViewById(R.id.all_action_news_gonggao).performClick();
		// Runs the fragment transaction now so that the combined tab's list view exists for
		// findViewById.
		left.get().getSupportFragmentManager().executePendingTransactions();
		PullToRefreshListView pull = (PullToRefreshListView) left.get().findViewById(R.id.all_action_news_gonggao_pull_refresh_list);
		// The pull-up handler is read from PullToRefreshBase's private field and invoked directly
		// instead of simulating a drag.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(pull)).onPullUpToRefresh(pull);
		// The screen is destroyed while its requests and timers are still pending. The rest of the
		// test only completes if their late callbacks do not throw.
		left.pause().stop().destroy();

		// a screen that stays: its tabs' timers show the no-network layer, which the user taps
		final MoreAactionActivity more = Robolectric.buildActivity(MoreAactionActivity.class,
				new Intent(app, MoreAactionActivity.class).putExtra("type", 1)).setup().get();
		more.findViewById(R.id.all_action).performClick();
		// The real sleep lets the request threads fail on the wall clock. idleFor then runs
		// main-looper tasks due within the next 1300 ms of Robolectric's clock.
		Thread.sleep(6500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		// Tapping the no-network layer retries and shows a dialog, which must close again when the
		// retry fails.
		more.findViewById(R.id.all_action_nonet_layout).performClick();
		AppTestSupport.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		more.findViewById(R.id.all_action_news_gonggao).performClick();
		// The same check for the other tab's no-network layer.
		more.findViewById(R.id.all_zixun_nonet_layout).performClick();
		AppTestSupport.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
