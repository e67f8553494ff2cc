/*
 * Follows the app from its launcher intent through the splash LoadingActivity, the guide pages and
 * MainActivity's start-up checks, against the local test server. Robolectric records started
 * activities without launching them. started() therefore drains those recorded intents, and the
 * test builds the next screen from the matching one. Other tests cover the update offer and stored
 * IP from MainActivity, the two-press back exit, the guide's page count when LoadingActivity.mlist
 * grows later, and an IP page that holds no address.
 */
package com.dorviria.wy93sy;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorviria.AppTestSupport;
import com.dorviria.aylgamebox.MainActivity;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;

/** The start from the launcher entry: splash, guide, the checks MainActivity makes at start, and leaving. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Application context, used for server calls, preferences and intents.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** Waits until the app starts an activity of the given type; the intent it was started with. */
	private static Intent started(final Activity from, final Class<?> type) throws Exception {
		// An array slot, because the lambda cannot assign a local variable.
		final Intent[] found = new Intent[1];
		waitUntil(() -> {
			// Drains every recorded intent on each poll and keeps the last one of the wanted type;
			// intents of other types are discarded.
			for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Builds the splash from the package's own launch intent, the same one the launcher uses.
	 */
	private Activity launch() {
		return Robolectric.buildActivity(LoadingActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	@Test
	public void firstRunShowsTheServersGuideAndLaterRunsGoStraightToTheMainScreen() throws Exception {
		// The guide's expected page count is the length of the server's FirstLoading ad list.
		int pages = call(HttpManager.Ads, UserCenterHttpBiz.Ads("FirstLoading", app)).getJSONArray("AdsList").length();
		final Activity loading = launch();
		Intent guide = started(loading, GuidesActivity.class);
		// the splash's timer thread finishes it just after it starts the guide
		waitUntil(() -> loading.isFinishing());

		final Activity guides = Robolectric.buildActivity(GuidesActivity.class, guide).setup().get();
		final ViewPager pager = (ViewPager) guides.findViewById(R.id.viewPagers);
		assertEquals(pages, pager.getAdapter().getCount());
		// There is one page indicator per page.
		assertEquals(pages, ((LinearLayout) guides.findViewById(R.id.layoutss)).getChildCount());
		// The first picture loads asynchronously, so the test waits for its drawable.
		waitUntil(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
		View open = guides.findViewById(R.id.open_boxs);
		// The open button is hidden until the last page is reached.
		assertFalse(open.isShown());
		pager.setCurrentItem(pages - 1);
		assertTrue(open.isShown());
		open.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(guides).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guides.isFinishing());

		// The first run has already passed, so a second launch goes straight to MainActivity.
		assertNotNull(started(launch(), MainActivity.class));
	}

	@Test
	public void startLooksUpTheIpAndOffersTheServersVersionWhenItIsNewer() throws Exception {
		// Read first, to compare against the extras MainActivity passes on.
		JSONObject init = call(HttpManager.Base, HomeHttpBiz.Base("Init", "", "", app));
		// an older install than the server's version (1.0)
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		Intent update = started(main, VersionActivity.class);
		assertEquals(init.getString("UpdateInfo"), update.getStringExtra("UpdateInfo"));
		assertEquals(HttpManager.Host + "/files/wy93sy.apk", update.getStringExtra("Url"));
		// The default given here is true, so a false result shows the extra was set to false.
		assertFalse(update.getBooleanExtra("IsForce", true));

		// Resolves the server's host to an address; MainActivity is expected to store that address
		// under IP.
		String ip = InetAddress.getByName(URI.create(HttpManager.Host).getHost()).getHostAddress();
		waitUntil(() -> ip.equals(PreferencesUtils.getString(app, "IP")));
	}

	@Test
	public void backTwiceLeavesTheApp() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back only shows the exit toast; the second finishes the activity.
		main.dispatchKeyEvent(back);
		assertEquals(app.getString(R.string.exit_app_wuyouwanbox), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void guideKeepsItsPagesWhenAPictureArrivesAfterItOpened() throws Exception {
		// mlist is static, and is filled with two pictures before the guide is built.
		LoadingActivity.mlist = new ArrayList<ImageView>();
		LoadingActivity.mlist.add(new ImageView(app));
		LoadingActivity.mlist.add(new ImageView(app));
		Activity guides = Robolectric.buildActivity(GuidesActivity.class).setup().get();
		// the splash's reply adds a third picture after the guide has opened
		LoadingActivity.mlist.add(new ImageView(app));
		ViewPager pager = (ViewPager) guides.findViewById(R.id.viewPagers);
		pager.setCurrentItem(1);
		// The adapter still counts 2 after the third picture is added, so page 1 is the last page
		// and shows the open button.
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(guides.findViewById(R.id.open_boxs).isShown());
	}

	@Test
	public void anIpReplyWithoutTheAddressIsLeftAside() throws Exception {
		// Built without setup, so no lifecycle runs; the private getIPUrl is called through
		// reflection.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		Method lookUp = MainActivity.class.getDeclaredMethod("getIPUrl", String.class);
		lookUp.setAccessible(true);
		// a page that holds no [address]
		lookUp.invoke(main, HttpManager.Host + "/files/tap.html");
		AppTestSupport.settle();
		assertEquals("", PreferencesUtils.getString(app, "IP"));
	}
}
