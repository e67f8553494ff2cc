/*
 * Drives the user-info screen and the edit screens it starts, against the local test server, which
 * each test starts before logging in. A test opens UserInfoActivity and clicks a row. It then
 * takes the intent the shadow recorded and builds the next activity from it by hand, because
 * Robolectric records a started activity without launching it. Outcomes are checked on screen and
 * also on the server through detail(), which reads the account independently of any screen. Server
 * replies arrive off the test thread, so steps wait with waitUntil or settle. The bind-phone
 * screen's controller is kept in a field so that tearDown can destroy it.
 */
package com.dorviria.usercenter;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.logIn;
import static com.dorviria.AppTestSupport.waitUntil;
import static com.dorviria.usercenter.UserCenterPagesTest.bindPhone;
import static com.dorviria.usercenter.UserCenterPagesTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.aylgamebox.MyFrament;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 个人信息 and its edits: 昵称, 性别, 绑定手机 and 密保问题, each opened from 个人信息. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoEditsTest {
	/**
	 * Application context from Robolectric, used to read preferences and string resources.
	 */
	private Context context;
	/**
	 * The login reply; its User_ID and BoxToken are passed to every direct server call the tests
	 * make.
	 */
	private JSONObject user;
	/**
	 * Set only by openBindPhone, so it stays null in tests that never open the bind screen, which
	 * is why tearDown checks it.
	 */
	private ActivityController<BindPhoneActivity> bindScreen;

	/**
	 * The server must be running before logIn, because logIn talks to it.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.startServer();
		context = RuntimeEnvironment.getApplication();
		user = logIn(context);
	}

	/** The bind screen goes, so that its code countdown draws into no later test. */
	@After
	public void tearDown() {
		// Runs the remaining lifecycle steps in Android's order of pause, stop and destroy.
		if (bindScreen != null) {
			bindScreen.pause().stop().destroy();
		}
	}

	/** The head of the user centre opens the account's details; the phone row leads on by the bound phone. */
	@Test
	public void userInfoFromTheUserCentreShowsTheAccount() throws Exception {
		// Binds a phone on the server first, so the phone row leads to AlertBindPhoneActivity
		// rather than to the bind screen that openBindPhone expects for an account with no phone.
		String phone = bindPhone(user.getInt("User_ID"), user.getString("BoxToken"));
		FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// MyFrament is hosted in a bare FragmentActivity, and executePendingTransactions applies
		// the commit at once so that the fragment's views can be found on the next line.
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFrament()).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.my_head_img).performClick();
		// getNextStartedActivity removes the recorded intent, so a later call returns only what is
		// started after this.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());

		// The info screen is built from that very intent, so any extras the fragment set reach it.
		final Activity info = Robolectric.buildActivity(UserInfoActivity.class, next).setup().get();
		// The scroll view only becomes visible after the load, so waiting on it stands for waiting
		// on the server reply.
		waitUntil(() -> info.findViewById(R.id.userInfo_scroll).isShown());
		assertEquals(PreferencesUtils.getString(context, "UserName"), text(info, R.id.account_text));
		assertEquals(phone, text(info, R.id.phone_text));
		// A fresh account shows the default gender label and no bound security question.
		assertEquals("纯爷们", text(info, R.id.sex_text));
		assertEquals("未绑定", text(info, R.id.bindquestion_text));
		info.findViewById(R.id.set_phone).performClick();
		next = shadowOf(info).getNextStartedActivity();
		assertEquals(AlertBindPhoneActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(phone, next.getStringExtra("phone"));
	}

	/**
	 * A token the server rejects makes the info screen finish itself and start LoginActivity.
	 */
	@Test
	public void anEndedLoginSendsUserInfoToTheLogin() throws Exception {
		// Overwrites the stored token with a value the server does not accept.
		PreferencesUtils.putString(context, "BoxToken", "ended");
		final Activity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		waitUntil(() -> info.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	/** An empty nickname is refused; a saved one shows when 个人信息 comes back. */
	@Test
	public void nicknameIsSavedAndShownInUserInfo() throws Exception {
		ActivityController<UserInfoActivity> info = open();
		info.get().findViewById(R.id.set_nickname).performClick();
		final Activity nick = Robolectric.buildActivity(SetNickNameActivity.class,
				shadowOf(info.get()).getNextStartedActivity()).setup().get();
		// Whitespace only counts as empty, so the refusal toast shows and no request is made.
		type(nick, R.id.nickname_edit, "  ");
		nick.findViewById(R.id.nickname_comfirm_btn).performClick();
		assertEquals("请输入昵称!", ShadowToast.getTextOfLatestToast());
		// The name contains an inner space. The final wait expects "小明", so the space must be gone
		// by the time the name is shown.
		type(nick, R.id.nickname_edit, "小 明");
		nick.findViewById(R.id.nickname_comfirm_btn).performClick();
		waitUntil(() -> nick.isFinishing());

		// Cycles the screen back to the foreground, as happens when the nickname screen closes.
		// The new name only appears after this, through the screen's reload.
		info.pause().stop().restart().resume();
		final TextView shown = (TextView) info.get().findViewById(R.id.nick_name_text);
		waitUntil(() -> "小明".equals(shown.getText().toString()));
	}

	/** The picked gender is saved and handed back to 个人信息 as its result. */
	@Test
	public void genderIsSavedAndHandedBackToUserInfo() throws Exception {
		ActivityController<UserInfoActivity> info = open();
		info.get().findViewById(R.id.set_sex).performClick();
		// The result-request record keeps the exact intent that was sent. receiveResult below
		// needs that intent to route the answer back.
		ShadowActivity.IntentForResult sent = shadowOf(info.get()).getNextStartedActivityForResult();
		final Activity sex = Robolectric.buildActivity(AlterSexActivity.class, sent.intent).setup().get();
		sex.findViewById(R.id.woman_layout).performClick();
		sex.findViewById(R.id.sex_confirm_btn).performClick();
		waitUntil(() -> sex.isFinishing());

		// Delivers the gender screen's result code and data to the info screen's onActivityResult,
		// as Android would on return.
		shadowOf(info.get()).receiveResult(sent.intent, shadowOf(sex).getResultCode(), shadowOf(sex).getResultIntent());
		assertEquals("萌妹子", text(info.get(), R.id.sex_text));
		// Choosing the woman row stores 2 as Sex on the server.
		assertEquals(2, detail().getInt("Sex"));
	}

	/** A gender that the server did not save is not handed back when the user cancels. */
	@Test
	public void aGenderNotSavedIsNotHandedBack() throws Exception {
		ActivityController<UserInfoActivity> info = open();
		info.get().findViewById(R.id.set_sex).performClick();
		final Activity sex = Robolectric.buildActivity(AlterSexActivity.class,
				shadowOf(info.get()).getNextStartedActivityForResult().intent).setup().get();
		// The server is stopped only after the gender screen is built, so just the save request
		// fails.
		AppTestSupport.stopServer();
		sex.findViewById(R.id.woman_layout).performClick();
		sex.findViewById(R.id.sex_confirm_btn).performClick();
		// Lets the failed save request finish before cancelling.
		AppTestSupport.settle();
		sex.findViewById(R.id.sex_cancle_btn).performClick();
		assertTrue(sex.isFinishing());
		// The cancel button finishes with RESULT_CANCELED, so no gender is handed back.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sex).getResultCode());
	}

	/** With no network 个人信息 offers a reload, whose failure closes the loading dialog; a birthday not saved is not shown. */
	@Test
	public void userInfoReloadAndBirthdayFailWithoutNetwork() throws Exception {
		// The server is down before the screen is built, so its first load fails.
		AppTestSupport.stopServer();
		final UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// Waits for the screen's isclose flag to turn true before touching the no-network layout.
		waitUntil(() -> (Boolean) field(info, "isclose"));
		AppTestSupport.settle();
		info.findViewById(R.id.usersInfo_nonet_layout).performClick();
		// The retry click shows a loading dialog at once; after settle the failed retry has
		// dismissed it.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AppTestSupport.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With the server back and a fresh login, the same no-network layout retries and this time
		// loads the account.
		AppTestSupport.startServer();
		logIn(context);
		info.findViewById(R.id.usersInfo_nonet_layout).performClick();
		waitUntil(() -> info.findViewById(R.id.userInfo_scroll).isShown());
		// Stopped again so that only the birthday save fails.
		AppTestSupport.stopServer();
		info.findViewById(R.id.set_birthday).performClick();
		ChangeBirthDialog dialog = (ChangeBirthDialog) ShadowDialog.getLatestDialog();
		dialog.setDate(1996, 2, 29);
		dialog.findViewById(R.id.confirm).performClick();
		AppTestSupport.settle();
		// The unsaved date is not written into the birthday row.
		assertEquals("", text(info, R.id.birthday_text));
	}

	/** A failed bind closes its loading dialog. */
	@Test
	public void aFailedBindClosesItsLoadingDialog() throws Exception {
		final Activity bind = openBindPhone();
		// The prefix plus eight digits of nanoTime gives an 11-digit number, for example 134 and
		// 12345678 give 13412345678. This varies per run, so the server has not already bound it.
		type(bind, R.id.input_phonenum, String.format("134%08d", System.nanoTime() % 100000000L));
		bind.findViewById(R.id.authcode_btn).performClick();
		// Requesting a code fills the screen's ncode field, and the test types that value back as
		// the code.
		waitUntil(() -> field(bind, "ncode") != null);
		type(bind, R.id.inputcode, (String) field(bind, "ncode"));
		// Stopping the server after the code arrives makes only the bind request fail.
		AppTestSupport.stopServer();
		bind.findViewById(R.id.bind_phone_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AppTestSupport.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** With no phone bound, 手机号 opens BindPhoneActivity type 1; the code sent to the number binds it. */
	@Test
	public void phoneIsBoundByTheCodeSentToIt() throws Exception {
		final Activity bind = openBindPhone();
		// Uses a different prefix from the other tests, 136 here, so that numbers from different
		// tests do not meet.
		String mobile = String.format("136%08d", System.nanoTime() % 100000000L);
		type(bind, R.id.input_phonenum, mobile);
		bind.findViewById(R.id.authcode_btn).performClick();
		waitUntil(() -> field(bind, "ncode") != null);
		type(bind, R.id.inputcode, (String) field(bind, "ncode"));
		bind.findViewById(R.id.bind_phone_btn).performClick();
		waitUntil(() -> bind.isFinishing());
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		// The server's account detail now holds the new number.
		assertEquals(mobile, detail().getString("Mobile"));
	}

	@Test
	public void bindPhoneRefusesABadNumberAMissingOrWrongCodeAndATakenNumber() throws Exception {
		final Activity bind = openBindPhone();
		// Ten digits, one short of a mobile number, so the code button refuses it with
		// phone_num_notallow.
		type(bind, R.id.input_phonenum, "1380000000");
		bind.findViewById(R.id.authcode_btn).performClick();
		assertEquals(context.getString(R.string.phone_num_notallow), ShadowToast.getTextOfLatestToast());
		// Binding with no code yet is refused with the fill-in toast.
		bind.findViewById(R.id.bind_phone_btn).performClick();
		assertEquals("请填写绑定信息", ShadowToast.getTextOfLatestToast());

		// The server reports this number as bound to another account, so no code is sent.
		type(bind, R.id.input_phonenum, "13800000001");
		bind.findViewById(R.id.authcode_btn).performClick();
		waitUntil(() -> "该手机号已绑定其他账号".equals(ShadowToast.getTextOfLatestToast()));
		String mobile = String.format("135%08d", System.nanoTime() % 100000000L);
		type(bind, R.id.input_phonenum, mobile);
		bind.findViewById(R.id.authcode_btn).performClick();
		waitUntil(() -> field(bind, "ncode") != null);
		// Appending a digit makes the typed code differ from ncode. The refusal toast is checked
		// right after the click, without waiting.
		type(bind, R.id.inputcode, field(bind, "ncode") + "0");
		bind.findViewById(R.id.bind_phone_btn).performClick();
		assertEquals(context.getString(R.string.phone_code_err), ShadowToast.getTextOfLatestToast());
		assertFalse(bind.isFinishing());
		// The account's Mobile is still empty on the server.
		assertEquals("", detail().getString("Mobile"));
	}

	/** A question is picked from the popup list; with an answer it is bound, and 个人信息 says so. */
	@Test
	public void securityQuestionIsPickedFromTheListAndBound() throws Exception {
		ActivityController<UserInfoActivity> info = open();
		info.get().findViewById(R.id.bind_quesition).performClick();
		final Activity question = Robolectric.buildActivity(BindQuesitionActivity.class,
				shadowOf(info.get()).getNextStartedActivity()).setup().get();
		// The first question, loaded from the server, fills the question text before the list is
		// opened.
		waitUntil(() -> "您的出生地是？".equals(text(question, R.id.bindquesition_text)));
		question.findViewById(R.id.bindquesition_text).performClick();
		// The popup is found through the application shadow's latest popup window; its list is the
		// first child of the content view.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("您小学的校名是？", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
		// Picks position 2 with id 2, the third of the four questions, and no item view.
		list.performItemClick(null, 2, 2);
		assertEquals("您小学的校名是？", text(question, R.id.bindquesition_text));
		// The screen's clickPsition field records the picked position.
		assertEquals(2, field(question, "clickPsition"));
		assertFalse(popup.isShowing());

		question.findViewById(R.id.confirm_alert_btn).performClick();
		// Confirming without an answer is refused by bindQuession_not_null.
		assertEquals(context.getString(R.string.bindQuession_not_null), ShadowToast.getTextOfLatestToast());
		type(question, R.id.biindanswer_edit, "第一小学");
		question.findViewById(R.id.confirm_alert_btn).performClick();
		waitUntil(() -> question.isFinishing());
		// Coming back to the info screen reloads it, and the row then reads 已绑定.
		info.pause().stop().restart().resume();
		waitUntil(() -> "已绑定".equals(text(info.get(), R.id.bindquestion_text)));
		// Once a question is bound, clicking the row starts no activity.
		info.get().findViewById(R.id.bind_quesition).performClick();
		assertNull(shadowOf(info.get()).getNextStartedActivity());
	}

	/** 个人信息, loaded. */
	private static ActivityController<UserInfoActivity> open() throws Exception {
		// setup runs create, start and resume. The controller is returned so that tests can cycle
		// the lifecycle later.
		final ActivityController<UserInfoActivity> info = Robolectric.buildActivity(UserInfoActivity.class).setup();
		waitUntil(() -> info.get().findViewById(R.id.userInfo_scroll).isShown());
		return info;
	}

	/**
	 * Opens the bind screen for an account with no phone bound.
	 */
	private Activity openBindPhone() throws Exception {
		Activity info = open().get();
		info.findViewById(R.id.set_phone).performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		// The type extra must be 1; 0 is the default used when the extra is absent.
		assertEquals(1, next.getIntExtra("type", 0));
		// Kept in bindScreen so that tearDown destroys this screen.
		bindScreen = Robolectric.buildActivity(BindPhoneActivity.class, next).setup();
		return bindScreen.get();
	}

	/**
	 * Asks the server for the account detail directly, with first argument 1 and the login's id
	 * and token, and returns its Detail object.
	 */
	private JSONObject detail() throws Exception {
		return call(HttpManager.User, UserCenterHttpBiz.User(JointParams.UserDetail(1, user.getInt("User_ID"),
				user.getString("BoxToken")), context)).getJSONObject("Detail");
	}

	/**
	 * Sets the text directly, so no key events or focus changes are involved.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
