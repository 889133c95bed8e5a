package ims.mobile.ctrls;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import ims.mobile.capi.R;

/**
 * Plays the video of a VideoViewButton full screen, starting at the extra "currentPosition" (ms),
 * and returns the position reached as the int extra "newPosition" when it is left.
 */
public class VideoCtrlFull extends Activity {

	private VideoView videoView;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_fullscreen);

		position = savedInstanceState != null ? savedInstanceState.getInt("position")
				: getIntent().getIntExtra("currentPosition", 0);
		videoView = (VideoView) findViewById(R.id.video_view_fullscreen);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("videoFilePath"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the video is prepared, VideoView keeps the seek and the start and applies them
		// when it is.
		videoView.seekTo(position);
		videoView.start();
	}

	@Override
	protected void onPause() {
		updatePosition();
		videoView.pause();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", position);
	}

	@Override
	public void finish() {
		updatePosition();
		setResult(RESULT_OK, new Intent().putExtra("newPosition", position));
		super.finish();
	}

	// Only a prepared video (duration known) has a current position; otherwise the last one stays.
	private void updatePosition() {
		if (videoView.getDuration() > 0) {
			position = videoView.getCurrentPosition();
		}
	}
}
