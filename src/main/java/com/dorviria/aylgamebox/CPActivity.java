/*
 * Displays a web page in a WebView, with the URL and title taken from the launching intent's "Url"
 * and "TitleName" extras. A loading dialog is shown at start and dismissed once, either when page
 * progress reaches 100 or after a 6000 ms timer, whichever comes first; isclose records that it is
 * gone. The back icon finishes the activity.
 */
package com.dorviria.aylgamebox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorviria.base.BaseActivity;
import com.dorviria.core.LoadingDialog;
import com.dorviria.wy93sy.R;

import java.util.Timer;
import java.util.TimerTask;

public class CPActivity extends BaseActivity {
	private WebView cp_WebView;
	private String PcUrl;
	private ImageView back;
	private Timer timer = null;
	/**
	 * Set when the loading dialog has been dismissed, so the timer and the progress callback do
	 * not both dismiss it; onrefresh clears it again.
	 */
	private boolean isclose = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cp);
		LoadingDialog.BulidDialog().showDialog(this);
		// initViews must run before the settings and load below because it assigns cp_WebView and
		// PcUrl.
		initViews();
		initEnvent();

		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isclose == false) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
				}
			}
		}, 6000);

		cp_WebView.getSettings().setSupportZoom(true);
		cp_WebView.getSettings().setSaveFormData(false);
		cp_WebView.getSettings().setSavePassword(false);
		cp_WebView.getSettings().setUseWideViewPort(false);
		cp_WebView.getSettings().setSupportZoom(false);
		cp_WebView.clearCache(true);
		cp_WebView.getSettings().setJavaScriptEnabled(true);
		cp_WebView.getSettings().setBlockNetworkLoads(false);
		cp_WebView.getSettings().setLoadWithOverviewMode(true);
		cp_WebView.getSettings().setDatabaseEnabled(true);
		cp_WebView.getSettings().setDomStorageEnabled(true);

		cp_WebView.loadUrl(PcUrl);
		cp_WebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
		});
		cp_WebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress runs from 0 to 100; only the first report of 100 while the dialog is
				// still shown dismisses it.
				if (progress == 100 && isclose == false) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
				}
				super.onProgressChanged(view, progress);
			}
		});
	}

	@Override
	protected void initViews() {
		TextView title_name = (TextView) findViewById(R.id.title_name);
		back = (ImageView) findViewById(R.id.back);
		cp_WebView = (WebView) findViewById(R.id.Cp_webview);
		Intent intent = getIntent();
		PcUrl = intent.getStringExtra("Url");
		title_name.setText(intent.getStringExtra("TitleName"));
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.back:
					finish();
					break;

				default:
					break;
				}
			}
		});
	}
	
	@Override
	protected void onrefresh() {
		LoadingDialog.BulidDialog().showDialog(this);
		isclose = false;
	}

}
