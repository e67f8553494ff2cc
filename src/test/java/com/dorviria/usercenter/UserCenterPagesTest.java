package com.dorviria.usercenter;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.logIn;
import static com.dorviria.AppTestSupport.texts;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.core.MD5;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** 关于我们, 消息详情, 我的游戏 and 变更绑定手机, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterPagesTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startServer();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aboutShowsTheVersionAndTheServersText() throws Exception {
		final Activity about = Robolectric.buildActivity(AboutActivity.class, new Intent()).setup().get();
		waitUntil(() -> texts(about).contains("游戏中心为玩家提供"));
		assertTrue(texts(about).contains("当前版本：1.0"));
	}

	@Test
	public void aMessageTappedInTheListOpensItsText() throws Exception {
		logIn(context);
		final MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) messages.findViewById(R.id.all_message_pull_refresh_list))
				.getRefreshableView();
		waitUntil(() -> row(list, "欢迎来到游戏中心！") != null);
		row(list, "欢迎来到游戏中心！").findViewById(R.id.message_item).performClick();
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(messages).getNextStartedActivity()) != null);

		Activity detail = Robolectric.buildActivity(UserSysMsgDetailActivity.class, next[0]).setup().get();
		assertEquals("欢迎来到游戏中心！", ((TextView) detail.findViewById(R.id.messagedelit_content)).getText().toString());
	}

	/** tester has two games; the first row (the latest) opens its own game, not the row drawn last. */
	@Test
	public void myGamesListsTheAccountsGamesAndARowOpensItsGame() throws Exception {
		JSONObject login = call(HttpManager.User, UserCenterHttpBiz.User(
				JointParams.Login("tester", MD5.md5("123456"), "", context), context));
		PreferencesUtils.putInt(context, "User_ID", login.getInt("User_ID"));
		PreferencesUtils.putString(context, "BoxToken", login.getString("BoxToken"));
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.xiaoxiao";
		launcher.activityInfo.name = "com.example.xiaoxiao.Main";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.xiaoxiao"), launcher);

		final Activity games = Robolectric.buildActivity(MygameActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) games.findViewById(R.id.mygame_pull_refresh_list))
				.getRefreshableView();
		waitUntil(() -> row(list, "欢乐消消乐") != null && row(list, "龙城霸业") != null);
		row(list, "欢乐消消乐").performClick();
		assertEquals("com.example.xiaoxiao", shadowOf(games).getNextStartedActivity().getComponent().getPackageName());
	}

	/** The bound phone is checked by a code first; BindPhoneActivity then changes it to a new one. */
	@Test
	public void boundPhoneChangesAfterItsCodeAndTheNewOnesCode() throws Exception {
		JSONObject user = logIn(context);
		int id = user.getInt("User_ID");
		String token = user.getString("BoxToken");
		String old = bindPhone(id, token);
		final Activity check = Robolectric.buildActivity(AlertBindPhoneActivity.class,
				new Intent().putExtra("phone", old)).setup().get();
		check.findViewById(R.id.authcode_btn).performClick();
		waitUntil(() -> field(check, "code") != null);
		((EditText) check.findViewById(R.id.alertinput)).setText((String) field(check, "code"));
		check.findViewById(R.id.alert_phone).performClick();
		Intent next = shadowOf(check).getNextStartedActivity();
		assertEquals(2, next.getIntExtra("type", 0));

		final Activity bind = Robolectric.buildActivity(BindPhoneActivity.class, next).setup().get();
		String mobile = String.format("137%08d", System.nanoTime() % 100000000L);
		((EditText) bind.findViewById(R.id.input_phonenum)).setText(mobile);
		bind.findViewById(R.id.authcode_btn).performClick();
		waitUntil(() -> field(bind, "ncode") != null);
		((EditText) bind.findViewById(R.id.inputcode)).setText((String) field(bind, "ncode"));
		bind.findViewById(R.id.bind_phone_btn).performClick();
		waitUntil(() -> bind.isFinishing());
		assertEquals(mobile, call(HttpManager.User, UserCenterHttpBiz.User(JointParams.UserDetail(1, id, token), context))
				.getJSONObject("Detail").getString("Mobile"));
	}

	/** Binds a new phone number to the user on the server, as BindPhoneActivity does. */
	static String bindPhone(int id, String token) throws Exception {
		String mobile = String.format("139%08d", System.nanoTime() % 100000000L);
		JSONObject sent = call(HttpManager.User, UserCenterHttpBiz.User(UserCenterHttpBiz.SendCodeMessage(2, mobile, id, token), null));
		call(HttpManager.User, UserCenterHttpBiz.User(JointParams.BindMobile("Bind", id, mobile,
				sent.getInt("CodeMessage_ID"), sent.getString("Code"), "", -1, "", token), null));
		return mobile;
	}

	/** A screen's private field, such as the SMS code a user would read on the phone. */
	static Object field(Object screen, String name) throws Exception {
		Field field = screen.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	/** The list row whose text views hold text, or null. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (holds(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static boolean holds(View view, String text) {
		if (view instanceof TextView) {
			return text.equals(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (holds(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
