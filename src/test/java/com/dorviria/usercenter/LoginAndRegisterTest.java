/*
 * Robolectric tests that drive login, registration and logout through the app's own screens,
 * against a local server started before each test. Each step builds the next activity from the
 * intent the previous screen started, so the flow follows the app's real navigation. Input checks
 * that run before any request are asserted right after the click. Anything that waits on a server
 * reply goes through waitUntil. Results are read back from toasts, shared preferences, the local
 * user database and direct calls through the same HTTP layer the app uses.
 */
package com.dorviria.usercenter;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.logIn;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.aylgamebox.MyFrament;
import com.dorviria.core.DBUtilImpl;
import com.dorviria.core.MD5;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 登录, 注册 and 退出登录, from the user centre as a logged-out user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndRegisterTest {
	/**
	 * Application context shared by the preference, database and HTTP helpers; it is set again
	 * before every test.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		// Every test starts with a live server; the tests that need a failed network stop it
		// themselves.
		AppTestSupport.startServer();
		context = RuntimeEnvironment.getApplication();
	}

	/** A logged-out user's tap on 我的信息 opens the login; the login is kept and the account, not its password, remembered. */
	@Test
	public void loginFromTheUserCentreKeepsTheTokenAndRemembersTheAccount() throws Exception {
		// The name is read after logIn so the login screen can be expected to prefill it. Removing
		// only User_ID makes the user centre treat the user as logged out while the name stays
		// stored.
		logIn(context);
		String name = PreferencesUtils.getString(context, "UserName");
		PreferencesUtils.removeSetting(context, "User_ID");
		// A bare FragmentActivity hosts MyFrament, so the tab's entries can be clicked without the
		// app's main screen.
		FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFrament()).commit();
		// Runs the commit at once, so the fragment's views exist before my_info is looked up.
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.my_info).performClick();
		// getNextStartedActivity removes the intent from the queue; it is kept here so
		// LoginActivity is built exactly as the tap would launch it.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		final Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals(name, text(login, R.id.login_user));
		type(login, R.id.login_pwd, "123456");
		login.findViewById(R.id.login_btn).performClick();
		// The login screen finishes only after the server's reply, so the test waits instead of
		// asserting at once.
		waitUntil(() -> login.isFinishing());
		int id = PreferencesUtils.getInt(context, "User_ID");
		// A detail request with the stored id and token returning Status 1 shows the saved token
		// is one the server accepts.
		assertEquals(1, call(HttpManager.User, UserCenterHttpBiz.User(JointParams.UserDetail(1, id,
				PreferencesUtils.getString(context, "BoxToken")), context)).getInt("Status"));
		assertTrue(new DBUtilImpl(context).CheckUserInfoForName(name));

		// A fresh login screen with no extras must show the remembered name but an empty password,
		// and the PassWord preference must be empty too.
		Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(name, text(again, R.id.login_user));
		assertEquals("", text(again, R.id.login_pwd));
		assertEquals("", PreferencesUtils.getString(context, "PassWord"));
		// Opened with isChangePwd set, the screen must not fill in a password either.
		Activity changed = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("isChangePwd", true)).setup().get();
		assertEquals("", text(changed, R.id.login_pwd));
	}

	@Test
	public void loginRefusesABadNameAndAnEmptyPasswordAndShowsTheServersRefusal() throws Exception {
		// The first two checks fail before any request is sent, so their toasts are asserted
		// straight after each click.
		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Two characters, shorter than the 5-16 characters that the registration rule's message
		// names.
		type(login, R.id.login_user, "ab");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(context.getString(R.string.username_rule), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_user, "tester");
		type(login, R.id.login_pwd, "");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("请填密码!", ShadowToast.getTextOfLatestToast());

		// Only this attempt reaches the server; the refusal toast arrives asynchronously, and
		// afterwards the screen stays open and User_ID reads -1, the logged-out value.
		type(login, R.id.login_pwd, "wrong_1");
		login.findViewById(R.id.login_btn).performClick();
		waitUntil(() -> "登录失败：原因用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertEquals(-1, PreferencesUtils.getInt(context, "User_ID"));
	}

	/** 注册新账号 on the login screen: the new account is logged in and both screens close. */
	@Test
	public void registeringFromTheLoginScreenLogsTheNewAccountIn() throws Exception {
		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The register screen is built from the intent this button started.
		login.findViewById(R.id.to_register_btn).performClick();
		final Activity register = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		// Appending nanoTime modulo 10^9 makes a fresh name on each run, so the server does not
		// refuse it as taken. For example, 12345678901234 gives 678901234 and the name
		// "r678901234".
		String name = "r" + System.nanoTime() % 1000000000L;
		type(register, R.id.register_user, name);
		type(register, R.id.register_pwd, "pass_12");
		type(register, R.id.register_confirm_pwd, "pass_12");
		register.findViewById(R.id.register_btn).performClick();
		// Waiting for both screens shows that a successful registration closes the login screen as
		// well as itself.
		waitUntil(() -> register.isFinishing() && login.isFinishing());

		// A direct login with the MD5 of the same password yields the server's id for the new
		// account, which must equal the id the app stored.
		JSONObject again = call(HttpManager.User, UserCenterHttpBiz.User(
				JointParams.Login(name, MD5.md5("pass_12"), "", context), context));
		assertEquals(again.getInt("User_ID"), PreferencesUtils.getInt(context, "User_ID"));
		assertEquals(name, PreferencesUtils.getString(context, "UserName"));
		assertTrue(new DBUtilImpl(context).CheckUserInfoForName(name));
	}

	@Test
	public void registerChecksItsRulesAndShowsATakenName() throws Exception {
		Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each row holds name, password, confirmation and the expected toast, and each fails a
		// different local check, so no waiting is needed.
		String[][] cases = {
				{"ab", "pass_12", "pass_12", "账号提示：5-16位字符,支持字母、数字及\"_\"组合。"},
				{"player_9", "abc", "abc", "密码可以为数字，字母，下划线，6-16位!"},
				{"player_9", "pass_12", "", "请填确认密码!"},
				{"player_9", "pass_12", "pass_13", "两次输入密码不同!"}};
		// Each pass overwrites all three fields, so a case never inherits input from the one
		// before.
		for (String[] c : cases) {
			type(register, R.id.register_user, c[0]);
			type(register, R.id.register_pwd, c[1]);
			type(register, R.id.register_confirm_pwd, c[2]);
			register.findViewById(R.id.register_btn).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// The password is still "pass_12" from the last case; with name "tester" and a matching
		// confirmation every local check passes, and the server refuses the taken name.
		type(register, R.id.register_user, "tester");
		type(register, R.id.register_confirm_pwd, "pass_12");
		register.findViewById(R.id.register_btn).performClick();
		waitUntil(() -> "注册失败：原因该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(register.isFinishing());
	}

	/** 退出登录 in 个人信息 ends the login here and on the server; the My tab drops the account's badges. */
	@Test
	public void logoutFromUserInfoEndsTheLogin() throws Exception {
		// Logs in over HTTP and stores the id and token as the app would, so the tab starts out
		// logged in.
		JSONObject user = call(HttpManager.User, UserCenterHttpBiz.User(
				JointParams.Login("tester", MD5.md5("123456"), "", context), context));
		PreferencesUtils.putInt(context, "User_ID", user.getInt("User_ID"));
		PreferencesUtils.putString(context, "BoxToken", user.getString("BoxToken"));
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		final FragmentActivity main = host.get();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFrament()).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		// The badges appear only once the tab has loaded the account's data, so their showing
		// proves the tab saw a logged-in user before the logout.
		waitUntil(() -> main.findViewById(R.id.isMessage).isShown() && main.findViewById(R.id.mytask_num).isShown());
		// The host is stopped while the info screen is in front, so that its later restart runs
		// the tab's return path.
		host.pause().stop();

		final Activity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// Waits for the info page's content before pressing logout.
		waitUntil(() -> info.findViewById(R.id.userInfo_scroll).isShown());
		info.findViewById(R.id.outlogin_btn).performClick();
		waitUntil(() -> info.isFinishing());
		assertEquals(-1, PreferencesUtils.getInt(context, "User_ID"));
		// Bringing the host back lets the tab redraw for the now logged-out state checked below.
		host.restart().start().resume();
		assertEquals("登录/注册", ((TextView) main.findViewById(R.id.my_info)).getText().toString());
		assertFalse(main.findViewById(R.id.isMessage).isShown());
		assertFalse(main.findViewById(R.id.mytask_num).isShown());
		// The old id and token must now come back with this error number instead of a detail,
		// showing the login ended on the server as well.
		assertEquals("-2003", call(HttpManager.User, UserCenterHttpBiz.User(JointParams.UserDetail(1,
				user.getInt("User_ID"), user.getString("BoxToken")), context)).getString("Err_Num"));
	}

	/**
	 * Sets the text directly, without key events; the view must be an EditText or the cast throws.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Reads an EditText's current text, for example a field the screen prefilled.
	 */
	private static String text(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}
}
