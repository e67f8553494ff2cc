/*
 * Plays one video: onCreate binds the VideoView, gives it a MediaController for play, pause and
 * seeking, then sets the URI from the starting intent and starts at once.
 */
package com.dorviria.home;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorviria.base.BaseActivity;
import com.dorviria.wy93sy.R;

/**
 * 游戏视频: plays the video of the "uriString" extra, with the standard play controls.
 */
public class VideoActivity extends BaseActivity {
	private VideoView video_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		initViews();
		initEnvent();
		// initViews must run first, as it sets video_view.
		video_view.setVideoURI(Uri.parse(getIntent().getStringExtra("uriString")));
		video_view.start();
	}

	@Override
	protected void initViews() {
		video_view = (VideoView) findViewById(R.id.video_view);
	}

	@Override
	protected void initEnvent() {
		video_view.setMediaController(new MediaController(this));
	}

	@Override
	protected void onrefresh() {
	}
}
