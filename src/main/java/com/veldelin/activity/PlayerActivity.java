/*
 * Plays one address from the intent's playlist extra in a full-screen VideoView with media
 * controls, starting at once.
 */
package com.veldelin.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;

/**
 * 视频播放：播放playlist中第selected个地址
 */
public class PlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> playlist = getIntent().getStringArrayListExtra("playlist");
		int selected = getIntent().getIntExtra("selected", 0);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		// Expects a non-null playlist with more than selected entries; selected falls back to 0
		// when that extra is absent.
		videoView.setVideoURI(Uri.parse(playlist.get(selected)));
		videoView.start();
	}
}
