/*
 * Compound view that plays a file through a MediaPlayer and, when enabled, records the microphone
 * into the app's files through a MediaRecorder, with a seek bar and time labels. Playback is lazy:
 * setSrc only stores the file, and the first play sets it as data source and prepares
 * asynchronously; stopping resets the player, so the next play prepares again. Two Handlers drive
 * UI polling: one reposts updateSeekBarRunnable every 100 ms while playing, the other reposts
 * durationRunnable while recording. The flags isPlaying, isPrepared, isPreparing and isRecording
 * are shared by the buttons, the seek bar listener and the runnables, and close releases the
 * player.
 */
package ims.mobile.ctrls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import ims.mobile.capi.R;
import ims.mobile.main.ProjectActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioView extends RelativeLayout
{
	private static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 1;
	/**
	 * One player for the view's whole life; the field is final, so after close releases it no
	 * other player takes its place.
	 */
	private final MediaPlayer audioPlayer;
	/**
	 * Polls playback position for the seek bar and current-time label.
	 */
	private final Handler handler;
	/**
	 * Polls the recording clock for the duration label.
	 */
	private final Handler durationHandler;

	/**
	 * Intended play state; it stays true while the user drags the seek bar, which is how playback
	 * resumes on release.
	 */
	private boolean isPlaying;
	private boolean isRecording;
	/**
	 * True from the moment prepareAsync is called until stopAudioPlaying clears it, meaning a data
	 * source is already set.
	 */
	private boolean isPrepared;
	/**
	 * True only between prepareAsync and the prepared callback; blocks a second start in that
	 * window.
	 */
	private boolean isPreparing;
	private MediaRecorder mediaRecorder;
	private File outputFile;
	/**
	 * Wall-clock start of the current recording, read by durationRunnable.
	 */
	private long startTime;
	private long elapsedTime;

	private TextView audioDurationTextView;
	private TextView audioCurrentTimeTextView;
	private SeekBar seekBar;
	private ImageButton startRecordingBtn;
	private ImageButton stopBtn;
	private ImageButton rewindAudioBtn;
	private ImageButton playAudioBtn;
	private ImageButton forwardAudioBtn;

	/**
	 * Set only by the Activity constructor; getOutputFilePath uses it to choose the recording
	 * folder.
	 */
	private Activity activity = null;
	private Context context = null;

	private Animation pulseAnimation;
	private Animation onClickAnimation;
	private PorterDuffColorFilter colorFilter;

	private boolean enableRecord = false;
	/**
	 * File to play; set by the owning control or to the new recording's output file.
	 */
	private File src = null;
	private boolean autostart = false;
	private boolean repeat = false;

	/**
	 * Last volume setting on the 0 to 100 scale, stored as given.
	 */
	private int volumeInput = 0;
	private Drawable picture = null;

	//---------------------------------------------------------------------------------------------------------------
	public AudioView(Activity activity)
	{
		// Keeps the Activity so recordings can go under ProjectActivity's local files directory.
		super((Context) activity);

		this.handler = new Handler();
		this.durationHandler = new Handler();
		this.audioPlayer = new MediaPlayer();
		this.activity = activity;
		this.context = activity.getApplicationContext();

		// Set layout
		LayoutInflater.from(context).inflate(R.layout.audio, this, true);
		picture = ContextCompat.getDrawable(context, R.drawable.image);
		setBackground(picture);

		// initViews must run before initButtons and the seek bar listener below, which use the
		// views it looks up.
		initViews(context);
		initButtons();

		// Listener for the SeekBar
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; setProgress calls from the polling runnable also fire this
				// callback with fromUser false and are ignored here.
				if (fromUser && audioPlayer != null) {
					audioPlayer.seekTo(progress);
					audioCurrentTimeTextView.setText(AudioUtil.formatTime(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Pauses during the drag without clearing isPlaying, so the release handler knows
				// to resume.
				if(audioPlayer.isPlaying()) {
					audioPlayer.pause();
					handler.removeCallbacks(updateSeekBarRunnable);
				}

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Resumes only if playback was intended before the drag, and restarts the polling.
				if(!audioPlayer.isPlaying() && isPlaying){
					audioPlayer.start();
					handler.postDelayed(updateSeekBarRunnable, 100);
				}
			}
		});
	}

	//---------------------------------------------------------------------------------------------------------------
	public AudioView(Context context, AttributeSet attrs)
	{
		// Layout-inflation constructor: activity stays null, so recordings go to
		// context.getFilesDir()/audio_recordings. It wires the same seek bar listener as the other
		// constructor.
		super(context, attrs);

		this.handler = new Handler();
		this.durationHandler = new Handler();
		this.audioPlayer = new MediaPlayer();
		this.context = context;
		// Set layout
		LayoutInflater.from(context).inflate(R.layout.audio, this, true);
		picture = ContextCompat.getDrawable(context, R.drawable.image);
		setBackground(picture);

		initViews(context);
		initButtons();

		// Listener for the SeekBar
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioPlayer != null) {
					audioPlayer.seekTo(progress);
					audioCurrentTimeTextView.setText(AudioUtil.formatTime(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if(audioPlayer.isPlaying()) {
					audioPlayer.pause();
					handler.removeCallbacks(updateSeekBarRunnable);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(!audioPlayer.isPlaying() && isPlaying){
					audioPlayer.start();
					handler.postDelayed(updateSeekBarRunnable, 100);
				}
			}
		});
	}

	//---------------------------------------------------------------------------------------------------------------
	void initViews(Context context)
	{
		// These IDs must exist in R.layout.audio, which the constructors inflate into this view
		// first.
		startRecordingBtn = findViewById(R.id.audio_ctrl_start_recording_btn);
		stopBtn = findViewById(R.id.audio_ctrl_stop_recording_btn);
		rewindAudioBtn = findViewById(R.id.audio_ctrl_rewind_btn);
		playAudioBtn = findViewById(R.id.audio_ctrl_play_btn);
		forwardAudioBtn = findViewById(R.id.audio_ctrl_fast_forward_btn);
		seekBar = findViewById(R.id.audio_ctrl_seek_bar);
		audioDurationTextView = findViewById(R.id.audio_ctrl_duration);
		audioCurrentTimeTextView = findViewById(R.id.audio_ctrl_current_time);

		pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse);
		onClickAnimation = AnimationUtils.loadAnimation(context, R.anim.on_click);
		// Red SRC_IN tint applied to the record button's icon while recording.
		colorFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
	}

	//---------------------------------------------------------------------------------------------------------------
	void initButtons()
	{
		// Initialize buttons OnClickListener
		initButton(playAudioBtn, this::playPauseAudio);
		initButton(rewindAudioBtn, this::rewindAudio);
		initButton(forwardAudioBtn, this::fastForwardAudio);

		// Appearance follows isRecording after the call, so a start that failed leaves the buttons
		// in their normal state.
		startRecordingBtn.setOnClickListener(v -> {
			startRecording();
			updateButtonsAppearance(isRecording);
		});

		stopBtn.setOnClickListener(v -> {
			stopBtn.startAnimation(onClickAnimation);

			// The stop button doubles up: it ends a running recording, otherwise it stops and
			// resets playback.
			if(isRecording)
			{
				stopAudioRecording();
				updateButtonsAppearance(isRecording);
			}
			else stopAudioPlaying(); //if it is controller
		});

	}

	//---------------------------------------------------------------------------------------------------------------
	void initButton(ImageButton button, java.lang.Runnable action)
	{
		button.setOnClickListener(v -> {
			action.run();
			button.startAnimation(onClickAnimation);
		});
	}

	//---------------------------------------------------------------------------------------------------------------
	void playPauseAudio()
	{
		if (audioPlayer != null)
		{
			try
			{
				// Pausing clears isPlaying, so the polling runnable stops and a seek-bar release
				// will not resume.
				if (audioPlayer.isPlaying())
				{
					playAudioBtn.setImageResource(R.drawable.play_solid);
					isPlaying = false;
					audioPlayer.pause();
					handler.removeCallbacks(updateSeekBarRunnable);
				}
				else
				{
					// First play after construction or after a stop, when the player has no data
					// source.
					if(!isPrepared)
					{
						// With no source set, getSrc() is null and the resulting exception is
						// caught by the general catch and logged.
						audioPlayer.setDataSource(getSrc().getAbsolutePath());
						// Playback starts in this callback, once the asynchronous prepare has
						// finished.
						audioPlayer.setOnPreparedListener(mp -> {
							isPreparing = false;
							playAudioBtn.setImageResource(R.drawable.pause_solid);
							audioPlayer.start();
							isPlaying = true;

							// Set maximum duration to the seekBar
							if (seekBar != null) seekBar.setMax(mp.getDuration());

							handler.postDelayed(updateSeekBarRunnable, 100);
						});

						isPreparing = true;
						audioPlayer.prepareAsync();
						// Set right after prepareAsync so that a tap during preparation goes to
						// the branch below, where isPreparing blocks a second start.
						isPrepared = true;

						// At the end of the file the player is reset, so the next play prepares
						// again from the start.
						audioPlayer.setOnCompletionListener(mp -> stopAudioPlaying());

					}
					else if (!isPreparing)
					{
						playAudioBtn.setImageResource(R.drawable.pause_solid);
						isPlaying = true;
						audioPlayer.start();
						handler.postDelayed(updateSeekBarRunnable, 100);
					}
				}
			}
			catch (IOException e)
			{
				String errorMessage = "IOException occurred while preparing or starting audio playback.";
				Log.e("AudioCtrl", errorMessage, e);
			}
			catch (Exception e)
			{
				String errorMessage = "An error occurred during audio playback.";
				Log.e("AudioCtrl", errorMessage, e);
			}
		}
		else Log.e("AudioCtrl", "MediaPlayer is null. Cannot perform play/pause operation.");
	}

	//---------------------------------------------------------------------------------------------------------------
	void rewindAudio()
	{
		if (isPlaying)
		{
			// Example: at 3,200 ms, 5,000 back gives -1,800, clamped to 0.
			int currentPosition = getCurrentPosition();
			int rewindTo = currentPosition - 5000; // 5000 milliseconds back
			if (rewindTo < 0) rewindTo = 0; // Ensure the position is not negative

			audioPlayer.seekTo(rewindTo);
			if (seekBar != null) seekBar.setProgress(rewindTo);
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	void fastForwardAudio()
	{
		if (isPlaying)
		{
			// Example: at 58,000 ms of a 60,000 ms file, 63,000 is clamped to 60,000.
			int currentPosition = getCurrentPosition();
			int fastForwardTo = currentPosition + 5000; // 5000 milliseconds forward
			if (fastForwardTo > getDuration()) fastForwardTo = getDuration(); // Ensure the position is not beyond the total duration

			audioPlayer.seekTo(fastForwardTo);
			if (seekBar != null) seekBar.setProgress(fastForwardTo);
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	void stopAudioPlaying()
	{
		if (audioPlayer != null)
		{
			// stop is only issued once preparation has completed; isPrepared alone is not enough,
			// since it is set before the prepared callback.
			if (isPrepared && !isPreparing) audioPlayer.stop();
			isPlaying = false;
			isPrepared = false;
			isPreparing = false;

			// reset returns the player to idle and clears its data source, which is why the next
			// play goes through the not-prepared branch.
			audioPlayer.reset();

			handler.removeCallbacks(updateSeekBarRunnable);

			// Reset seekBar's position to 0
			if (seekBar != null) seekBar.setProgress(0);

			// Reset audio current time text view
			audioCurrentTimeTextView.setText(AudioUtil.formatTime(0));

			playAudioBtn.setImageResource(R.drawable.play_solid);
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	void startRecording()
	{
		// A new recorder for each recording; releaseRecorder or stopAudioRecording releases it.
		mediaRecorder = new MediaRecorder();

		try
		{
			// The calls follow the order MediaRecorder requires: source, format, output file,
			// encoder, then prepare and start.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

			// Get the output file and set it as the target file to save the audio
			outputFile = getOutputFilePath();
			// src points at the new file before recording begins, so getSrc is non-null while
			// recording.
			setSrc(outputFile);

			// The File overload exists from API 26; older versions take the path string.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mediaRecorder.setOutputFile(outputFile);
			else mediaRecorder.setOutputFile(outputFile.getPath());

			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			mediaRecorder.prepare();
			mediaRecorder.start();
			isRecording = true;

			startTime = System.currentTimeMillis();

			// Starts the recording clock, which reposts itself while isRecording is true.
			durationHandler.post(durationRunnable);

			// Stops and resets any playback of the earlier source, so the next play loads the new
			// file.
			stopAudioPlaying();
			Log.d("AudioRecCtrl", "Recording started");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.e("AudioRecCtrl", "IOException: " + e.getMessage());
			// Releases the recorder, clears isRecording and cancels the clock.
			releaseRecorder();
			Toast.makeText(getContext(), "There was an error starting the recording. Please try again.", Toast.LENGTH_LONG).show();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			Log.e("AudioRecCtrl", "Insufficient permissions");
			releaseRecorder();
			Toast.makeText(getContext(), "The application does not have the necessary permissions to record. Please check your settings.", Toast.LENGTH_LONG).show();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			Log.e("AudioRecCtrl", "RuntimeException: " + e.getMessage());
			releaseRecorder();
			Toast.makeText(getContext(), "There was an unexpected error starting the recording. Please try again.", Toast.LENGTH_LONG).show();
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	private void releaseRecorder()
	{
		// Tolerates a null recorder; it runs from the catch blocks, where the recorder may be only
		// partly set up.
		if (mediaRecorder != null)
		{
			mediaRecorder.release();
			mediaRecorder = null;
		}
		isRecording = false;
		durationHandler.removeCallbacks(durationRunnable);
	}

	//---------------------------------------------------------------------------------------------------------------
	// Method to stop recording
	void stopAudioRecording()
	{
		// Does nothing unless a recording is running, so close can call it unconditionally.
		if (isRecording && mediaRecorder != null)
		{ // Check if mediaRecorder is not null before stopping it
			try
			{
				// MediaRecorder.stop throws RuntimeException when no valid data was captured, for
				// example when stopped right after starting; the release below runs either way.
				mediaRecorder.stop();
			}
			catch (RuntimeException e)
			{
				Log.e("AudioRecCtrl", "Recording stop failed: " + e.getMessage());
			}
			mediaRecorder.release();
			mediaRecorder = null;

			isRecording = false; // Update isRecording flag
			durationHandler.removeCallbacks(durationRunnable);

			// Get the output file and log a message with the file path
			File outputFile = getSrc();
			Log.i("AudioRecCtrl", "Recording stopped. Audio saved to: " + outputFile.getAbsolutePath());
			setSrc(outputFile);

			// Verify that the file exists and is not empty
			if (outputFile.exists() && outputFile.length() > 0){
				Log.i("AudioRecCtrl", "The audio file was saved successfully and is not empty");
			} else Log.e("AudioRecCtrl", "The audio file does not exist or is empty");
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	// This method is used for the recording duration(Format:00:00)
	public void updateRecordingDuration(int milliseconds)
	{
		// Shared by the live recording clock and getAudioDuration, both writing to the duration
		// label.
		String durationString = AudioUtil.formatTime(milliseconds);
		getAudioDurationTextView().setText(durationString);
	}

	//---------------------------------------------------------------------------------------------------------------
	private File getOutputFilePath()
	{
		File directory = null;
		// Under a ProjectActivity, recordings go to its local files directory, the same base
		// AudioRecCtrl.readAns resolves against; otherwise to the app's files directory.
		if(activity instanceof ProjectActivity)
		{
			directory = new File(((ProjectActivity)activity).getLocalFilesDir(), "audio_recordings");
		}
		else
		{
			directory = new File(context.getFilesDir(), "audio_recordings");
		}
		// mkdirs also creates any missing parent folders.
		if (!directory.exists()) directory.mkdirs();

		// The timestamp has one-second resolution, so a second recording started within the same
		// second gets the same file name.
		String fileName = "recording_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".mp4";

		return new File(directory, fileName);
	}

	//---------------------------------------------------------------------------------------------------------------
	public void updateButtonsAppearance(boolean isRecording)
	{
		// While recording, the record button pulses and its icon is tinted red.
		if (isRecording)
		{
			startRecordingBtn.startAnimation(pulseAnimation);
			startRecordingBtn.getDrawable().setColorFilter(colorFilter);
		}
		else
		{
			startRecordingBtn.clearAnimation();
			startRecordingBtn.getDrawable().clearColorFilter();
		}

		// Update rewind, play and fast forward buttons appearance
		updateButtonAppearance(rewindAudioBtn, !isRecording);
		updateButtonAppearance(playAudioBtn, !isRecording);
		updateButtonAppearance(forwardAudioBtn, !isRecording);
	}

	//---------------------------------------------------------------------------------------------------------------
	// Helper method to update button appearance
	private void updateButtonAppearance(ImageButton button, boolean enabled)
	{
		button.setEnabled(enabled);
		// 128 is half of the full alpha 255 and marks a disabled button.
		button.getDrawable().setAlpha(enabled ? 255 : 128);
	}

	//---------------------------------------------------------------------------------------------------------------
	public TextView getAudioDurationTextView()
	{
		return audioDurationTextView;
	}

	//---------------------------------------------------------------------------------------------------------------
	public int getCurrentPosition()
	{
		return audioPlayer.getCurrentPosition();
	}

	//---------------------------------------------------------------------------------------------------------------
	public int getDuration()
	{
		return audioPlayer.getDuration();
	}

	//---------------------------------------------------------------------------------------------------------------
	public boolean isRecording()
	{
		return isRecording;
	}

	//---------------------------------------------------------------------------------------------------------------
	// This method shows/hide the Recording button
	public void setEnableRecord(boolean enableRecord)
	{
		this.enableRecord = enableRecord;
		// The button must already be looked up; both constructors do that through initViews.
		startRecordingBtn.setVisibility(enableRecord ? VISIBLE : GONE);
	}

	//---------------------------------------------------------------------------------------------------------------
	public void getAudioDuration(File audioFile, Context context)
	{
		MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
		try
		{
			// The absolute path is parsed as a Uri and read through the given context.
			mRetriever.setDataSource(context, Uri.parse(audioFile.getAbsolutePath()));
			String timeString = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The duration metadata is text in milliseconds; a missing or non-numeric value makes
			// parseInt throw, which reaches the caller after the finally block releases the
			// retriever.
			int timeInMillis = Integer.parseInt(timeString);
			updateRecordingDuration(timeInMillis);
		}
		finally
		{
			try
			{
				mRetriever.release();
			}
			catch (Exception e)
			{
				Log.e("AudioCtrl", "Error releasing MediaMetadataRetriever", e);
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	public void setVolumeInput(int volumeInput) {
		this.volumeInput = volumeInput;
		// Example: 90 gives a gain of 0.5 on both channels.
		float volume = AudioUtil.calculateStereoLogarithmicVolume(volumeInput);
		audioPlayer.setVolume(volume, volume);
	}

	//---------------------------------------------------------------------------------------------------------------
	public File getSrc()
	{
		return src;
	}

	//---------------------------------------------------------------------------------------------------------------
	public void setSrc(File src)
	{
		this.src = src;
	}

	//---------------------------------------------------------------------------------------------------------------
	public void close()
	{
		picture = null;
		stopAudioPlaying();
		stopAudioRecording();
		audioPlayer.release();
	}

	//---------------------------------------------------------------------------------------------------------------
	public boolean isAutostart()
	{
		return autostart;
	}

	//---------------------------------------------------------------------------------------------------------------
	public void setAutostart(boolean autostart)
	{
		this.autostart = autostart;

		// Turning autostart on plays at once, so the source must be set before this call.
		if (autostart) playPauseAudio();
	}

	//---------------------------------------------------------------------------------------------------------------
	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
		// Sets looping directly on the player.
		audioPlayer.setLooping(repeat);
	}

	//---------------------------------------------------------------------------------------------------------------
	public void onActivityPause()
	{
		//called when the activity minimizes
		playAudioBtn.setImageResource(R.drawable.play_solid);
		isPlaying = false;
		// pause is only issued when preparation has completed; isPlaying is cleared, so nothing
		// resumes on its own.
		if (isPrepared && !isPreparing) audioPlayer.pause();
		handler.removeCallbacks(updateSeekBarRunnable);
	}

	private final Runnable durationRunnable = new Runnable()
	{
		@Override
		public void run() {
			// Stops reposting once isRecording is false; releaseRecorder and stopAudioRecording
			// also remove pending callbacks.
			if (isRecording) {
				// Example: 65,300 ms elapsed shows 01:05.
				elapsedTime = System.currentTimeMillis() - startTime;
				updateRecordingDuration((int) elapsedTime);

				// Update the recording duration every 100 milliseconds
				durationHandler.postDelayed(this, 100);
			}
		}
	};

	private final Runnable updateSeekBarRunnable = new Runnable()
	{
		@Override
		public void run() {
			// Both checks are needed: the flag is false after a pause or stop, and the player
			// reports false once playback completes.
			if (isPlaying && audioPlayer.isPlaying()) {
				int currentPosition = audioPlayer.getCurrentPosition();

				if (seekBar != null) seekBar.setProgress(currentPosition);

				String formattedTime = AudioUtil.formatTime(currentPosition);
				audioCurrentTimeTextView.setText(formattedTime);

				handler.postDelayed(this, 100); // update every 100 milliseconds
			}
		}
	};
}
