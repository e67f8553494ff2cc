/*
 * Drives the game tab's hot, type and light-game screens under Robolectric against the test
 * server. It checks what they list and which screen and game ID a tap opens. It also follows the
 * download button through to the server's DownNum count. Offline retries must close their loading
 * dialog, and screens closed early must not crash. Fragments are hosted in a bare FragmentActivity
 * and rows are read from the children a list has laid out, so checks wait for those rows first.
 */
package com.dorviria.game;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.texts;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.adapter.HotGameAdapter;
import com.dorviria.aylgamebox.GameFrament;
import com.dorviria.home.GameDetailsActivity;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.square.SmallGameActivity;
import com.dorviria.wy93sy.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sylelin.testxutils.download.DownloadInfos;
import com.sylelin.testxutils.download.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

/** The hot, light and type tabs of the game tab, opened as GameFrament and SmallGameActivity open them. */
@RunWith(RobolectricTestRunner.class)
public class GameTabsTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** The app saves its downloads under /sdcard/xUtils: leave none of the test's behind on this machine. */
	@After
	public void removeDownload() {
		// For each recorded download named 仙剑奇缘 the loop deletes the saved file, then each parent
		// folder in turn. It stops at the first delete that fails, normally the first folder that
		// still holds other files, and a null parent ends it at the root.
		for (DownloadInfos infos : DownloadService.getDownloadManager(app).getDownloadInfoList()) {
			for (File file = new File(infos.getFileSavePath()); infos.getFileName().equals("仙剑奇缘")
					&& file != null && file.delete(); file = file.getParentFile()) {
			}
		}
	}

	/** The row of the game in the list, once it is shown. */
	private static View row(ListView list, String name) {
		// Only children tagged with a HotGameAdapter.holdler are compared, so rows from any other
		// view are skipped; null means the game is not among the rows currently laid out.
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof HotGameAdapter.holdler
					&& ((HotGameAdapter.holdler) tag).gameName.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Reads DownNum straight from the server's GameDetailMain reply, so the count can be compared
	 * before and after a tap without going through any screen.
	 */
	private int downNum(int gameId) throws Exception {
		return call(HttpManager.UI, HomeHttpBiz.UI("GameDetailMain", -1, gameId, -1, "", app))
				.getJSONObject("GameDetail").getInt("DownNum");
	}

	@Test
	public void hotTabDownloadsAGameAndShowsItsStateAndOpensItsDetails() throws Exception {
		AppTestSupport.logIn(app);
		// The count is taken before the screen opens so the later wait can expect exactly one more
		// download.
		int before = downNum(2);
		final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GameFrament()).commit();
		// texts joins the shown texts one per line in view order, so this waits until the hot list
		// has drawn 仙剑奇缘 with its category, size, two descriptions and download button.
		waitUntil(() -> texts(host).contains("仙剑奇缘\n角色扮演\n0.01M\n御剑飞行，修仙问道\n仙侠题材的角色扮演游戏。\n下载\n"));
		final ListView list = ((PullToRefreshListView) host.findViewById(R.id.hot_pull_refresh_list)).getRefreshableView();
		final HotGameAdapter.holdler holder = (HotGameAdapter.holdler) row(list, "仙剑奇缘").getTag();

		// The tap must add the game to the download pool at once, as the toast shows, and must
		// also report the download to the server, which the DownNum wait checks.
		holder.downloadBtn.performClick();
		assertEquals("游戏成功添加到下载池", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> downNum(2) == before + 1);
		// the poller puts the state of the download where the button was: 安装 once it is done
		waitUntil(() -> {
			// Each round moves the main looper on by 500 ms so the screen's repeated polling of
			// the download can run; the check passes once the button is gone and the state text
			// shows 安装.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return holder.download_state.getVisibility() == View.VISIBLE && holder.downloadBtn.getVisibility() == View.GONE
					&& holder.download_state.getText().toString().equals("安装");
		});

		// Tapping the row itself, not its button, must open GameDetailsActivity with the game's
		// ID, 2 for 仙剑奇缘.
		row(list, "仙剑奇缘").performClick();
		Intent details = shadowOf(host).getNextStartedActivity();
		assertEquals(GameDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(2, details.getIntExtra("gameid", 0));
	}

	/** Each category shows its own image, told apart by its colour. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void typeTabListsTheCategoriesAndACategoryItsGames() throws Exception {
		final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GameFrament()).commit();
		// The type tab's switch exists only after the fragment has created its views, hence the
		// wait before the tap.
		waitUntil(() -> host.findViewById(R.id.typegame_text) != null);
		host.findViewById(R.id.typegame_text).performClick();
		waitUntil(() -> texts(host).contains("龙城霸业\n仙剑奇缘\n欢乐消消乐\n三国卡牌\n"));
		View row = null;
		final ListView list = (ListView) host.findViewById(R.id.Typegame_listview);
		final Set<Integer> colours = new HashSet<>();
		// The set is rebuilt on every round until three distinct centre-pixel colours appear,
		// meaning the category images have loaded; icons that are not BitmapDrawables add nothing.
		waitUntil(() -> {
			colours.clear();
			for (int i = 0; i < list.getChildCount(); i++) {
				Drawable icon = ((ImageView) list.getChildAt(i).findViewById(R.id.timely_image)).getDrawable();
				if (icon instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
					colours.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
				}
			}
			return colours.size() == 3;
		});
		// Each category row holds a grid of its games. The row whose first game is 龙城霸业 is kept
		// for the image tap below, and tapping its second game must open the details of game 2.
		for (int i = 0; i < list.getChildCount(); i++) {
			GridView games = (GridView) list.getChildAt(i).findViewById(R.id.recommend_game_gridview);
			if (((TextView) games.getChildAt(0)).getText().toString().equals("龙城霸业")) {
				row = list.getChildAt(i);
				games.getChildAt(1).performClick();
			}
		}
		Intent details = shadowOf(host).getNextStartedActivity();
		assertEquals(GameDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(2, details.getIntExtra("gameid", 0));

		row.findViewById(R.id.timely_image).performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(GameTypeListActivity.class.getName(), intent.getComponent().getClassName());
		// The intent the type tab started is replayed into a real GameTypeListActivity, so the
		// category screen loads with exactly the extras it was sent.
		final GameTypeListActivity games = Robolectric.buildActivity(GameTypeListActivity.class, intent).setup().get();
		// The screen begins with its back button and the category name, and lists only that
		// category's games, so 三国卡牌 from another category must be absent.
		waitUntil(() -> texts(games).startsWith("返回\n角色扮演\n") && texts(games).contains("龙城霸业\n角色扮演\n礼包\n4.5分\n")
				&& texts(games).contains("仙剑奇缘\n角色扮演\n"));
		assertFalse(texts(games).contains("三国卡牌"));
		PullToRefreshListView pull = (PullToRefreshListView) games.findViewById(R.id.role_pull_refresh_list);
		for (int i = 0; i < pull.getRefreshableView().getChildCount(); i++) {
			View shown = pull.getRefreshableView().getChildAt(i).findViewById(R.id.first_publish_name);
			if (shown != null && ((TextView) shown).getText().toString().equals("仙剑奇缘")) {
				pull.getRefreshableView().getChildAt(i).findViewById(R.id.first_publish_game_item).performClick();
			}
		}
		assertEquals(2, shadowOf(games).getNextStartedActivity().getIntExtra("gameid", 0));

		// a finger pulls the list up from its end: the two games are all there is
		for (float[] at : new float[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 380},
				{MotionEvent.ACTION_MOVE, 370}, {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_UP, 0}}) {
			// MotionEvent.obtain takes down time, event time, action, x, y and meta state; x stays
			// at 100 while y falls from 400 to 0, an upward drag.
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) at[0], 100, at[1], 0));
		}
		// 1300 ms of looper time outlasts the 1.2 s named in the pull test below, after which the
		// screen must toast that there is no more data.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lightGamesOpenTheirPageInAWebView() throws Exception {
		final SmallGameActivity small = Robolectric.buildActivity(SmallGameActivity.class,
				new Intent(app, SmallGameActivity.class)).setup().get();
		// The list loads asynchronously, so the wait runs until 点点乐 and its description are shown
		// before its open button is searched for.
		waitUntil(() -> texts(small).contains("点点乐\n十秒内点得越多越好\n"));
		ListView list = ((PullToRefreshListView) small.findViewById(R.id.game_lightPull_refresh_list)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewById(R.id.lightgame_name);
			if (name != null && ((TextView) name).getText().toString().equals("点点乐")) {
				list.getChildAt(i).findViewById(R.id.openlight_btn).performClick();
			}
		}
		Intent intent = shadowOf(small).getNextStartedActivity();
		assertEquals(LightGameActivity.class.getName(), intent.getComponent().getClassName());
		// The URL is taken from the started intent, so the WebView check and the direct fetch
		// below test the same address.
		String url = intent.getStringExtra("Url");
		LightGameActivity game = Robolectric.buildActivity(LightGameActivity.class, intent).setup().get();
		assertTrue(texts(game).contains("点点乐"));
		assertEquals(url, shadowOf((WebView) game.findViewById(R.id.lightgame_webview)).getLastLoadedUrl());

		// Fetching the address directly checks that it serves an HTML page titled 点点乐, not only
		// that the WebView was told to load it.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertTrue(page.getContentType().startsWith("text/html"));
		// With \A as the delimiter, Scanner returns the whole response body as a single token.
		assertTrue(new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("<title>点点乐</title>"));
	}

	/** Waits for the no-network background of the screen's 6 s timer, taps it and lets the retry fail. */
	private static void retryOffline(final View nonet) throws Exception {
		// A background on the no-network view marks the first load as failed, which is the point
		// where the retry tap becomes meaningful.
		waitUntil(() -> nonet.getBackground() != null);
		nonet.performClick();
		// The retry must show the loading dialog at once, and once the failing reply has settled
		// the dialog must be closed again.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AppTestSupport.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void typeTabRetriedOfflineClosesItsLoadingDialog() throws Exception {
		// With the server stopped, every request the screen makes fails, which drives it into its
		// no-network state.
		AppTestSupport.stopServer();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TypeGameFragment()).commit();
		// executePendingTransactions attaches the fragment immediately, so its views can be found
		// on the next line.
		host.getSupportFragmentManager().executePendingTransactions();
		retryOffline(host.findViewById(R.id.type_nonet_layout));
	}

	/** The type tab closed before its failed reply and its 6 s timer: neither reaches it. */
	@Test
	public void typeTabClosedBeforeItsReplyAndTimerLeavesNoCrash() throws Exception {
		AppTestSupport.stopServer();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		TypeGameFragment tab = new TypeGameFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		// The fragment is removed while its request and timer are still pending; the test passes
		// if the failed reply and the 6.5 s sleep, which outlasts the 6 s timer, raise nothing.
		host.getSupportFragmentManager().beginTransaction().remove(tab).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		AppTestSupport.settle();
		Thread.sleep(6500);
		AppTestSupport.settle();
	}

	@Test
	public void categoryRetriedOfflineClosesItsLoadingDialog() throws Exception {
		AppTestSupport.stopServer();
		GameTypeListActivity games = Robolectric.buildActivity(GameTypeListActivity.class,
				new Intent(app, GameTypeListActivity.class).putExtra("ID", 1).putExtra("Name", "角色扮演")).setup().get();
		retryOffline(games.findViewById(R.id.gesture_nonet_layout));
	}

	/** A category left within the 1.2 s of a pull-down has nothing of it left to run. */
	@Test
	public void categoryLeftDuringAPullLeavesNoCrash() throws Exception {
		ActivityController<GameTypeListActivity> games = Robolectric.buildActivity(GameTypeListActivity.class,
				new Intent(app, GameTypeListActivity.class).putExtra("ID", 1).putExtra("Name", "角色扮演")).setup();
		// The first load settles before the drag so the pull acts on a filled list.
		AppTestSupport.settle();
		PullToRefreshListView pull = (PullToRefreshListView) games.get().findViewById(R.id.role_pull_refresh_list);
		// Here y rises from 0 to 400 at x 100, a downward drag that starts a pull-down refresh.
		for (float[] at : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 20},
				{MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) at[0], 100, at[1], 0));
		}
		// The activity is destroyed inside the refresh's delay; idling 1300 ms afterwards runs
		// whatever was still posted, and the test fails if any of it throws.
		games.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
	}

	/** Recreated (turned), the light-game screen shows its restored list alone. */
	@Test
	public void lightGameScreenRecreatedKeepsOneList() throws Exception {
		ActivityController<SmallGameActivity> small = Robolectric.buildActivity(SmallGameActivity.class,
				new Intent(app, SmallGameActivity.class)).setup();
		AppTestSupport.settle();
		// recreate rebuilds the activity the way a rotation does, passing it the saved state.
		small.recreate();
		AppTestSupport.settle();
		// A single child in smallGameContent shows that the restored list was not joined by a
		// second one.
		assertEquals(1, ((ViewGroup) small.get().findViewById(R.id.smallGameContent)).getChildCount());
	}
}
