package com.dorviria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorviria.core.AESCode;
import com.dorviria.core.MD5;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.stubserver.StubServer;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** What the tests share: the replacement server, waiting on the main looper, a logged-in user. */
public class AppTestSupport {

	public static void startServer() throws Exception {
		StubServer.start();
	}

	/**
	 * Stops the replacement server, so that the app's requests fail as they do with no network.
	 * startServer() brings it back with the seed's state.
	 */
	public static void stopServer() throws Exception {
		Field field = StubServer.class.getDeclaredField("server");
		field.setAccessible(true);
		HttpServer server = (HttpServer) field.get(null);
		if (server != null) {
			server.stop(0);
			field.set(null, null);
		}
	}

	/** Collects, from now on, the uncaught exceptions of every thread (on a device each ends the app). */
	public static List<Throwable> recordCrashes() {
		final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		return crashes;
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Runs the main looper until no request of the xUtils stand-in is running and its callbacks have run. */
	public static void settle() throws Exception {
		Field field = HttpUtils.class.getDeclaredField("EXECUTOR");
		field.setAccessible(true);
		final ThreadPoolExecutor requests = (ThreadPoolExecutor) field.get(null);
		waitUntil(() -> requests.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** One request through the xUtils stand-in; the reply decrypted. */
	public static JSONObject call(String url, RequestParams params) throws Exception {
		return new JSONObject(AESCode.decrypt(send(url, params), "YOUR_AES_KEY", "YOUR_AES_IV"));
	}

	/** One request through the xUtils stand-in; the reply as it comes. */
	public static String send(String url, RequestParams params) throws Exception {
		final Object[] body = new Object[1];
		new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				body[0] = responseInfo.result;
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				body[0] = error;
			}
		});
		waitUntil(() -> body[0] != null);
		if (body[0] instanceof HttpException) {
			throw (HttpException) body[0];
		}
		return (String) body[0];
	}

	/**
	 * Registers a new user with password 123456 on the server and keeps the login where the app
	 * keeps it, as LoginActivity does. Returns the server's reply (User_ID, BoxToken).
	 */
	public static JSONObject logIn(Context context) throws Exception {
		String name = "t" + System.nanoTime() % 1000000000L;
		JSONObject reply = call(HttpManager.User, UserCenterHttpBiz.User(
				JointParams.Register(name, MD5.md5("123456"), "", context), context));
		PreferencesUtils.putString(context, "UserName", name);
		PreferencesUtils.putString(context, "BoxToken", reply.getString("BoxToken"));
		PreferencesUtils.putInt(context, "User_ID", reply.getInt("User_ID"));
		return reply;
	}

	/** The texts of the visible TextViews (buttons included) under the activity's window. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
