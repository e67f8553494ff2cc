/*
 * Robolectric tests of the password change, the password reset by texted code, the birthday picker
 * and the task entry of the user centre, each against the stub server that setUp starts. logIn
 * stores a session in preferences that the screens read, and bindPhone and field are shared
 * helpers from UserCenterPagesTest. Results are checked both on screen, through toasts, finishing
 * and view state, and on the server, by logging in anew or reading the user's details directly
 * through the HTTP layer. The test that counts a code down destroys its screen at the end.
 */
package com.dorviria.usercenter;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.logIn;
import static com.dorviria.AppTestSupport.waitUntil;
import static com.dorviria.usercenter.UserCenterPagesTest.bindPhone;
import static com.dorviria.usercenter.UserCenterPagesTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.aylgamebox.MyFrament;
import com.dorviria.core.MD5;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.stubserver.StubServer;
import com.dorviria.wy93sy.R;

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

/** 修改密码, 忘记密码, 生日 and 我的任务, as UserInfoActivity and MyFrament start them. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndTaskTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startServer();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void changedPasswordLogsTheUserOutAndLogsInAgain() throws Exception {
		logIn(context);
		// The user name is read from preferences after logIn, so a fresh login with the new
		// password can be made at the end.
		String name = PreferencesUtils.getString(context, "UserName");
		// Built without extras: the screen takes the session from the preferences that logIn
		// wrote.
		final Activity alter = Robolectric.buildActivity(AlertPwdActivity.class).setup().get();
		((EditText) alter.findViewById(R.id.opwd_edit)).setText("123456");
		((EditText) alter.findViewById(R.id.npwd_edit)).setText("abc_7890");
		((EditText) alter.findViewById(R.id.cpwd_edit)).setText("abc_7890");
		alter.findViewById(R.id.confirm_alertpwd_btn).performClick();
		// The screen finishing is the sign that the change went through.
		waitUntil(() -> alter.isFinishing());

		Intent next = shadowOf(alter).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The login screen is told, through isChangePwd, that it was opened after a password
		// change.
		assertTrue(next.getBooleanExtra("isChangePwd", false));
		// The stored session is cleared to -1, the value the square tests use for a logged-out
		// user.
		assertEquals(-1, PreferencesUtils.getInt(context, "User_ID"));
		// Status 1 from a new login with the MD5 of the new password shows that the server stored
		// it.
		assertEquals(1, call(HttpManager.User, UserCenterHttpBiz.User(
				JointParams.Login(name, MD5.md5("abc_7890"), "", context), context)).getInt("Status"));
	}

	/** UserInfoActivity hands the bound phone on; the code texted to it, not in the reply, sets a new password. */
	@Test
	public void forgottenPasswordIsResetByTheCodeSentToTheBoundPhone() throws Exception {
		JSONObject user = logIn(context);
		String name = PreferencesUtils.getString(context, "UserName");
		// Binds a phone number to the user on the server and returns it, so the screen can be
		// opened with it as phoneNum.
		String phone = bindPhone(user.getInt("User_ID"), user.getString("BoxToken"));
		ActivityController<ForgetPwdActivity> screen = Robolectric.buildActivity(ForgetPwdActivity.class,
				new Intent().putExtra("phoneNum", phone)).setup();
		final FragmentActivity forget = screen.get();
		// The fragment tagged "PHONENUM" is the page whose private CodeMessage_ID is read below
		// through field.
		final Fragment page = forget.getSupportFragmentManager().findFragmentByTag("PHONENUM");
		assertEquals(phone, ((EditText) forget.findViewById(R.id.phonenum_edit)).getText().toString());
		assertEquals(name, ((EditText) forget.findViewById(R.id.editxt_userName)).getText().toString());

		// A direct send-code reply carries no "Code", so the test must take the code from the
		// stub's record of texts and not from any reply.
		assertFalse(call(HttpManager.User, UserCenterHttpBiz.User(UserCenterHttpBiz.SendCodeMessage(5, phone, -1, ""),
				context)).has("Code"));
		forget.findViewById(R.id.auth_code_btn).performClick();
		// CodeMessage_ID becomes positive once the page has handled the send reply; a submit
		// before then would go out without it.
		waitUntil(() -> (Integer) field(page, "CodeMessage_ID") > 0);
		((EditText) forget.findViewById(R.id.code_edit)).setText(StubServer.textedCode(phone) + "0");
		((EditText) forget.findViewById(R.id.newpwd_edit)).setText("new_pass1");
		((EditText) forget.findViewById(R.id.confirmpwd_edit)).setText("new_pass1");
		// The first submit uses the texted code with a "0" appended, which makes it wrong, and
		// must end in the wrong-code toast.
		forget.findViewById(R.id.confirm_findbyphone_btn).performClick();
		waitUntil(() -> "密码找回失败：原因验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) forget.findViewById(R.id.code_edit)).setText(StubServer.textedCode(phone));
		// The same form with the exact texted code must succeed and close the screen.
		forget.findViewById(R.id.confirm_findbyphone_btn).performClick();
		waitUntil(() -> forget.isFinishing());
		assertEquals(1, call(HttpManager.User, UserCenterHttpBiz.User(
				JointParams.Login(name, MD5.md5("new_pass1"), "", context), context)).getInt("Status"));
		// the screen goes, so that its code countdown draws into no later test
		screen.pause().stop().destroy();
	}

	/** With no network the password change fails: its loading dialog goes, the screen stays. */
	@Test
	public void aFailedPasswordResetClosesItsLoadingDialog() throws Exception {
		// Opened without a login; only the phone number comes in through the intent.
		final FragmentActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class,
				new Intent().putExtra("phoneNum", "13900000009")).setup().get();
		((EditText) forget.findViewById(R.id.editxt_userName)).setText("tester");
		((EditText) forget.findViewById(R.id.code_edit)).setText("123456");
		((EditText) forget.findViewById(R.id.newpwd_edit)).setText("new_pass1");
		((EditText) forget.findViewById(R.id.confirmpwd_edit)).setText("new_pass1");
		// The server is stopped only after the screen is built and filled in, so only the
		// submission meets the dead network.
		AppTestSupport.stopServer();
		forget.findViewById(R.id.confirm_findbyphone_btn).performClick();
		// The loading dialog is shown at once on the click, before any network result.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// settle lets the failing request finish and its callback run.
		AppTestSupport.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// On failure the screen stays open for another try.
		assertFalse(forget.isFinishing());
	}

	/** The day wheel follows the month; the picked day is shown and saved on the server. */
	@Test
	public void pickedBirthdayIsShownAndSaved() throws Exception {
		JSONObject user = logIn(context);
		final Activity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// The scroll view being shown is taken as the user's details having loaded.
		waitUntil(() -> info.findViewById(R.id.userInfo_scroll).isShown());
		info.findViewById(R.id.set_birthday).performClick();
		ChangeBirthDialog dialog = (ChangeBirthDialog) ShadowDialog.getLatestDialog();
		// February of 1995, a common year, limits the day wheel to 28; 1996 is a leap year, so 29
		// February can then be picked.
		dialog.setDate(1995, 2, 15);
		assertEquals(28, ((NumberPicker) dialog.findViewById(R.id.wv_birth_day)).getMaxValue());
		dialog.setDate(1996, 2, 29);
		dialog.findViewById(R.id.confirm).performClick();

		waitUntil(() -> "生日设置成功".equals(ShadowToast.getTextOfLatestToast()));
		// The date is shown as year-month-day without zero padding, as "1996-2-29".
		assertEquals("1996-2-29", ((TextView) info.findViewById(R.id.birthday_text)).getText().toString());
		// The birthday is read back from the server's user details, so the saved value is checked
		// as well as the shown one.
		assertEquals("1996-2-29", call(HttpManager.User, UserCenterHttpBiz.User(JointParams.UserDetail(1,
				user.getInt("User_ID"), user.getString("BoxToken")), context)).getJSONObject("Detail").getString("Birthday"));
	}

	@Test
	public void taskEntryOfTheUserCentreOpensTheTaskTabs() throws Exception {
		// The user-centre tab is mounted in a bare FragmentActivity, as the square tests do, so
		// that its task entry can be clicked.
		FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFrament()).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.my_task).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(My_TaskActivity.class.getName(), next.getComponent().getClassName());

		Activity tasks = Robolectric.buildActivity(My_TaskActivity.class, next).setup().get();
		// Tapping the game-task tab must show its underline and hide the everyday tab's.
		tasks.findViewById(R.id.game_task).performClick();
		assertTrue(tasks.findViewById(R.id.game_task_line).isShown());
		assertFalse(tasks.findViewById(R.id.everyday_task_line).isShown());
	}
}
