/*
 * Shows an update dialog with HTML release notes from the intent, a download button, and, unless
 * the update is forced, a close button. Pressing update clears cached data, databases and shared
 * preferences, then downloadAPK streams the file on a background thread into the app's files
 * directory. The thread writes the shared fields length and wanchengdu. A Timer posts message 1
 * every second so the main-thread handler can redraw progress from those fields. The thread posts
 * message 2 on completion, which launches the package installer, and message 3 on failure, which
 * restores the button. isDownLoading chooses which views message 1 shows.
 */
package com.dorviria.wy93sy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorviria.core.ACache;
import com.dorviria.http.HttpBizBase;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.DataCleanManager;
import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

public class VersionActivity extends Activity{
	private TextView tvVersion;
	private WebView webView;
	private boolean IsForce;
    private ACache mCache;
	private String url;
	private Intent intent;
	private Button update_btn;
	private ImageView close_btn;
	private TextView update_state;
	/**
	 * Total bytes as reported by the connection; the progress percentage divides by it.
	 */
	private int length;
	/**
	 * Bytes written so far; the download thread updates it and the handler reads it.
	 */
	private int wanchengdu;
	private boolean isDownLoading = false;
	private ProgressBar update_ProgressBar;
	private String savePath;
	private Timer timer;
	/**
	 * Built from HttpBizBase.sID and uID; the same name is used when writing the file and when
	 * handing it to the installer.
	 */
	public static final String APK_NAME =
	 "93sy"+HttpBizBase.sID+"_"+HttpBizBase.uID+".apk";
	/**
	 * Runs on the Timer's thread, so it only posts a message and leaves all view changes to the
	 * handler.
	 */
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
		}
	};
	/**
	 * Created while the activity is constructed, so it binds to the main looper and may touch
	 * views.
	 */
	private Handler handler = new Handler(Looper.myLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 更新
				if (isDownLoading) {
					update_ProgressBar.setVisibility(View.VISIBLE);
					update_btn.setVisibility(View.GONE);
					update_state.setVisibility(View.VISIBLE);
				} else {
					update_state.setVisibility(View.GONE);
					update_ProgressBar.setVisibility(View.GONE);
					update_btn.setVisibility(View.VISIBLE);
				}
			 	// Example: 5,120,000 of 10,240,000 bytes gives 100 * 0.5 = 50, shown as "50%".
			 	int progress = (int) (100 * ((double) wanchengdu/ length));
				update_ProgressBar.setProgress(progress);
				update_ProgressBar.setMax(100);
				update_state.setText(progress+"%");
				LogUtil.d("wanchengdu: "+wanchengdu + "下载进度:"+progress+"%");
				break;
			case 2:// 完成
				// Stops the once-per-second refresh so message 1 no longer redraws after
				// completion.
				if (timer != null) {
					timer.cancel();
				}
				int progress_end = (int) (100 * ((double) wanchengdu/ length));
				update_ProgressBar.setProgress(progress_end);
				update_ProgressBar.setMax(100);
				update_state.setText("安装");

				// savePath ends with "/", so this names the file the download thread wrote inside
				// the files directory.
				File file = new File(savePath + APK_NAME);
				Uri data = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(data, "application/vnd.android.package-archive");

				startActivity(intent);
				break;
			case 3:// 失败
				isDownLoading = false;
				update_state.setVisibility(View.GONE);
				update_ProgressBar.setVisibility(View.GONE);
				update_btn.setVisibility(View.VISIBLE);
				Util.showToast(VersionActivity.this, getString(R.string.netErr));
				break;
			default:
				break;
			}
		}
	};
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.update_btn:
				try {
					// Stored data is cleared before the download starts, whether or not the
					// download later succeeds.
					cleanAcache();
					isDownLoading = true;
					// Returns at once; failures inside the thread arrive later as message 3, so
					// this catch only sees exceptions thrown before the thread starts.
					downloadAPK(url, savePath);
					update_ProgressBar.setVisibility(View.VISIBLE);
					update_btn.setVisibility(View.GONE);
					update_state.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Util.showToast(VersionActivity.this, "下载地址不存在");
				}
				break;
			case R.id.update_ProgressBar:
				// Once progress reads 100%, tapping the bar opens the installer again, for example
				// after it was dismissed.
				if ((int) (100 * ((double) wanchengdu / length)) == 100) {
					File file = new File(savePath + APK_NAME);
					Uri data = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(data,"application/vnd.android.package-archive");

					startActivity(intent);
				}
				break;
			case R.id.close_btn:
				finish();
				break;
			default:
				break;
			}
		}
	};
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		// Tapping outside the dialog-styled window does not close it.
		setFinishOnTouchOutside(false);
		PushAgent.getInstance(this).onAppStart();
		mCache = ACache.get(this);
		savePath = getFilesDir().getPath() + "/";
		initViews();
		initEnvent();
		// intent is assigned in initViews, so initViews must run before this line.
		String UpdateInfo = intent.getStringExtra("UpdateInfo");
		String version = "1.014";
		tvVersion.setText(version);

		url = intent.getStringExtra("Url");
		IsForce = intent.getBooleanExtra("IsForce",false);

		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setSupportZoom(false);
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBlockNetworkLoads(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Renders the release-notes HTML string directly, with no base URL.
		webView.loadDataWithBaseURL(null,UpdateInfo, "text/html", "UTF-8", null);//加载自定义样式
		//设置不允许关闭，必须更新
		if (IsForce) {
			close_btn.setVisibility(View.GONE);
		}
	}
	protected void initViews() {
		intent = this.getIntent();
		update_btn = (Button) findViewById(R.id.update_btn);
		webView = (WebView) findViewById(R.id.update_vesion);
		close_btn = (ImageView) findViewById(R.id.close_btn);
		update_ProgressBar = (ProgressBar) findViewById(R.id.update_ProgressBar);
		update_state = (TextView) findViewById(R.id.update_state);
		tvVersion = (TextView) findViewById(R.id.version_text);
	}
	protected void initEnvent() {
		update_btn.setOnClickListener(listener);
		close_btn.setOnClickListener(listener);
		update_ProgressBar.setOnClickListener(listener);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	// 下载apk
	private void downloadAPK(final String downloadUrl, final String savePath) {
		new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
					conn.connect();
					length = conn.getContentLength();
					wanchengdu = 0;

					// A TimerTask can be scheduled only once, so the timer is created and started
					// only on the first download.
					if (timer == null) {
						timer = new Timer();
						timer.schedule(task, 0, 1000);
					}
					File dir = new File(savePath);
					if (!dir.exists()) {
						dir.mkdir();
					}
					is = conn.getInputStream();
				
					fos = new FileOutputStream(new File(dir, APK_NAME));
					byte[] buff = new byte[1024 * 10];
					int hasRead = -1;

					// read returns -1 at end of stream, which ends the loop; each chunk adds its
					// size to wanchengdu for the handler.
					while ((hasRead = is.read(buff)) > 0) {
						fos.write(buff, 0, hasRead);
						wanchengdu = wanchengdu + hasRead;
					}
					// 安装程序要能读到私有目录里的安装包
					new File(dir, APK_NAME).setReadable(true, false);
					sleep(100);
					// 安装应用
					handler.sendEmptyMessage(2);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Streams are closed before the connection is dropped; a close failure is only
					// logged.
					try {
						if (fos != null) {
							fos.close();
						}
						if (is != null) {
							is.close();
						}
						if (conn != null) {
							conn.disconnect();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A forced update ignores the back key, but true is returned either way so the key never
		// reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!IsForce) {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	public void cleanAcache() {
		// Clears the cache through Constants, then the app's databases and shared preferences.
		Constants.CleanACahe(mCache,this);
		DataCleanManager.cleanDatabases(this);
		DataCleanManager.cleanSharedPreference(this);
	}
}
