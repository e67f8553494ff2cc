/*
 * Robolectric tests of game downloads through the xUtils-based DownloadManager that
 * DownloadService keeps in a static field, against a stub server that serves the file stored in
 * APK. newStart clears that field by reflection before and after each test, so that
 * DownloadService.getDownloadManager builds a new manager on its next call, and tearDown removes
 * every download record with its file. Downloads are started from list rows, the details page and
 * an article; the tests then either step the main looper task by task with stepUntil, to catch a
 * download in a given state, or advance it 600 ms with poll, so the screens' pollers redraw.
 * Labels, progress and saved bytes are checked, and install registers a fake launcher activity so
 * that screens switch from installing to opening a game.
 */
package com.dorviria.usercenter;

import static com.dorviria.AppTestSupport.texts;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.adapter.FirstPublishAdapter;
import com.dorviria.adapter.LikenessAdapter;
import com.dorviria.aylgamebox.MainActivity;
import com.dorviria.entity.DownloadInfo;
import com.dorviria.home.OpenSeverListActivity;
import com.dorviria.home.GameDetailsActivity;
import com.dorviria.home.InformationActivity;
import com.dorviria.http.HttpManager;
import com.dorviria.wy93sy.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.http.HttpHandler.State;
import com.sylelin.testxutils.download.DownloadInfos;
import com.sylelin.testxutils.download.DownloadManager;
import com.sylelin.testxutils.download.DownloadRequestCallBack;
import com.sylelin.testxutils.download.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Downloads of games from the lists, the details page and an article, and the download manager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	/**
	 * The file the stub server sends for a download; saved files are compared with it, and one
	 * test renames it so that the server lacks it.
	 */
	private static final File APK = new File("stubs/com/dorviria/stubserver/files/game.apk");
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Context app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// Each test begins with a new manager, as at a fresh start of the app, before the login.
		newStart();
		AppTestSupport.logIn(app);
	}

	/** The app saves under /sdcard/xUtils: leave none of the test's files, nor those folders, on this machine. */
	@After
	public void tearDown() throws Exception {
		// Every record is removed from the manager and its saved file deleted; a file that is
		// already gone makes delete return false and nothing else.
		for (DownloadInfos infos : manager().getDownloadInfoList()) {
			manager().removeDownload(infos);
			new File(infos.getFileSavePath()).delete();
		}
		// the folders go only when empty
		new File("/sdcard/xUtils").delete();
		// Like the folder above, /sdcard is deleted only if nothing else is left in it.
		new File("/sdcard").delete();
		// Clears the manager again so the next test does not reuse this one.
		newStart();
	}

	/** As at a new start of the app: the one download manager reads its records again. */
	private static void newStart() throws Exception {
		// The private static field is cleared by reflection; the next manager() call then goes
		// through getDownloadManager with it empty.
		Field manager = DownloadService.class.getDeclaredField("DOWNLOAD_MANAGER");
		manager.setAccessible(true);
		manager.set(null, null);
	}

	private DownloadManager manager() {
		return DownloadService.getDownloadManager(app);
	}

	/** Runs the main looper's tasks one by one until the condition holds, so none after it runs. */
	private static void stepUntil(Callable<Boolean> condition) throws Exception {
		// Unlike waitUntil, this runs one main-looper task at a time, so a state such as LOADING
		// can be caught before a later task moves the download on; the deadline is 10 seconds.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// When the looper is idle, the download thread may still post results, so the loop
			// sleeps 5 ms instead of spinning.
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
		}
	}

	/** Lets the screens draw: their next frames, and their pollers of the download state (every 500 ms). */
	private static void poll() {
		// 600 ms is just over one 500 ms polling period, so each poller runs at least once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The child of the group whose holder shows the game. */
	private static View row(ViewGroup list, String name) {
		// Only rows that are laid out are searched; null means the game is not shown yet, so
		// callers wait for a non-null row.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView shown = (TextView) row.findViewById(R.id.first_publish_name);
			if (shown != null && shown.getText().toString().equals(name)) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void homeListDownloadsPausesResumesAndTheManagerInstallsOpensAndDeletes() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ViewGroup grid = (ViewGroup) main.findViewById(R.id.first_publish_gridview);
		waitUntil(() -> row(grid, "龙城霸业") != null);
		// The row's tag holds its view holder, whose views are then clicked and checked.
		FirstPublishAdapter.FirstHoldler holder = (FirstPublishAdapter.FirstHoldler) row(grid, "龙城霸业").getTag();

		holder.downloadBtn.performClick();
		// The toast appears at once on the click, before any byte arrives.
		assertEquals("游戏成功添加到下载池", ShadowToast.getTextOfLatestToast());
		final DownloadInfos info = manager().getDownloadInfoList().get(0);
		// The stub sends this small file at once, so the looper is stepped only until LOADING,
		// letting the pause land before the download completes.
		stepUntil(() -> info.getState() == State.LOADING);
		View stop = row(grid, "龙城霸业").findViewById(R.id.first_publish_stop);
		stop.performClick();
		// The pause takes effect at once: the state is CANCELLED right after the click.
		assertEquals(State.CANCELLED, info.getState());
		poll();
		assertEquals("继续", holder.download_state.getText().toString());
		// After a pause the row offers "继续" and hides its download button.
		assertEquals(View.GONE, holder.downloadBtn.getVisibility());

		// the replacement server sends this small file at once; a pause mid-way leaves a part of it
		File saved = new File(info.getFileSavePath());
		// Cutting the saved file to half its length leaves a part, as a pause mid-way would;
		// resuming must fill in the rest, which the byte comparison below checks.
		try (RandomAccessFile part = new RandomAccessFile(saved, "rw")) {
			part.setLength(APK.length() / 2);
		}
		// The same stop view resumes the paused download.
		stop.performClick();
		waitUntil(() -> info.getState() == State.SUCCESS);
		poll();
		assertEquals("安装", holder.download_state.getText().toString());
		assertEquals(100, holder.hotgame_ProgressBar.getProgress());
		// The file on disk must equal the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(saved.toPath()));

		// the download manager, from the main screen's download icon: the game is among the finished
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		// The loop above drained the intents started earlier, so the next one taken is the
		// manager's.
		main.findViewById(R.id.download).performClick();
		ActivityController<DownLoad_manage_Activity> manage = Robolectric.buildActivity(DownLoad_manage_Activity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// The manager opens on the unfinished tab, which must not list the finished game.
		assertFalse(texts(manage.get()).contains("龙城霸业"));
		manage.get().findViewById(R.id.downloaded).performClick();
		poll();
		// The finished tab lists the game with its finished state and its install and delete
		// buttons.
		assertTrue(texts(manage.get()).contains("龙城霸业\n下载完毕\n安装\n删除\n"));
		// click fails unless exactly one visible view shows the text.
		click(manage.get(), "安装");
		Intent install = shadowOf(manage.get()).getNextStartedActivity();
		// Installing is a VIEW intent on the saved file's URI with the package-archive MIME type.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(saved), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// once installed, the game opens from there
		ComponentName game = install("com.example.longcheng");
		// The pause and resume of the screen, and the poll after it, are what the test uses to
		// have the row redrawn after the install, so its button then reads "打开".
		manage.pause().resume();
		poll();
		click(manage.get(), "打开");
		// Opening must launch the activity that install registered for the package.
		assertEquals(game, shadowOf(manage.get()).getNextStartedActivity().getComponent());

		// Deleting must remove the row, the saved file and the manager's record.
		click(manage.get(), "删除");
		poll();
		assertFalse(texts(manage.get()).contains("龙城霸业"));
		assertFalse(saved.exists());
		assertTrue(manager().getDownloadInfoList().isEmpty());
	}

	@Test
	public void detailsDownloadThatFailsIsRetriedFromTheManager() throws Exception {
		final GameDetailsActivity details = Robolectric.buildActivity(GameDetailsActivity.class,
				new Intent(app, GameDetailsActivity.class).putExtra("gameid", 3)).setup().get();
		waitUntil(() -> texts(details).contains("下载游戏"));
		final DownloadInfos info;
		File away = new File(APK.getPath() + ".away");
		// Renaming the served file away makes the server lack it; the assert fails the test if the
		// rename did not happen.
		assertTrue(APK.renameTo(away));
		try {
			// for a while the server lacks the file
			details.findViewById(R.id.details_download_btn).performClick();
			info = manager().getDownloadInfoList().get(0);
			waitUntil(() -> info.getState() == State.FAILURE);
		} finally {
			// The finally block puts the file back even if the wait for FAILURE times out, so the
			// retry and later tests find it.
			assertTrue(away.renameTo(APK));
		}
		poll();
		TextView state = (TextView) details.findViewById(R.id.download_states);
		// A failed download shows "重试" on the details page.
		assertEquals("重试", state.getText().toString());

		Activity manage = Robolectric.buildActivity(DownLoad_manage_Activity.class,
				new Intent(app, DownLoad_manage_Activity.class)).setup().get();
		assertTrue(texts(manage).contains("三国卡牌\n下载失败\n重试\n删除\n"));
		// Kept to check, after the retry, that the finished download left the unfinished list.
		ListView unfinished = (ListView) manage.findViewById(R.id.downloaded_listview);
		click(manage, "重试");
		// The retry reuses the same record: the info taken before the failure reaches SUCCESS.
		waitUntil(() -> info.getState() == State.SUCCESS);
		poll();
		// the finished download leaves the list of unfinished ones, and is among the finished
		assertEquals(0, unfinished.getAdapter().getCount());
		manage.findViewById(R.id.downloaded).performClick();
		poll();
		assertTrue(texts(manage).contains("三国卡牌\n下载完毕\n安装\n"));
		assertEquals("安装", state.getText().toString());
		// Once finished, the details page's progress bar acts as the install button.
		details.findViewById(R.id.detail_game_ProgressBar).performClick();
		Intent install = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(info.getFileSavePath())), install.getData());
	}

	@Test
	public void similarGamesOfTheDetailsPauseFromTheirStateAndDownloadTheGameTheRowShows() throws Exception {
		final GameDetailsActivity details = Robolectric.buildActivity(GameDetailsActivity.class,
				new Intent(app, GameDetailsActivity.class).putExtra("gameid", 1)).setup().get();
		final GridView grid = (GridView) details.findViewById(R.id.likeness);
		// Both rows must be present, because the row of the first is later bound again to the last
		// game.
		waitUntil(() -> row(grid, "仙剑奇缘") != null && row(grid, "三国卡牌") != null);
		LikenessAdapter.FirstHoldler holder = (LikenessAdapter.FirstHoldler) row(grid, "仙剑奇缘").getTag();

		holder.downloadBtn.performClick();
		final DownloadInfos info = manager().getDownloadInfoList().get(0);
		assertEquals("仙剑奇缘", info.getFileName());
		stepUntil(() -> info.getState() == State.LOADING);
		// In the similar-games grid the state label itself pauses a running download, unlike the
		// home list's stop view.
		holder.download_state.performClick();
		assertEquals(State.CANCELLED, info.getState());
		poll();
		assertEquals("继续", holder.download_state.getText().toString());

		// a row that scrolls out is bound again to another game: its button downloads that one
		View reused = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, row(grid, "仙剑奇缘"), grid);
		String shown = ((TextView) reused.findViewById(R.id.first_publish_name)).getText().toString();
		reused.findViewById(R.id.first_publish_btn).performClick();
		List<DownloadInfos> all = manager().getDownloadInfoList();
		// A new download is appended at the end of the manager's list.
		final DownloadInfos other = all.get(all.size() - 1);
		assertEquals(shown, other.getFileName());
		// The download of the newly bound game must complete.
		waitUntil(() -> other.getState() == State.SUCCESS);
	}

	@Test
	public void articleGameCardDownloadsAndOpensTheGameOnceInstalled() throws Exception {
		final Activity article = Robolectric.buildActivity(InformationActivity.class, new Intent(app,
				InformationActivity.class).putExtra("Article_ID", 2).putExtra("Class_Name", "新闻")).setup().get();
		waitUntil(() -> texts(article).contains("三国卡牌\n"));
		article.findViewById(R.id.download_btn2).performClick();
		assertEquals("游戏成功添加到下载池", ShadowToast.getTextOfLatestToast());
		final DownloadInfos info = manager().getDownloadInfoList().get(0);
		// The record takes its package name from the article's card.
		assertEquals("com.example.sanguo", info.getPackageName());
		waitUntil(() -> info.getState() == State.SUCCESS);
		poll();
		TextView state = (TextView) article.findViewById(R.id.downLoad_game_state2);
		assertEquals("安装", state.getText().toString());
		// Once finished, the card hides its download button and shows "安装".
		assertEquals(View.GONE, article.findViewById(R.id.download_btn2).getVisibility());

		ComponentName game = install("com.example.sanguo");
		poll();
		// After the install, a poll flips the label to "打开".
		assertEquals("打开", state.getText().toString());
		// The progress bar then opens the game.
		article.findViewById(R.id.downLoad_game_ProgressBar1).performClick();
		assertEquals(game, shadowOf(article).getNextStartedActivity().getComponent());
	}

	@Test
	public void startDropsDownloadsLeftWaitingAndCountsTheRest() throws Exception {
		// an earlier run: one download finished, one added just before the app was closed
		String url = HttpManager.Host + "/files/game.apk";
		File done = new File(folder.getRoot(), "1sjzs.apk");
		File waiting = new File(folder.getRoot(), "2sjzs.apk");
		// Records a download and waits until it finishes, as a download completed in an earlier
		// run.
		manager().addNewDownload("", url, "com.example.longcheng", "龙城霸业", done.getPath(), true, true,
				new DownloadRequestCallBack());
		waitUntil(() -> manager().getDownloadInfoList().get(0).getState() == State.SUCCESS);
		manager().addNewDownload("", url, "com.example.sanguo", "三国卡牌", waiting.getPath(), true, true,
				new DownloadRequestCallBack());
		// Only the file's length is awaited, not its record's state, before the restart.
		for (long end = System.currentTimeMillis() + 10000; waiting.length() < APK.length(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		newStart();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// After the new start only the finished download is left; the other is dropped and its
		// file deleted.
		assertEquals(1, manager().getDownloadInfoList().size());
		assertEquals("龙城霸业", manager().getDownloadInfoList().get(0).getFileName());
		assertFalse(waiting.exists());
		// The main screen's download badge counts the one remaining download.
		assertEquals("1", ((TextView) main.findViewById(R.id.download_num)).getText().toString());
	}

	/** Recreated (a turn of the phone), the manager keeps one fragment a tab and shows only the tapped tab's. */
	@Test
	public void theManagerRecreatedKeepsOneFragmentATab() throws Exception {
		ActivityController<DownLoad_manage_Activity> manage = Robolectric.buildActivity(DownLoad_manage_Activity.class,
				new Intent(app, DownLoad_manage_Activity.class)).setup();
		// recreate destroys the activity and builds it again from saved state, as a turn of the
		// phone does.
		manage.recreate();
		manage.get().findViewById(R.id.downloaded).performClick();
		// Applies the tab switch before the fragments are counted.
		manage.get().getSupportFragmentManager().executePendingTransactions();
		List<Fragment> added = new ArrayList<Fragment>();
		List<Fragment> shown = new ArrayList<Fragment>();
		// getFragments can hold null slots; those are skipped.
		for (Fragment fragment : manage.get().getSupportFragmentManager().getFragments()) {
			if (fragment != null) {
				added.add(fragment);
			}
			if (fragment != null && fragment.isVisible()) {
				shown.add(fragment);
			}
		}
		// Exactly two fragments: the restored ones are not joined by new copies.
		assertEquals(2, added.size());
		assertEquals(1, shown.size());
		assertTrue(shown.get(0) instanceof DownloadedFrament);
	}

	/** Installs a game with a launcher entry, as its installer would. */
	private ComponentName install(String packageName) {
		// Registers an activity with a MAIN/LAUNCHER filter under the package, so a launcher
		// lookup for that package finds it.
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		ComponentName game = new ComponentName(packageName, packageName + ".Main");
		packages.addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(game, launcher);
		return game;
	}

	/** Clicks the visible view that shows the text. */
	private static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText with FIND_VIEWS_WITH_TEXT matches visible views whose text contains
		// the string, ignoring case; the assert guards against a second match.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, found.size());
		found.get(0).performClick();
	}

	/**
	 * Builds a game entry with only its name, package and gift flag, enough for an adapter to bind
	 * a row.
	 */
	private static DownloadInfo game(String name, String packageName, boolean gift) {
		DownloadInfo game = new DownloadInfo();
		game.setGameName(name);
		game.setPackageName(packageName);
		game.setIsGift(gift);
		return game;
	}

	@Test
	public void aRowBoundAgainShowsTheGiftAndButtonOfItsNewGame() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		// Makes com.example.installed appear as an installed package to the adapters.
		shadowOf(app.getPackageManager()).installPackage(installed);
		List<DownloadInfo> games = new ArrayList<DownloadInfo>();
		games.add(game("装好的", "com.example.installed", false));
		games.add(game("有礼包的", "com.example.none", true));
		GridView grid = new GridView(app);
		// The same checks run for both adapters that share the row layout.
		for (BaseAdapter adapter : new BaseAdapter[]{new FirstPublishAdapter(app, null, games), new LikenessAdapter(app, null, games)}) {
			// A new row for the installed game shows "打开".
			View row = adapter.getView(0, null, grid);
			assertEquals("打开", ((TextView) row.findViewById(R.id.first_publish_btn)).getText().toString());
			// The row reused for the gift game must show the gift badge and go back to "下载", so
			// nothing from the installed game carries over.
			row = adapter.getView(1, row, grid);
			assertEquals(View.VISIBLE, row.findViewById(R.id.gift_type_name).getVisibility());
			assertEquals("下载", ((TextView) row.findViewById(R.id.first_publish_btn)).getText().toString());
		}
	}

	@Test
	public void openServerRowsShowTheGamesType() throws Exception {
		Activity servers = Robolectric.buildActivity(OpenSeverListActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) servers.findViewById(R.id.openServer_list_pull_refresh_list))
				.getRefreshableView();
		// A one-element array lets the lambda hand the found row out.
		final View[] row = new View[1];
		waitUntil(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				View name = list.getChildAt(i).findViewById(R.id.sever_name);
				// Among the rows that are laid out, the last one showing this server's name is
				// kept.
				if (name != null && ((TextView) name).getText().toString().equals("魏国1服")) {
					row[0] = list.getChildAt(i);
				}
			}
			return row[0] != null;
		});
		assertEquals("三国卡牌", ((TextView) row[0].findViewById(R.id.severgame_name)).getText().toString());
		// Next to the game's name, the row shows the game's type as "卡牌策略".
		assertEquals("卡牌策略", ((TextView) row[0].findViewById(R.id.severgame_type_values)).getText().toString());
	}
}
