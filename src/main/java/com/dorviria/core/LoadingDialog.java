/*
 * Tracks at most one dialog together with the context that owns it; both fields change only inside
 * runnables that run on the main thread.
 */
package com.dorviria.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dorviria.wy93sy.R;

/**
 * 全应用共用的一个“加载中”对话框：LoadingDialog.BulidDialog().showDialog(context) 显示，
 * dismiss() 关闭。各界面的 6 秒兜底在 Timer 线程里调用 dismiss()，数据到达时又会再调用一次，
 * 所以两个方法都转到主线程执行，关闭已关闭的对话框什么也不做。
 */
public class LoadingDialog {
	private static LoadingDialog instance;

	/**
	 * Tied to the main looper, so posts from the timer or from network threads run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Dialog dialog;
	private Context owner;

	private LoadingDialog() {
	}

	public static synchronized LoadingDialog BulidDialog() {
		if (instance == null) {
			instance = new LoadingDialog();
		}
		return instance;
	}

	/** 在 context 上显示；已在同一界面上显示时不再重复，换了界面就先关掉旧的 */
	public void showDialog(final Context context) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// The owner check is by identity: a repeat call from the same screen while the
				// dialog is showing is ignored.
				if (context == null || (dialog != null && dialog.isShowing() && owner == context)) {
					return;
				}
				close();
				// Checked after the old dialog is closed, so a finishing screen ends up with
				// nothing tracked.
				if (context instanceof Activity && ((Activity) context).isFinishing()) {
					return;
				}
				Dialog d = new Dialog(context, R.style.MyDialogStyle);
				d.setContentView(R.layout.loading_layout);
				d.setCanceledOnTouchOutside(false);
				ImageView image = (ImageView) d.findViewById(R.id.loading1);
				image.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading));
				try {
					d.show();
				} catch (WindowManager.BadTokenException e) {
					// 界面已经不在了
					return;
				}
				// Recorded only after show succeeds, so a failed show leaves nothing to close
				// later.
				dialog = d;
				owner = context;
			}
		});
	}

	/** 可在任意线程、任意次数调用 */
	public void dismiss() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}

	private void close() {
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// 所属界面已销毁，窗口已不在
			}
			// Cleared even if dismiss threw, so the dialog of a dead screen is dropped rather than
			// retried.
			dialog = null;
			owner = null;
		}
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}
}
