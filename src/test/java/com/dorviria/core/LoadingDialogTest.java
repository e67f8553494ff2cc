/*
 * Shows a LoadingDialog in a Robolectric activity and calls dismiss from a separate thread. The
 * dialog must close only once the main looper runs, a second dismiss must do no harm, and the
 * dialog must show again afterwards. Each step reaches the dialog through a fresh
 * LoadingDialog.BulidDialog() call.
 */
package com.dorviria.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

	/** 6 秒兜底在 Timer 线程里关对话框，数据到达时又关一次 */
	@Test
	public void dismissFromTimerThreadClosesOnMainThreadAndMayRepeat() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoadingDialog.BulidDialog().showDialog(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		Thread timer = new Thread(new Runnable() {
			@Override
			public void run() {
				LoadingDialog.BulidDialog().dismiss();
			}
		});
		timer.start();
		// join makes the timer thread's dismiss return before the check below, so a dialog that is
		// still showing proves the close was posted to the main thread rather than done in place.
		timer.join();
		// 还没轮到主线程
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		LoadingDialog.BulidDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		LoadingDialog.BulidDialog().showDialog(activity);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		LoadingDialog.BulidDialog().dismiss();
	}
}
