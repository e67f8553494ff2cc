/*
 * Hosts a web game in a WebView: onCreate binds the title, back button and WebView, enables
 * JavaScript and DOM storage, keeps followed links in the same view, then loads the URL from the
 * starting intent; onrefresh reloads the page and onDestroy releases the WebView.
 */
package com.dorviria.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorviria.base.BaseActivity;
import com.dorviria.wy93sy.R;

/**
 * Plays a light (H5) game: the page of the "Url" extra, with "GameName" as the title.
 */
public class LightGameActivity extends BaseActivity {
	private WebView lightgame_webview;
	private ImageView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_light_game);
		initViews();
		initEnvent();
		lightgame_webview.getSettings().setJavaScriptEnabled(true);
		lightgame_webview.getSettings().setDomStorageEnabled(true);
		// Links of the game stay inside this WebView.
		lightgame_webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true marks the navigation as handled here, since the line above has
				// already loaded it into this view.
				return true;
			}
		});
		// Runs after initViews, which sets lightgame_webview, so the settings above already apply
		// to this first load.
		lightgame_webview.loadUrl(getIntent().getStringExtra("Url"));
	}

	@Override
	protected void initViews() {
		Intent intent = getIntent();
		((TextView) findViewById(R.id.title_name)).setText(intent.getStringExtra("GameName"));
		back = (ImageView) findViewById(R.id.back);
		lightgame_webview = (WebView) findViewById(R.id.lightgame_webview);
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onrefresh() {
		lightgame_webview.reload();
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown and must not be used
		// afterwards.
		lightgame_webview.destroy();
		super.onDestroy();
	}
}
