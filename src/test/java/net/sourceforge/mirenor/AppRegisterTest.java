/*
 * Asks Robolectric's shadow of the application which receivers match the refresh intent, asserts
 * that one of them is an AppRegister, and then sends that broadcast.
 */
package net.sourceforge.mirenor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WeChat's refresh broadcast reaches the registration receiver of the manifest, which runs on the WeChat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest {

	@Test
	public void weChatsRefreshBroadcastRunsTheRegistration() {
		Context app = RuntimeEnvironment.getApplication();
		Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).stream()
				.anyMatch(receiver -> receiver instanceof AppRegister));
		app.sendBroadcast(refresh);
		// The broadcast is delivered through the main looper, so idling the looper runs the
		// receiver before the test ends, and anything the receiver throws fails the test.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
