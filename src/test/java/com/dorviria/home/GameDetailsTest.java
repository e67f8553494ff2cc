/*
 * Opens GameDetailsActivity by game id against the stub server, switches among its detail, gift,
 * evaluate and about tabs, and checks views, started intents, toasts, the clipboard and loading
 * dialogs. The open helper returns the controller only once the header shows the game's name, so
 * tests can later pause, resume or recreate the screen. The clickRow, shown and reviews helpers
 * read tab views that may not be inflated yet and return empty results instead of failing. Offline
 * tests stop the server or hold its port with a socket that never answers, then check that dialogs
 * close and no crash is recorded. One test installs its own /UI handler with a changed reply and
 * removes it in a finally block.
 */
package com.dorviria.home;

import static com.dorviria.AppTestSupport.texts;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.aylgamebox.GetGiftCodeActivity;
import com.dorviria.core.AESCode;
import com.dorviria.entity.PublishInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.stubserver.StubServer;
import com.dorviria.wy93sy.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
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

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The tabs of a game's details and the screens they open, as a list row opens the details. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {
	/**
	 * Application context, used to build intents and reach the clipboard and package manager.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		// Each test begins with the server up; the offline tests stop it themselves.
		AppTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** The details of the game, once its header is filled. */
	private ActivityController<GameDetailsActivity> open(int gameId, final String name) throws Exception {
		// The game is chosen by the integer extra gameid, e.g. 1 for 龙城霸业 and 3 for 三国卡牌 in these
		// tests.
		final ActivityController<GameDetailsActivity> details = Robolectric.buildActivity(GameDetailsActivity.class,
				new Intent(app, GameDetailsActivity.class).putExtra("gameid", gameId)).setup();
		// The header name is filled only after the detail reply arrives, so the wait assures the
		// first load is done.
		waitUntil(() -> ((TextView) details.get().findViewById(R.id.game_names)).getText().toString().equals(name));
		return details;
	}

	/** Clicks the view clickId of the list row whose view textId shows text. */
	private static void clickRow(ListView list, int textId, String text, int clickId) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View shown = list.getChildAt(i).findViewById(textId);
			// The null check skips rows that lack the text view; the view found is assumed to be a
			// TextView.
			if (shown != null && ((TextView) shown).getText().toString().equals(text)) {
				list.getChildAt(i).findViewById(clickId).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The text of the view id; "" while the tab that holds it is not there yet. */
	private static String shown(GameDetailsActivity details, int id) {
		TextView view = (TextView) details.findViewById(id);
		// Returning "" for a missing view keeps wait conditions such as equals("1") false until
		// the tab exists, instead of throwing.
		return view == null ? "" : view.getText().toString();
	}

	/** The reviews the list of the evaluate tab holds, in order. */
	private static String reviews(GameDetailsActivity details) {
		View list = details.findViewById(R.id.evalute_pull_refresh_list);
		// The adapter can also hold items that are not PublishInfo; only those are read at the
		// type check below.
		Adapter rows = list == null ? null : ((PullToRefreshListView) list).getRefreshableView().getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof PublishInfo) {
				out.append(((PublishInfo) rows.getItem(i)).getRemark()).append('\n');
			}
		}
		return out.toString();
	}

	@Test
	public void theDetailTabShowsTheGameAndOpensASimilarOne() throws Exception {
		final GameDetailsActivity details = open(1, "龙城霸业").get();
		waitUntil(() -> texts(details).contains("游戏类型：角色扮演\n游戏特征：攻城战 公会 跨服竞技\n2016-05-12\n游戏介绍\n"
				+ "一款多人在线的攻城游戏，组建公会，争夺龙城。\n精彩点评\nplayer2\n"));
		// The download count is read from the server's own reply for game 3 instead of being
		// fixed, so the check follows whatever the server reports.
		int downloads = AppTestSupport.call(HttpManager.UI, HomeHttpBiz.UI("GameDetailMain", -1, 3, -1, "", app))
				.getJSONObject("GameDetail").getInt("DownNum");
		assertTrue(texts(details).contains("三国卡牌\n卡牌策略\n礼包\n3.5分\n" + downloads + "人下载\n0.01M\n"));
		ViewGroup similar = (ViewGroup) details.findViewById(R.id.likeness);
		// Each similar game's row is checked by name, and only the one showing 三国卡牌 is clicked.
		for (int i = 0; i < similar.getChildCount(); i++) {
			if (((TextView) similar.getChildAt(i).findViewById(R.id.first_publish_name)).getText().toString().equals("三国卡牌")) {
				similar.getChildAt(i).findViewById(R.id.first_publish_game_item).performClick();
			}
		}
		assertEquals(3, shadowOf(details).getNextStartedActivity().getIntExtra("gameid", 0));
	}

	@Test
	public void aScreenshotOpensFullScreenAtItsPageWithItsDot() throws Exception {
		GameDetailsActivity details = open(1, "龙城霸业").get();
		final ViewGroup strip = (ViewGroup) details.findViewById(R.id.imageListLayout);
		// Three thumbnails are expected: the trailer's and the two screenshots'.
		waitUntil(() -> strip.getChildCount() == 3);
		// the trailer's thumbnail comes first, then the two screenshots: the second one is tapped
		strip.getChildAt(2).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(ShowImageActivity.class.getName(), intent.getComponent().getClassName());
		String files = HttpManager.Host + "/files/";
		// The image list passed to the viewer holds the two screenshots and the banner; strip
		// child 2 corresponds to list index 2, banner.png.
		assertEquals(Arrays.asList(files + "shot.png", files + "shot.png", files + "banner.png"),
				intent.getStringArrayListExtra("bitMapList"));

		ShowImageActivity show = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) show.findViewById(R.id.mViewPager_showMore);
		// The viewer opens at the index the tap passed in, and only the dot at that index uses the
		// red drawable.
		assertEquals(2, pager.getCurrentItem());
		ViewGroup dots = (ViewGroup) show.findViewById(R.id.roundMark);
		assertEquals(3, dots.getChildCount());
		assertEquals(R.drawable.sdred, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.sd, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		// All three pages must have loaded their images before the page is changed and tapped.
		waitUntil(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null
				&& ((ImageView) pager.getChildAt(1)).getDrawable() != null && ((ImageView) pager.getChildAt(2)).getDrawable() != null);

		// Moving to page 0 moves the red dot to the first position and resets the third.
		pager.setCurrentItem(0);
		assertEquals(R.drawable.sdred, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.sd, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
		// Tapping a page finishes the viewer.
		pager.getChildAt(0).performClick();
		assertTrue(show.isFinishing());
	}

	@Test
	public void aScreenshotAfterTwoVideosOpensItself() throws Exception {
		// the server's reply for the game, with a second video before the screenshots
		final String files = HttpManager.Host + "/files/";
		// Starts from the server's real reply for game 1 and appends a copy of its first video
		// with a different thumbnail.
		JSONObject reply = AppTestSupport.call(HttpManager.UI, HomeHttpBiz.UI("GameDetailMain", -1, 1, -1, "", app));
		JSONArray videos = reply.getJSONArray("VideoList");
		videos.put(new JSONObject(videos.getJSONObject(0).toString()).put("oImg", files + "video2.png"));
		// The body is encrypted as the app expects a reply to be, and is built once before the
		// handler that sends it.
		final byte[] body = AESCode.encrypt(reply.toString(), "YOUR_AES_KEY", "YOUR_AES_IV").getBytes("UTF-8");
		// The stub server keeps its HttpServer in a static field, read by reflection so a handler
		// can be added.
		Field field = StubServer.class.getDeclaredField("server");
		field.setAccessible(true);
		HttpServer server = (HttpServer) field.get(null);
		// The added handler answers requests that fall to the /UI context with the same fixed
		// body; the finally block removes it so later tests get the normal replies.
		server.createContext("/UI", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		try {
			GameDetailsActivity details = open(1, "龙城霸业").get();
			final ViewGroup strip = (ViewGroup) details.findViewById(R.id.imageListLayout);
			// Two video thumbnails plus two screenshots make four children.
			waitUntil(() -> strip.getChildCount() == 4);
			// two video thumbnails, then the two screenshots: the second one is tapped
			strip.getChildAt(3).performClick();
			Intent intent = shadowOf(details).getNextStartedActivity();
			// The index passed as clickID must pick the tapped screenshot's URL out of the image
			// list even with the extra video in front.
			assertEquals(files + "banner.png", intent.getStringArrayListExtra("bitMapList").get(intent.getIntExtra("clickID", -1)));
		} finally {
			server.removeContext("/UI");
		}
	}

	@Test
	public void aGiftCodeIsHandedOutOnceAndTheSecondClaimIsRefused() throws Exception {
		// Game 3 is the one whose gift tab lists a gift here.
		final GameDetailsActivity details = open(3, "三国卡牌").get();
		details.findViewById(R.id.gift_text).performClick();
		waitUntil(() -> texts(details).contains("三国卡牌\n新手礼包\n将魂x200，银两x5000\n领取\n"));
		final ListView gifts = ((PullToRefreshListView) details.findViewById(R.id.gamedetail_gift_pull_refresh_list))
				.getRefreshableView();
		clickRow(gifts, R.id.gift_type, "新手礼包", R.id.get_btn);
		// Without a login the claim is refused with a toast and no screen is started.
		assertEquals("请先登录才能领取礼包哦", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(details).getNextStartedActivity());

		AppTestSupport.logIn(app);
		final Intent[] next = new Intent[1];
		clickRow(gifts, R.id.gift_type, "新手礼包", R.id.get_btn);
		// A one-element array lets the lambda store the started intent, since locals it uses must
		// be effectively final.
		waitUntil(() -> (next[0] = shadowOf(details).getNextStartedActivity()) != null);
		GetGiftCodeActivity got = Robolectric.buildActivity(GetGiftCodeActivity.class, next[0]).setup().get();
		String code = next[0].getStringExtra("rightCode");
		assertTrue(code.startsWith("SGXS-"));
		assertEquals("礼包码：" + code, ((TextView) got.findViewById(R.id.gift_code)).getText().toString());
		// The copy button puts the code on the clipboard and closes the screen.
		got.findViewById(R.id.copy_comfirm_btn).performClick();
		assertEquals(code, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertTrue(got.isFinishing());

		// A second claim opens the refusal screen; confirming it closes it and leaves the copied
		// code on the clipboard.
		clickRow(gifts, R.id.gift_type, "新手礼包", R.id.get_btn);
		waitUntil(() -> (next[0] = shadowOf(details).getNextStartedActivity()) != null);
		GetGiftCodeActivity refused = Robolectric.buildActivity(GetGiftCodeActivity.class, next[0]).setup().get();
		assertEquals("领取礼包\n您已领取过该礼包\n取消\n确定\n", texts(refused));
		refused.findViewById(R.id.copy_comfirm_btn).performClick();
		assertTrue(refused.isFinishing());
		assertEquals(code, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void reviewsAreCountedAndListedByLevelAlsoAfterALike() throws Exception {
		AppTestSupport.logIn(app);
		final GameDetailsActivity details = open(1, "龙城霸业").get();
		details.findViewById(R.id.evaluate_text).performClick();
		final String all = "更新太大了。\n画面还行，有点肝。\n攻城很爽，兄弟们一起玩。\n";
		// The tab is ready once each level count shows 1 and the list holds all three reviews in
		// order.
		waitUntil(() -> shown(details, R.id.good_value).equals("1") && shown(details, R.id.midle_value).equals("1")
				&& shown(details, R.id.lower_value).equals("1") && reviews(details).equals(all));
		// the tab loads all reviews twice as it opens: both answers are in before a filter is chosen
		AppTestSupport.settle();
		assertTrue(texts(details).contains("player2\n更新太大了。\n"));
		int[] filters = {R.id.goodpublish, R.id.midlepublish, R.id.lowerpublish};
		String[] level = {"攻城很爽，兄弟们一起玩。\n", "画面还行，有点肝。\n", "更新太大了。\n"};
		// Each level filter leaves exactly one review: good, middle and low in turn.
		for (int i = 0; i < 3; i++) {
			details.findViewById(filters[i]).performClick();
			final String only = level[i];
			waitUntil(() -> reviews(details).equals(only));
		}
		// The like count shown before the click plus one, e.g. "4" becomes "5", is what the label
		// must show after it.
		final String liked = String.valueOf(Integer.parseInt(shown(details, R.id.zan_num)) + 1);
		details.findViewById(R.id.zan_layout).performClick();
		waitUntil(() -> shown(details, R.id.zan_num).equals(liked));
		assertEquals("点赞成功！", ShadowToast.getTextOfLatestToast());
		// After the like, the low-level filter chosen last is still applied.
		assertEquals(level[2], reviews(details));
		details.findViewById(R.id.all).performClick();
		waitUntil(() -> reviews(details).equals(all));
	}

	@Test
	public void aWrittenReviewIsRefusedEmptyAndThenAppearsInTheList() throws Exception {
		AppTestSupport.logIn(app);
		ActivityController<GameDetailsActivity> controller = open(3, "三国卡牌");
		final GameDetailsActivity details = controller.get();
		details.findViewById(R.id.evaluate_text).performClick();
		waitUntil(() -> shown(details, R.id.good_value).length() > 0);
		details.findViewById(R.id.mytopublish).performClick();
		// Without the game installed, writing a review is refused with a toast.
		assertEquals("亲,下载后才能评论哦！", ShadowToast.getTextOfLatestToast());
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.sanguo";
		// With a package of that name installed in the shadow package manager, the same click
		// starts CommentActivity.
		shadowOf(app.getPackageManager()).installPackage(installed);
		details.findViewById(R.id.mytopublish).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("gameid", 0));

		final CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		comment.findViewById(R.id.confirm).performClick();
		// An empty review is refused and the screen stays open.
		assertEquals("评论内容不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(comment.isFinishing());
		// System.nanoTime makes the text unique, so it cannot match a review already stored on the
		// server.
		final String text = "名将好收集 " + System.nanoTime();
		((RatingBar) comment.findViewById(R.id.ratingBar1)).setRating(3);
		((EditText) comment.findViewById(R.id.publishreview_edit)).setText(text);
		comment.findViewById(R.id.confirm).performClick();
		waitUntil(comment::isFinishing);
		assertEquals("评论成功!", ShadowToast.getTextOfLatestToast());

		// back on the details, the review is listed under its level
		controller.pause().resume();
		// Resuming reloads the tab: the new review appears, and its 3-star rating counts under the
		// middle level.
		waitUntil(() -> reviews(details).equals(text + "\n") && texts(details).contains(text)
				&& shown(details, R.id.midle_value).equals("1"));
		details.findViewById(R.id.goodpublish).performClick();
		waitUntil(() -> reviews(details).isEmpty());
		details.findViewById(R.id.midlepublish).performClick();
		waitUntil(() -> reviews(details).equals(text + "\n"));
	}

	@Test
	public void relatedGamesOpenTheirDetails() throws Exception {
		final GameDetailsActivity details = open(1, "龙城霸业").get();
		details.findViewById(R.id.about_text).performClick();
		final ListView[] list = new ListView[1];
		waitUntil(() -> (list[0] = (ListView) details.findViewById(R.id.correlation_listview)) != null
				&& list[0].getChildCount() == 2);
		assertTrue(texts(details).contains("仙剑奇缘\n角色扮演\n"));
		assertTrue(texts(details).contains("三国卡牌\n卡牌策略\n"));
		clickRow(list[0], R.id.first_publish_name, "三国卡牌",
				R.id.first_publish_game_item);
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(GameDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("gameid", 0));
	}

	@Test
	public void leavingBeforeTheTabsAnswerCrashesNothing() throws Exception {
		List<Throwable> crashes = AppTestSupport.recordCrashes();
		AppTestSupport.stopServer();
		// the server's port takes the requests and answers none of them until it is closed
		ServerSocket silent = new ServerSocket(URI.create(HttpManager.Host).getPort());
		try {
			ActivityController<GameDetailsActivity> controller = Robolectric.buildActivity(GameDetailsActivity.class,
					new Intent(app, GameDetailsActivity.class).putExtra("gameid", 1)).setup();
			for (int tab : new int[]{R.id.gift_text, R.id.evaluate_text, R.id.about_text}) {
				controller.get().findViewById(tab).performClick();
				// Idling after each click lets each tab start its request before the next one is
				// chosen.
				shadowOf(Looper.getMainLooper()).idle();
			}
			controller.pause().stop().destroy();
			// Closing the socket makes the pending requests fail only after the screen has been
			// destroyed.
			silent.close();
			// the requests fail after the tabs are gone, and their 6 s timers run out
			AppTestSupport.settle();
			// Waits past the 6-second timers so their callbacks also run against the destroyed
			// screen.
			Thread.sleep(6500);
			AppTestSupport.settle();
		} finally {
			// Closes again in case an assertion failed before the close above; a second close has
			// no effect.
			silent.close();
		}
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void aRetryThatFailsClosesItsLoadingDialog() throws Exception {
		AppTestSupport.logIn(app);
		AppTestSupport.stopServer();
		final GameDetailsActivity details = Robolectric.buildActivity(GameDetailsActivity.class,
				new Intent(app, GameDetailsActivity.class).putExtra("gameid", 3)).setup().get();
		// Every tab is visited offline so each starts its own one-shot timer.
		for (int tab : new int[]{R.id.gift_text, R.id.evaluate_text, R.id.about_text}) {
			details.findViewById(tab).performClick();
			AppTestSupport.settle();
		}
		// past the one-shot timers, which show the no-network layers: each retry from one fails
		Thread.sleep(6500);
		AppTestSupport.settle();
		// Each pair is the tab to select and the view to tap for a retry; the first retries from
		// the header on the detail tab.
		int[][] retries = {{R.id.detail_text, R.id.game_details_top_head}, {R.id.detail_text, R.id.game_detial_nonet_layout},
				{R.id.about_text, R.id.about_nonet_layout}, {R.id.evaluate_text, R.id.goodpublish},
				{R.id.gift_text, R.id.gift_nonet_layout}};
		for (int[] retry : retries) {
			details.findViewById(retry[0]).performClick();
			details.findViewById(retry[1]).performClick();
			AppTestSupport.settle();
			// The resource name of the tapped view is the failure message, telling which retry
			// left its dialog open.
			assertFalse(app.getResources().getResourceEntryName(retry[1]), ShadowDialog.getLatestDialog().isShowing());
		}
		// the gifts come with the network back; a claim then fails
		AppTestSupport.startServer();
		// With the server back, selecting the header and then the gift layer's retry loads the
		// gift list.
		details.findViewById(R.id.game_details_top_head).performClick();
		details.findViewById(R.id.gift_nonet_layout).performClick();
		waitUntil(() -> texts(details).contains("新手礼包\n"));
		// The server is stopped again so the claim request that follows fails.
		AppTestSupport.stopServer();
		clickRow(((PullToRefreshListView) details.findViewById(R.id.gamedetail_gift_pull_refresh_list)).getRefreshableView(),
				R.id.gift_type, "新手礼包", R.id.get_btn);
		AppTestSupport.settle();
		// The loading dialog the claim opened must be closed after its failure settles.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void reviewsStayListedAfterAPullPastTheLastPage() throws Exception {
		AppTestSupport.logIn(app);
		ActivityController<GameDetailsActivity> controller = open(1, "龙城霸业");
		final GameDetailsActivity details = controller.get();
		details.findViewById(R.id.evaluate_text).performClick();
		final String all = "更新太大了。\n画面还行，有点肝。\n攻城很爽，兄弟们一起玩。\n";
		waitUntil(() -> reviews(details).equals(all));
		AppTestSupport.settle();
		// Pulling past the last page must leave the loaded reviews in place.
		pullPastTheEnd(details);
		// Pausing and resuming reloads the tab; the list must still hold the same three reviews.
		controller.pause().resume();
		AppTestSupport.settle();
		assertEquals(all, reviews(details));
		pullPastTheEnd(details);
		// A like after a second pull past the end must also leave the list unchanged.
		details.findViewById(R.id.zan_layout).performClick();
		waitUntil(() -> "点赞成功！".equals(ShadowToast.getTextOfLatestToast()));
		AppTestSupport.settle();
		assertEquals(all, reviews(details));
	}

	@Test
	public void aRecreatedDetailsScreenShowsOneTabAtATime() throws Exception {
		ActivityController<GameDetailsActivity> controller = open(1, "龙城霸业");
		controller.get().findViewById(R.id.gift_text).performClick();
		AppTestSupport.settle();
		// The screen is recreated after the gift tab was shown; choosing the about tab afterwards
		// must leave exactly one child of the content area visible.
		controller.recreate();
		controller.get().findViewById(R.id.about_text).performClick();
		AppTestSupport.settle();
		ViewGroup content = (ViewGroup) controller.get().findViewById(R.id.gamedetail_content3);
		int shown = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			shown += content.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(1, shown);
	}

	/** Pulls the reviews' list up once more than it has pages. */
	@SuppressWarnings("unchecked")
	private static void pullPastTheEnd(GameDetailsActivity details) throws Exception {
		PullToRefreshListView pull = (PullToRefreshListView) details.findViewById(R.id.evalute_pull_refresh_list);
		// The reviews' list uses the single-callback listener, unlike the search list, whose
		// two-way listener is read in the other test class.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(pull)).onRefresh(pull);
		// Advancing the main looper by 1200 ms lets the delayed handling run, which shows the
		// toast reporting no more data.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}
}
