package com.dorviria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: does the host's part (Android's; here Robolectric's) and no more. It starts
 * the replacement server, then launches the app from its launcher entry twice, as a user's taps
 * on its icon would: the first run shows the guide, the second goes to the main screen. It starts
 * each activity and service that the app asks for, and for each screen prints its visible texts
 * and writes a screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {
	private int shot;

	@Test
	public void launch() throws Exception {
		AppTestSupport.startServer();
		Application app = RuntimeEnvironment.getApplication();
		for (int run = 1; run <= 2; run++) {
			System.out.println("===== run " + run + " from the launcher =====");
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			while (intent != null) {
				intent = show(intent);
			}
		}
	}

	/** Starts one screen, lets it load, shows it, and answers with the screen it opens next. */
	private Intent show(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		Activity activity = controller.get();
		runFor(1500);
		startServices();
		System.out.println("----- " + type.getSimpleName() + " -----");
		System.out.print(AppTestSupport.texts(activity));
		screenshot(activity, type.getSimpleName());
		long end = System.currentTimeMillis() + 5000;
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			runFor(100);
		}
		if (activity.isFinishing()) {
			controller.pause().stop().destroy();
		}
		return next;
	}

	private void startServices() {
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends android.app.Service> type = Class.forName(service.getComponent().getClassName())
						.asSubclass(android.app.Service.class);
				Robolectric.buildService(type, service).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void runFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		AppTestSupport.waitUntil(() -> System.currentTimeMillis() >= end);
	}

	private void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", String.format("%02d-%s.png", ++shot, name));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("(screenshot: " + file + ")");
	}
}
